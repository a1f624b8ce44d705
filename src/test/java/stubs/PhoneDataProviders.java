/*
 * Sets up Robolectric so the app under test counts as a system app and the stub provider serves
 * the phone's data authorities. On a device, system status comes from how the app is installed,
 * not from a flag set at run time.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

/**
 * Sets up the phone for a Robolectric run of the backup and restore, as a device has it: the
 * PhoneDataProvider stand-in registered for the phone's data authorities, the updater installed
 * as a system app, and user apps installed with their APK files. Tests and a start command call
 * register() once the application exists.
 */
public final class PhoneDataProviders {
    public static final String AUTHORITIES = "sms;mms;mms-sms;com.android.contacts;call_log";

    private PhoneDataProviders() {
    }

    public static PhoneDataProvider register() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        self.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        return Robolectric.buildContentProvider(PhoneDataProvider.class).create(AUTHORITIES).get();
    }

    /**
     * Installs a user app whose APK is the file apk; the package manager can also read that APK
     * back from any of the paths given in archives.
     */
    public static PackageInfo installUserApp(String packageName, String label, File apk, File... archives) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = packageInfo(packageName, label, apk);
        pm.installPackage(info);
        for (File archive : archives) {
            pm.setPackageArchiveInfo(archive.getAbsolutePath(), packageInfo(packageName, label, archive));
        }
        return info;
    }

    private static PackageInfo packageInfo(String packageName, String label, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        return info;
    }
}
