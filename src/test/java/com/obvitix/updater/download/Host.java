package com.obvitix.updater.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.obvitix.updater.configure.HttpConfigure;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.UpdateServer;

/** The device the download tests run on: ROM, network, storage and the update server. */
public final class Host {
    private Host() {
    }

    /** Starts the app on a ROM with internal storage, on Wi-Fi, with storage mounted. */
    public static Application start(UpdateServer server) {
        ShadowSystemProperties.override("ro.lewa.storage.internal", "/sdcard");
        Application app = RuntimeEnvironment.getApplication();
        HttpConfigure.LEWA_SERVER = server.url();
        network(ConnectivityManager.TYPE_MOBILE, false);
        network(ConnectivityManager.TYPE_WIFI, true);
        storage(Environment.MEDIA_MOUNTED, 262144);
        return app;
    }

    /** Sets a network up or down; the last one up is the active one, none when all are down. */
    public static void network(int type, boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, up,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(type, info);
        if (up) {
            shadowOf(cm).setActiveNetworkInfo(info);
        } else if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().getType() == type) {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    /** The internal storage volume in the given state, with blocks of 4 KiB free. */
    public static File storage(String state, int freeBlocks) {
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        StorageManager sm = (StorageManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).resetStorageVolumeList();
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", root, "Internal",
                android.os.Process.myUserHandle(), state).setIsPrimary(true).build());
        ShadowStatFs.registerStats("/storage/sdcard0", 262144, freeBlocks, freeBlocks);
        return root;
    }

    /** A package of size random bytes at <folder>/ota/<name>.zip. */
    public static byte[] otaPackage(File folder, String name, int size) throws IOException {
        byte[] body = new byte[size];
        new Random(size).nextBytes(body);
        new File(folder, "ota").mkdirs();
        Files.write(new File(folder, "ota/" + name + ".zip").toPath(), body);
        return body;
    }

    /** Runs the main looper until done holds (10 s at most). */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
