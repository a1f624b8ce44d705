/*
 * Shows two switches for the only-Wi-Fi and download-reminder settings and keeps them in step with
 * PreferencesUtils. onCreate loads the XML screen, sets each switch from its stored value and
 * installs change listeners. The only-Wi-Fi switch writes straight through, while turning the
 * reminder off opens a confirmation dialog whose buttons decide whether false is stored.
 * downloadRemindLastValue is shared by the listener and the dialog callbacks to track what the
 * reminder switch shows.
 */
package com.obvitix.updater.download.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import com.obvitix.updater.R;

public class SettingActivity extends PreferenceActivity {

    private Context context;
    private SwitchPreference onlyWifi;
    private SwitchPreference downloadRemind;
    /**
     * Starts as the stored reminder value and is compared with each new value, so the dialog opens
     * only on an on-to-off change.
     */
    private boolean downloadRemindLastValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);
        // All PreferencesUtils calls use this application context, while the dialog builder below
        // uses the activity itself, since a dialog needs an activity window.
        context = getApplicationContext();

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        setTitle(R.string.menu_setting);

        // findPreference returns null when the key is not in R.xml.setting, and setChecked below
        // would then throw.
        onlyWifi = (SwitchPreference) findPreference(PreferencesUtils.KEY_ONLY_WIFI);
        downloadRemind = (SwitchPreference) findPreference(PreferencesUtils.KEY_DOWNLOAD_REMIND);

        onlyWifi.setChecked(PreferencesUtils.getPreferences(context,
                PreferencesUtils.KEY_ONLY_WIFI));
        // The assignment inside the call both sets the switch and records the starting value for
        // the reminder listener.
        downloadRemind.setChecked(downloadRemindLastValue = PreferencesUtils.getPreferences(context,
                PreferencesUtils.KEY_DOWNLOAD_REMIND));

        onlyWifi.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean select = (Boolean) newValue;
                if (select != null) {
                    PreferencesUtils.setPreferences(context, PreferencesUtils.KEY_ONLY_WIFI, select);
                }
                // Returning true lets the switch keep the state the user chose.
                return true;
            }
        });

        downloadRemind.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean select = (Boolean) newValue;
                if (select != null) {
                    // turning the reminder off needs confirmation first
                    if (!select && downloadRemindLastValue != select) {
                        shwoAlertDialog();
                    } else {
                        // Every case other than an on-to-off change stores true without asking.
                        PreferencesUtils.setPreferences(context,
                                PreferencesUtils.KEY_DOWNLOAD_REMIND, true);
                    }
                    // Set before the dialog is answered, so while it is open this reads false; the
                    // negative and cancel handlers set it back to true.
                    downloadRemindLastValue = select;
                }
                // The switch shows off while the dialog is open, but the stored value stays true
                // until the positive button writes false.
                return true;
            }
        });
    }

    /**
     * Asks the user to confirm turning the reminder off. The positive button stores false, and the
     * negative button or a cancel turns the switch back on.
     */
    private void shwoAlertDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.close_mobile_dialog_title);
        builder.setMessage(R.string.close_mobile_dialog_content);

        builder.setPositiveButton(R.string.close_mobile_dialog_positive,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This is the one place in this class that stores false for the reminder
                        // key.
                        PreferencesUtils.setPreferences(context,
                                PreferencesUtils.KEY_DOWNLOAD_REMIND, false);
                    }
                });
        builder.setNegativeButton(R.string.close_mobile_dialog_negative,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // setChecked does not run the change listener, so this restores the switch
                        // and its last value. The stored value was never changed.
                        downloadRemind.setChecked(downloadRemindLastValue = true);
                    }
                });
        // Back or a touch outside answers as the negative button does.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        downloadRemind.setChecked(downloadRemindLastValue = true);
                    }
                });

        AlertDialog ad = builder.create();
        ad.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button enabled in onCreate acts as Back; any other item returns false,
                // leaving it to default handling.
                onBackPressed();
                ret = true;
                break;
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
