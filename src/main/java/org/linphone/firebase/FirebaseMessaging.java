/*
 * Turns each incoming Firebase data message into a system notification. onMessageReceived reads
 * the message's data map, logs it twice, and passes its "title" and "body" entries to
 * callNotification. callNotification builds a notification that opens LinphoneLauncherActivity and
 * posts it under a random id from 1 to 49. Because ids can repeat, a new message may replace an
 * earlier notification that drew the same id.
 */
package org.linphone.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.R;

public class FirebaseMessaging extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only the data payload is read, so a message without a "title" or "body" key passes null
        // for that text.
        Map<String, String> notification = remoteMessage.getData();
        Log.d("firebasemsg", new JSONObject(notification).toString());
        Log.d("firebasemsg1", notification.toString());

        callNotification(notification.get("title"), notification.get("body"));
    }

    /**
     * Returns a value from min inclusive to max exclusive, so getRandInt(1, 50) gives 1..49. max
     * must exceed min, or nextInt throws IllegalArgumentException.
     */
    public int getRandInt(int min, int max) {
        Random r = new Random();
        return r.nextInt(max - min) + min;
    }

    private void callNotification(String messageTitle, String messageBody) {

        // The same number is the PendingIntent request code and the notification id, so two
        // messages that draw the same value share both.
        int not_id = getRandInt(1, 50);
        Intent intent = new Intent(this, LinphoneLauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the intent fire once, and CLEAR_TOP drops any activities above an
        // existing launcher instance when the user taps.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, not_id, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder notificationBuilder;
        // The two builders differ only in that Jelly Bean and later add BigTextStyle, so a long
        // body can be expanded instead of cut to one line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(messageTitle)
                    .setLargeIcon(icon)
                    .setContentText(messageBody)

                    .setColor(Color.parseColor("#4590d2"))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                    .setContentIntent(pendingIntent);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(icon)

                    .setContentTitle(messageTitle)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setColor(Color.parseColor("#4590d2"))
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
        }


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(not_id, notificationBuilder.build());
    }

}
