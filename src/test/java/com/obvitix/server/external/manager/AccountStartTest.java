/*
 * Checks that when the app starts with the account service available, the update check's URL
 * parameters carry that service's PUID as "puid". One test has the service registered as a system
 * service and the other reaches it by binding. The class loads the application lazily, so the
 * first RuntimeEnvironment.getApplication call inside a test is what creates the app, which lets
 * the bound case start its watchdog before the start begins.
 */
package com.obvitix.server.external.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvitix.updater.configure.HttpConfigure;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.AccountServices;

/** The app's start and its update check's puid, with the account service. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountStartTest {

    @After
    public void forget() {
        // Runs after every test so the manager state AccountServices holds does not carry into the
        // next test's application.
        AccountServices.forgetManager();
    }

    private static String puid() {
        // Reads the puid entry of the parameter map HttpConfigure builds for the application;
        // because loading is lazy, this call also creates the application if nothing has yet.
        return HttpConfigure.getUrlParms(RuntimeEnvironment.getApplication()).get("puid");
    }

    @Test
    @Config(application = AccountServices.SystemServiceApp.class)
    public void startWithTheSystemServiceSendsItsPuid() {
        AccountServices.SystemServiceApp app =
                (AccountServices.SystemServiceApp) RuntimeEnvironment.getApplication();
        // The expected value is the service's own PUID written as a decimal string, the same form
        // the map holds.
        assertEquals(String.valueOf(app.service.getPUIDL(null)), puid());
    }

    @Test
    @Config(application = AccountServices.BoundServiceApp.class)
    public void startBoundToTheServiceSendsItsPuid() {
        // after 20 s the main thread is interrupted until the test ends, so that a start waiting
        // for a bind it blocks itself fails here rather than hanging
        final Thread test = Thread.currentThread();
        Thread watchdog = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(20000);
                    while (true) {
                        test.interrupt();
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        // Started before getApplication, since creating the application is the step that may
        // block.
        watchdog.start();
        long start = System.currentTimeMillis();
        AccountServices.SystemServiceApp app =
                (AccountServices.SystemServiceApp) RuntimeEnvironment.getApplication();
        String puid = puid();
        long took = System.currentTimeMillis() - start;
        // Stops the watchdog and waits until it has ended, then clears this thread's interrupt
        // flag, which the watchdog may already have set, so the flag cannot break later waits in
        // this test or in the runner.
        watchdog.interrupt();
        while (watchdog.isAlive()) Thread.yield();
        Thread.interrupted();
        // Checked only after the cleanup, so a slow start still leaves no watchdog running.
        assertTrue("the start waited " + took + " ms", took < 20000);
        assertEquals(String.valueOf(app.service.getPUIDL(null)), puid);
    }
}
