/*
 * Immutable value naming a room, one address into it and that address's type. The type is an
 * Integer and may be null. The object is Serializable, and all its fields are String or Integer.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * A way into a room: its address and type (3 = the room's dial-in bridge).
 */
public class RoomParticipant implements Serializable {
    private final String roomId;
    private final String address;
    private final Integer type;

    public RoomParticipant(String roomId, String address, Integer type) {
        this.roomId = roomId;
        this.address = address;
        this.type = type;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getAddress() {
        return address;
    }

    public Integer getType() {
        return type;
    }
}
