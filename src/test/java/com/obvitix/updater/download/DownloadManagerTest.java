/*
 * Exercises DownloadManager, DownloadManagerPro and Downloader end to end against a local
 * UpdateServer that serves OTA packages from a temporary folder. Each test either enqueues a
 * download or asks Downloader for a package. It then polls with Device.waitFor until the provider
 * status, the file on disk or a broadcast shows the outcome, and compares the saved bytes with the
 * package the server holds. Device switches the simulated network and storage between cases. setUp
 * and tearDown restore the server address and remove a report file, since both outlive a single
 * test.
 */
package com.obvitix.updater.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.obvitix.updater.Device;
import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.configure.SdcardException;
import com.obvitix.updater.model.DownloadInfo;
import com.obvitix.updater.model.DownloadInfoExtra;
import com.obvitix.updater.utils.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadManagerTest {
    /** The public statuses, as the platform's DownloadManager numbers them. */
    private static final int RUNNING = 2, SUCCESSFUL = 8;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The static server address is captured when the test object is created, so that tearDown can
     * restore it after Device.start(server) has run.
     */
    private final String lewaServer = HttpConfigure.LEWA_SERVER;
    private UpdateServer server;
    private Application app;
    private DownloadManagerPro pro;

    @Before
    public void setUp() throws Exception {
        server = new UpdateServer(folder.getRoot(), 0).start();
        app = Device.start(server);
        pro = new DownloadManagerPro(new DownloadManager(app.getContentResolver(), "com.obvitix.updater"));
    }

    @After
    public void tearDown() {
        server.stop();
        HttpConfigure.LEWA_SERVER = lewaServer;
        // Downloader's "download begin" report
        new File("/data/data/com.obvitix.updater/post/fota_data.json").delete();
    }

    /**
     * Enqueues straight through DownloadManager with an explicit destination file, without going
     * through Downloader, so the test knows where the file lands.
     */
    private long enqueue(String path, File file) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(server.url() + path));
        request.setDestinationUri(Uri.fromFile(file));
        return pro.getDownloadManager().enqueue(request);
    }

    /**
     * The pack size is the body's length as a decimal string, and the download URL is the server's
     * /ota/<name>.zip path, the same layout enqueue uses.
     */
    private DownloadInfo info(String name, byte[] body) {
        DownloadInfo info = new DownloadInfo();
        info.setTitle(name);
        info.setVersion(name);
        info.setPackSize(Integer.toString(body.length));
        info.setPackageType(DownloadInfo.PACKAGE_DIFF);
        info.setDownloadURL(server.url() + "/ota/" + name + ".zip");
        return info;
    }

    @Test
    public void downloaderFetchesThePackageWithProgressAndTellsTheApp() throws Exception {
        // Device.otaPackage writes the package into the server's folder; reading it back gives the
        // exact bytes the download must reproduce.
        byte[] body = Files.readAllBytes(Device.otaPackage(folder.getRoot(), "v2", null).toPath());
        // The slowed server stretches the transfer so that the observer has time to see at least
        // one partial size.
        server.slow(10);
        final List<Integer> progress = new ArrayList<Integer>();
        // The observer fires on any change under the download base URI. It records the downloaded
        // size only while the download stored under "downloadid" is RUNNING, and it reads that id
        // from preferences on every call, because the id exists only once downloadPackage has
        // stored it.
        app.getContentResolver().registerContentObserver(pro.getDownloadManager().getBaseUri(), true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        DownloadManagerPro.DownloadProgress p = pro.getDownloadProgress(
                                new PreferencesHelper(app, "ph_menu").getLongValue("downloadid", -1));
                        if (p != null && p.getStatus() == RUNNING) {
                            progress.add(p.getDownloadSize());
                        }
                    }
                });
        DownloadInfoExtra extra = new Downloader(app, pro).downloadPackage(new Handler(), info("v2", body));

        final long id = extra.getDownloadId();
        PreferencesHelper ph = new PreferencesHelper(app, "ph_menu");
        // the app's DownloadCompleteReceiver marks it complete
        Device.waitFor(() -> ph.getBooleanValue("downloadcompleted", false));
        assertEquals(SUCCESSFUL, pro.getStatusById(id));
        assertEquals(id, ph.getLongValue("downloadid", -1));
        assertEquals("in_sdcard", ph.getStringValue("download_place"));
        // Downloader chose this destination rather than the test, so the path is checked against
        // LEWA/ota/updater/v2.zip on external storage.
        File file = new File(pro.getFileName(id));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "LEWA/ota/updater/v2.zip"),
                file);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // Passing needs at least one recorded size strictly between 0 and the full length; on
        // failure, the message prints the whole list.
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p > 0 && p < body.length));
        assertEquals(body.length, pro.getDownloadProgress(id).getTotalSize());
        // The file lies outside the TemporaryFolder, so the test has to delete it itself.
        file.delete();
    }

    @Test
    public void pauseStopsTheTransferAndResumeGoesOnFromTheBytesSoFar() throws Exception {
        byte[] body = Files.readAllBytes(Device.otaPackage(folder.getRoot(), "v3", null).toPath());
        server.slow(20);
        File file = new File(folder.getRoot(), "dl/v3.zip");
        long id = enqueue("/ota/v3.zip", file);
        // Pausing only after some bytes have arrived makes sofar below positive.
        Device.waitFor(() -> pro.getDownloadProgress(id).getDownloadSize() > 0);

        assertEquals(1, pro.pauseDownload(id));
        // The pause counts as settled once the file length equals the recorded size; the sleep
        // then gives any late write a chance to show, and the assertions check that none did.
        Device.waitFor(() -> file.length() == pro.getDownloadProgress(id).getDownloadSize());
        Thread.sleep(300);
        int sofar = pro.getDownloadProgress(id).getDownloadSize();
        assertEquals(sofar, file.length());
        assertTrue(sofar < body.length);
        assertEquals(DownloadManager.STATUS_PAUSED, pro.getStatusById(id));
        // The public status reads STATUS_PAUSED, while the provider's own column holds 193 for
        // this paused download.
        assertEquals(193, pro.getDownloadManager().getStatusInContentProviderById(id));
        // Marks the bytes already there: a resume that starts over would overwrite them.
        Files.write(file.toPath(), new byte[sofar]);

        assertEquals(1, pro.resumeDownload(id));
        Device.waitFor(() -> pro.getStatusById(id) == SUCCESSFUL);
        byte[] got = Files.readAllBytes(file.toPath());
        // The result has full length, keeps the zeros in its first sofar bytes and holds the
        // server's bytes only after them, which shows that the transfer resumed at offset sofar.
        assertEquals(body.length, got.length);
        assertArrayEquals(new byte[sofar], Arrays.copyOf(got, sofar));
        assertArrayEquals(Arrays.copyOfRange(body, sofar, body.length),
                Arrays.copyOfRange(got, sofar, body.length));
    }

    @Test
    public void serverErrorFailsTheDownloadAndADownloadWithoutNetworkWaitsForIt() throws Exception {
        final List<Long> completed = new ArrayList<Long>();
        // Collects the id from every DOWNLOAD_COMPLETE broadcast in arrival order, so
        // completed.get(0) is the failed download and completed.get(1) is the one that finishes
        // after reconnecting.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent.getLongExtra("extra_download_id", -1));
            }
        }, new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
        // otaPackage never wrote none.zip, so the server answers 404 and the row fails with that
        // code as its reason.
        long missing = enqueue("/ota/none.zip", new File(folder.getRoot(), "none.zip"));
        Device.waitFor(() -> !completed.isEmpty());
        assertEquals(missing, (long) completed.get(0));
        Cursor c = pro.getDownloadManager().query(new DownloadManager.Query().setFilterById(missing));
        assertTrue(c.moveToFirst());
        assertEquals(DownloadManager.STATUS_FAILED, c.getInt(c.getColumnIndexOrThrow("status")));
        assertEquals(404, c.getInt(c.getColumnIndexOrThrow("reason")));
        c.close();

        // The package is created before going offline, so that the missing network is the only
        // thing holding this download back.
        Device.otaPackage(folder.getRoot(), "v4", null);
        Device.offline();
        long offline = enqueue("/ota/v4.zip", new File(folder.getRoot(), "v4.zip"));
        // With no network the provider keeps this row at 195, which the public status reports as
        // STATUS_PAUSED; no completion broadcast is sent, since completed still has one entry.
        Device.waitFor(() -> pro.getDownloadManager().getStatusInContentProviderById(offline) == 195);
        assertEquals(DownloadManager.STATUS_PAUSED, pro.getStatusById(offline));
        assertEquals(1, completed.size());

        Device.wifi();
        // The connectivity broadcast sent after Device.wifi is what the test relies on to restart
        // the waiting download.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.waitFor(() -> pro.getStatusById(offline) == SUCCESSFUL);
        assertEquals(offline, (long) completed.get(1));
    }

    @Test
    public void downloaderRefusesWithoutNetworkGrantRoomOrMountedStorage() throws Exception {
        // Every check below reuses the same info; each refusal throws before anything is enqueued,
        // which the empty query at the end confirms.
        DownloadInfo info = info("v5", Files.readAllBytes(Device.otaPackage(folder.getRoot(), "v5", null).toPath()));
        Downloader downloader = new Downloader(app, pro);
        Device.mobile();
        // The asserted refusal codes are 2 on mobile data, 1 with no network, and 4 with mounted
        // storage but no free space.
        assertEquals(2, refusal(downloader, info));
        Device.offline();
        assertEquals(1, refusal(downloader, info));
        Device.wifi();
        Device.storage(Environment.MEDIA_MOUNTED, 0);
        assertEquals(4, refusal(downloader, info));
        // Unmounted storage throws SdcardException rather than DownloadException, so it is caught
        // here with its own status code of 2.
        Device.storage(Environment.MEDIA_UNMOUNTED, 262144);
        try {
            downloader.downloadPackage(new Handler(), info);
            fail();
        } catch (SdcardException e) {
            assertEquals(2, e.getStatusCode());
        }
        Cursor c = pro.getDownloadManager().query(new DownloadManager.Query());
        assertEquals(0, c.getCount());
        c.close();
    }

    /**
     * Returns the DownloadException's status code; if the call returns normally, the test fails
     * with an AssertionError.
     */
    private static int refusal(Downloader downloader, DownloadInfo info) throws Exception {
        try {
            downloader.downloadPackage(new Handler(), info);
        } catch (DownloadException e) {
            return e.getStatusCode();
        }
        throw new AssertionError("downloaded");
    }
}
