/*
 * Builds an alert dialog from the same rows the contact profile screen shows, reusing its row
 * builder and its call helper. Row 0 of those rows is the name row and becomes the title; the rest
 * become the dialog's tappable items.
 */
package org.belrito.iris.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.cisco.webexcalling.R;

import java.util.List;

/**
 * The contact of the arguments ("contactId", "nativeContact") in a dialog: the name as title and
 * its numbers; tapping a number calls it.
 */
public class ContactDetailDialogFragment extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments are read as an empty bundle: a null id and a lookup in the app's
        // store, not the phone's contacts.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        List<SwitchableListFragment.Row> rows = ContactProfileFragment.rowsFor(requireContext(),
                args.getString("contactId"), args.getBoolean("nativeContact", false));
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setPositiveButton(R.string.ok, null);
        if (rows.isEmpty()) {
            return builder.setMessage(R.string.contact_not_found).create();
        }
        // Skips the name row. subList is a view of rows, so the click lambda indexes the same rows
        // as the labels. Example: rows [name, work, mobile] give two items, and tapping item 1
        // calls the mobile row's item.
        List<SwitchableListFragment.Row> numbers = rows.subList(1, rows.size());
        String[] items = new String[numbers.size()];
        for (int i = 0; i < items.length; i++) {
            SwitchableListFragment.Row row = numbers.get(i);
            // Phone-contact rows have no subtitle and show just the number; stored-contact rows
            // read as "label: number".
            items[i] = row.subtitle == null ? row.title : row.subtitle + ": " + row.title;
        }
        return builder.setTitle(rows.get(0).title)
                .setItems(items, (dialog, which) -> ContactProfileFragment.call(requireActivity(), numbers.get(which).item))
                .create();
    }
}
