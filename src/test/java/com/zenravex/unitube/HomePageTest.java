/*
 * Drives the home page of a launched BottomNavigationViewActivity through its views: submitting
 * typed text, reusing and deleting recent and clipboard URLs, and opening and removing site icons,
 * plus the icon loader and the URL history store on their own. The helpers find a view inside
 * whichever fragment of a given class the fragment manager holds, lay out a RecyclerView so that
 * its rows exist, and read the last URL loaded into the browser page's WebView. Each UI step first
 * taps the home tab and the address field, because the history and paste lists are shown only in
 * that input state.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenravex.unitube.data.WebIconInfo;
import com.zenravex.unitube.fragments.IndexFragment;
import com.zenravex.unitube.fragments.NewIconsFragment;
import com.zenravex.unitube.tools.LoadBitmapTaskInputStream;
import com.zenravex.unitube.tools.Utils;
import com.zenravex.unitube.tools.UtilsKotlin;
import com.zenravex.unitube.view.WebViewPager;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    /**
     * Set by each UI test through AppHost.launch; every view helper reads it, so those helpers
     * work only after a launch.
     */
    private BottomNavigationViewActivity activity;

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /**
     * Returns the view from the first fragment of the given class; requireView throws if that
     * fragment has no view yet, and the AssertionError makes a missing page fail the test by name.
     */
    private View view(Class<? extends Fragment> type, int id) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.requireView().findViewById(id);
            }
        }
        throw new AssertionError("no page " + type);
    }

    private View home(int id) {
        return view(NewIconsFragment.class, id);
    }

    /** Leaves the browser page for the home page and opens its input state. */
    private void openInput() {
        activity.<View>findViewById(R.id.nav_home).performClick();
        home(R.id.edit_text).performClick();
    }

    /**
     * Reads the URL through Robolectric's WebView shadow, since no page is actually fetched.
     */
    private String loaded() {
        return shadowOf((WebView) view(IndexFragment.class, R.id.index_webview)).getLastLoadedUrl();
    }

    /**
     * Without a measure and layout pass the RecyclerView creates no view holders,
     * findViewHolderForAdapterPosition returns null, and reading itemView would throw; the 1000 by
     * 2000 bounds are large enough for the rows used here.
     */
    private View row(int list, int position) {
        RecyclerView recycler = (RecyclerView) home(list);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Setting the text does not submit it; firing IME_ACTION_GO on the field, as the keyboard's Go
     * key would, is what opens it.
     */
    private void type(String text) {
        EditText input = home(R.id.input_url_layout).findViewById(R.id.web_url);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /** Typed words open as a search on the browser page; the recent URLs and the copied link can be reused and deleted. */
    @Test
    public void typedTextOpensAndHistoryAndClipboardAreOffered() {
        activity = AppHost.launch();
        WebViewPager pager = activity.findViewById(R.id.viewpage);
        // The typed words become a search URL with the space encoded as %20.
        String search = "https://www.youtube.com/results?search_query=cat%20videos";
        openInput();
        type("cat videos");
        // Page 1 of the WebViewPager is the browser page, where the submitted text opens.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(search, loaded());
        openInput();
        // A second entry makes the history newest first: example.org/b at row 0 and the search URL
        // at row 1.
        type("http://example.org/b");
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "https://example.org/clip"));

        openInput();
        assertEquals(View.VISIBLE, home(R.id.paste_layout).getVisibility());
        // Row 1 is the older search URL; tapping it loads that URL again on the browser page.
        row(R.id.url_recyclerView, 1).findViewById(R.id.linearLayout).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(search, loaded());
        openInput();
        // Row 0 of the copy list is the clipboard link.
        row(R.id.copy_url_recyclerView, 0).findViewById(R.id.linearLayout).performClick();
        assertEquals("https://example.org/clip", loaded());

        openInput();
        // A long press opens the row's menu instead of loading it, so the pager stays on page 0.
        AppHost.longPress(row(R.id.url_recyclerView, 0).findViewById(R.id.linearLayout));
        assertEquals(0, pager.getCurrentItem());
        // Menu item 0 deletes the pressed row, leaving only the search URL in the history and one
        // row in the list.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        assertEquals(Arrays.asList(search), UtilsKotlin.INSTANCE.getHistoryUrls());
        assertEquals(1, ((RecyclerView) home(R.id.url_recyclerView)).getAdapter().getItemCount());
        // The delete icon of the history section clears every URL, and the whole recent section is
        // then hidden.
        home(R.id.url_history_layout).findViewById(R.id.icon_delete).performClick();
        assertEquals(0, UtilsKotlin.INSTANCE.getHistoryUrls().size());
        assertEquals(View.GONE, home(R.id.recent_layout).getVisibility());
    }

    /** A site icon opens on the browser page; sites picked in the delete mode of "view more" are removed and stay removed. */
    @Test
    public void siteIconOpensAndSelectedSitesAreRemoved() {
        activity = AppHost.launch();
        GridView hot = (GridView) home(R.id.iconsview);
        // The site at position 1 is saved first, so its URL can be compared after the click and
        // after the deletion.
        WebIconInfo site = (WebIconInfo) hot.getAdapter().getItem(1);
        hot.performItemClick(null, 1, 1);
        assertEquals(1, ((WebViewPager) activity.findViewById(R.id.viewpage)).getCurrentItem());
        assertEquals(site.getUrl(), loaded());

        activity.<View>findViewById(R.id.nav_home).performClick();
        // The last cell of the hot grid opens the full list of sites, where the delete mode is
        // turned on.
        hot.performItemClick(null, hot.getCount() - 1, 0);
        home(R.id.icon_delete_in_normal).performClick();
        GridView all = (GridView) home(R.id.all_icon_views);
        // The count before the deletion is kept to show that exactly one site goes.
        int count = all.getCount();
        // The final check assumes that position 1 of the full grid holds the same site as position
        // 1 of the hot grid.
        all.performItemClick(null, 1, 1);
        assertEquals(activity.getString(R.string.selected, "1"), ((TextView) home(R.id.select_all_box)).getText().toString());
        home(R.id.icon_delete_in_bar).performClick();
        all = (GridView) home(R.id.all_icon_views);
        assertEquals(count - 1, all.getCount());
        // Reading the icons back from storage shows that the removal was saved and not just
        // applied to the grid shown.
        Utils.readIconFromLocal();
        assertTrue(Stream.concat(Utils.hotListList.stream(), Utils.iconListList.stream()).noneMatch(i -> i.getUrl().equals(site.getUrl())));
    }

    /** A site icon stream that holds no image leaves the icon as it was. */
    @Test
    public void iconStreamWithoutAnImageLeavesTheIcon() throws Exception {
        // With invalid image data disallowed, Robolectric's BitmapFactory returns null for bytes
        // that hold no image instead of a placeholder bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ImageView icon = new ImageView(RuntimeEnvironment.getApplication());
        // get() waits for the background decode; idling the main looper then runs the result step
        // that would set the drawable.
        new LoadBitmapTaskInputStream(icon).execute(new ByteArrayInputStream("no image".getBytes())).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(icon.getDrawable());
    }

    /** History keeps the newest URL first, does not repeat or move a known URL, and keeps at most 50. */
    @Test
    public void urlHistoryKeepsNewestFirstWithoutRepeatsUpToFifty() {
        // Adds site0 to site50, 51 URLs, so the oldest, site0, is dropped to keep 50. Adding
        // site30 again leaves it where it was: index 50 - 30 = 20, with site50 at 0 and site1 at
        // 49.
        for (int i = 0; i < 51; i++) {
            UtilsKotlin.INSTANCE.addUrlToHistory("http://site" + i + ".example/");
        }
        UtilsKotlin.INSTANCE.addUrlToHistory("http://site30.example/");
        List<String> urls = UtilsKotlin.INSTANCE.getHistoryUrls();
        assertEquals(50, urls.size());
        assertEquals("http://site50.example/", urls.get(0));
        assertEquals("http://site30.example/", urls.get(20));
        assertEquals("http://site1.example/", urls.get(49));
    }
}
