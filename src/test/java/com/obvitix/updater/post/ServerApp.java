/*
 * Points the app at a local UpdateServer by swapping the static HttpConfigure.LEWA_SERVER, and
 * resets the FotaQuene singleton between tests. Call start before a test's broadcasts and stop
 * after it. The idle helpers wait by posting a latch behind work already queued. await polls the
 * server's log of requests until enough have arrived.
 */
package com.obvitix.updater.post;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.obvitix.updater.configure.HttpConfigure;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import stubs.UpdateServer;

/** Starts the app against the update-server stand-in, sends broadcasts and waits on what they start. */
public final class ServerApp {
    /**
     * cached reads this file and dropQueue deletes it, so every test starts with no queued
     * reports.
     */
    private static final File CACHE = new File(FotaDataCeche.CECHE_FILE_NAME);
    /**
     * Captured once when the class loads, before any start changes it, so stop can put the
     * original value back.
     */
    private static final String DEFAULT_SERVER = HttpConfigure.LEWA_SERVER;

    private ServerApp() {
    }

    /**
     * LEWA_SERVER points at server and the app starts; the queue an earlier app made is dropped,
     * so the first report makes it, as one sent the moment the process starts does.
     */
    public static Application start(UpdateServer server) throws Exception {
        HttpConfigure.LEWA_SERVER = server.url();
        Application app = RuntimeEnvironment.getApplication();
        dropQueue();
        return app;
    }

    /** Undoes start: the queue's thread ends, its file goes, LEWA_SERVER is as it was. */
    public static void stop(UpdateServer server) throws Exception {
        dropQueue();
        server.stop();
        HttpConfigure.LEWA_SERVER = DEFAULT_SERVER;
    }

    private static void dropQueue() throws Exception {
        // The singleton field is private, so reflection reads it and clears it. After that, the
        // queue bound to an earlier test can no longer be returned.
        Field instance = FotaQuene.class.getDeclaredField("instance");
        instance.setAccessible(true);
        FotaQuene queue = (FotaQuene) instance.get(null);
        if (queue != null) {
            // Quitting the looper ends the thread's loop. join then waits up to 20 s, so the
            // thread is no longer writing the cache file when it is deleted below. join returns on
            // timeout without throwing.
            queue.getHandler().getLooper().quit();
            queue.mThread.join(20000);
            instance.set(null, null);
        }
        CACHE.delete();
    }

    /** Sends intent and runs what it posts to the main looper. */
    public static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Returns once the AsyncTasks started so far have run. */
    public static void idleTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this countDown runs
        // only after the tasks submitted before it. After 20 s, await returns anyway without
        // failing.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(20, TimeUnit.SECONDS);
    }

    /** Returns once the queue's thread has handled what it holds now and what that queues. */
    public static void idle() throws InterruptedException {
        // Each round's latch runs after the messages already queued. Work those messages post
        // lands behind the latch, so the next round waits for that too. Three rounds cover the
        // current messages plus two levels of follow-up.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            FotaQuene.getInstance(RuntimeEnvironment.getApplication()).getHandler().post(done::countDown);
            done.await(20, TimeUnit.SECONDS);
        }
    }

    /** The reports queued in the file, as its JSON text; "" without the file. */
    public static String cached() throws Exception {
        // Read as UTF-8. A missing file gives "", so contains checks on it are simply false.
        return CACHE.exists() ? new String(Files.readAllBytes(CACHE.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The requests under pathPrefix whose body holds each of bodyParts. */
    public static List<UpdateServer.Request> received(UpdateServer server, String pathPrefix,
            String... bodyParts) {
        List<UpdateServer.Request> got = new ArrayList<UpdateServer.Request>();
        for (UpdateServer.Request r : server.received()) {
            // A request matches when its path starts with pathPrefix and every part appears
            // somewhere in its body. With no bodyParts, every request under the prefix matches.
            if (r.path.startsWith(pathPrefix) && Arrays.stream(bodyParts).allMatch(r.body::contains)) {
                got.add(r);
            }
        }
        return got;
    }

    /**
     * The first n requests under pathPrefix whose body holds each of bodyParts (a test's own
     * reports, not those that an earlier test's threads still send), waiting up to 20 s for them.
     */
    public static List<UpdateServer.Request> await(UpdateServer server, String pathPrefix, int n,
            String... bodyParts) throws InterruptedException {
        // 200 tries 100 ms apart make the 20 s limit. The returned list holds every match, which
        // can be more than n.
        for (int i = 0; i < 200; i++) {
            List<UpdateServer.Request> got = received(server, pathPrefix, bodyParts);
            if (got.size() >= n) {
                return got;
            }
            Thread.sleep(100);
        }
        // fail throws an AssertionError, so the return null after it is never reached.
        fail("the server got no " + n + " requests under " + pathPrefix + ": " + server.received());
        return null;
    }
}
