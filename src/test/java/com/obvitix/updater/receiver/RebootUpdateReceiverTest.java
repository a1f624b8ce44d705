/*
 * Drives the updater's boot and connectivity receivers inside Robolectric against a local HTTP
 * server, and checks the notifications, "ph_menu" preferences, log files and server requests they
 * leave behind. Each test starts the app on a new server with fixed version and device system
 * properties. stopApp then removes the log folder and the recovery logs so no test sees another's
 * files. The boot tests follow stored state, then BOOT_COMPLETED, then a scheduled alarm, then
 * notification 10. The connectivity tests follow a register request and, on Wi-Fi only, an upload.
 * The last test calls the shell helpers directly.
 */
package com.obvitix.updater.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.obvitix.updater.Device;
import com.obvitix.updater.configure.FileConfigure;
import com.obvitix.updater.post.ServerApp;
import com.obvitix.updater.utils.GlobalUtils;
import com.obvitix.updater.utils.RootUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemProperties;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RebootUpdateReceiverTest {
    /**
     * The upload path is this prefix followed by the uuid the register answer leaves in the
     * preferences, as the Wi-Fi test checks.
     */
    private static final String REGISTER = "/ngapi/log/register/";
    private static final String UPLOAD = "/ngapi/log/upload/";
    /**
     * Folder on external storage where copied recovery logs are expected; log() also creates its
     * pending log here.
     */
    private static final File LOGS = new File("/sdcard", FileConfigure.LEWA_LOG_DIR);
    private static final File RECOVERY_LOG = new File("/cache/recovery/last_log");
    /**
     * A rotated, older recovery log: the failure test writes it beside last_log to show that only
     * the newest one is copied.
     */
    private static final File OLDER_LOG = new File("/cache/recovery/last_log.1");
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void startApp() throws Exception {
        // A new server per test, so requests recorded in one test never count toward another
        // test's await.
        server = new UpdateServer(folder.getRoot(), 0).start();
        // The suffix of this version string is what the success notification reports ("Your system
        // is now version 14.01.10").
        ShadowSystemProperties.override("ro.lewa.version", "LeWa_14.01.10");
        ShadowSystemProperties.override("ro.lewa.device", "X1");
        app = ServerApp.start(server);
        // The same preferences file the receivers read and write; tests seed it before acting and
        // read it afterwards.
        prefs = app.getSharedPreferences("ph_menu", Context.MODE_PRIVATE);
    }

    @After
    public void stopApp() throws Exception {
        ServerApp.stop(server);
        // listFiles returns null when the folder does not exist, hence the empty-array fallback on
        // the next line.
        File[] logs = LOGS.listFiles();
        for (File log : logs == null ? new File[0] : logs) {
            log.delete();
        }
        // File.delete removes a folder only when it is empty, so its files go first.
        LOGS.delete();
        RECOVERY_LOG.delete();
        OLDER_LOG.delete();
        // Deletes the recovery folder and then its parent, innermost first, each succeeding only
        // once empty.
        RECOVERY_LOG.getParentFile().delete();
        RECOVERY_LOG.getParentFile().getParentFile().delete();
    }

    /** Boots after an update whose fingerprint was stored, then fires the TimeOut alarm. */
    private Notification boot(String fingerprint) throws Exception {
        // commit writes synchronously, so the receiver sees this state. A stored fingerprint that
        // differs from the running ROM's counts as success ("old"), and an equal one as failure.
        prefs.edit().putBoolean("updatestatus", true).putString("fingerprint", fingerprint)
                .putString("updatefilename", "/sdcard/u.zip").commit();
        ServerApp.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // The receiver must schedule the alarm exactly 4000 ms ahead on the elapsed clock.
        // Robolectric's clock does not move between the broadcast and this read, so equality
        // holds.
        assertEquals(SystemClock.elapsedRealtime() + 4000, alarm.triggerAtTime);
        // Fires the alarm's PendingIntent by hand instead of advancing the clock.
        alarm.operation.send();
        // The alarm's work finishes asynchronously, so this polls until notification 10 is posted.
        Device.waitFor(() -> notification(10) != null);
        return notification(10);
    }

    /**
     * Both the success and the failure outcome post under id 10, which boot() waits on.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
    }

    @Test
    public void bootWithANewFingerprintResetsTheDownloadReportsAndNotifiesSuccess() throws Exception {
        // The downloaded package the success path must delete, seeded below as the completed
        // download.
        File pkg = folder.newFile("t1.zip");
        prefs.edit().putLong("downloadid", 5).putString("mNativeDownloadedFile", pkg.getPath())
                .putBoolean("downloadcompleted", true).putString("download_version", "t1").commit();

        // "old" can never equal the current fingerprint, so this boot takes the success branch.
        Notification done = boot("old");

        assertEquals("System updated", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your system is now version 14.01.10",
                done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(pkg.exists());
        // After success the download state is reset: id -1, not completed, empty version and no
        // pending update.
        assertEquals(-1, prefs.getLong("downloadid", 0));
        assertFalse(prefs.getBoolean("downloadcompleted", true));
        assertEquals("", prefs.getString("download_version", null));
        assertFalse(prefs.getBoolean("updatestatus", true));
        assertTrue(prefs.getBoolean("upload_regirster_success", false));
        assertTrue(prefs.getBoolean("key_updater_success", false));
        // One event report whose form carries ename=upgrade_end and the URL-encoded update file
        // name seeded in boot().
        ServerApp.await(server, "/ngapi/report/event/", 1, "ename=upgrade_end", "filename=%2Fsdcard%2Fu.zip");
    }

    @Test
    public void bootWithTheSameFingerprintKeepsTheRecoveryLogAndNotifiesFailure() throws Exception {
        // Creates the recovery folder; stopApp removes it and its parent again.
        RECOVERY_LOG.getParentFile().mkdirs();
        Files.write(RECOVERY_LOG.toPath(), "E:failed".getBytes(StandardCharsets.UTF_8));
        Files.write(OLDER_LOG.toPath(), "E:older".getBytes(StandardCharsets.UTF_8));

        // Storing the fingerprint the ROM already has means the update did not apply, so this boot
        // takes the failure branch.
        Notification failed = boot(GlobalUtils.getRomFingerPrint());

        assertEquals("System update failed", failed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Copies are named last_log_ followed by digits; the content check shows the newest log,
        // not last_log.1, is the one copied.
        File[] logs = LOGS.listFiles((dir, name) -> name.matches("last_log_\\d+"));
        assertTrue(logs.length > 0);
        assertEquals("E:failed", new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8));
        // The failure marks a register as pending, which the connectivity receiver acts on later.
        assertTrue(prefs.getBoolean("upload_have_regirster", false));
        ServerApp.await(server, "/ngapi/report/event/", 1, "ename=upgrade_failed");
    }

    /**
     * Sets up the state a failed boot leaves: one copied log and the pending-register flag. The
     * nanoTime suffix keeps file names distinct within a run.
     */
    private File log() throws Exception {
        LOGS.mkdirs();
        File log = new File(LOGS, "copied_log_" + System.nanoTime());
        Files.write(log.toPath(), "E:failed".getBytes(StandardCharsets.UTF_8));
        prefs.edit().putBoolean("upload_have_regirster", true).commit();
        return log;
    }

    private void connect(int type) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the network of the given type the active one before broadcasting, so the receiver
        // reads that type.
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(type));
        ServerApp.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the receiver's queued background work so its requests are on their way before the
        // test awaits them.
        ServerApp.idleTasks();
    }

    @Test
    public void connectivityRegistersTheRecoveryLogAndUploadsItOnWifi() throws Exception {
        File log = log();

        connect(ConnectivityManager.TYPE_WIFI);

        String register = ServerApp.await(server, REGISTER, 1).get(0).body;
        // The register form must carry this errcode and, as token, the MD5 of the ROM fingerprint.
        assertTrue(register, register.contains("errcode=65534"));
        assertTrue(register, register.contains("token=" + GlobalUtils.getRomFingerMd5()));
        UpdateServer.Request upload = ServerApp.await(server, UPLOAD, 1).get(0);
        assertEquals(UPLOAD + prefs.getString("upload_regirster_uuid", null), upload.path);
        assertEquals("E:failed", upload.body);
        // A finished upload deletes the log and clears both flags, so a later connectivity change
        // sends nothing.
        assertFalse(log.exists());
        assertFalse(prefs.getBoolean("upload_need_post", true));
        assertFalse(prefs.getBoolean("upload_have_regirster", true));
    }

    @Test
    public void refusedRegisterIsRetriedAndOnMobileDataTheLogWaitsForWifi() throws Exception {
        File log = log();
        // Makes the server refuse the register with 500 so the first attempt fails.
        server.answer(REGISTER, 500);

        connect(ConnectivityManager.TYPE_MOBILE);
        ServerApp.await(server, REGISTER, 1);
        // A refused register leaves the flag set, which is what lets the next connectivity change
        // retry.
        assertTrue(prefs.getBoolean("upload_have_regirster", false));

        server.answer(REGISTER, 200);
        connect(ConnectivityManager.TYPE_MOBILE);
        // The count is cumulative on this server: 2 means the retry reached it.
        ServerApp.await(server, REGISTER, 2);
        assertFalse(prefs.getBoolean("upload_have_regirster", true));
        // The register succeeded but on mobile data the upload is only marked pending: the log
        // stays and no upload request arrives.
        assertTrue(prefs.getBoolean("upload_need_post", false));
        assertTrue(log.exists());
        assertEquals(0, ServerApp.received(server, UPLOAD).size());
    }

    /** The shell commands behind the log copy finish when they print more than a pipe holds. */
    @Test
    public void shellCommandsWithLongOutputFinish() throws Exception {
        // Prints 20000 lines.
        String lines = "seq 1 20000";
        CompletableFuture<Boolean> run = CompletableFuture.supplyAsync(() ->
                RootUtils.runCommand(lines, true) && RootUtils.runCommand(new String[] {lines}, true));
        CompletableFuture<RootUtils.CommandResult> withResult = CompletableFuture.supplyAsync(() ->
                RootUtils.runCommandForResult(lines + " >&2; echo end", true));
        assertTrue(run.get(20, TimeUnit.SECONDS));
        RootUtils.CommandResult result = withResult.get(20, TimeUnit.SECONDS);
        assertTrue(result.success);
        assertEquals("end\n", result.result);
        // The whole stderr stream was captured, up to its last line.
        assertTrue(result.error.endsWith("\n20000\n"));
    }
}
