/*
 * Extends the library message with fields that exist only on this object, and can be shown as a
 * list item. The copy constructor hands the shared fields to the parent. When the source is itself
 * a bean, it also copies the local fields. A plain message leaves them at their defaults: no
 * contact, not sender, read state 0 (unread) and not failed.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.Message;

import org.belrito.iris.model.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored message: the message the server keeps plus what only this device knows (the other
 * party, whether this user sent it, whether it was read, whether sending failed).
 */
public class MessageBean extends Message implements ListItem {
    public static final int STATE_UNREAD = 0;
    public static final int STATE_READ = 2;

    private String contactId;
    private boolean isSender;
    private int readState;
    private boolean failed;

    public MessageBean() {
    }

    public MessageBean(Message message) {
        super(message);
        if (message instanceof MessageBean) {
            MessageBean bean = (MessageBean) message;
            contactId = bean.contactId;
            isSender = bean.isSender;
            readState = bean.readState;
            failed = bean.failed;
        }
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public boolean isSender() {
        return isSender;
    }

    public void setIsSender(boolean isSender) {
        this.isSender = isSender;
    }

    public int getReadState() {
        return readState;
    }

    public void setReadState(int readState) {
        this.readState = readState;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    /**
     * Builds a fresh list on each call, with one Member per member address in the same order. No
     * members gives an empty list, never null.
     */
    public List<Member> getMemberList() {
        List<Member> list = new ArrayList<>();
        if (getMembers() != null) {
            for (JID jid : getMembers()) {
                list.add(new Member(jid.getJid()));
            }
        }
        return list;
    }
}
