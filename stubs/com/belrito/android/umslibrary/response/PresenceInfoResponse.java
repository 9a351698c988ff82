/*
 * Stand-in for the maker's messaging-server (UMS) library, which can't be had: the server's answer with the
 * users' presence and the state of the rooms.
 */
package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.RoomState;

import java.util.ArrayList;
import java.util.List;

public class PresenceInfoResponse {
    private List<PresenceBean> presences = new ArrayList<>();
    private List<RoomState> rooms = new ArrayList<>();

    public List<PresenceBean> getPresences() {
        return presences;
    }

    public List<RoomState> getRooms() {
        return rooms;
    }
}
