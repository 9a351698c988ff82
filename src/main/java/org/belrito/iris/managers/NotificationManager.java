package org.belrito.iris.managers;

import org.belrito.iris.datamodel.NotificationModel;
import org.belrito.iris.listeners.ActivityListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The in-app notifications, oldest first. The listener is told of the newest one whenever the
 * list changes (null once it is empty).
 */
public class NotificationManager {
    private static NotificationManager instance;

    private final List<NotificationModel> notifications = new CopyOnWriteArrayList<>();
    private ActivityListener listener;

    public static synchronized NotificationManager getInstance() {
        if (instance == null) {
            instance = new NotificationManager();
        }
        return instance;
    }

    public synchronized void setListener(ActivityListener listener) {
        this.listener = listener;
    }

    public int getCount() {
        return notifications.size();
    }

    public List<NotificationModel> getNotifications() {
        return new ArrayList<>(notifications);
    }

    public void add(NotificationModel notification) {
        notifications.add(notification);
        tellListener();
    }

    /**
     * Removes the notifications of the given type.
     */
    public void cancel(int type) {
        for (NotificationModel notification : notifications) {
            if (notification.getType() == type) {
                notifications.remove(notification);
            }
        }
        tellListener();
    }

    /**
     * Back online: the listener is shown the current notifications again.
     */
    public void reconnect() {
        tellListener();
    }

    private void tellListener() {
        ActivityListener current;
        synchronized (this) {
            current = listener;
        }
        if (current != null) {
            int count = notifications.size();
            current.onNotificationReceived(count == 0 ? null : notifications.get(count - 1));
        }
    }
}
