/*
 * Drives the backup screens over a phone that PhoneFixture sets up before each test and tears down
 * after. A test picks rows in the expandable list and runs the backup through runBackup, which
 * returns the intent of the screen the process ends on. It then reads the dated folder under
 * Constants.BACKUP_DIR that the backup created. Other tests cover cancelling early, refusing
 * without storage, enabling the start button, and a provider that fails, which leads to the
 * exception report and its keep and discard buttons.
 */
package com.obvitix.updater.backup;

import static com.obvitix.updater.backup.PhoneFixture.openBackup;
import static com.obvitix.updater.backup.PhoneFixture.runBackup;
import static com.obvitix.updater.Device.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvitix.updater.R;
import com.obvitix.updater.backup.configure.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @Before
    public void setUp() throws Exception {
        PhoneFixture.setUpPhone(100);
    }

    @After
    public void tearDown() {
        PhoneFixture.tearDownPhone();
    }

    @Test
    public void backsUpTheChosenDataIntoADatedFolder() throws Exception {
        PhoneFixture.fill();
        // a text part the phone keeps in a file, with a line break
        File textFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "text_part");
        // The line break inside the text part is checked again in the MMS XML below, so it must
        // survive the backup.
        Files.write(textFile.toPath(), "hi\nthere".getBytes("UTF-8"));
        ContentValues text = new ContentValues();
        text.put("ct", "text/plain");
        text.put("_data", textFile.getPath());
        PhoneFixture.resolver().insert(Uri.parse("content://mms/1/part"), text);
        BackupActivity activity = openBackup();
        ExpandableListView list = activity.findViewById(R.id.expand_listview);
        Button start = activity.findViewById(R.id.btn_start_backup);
        assertTrue(start.isEnabled());
        // rows: system data, SMS, contacts, call log, MMS, apps, Notes
        list.performItemClick(null, 6, 6);
        assertTrue(activity.list_groups.get(1).getAppInfoItem(0).isChecked());
        // Group 0, item 0 is SMS, and its count of 3 matches the three messages the fixture
        // stored.
        assertEquals(3, activity.list_groups.get(0).getAppInfoItem(0).getCount());

        Intent result = runBackup(activity);
        assertEquals(BackupResultActivity.class.getName(), result.getComponent().getClassName());
        BackupResultActivity resultActivity = Robolectric.buildActivity(BackupResultActivity.class, result)
                .setup().get();
        assertEquals("Backup completed", ((TextView) resultActivity.findViewById(R.id.message)).getText());

        File[] backups = new File(Constants.BACKUP_DIR).listFiles();
        assertEquals(1, backups.length);
        File dir = backups[0];
        // Four digits then four two-digit fields, all separated by dashes.
        assertTrue(dir.getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d"));
        // Counts are listed in list order, one per line; the app chosen above gets no line here.
        assertEquals("SMS=3\nContacts=2\nCall log=1\nMMS=1\n",
                new String(Files.readAllBytes(new File(dir, "preference.txt").toPath())));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "sms_backup").listFiles()[0].getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(3, android.database.DatabaseUtils.queryNumEntries(db, "sms"));
        db.close();
        String vcf = new String(Files.readAllBytes(new File(dir, "contact_backup").listFiles()[0].toPath()));
        // Splitting on the marker gives one more piece than there are cards, so two cards give
        // three pieces.
        assertEquals(2, vcf.split("BEGIN:VCARD").length - 1);
        assertTrue(vcf.contains("EMAIL;TYPE=WORK:anna@example.com"));
        String calls = new String(Files.readAllBytes(new File(dir, "calllog_backup").listFiles()[0].toPath()));
        assertTrue(calls.contains("<count>1</count>"));
        File mmsDir = new File(dir, "mms_backup");
        // Two files: the audio part, saved byte for byte, and one XML file that holds the text
        // part.
        assertEquals(2, mmsDir.listFiles().length);
        assertArrayEquals(PhoneFixture.AUDIO, Files.readAllBytes(new File(mmsDir, "1700000005-1").toPath()));
        File mmsXml = mmsDir.listFiles((d, name) -> name.endsWith(".xml"))[0];
        assertTrue(new String(Files.readAllBytes(mmsXml.toPath()), "UTF-8").contains("<text>hi\nthere</text>"));
        assertArrayEquals(PhoneFixture.APK,
                Files.readAllBytes(new File(dir, "app_backup/com.example.notes.apk").toPath()));
    }

    @Test
    public void cancelBeforeTheServiceConnectsLeaves() throws Exception {
        BackupActivity activity = openBackup();
        activity.findViewById(R.id.btn_start_backup).performClick();
        // Only onCreate runs, so the cancel happens before the later lifecycle steps run.
        BackupProcessActivity process = Robolectric.buildActivity(BackupProcessActivity.class,
                shadowOf(activity).getNextStartedActivity()).create().get();
        process.findViewById(R.id.operate_button).performClick();
        // Cancelling asks for confirmation, and the activity finishes only once OK is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(process.isFinishing());
    }

    @Test
    public void refusesToStartWithoutUsableStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        BackupActivity activity = openBackup();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.unmount_frame).getVisibility());
        // Without mounted storage, the start button is hidden and the unmount notice is shown.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_start_backup).getVisibility());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 19 * 256, 19 * 256);
        activity.findViewById(R.id.btn_start_backup).performClick();
        // No process screen starts when space is short; only the warning dialog appears.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals("Not enough storage",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText());
    }

    @Test
    public void startIsOffWhileNothingIsChosen() throws Exception {
        BackupActivity activity = openBackup();
        ExpandableListView list = activity.findViewById(R.id.expand_listview);
        Button start = activity.findViewById(R.id.btn_start_backup);
        // Clicking the first group's header row clears every choice, which turns start off.
        list.performItemClick(null, 0, 0);
        assertFalse(start.isEnabled());
        list.performItemClick(null, 2, 2);
        assertTrue(start.isEnabled());
        // Row 2 is the first group's second child, contacts, and choosing it turns start back on.
        assertTrue(activity.list_groups.get(0).getAppInfoItem(1).isChecked());
    }

    /** The SMS store of a phone that refuses this app the READ_SMS permission. */
    public static class RefusingProvider extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query fails the way a platform permission denial does, so reads of this store
            // always fail.
            throw new SecurityException("Permission Denial: reading " + uri + " requires READ_SMS");
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aFailedItemLeadsToTheReportWhoseKeepAndDiscardWork() throws Exception {
        PhoneFixture.fill();
        // Registered under the sms authority, so the backup's SMS reads reach this provider and
        // fail.
        ContentProviderController.of(new RefusingProvider()).create("sms");
        Intent report = runBackup(openBackup());
        assertEquals(BackupExceptionActivity.class.getName(), report.getComponent().getClassName());
        File dir = new File(Constants.BACKUP_DIR).listFiles()[0];
        // The failed item leaves no folder, while the items read without error are still written.
        assertFalse(new File(dir, "sms_backup").exists());
        assertTrue(new File(dir, "contact_backup").exists());
        // The default is 1, so 0 means the app recorded the permission failure.
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("config",
                Context.MODE_PRIVATE).getInt("sms_permission", 1));

        // The process screen empties its lists right after starting the report; a device has
        // copied them into the intent by then, Robolectric has not.
        report.putStringArrayListExtra("datas1", new ArrayList<String>(Arrays.asList("SMS")));
        report.putStringArrayListExtra("datas2", new ArrayList<String>(Arrays.asList("Contacts", "Call log", "MMS")));
        BackupExceptionActivity keep = Robolectric.buildActivity(BackupExceptionActivity.class, report).setup().get();
        ListView details = keep.findViewById(R.id.details_list);
        // Four rows: the one failed item plus the three that succeeded.
        assertEquals(4, details.getAdapter().getCount());
        View first = details.getAdapter().getView(0, null, details);
        assertEquals("SMS could not be read: permission denied",
                ((TextView) first.findViewById(R.id.report_desc)).getText().toString());
        keep.findViewById(R.id.positive_btn).performClick();
        assertEquals(BackupActivity.class.getName(),
                shadowOf(keep).getNextStartedActivity().getComponent().getClassName());
        // Keep returns to the backup screen and leaves the partial backup folder in place.
        assertTrue(dir.exists());

        // A second report screen is built from the same intent so the discard button can be tested
        // independently.
        final BackupExceptionActivity discard = Robolectric.buildActivity(BackupExceptionActivity.class, report)
                .setup().get();
        discard.findViewById(R.id.negative_btn).performClick();
        // Discard removes the folder and then finishes, so waiting for the finish means the
        // deletion is done.
        waitFor(() -> discard.isFinishing());
        assertFalse(dir.exists());
    }
}
