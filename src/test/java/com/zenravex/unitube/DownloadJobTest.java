/*
 * Runs one download end to end. A MockWebServer serves 200 000 bytes as video/mp4, the URL is
 * typed on the browser page and the settings dialog is confirmed. The test then waits until the
 * file is in the test's storage folder, listed in Utils.fileListList and gone from
 * Utils.downloadList.
 */
package com.zenravex.unitube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.tools.Utils;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        AppHost.reset();
    }

    /** A URL typed on the browser page is downloaded through the engine into Unitube/video and listed on the files page. */
    @Test
    public void urlEnteredOnBrowserPageEndsAsFileOnFilesPage() throws Exception {
        byte[] media = new byte[200_000];
        // Each byte is its index modulo 256, so a byte that is dropped or written out of place
        // changes the content that assertArrayEquals compares.
        for (int i = 0; i < media.length; i++) {
            media[i] = (byte) i;
        }
        server.enqueue(new MockResponse().setHeader("Content-Type", "video/mp4").setBody(new Buffer().write(media)));
        BottomNavigationViewActivity activity = AppHost.launch();
        activity.<android.view.View>findViewById(R.id.navigation_home).performClick();
        AppHost.downloadFromBrowser(activity, server.url("/media/clip.mp4").toString());
        // Without the "default" preference the download button opens this settings dialog first;
        // its OK button starts the job.
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.ok_button).performClick();

        // The wait checks the file's length as well as the list size, so the byte comparison below
        // never reads a partial file.
        AppHost.waitFor(() -> Utils.fileListList.size() == 1 && new File(Utils.fileListList.get(0).getFilepath()).length() == media.length);
        DownloadItem item = Utils.fileListList.get(0);
        // The file keeps the URL's last path segment as its name and lands under Unitube/video in
        // the test's storage folder.
        assertEquals(new File(AppHost.storage, "Unitube/video/clip.mp4").getPath(), item.getFilepath());
        assertArrayEquals(media, Files.readAllBytes(new File(item.getFilepath()).toPath()));
        // An empty download list shows that the finished job has left the downloads page.
        assertEquals(0, Utils.downloadList.size());
        // The new file is marked on the files tab of the bottom bar while another page shows.
        assertTrue(activity.<BottomNavigationView>findViewById(R.id.nav_view).getBadge(R.id.navigation_files).isVisible());
    }
}
