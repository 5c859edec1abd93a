/*
 * Posts the before-rest notification, with the alarm sound, a big-text body from resources and a
 * tap action that opens MainActivity, then sends ACTION_BEFORE_REST as a local broadcast to
 * listeners inside the app.
 */
package cl.torvono.smartime.reciever;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import cl.torvono.smartime.Constants;
import cl.torvono.smartime.R;
import cl.torvono.smartime.activity.MainActivity;

public class BeforeRestReciever extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("se activo la alarma");
        Intent repeating_intent = new Intent(context,MainActivity.class);
        repeating_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT reuses a PendingIntent already made with the same request code and
        // intent, replacing its extras instead of creating a second one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, MainActivity.beforeRestAlarmCode, repeating_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle("SmarTime")
                .setSound(uri)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.before_rest_notification)))
                .setAutoCancel(true);
        Notification mNotification = builder.build();
        // Shares id 100 with AfterRestReciever, so posting here replaces that notification if it
        // is still shown.
        notificationManager.notify(100, mNotification);

        Intent localIntent = new Intent(Constants.ACTION_BEFORE_REST);
        // Only receivers registered with LocalBroadcastManager in this app process get this
        // broadcast.
        LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }
}
