/*
 * Stand-in for the maker's common library: the unified-communications configuration the
 * telephony platform holds (meeting invites on or off, the guest join link). The app sets it
 * from the configuration its server sends; until then invites are off and there is no link.
 */
package com.belrito.android.common.config;

public class UCConfiguration {
    private boolean meetingInviteEnabled;
    private String guestJoinLink;

    public synchronized boolean isMeetingInviteEnabled() {
        return meetingInviteEnabled;
    }

    public synchronized void setMeetingInviteEnabled(boolean meetingInviteEnabled) {
        this.meetingInviteEnabled = meetingInviteEnabled;
    }

    public synchronized String getGuestJoinLink() {
        return guestJoinLink;
    }

    public synchronized void setGuestJoinLink(String guestJoinLink) {
        this.guestJoinLink = guestJoinLink;
    }
}
