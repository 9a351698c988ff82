/*
 * Reads contacts and rooms from the DatabaseHelper store and turns them into CallTargets for
 * CallManager, preferring a dial-in bridge over a plain dial number. A bridge is looked for first
 * as a type 3 participant on the room's own contact, then on its owner's contact, and last on the
 * room record, each passed through BridgeUtils.formatBridge. Observer registration is handed to an
 * ObserverRelay built with the contacts and rooms Uris. Every lookup goes to the store; nothing is
 * cached here.
 */
package org.belrito.iris.managers;

import android.database.ContentObserver;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.RoomState;
import com.belrito.android.xsilibrary.calls.CallTarget;
import com.cisco.webexcalling.R;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.DatabaseHelper;
import org.belrito.iris.datamodel.db.RoomParticipant;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The directory: the contacts and rooms in the local store, and the call targets made from them.
 * Registered observers hear of contact changes as "vcardupdate" and of room changes as
 * "mucroomlistupdate".
 */
public class ContactDirectory {
    /**
     * The types are tried in this order within each contact. Contacts are scanned in store order,
     * and the first contact with any match wins, whichever type matched.
     */
    private static final int[] NUMBER_TYPES = {2, 8, 4};

    private static ContactDirectory instance;

    private final ObserverRelay relay;

    private ContactDirectory() {
        // Maps each store Uri to the string resource naming the update that observers hear for it.
        Map<Uri, Integer> uris = new LinkedHashMap<>();
        uris.put(DatabaseHelper.CONTACTS_URI, R.string.vcardupdate);
        uris.put(DatabaseHelper.ROOMS_URI, R.string.mucroomlistupdate);
        relay = new ObserverRelay(uris);
    }

    public static synchronized ContactDirectory getInstance() {
        if (instance == null) {
            instance = new ContactDirectory();
        }
        return instance;
    }

    private static DatabaseHelper db() {
        return DatabaseHelper.getInstance(AppUtils.getAppContext());
    }

    public void registerObserver(ContentObserver observer) {
        relay.add(observer, observer);
    }

    public void unregisterObserver(ContentObserver observer) {
        relay.remove(observer);
    }

    /**
     * The stored contact with this address or contact id, or null.
     */
    public Contact getContactByJid(String jid) {
        return db().getContact(jid);
    }

    public Contact getContactById(String id) {
        return getContactByJid(id);
    }

    public Contact findContact(String id) {
        return getContactByJid(id);
    }

    /**
     * The stored contact with this work, mobile or extension number, or null.
     */
    public Contact getContactByNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        // A linear scan that loads the full contact list on every call.
        for (Contact contact : db().getContacts()) {
            for (int type : NUMBER_TYPES) {
                String own = contact.getNumber(type);
                // PhoneNumberUtils.compare matches loosely rather than by exact string, so
                // separators such as spaces or dashes do not stop a match.
                if (own != null && PhoneNumberUtils.compare(own, number)) {
                    return contact;
                }
            }
        }
        return null;
    }

    /**
     * The stored contact of the target's user, or else one made from the target's fields.
     */
    public Contact toContact(CallTarget target) {
        Contact contact = db().getContact(target.getUserId());
        // The built contact is not saved to the store, and both its jid and its contact id are the
        // target's user id.
        if (contact == null) {
            contact = new Contact();
            contact.setJid(target.getUserId());
            contact.setContactId(target.getUserId());
            contact.setFirstName(target.getFirstName());
            contact.setLastName(target.getLastName());
            contact.setNumber(2, target.getNumber());
            // Number and extension go under types 2 and 4, two of the types getContactByNumber
            // checks.
            contact.setNumber(4, target.getExtension());
        }
        return contact;
    }

    /**
     * A target for calling the contact: its dial number or, for a room, its dial-in bridge.
     */
    CallTarget toCallTarget(Contact contact) {
        CallTarget target = new CallTarget();
        target.setUserId(contact.getJid());
        target.setFirstName(contact.getFirstName());
        target.setLastName(contact.getLastName());
        String bridge = getBridge(contact);
        // A bridge wins over the dial number, so a room contact dials its bridge and not
        // AppUtils.getDialNumber.
        target.setNumber(bridge != null ? bridge : AppUtils.getDialNumber(contact));
        return target;
    }

    /**
     * The target for dialling into the room with this address, or into the room this user owns:
     * the room's address and its bridge, if known. Null when no such room is stored.
     */
    CallTarget getRoomTarget(String jid) {
        RoomState room = jid == null ? null : db().getRoom(jid);
        if (room == null) {
            return null;
        }
        CallTarget target = new CallTarget();
        target.setUserId(room.getJid());
        // The room's contact is tried before its owner's; getBridge returns null for a missing
        // contact, so either lookup may find nothing.
        String bridge = getBridge(db().getContact(room.getJid()));
        if (bridge == null) {
            bridge = getBridge(db().getContact(room.getOwner()));
        }
        // Without a stored dial-in participant, the bridge the messaging server gives the room.
        target.setNumber(bridge != null || room.getBridge() == null ? bridge : BridgeUtils.formatBridge(room.getBridge()));
        // The number stays null when no bridge is found anywhere, and CallManager.roomTarget then
        // falls back to the caller's own target.
        return target;
    }

    /**
     * The target for dialling into this user's own room, or null.
     */
    public CallTarget getMyRoomTarget() {
        return getRoomTarget(ApiClient.getInstance().getUserJid());
    }

    /**
     * The far end of the call in progress, or null.
     */
    public CallTarget getCurrentCallTarget() {
        Call call = CallController.getInstance().getActiveCall();
        // Only the first remote party counts, so in a multi-party call the target is whoever is
        // listed first.
        return call == null || call.getRemoteContactInfosList().isEmpty()
                ? null : call.getRemoteContactInfosList().get(0);
    }

    /**
     * The first dial-in bridge (participant type 3) of the contact, formatted for dialling.
     */
    private static String getBridge(Contact contact) {
        if (contact != null) {
            for (RoomParticipant participant : contact.getParticipants()) {
                // The type can be null, so it is checked before the unboxed comparison with 3.
                if (participant.getType() != null && participant.getType() == 3) {
                    return BridgeUtils.formatBridge(participant.getAddress());
                }
            }
        }
        return null;
    }
}
