/*
 * Lists a member list given from outside, either through group data or directly, as contact rows
 * with presence. Taps open the contact through the directory's shared helper. The rows reflect
 * whatever list the field holds when the base class loads them.
 */
package org.belrito.iris.fragments;

import com.cisco.webexcalling.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.GroupData;

/**
 * The members of a group, or the list of contacts it was handed. Tapping one opens the contact.
 */
public class GroupMemberFragment extends SwitchableListFragment {

    public static final String TAG = "GroupMemberFragment";

    /**
     * Starts empty, so if neither setter is called the screen shows the empty text.
     */
    private List<Contact> members = new ArrayList<>();

    public void setGroupData(GroupData groupData) {
        members = groupData.getMembers();
    }

    public void setMemberList(ArrayList<Contact> memberList) {
        members = memberList;
    }

    @Override
    protected List<Row> loadRows() {
        List<Row> rows = new ArrayList<>();
        for (Contact contact : members) {
            // Each row item is the Contact, which onRowClick casts back.
            rows.add(new Row(nameOf(contact, contact.getJid()), ContactDetailsFragment.presenceOf(contact), contact));
        }
        return rows;
    }

    @Override
    protected void onRowClick(Object item) {
        ContactDetailsFragment.openContact(requireActivity(), (Contact) item);
    }

    @Override
    protected int getEmptyText() {
        return R.string.no_contacts;
    }
}
