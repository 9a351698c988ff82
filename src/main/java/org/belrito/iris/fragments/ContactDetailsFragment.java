/*
 * Lists the stored contacts that have no participants, sorted by name, each with a presence line,
 * and reloads when the contacts store URI reports a change. The search text arrives through
 * onQueryChanged and goes to the base class filter. The presence text and the opening of a contact
 * are static helpers that the group member list and the contact profile also use.
 */
package org.belrito.iris.fragments;

import android.os.Bundle;

import com.cisco.webexcalling.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.listeners.ActivityListener;
import org.belrito.iris.util.AppUtils;

/**
 * The directory: the people in the contact store with their presence, narrowed by the search
 * text. Tapping one opens the contact.
 */
public class ContactDetailsFragment extends SwitchableListFragment {

    public static final String TAG = "ContactDetailsFragment";

    @Override
    protected int getTitleRes() {
        return R.string.directory;
    }

    /**
     * Registering in the constructor makes the base list reload whenever the contacts URI changes.
     */
    public ContactDetailsFragment() {
        watch(DatabaseHelper.CONTACTS_URI);
    }

    /**
     * The people in the order the contact sort setting gives: by first name, else by last name.
     */
    @Override
    protected List<Row> loadRows() {
        List<Row> rows = new ArrayList<>();
        List<Contact> contacts = DatabaseHelper.getInstance(requireContext()).getContacts();
        // Sorts the store's list in place and case-insensitively. A null name sorts as an empty
        // string, so such contacts come first.
        contacts.sort(Comparator.comparing(contact -> {
            String name = AppUtils.sortByFirstName ? contact.getFirstName() : contact.getLastName();
            return name == null ? "" : name;
        }, String.CASE_INSENSITIVE_ORDER));
        for (Contact contact : contacts) {
            // Rooms are contacts with participants; the groups screen lists them.
            if (contact.getParticipants().isEmpty()) {
                // The row item is the Contact itself, which onRowClick casts back.
                rows.add(new Row(nameOf(contact, contact.getJid()), presenceOf(contact), contact));
            }
        }
        return rows;
    }

    @Override
    protected void onRowClick(Object item) {
        openContact(requireActivity(), (Contact) item);
    }

    @Override
    protected int getEmptyText() {
        return R.string.no_contacts;
    }

    public void onQueryChanged(String query) {
        filter(query);
    }

    /**
     * Prefers the free status text; a null or empty text falls back to the show value, and missing
     * presence info gives no subtitle.
     */
    static String presenceOf(Contact contact) {
        if (contact.getPresenceInfo() == null) {
            return null;
        }
        String status = contact.getPresenceInfo().getStatusText();
        return status != null && !status.isEmpty() ? status : contact.getPresenceInfo().getShowValue();
    }

    /**
     * Only the jid travels, under "contactId", so the profile screen reloads the contact from the
     * store. The activity must implement ActivityListener or the cast fails.
     */
    static void openContact(Object activity, Contact contact) {
        Bundle bundle = new Bundle();
        bundle.putString("contactId", contact.getJid());
        ((ActivityListener) activity).openContact(bundle);
    }
}
