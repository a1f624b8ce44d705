/*
 * Runs the app once from start to finish outside the normal suite and reports what it did. It
 * writes a sample package, starts the server over it, wires the phone and app to it with
 * Device.start, and opens the launcher screen. Once the check has ended, it prints each request
 * the server logged, then every visible text, and renders the window to a PNG. The try/finally
 * stops the server and restores the saved server setting even when a step fails, so a failed run
 * leaves no server or changed setting behind.
 */
package com.obvitix.updater;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvitix.updater.configure.HttpConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.AccountServices;
import stubs.UpdateServer;

/**
 * The start command (README): runs the app the way the host does. Under Robolectric it starts the
 * update-server stand-in on a free loopback port over sample packages it makes in
 * target/start/packages, gives the phone its ROM, Wi-Fi, storage, battery and the account
 * service, points the app's setting at the server, launches UpdaterActivity, lets it check for
 * the update, prints the texts on screen and writes target/start/screen.png.
 *
 *   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 *
 * Its name matches none of surefire's test patterns, so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = AccountServices.SystemServiceApp.class, qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // A relative path resolves against the working directory, and nothing here deletes the
        // files, so the package and screenshot stay there after the run.
        File run = new File("target/start");
        File packages = new File(run, "packages");
        Device.otaPackage(packages, "LeWa_OS_15.02.01", "<p>Faster start, new camera.</p>");
        // Saved before Device.start changes the setting, so the finally block can put it back.
        String server0 = HttpConfigure.LEWA_SERVER;
        UpdateServer server = new UpdateServer(packages, 0).start();
        try {
            Device.start(server);
            System.out.println("update server at " + server.url() + " over " + packages);
            UpdaterActivity screen = Robolectric.buildActivity(UpdaterActivity.class).setup().get();
            View root = screen.getWindow().getDecorView();
            // Either button means the automatic check has ended, so the printed requests and texts
            // reflect its result.
            Device.waitFor(() -> Device.shown(root, R.id.btn_share)
                    || Device.shown(root, R.id.btn_download_ota));
            for (UpdateServer.Request r : server.received()) {
                System.out.println("server got: " + r);
            }
            System.out.println("on screen:");
            print(root);
            // The bitmap takes the decor view's laid-out size, which follows the
            // w360dp-h640dp-xhdpi qualifiers; at xhdpi's density of 2, that is 720 by 1280 pixels.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Drawing produces real pixels only because the class runs in native graphics mode.
            root.draw(new Canvas(shot));
            File png = new File(run, "screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so Android ignores the quality value of 100.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
            Device.reset(server0);
        }
    }

    /**
     * Walks the view tree depth first and prints each non-empty TextView, including button labels,
     * on one line with its line breaks turned into spaces. A view that is not shown ends the walk
     * for its whole subtree, since none of its children can be shown either.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
