/*
 * Checks the app's own update through the main screen's update check. The app asks the store for
 * this package's details, offers a newer version in a dialog, downloads its APK, then starts the
 * system installer service with the file's path. The test server plays the store from files
 * storeApk writes, reached through JVM proxy properties. DeviceContextImpl loosens Robolectric's
 * service-intent check so the installer start goes through as it does on a device. The second test
 * shows that an equal version or a failed store reply offers nothing and the system update check
 * still finishes.
 */
package com.obvitix.updater.selfupdate;

import static com.obvitix.updater.Device.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.obvitix.updater.Device;
import com.obvitix.updater.R;
import com.obvitix.updater.UpdaterActivity;
import com.obvitix.updater.UpdaterApp;
import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import stubs.UpdateServer;

/** The self-update offer from the app store, through the main screen's update check. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = SelfUpdateTest.DeviceContextImpl.class)
public class SelfUpdateTest {
    /**
     * The device's rule for service intents without a component or package: Android refuses them
     * only to apps that target API 21 or later (Robolectric refuses them to every app).
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class DeviceContextImpl extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent service) {
            // Below API 21 no check is made at all, so any service intent is accepted.
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
                super.validateServiceIntent(service);
            }
        }
    }

    private static final String PACKAGE = "com.obvitix.updater";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Read when the test instance is created, before setUp points the app at the test server, so
     * tearDown can put the default back.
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
        // The app names the store's host itself: the run reaches it through the stand-in as proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port comes from the server's URL, so the proxy always matches the server started
        // above.
        System.setProperty("http.proxyPort", Integer.toString(URI.create(server.url()).getPort()));
    }

    @After
    public void tearDown() {
        // Cleared so later tests in the same JVM connect directly again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
        Device.reset(defaultServer);
    }

    /** The store's APK of this app, in the given version (and description, after a newline). */
    private byte[] storeApk(String about) throws Exception {
        // 64 KiB of random bytes seeded from the text's hashCode: the same text always gives the
        // same APK, which the test compares with the downloaded file.
        byte[] apk = new byte[64 * 1024];
        new Random(about.hashCode()).nextBytes(apk);
        new File(folder, "apps").mkdirs();
        Files.write(new File(folder, "apps/" + PACKAGE + ".apk").toPath(), apk);
        // The text file's first line is the version the store reports; anything after the newline
        // is the description.
        Files.write(new File(folder, "apps/" + PACKAGE + ".txt").toPath(), about.getBytes(StandardCharsets.UTF_8));
        return apk;
    }

    private int storeAsked() {
        int n = 0;
        for (UpdateServer.Request r : server.received()) {
            // Counts only detail requests whose query ends with this package, so other store
            // requests do not count.
            if (r.path.equals("/apps/common/detail") && r.query.endsWith("&package=" + PACKAGE)) {
                n++;
            }
        }
        return n;
    }

    /** The service intents the app started for the system installer. */
    private Intent installerStarted() {
        Intent started;
        // Drains every service the app started and returns the first with the installer action, or
        // null when there is none.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if ("com.obvitix.systeminstaller.SYSTEM_UPDATE".equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void newerStoreVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = storeApk("1.1\nFaster checks.");
        Robolectric.buildActivity(UpdaterActivity.class).setup();
        // The store check runs in the background, so the dialog appears some time after setup.
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.update_dialog_detail, "1.1"),
                shadowOf(dialog).getMessage().toString());
        // The store must be asked exactly once for the opening of the screen.
        assertEquals(1, storeAsked());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        // Accepting stores a download id (key spelled as the app spells it) before the download
        // finishes.
        assertTrue(new PreferencesHelper(app, "ph_menu").getLongValue("donwload_self_apk_id", -1) >= 0);
        // A one-element array lets the lambda below hand back the intent it found, since captured
        // locals must be effectively final.
        Intent[] installer = new Intent[1];
        Device.waitFor(() -> (installer[0] = installerStarted()) != null);
        // The APK is expected on public external storage under a name carrying the offered
        // version, and must hold the store's exact bytes.
        File file = new File(Environment.getExternalStoragePublicDirectory("/LEWA/ota/apk"),
                "LewaUpdater_1.1.apk");
        assertEquals(file.getPath(), installer[0].getStringExtra("SYSTEM_UPDATE_APP_PATH"));
        assertEquals(PACKAGE, installer[0].getStringExtra("SYSTEM_PACKAGE_NAME"));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        file.delete();
    }

    @Test
    public void sameVersionOrNoStoreReplyOffersNothingAndTheSystemCheckGoesOn() throws Exception {
        // The same version as the running app, and no store answer at all; neither case may open a
        // dialog.
        String[] cases = {"1.0\nThe same.", null};
        for (int i = 0; i < cases.length; i++) {
            if (cases[i] != null) {
                storeApk(cases[i]);
            } else {
                // Any store path under /apps/ now answers 500.
                server.answer("/apps/", 500);
            }
            Device.reset(server.url());
            // Serves a system update so the main screen shows its download button, proof that the
            // system check went on after the store check.
            Device.otaPackage(folder, "LeWa_OS_15.02.01", null);
            View root = Robolectric.buildActivity(UpdaterActivity.class).setup().get()
                    .getWindow().getDecorView();
            Device.waitFor(() -> shown(root, R.id.btn_download_ota));
            // Lets any late store handling run before the dialog is checked.
            Device.idle();
            // Requests pile up on the one server across iterations, so the count is i + 1.
            assertEquals(i + 1, storeAsked());
            assertNull(cases[i], ShadowAlertDialog.getLatestAlertDialog());
        }
    }
}
