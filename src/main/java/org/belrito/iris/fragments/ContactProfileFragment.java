/*
 * Turns a contact into list rows: a leading name row with no item, then number rows whose item is
 * the number string. rowsFor serves both this screen and the contact dialog, reading either the
 * app's contact store or the phone's contacts provider. call dials only String items, so the name
 * row is inert. canReadContacts gates every provider query, including the favorites list.
 */
package org.belrito.iris.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.cisco.webexcalling.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.managers.CallManager;

/**
 * The contact of the argument "contactId" from the contact store: the name and presence, then
 * one row per number; tapping a number calls it.
 */
public class ContactProfileFragment extends SwitchableListFragment {

    public static final String TAG = "ContactProfileFragment";

    /**
     * Paired by index with NUMBER_LABELS: the type at index i is shown with the label at index i,
     * so both arrays must keep the same length and order.
     */
    private static final int[] NUMBER_TYPES = {2, 8, 4};
    private static final int[] NUMBER_LABELS = {R.string.number_work, R.string.number_mobile, R.string.number_extension};

    @Override
    protected List<Row> loadRows() {
        // This screen always reads the app's store, never the phone's contacts.
        return rowsFor(requireContext(), getContactId(), false);
    }

    protected String getContactId() {
        return getArguments() == null ? null : getArguments().getString("contactId");
    }

    @Override
    protected void onRowClick(Object item) {
        call(requireActivity(), item);
    }

    @Override
    protected int getEmptyText() {
        return R.string.contact_not_found;
    }

    /**
     * The rows of a stored contact, or of a contact in the phone's own contacts (native); none
     * when there is no such contact.
     */
    static List<Row> rowsFor(Context context, String contactId, boolean nativeContact) {
        List<Row> rows = new ArrayList<>();
        if (nativeContact) {
            // Without the contacts permission the provider is not queried, and the result is
            // empty, as for an unknown contact.
            if (!canReadContacts(context)) {
                return rows;
            }
            try (Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null)) {
                // There is one provider row per phone number. The first row also supplies the name
                // row, so a contact with two numbers gives three rows: name, number, number. A
                // null cursor or no match leaves the list empty.
                while (c != null && c.moveToNext()) {
                    if (rows.isEmpty()) {
                        rows.add(new Row(c.getString(0), null, null));
                    }
                    rows.add(new Row(c.getString(1), null, c.getString(1)));
                }
            }
            return rows;
        }
        // A null id or an unknown contact gives no rows, which the screen shows as not found.
        Contact contact = DatabaseHelper.getInstance(context).getContact(contactId);
        if (contact != null) {
            // The name row has a null item, so tapping it does nothing in call.
            rows.add(new Row(nameOf(contact, contact.getJid()), ContactDetailsFragment.presenceOf(contact), null));
            rows.addAll(numberRows(context, contact));
        }
        return rows;
    }

    static boolean canReadContacts(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    static List<Row> numberRows(Context context, Contact contact) {
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < NUMBER_TYPES.length; i++) {
            String number = contact.getNumber(NUMBER_TYPES[i]);
            // Missing and empty numbers are skipped, so a contact with only one kind of number
            // gets a single number row.
            if (number != null && !number.isEmpty()) {
                rows.add(new Row(number, context.getString(NUMBER_LABELS[i]), number));
            }
        }
        return rows;
    }

    /**
     * Calls the number of a number row; the name row does nothing.
     */
    static void call(Activity activity, Object item) {
        // Any other item, such as the name row's null, falls through without a call.
        if (item instanceof String) {
            CallManager.getInstance().startCall(activity, (String) item, 1);
        }
    }
}
