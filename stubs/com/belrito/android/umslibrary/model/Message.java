/*
 * Stand-in for the maker's messaging-server (UMS) library, which can't be had: one message as the server
 * keeps and sends it. The app's stored message extends it with what only the device knows.
 */
package com.belrito.android.umslibrary.model;

import java.io.Serializable;
import java.util.List;

public class Message implements Serializable {
    private String msgId;
    private String windowId;
    private String from;
    private String to;
    private String body;
    private String type;
    private String customType;
    private String lang;
    private String domain;
    private long createdTs;
    private List<JID> members;
    private String participant;
    private String guestFirst;
    private String guestLast;

    public Message() {
    }

    public Message(Message m) {
        msgId = m.msgId;
        windowId = m.windowId;
        from = m.from;
        to = m.to;
        body = m.body;
        type = m.type;
        customType = m.customType;
        lang = m.lang;
        domain = m.domain;
        createdTs = m.createdTs;
        members = m.members;
        participant = m.participant;
        guestFirst = m.guestFirst;
        guestLast = m.guestLast;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getWindowId() {
        return windowId;
    }

    public void setWindowId(String windowId) {
        this.windowId = windowId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCustomType() {
        return customType;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public long getCreatedTs() {
        return createdTs;
    }

    public void setCreatedTs(long createdTs) {
        this.createdTs = createdTs;
    }

    public List<JID> getMembers() {
        return members;
    }

    public void setMembers(List<JID> members) {
        this.members = members;
    }

    /** The sender's nickname in a room. */
    public String getParticipant() {
        return participant;
    }

    public String getGuestFirst() {
        return guestFirst;
    }

    public String getGuestLast() {
        return guestLast;
    }
}
