/*
 * Android service that starts a message sync through ApiClient on every start command. Through a
 * static instance it also serves lookups into the local database: findChatRoom turns a stored room
 * state into a ChatRoom. toMessage returns the room's first stored message or builds an unsaved
 * outgoing stub. onCreate replaces the static instance with the service the system created.
 */
package org.belrito.iris.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belrito.android.common.chat.ChatRoom;
import com.belrito.android.umslibrary.model.RoomState;

import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppUtils;

import java.util.List;

/**
 * The messaging service: started, it fetches the messages that reached the server; it knows the
 * chat rooms the server told about and opens their conversations.
 */
public class MessageService extends Service {
    private static MessageService instance;

    public static synchronized MessageService getInstance() {
        if (instance == null) {
            instance = new MessageService();
        }
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From here on getInstance returns the system-created service instead of making its own.
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ApiClient.getInstance().syncMessages();
        // The service isn't recreated after being killed; the next start request triggers the sync
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }

    private static DatabaseHelper db() {
        return DatabaseHelper.getInstance(AppUtils.getAppContext());
    }

    /**
     * The stored room with this address, or the room this user owns, or null.
     */
    public ChatRoom findChatRoom(String jid) {
        // A null jid skips the database lookup. The room built from stored state always gets the
        // type "groupchat".
        RoomState state = jid == null ? null : db().getRoom(jid);
        return state == null ? null : new ChatRoom(state.getJid(), state.getOwner(), "groupchat");
    }

    /**
     * The room's conversation: its first stored message, or a new one from this user to the room.
     */
    public MessageBean toMessage(ChatRoom room) {
        // Asks the database for at most one message of the room, passing null as the middle
        // argument.
        List<MessageBean> messages = db().getMessages(room.getId(), null, 1);
        if (!messages.isEmpty()) {
            return messages.get(0);
        }
        // The stub isn't saved here. The room id serves as recipient, window and contact id, and
        // the body is empty with the current time as creation time.
        MessageBean message = new MessageBean();
        message.setType(room.getType());
        message.setFrom(ApiClient.getInstance().getUserJid());
        message.setTo(room.getId());
        message.setWindowId(room.getId());
        message.setContactId(room.getId());
        message.setIsSender(true);
        message.setBody("");
        message.setCreatedTs(System.currentTimeMillis());
        return message;
    }
}
