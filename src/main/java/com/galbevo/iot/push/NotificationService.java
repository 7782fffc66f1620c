/*
 * Shows the app's connection status and alert notifications from a started service that other code
 * reaches through the static sendNotification helpers. Each helper packs an event code, a title
 * and a message into an Intent and starts the service, and onStartCommand routes the message by
 * event. EVENT_ALERT_MSG becomes a separate notification on the alert channel that clears when
 * tapped and comes with a vibration. Any other event replaces the single ongoing notification,
 * which keeps the service in the foreground. On Android O and later, onCreate creates both
 * channels before anything is posted, and nmId and isForeground carry state from one start command
 * to the next.
 */
package com.galbevo.iot.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.galbevo.iot.R;
import com.galbevo.iot.ux.MainActivity;

public class NotificationService extends Service {

    private static final String TAG = "NotificationService";

    /**
     * Extra keys read back by onStartCommand; a missing event extra reads as 0, which is handled
     * like any state event.
     */
    public static final String KEY_EVENT = "event";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "msg";

    /**
     * Event codes count up from 1001, so EVENT_ALERT_MSG is 1005; only that value becomes an
     * alert, and the four connection events all update the ongoing notification.
     */
    public static final int EVENT_PUSH_CONNECTING = 1001;
    public static final int EVENT_PUSH_CONNECTED = EVENT_PUSH_CONNECTING + 1;
    public static final int EVENT_PUSH_DISCONNECTED = EVENT_PUSH_CONNECTING + 2;
    public static final int EVENT_PUSH_CONNECT_FAILED = EVENT_PUSH_CONNECTING + 3;

    public static final int EVENT_ALERT_MSG = EVENT_PUSH_CONNECTING + 4;

    private Vibrator vibrator;
    private NotificationManager nm;

    /**
     * Uses the app's label as the title. On O and later, startForegroundService obliges the
     * service to call startForeground promptly, which onStartCommand always does.
     */
    public static void sendNotification(Context context, int event, String msg) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra(KEY_EVENT, event);
        intent.putExtra(KEY_TITLE, context.getString(context.getApplicationInfo().labelRes));
        intent.putExtra(KEY_MESSAGE, msg);
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Same as the three-argument form but with a caller-supplied title; a null or empty title is
     * replaced by the app label in onStartCommand.
     */
    public static void sendNotification(Context context, int event, String title, String msg) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra(KEY_EVENT, event);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_MESSAGE, msg);
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public NotificationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from O onward; both use high importance, the state channel named
        // after the app and the alert channel with a fixed name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_STATE, getString(getApplicationInfo().labelRes), NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);

            channel = new NotificationChannel(CHANNEL_ALERT, "设备报警", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int event = intent.getIntExtra(KEY_EVENT, 0);

        String title = intent.getStringExtra(KEY_TITLE);
        String msg = intent.getStringExtra(KEY_MESSAGE);

        if (TextUtils.isEmpty(title)) {
            title = getString(getApplicationInfo().labelRes);
        }

        // A null or empty message posts nothing here, but the foreground check below still runs.
        if(!TextUtils.isEmpty(msg)) {
            if(event == EVENT_ALERT_MSG) {
                sendNotificationInternal(title, msg);
            } else {
                sendOngoingNotification(title, msg);
            }
        }
        // A start by startForegroundService must reach startForeground, so an alert or an empty
        // message before any state event puts up the ongoing notification with the label alone.
        if (!isForeground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sendOngoingNotification(getString(getApplicationInfo().labelRes), null);
        }
        // Sticky mode, so the system may recreate the service after killing its process.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private final String CHANNEL_ALERT = "alert";
    private final String CHANNEL_STATE = "state";
    /**
     * Alert ids start at 2 and grow by one per alert, so alerts stack instead of replacing each
     * other and never take id 1, which the ongoing notification uses.
     */
    private int nmId = 2;
    /**
     * Becomes true after the first startForeground call and stays true for the life of this
     * service instance.
     */
    private boolean isForeground = false;
    private void sendNotificationInternal(String title, String msg) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Both builders use request code 0 and an identical Intent, so they share one
        // PendingIntent that opens MainActivity and clears any activities stacked above it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Notification.Builder builder = new Notification.Builder(this)
                .setAutoCancel(true)
                .setTicker(title)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(msg)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ALERT);
        }
        Notification notification = builder.build();
        nm.notify(nmId++, notification);

        // Vibrates for 500 ms on top of the default vibration requested by DEFAULT_ALL.
        vibrator.vibrate(500);
    }

    private void sendOngoingNotification(String title, String msg) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Notification.Builder builder = new Notification.Builder(this)
                .setAutoCancel(true)
                .setTicker(title)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(msg)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_STATE);
        }
        Notification notification = builder.build();
        // Assigning rather than or-ing drops the auto-cancel flag set on the builder, so tapping
        // the status notification does not clear it.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // Fixed id 1 means each state event replaces the previous status; notify with the same id
        // updates that notification in place.
        startForeground(1, notification);
        isForeground = true;
        nm.notify(1, notification);
    }
}
