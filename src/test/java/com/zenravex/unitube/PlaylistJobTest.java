/*
 * Downloads a playlist page end to end through the UI: the DownloadListDialog listing the page's
 * entries, the single downloads row for the whole playlist, PlaylistActivity in its downloading
 * and finished states, and deletion from the downloads and files tabs. A MockWebServer dispatcher
 * answers every non-mp4 path with a small HTML page holding a title and three links, and answers
 * mp4 requests with 300,000 zero bytes only after the media latch is released, so entries stay
 * mid-download while they are inspected. setUp launches the activity before each test, and
 * tearDown releases the latch before shutting the server down.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zenravex.unitube.activitys.PlaylistActivity;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.data.YoutubeListItem;
import com.zenravex.unitube.fragments.DownloadFragment;
import com.zenravex.unitube.fragments.FilesFragment;
import com.zenravex.unitube.tools.Utils;
import com.zenravex.unitube.view.DownloadListDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Playlists: the dialog, the playlist's folder, and PlaylistActivity. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /** Media is held back until the downloading playlist has been looked at. */
    private final CountDownLatch media = new CountDownLatch(1);
    private BottomNavigationViewActivity activity;

    @Before
    public void setUp() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Both the playlist URL and the watch URL get this page; its title "Road Trip"
                // becomes the folder name and its three links the entries.
                if (!request.getPath().contains(".mp4")) {
                    return new MockResponse().setBody("<title>Road Trip</title><a href=\"one.mp4?v=1\">1</a>"
                            + "<a href=\"two.mp4?v=2\">2</a><a href=\"three.mp4?v=3\">3</a>");
                }
                try {
                    // Each media request blocks its server thread here; an interrupt fails the
                    // test.
                    media.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return new MockResponse().setBody(new Buffer().write(new byte[300_000]));
            }
        });
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("default", true).commit();
        activity = AppHost.launch();
    }

    @After
    public void tearDown() throws Exception {
        // Released first, so requests still blocked in dispatch can finish while the server shuts
        // down.
        media.countDown();
        server.shutdown();
        AppHost.reset();
    }

    /** Enters the playlist URL on the browser page, taps download and returns the dialog that comes up. */
    private DownloadListDialog openDialog(String path) {
        AppHost.downloadFromBrowser(activity, server.url(path).toString());
        // The dialog comes up after the page has been fetched, so the test waits for it.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadListDialog);
        return (DownloadListDialog) ShadowDialog.getLatestDialog();
    }

    private static int rows(PlaylistActivity playlist) {
        return playlist.<RecyclerView>findViewById(R.id.files_list).getAdapter().getItemCount();
    }

    /**
     * The playlist page's entries come up in the dialog, numbered in the chosen order; the checked
     * ones download into Unitube/playlist/<name>, shown downloading (100% once all entries are) and
     * then finished with their counts; a long press selects entries and a tap then opens none. The files
     * page's menu deletes the finished playlist with its files.
     */
    @Test
    public void playlistEntriesDownloadIntoThePlaylistFolder() {
        DownloadListDialog dialog = openDialog("/youtube/playlist?list=abc");
        // Nothing starts downloading until OK is tapped.
        assertTrue(Utils.downloadList.isEmpty());
        ListView list = dialog.findViewById(R.id.download_dialog_list);
        ListAdapter entries = list.getAdapter();
        assertEquals(3, entries.getCount());
        assertTrue(dialog.<CheckBox>findViewById(R.id.downliad_select_all).isChecked());
        // In the default order the third entry is numbered 3; selecting order 1 numbers from the
        // end, so the same position reads "1.three".
        assertEquals("3.three", ((YoutubeListItem) entries.getItem(2)).getTitle());
        dialog.<Spinner>findViewById(R.id.order_spinner).setSelection(1);
        // Idling lets the spinner's selection listener run before the titles are read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.three", ((YoutubeListItem) entries.getItem(2)).getTitle());
        // Unchecking position 0 leaves two and three, which are saved as "1.three" and "2.two".
        entries.getView(0, null, list).<CheckBox>findViewById(R.id.youtube_check).performClick();
        TextView ok = dialog.findViewById(R.id.ok_button);
        // The label counts checked entries, "(2 of 3)", and the full text is the failure message.
        assertTrue(ok.getText().toString(), ok.getText().toString().endsWith("(2 of 3)"));
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.navigation_dashboard).performClick();
        RecyclerView downloads = AppHost.page(activity, DownloadFragment.class).requireView().findViewById(R.id.list);
        AppHost.waitFor(() -> AppHost.row(downloads, 0) != null);
        // The two entries being downloaded show as a single row for the playlist.
        assertEquals(1, downloads.getAdapter().getItemCount());
        AppHost.row(downloads, 0).performClick();
        // Robolectric records the PlaylistActivity intent rather than starting it, so the activity
        // is built from that intent by hand.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("download", intent.getStringExtra("status"));
        PlaylistActivity downloading = Robolectric.buildActivity(PlaylistActivity.class, intent).setup().get();
        assertEquals(2, rows(downloading));
        for (DownloadItem entry : Utils.downloadList) {
            // Every entry is set to 100 and row 0 is rebound, so its text begins with "100% " only
            // once all entries are at 100.
            entry.setPercent(100);
        }
        downloads.getAdapter().notifyItemChanged(0, 103);
        assertTrue(AppHost.row(downloads, 0).<TextView>findViewById(R.id.typename).getText().toString().startsWith("100% "));
        // Releasing the latch lets the held mp4 responses go out.
        media.countDown();

        File folder = new File(AppHost.storage, "Unitube/playlist/Road Trip");
        // The download list empties, both files exist, and the first one holds all 300,000 bytes.
        AppHost.waitFor(() -> Utils.downloadList.isEmpty() && folder.list().length == 2
                && new File(folder, "1.three.mp4").length() == 300_000);
        // File.list gives no order, so the names are sorted before the comparison.
        assertArrayEquals(new String[]{"1.three.mp4", "2.two.mp4"}, new TreeSet<>(Arrays.asList(folder.list())).toArray());
        activity.findViewById(R.id.navigation_files).performClick();
        View files = AppHost.page(activity, FilesFragment.class).requireView();
        files.<TabLayout>findViewById(R.id.tab).getTabAt(2).select();
        RecyclerView playlists = files.findViewById(R.id.files_list);
        AppHost.waitFor(() -> AppHost.row(playlists, 0) != null);
        assertEquals("Road Trip", AppHost.row(playlists, 0).<TextView>findViewById(R.id.videotitle).getText().toString());
        // The playlist row counts its two downloaded files.
        assertEquals("2", AppHost.row(playlists, 0).<TextView>findViewById(R.id.video_number).getText().toString());
        AppHost.row(playlists, 0).performClick();
        intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("finish", intent.getStringExtra("status"));
        PlaylistActivity finished = Robolectric.buildActivity(PlaylistActivity.class, intent).setup().get();
        assertEquals(2, rows(finished));
        // Clears recorded starts, so the null check below sees only what the tap after the long
        // press starts.
        shadowOf(app).clearNextStartedActivities();
        AppHost.longPress(AppHost.row(finished.findViewById(R.id.files_list), 0));
        // After the long press has started selecting, a tap on row 1 selects it and opens nothing.
        AppHost.row(finished.findViewById(R.id.files_list), 1).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        AppHost.row(playlists, 0).findViewById(R.id.video_item_menu).performClick();
        // Menu item 0 of the playlist row deletes the playlist and its files.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(0, 0);
        AppHost.waitFor(() -> folder.list().length == 0);
        assertTrue(Utils.playlistItemList.isEmpty());
        // Reading the playlists back from storage shows the deletion was saved too.
        Utils.readPlaylistFromLocal();
        assertTrue(Utils.playlistItemList.isEmpty());
    }

    /** Deleting the downloading playlist's row stops and removes all its entries. */
    @Test
    public void deletingDownloadingPlaylistStopsItsEntries() {
        // All three entries are checked by default, so OK starts all of them.
        openDialog("/youtube/playlist?list=abc").findViewById(R.id.ok_button).performClick();
        activity.findViewById(R.id.navigation_dashboard).performClick();
        View downloads = AppHost.page(activity, DownloadFragment.class).requireView();
        AppHost.waitFor(() -> AppHost.row(downloads.findViewById(R.id.list), 0) != null);
        // A copy keeps the entry objects after Utils.downloadList empties, so each can be checked
        // as stopped.
        List<DownloadItem> entries = new ArrayList<>(Utils.downloadList);
        assertEquals(3, entries.size());

        // Delete mode, the select-all box, then the delete icon in the status bar, in the order
        // the page needs.
        downloads.findViewById(R.id.icon_delete).performClick();
        downloads.findViewById(R.id.select_checkbox).performClick();
        downloads.findViewById(R.id.icon_delete_in_status_bar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Utils.downloadList.isEmpty());
        for (DownloadItem entry : entries) {
            // A null disposable on every entry shows each transfer was stopped, not just removed
            // from the list.
            assertNull(entry.disposable);
        }
        assertEquals(0, downloads.<RecyclerView>findViewById(R.id.list).getAdapter().getItemCount());
    }

    /**
     * While a search shows part of the downloading playlist, progress refreshes the rows shown; the
     * screen destroyed without finishing, as in a rotation, stops its polling.
     */
    @Test
    public void downloadingPlaylistRefreshesShownRowsAndStopsPollingWhenDestroyed() {
        openDialog("/youtube/playlist?list=abc").findViewById(R.id.ok_button).performClick();
        activity.findViewById(R.id.navigation_dashboard).performClick();
        RecyclerView downloads = AppHost.page(activity, DownloadFragment.class).requireView().findViewById(R.id.list);
        AppHost.waitFor(() -> AppHost.row(downloads, 0) != null);
        AppHost.row(downloads, 0).performClick();
        ActivityController<PlaylistActivity> screen = Robolectric.buildActivity(PlaylistActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        // The search "three" leaves one row shown out of the playlist's entries.
        screen.get().findViewById(R.id.icon_search).performClick();
        screen.get().<EditText>findViewById(R.id.edittext_in_status_bar).setText("three");
        List<Integer> refreshed = new ArrayList<>();
        // The observer records the position of every change that carries a payload, the kind of
        // change sent on a progress refresh.
        screen.get().<RecyclerView>findViewById(R.id.files_list).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                refreshed.add(positionStart);
            }
        });
        AppHost.waitFor(() -> !refreshed.isEmpty());
        // Every refresh targets position 0, the only row the filter shows.
        assertEquals(new TreeSet<>(Arrays.asList(0)), new TreeSet<>(refreshed));

        // The screen is paused, stopped and destroyed without finish, the way a rotation ends it.
        screen.pause().stop().destroy();
        // java.util.Timer throws IllegalStateException on schedule once cancelled, so this shows
        // destroying the screen cancelled its polling timer.
        assertThrows(IllegalStateException.class, () -> screen.get().getTime().schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    /** Opened from one of its entries, the playlist dialog checks only that entry. */
    @Test
    public void playlistOpenedFromAnEntryChecksOnlyThatEntry() {
        // The watch URL names entry v=2, so only position 1 is checked, select-all stays off, and
        // the label reads "(1 of 3)".
        DownloadListDialog dialog = openDialog("/youtube/watch?v=2&list=abc");
        assertFalse(dialog.<CheckBox>findViewById(R.id.downliad_select_all).isChecked());
        ListAdapter entries = dialog.<ListView>findViewById(R.id.download_dialog_list).getAdapter();
        assertTrue(((YoutubeListItem) entries.getItem(1)).isCheck());
        assertTrue(dialog.<TextView>findViewById(R.id.ok_button).getText().toString().endsWith("(1 of 3)"));
    }
}
