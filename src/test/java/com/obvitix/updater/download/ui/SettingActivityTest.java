/*
 * Drives SettingActivity through its preference list and checks two behaviours. The wifi-only
 * switch toggles its stored value directly. Switching the reminder off goes through a confirmation
 * dialog. Every click and dialog answer idles the main looper, so that preference changes and
 * dialog callbacks have run before the asserts read the switch or PreferencesUtils.
 */
package com.obvitix.updater.download.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.SwitchPreference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Taps the row at position as a user would. getChildAt counts visible children, so position
     * must be on screen, which holds for the two rows used here. Idling the looper runs the
     * handling the click posted.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Checks the latest dialog's title before pressing button, so a different dialog is never
     * answered by mistake. button is a DialogInterface.BUTTON_ constant. The dialog is returned so
     * a later call can check that a fresh one was shown.
     */
    private static AlertDialog answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Turn off the reminder", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void switchesAreStoredAndTurningTheReminderOffAsksFirst() {
        // setup() runs the activity through resume. The idle then runs anything queued during
        // creation, so the list rows exist before getChildAt reads them.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = activity.getListView();
        SwitchPreference remind = (SwitchPreference) activity.findPreference("download_remind");
        // The reminder starts on, so each later click on row 1 while it is on is an attempt to
        // switch it off.
        assertTrue(remind.isChecked());

        // Row 0 flips only_wifi with no dialog: off, then on, then off again.
        click(list, 0);
        assertTrue(PreferencesUtils.getPreferences(activity, "only_wifi"));
        click(list, 0);
        assertFalse(PreferencesUtils.getPreferences(activity, "only_wifi"));

        click(list, 1);
        // Declining keeps both the switch and its stored value on.
        AlertDialog kept = answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(remind.isChecked());
        assertTrue(PreferencesUtils.getPreferences(activity, "download_remind"));
        // back answers as the negative button
        click(list, 1);
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(remind.isChecked());

        click(list, 1);
        // Confirming must happen in a new dialog, not the one kept from the first prompt reshown;
        // only then do the switch and the stored value go off.
        assertNotSame(kept, answer(DialogInterface.BUTTON_POSITIVE));
        assertFalse(remind.isChecked());
        assertFalse(PreferencesUtils.getPreferences(activity, "download_remind"));
        // Switching the reminder back on stores true without asking, so answer is not called here.
        click(list, 1);
        assertTrue(PreferencesUtils.getPreferences(activity, "download_remind"));
    }
}
