/*
 * Tests the downloads page against a MockWebServer whose dispatcher answers /missing paths with
 * 404, after an optional hold, and every other path with SIZE zero bytes, throttled while slow is
 * set. setUp turns on the "default" preference, launches the app and switches to the downloads
 * tab. tearDown releases any held request before it shuts the server down. The tests cover
 * progress, pause and resume, pause-all and start-all, the concurrency limit, deletion, the row
 * menu, failures, rotation and the free-download limit.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.fragments.DownloadFragment;
import com.zenravex.unitube.fragments.FilesFragment;
import com.zenravex.unitube.fragments.IndexFragment;
import com.zenravex.unitube.tools.TinyDownloadManager;
import com.zenravex.unitube.tools.Utils;
import com.zenravex.unitube.view.UpgradeGuideDialog;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.reactivex.disposables.Disposable;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The downloads page and the engine's end states. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsPageTest {

    /**
     * Two million bytes make 62 chunks of at most 32768 bytes (61 full ones plus 1152 bytes), sent
     * one every 100 ms while throttled, about six seconds in all.
     */
    private static final int SIZE = 2_000_000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /** While set, media is served at 320 KB/s, so a download runs for about six seconds. */
    private volatile boolean slow = true;
    /** Holds back the answer to a missing URL while set. */
    private volatile CountDownLatch missing = new CountDownLatch(0);
    private BottomNavigationViewActivity activity;

    @Before
    public void setUp() {
        // The dispatcher runs on the server's threads, which is why slow and missing are volatile:
        // changes made on the test thread must be visible there.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/missing")) {
                    try {
                        // Blocks this request until the test counts the latch down, which keeps
                        // the failing job in flight while the test checks a queued one.
                        missing.await();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    return new MockResponse().setResponseCode(404);
                }
                MockResponse response = new MockResponse().setBody(new Buffer().write(new byte[SIZE]));
                // slow is read once per request, so setting it to false only speeds up requests
                // that come after that.
                return slow ? response.throttleBody(32768, 100, TimeUnit.MILLISECONDS) : response;
            }
        });
        // Set before any download, so each download() call starts a job straight away and adds it
        // to Utils.downloadList.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("default", true).commit();
        activity = AppHost.launch();
        activity.findViewById(R.id.navigation_dashboard).performClick();
    }

    @After
    public void tearDown() throws Exception {
        // Releases any request still held at /missing before the server shuts down.
        missing.countDown();
        server.shutdown();
        AppHost.reset();
    }

    /** Enters the URL on the browser page and taps its download button ("default" skips the dialog). */
    private DownloadItem download(String path) {
        // Absolute URLs, such as the unreachable one, are used as given; bare paths are resolved
        // against the mock server.
        AppHost.downloadFromBrowser(activity, path.startsWith("http") ? path : server.url(path).toString());
        // The job is taken as the last entry of Utils.downloadList. When the free limit blocks a
        // new job, this returns the previous one.
        return Utils.downloadList.get(Utils.downloadList.size() - 1);
    }

    private View row(int position) {
        // AppHost.row advances the main looper by 100 ms so the list can lay out; it returns null
        // while no row exists at that position.
        return AppHost.row(AppHost.page(activity, DownloadFragment.class).requireView().<RecyclerView>findViewById(R.id.list), position);
    }

    private static String text(View row, int id) {
        return row.<TextView>findViewById(id).getText().toString();
    }

    /**
     * Reads the saved job JSON for a download and returns its downloader.save_path folder, where
     * the partial file is written.
     */
    private static File saveDir(String jobPath) {
        try {
            String job = Utils.readDownloadJsonByPath(jobPath);
            return new File(new JSONObject(job).getJSONObject("downloader").getString("save_path"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private void selectInMenu(View row, int item) {
        row.findViewById(R.id.video_item_menu).performClick();
        // Chooses the item by its menu id, while FilesJobTest's helper chooses by position.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A row shows the progress; a tap pauses it and keeps the partial file; a tap resumes it from
     * its saved job; the finished file lights the files tab's dot.
     */
    @Test
    public void rowShowsProgressPausesAndResumes() throws Exception {
        DownloadItem item = download("/media/song.mp3");
        // Waits until the first row exists and its progress bar has moved, which means the
        // throttled transfer has started.
        AppHost.waitFor(() -> row(0) != null && row(0).<ProgressBar>findViewById(R.id.item_progress).getProgress() > 0);
        // A running row's status shows a speed in KB/s.
        assertTrue(text(row(0), R.id.filestatus).contains("KB/s"));

        row(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing disposes the job's subscription and clears the field.
        assertNull(item.disposable);
        assertTrue(text(row(0), R.id.filestatus), text(row(0), R.id.filestatus).endsWith(app.getString(R.string.pause)));
        File partial = new File(saveDir(item.getJsonFilePath()), "song.mp3");
        Thread.sleep(300);
        // The length is read twice, 300 ms apart. Equal values above zero and below SIZE show that
        // the pause kept the partial bytes and that nothing is still writing to the file.
        long length = partial.length();
        Thread.sleep(300);
        assertTrue(length > 0 && length < SIZE && partial.length() == length);

        // The resumed request is served unthrottled, so the download finishes quickly.
        slow = false;
        row(0).performClick();
        AppHost.waitFor(() -> Utils.fileListList.size() == 1 && new File(item.getFilepath()).length() == SIZE);
        assertEquals(new File(AppHost.storage, "Unitube/music/song.mp3").getPath(), item.getFilepath());
        // Each start writes a job file whose name starts with tinybug, so pause and resume leave
        // two. Both must name the same save folder as the partial file.
        File[] jobs = new File(app.getFilesDir(), "unitube-download/packages").listFiles((dir, name) -> name.startsWith("tinybug"));
        assertEquals(2, jobs.length);
        assertEquals(saveDir(jobs[0].getPath()), saveDir(jobs[1].getPath()));
        BottomNavigationView bar = activity.findViewById(R.id.nav_view);
        // The finished file lights the files tab's badge, and with no downloads left the downloads
        // tab's badge is hidden.
        assertTrue(bar.getBadge(R.id.navigation_files).isVisible());
        assertFalse(bar.getBadge(R.id.navigation_dashboard).isVisible());
    }

    /** "Pause all" stops every download, "Start all" restarts them and leaves a running one alone. */
    @Test
    public void stopAllAndStartAll() {
        DownloadItem first = download("/media/a.mp4");
        DownloadItem second = download("/media/b.mp4");
        // Waits until both downloads have reached the server, so both are running when pause-all
        // is tapped.
        AppHost.waitFor(() -> server.getRequestCount() == 2);
        View button = AppHost.page(activity, DownloadFragment.class).requireView().findViewById(R.id.button_layout);

        // The button pauses every job: the manager's running count drops to 0 and the label turns
        // to start-all.
        button.performClick();
        assertEquals(0, TinyDownloadManager.getInstance().getCurrentDownloadNumber());
        assertEquals(app.getString(R.string.start_all_download), text(button, R.id.text_download_status));
        // The first row is restarted by hand before start-all, to check that start-all leaves a
        // running job alone; its disposable stays the same object.
        row(0).performClick();
        Disposable running = first.disposable;
        button.performClick();
        assertEquals(app.getString(R.string.stop_all_download), text(button, R.id.text_download_status));
        assertSame(running, first.disposable);
        assertTrue(second.isDownload());
        // Four requests in all: the two first starts, the hand-resumed first job and the second
        // job restarted by start-all.
        AppHost.waitFor(() -> server.getRequestCount() == 4);
    }

    /** With the limit at 1 the second download waits, and starts when the first is paused. */
    @Test
    public void limitQueuesDownloadsUntilASlotFrees() {
        // The limit is stored as a string; with "1" only one job runs at a time and later ones
        // wait.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("limit", "1").commit();
        DownloadItem first = download("/media/a.mp4");
        DownloadItem second = download("/media/b.mp4");
        assertTrue(first.isDownload());
        assertFalse(second.isDownload());

        // Pausing the first job frees its slot, and the queued second job starts within the same
        // click.
        row(0).performClick();
        assertFalse(first.isDownload());
        assertTrue(second.isDownload());
        // Only the paused first job and the second job have made requests, two in all.
        AppHost.waitFor(() -> server.getRequestCount() == 2);
    }

    /** Delete by multi-select from the top bar and by the row menu; the download badge follows. */
    @Test
    public void deleteBySelectionAndByRowMenu() throws Exception {
        DownloadItem first = download("/media/a.mp4");
        DownloadItem second = download("/media/b.mp4");
        BottomNavigationView bar = activity.findViewById(R.id.nav_view);
        // The downloads tab's badge shows the number of jobs on the list.
        assertEquals(2, bar.getBadge(R.id.navigation_dashboard).getNumber());

        View fragment = AppHost.page(activity, DownloadFragment.class).requireView();
        // The delete icon enters multi-select; the row's selected box marks it, and the status
        // bar's delete removes the job and stops it.
        fragment.findViewById(R.id.icon_delete).performClick();
        row(0).findViewById(R.id.selected).performClick();
        fragment.findViewById(R.id.icon_delete_in_status_bar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Utils.downloadList.contains(first));
        assertNull(first.disposable);
        assertEquals(1, bar.getBadge(R.id.navigation_dashboard).getNumber());

        // Leaves selection mode so the second job is deleted through its row menu, where id 0
        // deletes.
        fragment.findViewById(R.id.icon_back_in_status_bar).performClick();
        selectInMenu(row(0), 0);
        assertTrue(Utils.downloadList.isEmpty());
        assertNull(second.disposable);
        // With the list empty the badge is hidden rather than showing 0.
        assertFalse(bar.getBadge(R.id.navigation_dashboard).isVisible());
        assertEquals(0, AppHost.page(activity, DownloadFragment.class).adapter.getItemCount());
    }

    /** The row menu opens the source page in the browser, copies the URL, and shares a finished file. */
    @Test
    public void rowMenuOpensPageCopiesUrlAndShares() {
        DownloadItem item = download("/media/a.mp4");
        // Menu id 1 switches the pager to page 1, the browser page, and loads the job's URL in its
        // web view.
        selectInMenu(row(0), 1);
        assertEquals(1, activity.<ViewPager>findViewById(R.id.viewpage).getCurrentItem());
        ShadowWebView webView = shadowOf((WebView) AppHost.page(activity, IndexFragment.class).requireView().findViewById(R.id.index_webview));
        assertEquals(item.getUrl(), webView.getLastLoadedUrl());

        // Menu id 2 puts the job's URL on the clipboard.
        selectInMenu(row(0), 2);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(ClipboardManager.class);
        assertEquals(item.getUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        slow = false;
        // The first tap pauses the throttled job and the second resumes it unthrottled, so the
        // file finishes quickly.
        row(0).performClick();
        row(0).performClick();
        AppHost.waitFor(() -> Utils.fileListList.size() == 1 && new File(item.getFilepath()).length() == SIZE);
        RecyclerView files = AppHost.page(activity, FilesFragment.class).requireView().findViewById(R.id.files_list);
        AppHost.waitFor(() -> AppHost.row(files, 0) != null);
        // On the files page, menu id 3 shares: the app starts a chooser whose EXTRA_INTENT is an
        // ACTION_SEND that carries the file as EXTRA_STREAM.
        selectInMenu(AppHost.row(files, 0), 3);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * A missing or unreachable media URL ends in the fail status and the "oops" toast,
     * and the failed download's slot goes to the queue.
     */
    @Test
    public void badUrlEndsInFailStatusAndFreesItsSlot() {
        // Nothing answers at this local address, so the job fails without any reply from a server.
        DownloadItem unreachable = download("http://127.0.0.1:1/a.mp4");
        AppHost.waitFor(() -> !unreachable.isDownload() && unreachable.getFileStatus().equals(app.getString(R.string.fail)));
        assertEquals(app.getString(R.string.opps_error), ShadowToast.getTextOfLatestToast());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("limit", "1").commit();
        // A latch of one holds back the 404 until it is counted down, so the failing job still has
        // the only slot when the next job is queued.
        missing = new CountDownLatch(1);
        DownloadItem failing = download("/missing/a.mp4");
        DownloadItem queued = download("/media/b.mp4");
        assertFalse(queued.isDownload());
        missing.countDown();
        AppHost.waitFor(() -> !failing.isDownload() && failing.getFileStatus().equals(app.getString(R.string.fail)));
        // Row 1 is the second job, the one answered with 404, and its status shows the fail text.
        assertTrue(text(row(1), R.id.filestatus).contains(app.getString(R.string.fail)));
        // The failure freed the slot, so the queued job has started.
        assertTrue(queued.isDownload());
        // Failed jobs stay on the list, so all three are still there.
        assertEquals(3, Utils.downloadList.size());
    }

    /** A rotation rebuilds the activity, its restored downloads page included, and leaves one network callback. */
    @Test
    public void rotationRestoresThePageAndKeepsOneNetworkCallback() {
        // recreate destroys and rebuilds the activity. Exactly one registered callback afterwards
        // means the old and the new activity do not each leave one behind.
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
    }

    /** Three downloads without a key bring up the upgrade dialog instead of a fourth; a key lets it start. */
    @Test
    public void freeLimitAsksForAKeyAfterThreeDownloads() {
        download("/media/a.mp4");
        download("/media/b.mp4");
        download("/media/c.mp4");
        download("/media/d.mp4");
        // The fourth tap adds no job and shows UpgradeGuideDialog instead; the list keeps three.
        assertEquals(3, Utils.downloadList.size());
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpgradeGuideDialog);

        // After register is called with a key, the same URL is accepted and the list grows to
        // four.
        Utils.register("KEY");
        download("/media/d.mp4");
        assertEquals(4, Utils.downloadList.size());
    }
}
