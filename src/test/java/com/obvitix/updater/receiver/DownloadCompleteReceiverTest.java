/*
 * Runs a real download of t1.zip from the local UpdateServer through the app's DownloadManager,
 * then checks what DownloadCompleteReceiver does on completion. It posts notification 0, which
 * opens UpdaterActivity. It sets "downloadcompleted" in "ph_menu". It calls the complete listener
 * with the download id. It also posts a download_ok report. The server and app start inside the
 * test, after the ota folder and t1.zip have been created.
 */
package com.obvitix.updater.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import com.obvitix.updater.Device;
import com.obvitix.updater.UpdaterActivity;
import com.obvitix.updater.download.DownloadManager;
import com.obvitix.updater.post.ServerApp;

import java.io.File;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadCompleteReceiverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;

    @After
    public void stopApp() throws Exception {
        // The listener is static, so clearing it stops later tests from calling this test's
        // AtomicLong.
        DownloadCompleteReceiver.setCompleteListener(null);
        ServerApp.stop(server);
    }

    @Test
    public void completedPackageDownloadIsMarkedNotifiedPassedOnAndReported() throws Exception {
        new File(folder.newFolder("ota"), "t1.zip").createNewFile();
        server = new UpdateServer(folder.getRoot(), 0).start();
        Application app = ServerApp.start(server);
        // The initial -1 tells "never called" apart from any real id the listener might receive.
        AtomicLong finished = new AtomicLong(-1);
        DownloadCompleteReceiver.setCompleteListener(finished::set);
        File target = new File(folder.getRoot(), "t1.zip");

        DownloadManager dm = new DownloadManager(app.getContentResolver(), app.getPackageName());
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse(server.url() + "/ota/t1.zip"))
                .setDestinationUri(Uri.fromFile(target)));
        // The enqueued id is saved under "downloadid" in "ph_menu" right after enqueue, before the
        // test waits for completion.
        app.getSharedPreferences("ph_menu", Context.MODE_PRIVATE).edit().putLong("downloadid", id).commit();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // waitFor keeps polling until the completion notification appears.
        Device.waitFor(() -> shadowOf(nm).getNotification(0) != null);

        Notification done = shadowOf(nm).getNotification(0);
        assertEquals("Update package downloaded", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(UpdaterActivity.class.getName(),
                shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(app.getSharedPreferences("ph_menu", Context.MODE_PRIVATE).getBoolean("downloadcompleted", false));
        assertEquals(id, finished.get());
        // The report's filename is the full target path, URL-encoded to match the form-encoded
        // body, so each "/" appears as %2F.
        ServerApp.await(server, "/ngapi/report/event/", 1, "ename=download_ok",
                "filename=" + URLEncoder.encode(target.getPath(), "UTF-8"));
    }
}
