/*
 * Checks that links arriving from outside the app end in a finished download: text shared to
 * ShareActivity, whether the main activity already runs or has to be started from the intent the
 * share sends, and a link left on the clipboard while the app was in the background. A
 * MockWebServer serves a five-byte mp4 body per queued response, and the downloaded helper accepts
 * the options dialog and then polls until the saved file holds exactly those five bytes. Link
 * extraction and clipboard reading are also checked directly on Utils.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zenravex.unitube.tools.Utils;
import com.zenravex.unitube.view.SettingDialog;
import com.zenravex.unitube.view.UpdateInfoDialog;

import java.io.File;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Links that come from outside the app: shared from another app, or found on the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class IncomingLinkTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        AppHost.reset();
    }

    /**
     * Each call queues exactly one response, so every test calls it once for its one download; the
     * body "media" is the 5 bytes that downloaded waits for.
     */
    private String media() {
        server.enqueue(new MockResponse().setHeader("Content-Type", "video/mp4").setBody("media"));
        return "http://127.0.0.1:" + server.getPort() + "/media/clip.mp4";
    }

    private static void share(String text) {
        // Only create() runs, which is enough for ShareActivity to take the text from an
        // ACTION_SEND text/plain intent, the form the system share sheet sends.
        Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).create();
    }

    /** Accepts the download options the app asks for and waits for the file. */
    private static void downloaded(String url) {
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SettingDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        // findFileItemByUrl is checked for null before getFilepath is called on its result, and
        // the length of 5 shows the whole body was written.
        AppHost.waitFor(() -> Utils.findFileItemByUrl(url) != null && new File(Utils.findFileItemByUrl(url).getFilepath()).length() == 5);
    }

    @Test
    public void sharedLinkDownloadsInRunningApp() {
        AppHost.launch();
        String url = media();
        // The link is wrapped in other words, so the app must pick it out of the text.
        share("Watch this: " + url);
        downloaded(url);
    }

    @Test
    public void sharedLinkStartsAppAndDownloads() {
        String url = media();
        share(url);
        // With no main activity running, the share starts one, carrying the link in the "shareurl"
        // extra; Robolectric only records that intent, so it is launched here by hand.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(url, start.getStringExtra("shareurl"));
        AppHost.launch(start);
        downloaded(url);
    }

    /** Outside text: the first link of a shared text, and an empty clipboard read as no text. */
    @Test
    public void firstLinkOfATextAndAnEmptyClipboard() {
        // Only the link is kept: the text before it and the trailing " now" after the space are
        // cut off.
        assertEquals("https://www.example.com/watch?v=1", Utils.getCompleteUrl("Watch this: https://www.example.com/watch?v=1 now"));
        // An empty clipboard reads as an empty string rather than null.
        assertEquals("", Utils.getCopyFromClipboard());
    }

    /** Leaves the app with this text (null: nothing) on the clipboard and comes back to it. */
    private static void returnWithClipboard(BottomNavigationViewActivity activity, String text) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause and stop come first and the clipboard changes only while the activity is stopped,
        // so the restart, start and resume that follow see it as a new clip.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (text == null) {
            clipboard.clearPrimaryClip();
        } else {
            clipboard.setPrimaryClip(ClipData.newPlainText("", text));
        }
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        // A second of looper time lets delayed main-thread work, such as a clipboard check posted
        // on resume, run before the test looks for a dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void newClipboardLinkIsOfferedOnReturn() {
        BottomNavigationViewActivity activity = AppHost.launch();
        String url = media();
        // Lets the launch's own delayed main-thread work finish before the flag is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The return that a share causes asks nothing, even with an empty clipboard; the next one does.
        Utils.isActiveByShare = true;
        returnWithClipboard(activity, null);
        // No dialog has been shown at all, not even one about the empty clipboard.
        assertEquals(null, ShadowDialog.getLatestDialog());
        returnWithClipboard(activity, url);
        // The offer shows the copied link as its content; accepting it leads to the same options
        // dialog as a shared link.
        UpdateInfoDialog offer = (UpdateInfoDialog) ShadowDialog.getLatestDialog();
        assertEquals(url, offer.<TextView>findViewById(R.id.update_content).getText().toString());
        offer.findViewById(R.id.ok_button).performClick();
        downloaded(url);
    }
}
