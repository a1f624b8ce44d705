/*
 * Sets up, from outside the app, the host conditions the updater tests run under: ROM system
 * properties, connectivity, primary storage and its free space, the battery broadcast, and the
 * update server address in HttpConfigure.LEWA_SERVER. start applies all of them in one go, while
 * reset and cleanRecovery undo the static and on-disk state a test leaves behind. The zip helpers
 * build sample packages on the host, and waitFor and idle drive the main looper while background
 * work finishes. rom must run before the application is first fetched, because the test classes
 * load it lazily.
 */
package com.obvitix.updater;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.TextView;

import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.utils.GlobalUtils;
import com.obvitix.updater.utils.VersionUpgradeParserV2;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.UpdateServer;

/**
 * What the host gives the app under Robolectric: the ROM's properties, network, storage and
 * battery as a device has them, sample packages and the update-server stand-in.
 */
public final class Device {
    /**
     * MODEL and VERSION match the ro.lewa.device and ro.lewa.version values rom sets, and
     * otaPackage writes MODEL into each package's build.prop.
     */
    public static final String MODEL = "X1";
    public static final String VERSION = "LeWa_OS_15.01.01";
    /**
     * The path of the updater script entry inside a package zip.
     */
    public static final String SCRIPT = "META-INF/com/google/android/updater-script";
    /** The host paths the app writes its caches to. */
    static final File APP_DATA = new File("/data/data/com.obvitix.updater");

    private Device() {
    }

    /** The ro.* properties of the running ROM; call before the application starts. */
    public static void rom(boolean lewaOs) {
        // Later overrides replace single values on top of these, as FileListActivityTest does for
        // the ROM id and the external storage path.
        ShadowSystemProperties.override("ro.build.fingerprint", "obvitix/x1/x1:4.4/KOT49H/150101:user/release-keys");
        ShadowSystemProperties.override("ro.build.date.utc", "1420070400");
        ShadowSystemProperties.override("ro.lewa.version", VERSION);
        ShadowSystemProperties.override("ro.lewa.device", MODEL);
        ShadowSystemProperties.override("ro.lewa.rom.id", "Lewa");
        ShadowSystemProperties.override("ro.lewa.storage.internal", "/sdcard");
        ShadowSystemProperties.override("ro.lewa.osversion", lewaOs ? "5.0" : "");
    }

    /** The ROM key the server knows this build by. */
    public static String romMd5() {
        return GlobalUtils.getRomFingerMd5();
    }

    /** Starts the app with the ROM, Wi-Fi, storage and a full battery, pointed at server. */
    public static UpdaterApp start(UpdateServer server) {
        // rom comes before getApplication so the properties are in place when the application is
        // created; the server address then goes into the static HttpConfigure.LEWA_SERVER, which
        // reset puts back.
        rom(true);
        UpdaterApp app = (UpdaterApp) RuntimeEnvironment.getApplication();
        HttpConfigure.LEWA_SERVER = server.url();
        wifi();
        storage();
        battery(100);
        return app;
    }

    /** Undoes what start and the app's check left behind on the host and in static state. */
    public static void reset(String server) {
        // Restores the address saved before start and clears the parsed upgrade info held in a
        // static field; the three deleted files are the app's cached upgrade XML, release notes
        // and post data under APP_DATA.
        HttpConfigure.LEWA_SERVER = server;
        VersionUpgradeParserV2.setUpgradeInfo(null);
        new File(APP_DATA, "upgrade/" + MODEL + "_upgradeinfo_v2.xml").delete();
        new File(APP_DATA, "releasenotes/release.html").delete();
        new File(APP_DATA, "post/fota_data.json").delete();
    }

    /**
     * Read once when the class loads, before any test runs a shell command, so cleanRecovery
     * removes /cache and /cache/recovery only if they were absent then.
     */
    private static final boolean HAD_CACHE = new File("/cache").exists();
    private static final boolean HAD_RECOVERY = new File("/cache/recovery").exists();

