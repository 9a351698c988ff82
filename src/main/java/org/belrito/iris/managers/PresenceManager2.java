package org.belrito.iris.managers;

import android.text.TextUtils;

import com.belrito.android.umslibrary.model.RoomState;
import com.belrito.android.xsilibrary.calls.CallTarget;

import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppUtils;

/**
 * Rooms as the messaging server reports them with presence (kept in the local store by
 * ApiClient): a room's address, URL and state (1 joined through the server, 2 a personal room
 * opened by its URL, -1 no room), and what can be done with a room.
 */
public class PresenceManager2 {
    private static PresenceManager2 instance;

    public static synchronized PresenceManager2 getInstance() {
        if (instance == null) {
            instance = new PresenceManager2();
        }
        return instance;
    }

    /**
     * The room with the first id (a room address or its owner), else with the second, or null.
     */
    private static RoomState findRoom(String id, String otherId) {
        DatabaseHelper db = DatabaseHelper.getInstance(AppUtils.getAppContext());
        RoomState room = id == null ? null : db.getRoom(id);
        return room != null || otherId == null ? room : db.getRoom(otherId);
    }

    private static String me() {
        return ApiClient.getInstance().getUserJid();
    }

    public String getRoomJid(String id, String otherId) {
        RoomState room = findRoom(id, otherId);
        return room == null ? null : room.getJid();
    }

    public String getRoomId(String id, String otherId) {
        return getRoomJid(id, otherId);
    }

    public String getRoomUrl(String id, String otherId) {
        RoomState room = findRoom(id, otherId);
        return room == null ? null : room.getUrl();
    }

    public int getRoomState(String jid) {
        RoomState room = findRoom(jid, null);
        return room == null ? -1 : room.getState();
    }

    /**
     * The state of the target's room, or of the user's own room when there is no target.
     */
    public int getPresenceState(CallTarget target) {
        return getRoomState(target == null ? me() : target.getUserId());
    }

    /**
     * Whether rooms are on and the user has one.
     */
    public boolean isRoomsEnabled() {
        return AppUtils.isRoomsFeatureEnabled() && getRoomState(me()) != -1;
    }

    /**
     * Whether the user's own room is joined through the server.
     */
    public boolean canJoinRoom() {
        return getRoomState(me()) == 1;
    }

    /**
     * Whether the target's room (the user's own without a target) has a dial-in bridge.
     */
    public boolean canCallRoom(CallTarget target) {
        CallTarget room = ContactDirectory.getInstance().getRoomTarget(target == null ? me() : target.getUserId());
        return room != null && !TextUtils.isEmpty(room.getNumber());
    }

    public boolean canDialRoom(CallTarget target) {
        return target != null && canCallRoom(target);
    }

    public boolean canCall(CallTarget target) {
        return target != null && !(TextUtils.isEmpty(target.getNumber()) && TextUtils.isEmpty(target.getUserId()));
    }

    /**
     * Whether the target is the user's own room, i.e. a call to it is a call into that room.
     */
    public boolean isRemoteParticipant(CallTarget target) {
        CallTarget myRoom = ContactDirectory.getInstance().getMyRoomTarget();
        return target != null && myRoom != null
                && ((!TextUtils.isEmpty(target.getNumber()) && TextUtils.equals(target.getNumber(), myRoom.getNumber()))
                || TextUtils.equals(target.getUserId(), myRoom.getUserId()));
    }
}
