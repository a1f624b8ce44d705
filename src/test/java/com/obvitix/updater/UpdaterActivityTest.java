/*
 * Exercises the main updater screen end to end against an update server started for each test:
 * checking, showing an offer, downloading, pausing, cancelling, applying through recovery, and the
 * options menu. tearDown stops the server, restores the server setting and calls
 * Device.cleanRecovery, because some tests end in a reboot to recovery. The helpers play the user
 * and the host. open waits for the launch check, tap builds the menu the way the activity does,
 * clickDialogOk presses OK on the newest dialog, and runStartedService starts the service the app
 * requested. The ph_menu preferences read through prefs show what the app stored along the way.
 */
package com.obvitix.updater;

import static com.obvitix.updater.Device.shown;
import static com.obvitix.updater.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obvitix.updater.backup.BackupActivity;
import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.download.ui.DownloadPagerActivity;
import com.obvitix.updater.post.ServerApp;
import com.obvitix.updater.restore.RestoreActivity;
import com.obvitix.updater.utils.PreferencesHelper;
import com.obvitix.updatercore.services.StartCoreService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdaterActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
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
        Device.cleanRecovery();
    }

    /** Opens the launcher screen and lets its automatic check (if online) run to its end. */
    private UpdaterActivity open() {
        UpdaterActivity a = Robolectric.buildActivity(UpdaterActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Device.waitFor(() -> shown(root, R.id.btn_share) || shown(root, R.id.btn_download_ota));
        return a;
    }

    private int checks() {
        // The check URL carries the running ROM's md5, so this counts one entry for every check
        // request that reached the server.
        return ServerApp.received(server, "/ngapi/upgrade/check/" + Device.romMd5() + "/").size();
    }

    /** The options menu as the activity builds it. */
    private static Menu menu(UpdaterActivity a) {
        // Calling create and then prepare follows Android's order, so items hidden or disabled in
        // onPrepareOptionsMenu end up that way here too.
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Taps the item of the menu as the activity built it. */
    private static void tap(UpdaterActivity a, int id) {
        MenuItem item = menu(a).findItem(id);
        // Asserting the item is enabled makes the test fail where a user could not tap it, instead
        // of calling the handler anyway.
        assertTrue(item.isEnabled());
        a.onOptionsItemSelected(item);
        Device.idle();
    }

    private static void clickDialogOk() {
        Dialog d = ShadowDialog.getLatestDialog();
        // getLatestDialog returns the newest dialog even after it is dismissed, so this check
        // catches a dialog that has already closed.
        assertTrue(d.isShowing());
        d.findViewById(R.id.btn_ok).performClick();
    }

    private static String dialogTitle() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title);
    }

    /** Plays the host: starts the service the app asked for and waits for the reboot it ends in. */
    private Intent runStartedService() {
        // Robolectric only records startService calls, so the intent is taken here and the service
        // is built and started by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StartCoreService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1, as for a first start carrying an intent.
        Robolectric.buildService(StartCoreService.class, started).create().startCommand(0, 1);
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The reboot is requested asynchronously; the test waits until the reason "recovery" has
        // been recorded.
        Device.waitFor(() -> shadowOf(pm).getRebootReasons().contains("recovery"));
        return started;
    }

    @Test
    public void openShowsTheCurrentVersionThenTheCachedOffer() throws Exception {
        Device.offline();
        // Offline, the screen can only show the running build: the newest-version title and
        // current version 15.01.01.
        UpdaterActivity a = open();
        View root = a.getWindow().getDecorView();
        assertEquals(app.getString(R.string.title_is_newest), text(root, R.id.tv_title));
        assertEquals(app.getString(R.string.current_version) + ":15.01.01", text(root, R.id.version_msg));

        Device.otaPackage(folder, "LeWa_OS_15.02.01", null);
        Device.wifi();
        // This online open is the only one whose check reaches the server; its offer is what the
        // later offline open shows.
        open();
        Device.offline();
        root = open().getWindow().getDecorView();
        // One request: the first open was offline and the last one too, so only the middle open
        // counted.
        assertEquals(1, checks());
        assertEquals(app.getString(R.string.title_checked_new), text(root, R.id.tv_title));
        assertTrue(shown(root, R.id.btn_download_ota));
    }

    @Test
    public void progressSetFromAWorkerThreadIsDrawn() throws Exception {
        ArrowCircle circle = new ArrowCircle(app, null);
        // Progress is set from a worker thread, and join makes sure that call has returned before
        // drawing.
        Thread worker = new Thread(() -> circle.setProgressNotInUiThread(50));
        worker.start();
        worker.join();
        // Starting at -1 means the assertion also fails if no arc is drawn at all.
        float[] sweep = {-1};
        circle.draw(new Canvas() {
            @Override
            public void drawArc(RectF oval, float start, float angle, boolean center, Paint paint) {
                sweep[0] = angle;
            }
        });
        // Progress 50 is expected as a sweep of 180 degrees, half of a full circle.
        assertEquals(180f, sweep[0], 0.01f);
    }

    @Test
    public void openAfterAnUpdateWithABackupOffersTheRestore() throws Exception {
        // Both flags are stored before the screen opens, which is when it looks for them.
        prefs().putValue("is_have_backup", true);
        prefs().putValue("key_updater_success", true);
        UpdaterActivity a = open();
        assertEquals(app.getString(R.string.restore_notice_title), dialogTitle());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.menu_restore), text(d.getWindow().getDecorView(), R.id.btn_ok));
        clickDialogOk();
        assertEquals(RestoreActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Pressing OK both starts the restore screen and clears the stored backup flag.
        assertFalse(prefs().getBooleanValue("is_have_backup"));
    }

    @Test
    public void checkForUpdateShowsTheNewVersionAndItsSize() throws Exception {
        UpdaterActivity a = open();
        View root = a.getWindow().getDecorView();
        // The folder is still empty, so the launch check finds no version and says so in a toast.
        assertEquals(app.getString(R.string.error_can_not_get_update_version),
                ShadowToast.getTextOfLatestToast());

        Device.otaPackage(folder, "LeWa_OS_15.02.01", null);
        // While no offer is shown, this button starts a new check; the count of 2 below confirms
        // it reached the server.
        root.findViewById(R.id.btn_share).performClick();
        Device.waitFor(() -> shown(root, R.id.btn_download_ota));
        assertEquals(2, checks());
        assertEquals(app.getString(R.string.title_checked_new), text(root, R.id.tv_title));
        assertEquals(app.getString(R.string.find_new_version) + ":\nLeWa_OS_15.02.01",
                text(root, R.id.version_msg));
        // The button label carries the package size in parentheses, as the server reported it.
        assertEquals(app.getString(R.string.download_ota) + "(201K)", text(root, R.id.btn_download_ota));
        assertFalse(shown(root, R.id.btn_share));
    }

    @Test
    public void checkReportsNoNetworkNoServerAndNoNewVersion() throws Exception {
        // Gives the server a package keyed to the running ROM's md5 with an empty script; the
        // check then answers with the new_version_error toast and the screen stays on the
        // newest-version title.
        Device.zip(new File(folder, "ota/" + Device.romMd5() + ".zip"), Device.SCRIPT, "");
        UpdaterActivity a = open();
        View root = a.getWindow().getDecorView();
        assertEquals(app.getString(R.string.new_version_error), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.title_is_newest), text(root, R.id.tv_title));

        Device.offline();
        root.findViewById(R.id.btn_share).performClick();
        Device.idle();
        assertEquals(app.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
        // Still one request: when offline, the check stops before contacting the server.
        assertEquals(1, checks());

        Device.wifi();
        // The network is up but the server is gone, so the request fails; the net_bad toast
        // arrives asynchronously, hence the wait.
        server.stop();
        tap(a, UpdaterActivity.MENU_UPDATE);
        Device.waitFor(() -> app.getString(R.string.net_bad).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the screen on an offer and taps its download button. */
    private UpdaterActivity startDownload() throws Exception {
        Device.otaPackage(folder, "LeWa_OS_15.02.01", null);
        UpdaterActivity a = open();
        a.findViewById(R.id.btn_download_ota).performClick();
        Device.idle();
        return a;
    }

    private PreferencesHelper prefs() {
        return new PreferencesHelper(app, "ph_menu");
    }

    private File packageFile() {
        return new File(Device.storage(), "LEWA/ota/updater/LeWa_OS_15.02.01.zip");
    }

    @Test
    public void downloadShowsProgressPausesContinuesAndCancels() throws Exception {
        // With the server set slow, the download is still under way while the test reads its
        // progress, pauses and resumes it.
        server.slow(100);
        UpdaterActivity a = startDownload();
        View root = a.getWindow().getDecorView();
        Device.waitFor(() -> shown(root, R.id.pause_download)
                && text(root, R.id.tv_download_progress_size).endsWith("/205 kB"));
        assertTrue(text(root, R.id.tv_download_progress_percent).matches("\\d+%"));
        // The target path is stored as soon as the download starts, before it completes.
        assertEquals(packageFile().getPath(), prefs().getStringValue("mNativeDownloadedFile"));

        root.findViewById(R.id.pause_download).performClick();
        Device.waitFor(() -> shown(root, R.id.continue_download));
        root.findViewById(R.id.continue_download).performClick();
        Device.waitFor(() -> shown(root, R.id.pause_download));

        root.findViewById(R.id.cancel_download).performClick();
        Device.idle();
        assertEquals(app.getString(R.string.dlg_cancel_download_title), dialogTitle());
        clickDialogOk();
        Device.waitFor(() -> shown(root, R.id.btn_download_ota));
        // The default here is 0, so -1 can only come from the app writing it when the download was
        // cancelled.
        assertEquals(-1L, prefs().getLongValue("downloadid", 0));
        // The partly downloaded file is removed along with the download id.
        assertFalse(packageFile().exists());
    }

    /** Downloads the offered package to its end, when the screen switches to the reboot button. */
    private UpdaterActivity downloaded() throws Exception {
        UpdaterActivity a = startDownload();
        Device.waitFor(() -> shown(a.getWindow().getDecorView(), R.id.btn_reboot));
        return a;
    }

    @Test
    public void applyChecksTheDownloadAndRebootsToRecovery() throws Exception {
        UpdaterActivity a = downloaded();
        a.findViewById(R.id.btn_reboot).performClick();
        // The dialog appears only after the downloaded package has been checked, so the test waits
        // for it.
        Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FotaDialog);
        assertEquals(app.getString(R.string.dlg_reboot_update_complete_title), dialogTitle());
        clickDialogOk();
        Device.idle();
        Intent started = runStartedService();
        // The path given to the service is under /sdcard, not under the test storage folder that
        // packageFile uses.
        assertEquals("/sdcard/LEWA/ota/updater/LeWa_OS_15.02.01.zip", started.getStringExtra("updateFilePath"));
        assertTrue(started.getBooleanExtra("mode", false));
        assertTrue(prefs().getBooleanValue("updatestatus"));
        // the system restarts the killed sticky service without an intent
        Robolectric.buildService(StartCoreService.class).create().get().onStartCommand(null, 0, 2);
        // The status stays set after the restart without an intent, so the pending update is not
        // lost.
        assertTrue(prefs().getBooleanValue("updatestatus"));
    }

    @Test
    public void applyRefusesOnLowBatteryAndDropsAPackageWhoseMd5Differs() throws Exception {
        UpdaterActivity a = downloaded();
        // At 20 percent the apply is refused with the low-power dialog before the package is
        // looked at.
        Device.battery(20);
        a.findViewById(R.id.btn_reboot).performClick();
        assertEquals(app.getString(R.string.dlg_low_power_notify_title), dialogTitle());
        clickDialogOk();

        Device.battery(80);
        // Same path, different content, so only the md5 comparison can reject it.
        Files.write(packageFile().toPath(), new byte[] {1, 2, 3});
        a.findViewById(R.id.btn_reboot).performClick();
        Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FotaDialog);
        assertEquals(app.getString(R.string.dlg_update_package_md5_error_title), dialogTitle());
        assertEquals(app.getString(R.string.dlg_update_package_md5_error_msg),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.body));
        assertFalse(packageFile().exists());
        // No service was requested, so no reboot was started with the bad package.
        assertEquals(null, shadowOf(app).peekNextStartedService());

        // Pressing OK on the md5 error downloads the package again; the stored completion flag,
        // the reboot button and the file returning show it finished.
        clickDialogOk();
        Device.waitFor(() -> prefs().getBooleanValue("downloadcompleted"));
        assertTrue(shown(a.getWindow().getDecorView(), R.id.btn_reboot));
        assertTrue(packageFile().exists());
    }

    @Test
    public void fullPackageOverMobileDataAsksFirst() throws Exception {
        UpdaterActivity a = open();
        tap(a, UpdaterActivity.MENU_ITEM_DOWNLOAD_FULL);
        // No full package exists on the server yet, so the menu item only shows a toast.
        assertEquals(app.getString(R.string.error_cannot_download_full_package),
                ShadowToast.getTextOfLatestToast());

        Device.zip(new File(folder, "full/LeWa_OS_15.02.01.zip"), Device.SCRIPT, "format(\"/system\");\n");
        // A new check is needed for the screen to learn about the full package just added.
        tap(a, UpdaterActivity.MENU_UPDATE);
        Device.waitFor(() -> shown(a.getWindow().getDecorView(), R.id.btn_download_ota));
        assertEquals(app.getString(R.string.download_full_package) + "(200K)",
                text(a.getWindow().getDecorView(), R.id.btn_download_ota));
        Device.mobile();
        tap(a, UpdaterActivity.MENU_ITEM_DOWNLOAD_FULL);
        assertEquals(app.getString(R.string.dlg_update_package_wifi_off_title), dialogTitle());
        // Here the default is also -1, so this shows that no id was stored; no download starts
        // until the mobile-data warning is confirmed.
        assertEquals(-1L, prefs().getLongValue("downloadid", -1));
        clickDialogOk();
        Device.waitFor(() -> shown(a.getWindow().getDecorView(), R.id.btn_reboot));
        // The confirmed download completed and stored package type 2.
        assertEquals(2, prefs().getIntValue("download_package_type"));
    }

    @Test
    public void rebootToRecoveryFromTheMenu() throws Exception {
        UpdaterActivity a = open();
        View root = a.getWindow().getDecorView();
        Device.battery(20);
        tap(a, UpdaterActivity.MENU_REBOOT_TO_RECOVERY);
        assertEquals(app.getString(R.string.fota_updater_battery_title), dialogTitle());
        clickDialogOk();
        // Confirming the battery warning does not request any service, so there is no reboot.
        assertEquals(null, shadowOf(app).peekNextStartedService());

        Device.battery(50);
        tap(a, UpdaterActivity.MENU_REBOOT_TO_RECOVERY);
        assertEquals(app.getString(R.string.reboot_to_recovery), dialogTitle());
        clickDialogOk();
        // Without a downloaded package, the service is started with an empty update path.
        assertEquals("", runStartedService().getStringExtra("updateFilePath"));
    }

    @Test
    public void menuReachesDownloadsBackupRestoreAndTheUpdateReport() throws Exception {
        UpdaterActivity a = open();
        View root = a.getWindow().getDecorView();
        tap(a, UpdaterActivity.MENU_DOWNLOAD_MANAGER);
        assertEquals(DownloadPagerActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tap(a, UpdaterActivity.MENU_NEW_BACKUP);
        assertEquals(BackupActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tap(a, UpdaterActivity.MENU_CHOOSE_RESTORE);
        assertEquals(RestoreActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tap(a, UpdaterActivity.MENU_UPDATE_REPORT);
        // The update report item starts no activity; it sends a broadcast with this action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.obvitix.lewaupdatereport".equals(i.getAction())));
    }
}
