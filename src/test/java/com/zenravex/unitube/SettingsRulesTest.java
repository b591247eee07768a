package com.zenravex.unitube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.tools.TinyDownloadManager;
import com.zenravex.unitube.tools.Utils;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    /** Starts a download (kept paused: Wi-Fi only on a mobile network) and returns its job's downloader and preset. */
    private static String job(String url, DownloadItem item) throws Exception {
        // Passing an item marks the start as a resume of that item's saved job.
        TinyDownloadManager.getInstance().startDownload(url, item, item != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The folder exists once a download has started. Without it listFiles returns null and the
        // sort fails.
        File[] jobs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "unitube-download/packages").listFiles();
        // The last name after sorting is taken as the newest job, which relies on job file names
        // sorting in start order.
        Arrays.sort(jobs);
        JSONObject job = new JSONObject(Utils.readDownloadJsonByPath(jobs[jobs.length - 1].getPath()));
        JSONObject downloader = job.getJSONObject("downloader");
        return downloader.getString("media_type") + " " + downloader.getString("video_quality") + " "
                + downloader.getString("audio_quality") + " " + downloader.getString("save_id3") + " "
                + new File(job.getJSONObject("converter").optString("preset")).getName();
    }

    /**
     * The download settings keys: type (default mp4) picks the media type and preset, the quality is
     * read under the type's own lower-case key with its first entry meaning Best, save_id3 defaults to
     * false; a resumed download keeps the media type, quality and ID3 of its saved job.
     */
    @Test
    public void downloadJobTakesTheSettingsKeysAndAResumeKeepsItsOwn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Together with onlywifi below, the mobile network keeps every download paused, so each
        // job file stays as first written.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(AppHost.network(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
        AppHost.launch();
        SharedPreferences settings = Utils.getSettingSharedPreferences();
        settings.edit().putBoolean("onlywifi", true).commit();

        assertEquals("video Best Best false mp4.json", job("http://127.0.0.1/a.mp4", null));
        DownloadItem first = Utils.downloadList.get(0);
        // The first bit_audio entry is the Best label. It is stored under "mp3", the lower-case
        // form of the type "MP3".
        String best = app.getResources().getStringArray(R.array.bit_audio)[0];
        settings.edit().putString("type", "MP3").putString("mp3", best).putBoolean("save_id3", true).commit();
        assertEquals("audio Best Best true mp3.json", job("http://127.0.0.1/b.mp3", null));
        // Resuming the first item keeps video, Best and false despite the MP3 settings now saved.
        // The preset is left unchecked.
        assertTrue(job(first.getUrl(), first).startsWith("video Best Best false "));
    }
}
