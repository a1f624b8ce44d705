/*
 * Covers installing an update package from device storage. The main screen's menu opens
 * FileListActivity, which lists the zip files in the storage Download folders; on a tap it checks
 * the package, asks for confirmation in a FotaDialog and starts StartCoreService, which asks for a
 * reboot into recovery. Each test starts an update server on a temporary folder along with the
 * device state from Device, then builds packages with Device.zip. tearDown stops the server and
 * undoes the static settings and the /cache files an install leaves, while Device.waitFor is used
 * wherever background work must finish first.
 */
package com.obvitix.updater;

import static com.obvitix.updater.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ListView;

import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.configure.SystemConfigure;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FileListActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The server address before this test changes it, restored by reset in tearDown.
     */
    private final String defaultServer = HttpConfigure.LEWA_SERVER;
    private UpdateServer server;
    private UpdaterApp app;
    private File download;

    @Before
    public void setUp() throws Exception {
        server = new UpdateServer(tmp.newFolder("packages"), 0).start();
        app = Device.start(server);
        // storage is called again after start to get its root, which rebuilds the volume list with
        // the same single primary volume.
        download = new File(Device.storage(), "Download");
    }

    @After
    public void tearDown() {
        // The server stops first, then reset and cleanRecovery put back the address and remove the
        // cached and /cache files.
        server.stop();
        Device.reset(defaultServer);
        Device.cleanRecovery();
    }

    /** Opens "install from storage" from the main screen's menu and waits for the list. */
    private FileListActivity openList() {
        UpdaterActivity main = Robolectric.buildActivity(UpdaterActivity.class).setup().get();
        // The share button being shown is taken as the main screen having finished its first load,
        // so the menu is used only after that.
        Device.waitFor(() -> Device.shown(main.getWindow().getDecorView(), R.id.btn_share));
        main.onOptionsItemSelected(new RoboMenuItem(UpdaterActivity.MENU_INSTALL_SDCARD));
        // The menu starts FileListActivity with an intent, which the test then uses to build that
        // activity itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        FileListActivity list = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        ListView lv = (ListView) list.findViewById(android.R.id.list);
        // The list is ready once it has an adapter or the empty view shows; populateItems then
        // lays out the rows so that getChildAt returns views.
        Device.waitFor(() -> lv.getAdapter() != null || Device.shown(list.getWindow().getDecorView(), R.id.list_empty));
        shadowOf(lv).populateItems();
        return list;
    }

    private static ListView rows(FileListActivity list) {
        return (ListView) list.findViewById(android.R.id.list);
    }

    private static void tapRow(FileListActivity list, int position) {
        ListView lv = rows(list);
        // The position doubles as the row id, and idle then runs what the click posted.
        lv.performItemClick(lv.getChildAt(position), position, position);
        Device.idle();
    }

    private static Dialog dialogShown(int titleId, Context c) {
        // The latest dialog must be a FotaDialog and must be showing; the title check then tells
        // one FotaDialog from another.
        Device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FotaDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(c.getString(titleId), text(d.getWindow().getDecorView(), R.id.title));
        return d;
    }

    @Test
    public void installAPackageFromStorage() throws Exception {
        Device.zip(new File(download, "LeWa_OS_15.02.01.zip"), Device.SCRIPT, "format(\"ext4\", \"/system\");\n",
                "system/build.prop", "ro.lewa.device=X1\nro.lewa.version=LeWa_OS_15.02.01\n");
        FileListActivity list = openList();
        View row = rows(list).getChildAt(0);
        assertEquals("LeWa_OS_15.02.01.zip", text(row, R.id.file_name));
        assertEquals("201K", text(row, R.id.file_size));

        tapRow(list, 0);
        dialogShown(R.string.dlg_reboot_update_complete_title, app).findViewById(R.id.btn_ok).performClick();
        Device.idle();
        // Confirming starts StartCoreService rather than rebooting at once.
        Intent started = shadowOf(app).getNextStartedService();
        // The path uses /sdcard, the ro.lewa.storage.internal value Device.rom sets, rather than
        // the file's host path.
        assertEquals("/sdcard/Download/LeWa_OS_15.02.01.zip", started.getStringExtra("updateFilePath"));
        assertFalse(started.getBooleanExtra("mode", true));
        // The service is run by hand with startId 1, and the test ends once the power manager has
        // been asked to reboot into recovery.
        Robolectric.buildService(StartCoreService.class, started).create().startCommand(0, 1);
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        Device.waitFor(() -> shadowOf(pm).getRebootReasons().contains("recovery"));
    }

    @Test
    public void refusesAZipForAnotherModelOrWithoutScriptAndDeletesOnLongPress() throws Exception {
        Device.zip(new File(download, "other.zip"), Device.SCRIPT, "format(\"ext4\", \"/system\");\n",
                "system/build.prop", "ro.lewa.device=Y9\nro.lewa.version=LeWa_OS_15.02.01\n");
        File photos = Device.zip(new File(download, "photos.zip"), "a.txt", "a");
        // Made a minute older so that other.zip is row 0 and photos.zip row 1, as the checks below
        // expect.
        photos.setLastModified(System.currentTimeMillis() - 60000);
        FileListActivity list = openList();
        assertEquals("other.zip", text(rows(list).getChildAt(0), R.id.file_name));

        tapRow(list, 0);
        // A package whose build.prop names another model is refused with a toast, and the title
        // button stays enabled.
        Device.waitFor(() -> app.getString(R.string.model_not_match).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(list.mTitleBtnLeft.isEnabled());
        tapRow(list, 1);
        // A zip without the updater script is refused too, and neither tap started a service.
        Device.waitFor(() -> app.getString(R.string.error_zip_package).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(app).peekNextStartedService());

        ListView lv = rows(list);
        // A long press on photos.zip returns true and asks to delete; confirming removes both the
        // file and its row.
        assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, 1));
        dialogShown(R.string.dlg_delete_all_file_title, app).findViewById(R.id.btn_ok).performClick();
        assertFalse(photos.exists());
        assertEquals(1, lv.getAdapter().getCount());
    }

    @Test
    public void listsThePackagesOfBothCardsWhenBothAreMounted() throws Exception {
        File card = tmp.newFolder("card");
        // A second, removable volume, mounted at a temporary folder.
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("card", card, "SD card", android.os.Process.myUserHandle(),
                        Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        ShadowSystemProperties.override("ro.lewa.rom.id", "Conplex");
        ShadowSystemProperties.override("ro.lewa.storage.external", "/sdcard1");
        // These ROM properties are changed after start, so SystemConfigure.configure runs again to
        // read them.
        SystemConfigure.configure(app);
        Device.zip(new File(download, "internal.zip"), "a.txt", "a");
        Device.zip(new File(card, "Download/external.zip"), "a.txt", "a");

        // One package on each volume gives two rows.
        assertEquals(2, rows(openList()).getAdapter().getCount());
    }
}