    /** Removes what UpdateCommander's shell commands made under /cache on this machine. */
    public static void cleanRecovery() {
        // The command file is always removed; delete does nothing to a directory that still holds
        // other files.
        new File("/cache/recovery/command").delete();
        if (!HAD_RECOVERY) {
            new File("/cache/recovery").delete();
        }
        if (!HAD_CACHE) {
            new File("/cache").delete();
        }
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static void network(int type, boolean up) {
        // NetworkInfo has no public constructor, so the shadow builds one with subtype 0 and with
        // its availability and both states following up.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, up, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // as on a device, the network has its type name
        ReflectionHelpers.setField(info, "mTypeName",
                type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        shadowOf(connectivity()).setNetworkInfo(type, info);
        // Only a network that is up becomes active; a down one never clears the active network,
        // which is why offline sets it to null itself.
        if (up) {
            shadowOf(connectivity()).setActiveNetworkInfo(info);
        }
    }

    public static void wifi() {
        // Both types get an entry, so a lookup of either finds one, and Wi-Fi ends as the active
        // network.
        network(ConnectivityManager.TYPE_MOBILE, false);
        network(ConnectivityManager.TYPE_WIFI, true);
    }

    public static void mobile() {
        network(ConnectivityManager.TYPE_WIFI, false);
        network(ConnectivityManager.TYPE_MOBILE, true);
    }

    public static void offline() {
        network(ConnectivityManager.TYPE_WIFI, false);
        network(ConnectivityManager.TYPE_MOBILE, false);
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    /** The primary storage, mounted and with 1 GiB free. */
    public static File storage() {
        // 262144 free blocks of 4096 bytes each is 1073741824 bytes, every block of the volume.
        return storage(Environment.MEDIA_MOUNTED, 262144);
    }

    /** The primary storage in the given state, with blocks of 4 KiB free. */
    public static File storage(String state, int freeBlocks) {
        // The same state goes both to Environment and to the single primary volume, so either way
        // of asking agrees.
        ShadowEnvironment.setExternalStorageState(state);
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        StorageManager sm = (StorageManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.STORAGE_SERVICE);
        // Clearing first keeps repeated calls, such as the second one in FileListActivityTest's
        // setUp, from piling up volumes; any volume added afterwards sits beside this one.
        shadowOf(sm).resetStorageVolumeList();
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", root, "Internal storage",
                android.os.Process.myUserHandle(), state)
                .setIsPrimary(true).setIsRemovable(false).setIsEmulated(true).build());
        // Every volume has 262144 blocks in total, with freeBlocks as both its free and available
        // count, and the /storage/sdcard0 path reports the same figures.
        ShadowStatFs.registerStats(root, 262144, freeBlocks, freeBlocks);
        ShadowStatFs.registerStats("/storage/sdcard0", 262144, freeBlocks, freeBlocks);
        return root;
    }

    public static void battery(int level) {
        // With a scale of 100 the level reads as a percentage; the broadcast is sticky, so a later
        // registerReceiver with a null receiver still returns it.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }

    /** A zip holding the given entries, name then text, and 200 KiB of system image. */
    public static File zip(File file, String... entries) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in name and text pairs; an odd count leaves the last name without text
            // and fails with ArrayIndexOutOfBoundsException.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
            byte[] image = new byte[200 * 1024];
            // Seeded with the file name's hash, so the same name gives the same bytes on every
            // run; random bytes barely compress, so the zip comes out a little over 200 KiB, which
            // FileListActivityTest sees as 201K.
            new Random(file.getName().hashCode()).nextBytes(image);
            out.putNextEntry(new ZipEntry("system/app.img"));
            out.write(image);
            out.closeEntry();
        }
        return file;
    }

    /** An incremental package for this model in the server's folder, with release notes. */
    public static File otaPackage(File folder, String name, String notes) throws IOException {
        // Notes are written as ota/name.html beside the zip; with null notes the ota folder is
        // still made by zip's mkdirs.
        if (notes != null) {
            new File(folder, "ota").mkdirs();
            Files.write(new File(folder, "ota/" + name + ".html").toPath(),
                    notes.getBytes(StandardCharsets.UTF_8));
        }
        // The package holds the updater script and a build.prop naming MODEL, with the package
        // name as its ro.lewa.version.
        return zip(new File(folder, "ota/" + name + ".zip"),
                SCRIPT, "apply_patch_check(\"/system/build.prop\");\n",
                "system/build.prop", "ro.lewa.device=" + MODEL + "\nro.lewa.version=" + name + "\n");
    }

    /** Runs the main looper, its clock moving with real time, until done holds (20 s at most). */
    public static void waitFor(BooleanSupplier done) {
        // The deadline uses real time, because the looper's clock moves only when idleMainLooper
        // advances it.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round advances the looper clock 50 ms and runs whatever falls due, checks done,
            // then sleeps 20 ms of real time so background threads can post their results.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what is due on the main looper, as after a tap. */
    public static void idle() {
        // Runs what is already due without moving the looper clock forward.
        ShadowLooper.idleMainLooper();
    }

    public static String text(View root, int id) {
        // The view with this id must be a TextView, or the cast fails; a missing id throws
        // NullPointerException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static boolean shown(View root, int id) {
        // Only VISIBLE counts: INVISIBLE and GONE both read as not shown, and the visibility of
        // the view's parents is not considered.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
