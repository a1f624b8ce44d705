/*
 * Checks that starting the application reads the ROM properties into SystemConfigure and picks the
 * server from them. The class loads the application lazily, so the property overrides made first
 * are already in place when getApplication creates the app and its startup code runs. The server
 * setting is a static field that outlives the test, so the After method puts back the value read
 * when the test object was built.
 */
package com.obvitix.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obvitix.updater.configure.HttpConfigure;
import com.obvitix.updater.configure.SystemConfigure;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdaterAppTest {
    private final String server = HttpConfigure.LEWA_SERVER;

    @After
    public void restoreServer() {
        HttpConfigure.LEWA_SERVER = server;
    }

    @Test
    public void startConfiguresRomAndServerFromTheProperties() {
        // These overrides must come before the application is first requested below, or startup
        // would read the defaults.
        ShadowSystemProperties.override("ro.lewa.device", "X1");
        ShadowSystemProperties.override("ro.lewa.version", "LeWa_OS_15.01.01");
        ShadowSystemProperties.override("ro.lewa.storage.internal", "/sdcard");
        ShadowSystemProperties.override("ro.lewa.yunwa", "true");

        UpdaterApp app = (UpdaterApp) RuntimeEnvironment.getApplication();

        // getInstance must return the very object Robolectric created.
        assertSame(app, UpdaterApp.getInstance());
        assertEquals("X1", SystemConfigure.romMeta.getModelType());
        assertEquals("LeWa_OS_15.01.01", SystemConfigure.romMeta.getCurrentVersion());
        assertTrue(SystemConfigure.supportSdcardInternal);
        // With the yunwa property set to "true", startup switches the server setting to
        // YUWA_SERVER.
        assertEquals(HttpConfigure.YUWA_SERVER, HttpConfigure.LEWA_SERVER);
    }
}
