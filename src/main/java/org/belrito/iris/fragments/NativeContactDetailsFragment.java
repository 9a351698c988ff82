/*
 * Shows a contact from the phone's own contacts by handing its id to the shared profile row
 * builder, with the flag set to true.
 */
package org.belrito.iris.fragments;

import java.util.List;

/**
 * A contact of the phone's own contacts (argument "contactId"): its name and numbers; tapping a
 * number calls it.
 */
public class NativeContactDetailsFragment extends ContactProfileFragment {

    public static final String TAG = "NativeContactDetailsFragment";

    @Override
    protected List<Row> loadRows() {
        return rowsFor(requireContext(), getContactId(), true);
    }
}
