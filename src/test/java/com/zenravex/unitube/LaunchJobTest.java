/*
 * Restarts the app over saved state: a first run saves a paused download, a file, a playlist, a
 * bookmarked site and updated site scripts, then AppHost.reset and a new
 * UnitubeApplication.onCreate begin the app again, and a second launch checks that all of it is
 * read back. The network is mobile in the first run and Wi-Fi in the second, so the Wi-Fi-only
 * setting first holds the download and then lets it resume and finish. The MockWebServer answers
 * its two queued responses in request order: the script zip first, then the media.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.GridView;

import com.google.android.material.tabs.TabLayout;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.data.PlaylistItem;
import com.zenravex.unitube.data.WebIconInfo;
import com.zenravex.unitube.tools.Configuration;
import com.zenravex.unitube.tools.Constans;
import com.zenravex.unitube.tools.TinyDownloadManager;
import com.zenravex.unitube.tools.Utils;
import com.zenravex.unitube.view.WebViewPager;
import com.yausername.youtubedl_android.YoutubeDL;

import java.io.File;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        AppHost.reset();
    }

    /**
     * Makes Robolectric's connectivity shadow report a NetworkInfo of this type and name as the
     * active network.
     */
    private static void network(int type, String name) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(AppHost.network(type, name));
    }

    /**
     * A download paused for lack of Wi-Fi, a file, a playlist, a bookmarked site and the site scripts
     * of an update, saved by the app, come back after the process restarts; on Wi-Fi the paused
     * download resumes by itself, also when the engine loads slower than the service binds, as on a
     * device.
     */
    @Test
    public void savedStateComesBackAndDownloadResumesAtNextLaunch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        // commit writes synchronously, so the Wi-Fi-only setting is stored before the launch reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onlywifi", true).commit();
        Buffer zip = new Buffer();
        // Closing the ZipOutputStream in try-with-resources writes the zip's central directory;
        // without it the archive could not be read back.
        try (ZipOutputStream out = new ZipOutputStream(zip.outputStream())) {
            out.putNextEntry(new ZipEntry("android_scripts/common.js"));
            out.write("// v2".getBytes());
        }
        // Enqueue order matters: the script request comes first and must get the zip, and the
        // download gets the mp4.
        server.enqueue(new MockResponse().setBody(zip));
        server.enqueue(new MockResponse().setHeader("Content-Type", "video/mp4").setBody("media"));
        AppHost.launch();
        Configuration.getInstance().readJavaScriptFromServer(server.url("/android_scripts.zip").toString(), "2");
        // The script version is stored as "2" once the update has been applied, so waiting for it
        // keeps the restart from cutting the update short.
        AppHost.waitFor(() -> "2".equals(Utils.getUsetSettings(Constans.ANDROID_SCRIPT_VERSION)));
        String url = server.url("/media/clip.mp4").toString();
        // On mobile data with Wi-Fi-only set, the download enters Utils.downloadList without
        // finishing, which is the state saved for the next run.
        TinyDownloadManager.getInstance().startDownload(url, null, false);
        AppHost.waitFor(() -> url.equals(Utils.downloadList.get(0).getUrl()));
        // The file is created for real under AppHost.storage, so the saved entry points at an
        // existing file.
        File old = new File(AppHost.storage, "Unitube/video/old.mp4");
        old.getParentFile().mkdirs();
        old.createNewFile();
        Utils.addToFileList(new DownloadItem(new JSONObject().put("filepath", old.getPath()).put("title", "old").put("id", "1")));
        PlaylistItem playlist = new PlaylistItem();
        playlist.fromJson(new JSONObject().put("id", "p1").put("title", "list"));
        Utils.addToPlaylist(playlist);
        Utils.iconListList.add(new WebIconInfo("https://example.org/", "Example", "", 0));
        // Both saves must happen before the reset, or the second run would have nothing to read.
        Utils.saveAllData();
        Utils.saveIconToLocal();

        AppHost.reset();
        ((UnitubeApplication) app).onCreate();
        network(ConnectivityManager.TYPE_WIFI, "WIFI");
        // This task blocks the AsyncTask serial executor, checking every 10 ms, until
        // Utils.getBinder() returns non-null, so work queued after it on that executor can only
        // start once the service is bound.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            while (Utils.getBinder() == null) {
                LockSupport.parkNanos(10_000_000);
            }
        });
        BottomNavigationViewActivity activity = AppHost.launch();

        // The second launch opens on page 0, not the browser page.
        assertEquals(0, activity.<WebViewPager>findViewById(R.id.viewpage).getCurrentItem());
        // The ffmpeg path pointing at a directory shows that the YoutubeDL setup ran on this
        // launch.
        assertTrue(new File(YoutubeDL.getInstance().getFFmpegPath()).isDirectory());
        // A youtu.be link gets the script saved by the update, which begins with "// v2".
        assertTrue(Configuration.getInstance().getHttpConfigByUrl("https://youtu.be/1").startsWith("// v2"));
        GridView sites = activity.findViewById(R.id.all_icon_views);
        // The bookmarked site comes back as the last cell of the full site grid.
        assertEquals("Example", ((WebIconInfo) sites.getAdapter().getItem(sites.getAdapter().getCount() - 1)).getName());
        // The file list reaching 2 means the resumed download finished next to the saved file.
        AppHost.waitFor(() -> Utils.fileListList.size() == 2);
        TabLayout tabs = activity.findViewById(R.id.tab);
        assertEquals("VIDEO(2)", tabs.getTabAt(0).getText().toString());
        // Tab titles carry counts: two videos on tab 0 and one playlist on tab 2.
        assertEquals("PLAYLIST(1)", tabs.getTabAt(2).getText().toString());
        assertEquals("old", Utils.fileListList.get(0).getTitle());
        // The finished download is saved under Unitube/video with the name taken from the URL
        // path.
        assertEquals(new File(AppHost.storage, "Unitube/video/clip.mp4").getPath(), Utils.fileListList.get(1).getFilepath());
    }
}
