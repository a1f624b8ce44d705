/*
 * Drives DownloadPagerActivity against real download rows. Some rows come from enqueuing URLs on a
 * local UpdateServer; others come from paused, which inserts a half-finished row straight into
 * Downloads.Impl together with a 4 KiB file. Tests click row buttons, menu items and dialog
 * buttons, then wait with Device.waitFor or idle the main looper until the list, the provider
 * status or the files on disk show the result. All downloads go to LEWA/ota/updater on external
 * storage, which tearDown empties, and the static server address is restored after each test.
 */
package com.obvitix.updater.download.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvitix.updater.Device;
import com.obvitix.updater.R;
import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.download.DownloadManager;
import com.obvitix.updater.download.provider.Downloads;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadPagerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final String lewaServer = HttpConfigure.LEWA_SERVER;
    private UpdateServer server;
    private Application app;
    private DownloadManager dm;
    private File dir;
    /**
     * Incremented before each use, so the rows made by paused get lastmod 1000, 2000, 3000 and so
     * on in creation order; it starts at 0 in each test instance.
     */
    private long lastmod;

    @Before
    public void setUp() throws Exception {
        server = new UpdateServer(folder.getRoot(), 0).start();
        app = Device.start(server);
        dm = new DownloadManager(app.getContentResolver(), "com.obvitix.updater");
        // Every download file, enqueued or inserted, sits in this directory; tearDown deletes the
        // files in it but leaves the directory itself.
        dir = new File(Environment.getExternalStorageDirectory(), "LEWA/ota/updater");
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
        HttpConfigure.LEWA_SERVER = lewaServer;
        for (File f : dir.listFiles()) {
            f.delete();
        }
    }

    /**
     * Unlike paused, this goes through DownloadManager.enqueue, so the package is actually fetched
     * from the server.
     */
    private long enqueue(String name) {
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(server.url() + "/ota/" + name + ".zip"));
        request.setDestinationUri(Uri.fromFile(new File(dir, name + ".zip")));
        return dm.enqueue(request);
    }

    /** A download paused at half of 8 KiB, its file there. */
    private long paused(String name) throws Exception {
        File file = new File(dir, name + ".zip");
        // The file holds 4096 zero bytes (1 << 12), matching current_bytes, while total_bytes is
        // 8192 (1 << 13), so the row is half done.
        Files.write(file.toPath(), new byte[1 << 12]);
        ContentValues values = new ContentValues();
        values.put("uri", server.url() + "/ota/" + name + ".zip");
        values.put("_data", file.getPath());
        values.put("notificationpackage", "com.obvitix.updater");
        values.put("control", 1);
        values.put("status", 193);
        values.put("current_bytes", 1 << 12);
        values.put("total_bytes", 1 << 13);
        Uri row = app.getContentResolver().insert(Downloads.Impl.CONTENT_URI, values);
        // one second apart, so "newest first" orders them as they were made
        ContentValues time = new ContentValues();
        // lastmod is set in a separate update after the insert, and the row id is parsed from the
        // last segment of the URI the insert returned.
        time.put("lastmod", ++lastmod * 1000);
        app.getContentResolver().update(row, time, null, null);
        return Long.parseLong(row.getLastPathSegment());
    }

    /** Sets a column of a download's row, as its owner may have it. */
    private void set(long id, String column, String value) {
        // Values are written as strings, even for numeric columns such as current_bytes, and the
        // update addresses only the row with that id.
        ContentValues values = new ContentValues();
        values.put(column, value);
        app.getContentResolver().update(ContentUris.withAppendedId(Downloads.Impl.CONTENT_URI, id), values, null, null);
    }

    private DownloadPagerActivity open() {
        DownloadPagerActivity activity = Robolectric.buildActivity(DownloadPagerActivity.class).setup().get();
        // Idling the main looper runs the work posted during setup, so the lists are filled before
        // the test inspects them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsProgressAndTheRowButtonPausesAndResumes() throws Exception {
        byte[] body = Files.readAllBytes(Device.otaPackage(folder.getRoot(), "v2", null).toPath());
        DownloadPagerActivity activity = open();
        ListView list = activity.findViewById(R.id.downloading_list);
        // Before anything is enqueued, the downloading page shows its empty layout.
        assertTrue(activity.findViewById(R.id.loading_empty_layout).isShown());
        server.slow(50);
        long id = enqueue("v2");
        // The pattern accepts 1% to 99%, so the wait ends only while the download is partial; the
        // size text must end with the total, formatted by Formatter.formatFileSize.
        Device.waitFor(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.download_percent).matches("[1-9]\\d?%"));
        assertTrue(text(list.getChildAt(0), R.id.download_size).endsWith("/" + Formatter.formatFileSize(app, body.length)));

        // The row's status button toggles: this first click pauses the download, so the row shows
        // "Paused" and the provider holds 193.
        list.getChildAt(0).findViewById(R.id.download_status_layout).performClick();
        Device.waitFor(() -> text(list.getChildAt(0), R.id.download_percent).equals("Paused"));
        assertEquals(193, dm.getStatusInContentProviderById(id));

        server.slow(0);
        // With the server at full speed, the second click resumes; once the download finishes, the
        // row leaves the downloading list and the empty layout shows again.
        list.getChildAt(0).findViewById(R.id.download_status_layout).performClick();
        Device.waitFor(() -> activity.findViewById(R.id.loading_empty_layout).isShown());
        assertFalse(list.isShown());
        assertEquals(200, dm.getStatusInContentProviderById(id));
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "v2.zip").toPath()));

        // the finished page, grouped by date
        ((ViewPager) activity.findViewById(R.id.download_pager)).setCurrentItem(1);
        ExpandableListView done = activity.findViewById(R.id.download_list);
        // The two children are the date header, "Today", and the finished row, which hides its
        // progress bar and shows only the total size.
        Device.waitFor(() -> done.isShown() && done.getChildCount() == 2);
        assertEquals("Today", ((TextView) done.getChildAt(0)).getText().toString());
        assertEquals(Formatter.formatFileSize(app, body.length), text(done.getChildAt(1), R.id.download_size));
        assertFalse(done.getChildAt(1).findViewById(R.id.download_progress).isShown());
    }

    @Test
    public void menuPausesAllAndResumesAll() throws Exception {
        Device.otaPackage(folder.getRoot(), "a", null);
        Device.otaPackage(folder.getRoot(), "b", null);
        DownloadPagerActivity activity = open();
        // The 200 ms delay keeps both downloads running long enough for Pause all to catch them.
        server.slow(200);
        long a = enqueue("a");
        long b = enqueue("b");
        Menu menu = new RoboMenu(activity);
        // The menu is prepared by hand on a RoboMenu; the titles and the started activity show
        // that item 1 is Pause all, item 3 is Resume all and item 0 opens SettingActivity.
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertEquals("Pause all", menu.findItem(1).getTitle());
        assertNotNull(menu.findItem(0));

        // Pause all takes effect at once, since both rows read 193 without a wait; preparing the
        // panel again then offers item 3 instead of item 1.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(1));
        assertEquals(193, dm.getStatusInContentProviderById(a));
        assertEquals(193, dm.getStatusInContentProviderById(b));
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertEquals("Resume all", menu.findItem(3).getTitle());

        server.slow(0);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(3));
        Device.waitFor(() -> dm.getStatusInContentProviderById(a) == 200
                && dm.getStatusInContentProviderById(b) == 200);

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(0));
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resumeFinishesADownloadWhoseBytesAllCameBeforeThePause() throws Exception {
        byte[] body = Files.readAllBytes(Device.otaPackage(folder.getRoot(), "a", null).toPath());
        // The row starts paused at 4096 of 8192 bytes; the file and both byte counts are then
        // overwritten with the full body, so nothing is left to fetch, yet resume must still take
        // the row to 200.
        long a = paused("a");
        Files.write(new File(dir, "a.zip").toPath(), body);
        set(a, "current_bytes", Integer.toString(body.length));
        set(a, "total_bytes", Integer.toString(body.length));

        assertEquals(1, dm.resumeDownload(a));
        Device.waitFor(() -> dm.getStatusInContentProviderById(a) == 200);
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "a.zip").toPath()));
    }

    @Test
    public void selectedRowsAreDeletedWithTheirFiles() throws Exception {
        long a = paused("a");
        long b = paused("b");
        long c = paused("c");
        DownloadPagerActivity activity = open();
        ListView list = activity.findViewById(R.id.downloading_list);
        // Positions 0 and 2 are checked; newest first, these are c and a, which leaves b.
        list.setItemChecked(0, true);
        list.setItemChecked(2, true);
        ShadowLooper.idleMainLooper();
        // The delete control is located by its visible text, as the first clickable TextView
        // reading "Delete" anywhere in the window.
        View delete = find(activity.getWindow().getDecorView(), "Delete");
        delete.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete the 2 selected downloads and their files?",
                ((TextView) dialog.findViewById(R.id.delete_content)).getText().toString());
        // Confirming removes the rows together with their files; a removed row reads -1 from
        // getStatusInContentProviderById.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> list.getChildCount() == 1);
        // newest first
        assertEquals(-1, dm.getStatusInContentProviderById(c));
        assertEquals(-1, dm.getStatusInContentProviderById(a));
        assertFalse(new File(dir, "a.zip").exists() || new File(dir, "c.zip").exists());
        assertTrue(new File(dir, "b.zip").exists());
        // The remaining child's tag holds its download id, which must be b's.
        assertEquals(b, (long) (Long) list.getChildAt(0).getTag(R.id.tag_download_id));
    }

    /**
     * Searches depth-first in child order and returns null when no clickable TextView has exactly
     * this text.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.isClickable()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void tappingARowOpensItsOwner() throws Exception {
        set(paused("t"), "notificationpackage", "com.obvitix.themechooser");
        paused("a");
        DownloadPagerActivity activity = open();
        ListView list = activity.findViewById(R.id.downloading_list);
        // a theme opens its own file, whichever row the list drew last (the id as a key press has it)
        list.performItemClick(list.getChildAt(1), 1, (Long) list.getChildAt(1).getTag(R.id.tag_download_id));
        assertEquals(Uri.fromFile(new File(dir, "t.zip")), shadowOf(activity).getNextStartedActivity().getData());

        // The updater's own row starts UpdaterActivity and finishes the pager.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.obvitix.updater.UpdaterActivity", started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeChecksNetworkStorageAndTheWifiSetting() throws Exception {
        Device.otaPackage(folder.getRoot(), "a", null);
        long a = paused("a");
        // Going offline before opening the activity makes the first resume click fail at once with
        // a toast.
        Device.offline();
        DownloadPagerActivity activity = open();
        ListView list = activity.findViewById(R.id.downloading_list);
        View button = list.getChildAt(0).findViewById(R.id.download_status_layout);
        button.performClick();
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());

        Device.mobile();
        // The broadcast lets the activity see the switch to mobile data; the button is looked up
        // again after idling, in case the list redrew its rows.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        PreferencesUtils.setPreferences(app, "only_wifi", true);
        button = list.getChildAt(0).findViewById(R.id.download_status_layout);
        button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining the Wi-Fi-only dialog leaves the row paused at 193; accepting it on the next
        // click turns only_wifi off and lets the download finish on mobile data.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(193, dm.getStatusInContentProviderById(a));
        button.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Downloads are set to Wi-Fi only."));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(PreferencesUtils.getPreferences(app, "only_wifi"));
        Device.waitFor(() -> dm.getStatusInContentProviderById(a) == 200);
    }

    @Test
    public void resumeRefusesWhenTheStorageIsNotMounted() throws Exception {
        long a = paused("a");
        // a newer row above it, its file in the download cache (always there)
        set(paused("c"), "_data", new File(Environment.getDownloadCacheDirectory(), "c.zip").getPath());
        Device.storage(Environment.MEDIA_UNMOUNTED, 262144);
        DownloadPagerActivity activity = open();
        ListView list = activity.findViewById(R.id.downloading_list);
        // Position 1 is a, since c is newer; a's file is on the external storage that is now
        // unmounted, so resuming it shows the not-remounted toast and leaves the row at 193.
        list.getChildAt(1).findViewById(R.id.download_status_layout).performClick();
        assertEquals(app.getString(R.string.dlg_sdcard_not_remount_title), ShadowToast.getTextOfLatestToast());
        assertEquals(193, dm.getStatusInContentProviderById(a));
    }
}
