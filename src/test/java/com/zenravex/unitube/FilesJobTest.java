/*
 * Tests the files page with real downloads from a MockWebServer, started directly through
 * TinyDownloadManager rather than from the browser page, plus one adapter binding case. The first
 * test downloads two files that share the name clip.mp4 and then works the page: tab titles with
 * counts, new-file badges cleared by opening the tab, sorting, opening and sharing a row through
 * the FileProvider, search, and deletion by row menu and by multi-select. The second test builds
 * VideoRecyclerViewAdapter by hand and binds one row twice.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.data.PlaylistItem;
import com.zenravex.unitube.fragments.FilesFragment;
import com.zenravex.unitube.fragments.VideoRecyclerViewAdapter;
import com.zenravex.unitube.tools.Constans;
import com.zenravex.unitube.tools.TinyDownloadManager;
import com.zenravex.unitube.tools.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class FilesJobTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        AppHost.reset();
    }

    /**
     * Queues one response and remembers how many files were listed, then waits until the entry at
     * that index has the body's full length. Calls must therefore run one after another.
     */
    private void download(String path, String body) throws Exception {
        server.enqueue(new MockResponse().setHeader("Content-Type", "video/mp4").setBody(body));
        int files = Utils.fileListList.size();
        TinyDownloadManager.getInstance().startDownload(server.url(path).toString(), null, false);
        AppHost.waitFor(() -> Utils.fileListList.size() > files && new File(Utils.fileListList.get(files).getFilepath()).length() == body.length());
    }

    /**
     * Opens the first row's menu and calls its click listener with the item at this position, so
     * items are chosen by position, not by id.
     */
    private static void menu(RecyclerView list, int entry) {
        AppHost.row(list, 0).findViewById(R.id.video_item_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(entry));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Two videos with the same title both stay on disk and on the files page, marked new until their
     * tab is opened; a row opens and shares its file through the FileProvider, the top bar sorts and
     * searches, and the row menu and multi-select delete.
     */
    @Test
    public void sameTitleDownloadsKeepBothFilesAndFilesPageActsOnThem() throws Exception {
        BottomNavigationViewActivity activity = AppHost.launch();
        // page stays null if no FilesFragment is found, and the tab lookup below then throws.
        View page = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FilesFragment) {
                page = fragment.requireView();
            }
        }
        TabLayout tabs = page.findViewById(R.id.tab);
        // Both files get the same last path segment, clip.mp4, from different paths.
        download("/a/clip.mp4", "first");
        download("/b/clip.mp4", "second!");

        File video = new File(AppHost.storage, "Unitube/video");
        assertEquals("first", new String(Files.readAllBytes(new File(video, "clip.mp4").toPath())));
        // The second file is saved as clip(1).mp4 instead of overwriting the first.
        assertEquals("second!", new String(Files.readAllBytes(new File(video, "clip(1).mp4").toPath())));
        // The first tab's title carries the number of video files in parentheses.
        assertEquals("VIDEO(2)", tabs.getTabAt(0).getText().toString());
        assertTrue(tabs.getTabAt(0).getBadge().isVisible());
        BottomNavigationView bar = activity.findViewById(R.id.nav_view);
        assertTrue(bar.getBadge(R.id.navigation_files).isVisible());
        // Opening the files tab clears both the tab's badge and the bottom bar's badge.
        activity.findViewById(R.id.navigation_files).performClick();
        assertFalse(tabs.getTabAt(0).getBadge().isVisible());
        assertFalse(bar.getBadge(R.id.navigation_files).isVisible());

        page.findViewById(R.id.icon_sort).performClick();
        PopupMenu sort = ShadowPopupMenu.getLatestPopupMenu();
        // The sort item at position 4 stores 1 under last-sort-value in the settings preferences.
        shadowOf(sort).getOnMenuItemClickListener().onMenuItemClick(sort.getMenu().getItem(4));
        assertEquals(1, Utils.getSharedPreferences(Constans.SETTING_KEY).getInt("last-sort-value", -1));
        RecyclerView list = page.findViewById(R.id.files_list);
        // Under that sort the first row is clip(1).mp4. Tapping it starts ACTION_VIEW with a
        // content URI from the app's FileProvider authority.
        AppHost.row(list, 0).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("com.zenravex.unitube.fileprovider", open.getData().getAuthority());
        assertEquals("clip(1).mp4", open.getData().getLastPathSegment());
        // Position 3 in the row menu shares the file; the chooser's inner intent streams the same
        // URI the view intent opened.
        menu(list, 3);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(open.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        page.findViewById(R.id.icon_search).performClick();
        // Neither listed name contains x, so the filtered list is empty.
        page.<EditText>findViewById(R.id.edittext_in_status_bar).setText("x");
        assertEquals(0, page.<RecyclerView>findViewById(R.id.files_list).getAdapter().getItemCount());
        // Closes search before the deletions below, which act on row 0.
        page.findViewById(R.id.icon_back_in_status_bar).performClick();

        // Position 0 deletes the first row, clip(1).mp4 under this sort; the test then waits until
        // the file is gone from disk.
        menu(list, 0);
        AppHost.waitFor(() -> !new File(video, "clip(1).mp4").exists());
        assertEquals("VIDEO(1)", tabs.getTabAt(0).getText().toString());
        // A long click enters multi-select; the selected box marks the remaining row and the
        // status bar's delete removes clip.mp4.
        AppHost.row(list, 0).performLongClick();
        AppHost.row(list, 0).findViewById(R.id.selected).performClick();
        page.findViewById(R.id.icon_delete_in_status_bar).performClick();
        AppHost.waitFor(() -> !new File(video, "clip.mp4").exists());
        // The tab's count follows each deletion down to 0.
        assertEquals("VIDEO(0)", tabs.getTabAt(0).getText().toString());
    }

    /** A playlist row bound again for another playlist does not keep the last one's total. */
    @Test
    public void reboundPlaylistRowDropsTheLastTotal() {
        // One playlist holds one item and the other none. Binding one holder to the first and then
        // to the second must leave the second's values.
        PlaylistItem full = new PlaylistItem();
        full.getList().add(new DownloadItem(null));
        VideoRecyclerViewAdapter adapter = new VideoRecyclerViewAdapter(Arrays.asList(full, new PlaylistItem()), null);
        // The holder is created once and reused for both binds, as a recycled row would be.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)), 2);
        // The first bind passes a payload list holding 102; the second passes an empty payload
        // list, which in RecyclerView's convention asks for a full bind.
        adapter.onBindViewHolder(row, 0, Collections.singletonList(102));
        adapter.onBindViewHolder(row, 1, new ArrayList<>());
        // item_num must show 0 for the empty playlist.
        assertEquals("0", row.itemView.<TextView>findViewById(R.id.item_num).getText().toString());
    }
}
