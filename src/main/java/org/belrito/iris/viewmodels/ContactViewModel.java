/*
 * getCallTarget builds a fresh target for an id and fills it from the contacts database when a
 * match exists. It then publishes the target in one LiveData that every call reuses.
 */
package org.belrito.iris.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.belrito.android.xsilibrary.calls.CallTarget;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.util.AppUtils;

/**
 * The call target of a conversation's other party, from the stored contacts.
 */
public class ContactViewModel extends ViewModel {
    private final MutableLiveData<CallTarget> callTarget = new MutableLiveData<>();

    /**
     * The target for the given address or contact id, with the stored contact's names and work
     * number and extension when there is one.
     */
    public LiveData<CallTarget> getCallTarget(String id) {
        CallTarget target = new CallTarget();
        target.setUserId(id);
        // A null id skips the database lookup, giving a target whose user id is null and nothing
        // else set.
        Contact contact = id == null ? null : DatabaseHelper.getInstance(AppUtils.getAppContext()).getContact(id);
        if (contact != null) {
            target.setFirstName(contact.getFirstName());
            target.setLastName(contact.getLastName());
            target.setNumber(contact.getNumber(2));
            target.setExtension(contact.getNumber(4));
        }
        // setValue must run on the main thread, and each call replaces what every observer of the
        // returned LiveData sees.
        callTarget.setValue(target);
        return callTarget;
    }
}
