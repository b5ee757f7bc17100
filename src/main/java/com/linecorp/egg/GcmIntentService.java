/*
 * Receives push callbacks from the npush base service. Each message becomes one notification that
 * shows the message text and opens LaunchActivity when tapped. Errors, registrations and
 * unregistrations are only logged.
 */
package com.linecorp.egg;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.navercorp.npush.GcmBaseIntentService;
import com.navercorp.npush.GcmLogger;

/**
 * The app's GCM worker: a message shows as a notification that opens the app; registration
 * results are logged.
 */
public class GcmIntentService extends GcmBaseIntentService {
    /**
     * Every message is posted under this one ID, so a new message replaces a notification that is
     * still showing instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super();
    }

    @Override
    protected void onMessage(Context context, Intent intent, String msg) {
        GcmLogger.i("[GcmIntentService] message: " + msg);
        Intent launch = new Intent(context, LaunchActivity.class);
        // The activity is started from a service context rather than from an activity, which
        // requires a new task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every message and
        // updates it in place; FLAG_IMMUTABLE stops the receiving side from altering it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // With auto-cancel set, the notification is removed once the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_none)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(msg)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    protected void onError(Context context, String errorId, int errorType) {
        GcmLogger.e("[GcmIntentService] error " + errorType + ": " + errorId);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        GcmLogger.i("[GcmIntentService] registered: " + registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        GcmLogger.i("[GcmIntentService] unregistered: " + registrationId);
    }
}
