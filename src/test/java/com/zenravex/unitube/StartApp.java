package com.zenravex.unitube;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zenravex.unitube.view.WebViewPager;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not part of the test run: the README's start command runs it to start the app in its host,
 * Robolectric, print the page that shows and write a screenshot to target/unitube.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Prints the index and fragment class of the page showing after launch.
        BottomNavigationViewActivity activity = AppHost.launch();
        WebViewPager pager = activity.findViewById(R.id.viewpage);
        System.out.println("Showing page " + pager.getCurrentItem() + ": "
                + pager.getAdapter().instantiateItem(pager, pager.getCurrentItem()).getClass().getSimpleName());
        View decor = activity.getWindow().getDecorView();
        // The qualifiers give a 360x640 dp screen at xhdpi (2x), so the bitmap is about 720x1280
        // px. NATIVE graphics mode makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/unitube.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/unitube.png");
    }
}
