package org.belrito.iris.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.chat.ChatRoom;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.RoomState;
import com.belrito.android.xsilibrary.calls.CallTarget;
import com.cisco.webexcalling.R;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.listeners.ActivityListener;
import org.belrito.iris.messaging.MessageService;
import org.belrito.iris.util.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Rooms (multi-user chats): joining and leaving them on the messaging server, the rooms whose
 * state is followed, the invitation to the user's own room, and the invite, join and access
 * dialogs. Registered observers hear of room changes as "mucroomlistupdate" and of a declined or
 * refused join as "canceljoinroomupdate".
 */
public class RoomManager {
    private static final String TAG = "RoomManager";
    private static final String EXTRA_JOIN = "mucgcjoin";
    private static final String EXTRA_ACCEPT = "mucAcceptGcJoinInviteNotification";
    private static final String EXTRA_REJECT = "mucRejectGcJoinInviteNotification";

    private static RoomManager instance;

    private final ObserverRelay relay = new ObserverRelay(
            Collections.singletonMap(DatabaseHelper.ROOMS_URI, R.string.mucroomlistupdate));
    private final Set<String> subscribed = new CopyOnWriteArraySet<>();
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private String pendingInvite;
    private String lastRoomWindowId;

    public static synchronized RoomManager getInstance() {
        if (instance == null) {
            instance = new RoomManager();
        }
        return instance;
    }

    private static DatabaseHelper db() {
        return DatabaseHelper.getInstance(AppUtils.getAppContext());
    }

