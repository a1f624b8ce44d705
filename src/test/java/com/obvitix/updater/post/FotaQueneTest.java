/*
 * Exercises the FotaQuene report queue against a local UpdateServer. FotaPostReceiver.startPost
 * hands a report to the queue, whose thread posts it, and the cache file's JSON shows what is
 * still queued. Each test gets a fresh server rooted in its temp folder and a fresh queue through
 * ServerApp.start. ServerApp.stop ends the queue's thread and deletes its file before the next
 * test.
 */
package com.obvitix.updater.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obvitix.updater.receiver.FotaPostReceiver;
import com.obvitix.updater.utils.GlobalUtils;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FotaQueneTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;
    private Application app;

    @Before
    public void startApp() throws Exception {
        server = new UpdateServer(folder.getRoot(), 0).start();
        app = ServerApp.start(server);
    }

    @After
    public void stopApp() throws Exception {
        ServerApp.stop(server);
    }

    /**
     * The last two fields, "download" and "ok", show up in the posted body as ename=download_ok;
     * the JSON left in the cache keeps ename as "download".
     */
    private static FotaHttpPost.FotaData downloadOk() {
        return new FotaHttpPost.FotaData("h", "X1", "LeWa_14.01.10", "u.zip", "86123", "download", "ok");
    }

    @Test
    public void reportIsPostedAndLeavesTheQueueOn200() throws Exception {
        FotaPostReceiver.startPost(downloadOk(), app);

        List<UpdateServer.Request> got = ServerApp.await(server, "/ngapi/report/event/", 1,
                "ename=download_ok", "filename=u.zip");
        UpdateServer.Request report = got.get(0);
        assertEquals("POST", report.method);
        // The event path carries the ROM fingerprint MD5 followed by "/1.0/1".
        assertEquals("/ngapi/report/event/" + GlobalUtils.getRomFingerMd5() + "/1.0/1", report.path);
        for (String field : new String[] {"filename=u.zip", "imei=86123", "app=com.obvitix.updater",
                "ename=download_ok"}) {
            // Wrapping both the body and the field in & makes this a whole-field match, so
            // "imei=86123" cannot match inside "imei=861234".
            assertTrue(report.body, ("&" + report.body + "&").contains("&" + field + "&"));
        }
        // Lets the queue thread finish handling the 200 before the cache file is read.
        ServerApp.idle();
        assertFalse(ServerApp.cached(), ServerApp.cached().contains("\"filename\":\"u.zip\""));
    }

    @Test
    public void reportStaysQueuedWhileTheServerIsDown() throws Exception {
        // With the server down the post cannot connect, so the report must still be in the cache
        // file afterwards.
        server.stop();

        FotaPostReceiver.startPost(downloadOk(), app);
        ServerApp.idle();

        assertTrue(ServerApp.cached(), ServerApp.cached().contains("\"ename\":\"download\""));
    }
}
