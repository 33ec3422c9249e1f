/*
 * Turns incoming Firebase data messages into one system notification that opens LandingActivity.
 * onMessageReceived reads id, type, name, text, contact and categoryId from the data map and
 * builds the body text by type. It passes id, type, name, category and clip id to LandingActivity
 * as extras, where the type selects the screen to open. A notification is shown only when the
 * sender id differs from the stored user id and a username and password are stored. Every
 * notification uses the same notification id and pending-intent request code, so the newest
 * replaces the one before it.
 */
package com.velralio.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.landing.activities.LandingActivity;

import java.util.Map;

public class FCMService extends FirebaseMessagingService {

    /**
     * Fixed notification id: each notify call with it replaces the notification currently shown
     * under this id rather than stacking a new one.
     */
    private static final int NOTIFY_NEW_PING = 198265;

    public void onMessageReceived(RemoteMessage message) {
        final Map<String, String> data = message.getData();
        // Messages with an empty data map, and data without a type key, are ignored.
        if (data != null && data.size() > 0) {
            if ((data.containsKey("type"))) {
                // contactId stays 0 when id is missing; a non-numeric id makes Long.parseLong
                // throw NumberFormatException out of this method.
                long contactId = 0;
                String id = data.get("id");
                if (id != null) {
                    contactId = Long.parseLong(id);
                }

                final String type = data.get("type");
                String name = data.get("name");
                String bodyText = data.get("text");
                String contactName = data.get("contact");

                String categoryIdStr = data.get("categoryId");
                // categoryId defaults to 0 when absent and is passed on as the category.id extra.
                int categoryId = 0;
                if (categoryIdStr != null) {
                    categoryId = Integer.parseInt(categoryIdStr);
                }

                // Senders may use either contact or contactName; contactName is used only when
                // contact is null or empty.
                if(TextUtils.isEmpty(contactName)) {
                    contactName = data.get("contactName");
                }

                // Builds the body from the sender name plus a localized string; the ov_ types keep
                // the raw text value, and any unknown type gets an empty body. For example, type
                // tx_msg with name A and text hi gives "A: hi".
                switch (type) {
                    case "sm_live":
                        bodyText = name + ": " + getString(R.string.sm_live);
                        break;
                    case "sm_clip":
                        bodyText = name + ": " + getString(R.string.sm_clip);
                        break;
                    case "sm_film":
                        bodyText = name + ": " + getString(R.string.sm_film);
                        break;
                    case "sm_cur":
                        bodyText = name + ": " + getString(R.string.sm_cur);
                        break;
                    case "tx_msg":
                        bodyText = name + ": " + bodyText;
                        break;
                    case "cn_msg":
                        bodyText = name + " " + getString(R.string.cn_msg) + ": " + contactName;
                        break;
                    case "md_msg":
                        bodyText = name + ": " + getString(R.string.md_msg);
                        break;
                    case "sg_msg":
                        // The sg_msg resource is a format string that takes the contact name first
                        // and the sender name second.
                        bodyText = String.format(getString(R.string.sg_msg), contactName, name);
                        break;
                    case "ov_prf":
                        break;
                    case "ov_st":
                        break;
                    case "ov_cc":
                        break;
                    case "ov_csrch":
                        break;
                    case "fw_msg":
                        bodyText = getString(R.string.fw_msg) + " ( " + name + " ) ";
                        break;
                    case "ov_cm":
                        break;
                    default:
                        bodyText = "";
                        break;
                }

                // clipId stays 0 unless the message carries clipId; LandingActivity reads it for
                // sm_live to open that clip.
                long clipId = 0;

                if (data.containsKey("clipId")) {
                    String clipIdStr = data.get("clipId");
                    clipId = Long.parseLong(clipIdStr);
                }


                // if User is logged in & a contact Id of ping message is not equal to User Id, then show notification.
                if (contactId != UserPreferences.getInstance().getUserId()) {
                    String username = UserPreferences.getInstance().getUserName();
                    String password = UserPreferences.getInstance().getPassword();
                    // Empty stored credentials mean no user is logged in, so nothing is shown.
                    if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        Intent notificationIntent = new Intent(this, LandingActivity.class);
                        // NEW_TASK together with CLEAR_TASK starts LandingActivity in a fresh
                        // task, so its onCreate runs and routes from these extras.
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        notificationIntent.putExtra("contact.id", contactId);
                        notificationIntent.putExtra("fcm.type", type);
                        notificationIntent.putExtra("contact.name", name);
                        notificationIntent.putExtra("category.id", categoryId);
                        notificationIntent.putExtra("clipId", clipId);
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all
                        // notifications and overwrites its extras with those of the latest
                        // message.
                        PendingIntent intent = PendingIntent.getActivity(this, 0,
                                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        int drawable = R.drawable.ic_notification;
                        // Before Lollipop the launcher icon is used as the small icon instead of
                        // the notification drawable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            drawable = R.mipmap.ic_launcher;
                        }

                        int color = ContextCompat.getColor(this, R.color.app_color);

                        // setOnlyAlertOnce keeps an update to a notification that is still showing
                        // silent; otherwise DEFAULT_ALL plays the default sound, vibration and
                        // lights.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                                .setOnlyAlertOnce(true)
                                .setColor(color)
                                .setSmallIcon(drawable)
                                .setDefaults(NotificationCompat.DEFAULT_ALL)
                                .setContentTitle(getResources().getString(R.string.app_name))
                                .setWhen(System.currentTimeMillis())
                                .setTicker(bodyText)
                                .setAutoCancel(true)
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(bodyText))
                                .setContentText(bodyText);

                        builder.setContentIntent(intent);
                        notificationManager.notify(NOTIFY_NEW_PING, builder.build());
                    }
                }
            }
        }
    }
}
