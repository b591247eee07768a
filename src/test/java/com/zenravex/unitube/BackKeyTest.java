/*
 * Drives the launcher activity's back-key handling page by page. On each page the test taps a
 * control that opens a state, sends one back key and checks that the page's normal layout shows
 * again. On the browser page it also seeds web history, to show that the first back only closes
 * the input state and the second calls goBack. A final back, with nothing left open, must not
 * finish the activity.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.zenravex.unitube.fragments.DownloadFragment;
import com.zenravex.unitube.fragments.FilesFragment;
import com.zenravex.unitube.fragments.IndexFragment;
import com.zenravex.unitube.fragments.NewIconsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {

    private BottomNavigationViewActivity activity;

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /**
     * Looks the id up inside the given page's own view, because several pages use the same ids,
     * such as top_bar on both the downloads and the files page.
     */
    private View view(Class<? extends Fragment> type, int id) {
        return AppHost.page(activity, type).requireView().findViewById(id);
    }

    private void back() {
        // Calls onKeyDown directly with a down event, so the activity's own handler decides what
        // back does on the current page.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Back closes each page's open state first; on the browser page it then goes back in history; it never leaves the app. */
    @Test
    public void backClosesPageStateThenGoesBackInWebHistory() {
        activity = AppHost.launch();
        view(NewIconsFragment.class, R.id.edit_text).performClick();
        back();
        assertEquals(View.VISIBLE, view(NewIconsFragment.class, R.id.state_normal_layout).getVisibility());

        activity.<View>findViewById(R.id.navigation_home).performClick();
        view(IndexFragment.class, R.id.web_url).requestFocus();
        // Focus on the address bar plus keyboardShow(true) set up the input state that the first
        // back must close.
        AppHost.page(activity, IndexFragment.class).keyboardShow(true);
        ShadowWebView web = shadowOf((WebView) view(IndexFragment.class, R.id.index_webview));
        // Two history entries give the shadow web view a page to go back to, so the second back
        // has somewhere to go.
        web.pushEntryToHistory("https://example.org/1");
        web.pushEntryToHistory("https://example.org/2");
        back();
        assertEquals(View.GONE, view(IndexFragment.class, R.id.state_input_layout).getVisibility());
        // The first back only hides the input layout; goBack has not been called yet.
        assertEquals(0, web.getGoBackInvocations());
        back();
        assertEquals(1, web.getGoBackInvocations());

        activity.<View>findViewById(R.id.navigation_dashboard).performClick();
        view(DownloadFragment.class, R.id.icon_delete).performClick();
        back();
        assertEquals(View.VISIBLE, view(DownloadFragment.class, R.id.top_bar).getVisibility());

        activity.<View>findViewById(R.id.navigation_files).performClick();
        view(FilesFragment.class, R.id.icon_search).performClick();
        back();
        assertEquals(View.VISIBLE, view(FilesFragment.class, R.id.top_bar).getVisibility());
        back();
        // After every page state has been closed, one more back leaves the activity running.
        assertFalse(activity.isFinishing());
    }
}
