/*
 * Wraps the SQLite file iris.db (version 1), with one shared helper per application context.
 * Writes serialize the bean with Gson into the json column next to the key columns, and reads
 * parse that JSON back. The key columns therefore serve only for lookup and ordering, except
 * read_state, whose column value overrides the JSON copy on read. Every write notifies the content
 * resolver, so observers of the matching URI can reload. The tables come from SCHEMA in onCreate.
 */
package org.belrito.iris.datamodel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.umslibrary.model.RoomState;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The app's local store: messages, contacts and rooms. Each row keeps the object as JSON next to
 * the columns it is looked up by. Every change is announced on the content resolver under
 * {@link #MESSAGES_URI}, {@link #CONTACTS_URI} (with the contact's id as query parameter
 * "contactId") or {@link #ROOMS_URI}.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final Uri MESSAGES_URI = Uri.parse("content://org.belrito.iris/messages");
    public static final Uri CONTACTS_URI = Uri.parse("content://org.belrito.iris/contacts");
    public static final Uri ROOMS_URI = Uri.parse("content://org.belrito.iris/rooms");

    /**
     * The contacts and rooms columns use NOCASE, so address lookups ignore case. The window index
     * serves the per-conversation queries. The statements run in order, so each index must follow
     * its table.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE messages (msg_id TEXT PRIMARY KEY, window_id TEXT, from_jid TEXT, to_jid TEXT,"
                    + " is_sender INTEGER, read_state INTEGER, created_ts INTEGER, json TEXT)",
            "CREATE INDEX messages_window ON messages (window_id)",
            "CREATE TABLE contacts (jid TEXT PRIMARY KEY COLLATE NOCASE, contact_id TEXT COLLATE NOCASE, json TEXT)",
            "CREATE TABLE rooms (jid TEXT PRIMARY KEY COLLATE NOCASE, owner TEXT COLLATE NOCASE, json TEXT)"};

    private static DatabaseHelper instance;

    private final Context context;
    private final Gson gson = new Gson();

    private DatabaseHelper(Context context) {
        super(context, "iris.db", null, 1);
        this.context = context;
    }

    /**
     * Only the application context is kept, so an activity passed in is never held. If a different
     * application context arrives, the old helper is closed before the new one is made.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.close();
            }
            instance = new DatabaseHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the message, replacing one with the same id. A message without an id gets one; one
     * without a conversation gets its window (a room's address for group types, else both parties'
     * addresses in order) and its other party.
     */
    public void saveMessage(MessageBean message) {
        if (message.getMsgId() == null) {
            // The id is assigned before it is used as the primary key, so the caller's bean
            // carries it afterwards too.
            message.setMsgId(UUID.randomUUID().toString());
        }
        // Any type beginning with "group", in any case, counts as group.
        boolean group = message.getType() != null && message.getType().toLowerCase().startsWith("group");
        if (message.getWindowId() == null) {
            // From "Bob@x" to "alice@x" lowercases to "bob@x" and "alice@x". Since "alice@x" sorts
            // first, the window is "alice@x,bob@x", the same in both directions. A null address
            // becomes "null".
            String from = String.valueOf(message.getFrom()).toLowerCase();
            String to = String.valueOf(message.getTo()).toLowerCase();
            message.setWindowId(group ? message.getTo() : from.compareTo(to) < 0 ? from + "," + to : to + "," + from);
        }
        if (message.getContactId() == null) {
            // Messages the user sent, and "groupchat" ones, take the to address as the other
            // party; received ones take the from address.
            message.setContactId(message.isSender() || "groupchat".equalsIgnoreCase(message.getType())
                    ? message.getTo() : message.getFrom());
        }
        ContentValues values = new ContentValues();
        values.put("msg_id", message.getMsgId());
        values.put("window_id", message.getWindowId());
        values.put("from_jid", message.getFrom());
        values.put("to_jid", message.getTo());
        values.put("is_sender", message.isSender() ? 1 : 0);
        values.put("read_state", message.getReadState());
        values.put("created_ts", message.getCreatedTs());
        values.put("json", gson.toJson(message));
        // Saving an existing id replaces the whole row, including a read_state column that
        // updateReadState changed.
        getWritableDatabase().insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange(MESSAGES_URI);
    }

    public MessageBean getMessage(String msgId) {
        if (msgId == null) {
            return null;
        }
        List<MessageBean> list = queryMessages("msg_id = ?", new String[]{msgId}, null);
        // Returns the first match, or null when there is none.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Messages oldest first: of the window (any when null), to or from the given address (any when
     * empty), at most limit of them (all when limit is 0 or less).
     */
    public ArrayList<MessageBean> getMessages(String windowId, String jid, int limit) {
        List<String> args = new ArrayList<>();
        // Starts from "1", a condition that is always true, so every filter can be appended as "
        // AND …" without special-casing the first.
        StringBuilder where = new StringBuilder("1");
        if (windowId != null) {
            where.append(" AND window_id = ?");
            args.add(windowId);
        }
        if (!TextUtils.isEmpty(jid)) {
            where.append(" AND (from_jid = ? COLLATE NOCASE OR to_jid = ? COLLATE NOCASE)");
            args.add(jid);
            args.add(jid);
        }
        // A limit of 0 or less passes null, which means no LIMIT clause.
        return queryMessages(where.toString(), args.toArray(new String[0]), limit > 0 ? String.valueOf(limit) : null);
    }

    private ArrayList<MessageBean> queryMessages(String where, String[] args, String limit) {
        ArrayList<MessageBean> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("messages", new String[]{"json", "read_state"}, where, args,
                null, null, "created_ts, rowid", limit)) {
            while (c.moveToNext()) {
                MessageBean bean = gson.fromJson(c.getString(0), MessageBean.class);
                // read_state is taken from its column because updateReadState changes only the
                // column, leaving the JSON copy stale.
                bean.setReadState(c.getInt(1));
                list.add(bean);
            }
        }
        return list;
    }

    /**
     * The number of messages others sent that were not read yet, in the window or, when null, in
     * all.
     */
    public int getUnreadCount(String windowId) {
        // Counts messages others sent (is_sender 0) whose state is below MessageBean.STATE_READ.
        String sql = "SELECT COUNT(*) FROM messages WHERE is_sender = 0 AND read_state < ?"
                + (windowId != null ? " AND window_id = ?" : "");
        String state = String.valueOf(MessageBean.STATE_READ);
        try (Cursor c = getReadableDatabase().rawQuery(sql,
                windowId != null ? new String[]{state, windowId} : new String[]{state})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public void updateReadState(String windowId, int state) {
        ContentValues values = new ContentValues();
        values.put("read_state", state);
        // Only the column is updated; queryMessages reads it back over the JSON value. A null
        // windowId matches no rows.
        getWritableDatabase().update("messages", values, "window_id = ?", new String[]{windowId});
        notifyChange(MESSAGES_URI);
    }

    /**
     * Deletes the conversation and returns how many of its messages were still unread.
     */
    public int deleteConversation(String windowId) {
        // The unread count must be taken before the delete, or it would always be 0.
        int unread = getUnreadCount(windowId);
        getWritableDatabase().delete("messages", "window_id = ?", new String[]{windowId});
        notifyChange(MESSAGES_URI);
        return unread;
    }

    /**
     * The contact with the given address or contact id, or null.
     */
    public Contact getContact(String id) {
        if (id == null) {
            return null;
        }
        // Matches the address or the contact id, ignoring case. If several rows match, the first
        // one the query returns is used.
        try (Cursor c = getReadableDatabase().query("contacts", new String[]{"json"}, "jid = ? OR contact_id = ?",
                new String[]{id, id}, null, null, null)) {
            return c.moveToFirst() ? gson.fromJson(c.getString(0), Contact.class) : null;
        }
    }

    public List<Contact> getContacts() {
        List<Contact> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("contacts", new String[]{"json"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                list.add(gson.fromJson(c.getString(0), Contact.class));
            }
        }
        return list;
    }

    public void saveContact(Contact contact) {
        ContentValues values = new ContentValues();
        values.put("jid", contact.getJid());
        values.put("contact_id", contact.getContactId());
        values.put("json", gson.toJson(contact));
        getWritableDatabase().insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // The notification carries the contact's jid as the "contactId" parameter.
        notifyChange(CONTACTS_URI.buildUpon().appendQueryParameter("contactId", contact.getJid()).build());
    }

    /**
     * The room with the given address, or else the room the given user owns, or null.
     */
    public RoomState getRoom(String jid) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT json FROM rooms WHERE jid = ? OR owner = ? ORDER BY jid = ? DESC", new String[]{jid, jid, jid})) {
            return c.moveToFirst() ? gson.fromJson(c.getString(0), RoomState.class) : null;
        }
    }

    public void saveRoom(RoomState room) {
        ContentValues values = new ContentValues();
        values.put("jid", room.getJid());
        values.put("owner", room.getOwner());
        values.put("json", gson.toJson(room));
        getWritableDatabase().insertWithOnConflict("rooms", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange(ROOMS_URI);
    }

    private void notifyChange(Uri uri) {
        // Passing null as the observer notifies every observer registered for this URI.
        context.getContentResolver().notifyChange(uri, null);
    }
}
