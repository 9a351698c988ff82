/*
 * Queries the phone's contacts provider for starred contacts sorted by display name, one row per
 * contact, whose item is the provider's contact id. A tap sends that id to the activity with
 * "nativeContact" set, so the details are read from the provider rather than from the app's store.
 */
package org.belrito.iris.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.cisco.webexcalling.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.listeners.ActivityListener;

/**
 * The phone's starred contacts (when the app may read contacts). Tapping one opens its details.
 */
public class FavoritesFragment extends SwitchableListFragment {

    public static final String TAG = "FavoritesFragment";

    @Override
    protected int getTitleRes() {
        return R.string.favorites;
    }

    @Override
    protected List<Row> loadRows() {
        List<Row> rows = new ArrayList<>();
        // Without permission there is no query; the list is empty and the empty text shows.
        if (!ContactProfileFragment.canReadContacts(requireContext())) {
            return rows;
        }
        try (Cursor c = requireContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.Contacts.STARRED + " = 1", null, ContactsContract.Contacts.DISPLAY_NAME)) {
            while (c != null && c.moveToNext()) {
                // Column 1 is the name and column 0 the id; the id string is the item that
                // onRowClick receives.
                rows.add(new Row(c.getString(1), null, c.getString(0)));
            }
        }
        return rows;
    }

    @Override
    protected void onRowClick(Object item) {
        Bundle bundle = new Bundle();
        bundle.putString("contactId", (String) item);
        // Marks the id as a provider contact id, not a store jid.
        bundle.putBoolean("nativeContact", true);
        ((ActivityListener) requireActivity()).showNativeContactDetails(bundle, null);
    }

    @Override
    protected int getEmptyText() {
        return R.string.no_favorites;
    }
}
