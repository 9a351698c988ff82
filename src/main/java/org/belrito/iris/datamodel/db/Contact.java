/*
 * A Serializable bean that DatabaseHelper stores as Gson JSON. numbers maps a type code to a
 * single number, so each type holds at most one. participants is never null unless null is passed
 * to setParticipants, which throws instead.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stored contact (a person or a room): names, numbers by type (2 = work, 8 = mobile,
 * 4 = extension), the last presence the server sent and, for a room, its participants.
 */
public class Contact implements Serializable {
    private String contactId;
    private String jid;
    private String firstName;
    private String lastName;
    private HashMap<Integer, String> numbers = new HashMap<>();
    private PresenceBean presenceInfo;
    private ArrayList<RoomParticipant> participants = new ArrayList<>();

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNumber(int type) {
        return numbers.get(type);
    }

    public void setNumber(int type, String number) {
        // Replaces any number already stored for that type. getNumber returns null for a type that
        // was never set.
        numbers.put(type, number);
    }

    public PresenceBean getPresenceInfo() {
        return presenceInfo;
    }

    public void setPresenceInfo(PresenceBean presenceInfo) {
        this.presenceInfo = presenceInfo;
    }

    public List<RoomParticipant> getParticipants() {
        // Returns the stored list itself, so changes made through it change the contact.
        return participants;
    }

    public void setParticipants(List<RoomParticipant> participants) {
        // Copies the given list, so later changes to the caller's list do not reach the contact. A
        // null list throws NullPointerException.
        this.participants = new ArrayList<>(participants);
    }
}
