/*
 * Tests FotaPostReceiver's event reports. ANR and app-error broadcasts post NR and FC events that
 * name the app. An ANR on a ROM dated more than 30 days back is dropped. A report the server
 * refuses stays queued until a connectivity change with an active network. The ROM date comes from
 * "ro.lewa.version", set before each app start. The server starts fresh before each test, and stop
 * resets the queue and the URL afterwards.
 */
package com.obvitix.updater.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obvitix.updater.post.FotaHttpPost;
import com.obvitix.updater.post.ServerApp;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FotaPostReceiverTest {
    private static final String EVENT = "/ngapi/report/event/";
    private static final String U_ZIP = "filename=u.zip";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;

    @Before
    public void startServer() throws Exception {
        server = new UpdateServer(folder.getRoot(), 0).start();
    }

    @After
    public void stopApp() throws Exception {
        ServerApp.stop(server);
    }

    /**
     * romDate uses the yy.MM.dd form, so for example "14.01.10" becomes "LeWa_14.01.10".
     */
    private Application startApp(String romDate) throws Exception {
        ShadowSystemProperties.override("ro.lewa.version", "LeWa_" + romDate);
        ShadowSystemProperties.override("ro.lewa.device", "X1");
        return ServerApp.start(server);
    }

    @Test
    public void anrAndAppErrorOfOwnAppsAreReported() throws Exception {
        // Today's date makes the ROM recent enough for the ANR to be reported.
        Application app = startApp(new SimpleDateFormat("yy.MM.dd").format(new Date()));

        // The event name is NR for an ANR and FC for an app error, and app carries the app_name
        // extra.
        ServerApp.broadcast(new Intent(FotaPostReceiver.ACTION_ANR).putExtra("app_name", "com.obvitix.updater"));
        ServerApp.await(server, EVENT, 1, "ename=NR", "app=com.obvitix.updater");
        ServerApp.broadcast(new Intent(FotaPostReceiver.ACTION_APP_ERROR).putExtra("app_name", "lewa"));
        ServerApp.await(server, EVENT, 1, "ename=FC", "app=lewa");
    }

    @Test
    public void anrIsNotReportedOnARomOlderThan30Days() throws Exception {
        Application app = startApp("14.01.10");

        ServerApp.broadcast(new Intent(FotaPostReceiver.ACTION_ANR).putExtra("app_name", "com.obvitix.updater"));
        // Lets the queue handle what it holds, so a queued NR report would by now be in the cache
        // file.
        ServerApp.idle();

        assertFalse(ServerApp.cached(), ServerApp.cached().contains("\"NR\""));
        assertEquals(0, ServerApp.received(server, EVENT, "ename=NR").size());
    }

    @Test
    public void refusedReportIsSentOnTheNextConnectivityChangeWithANetwork() throws Exception {
        Application app = startApp("14.01.10");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // The server answers 500 to event posts, so the report reaches it once but stays cached.
        server.answer(EVENT, 500);
        FotaPostReceiver.startPost(new FotaHttpPost.FotaData("h", "X1", "LeWa_14.01.10", "u.zip",
                "86123", "download", "ok"), app);
        // Waiting for the request first ensures the failed attempt has happened before the cache
        // is read.
        ServerApp.await(server, EVENT, 1, U_ZIP);
        ServerApp.idle();
        assertTrue(ServerApp.cached(), ServerApp.cached().contains("\"filename\":\"u.zip\""));
        server.answer(EVENT, 200);

        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the connectivity change sends nothing, so there is still exactly
        // one request.
        shadowOf(cm).setActiveNetworkInfo(null);
        ServerApp.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ServerApp.idle();
        assertEquals(1, ServerApp.received(server, EVENT, U_ZIP).size());

        // With the network restored, the next change resends the report. A second request with
        // u.zip arrives, and the 200 answer removes it from the cache.
        shadowOf(cm).setActiveNetworkInfo(network);
        ServerApp.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ServerApp.await(server, EVENT, 2, U_ZIP);
        ServerApp.idle();
        assertFalse(ServerApp.cached(), ServerApp.cached().contains("\"filename\":\"u.zip\""));
    }
}
