/*
 * Receives push messages in an IntentService, turns the operation action they carry into
 * notification text from string resources, and posts a notification that opens SplashActivity with
 * the original action and message as extras. onHandleIntent parses the message JSON and takes its
 * text from getMsgNotification, or a fixed text for the delayOperationPush action. It drops
 * unknown and empty texts and then calls sendNotification.
 */
package com.zenvobex.android.genericpassenger.pushNotification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.activity.SplashActivity;
import com.zenvobex.android.genericpassenger.global.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

public class GcmIntentService extends IntentService {

    private NotificationManager mNotificationManager;
    private int NOTIFICATION_ID = 1234;

    public GcmIntentService() {
        // The name given to IntentService labels its worker thread, where onHandleIntent runs one
        // intent at a time.
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        Log.d("PUSH INTENT SERVICE >>", "Message >>>" + extras);

        String msgNotification = "";

        try {
            String message = extras.getString("message");
            String action = extras.getString("action");
            if (extras != null && message != null && action != null) {
                // Throws JSONException if message is not valid JSON; the catch below absorbs it
                // and no notification is posted.
                JSONObject jsonGeneric = new JSONObject(message);

                Log.d("PUSH MESSAGE >>>", " >>>>>> " + message);

                if(action.equals("pushOperationMessage")) {
                    // The value under message is parsed again as JSON and its action is read; e.g.
                    // a message of {"message":"{\"action\":\"driver/CancelTrip\"}"} yields the
                    // trip_canceled text.
                    String actionSocket = new JSONObject(jsonGeneric.getString("message")).getString("action");
                    msgNotification = getMsgNotification(actionSocket);
                }
                else if(action.equals("delayOperationPush"))
                    msgNotification = "Hay un viaje programado, se le enviara un taxi";

                if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                    // Only GCM messages with a known, non-empty notification text are shown.
                    if ("gcm".equals(messageType) && !msgNotification.equals("invalid_action") && !msgNotification.equals(""))
                        sendNotification(msgNotification, action, message);
                }
            }
        } catch (Exception e) {
            // A parsing or notification failure is only printed here, so the wake-lock release
            // that follows still runs.
            e.printStackTrace();
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    // Put the msg in a notification and post it.
    private void sendNotification(String notificationText, String action, String message) {
        // The manager is fetched again on each post and kept in the field.
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intentPush = new Intent(this, SplashActivity.class);
        intentPush.putExtra("action", action);
        intentPush.putExtra("message", message);
        if (action.equals("delayOperationPush"))
            intentPush.putExtra("programmedTrip", true);
        // If SplashActivity is already in the task, activities above it are cleared and it
        // receives this intent instead of a new instance being created.
        intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so tapping any posted notification delivers the latest action and message.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intentPush, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_gcm)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setContentText(notificationText)
                .setContentIntent(contentIntent)
                .setTicker(getResources().getString(R.string.app_name))
                .build();

        // The fixed NOTIFICATION_ID makes each new notification replace the earlier one from this
        // service instead of stacking.
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Maps a socket action to notification text, giving driver/ and company/ variants of the same
     * event the same text. Ring events return an empty string and unknown actions return
     * invalid_action, and onHandleIntent posts nothing for either.
     */
    public String getMsgNotification(String actionSocket) {
        String message;
        switch (actionSocket) {
            case "driver/AcceptTrip":
                // Texts for accept, hold and in-transaction events are resolved through
                // Utils.getStringWithDriverType with the application context, while the others are
                // plain string resources.
                message = Utils.getStringWithDriverType(R.string.notification_message_2015, getApplicationContext());
                break;
            case "company/HoldingUser":
                message = Utils.getStringWithDriverType(R.string.notification_message_2019, getApplicationContext());
                break;
            case "driver/HoldingUser":
                message = Utils.getStringWithDriverType(R.string.notification_message_2019, getApplicationContext());
                break;
            case "driver/RingUser":
                // Ring events show no notification
                message = "";
                break;
            case "company/RingUser":
                message = "";
                break;
            case "driver/InTransactionTrip":
                message = Utils.getStringWithDriverType(R.string.notification_message_2017, getApplicationContext());
                break;
            case "company/InTransactionTrip":
                message = Utils.getStringWithDriverType(R.string.notification_message_2017, getApplicationContext());
                break;
            case "company/SetAmount":
                message = getResources().getString(R.string.confirm_amount);
                break;
            case "driver/SetAmount":
                message = getResources().getString(R.string.confirm_amount);
                break;
            case "driver/CancelTrip":
                message = getResources().getString(R.string.trip_canceled);
                break;
            case "company/CancelTrip":
                message = getResources().getString(R.string.trip_canceled);
                break;
            case "driver/FinishTrip":
                message = getResources().getString(R.string.trip_finished);
                break;
            case "company/FinishTrip":
                message = getResources().getString(R.string.trip_finished);
                break;
            default:
                message = "invalid_action";
                break;
        }
        return message;
    }
}
