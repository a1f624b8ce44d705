package com.obvitix.updater.receiver;

import static org.junit.Assert.assertEquals;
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
import java.util.List;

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

    private Application startApp(String romDate) throws Exception {
        ShadowSystemProperties.override("ro.lewa.version", "LeWa_" + romDate);
        ShadowSystemProperties.override("ro.lewa.device", "X1");
        return ServerApp.start(server);
    }

    @Test
    public void anrAndAppErrorOfOwnAppsAreReported() throws Exception {
        Application app = startApp(new SimpleDateFormat("yy.MM.dd").format(new Date()));

        ServerApp.broadcast(new Intent(FotaPostReceiver.ACTION_ANR).putExtra("app_name", "com.obvitix.updater"));
        ServerApp.await(server, EVENT, 1);
        ServerApp.broadcast(new Intent(FotaPostReceiver.ACTION_APP_ERROR).putExtra("app_name", "lewa"));

        List<UpdateServer.Request> got = ServerApp.await(server, EVENT, 2);
        assertTrue(got.get(0).body, got.get(0).body.contains("ename=NR"));
        assertTrue(got.get(0).body, got.get(0).body.contains("app=com.obvitix.updater"));
        assertTrue(got.get(1).body, got.get(1).body.contains("ename=FC"));
        assertTrue(got.get(1).body, got.get(1).body.contains("app=lewa"));
    }

    @Test
    public void anrIsNotReportedOnARomOlderThan30Days() throws Exception {
        Application app = startApp("14.01.10");

        ServerApp.broadcast(new Intent(FotaPostReceiver.ACTION_ANR).putExtra("app_name", "com.obvitix.updater"));
        ServerApp.idle();

        assertEquals("", ServerApp.cached());
        assertEquals(0, server.received().size());
    }

    @Test
    public void refusedReportIsSentOnTheNextConnectivityChangeWithANetwork() throws Exception {
        Application app = startApp("14.01.10");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        server.answer(EVENT, 500);
        FotaPostReceiver.startPost(new FotaHttpPost.FotaData("h", "X1", "LeWa_14.01.10", "u.zip",
                "86123", "download", "ok"), app);
        ServerApp.await(server, EVENT, 1);
        ServerApp.idle();
        assertTrue(ServerApp.cached(), ServerApp.cached().contains("\"filename\":\"u.zip\""));
        server.answer(EVENT, 200);

        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ServerApp.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ServerApp.idle();
        assertEquals(1, server.received().size());

        shadowOf(cm).setActiveNetworkInfo(network);
        ServerApp.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ServerApp.await(server, EVENT, 2);
        ServerApp.idle();
        assertEquals("[]", ServerApp.cached());
    }
}
