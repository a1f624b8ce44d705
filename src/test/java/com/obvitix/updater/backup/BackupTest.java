package com.obvitix.updater.backup;

import static com.obvitix.updater.backup.PhoneFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obvitix.updater.R;
import com.obvitix.updater.backup.configure.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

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

    /** Opens the backup screen and waits until its list shows. */
    static BackupActivity openBackup() throws Exception {
        final BackupActivity activity = Robolectric.buildActivity(BackupActivity.class).setup().get();
        final ExpandableListView list = activity.findViewById(R.id.expand_listview);
        waitFor(() -> list.getExpandableListAdapter() != null);
        return activity;
    }

    /** Starts the backup of the screen's choice and waits until the process screen leaves. */
    static Intent runBackup(BackupActivity activity) throws Exception {
        activity.findViewById(R.id.btn_start_backup).performClick();
        Intent process = shadowOf(activity).getNextStartedActivity();
        final BackupProcessActivity processActivity = Robolectric.buildActivity(
                BackupProcessActivity.class, process).setup().get();
        waitFor(() -> processActivity.isFinishing());
        return shadowOf(processActivity).getNextStartedActivity();
    }

    @Test
    public void backsUpTheChosenDataIntoADatedFolder() throws Exception {
        PhoneFixture.fill();
        BackupActivity activity = openBackup();
        ExpandableListView list = activity.findViewById(R.id.expand_listview);
        Button start = activity.findViewById(R.id.btn_start_backup);
        assertTrue(start.isEnabled());
        // rows: system data, SMS, contacts, call log, MMS, apps, Notes
        list.performItemClick(null, 6, 6);
        assertTrue(activity.list_groups.get(1).getAppInfoItem(0).isChecked());
        assertEquals(3, activity.list_groups.get(0).getAppInfoItem(0).getCount());

        Intent result = runBackup(activity);
        assertEquals(BackupResultActivity.class.getName(), result.getComponent().getClassName());
        BackupResultActivity resultActivity = Robolectric.buildActivity(BackupResultActivity.class, result)
                .setup().get();
        assertEquals("Backup completed", ((TextView) resultActivity.findViewById(R.id.message)).getText());

        File[] backups = new File(Constants.BACKUP_DIR).listFiles();
        assertEquals(1, backups.length);
        File dir = backups[0];
        assertTrue(dir.getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d"));
        assertEquals("SMS=3\nContacts=2\nCall log=1\nMMS=1\n",
                new String(Files.readAllBytes(new File(dir, "preference.txt").toPath())));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "sms_backup").listFiles()[0].getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(3, db.rawQuery("SELECT * FROM sms", null).getCount());
        db.close();
        String vcf = new String(Files.readAllBytes(new File(dir, "contact_backup").listFiles()[0].toPath()));
        assertEquals(2, vcf.split("BEGIN:VCARD").length - 1);
        assertTrue(vcf.contains("EMAIL;TYPE=WORK:anna@example.com"));
        String calls = new String(Files.readAllBytes(new File(dir, "calllog_backup").listFiles()[0].toPath()));
        assertTrue(calls.contains("<count>1</count>"));
        File mmsDir = new File(dir, "mms_backup");
        assertEquals(2, mmsDir.listFiles().length);
        assertArrayEquals(PhoneFixture.AUDIO, Files.readAllBytes(new File(mmsDir, "1700000005-1").toPath()));
        assertArrayEquals(PhoneFixture.APK,
                Files.readAllBytes(new File(dir, "app_backup/com.example.notes.apk").toPath()));
    }
}
