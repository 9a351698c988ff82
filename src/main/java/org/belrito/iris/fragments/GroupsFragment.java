/*
 * Treats every stored contact that has participants as a group. Each participant address is
 * resolved to a stored contact, and the group is listed with a pluralised member count. The row
 * item is a GroupData of the name and the resolved members, which a tap hands to the activity to
 * show the member list. The list reloads when the contacts URI changes.
 */
package org.belrito.iris.fragments;

import com.cisco.webexcalling.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.datamodel.db.GroupData;
import org.belrito.iris.datamodel.db.RoomParticipant;
import org.belrito.iris.listeners.ActivityListener;

/**
 * The groups in the contact store (contacts with participants) and how many members each has.
 * Tapping one lists its members.
 */
public class GroupsFragment extends SwitchableListFragment {

    public static final String TAG = "GroupsFragment";

    @Override
    protected int getTitleRes() {
        return R.string.groups;
    }

    public GroupsFragment() {
        watch(DatabaseHelper.CONTACTS_URI);
    }

    @Override
    protected List<Row> loadRows() {
        DatabaseHelper store = DatabaseHelper.getInstance(requireContext());
        List<Row> rows = new ArrayList<>();
        for (Contact group : store.getContacts()) {
            // Contacts without participants are people, and the directory lists them instead.
            if (group.getParticipants().isEmpty()) {
                continue;
            }
            List<Contact> members = new ArrayList<>();
            for (RoomParticipant participant : group.getParticipants()) {
                Contact member = store.getContact(participant.getAddress());
                // An address not in the store still counts as a member: a bare Contact is made
                // with the address as both jid and contact id.
                if (member == null) {
                    member = new Contact();
                    member.setJid(participant.getAddress());
                    member.setContactId(participant.getAddress());
                }
                members.add(member);
            }
            String name = nameOf(group, group.getJid());
            // The count is passed twice, once to choose the plural form and once as the format
            // argument, so a group with 1 member gets the singular form.
            rows.add(new Row(name, getResources().getQuantityString(R.plurals.member_count, members.size(), members.size()),
                    new GroupData(name, members)));
        }
        return rows;
    }

    @Override
    protected void onRowClick(Object item) {
        ((ActivityListener) requireActivity()).launchGroupMember(null, (GroupData) item);
    }

    @Override
    protected int getEmptyText() {
        return R.string.no_groups;
    }
}
