/*
 * Checks the app's update check against a MockWebServer acting as the update server. serve() loads
 * the upgrade.json resource, fills in the server address and the announced version, answers every
 * request by path, and points the unitube.upgradeUrl system property at it. Each test calls
 * serve() before launching the app. One test announces a newer version and follows the dialog
 * through to the install intent. The other asks from the drawer with an equal version and expects
 * the latest-version toast.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.zenravex.unitube.view.UpdateInfoDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * Plays both the update server and the package host; it is shut down after each test.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        AppHost.reset();
    }

    /** Serves upgrade.json (announcing the given version) as the update server, and the new package. */
    private void serve(String version) throws Exception {
        String json = new String(getClass().getResourceAsStream("/upgrade.json").readAllBytes(), StandardCharsets.UTF_8)
                .replace("{server}", server.url("").toString().replaceAll("/$", "")).replace("\"1.0.1\"", "\"" + version + "\"");
        // Any path other than /upgrade.json gets the body "package", which covers the APK
        // download.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(request.getPath().equals("/upgrade.json") ? json : "package");
            }
        });
        System.setProperty("unitube.upgradeUrl", server.url("/upgrade.json").toString());
    }

    /**
     * A newer served version (1.10.0 over the app's 1.9.0) shows its changes a second after launch;
     * the dialog's button fetches and installs it.
     */
    @Test
    public void newerVersionShowsItsChangesAndFetchesThePackage() throws Exception {
        // As text, "1.10.0" sorts before "1.9.0". The dialog is expected anyway, so the versions
        // must be compared part by part.
        serve("1.10.0");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.9.0";
        AppHost.launch();
        // Advances the clock one second so the check posted after launch runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The response arrives on another thread, so the dialog is polled for rather than expected
        // at once.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateInfoDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String changes = dialog.<TextView>findViewById(R.id.update_content).getText().toString();
        assertEquals("Downloads resume after a restart\nFiles with the same title are kept", changes);

        // The OK button fetches the package and then starts an install activity, which is polled
        // for.
        dialog.findViewById(R.id.ok_button).performClick();
        AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("unitube-1.0.1.apk", install.getData().getLastPathSegment());
        // takeRequest returns requests in arrival order: the version check first, then the
        // package.
        assertEquals("/upgrade.json", server.takeRequest().getPath());
        assertEquals("/unitube-1.0.1.apk", server.takeRequest().getPath());
    }

    /** Asked from the drawer, the same version as the app's (1.0.0) gives the "latest version" toast. */
    @Test
    public void sameVersionOnManualCheckSaysItIsTheLatest() throws Exception {
        serve("1.0.0");
        BottomNavigationViewActivity activity = AppHost.launch();
        // Runs the manual check from the drawer item instead of waiting for the delayed launch
        // check.
        activity.<NavigationView>findViewById(R.id.navigationview).getMenu().performIdentifierAction(R.id.check_update, 0);
        String latest = activity.getString(R.string.lastest_version);
        // Compares with the string resource, so the check holds in any locale.
        AppHost.waitFor(() -> latest.equals(ShadowToast.getTextOfLatestToast()));
    }
}
