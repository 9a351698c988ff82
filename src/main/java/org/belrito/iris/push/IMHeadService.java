/*
 * Background service that posts one notification with the unread message count each time it is
 * started and removes it when destroyed. A repeat start replaces the notification under the same
 * id with the current count. Tapping it opens HomeScreenActivity.
 */
package org.belrito.iris.push;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.cisco.webexcalling.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.managers.MessageCountManager;
import org.belrito.iris.util.AppUtils;

/**
 * The IM head while the app is in the background: a notification with the unread message count
 * that opens the home screen. It goes away when the service stops (the home screen starts a
 * session).
 */
public class IMHeadService extends Service {
    /**
     * A fixed id, so each start overwrites the previous notification and onDestroy cancels exactly
     * it; it differs from AppUtils' call-control id 1003.
     */
    private static final int NOTIFICATION_ID = 1004;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read once per start, so later changes to the count show only after the next start.
        int unread = MessageCountManager.getInstance().getUnreadCount();
        // Request code 0 and an immutable PendingIntent; every start builds the same intent to the
        // home screen.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, HomeScreenActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        IrisApp.getInstance().getNotificationManager().notify(NOTIFICATION_ID,
                new NotificationCompat.Builder(this, AppUtils.CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.sym_action_chat)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.im_head_unread, unread))
                        .setNumber(unread)
                        .setContentIntent(open)
                        .build());
        // Not recreated after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        IrisApp.getInstance().getNotificationManager().cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
