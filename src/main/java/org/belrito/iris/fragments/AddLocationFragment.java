/*
 * Keeps the Anywhere numbers as one comma-joined preference string: getLocations parses it, and
 * save writes it back and leaves the screen. Save first drops the old number, then adds the
 * cleaned new one unless it is empty or already stored. An edit therefore leaves no stale entry,
 * and saving an empty field works like delete.
 */
package org.belrito.iris.fragments;

import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.cisco.webexcalling.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.belrito.iris.util.PreferenceUtils;

/**
 * Adds an Anywhere location, or edits or deletes the one whose number is in "telephonenumber".
 */
public class AddLocationFragment extends SettingsPage {

    public static final String TAG = "AddLocationFragment";

    private static final String LOCATIONS = "anywhere_locations";

    /**
     * The stored location numbers, in the order they were added.
     */
    static List<String> getLocations() {
        String stored = PreferenceUtils.getString(LOCATIONS, "");
        // An empty or missing value gives an empty list rather than one empty entry. The result is
        // a mutable ArrayList, so callers can add and remove.
        return TextUtils.isEmpty(stored) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(stored.split(",")));
    }

    @Override
    protected int getTitleRes() {
        return R.string.add_location;
    }

    @Override
    protected void addRows() {
        String oldNumber = getArguments() != null ? getArguments().getString("telephonenumber") : null;
        EditText number = addField(R.string.phone_number, oldNumber, InputType.TYPE_CLASS_PHONE);
        addRow(R.string.save, v -> {
            List<String> locations = getLocations();
            locations.remove(oldNumber);
            // A comma would split the stored list.
            String newNumber = number.getText().toString().replace(",", "").trim();
            // Example: stored "111,222", editing 222 into "3,33" removes 222, cleans the input to
            // 333, and saves "111,333".
            if (!newNumber.isEmpty() && !locations.contains(newNumber)) {
                locations.add(newNumber);
            }
            save(locations);
        });
        if (oldNumber != null) {
            addRow(R.string.delete, v -> {
                List<String> locations = getLocations();
                locations.remove(oldNumber);
                save(locations);
            });
        }
    }

    private void save(List<String> locations) {
        PreferenceUtils.putString(LOCATIONS, TextUtils.join(",", locations));
        requireFragmentManager().popBackStack();
    }
}
