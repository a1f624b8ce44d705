/*
 * Shows a push message as a notification, once per pushed version. A message passes only if the
 * notify switch is on, the application id matches, the title is not empty and the text is longer
 * than eight characters. The last eight characters of the text identify the version.
 * decisionPushVersion compares them with the text of a stored file, and a version not yet seen is
 * written to that file before the notification is posted.
 */
package com.obvitix.updater.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obvitix.updater.R;
import com.obvitix.updater.UpdaterActivity;
import com.obvitix.updater.utils.FileManager;
import com.obvitix.updater.utils.PreferencesHelper;
import com.obvitix.updater.utils.StreamTools;

import java.io.File;

public class PushMsgReceiver extends BroadcastReceiver
{
  /**
   * Preference key for showing push notifications. A missing value reads as true, so pushes are
   * shown by default.
   */
  public static final String KEY_NOTIFY_SWITCH = "notifyswitch";
  public static final String APPLICATION_ID = "com.obvitix.updater";
  public static final String EXTRAS_KEY_APPLICATION_ID = "lewaApplicationId";
  public static final String EXTRAS_KEY_APPLICATION_MESSAGE = "lewaApplicationMessage";
  public static final String EXTRAS_KEY_APPLICATION_MESSAGE_TITLE = "lewaApplicationMessageTitle";
  public static final String ACTION_PUSH_MESSAGE = "com.obvitix.pond.push";
  public static final String TAG = "PushMsgReceiver";
  /**
   * Directory and file that remember the last pushed version text, read by decisionPushVersion.
   */
  public static final String OTA_PUSH_NOTIFICATION_DIR = "/data/data/com.obvitix.updater/push";
  public static final String OTA_RECEIVE_PUSH_VERSION_FILE_NAME = "receiveversion.txt";
  private NotificationManager notificationManager;
  private PreferencesHelper ph;

  public void onReceive(Context context, Intent intent)
  {
    if ((ACTION_PUSH_MESSAGE.equals(intent.getAction())))
    {
      notificationManager = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
      Bundle extras = intent.getExtras();
      String title = extras.getString(EXTRAS_KEY_APPLICATION_MESSAGE_TITLE);
      String msg = extras.getString(EXTRAS_KEY_APPLICATION_MESSAGE);
      String appid = extras.getString(EXTRAS_KEY_APPLICATION_ID);
      ph = new PreferencesHelper(context, "ph_menu");
      boolean notifySwitch = ph.getBooleanValue(KEY_NOTIFY_SWITCH, true);
      if (!notifySwitch) {
          return;
      }
      // A message of exactly eight characters is also rejected, so at least one character of text
      // always comes before the version part.
      if ((!APPLICATION_ID.equals(appid)) || (null == title)
              || (title.length() <= 0) || (null == msg)
              || (msg.length() <= 8)) {
          return;
        }
      // the last 8 characters of the message carry the pushed version
      String verdesc = msg.substring(msg.length() - 8, msg.length());
      boolean alreadyPush = decisionPushVersion(verdesc);
      Log.v(TAG, new StringBuilder().append("Push msg already received : ").append(alreadyPush ? "YES" : "NO").toString());
      if (!alreadyPush) {
          Log.v(TAG, new StringBuilder().append("Received msg : ").append(msg).toString());
          File file = FileManager.newFile(OTA_PUSH_NOTIFICATION_DIR, OTA_RECEIVE_PUSH_VERSION_FILE_NAME);
          try {
              // A failed write is only logged. The notification is still shown, and the same
              // version can be shown again later.
              StreamTools.writeDataToFile(verdesc, file);
          } catch (Exception e) {
              e.printStackTrace();
          }
          Notification notification = new Notification(R.drawable.ic_notification_push, title, System.currentTimeMillis());
          notification.defaults = Notification.DEFAULT_SOUND;
          notification.flags = (notification.flags | Notification.FLAG_AUTO_CANCEL);
          Intent succIntent = new Intent(context, UpdaterActivity.class);
          succIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          PendingIntent contentIntent = PendingIntent.getActivity(context, 0, succIntent, 0);
          notification.setLatestEventInfo(context, title, msg, contentIntent);
          // The notification id 3 is fixed, so a newer push replaces the previous one in the
          // shade.
          notificationManager.notify(3, notification);
        }
    }
  }

  /**
   * Returns true when the stored text contains the version anywhere. A missing file or a read
   * error returns false, so the message is treated as new.
   */
  public static boolean decisionPushVersion(String version)
  {
    boolean rtn = false;
    File versionFile = new File(OTA_PUSH_NOTIFICATION_DIR, OTA_RECEIVE_PUSH_VERSION_FILE_NAME);
    if ((null != versionFile) && (versionFile.exists()))
    {
      String str;
      try
      {
              str = StreamTools.readFileToStr(versionFile);
      } catch (Exception e){
          e.printStackTrace();
          return rtn;
      }
      rtn = str.indexOf(version) != -1;
      return rtn;
    }
    return false;
  }
}
