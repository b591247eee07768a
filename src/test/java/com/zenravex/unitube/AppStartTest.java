/*
 * Launches the app through AppHost and checks that the launcher activity builds its pager with
 * four pages, a bottom bar with four items and the drawer layout. AppHost.reset runs after each
 * test to clear the static state that Robolectric keeps between tests.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenravex.unitube.view.WebViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void launcherShowsFourPagesBottomBarAndDrawer() {
        BottomNavigationViewActivity activity = AppHost.launch();

        WebViewPager pager = activity.findViewById(R.id.viewpage);
        // The adapter's count and the fragment manager's fragment count both being four show that
        // all four pages exist as fragments right after setup.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, activity.getSupportFragmentManager().getFragments().size());
        BottomNavigationView bar = activity.findViewById(R.id.nav_view);
        assertEquals(4, bar.getMenu().size());
        assertNotNull(activity.<DrawerLayout>findViewById(R.id.drawer_layout));
    }
}
