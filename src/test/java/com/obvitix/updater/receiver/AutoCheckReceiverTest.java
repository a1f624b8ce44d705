/*
 * Tests AutoCheckReceiver's scheduling and its check flow. Date-change and connectivity broadcasts
 * set an alarm, and firing the alarm asks the server under /ngapi/upgrade/check/. A newer package
 * on offer posts notification 1. The "requset_upgrade_last_time" value in "ph_menu" decides
 * whether a check runs: tests set it 72 hours back to allow a check or 24 hours back to prevent
 * one. A change in that value also tells a test that a check has finished. System properties make
 * the running ROM LeWa_14.01.10 on device X1, and the server offers whatever files are in the temp
 * folder's ota directory.
 */
package com.obvitix.updater.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import android.os.Looper;
import android.os.SystemClock;

import com.obvitix.updater.Device;
import com.obvitix.updater.configure.FileConfigure;
import com.obvitix.updater.post.ServerApp;
import com.obvitix.updater.utils.GlobalUtils;
import com.obvitix.updater.utils.VersionUpgradeParserV2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
public class AutoCheckReceiverTest {
    private static final long HOUR = 3600 * 1000;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void startApp() throws Exception {
        folder.newFolder("ota");
        server = new UpdateServer(folder.getRoot(), 0).start();
        ShadowSystemProperties.override("ro.lewa.version", "LeWa_14.01.10");
        ShadowSystemProperties.override("ro.lewa.device", "X1");
        app = ServerApp.start(server);
        prefs = app.getSharedPreferences("ph_menu", Context.MODE_PRIVATE);
    }

    @After
    public void stopApp() throws Exception {
        ServerApp.stop(server);
        // Clears the parsed upgrade info and its saved file under the app's data directory, so the
        // next test does not begin with the version this test was offered.
        VersionUpgradeParserV2.setUpgradeInfo(null);
        new File("/data/data/com.obvitix.updater/upgrade",
                FileConfigure.getUpgradeInfoFileNameV2(GlobalUtils.getModel())).delete();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private Notification newVersion() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
    }

    private static void assertAlarmIn(ShadowAlarmManager.ScheduledAlarm alarm, long from, long to) {
        // Turns the alarm's absolute elapsed-realtime trigger into a delay from now, with both
        // bounds inclusive. For example, a trigger 9 hours ahead gives 32,400,000 ms, which lies
        // within 8 to 17 hours.
        long in = alarm.triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue(in + " ms", in >= from && in <= to);
    }

    @Test
    public void dateChangeSetsTheAlarmWhoseCheckNotifiesTheNewVersion() throws Exception {
        // An empty file in ota is enough; its name supplies the version in the notification title
        // "New system version LeWa_15.02.01".
        new File(folder.getRoot(), "ota/LeWa_15.02.01.zip").createNewFile();
        long lastCheck = System.currentTimeMillis() - 72 * HOUR;
        prefs.edit().putLong("requset_upgrade_last_time", lastCheck).commit();

        ServerApp.broadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertAlarmIn(alarm, 8 * HOUR, 17 * HOUR);
        // Sending the alarm's PendingIntent runs the check just as the alarm firing would.
        alarm.operation.send();
        Device.waitFor(() -> newVersion() != null);

        assertEquals("New system version LeWa_15.02.01",
                newVersion().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(ServerApp.await(server, "/ngapi/upgrade/check/", 1).get(0).path
                .contains(GlobalUtils.getRomFingerMd5()));
        // A finished check stores a time later than the one planted.
        assertTrue(prefs.getLong("requset_upgrade_last_time", 0) > lastCheck);
    }

    @Test
    public void firstConnectivitySetsTheAlarmAndACheckWithinTwoDaysAsksNothing() throws Exception {
        ServerApp.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With no stored check time, the first connectivity change schedules the alarm 2 to 2.5
        // hours out; 5 * HOUR / 2 is 9,000,000 ms.
        assertAlarmIn(alarms().getNextScheduledAlarm(), 2 * HOUR, 5 * HOUR / 2);

        // Only 24 hours have passed since the last check, so neither the connectivity change nor
        // the auto-check action may reach the server. The sleep gives background work time to send
        // a request if one were made.
        prefs.edit().putLong("requset_upgrade_last_time", System.currentTimeMillis() - 24 * HOUR).commit();
        ServerApp.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ServerApp.broadcast(new Intent(AutoCheckReceiver.ACTION_AUTO_CHECK));
        Thread.sleep(2000);

        assertNull(alarms().getNextScheduledAlarm());
        assertEquals(0, ServerApp.received(server, "/ngapi/upgrade/check/").size());
    }

    @Test
    public void connectivityChecksAtOnceAndTheRunningRomOfferedIsNotNotified() throws Exception {
        // The package is named after the running ROM's fingerprint MD5, so the version offered is
        // the one already running and must not be notified.
        new File(folder.getRoot(), "ota/" + GlobalUtils.getRomFingerMd5() + ".zip").createNewFile();
        long lastCheck = System.currentTimeMillis() - 72 * HOUR;
        prefs.edit().putLong("requset_upgrade_last_time", lastCheck).commit();

        ServerApp.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once the stored time moves, the check has finished. The sleep and the idle then let any
        // notification posted to the main thread appear before asserting that there is none.
        Device.waitFor(() -> prefs.getLong("requset_upgrade_last_time", 0) > lastCheck);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(newVersion());
    }

    @Test
    public void aPackageAlreadyDownloadedIsNotNotifiedAgain() throws Exception {
        // The zip's build.prop declares LeWa_15.02.01. Because "download_version" holds "t0201",
        // the file's own base name, the offered package counts as already downloaded.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(
                new File(folder.getRoot(), "ota/t0201.zip")))) {
            zip.putNextEntry(new ZipEntry("system/build.prop"));
            zip.write("ro.lewa.version=LeWa_15.02.01\n".getBytes("UTF-8"));
        }
        long lastCheck = System.currentTimeMillis() - 72 * HOUR;
        prefs.edit().putLong("requset_upgrade_last_time", lastCheck)
                .putString("download_version", "t0201").commit();

        ServerApp.broadcast(new Intent(AutoCheckReceiver.ACTION_AUTO_CHECK));
        Device.waitFor(() -> prefs.getLong("requset_upgrade_last_time", 0) > lastCheck);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(newVersion());
    }
}
