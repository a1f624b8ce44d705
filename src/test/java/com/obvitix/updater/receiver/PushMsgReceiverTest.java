/*
 * Checks PushMsgReceiver. A push addressed to com.obvitix.updater shows notification 3 with the
 * message's title and text. The receiver also records the version in a file, so a repeat push of
 * the same version shows nothing. The file is deleted before and after the test so that earlier
 * runs cannot suppress the first notification.
 */
package com.obvitix.updater.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obvitix.updater.post.ServerApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMsgReceiverTest {
    private static final File RECEIVED = new File(PushMsgReceiver.OTA_PUSH_NOTIFICATION_DIR,
            PushMsgReceiver.OTA_RECEIVE_PUSH_VERSION_FILE_NAME);

    @After
    public void deleteReceived() {
        RECEIVED.delete();
    }

    @Test
    public void pushOfAVersionIsNotifiedOnce() throws Exception {
        // A leftover file would already mark 14.01.10 as received and suppress the notification
        // being tested.
        RECEIVED.delete();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent push = new Intent(PushMsgReceiver.ACTION_PUSH_MESSAGE)
                .putExtra(PushMsgReceiver.EXTRAS_KEY_APPLICATION_ID, "com.obvitix.updater")
                .putExtra(PushMsgReceiver.EXTRAS_KEY_APPLICATION_MESSAGE_TITLE, "New ROM")
                .putExtra(PushMsgReceiver.EXTRAS_KEY_APPLICATION_MESSAGE, "Update ready 14.01.10");

        ServerApp.broadcast(push);

        Notification pushed = shadowOf(nm).getNotification(3);
        assertEquals("New ROM", pushed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Update ready 14.01.10", pushed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The version is taken from the end of the message text and stored with a trailing ";".
        assertEquals("14.01.10;", new String(Files.readAllBytes(RECEIVED.toPath()), StandardCharsets.UTF_8));
        // Cancelling everything first means any notification counted after the repeat push must be
        // a new one.
        nm.cancelAll();
        ServerApp.broadcast(push);
        assertEquals(0, shadowOf(nm).size());
    }
}
