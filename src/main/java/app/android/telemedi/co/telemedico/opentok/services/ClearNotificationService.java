package app.android.telemedi.co.telemedico.opentok.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by the consultation screen while it is paused; removes its "return to consultation"
 * notification when the app's task goes away, so the notification does not outlive the call.
 */
public class ClearNotificationService extends Service {

    /**
     * The notification this service removes must be posted under this id.
     */
    public static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the user removes the app's task. The notification is cancelled before the
        // service stops itself.
        clearNotification();
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Also clears the notification when the service ends by being unbound. Cancelling an id
        // already gone has no effect.
        clearNotification();
        super.onDestroy();
    }

    private void clearNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
