/*
 * Drives the settings screen end to end and checks that each changed preference changes what the
 * app then does. The test sets a mobile network, leaves one download hanging on a server that
 * never answers, and then opens settings from the drawer. It sets the simultaneous limit, Wi-Fi
 * only, the storage folder, the format dialog's choices and the language. It then checks the
 * download limit, the download permission, the storage path, the next job file, the locale and the
 * process kill. tearDown stops downloads, shuts the server down and resets AppHost, so no download
 * or app state carries into the next test.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;
import com.zenravex.unitube.activitys.SettingsActivity;
import com.zenravex.unitube.tools.TinyDownloadManager;
import com.zenravex.unitube.tools.Tools;
import com.zenravex.unitube.tools.Utils;

import java.io.File;
import java.util.Collections;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * Serves the download URLs. MockWebServer starts on the first url() call, so download() needs
     * no explicit start.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        // Downloads are stopped before the server shuts down, because the first download is still
        // connected to it and waiting.
        TinyDownloadManager.getInstance().stopAllDownload();
        server.shutdown();
        AppHost.reset();
    }

    /**
     * Sets the network that ConnectivityManager reports as active, through its Robolectric shadow.
     * The network info comes from AppHost.network with the given type and name.
     */
    private static void network(int type, String name) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(AppHost.network(type, name));
    }

    /** The job file of the download the app starts for this url. */
    private JSONObject download(String path) throws Exception {
        // Idling the main looper runs the work startDownload posted. The item must then be
        // findable by URL, or getJsonFilePath fails on null.
        String url = server.url(path).toString();
        TinyDownloadManager.getInstance().startDownload(url, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(Utils.readDownloadJsonByPath(Utils.findDownloadItemByUrl(url).getJsonFilePath()));
    }

    /**
     * Settings changed on the settings screen change what the app does: the format, quality and ID3
     * of the next download, the simultaneous limit, Wi-Fi only, the storage folder and the language.
     */
    @Test
    public void settingsScreenChangesWhatTheAppDoes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        // NO_RESPONSE accepts the connection but never answers, so this first download stays
        // running and counts against the limit set later.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        BottomNavigationViewActivity main = AppHost.launch();
        download("/a/clip.mp4");
        assertFalse(TinyDownloadManager.getInstance().isDownloadMax());
        assertTrue(Tools.isCanDownload());

        // The settings activity start is only recorded by the shadow application, so the next
        // lines take its intent and build the activity by hand.
        main.<NavigationView>findViewById(R.id.navigationview).getMenu().performIdentifierAction(R.id.setting, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_container);
        ((ListPreference) screen.findPreference("limit")).setValue("1");
        ((CheckBoxPreference) screen.findPreference("onlywifi")).setChecked(true);
        File storage = new File(app.getFilesDir(), "chosen");
        ((EditTextPreference) screen.findPreference("storage")).setText(storage.getPath());
        Preference format = screen.findPreference("download_format");
        // Calls the click listener directly to open the format dialog, which ShadowDialog then
        // returns as the latest dialog.
        format.getOnPreferenceClickListener().onPreferenceClick(format);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The assertions below expect format position 6 and quality position 1 to give an audio
        // job with the mp3 preset and quality "320".
        dialog.<Spinner>findViewById(R.id.format_spinner).setSelection(6);
        dialog.<Spinner>findViewById(R.id.quality_spinner).setSelection(1);
        // A single click turns ID3 saving on, which the job is later expected to record as "true".
        dialog.findViewById(R.id.save_id3_checkbox).performClick();
        dialog.findViewById(R.id.ok_button).performClick();
        // A running-task list is supplied before the language changes, because that change is
        // expected to end with the process killed, as checked at the end.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        ((ListPreference) screen.findPreference("language")).setValue("Deutsch");

        // One hanging download against a limit of 1 now reaches the maximum. Wi-Fi only on a
        // mobile network now forbids downloading.
        assertTrue(TinyDownloadManager.getInstance().isDownloadMax());
        assertFalse(Tools.isCanDownload());
        // The chosen folder gets Unitube/music appended for the "music" location.
        assertEquals(new File(storage, "Unitube/music"), Utils.getDownloadLocation("music"));
        // The job file is still written and readable even though the limit is reached and the
        // network is mobile.
        JSONObject next = download("/b/song.mp3");
        JSONObject downloader = next.getJSONObject("downloader");
        assertEquals("audio", downloader.getString("media_type"));
        assertEquals("320", downloader.getString("audio_quality"));
        assertEquals("true", downloader.getString("save_id3"));
        assertTrue(next.getJSONObject("converter").getString("preset").endsWith("formats/mp3.json"));
        assertEquals(Locale.GERMAN.getLanguage(), app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
