/*
 * Tests the release notes screen that opens when the top area of the main updater screen is
 * tapped, against an update server started for each test over a temporary packages folder. setUp
 * starts that server and points the app at it through Device.start. tearDown stops it and puts
 * back the server setting saved when the test object was built. openNotes walks the user's path:
 * it waits for the main screen's check to settle, taps, and builds the notes activity from the
 * intent the tap recorded. page then reads the HTML most recently loaded into that activity's
 * WebView.
 */
package com.obvitix.updater;

import static com.obvitix.updater.Device.shown;
import static com.obvitix.updater.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.post.ServerApp;
import com.obvitix.updater.receiver.AutoCheckReceiver;
import com.obvitix.updater.utils.VersionUpgradeParserV2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReleaseNotesActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * This is read when the test instance is constructed, before setUp points the app elsewhere,
     * so tearDown can restore the value the app started with.
     */
    private final String defaultServer = HttpConfigure.LEWA_SERVER;
    private File folder;
    private UpdateServer server;
    private UpdaterApp app;

    @Before
    public void setUp() throws Exception {
        folder = tmp.newFolder("packages");
        server = new UpdateServer(folder, 0).start();
        app = Device.start(server);
    }

    @After
    public void tearDown() {
        server.stop();
        Device.reset(defaultServer);
    }

    /** Taps the top of the main screen and opens the release notes screen it asks for. */
    private ReleaseNotesActivity openNotes() {
        UpdaterActivity main = Robolectric.buildActivity(UpdaterActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        // The share button means the check found nothing and the download button means it found an
        // offer, so the tap only comes after the check has ended, whichever way.
        Device.waitFor(() -> shown(root, R.id.btn_share) || shown(root, R.id.btn_download_ota));
        root.findViewById(R.id.topLayout).performClick();
        // Under Robolectric the click only records the intent, so the notes activity is built from
        // it by hand on the next line.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ReleaseNotesActivity.class, intent).setup().get();
    }

    private static String page(ReleaseNotesActivity notes) {
        ShadowWebView web = shadowOf((WebView) notes.findViewById(R.id.web_note));
        // The page loads asynchronously, so this polls until loadDataWithBaseURL has been called
        // at least once; only the data of the last call is returned.
        Device.waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
        return web.getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void topAreaShowsTheNotesOfTheOfferedVersion() throws Exception {
        Device.otaPackage(folder, "LeWa_OS_15.02.01", "<p>fixes</p>");
        ReleaseNotesActivity notes = openNotes();
        assertEquals("<p>fixes</p>", page(notes));
        assertEquals("New version: LeWa_OS_15.02.01",
                text(notes.getActionBar().getCustomView(), R.id.title));
        // Exactly one info request for the offered version shows that the notes and title came
        // from a single server call.
        assertEquals(1, ServerApp.received(server, "/ngapi/upgrade/getinfo/LeWa_OS_15.02.01/1.0/1").size());
    }

    @Test
    public void anOfferTheBackgroundCheckFoundLeavesTheTopAreaOnTheRunningBuild() throws Exception {
        // Starting offline makes the launch check find nothing, so the offer can only come from
        // the background check triggered below.
        Device.offline();
        UpdaterActivity main = Robolectric.buildActivity(UpdaterActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        Device.waitFor(() -> shown(root, R.id.btn_share));
        Device.otaPackage(folder, "LeWa_OS_15.02.01", "<p>fixes</p>");
        Device.wifi();
        ServerApp.broadcast(new Intent(AutoCheckReceiver.ACTION_AUTO_CHECK));
        // The broadcast's check runs asynchronously; non-null upgrade info means it has stored the
        // offer before the top area is tapped.
        Device.waitFor(() -> VersionUpgradeParserV2.getUpgradeInfo() != null);

        root.findViewById(R.id.topLayout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Even with an offer stored, the intent still describes the running build: the status flag
        // is set and the version is the current 15.01.01, not the offered one.
        assertTrue(intent.getBooleanExtra("currStatus", false));
        assertEquals("15.01.01", intent.getStringExtra("newVersion"));
    }

    @Test
    public void offlineShowsTheCachedNotesAndNoNotesShowsAMessage() throws Exception {
        Device.otaPackage(folder, "LeWa_OS_15.02.01", "<p>fixes</p>");
        // page waits for the first online load, so the notes have been fetched before the device
        // goes offline.
        page(openNotes());
        Device.offline();
        // With no network, the same page comes back, so it must have been kept from the earlier
        // fetch.
        assertEquals("<p>fixes</p>", page(openNotes()));

        Device.wifi();
        // Once the server no longer has notes for the version, an online open shows the no-message
        // text rather than the copy shown offline.
        new File(folder, "ota/LeWa_OS_15.02.01.html").delete();
        assertEquals(app.getString(R.string.error_no_msg), page(openNotes()));
    }
}
