package org.belrito.iris.managers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cisco.webexcalling.R;

import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The message store as the screens use it: messages and unread counts from the local store.
 * Registered observers hear of message and contact changes; whenever the unread count changes,
 * "connect.message.UPDATE_UNREAD_COUNT" is broadcast locally.
 */
public class MessageCountManager {
    public static final String ACTION_UPDATE_UNREAD_COUNT = "connect.message.UPDATE_UNREAD_COUNT";

    private static MessageCountManager instance;

    private final ObserverRelay relay;
    private int unreadCount;

    private MessageCountManager() {
        Map<Uri, Integer> uris = new LinkedHashMap<>();
        uris.put(DatabaseHelper.MESSAGES_URI, R.string.messageupdate);
        uris.put(DatabaseHelper.CONTACTS_URI, R.string.contactsupdate);
        relay = new ObserverRelay(uris);
        unreadCount = getUnreadCount();
        AppUtils.getAppContext().getContentResolver().registerContentObserver(DatabaseHelper.MESSAGES_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        onMessagesChanged();
                    }
                });
    }

    public static synchronized MessageCountManager getInstance() {
        if (instance == null) {
            instance = new MessageCountManager();
        }
        return instance;
    }

    private static DatabaseHelper db() {
        return DatabaseHelper.getInstance(AppUtils.getAppContext());
    }

    public void registerObserver(String key, ContentObserver observer) {
        relay.add(key, observer);
    }

    public void unregisterObserver(String key) {
        relay.remove(key);
    }

    public MessageBean getMessage(String msgId) {
        return db().getMessage(msgId);
    }

    public void saveMessage(MessageBean message) {
        db().saveMessage(message);
    }

    /**
     * The conversations: the newest message of each window, newest conversation first.
     */
    public List<MessageBean> getMessages() {
        Map<String, MessageBean> latest = new LinkedHashMap<>();
        for (MessageBean message : db().getMessages(null, null, 0)) {
            latest.remove(message.getWindowId());
            latest.put(message.getWindowId(), message);
        }
        List<MessageBean> list = new ArrayList<>(latest.values());
        Collections.reverse(list);
        return list;
    }

    /**
     * Unread messages in all conversations.
     */
    public int getUnreadCount() {
        return db().getUnreadCount(null);
    }

    public int getUnreadCount(String windowId) {
        return db().getUnreadCount(windowId);
    }

    public void updateReadState(String windowId, int state) {
        db().updateReadState(windowId, state);
    }

    /**
     * Deletes the conversation; returns how many of its messages were unread.
     */
    public int deleteConversation(String windowId) {
        return db().deleteConversation(windowId);
    }

    /**
     * Removes the system notification of the conversation (posted with the window id as tag);
     * returns whether one was showing.
     */
    public boolean dismissNotification(String windowId) {
        NotificationManager manager = (NotificationManager) AppUtils.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || windowId == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        boolean shown = false;
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (windowId.equals(notification.getTag())) {
                manager.cancel(notification.getTag(), notification.getId());
                shown = true;
            }
        }
        return shown;
    }

    private void onMessagesChanged() {
        int count = getUnreadCount();
        synchronized (this) {
            if (count == unreadCount) {
                return;
            }
            unreadCount = count;
        }
        LocalBroadcastManager.getInstance(AppUtils.getAppContext())
                .sendBroadcast(new Intent(ACTION_UPDATE_UNREAD_COUNT));
    }
}