    /**
     * The activity that shows dialogs for pushes that come without one.
     */
    public void register(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void registerObserver(ContentObserver observer) {
        relay.add(observer, observer);
    }

    public void unregisterObserver(ContentObserver observer) {
        relay.remove(observer);
    }

    public boolean isRoomActive(String jid) {
        RoomState room = jid == null ? null : db().getRoom(jid);
        return room != null && room.isActive();
    }

    public boolean isJoined(String roomId) {
        return isRoomActive(roomId);
    }

    /**
     * Fetches the room's state now and again whenever group chats resume.
     */
    public void subscribeRoomState(String jid, Callback<RoomState> callback) {
        subscribed.add(jid);
        ApiClient.getInstance().getRoomState(jid, callback);
    }

    public void resumeGroupChat() {
        for (String jid : subscribed) {
            ApiClient.getInstance().getRoomState(jid, null);
        }
    }

    /**
     * Joins the room (owned by owner) on the messaging server; emits the joined room, or fails.
     */
    public Observable<RoomState> joinRoom(Activity activity, String owner, String roomJid, Callback<RoomState> callback) {
        return Observable.create(emitter -> setActive(roomJid, owner, true, new Callback<RoomState>() {
            @Override
            public void onResponse(Call<RoomState> call, Response<RoomState> response) {
                if (callback != null) {
                    callback.onResponse(call, response);
                }
                if (response.isSuccessful() && response.body() != null) {
                    subscribed.add(roomJid);
                    lastRoomWindowId = roomJid;
                    emitter.onNext(response.body());
                    emitter.onComplete();
                } else {
                    emitter.tryOnError(new IOException("Room " + roomJid + " not joined: " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<RoomState> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(call, t);
                }
                emitter.tryOnError(t);
            }
        }));
    }

    /**
     * Leaves the room; unless kept, its state is no longer followed.
     */
    public void leaveRoom(String roomJid, boolean keepSubscribed) {
        if (roomJid == null) {
            Logger.d(TAG, "No room to leave");
            return;
        }
        if (!keepSubscribed) {
            subscribed.remove(roomJid);
        }
        setActive(roomJid, null, false, null);
    }

    private static void setActive(String jid, String owner, boolean active, Callback<RoomState> callback) {
        RoomState known = db().getRoom(jid);
        RoomState room = known != null
                ? new RoomState(known.getJid(), known.getOwner(), known.getState(), known.getUrl(), active)
                : new RoomState(jid, owner, 1, null, active);
        ApiClient.getInstance().updateRoomState(room, callback);
    }

    public String getLastRoomWindowId() {
        return lastRoomWindowId;
    }

    public void setLastRoomWindowId(String windowId) {
        lastRoomWindowId = windowId;
    }

    public String getGuestJoinLink() {
        return CallController.getInstance().getUCConfiguration().getGuestJoinLink();
    }

    /**
     * The invitation to the user's own room: its link and, when known, its dial-in number.
     */
    public String getRoomInvitation() {
        RoomState room = db().getRoom(ApiClient.getInstance().getUserJid());
        if (room == null) {
            return null;
        }
        Context context = AppUtils.getAppContext();
        String text = context.getString(R.string.room_invitation_text,
                TextUtils.isEmpty(room.getUrl()) ? room.getJid() : room.getUrl());
        CallTarget target = ContactDirectory.getInstance().getMyRoomTarget();
        if (target != null && !TextUtils.isEmpty(target.getNumber())) {
            text += "\n" + context.getString(R.string.room_invitation_dial_in, target.getNumber());
        }
        return text;
    }

    /**
     * An intent inviting to a room ("mucgcjoin" with the room's address) keeps the invite and
     * shows it; answers to an invite are left to handleInvite.
     */
    public void handleIntent(Activity activity, Intent intent) {
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra(EXTRA_JOIN))
                && !intent.hasExtra(EXTRA_ACCEPT) && !intent.hasExtra(EXTRA_REJECT)) {
            pendingInvite = intent.getStringExtra(EXTRA_JOIN);
            showMucInviteDialog(activity);
        }
    }

    /**
     * Accepts (joins and opens) or rejects the invite the intent answers.
     */
    public void handleInvite(Activity activity, Intent intent) {
        String jid = intent.getStringExtra(EXTRA_JOIN);
        if (TextUtils.isEmpty(jid)) {
            jid = pendingInvite;
        }
        pendingInvite = null;
        if (intent.hasExtra(EXTRA_ACCEPT)) {
            join(activity, jid);
        } else {
            cancelJoin();
        }
    }

    public void showMucInviteDialog(Activity activity) {
        showJoinDialog(activity, pendingInvite, R.string.room_invite_message);
    }

    public void showGroupChatJoinDialog(Activity activity) {
        showJoinDialog(activity, pendingInvite, R.string.room_join_request_message);
    }

    /**
     * The user's request to join a room (data "jid") was accepted: offers to join it.
     */
    public void showMucAccessRequestDialog(Bundle data) {
        Activity activity = activityRef.get();
        if (activity != null && data != null) {
            showJoinDialog(activity, data.getString("jid"), R.string.room_access_accepted_message);
        }
    }

    public void showMucAccessRejectedDialog(Activity activity) {
        cancelJoin();
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.room_invite_title)
                    .setMessage(R.string.room_access_rejected_message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    private void showJoinDialog(Activity activity, String jid, int messageRes) {
        if (TextUtils.isEmpty(jid) || activity.isFinishing()) {
            Logger.d(TAG, "No room to offer");
            return;
        }
        RoomState room = db().getRoom(jid);
        String owner = room != null && room.getOwner() != null ? room.getOwner() : jid;
        Contact contact = ContactDirectory.getInstance().getContactByJid(owner);
        String name = contact != null ? AppUtils.getDisplayName(contact) : null;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.room_invite_title)
                .setMessage(activity.getString(messageRes, TextUtils.isEmpty(name) ? owner : name))
                .setPositiveButton(R.string.join_room, (dialog, which) -> {
                    pendingInvite = null;
                    join(activity, jid);
                })
                .setNegativeButton(R.string.decline, (dialog, which) -> {
                    pendingInvite = null;
                    cancelJoin();
                })
                .show();
    }

    private void join(Activity activity, String jid) {
        if (TextUtils.isEmpty(jid)) {
            return;
        }
        RoomState room = db().getRoom(jid);
        String roomJid = room != null ? room.getJid() : jid;
        joinRoom(activity, room != null ? room.getOwner() : null, roomJid, null).subscribe(
                joined -> openRoom(activity, roomJid),
                e -> Toast.makeText(activity, R.string.unable_to_process, Toast.LENGTH_SHORT).show());
    }

    private static void openRoom(Activity activity, String roomJid) {
        ChatRoom chatRoom = MessageService.getInstance().findChatRoom(roomJid);
        if (activity instanceof ActivityListener && chatRoom != null && !activity.isFinishing()) {
            ((ActivityListener) activity).openMessage(MessageService.getInstance().toMessage(chatRoom));
        }
    }

    private void cancelJoin() {
        relay.dispatch(Uri.parse(AppUtils.getAppContext().getString(R.string.canceljoinroomupdate)));
    }
}
