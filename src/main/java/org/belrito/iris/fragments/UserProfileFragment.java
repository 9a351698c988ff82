/*
 * Fills the profile list with at most one row for the held user profile, followed by the number
 * rows of the contact stored under this screen's contact id. Either part is skipped when its
 * source is missing, so the list can be empty.
 */
package org.belrito.iris.fragments;

import com.belrito.android.xsilibrary.core.UserProfileData;
import com.cisco.webexcalling.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.managers.BridgeUtils;

/**
 * The signed-in user's profile: name and e-mail address, then the numbers stored for the
 * "contactId" it is opened with.
 */
public class UserProfileFragment extends ContactProfileFragment {

    public static final String TAG = "UserProfileFragment";

    @Override
    protected int getTitleRes() {
        return R.string.profile;
    }

    @Override
    protected List<Row> loadRows() {
        List<Row> rows = new ArrayList<>();
        UserProfileData profile = BridgeUtils.getInstance().getUserProfile();
        if (profile != null) {
            // This Contact exists only to carry the profile's first and last names to nameOf, with
            // the user id passed alongside.
            Contact own = new Contact();
            own.setFirstName(profile.getFirstName());
            own.setLastName(profile.getLastName());
            rows.add(new Row(nameOf(own, profile.getUserId()), profile.getEmailAddress(), null));
        }
        Contact stored = DatabaseHelper.getInstance(requireContext()).getContact(getContactId());
        if (stored != null) {
            rows.addAll(numberRows(requireContext(), stored));
        }
        return rows;
    }
}
