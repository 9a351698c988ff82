/*
 * Resolves the signed-in user's ids and looks contacts up by them in the local store, and asks the
 * messaging server for fresh presence. The ids come from the BridgeUtils profile when there is
 * one, otherwise from the stored user id paired with ApiClient's user jid.
 */
package org.belrito.iris.managers;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtils;

/**
 * The user's own directory entry and the stored contacts' refresh.
 */
public class ContactManager {
    private static ContactManager instance;

    public static synchronized ContactManager getInstance() {
        if (instance == null) {
            instance = new ContactManager();
        }
        return instance;
    }

    /**
     * The user's ids: from the profile, else from the stored account; null when signed out.
     */
    public ContactInfo getOwnContactInfo() {
        UserProfileData profile = BridgeUtils.getInstance().getUserProfile();
        if (profile != null) {
            // When a profile exists it wins outright, so ids from the profile and from the stored
            // account are never mixed.
            return new ContactInfo(profile.getUserId(), profile.getImpId());
        }
        String userId = PreferenceUtils.getUserId();
        // An empty stored id counts as signed out, just like a missing one.
        return TextUtils.isEmpty(userId) ? null : new ContactInfo(userId, ApiClient.getInstance().getUserJid());
    }

    /**
     * The stored contact with the IM id, else with the user id, or null.
     */
    public Contact getContact(ContactInfo info) {
        if (info == null) {
            return null;
        }
        DatabaseHelper db = DatabaseHelper.getInstance(AppUtils.getAppContext());
        // The IM id lookup comes first, so a contact stored under the IM id wins over one stored
        // under the user id.
        Contact contact = db.getContact(info.getImpId());
        return contact != null ? contact : db.getContact(info.getUserId());
    }

    /**
     * Fetches the contacts' presence and the rooms from the messaging server into the store.
     */
    public void refreshContacts() {
        ApiClient.getInstance().requestPresence(null);
    }
}
