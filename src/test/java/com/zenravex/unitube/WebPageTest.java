/*
 * Exercises the browser page (IndexFragment) and the home page (NewIconsFragment) inside the
 * launched main activity. The tests cover the address bar, refresh and stop, bookmarking, both
 * download paths and the guide. Each test must assign activity before calling the helpers, which
 * reach views through AppHost.page. open() types and submits text, then returns the WebView
 * shadow's last loaded URL. media() queues one 5-byte mp4 response, and waitForFile() polls until
 * that URL's file item exists and its file holds all 5 bytes.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.zenravex.unitube.data.WebIconInfo;
import com.zenravex.unitube.fragments.IndexFragment;
import com.zenravex.unitube.fragments.NewIconsFragment;
import com.zenravex.unitube.tools.UrlConfig;
import com.zenravex.unitube.tools.Utils;
import com.zenravex.unitube.view.SettingDialog;
import com.zenravex.unitube.view.WebViewPager;

import java.io.File;
import java.lang.reflect.Method;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Set by each test from AppHost.launch and used by every helper.
     */
    private BottomNavigationViewActivity activity;

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        AppHost.reset();
    }

    private View page(Class<? extends Fragment> type) {
        // requireView throws if the fragment's view has not been created yet.
        return AppHost.page(activity, type).requireView();
    }

    private WebView webView() {
        return page(IndexFragment.class).findViewById(R.id.index_webview);
    }

    /**
     * Returns the shadow's last loaded URL, so a submit that loads nothing returns the previous
     * URL.
     */
    private String open(String text) {
        EditText url = page(IndexFragment.class).findViewById(R.id.web_url);
        url.setText(text);
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private String media() {
        // One queued response serves one download; its body "media" is 5 bytes long.
        server.enqueue(new MockResponse().setHeader("Content-Type", "video/mp4").setBody("media"));
        return "http://127.0.0.1:" + server.getPort() + "/media/clip.mp4";
    }

    private void waitForFile(String url) {
        // A length of 5 means the whole "media" body has been written to disk.
        AppHost.waitFor(() -> Utils.findFileItemByUrl(url) != null && new File(Utils.findFileItemByUrl(url).getFilepath()).length() == 5);
    }

    /** Text typed in the address bar opens as a URL: words become a search, a bare host gets http://. */
    @Test
    public void addressBarOpensTextAsUrl() {
        activity = AppHost.launch();
        assertEquals("https://www.youtube.com/results?search_query=cat%20videos", open("cat videos"));
        assertEquals("http://example.org/page", open("example.org/page"));
        assertEquals("https://example.org/a?b=1", open("https://example.org/a?b=1"));
    }

    /** While loading, refresh stops; the bookmark adds the page to the home sites once, refusing empty fields. */
    @Test
    public void stopAndBookmarkFollowTheirIcons() {
        activity = AppHost.launch();
        WebView web = webView();
        View refresh = page(IndexFragment.class).findViewById(R.id.button_refresh);
        View bookmark = page(IndexFragment.class).findViewById(R.id.button_bookmark);
        // Feeds the page's own clients: the history update sets the current URL, and progress 50
        // leaves the page loading.
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, "https://example.org/a", false);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        refresh.performClick();
        // Stopping loads nothing, so the last loaded URL is still the start page.
        assertEquals("https://www.youtube.com/", shadowOf(web).getLastLoadedUrl());
        refresh.performClick();
        // Once loading has stopped, the same button reloads the current URL.
        assertEquals("https://example.org/a", shadowOf(web).getLastLoadedUrl());

        bookmark.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // OK with the title empty leaves the dialog open.
        dialog.findViewById(R.id.ok_button).performClick();
        assertTrue(dialog.isShowing());
        dialog.<EditText>findViewById(R.id.add_site_title).setText("Example");
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(dialog.isShowing());
        GridView sites = page(NewIconsFragment.class).findViewById(R.id.all_icon_views);
        // The new site is expected as the last item in the home grid.
        WebIconInfo last = (WebIconInfo) sites.getAdapter().getItem(sites.getAdapter().getCount() - 1);
        assertEquals("Example https://example.org/a", last.getName() + " " + last.getUrl());
        bookmark.performClick();
        // A second click on an already saved page opens no new dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    /** With "don't ask again" set, the download button starts the download at once. */
    @Test
    public void downloadButtonSkipsDialogWhenDefaultSet() {
        // Set before launch so the app starts with "don't ask again" already stored.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("default", true).commit();
        activity = AppHost.launch();
        String url = media();
        page(IndexFragment.class).<EditText>findViewById(R.id.web_url).setText(url);
        page(IndexFragment.class).findViewById(R.id.button_download).performClick();
        assertEquals(null, ShadowDialog.getLatestDialog());
        waitForFile(url);
    }

    /** The page script's download call arrives on the bridge thread; it asks for the options, then downloads. */
    @Test
    public void inPageDownloadCallAsksThenDownloads() throws Exception {
        activity = AppHost.launch();
        String url = media();
        // The bridge is taken by its registered name "java_obj" and its method called by
        // reflection.
        Object bridge = shadowOf(webView()).getJavascriptInterface("java_obj");
        Method downloadTap = bridge.getClass().getMethod("downloadTap", String.class);
        // The call is made from a separate thread, as bridge calls arrive off the main thread.
        // join() makes sure it has returned before the test polls for the dialog.
        Thread thread = new Thread(() -> {
            try {
                downloadTap.invoke(bridge, "{\"page_url\":\"" + url + "\"}");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        thread.start();
        thread.join();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SettingDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        waitForFile(url);
    }

    /** The drawer's guide item and the home page's help icon open the guide on the browser page. */
    @Test
    public void guideOpensFromDrawerAndHomeHelp() {
        activity = AppHost.launch();
        WebViewPager pager = activity.findViewById(R.id.viewpage);
        activity.<NavigationView>findViewById(R.id.navigationview).getMenu().performIdentifierAction(R.id.guide, 0);
        // The guide is shown on page 1, the browser page.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(UrlConfig.INSTANCE.getGuideUrl(), shadowOf(webView()).getLastLoadedUrl());
        // Loads another page first, so the next check proves that the help icon loads the guide
        // again.
        open("example.org");
        activity.<View>findViewById(R.id.nav_home).performClick();
        page(NewIconsFragment.class).findViewById(R.id.icon_help).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(UrlConfig.INSTANCE.getGuideUrl(), shadowOf(webView()).getLastLoadedUrl());
    }
}
