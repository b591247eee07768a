/*
 * Covers how downloads follow network changes and how the foreground notification reports their
 * progress. A MockWebServer dispatcher answers every request with 2,000,000 zero bytes, throttled
 * to 32,768 bytes per 100 ms when the path contains "slow", so a slow download takes about 61
 * chunks, about 6 seconds, and stays running while the test acts on it. Each test launches the
 * activity, starts downloads through the browser page and reads the new item as the last entry of
 * Utils.downloadList.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.tools.Utils;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

/** Following the network, and the download notification. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private BottomNavigationViewActivity activity;

    @Before
    public void setUp() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = new MockResponse().setBody(new Buffer().write(new byte[2_000_000]));
                return request.getPath().contains("slow") ? response.throttleBody(32768, 100, TimeUnit.MILLISECONDS) : response;
            }
        });
        // commit writes at once, so the launch in each test reads this setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("default", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        AppHost.reset();
    }

    private DownloadItem download(String path) {
        AppHost.downloadFromBrowser(activity, server.url(path).toString());
        return Utils.downloadList.get(Utils.downloadList.size() - 1);
    }

    /**
     * Losing Wi-Fi with mobile data left stops downloads only when Wi-Fi-only is set; mobile data
     * does not resume them then, Wi-Fi does.
     */
    @Test
    public void wifiLossStopsAndWifiReturnResumesWhenWifiOnly() {
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo wifiInfo = AppHost.network(ConnectivityManager.TYPE_WIFI, "WIFI");
        NetworkInfo mobileInfo = AppHost.network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        // The two ids give Wi-Fi and mobile separate Network objects to pass to the callback.
        Network wifi = ShadowNetwork.newInstance(101);
        Network mobile = ShadowNetwork.newInstance(102);
        connectivity.addNetwork(wifi, wifiInfo);
        connectivity.addNetwork(mobile, mobileInfo);
        connectivity.setActiveNetworkInfo(wifiInfo);
        activity = AppHost.launch();
        DownloadItem item = download("/media/slow.mp4");
        // The callback the app registered at launch is called by hand, so each network change
        // happens at a known step.
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();
        // Reports Wi-Fi as available first, matching the active network set before launch.
        callback.onAvailable(wifi);

        connectivity.setActiveNetworkInfo(mobileInfo);
        callback.onLost(wifi);
        // Wi-Fi-only is still off, so losing Wi-Fi leaves the download running.
        assertNotNull(item.disposable);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onlywifi", true).commit();
        // The same loss is reported again once the setting is on.
        callback.onLost(wifi);
        assertNull(item.disposable);
        // A null disposable means the transfer was stopped, and the status ends with the pause
        // text.
        assertTrue(item.getFileStatus().endsWith(app.getString(R.string.pause)));
        callback.onAvailable(mobile);
        // Mobile data does not resume a download held by Wi-Fi-only.
        assertNull(item.disposable);

        // The active network is switched back to Wi-Fi before the callback, in the same order as
        // the steps above.
        connectivity.setActiveNetworkInfo(wifiInfo);
        callback.onAvailable(wifi);
        assertNotNull(item.disposable);
        // Two requests in all, the first start and the resume, show the resume asked the server
        // again.
        AppHost.waitFor(() -> server.getRequestCount() == 2);
    }

    /**
     * Finds the notification by its title, which is the file's name, and returns its progress, or
     * -1 when there is none.
     */
    private static int progressOf(String title) {
        for (Notification notification : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification.extras.getInt(Notification.EXTRA_PROGRESS);
            }
        }
        return -1;
    }

    /** The notification shows a download's progress, and stays while it runs when another one ends. */
    @Test
    public void notificationShowsProgressUntilTheDownloadEnds() throws Exception {
        activity = AppHost.launch();
        download("/media/slow.mp4");
        AppHost.waitFor(() -> progressOf("slow") > 0);

        download("/media/fast.mp4");
        // A file-list size of 1 means the fast download ended while the slow one still runs.
        AppHost.waitFor(() -> Utils.fileListList.size() == 1);
        // The service stays in the foreground, and the slow download's progress is still shown.
        assertFalse(shadowOf(AppHost.service).isForegroundStopped());
        assertTrue(progressOf("slow") > 0);
    }
}
