/*
 * Stand-in for the maker's messaging-server (UMS) library, which can't be had: a participant of a
 * multi-user chat room, known by the nickname the room shows. Members join under their address;
 * a guest's nickname is a plain name.
 */
package com.belrito.android.umslibrary.model;

public class MUCParticipant {
    private String nickname;

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public boolean isGuest() {
        return nickname != null && !nickname.isEmpty() && !nickname.contains("@");
    }
}
