/*
 * Exercises DatabaseHelper's message, contact and room store directly through the app's singleton
 * instance under Robolectric, with no server involved. The first test saves a mix of one-to-one
 * and group messages, then reads them back by window, by sender and with a limit, counts unread
 * ones, marks a window read and deletes a room. The second saves a contact and two rooms and looks
 * them up by either of their ids. The absolute counts assume the store holds nothing else when
 * each test starts.
 */
package org.belrito.iris.datamodel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrito.android.umslibrary.model.RoomState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());

    /**
     * Builds a message whose read state follows its direction: sent ones start read and received
     * ones unread. The body repeats the id, so a row can be identified by either field.
     */
    private static MessageBean message(String id, String from, String to, String type, boolean sender, long ts) {
        MessageBean bean = new MessageBean();
        bean.setMsgId(id);
        bean.setFrom(from);
        bean.setTo(to);
        bean.setType(type);
        bean.setIsSender(sender);
        bean.setReadState(sender ? MessageBean.STATE_READ : MessageBean.STATE_UNREAD);
        bean.setCreatedTs(ts);
        bean.setBody(id);
        return bean;
    }

    @Test
    public void storeKeepsConversationsAndCountsUnread() {
        // a new chat gets an id, the window of both parties and the other party
        MessageBean start = message(null, "Me@x", "bob@x", "chat", true, 1);
        db.saveMessage(start);
        assertNotNull(start.getMsgId());
        // The window id expected here is both addresses in lower case joined by a comma, even
        // though the sender was given with a capital letter.
        assertEquals("bob@x,me@x", start.getWindowId());
        assertEquals("bob@x", start.getContactId());

        db.saveMessage(message("b1", "bob@x", "me@x", "chat", false, 3));
        db.saveMessage(message("b2", "bob@x", "me@x", "chat", false, 2));
        db.saveMessage(message("r1", "ann@x", "room@x", "groupchat", false, 4));
        db.saveMessage(message("r2", "me@x", "room@x", "groupchat", true, 5));

        // Rows come back ordered by createdTs, not by save order: start (1), b2 (2), b1 (3). So b2
        // sits at index 1 even though it was saved after b1. A null sender and a limit of 0 put no
        // further bound on the result.
        List<MessageBean> chat = db.getMessages("bob@x,me@x", null, 0);
        assertEquals(3, chat.size());
        assertEquals("b2", chat.get(1).getMsgId());
        assertEquals("bob@x", chat.get(1).getContactId());
        assertEquals("room@x", db.getMessage("r1").getWindowId());
        assertEquals("room@x", db.getMessage("r1").getContactId());
        // The sender filter still matches r2 when given in a different case, and the limit of 1
        // keeps a single row.
        assertEquals("r2", db.getMessages("room@x", "ME@x", 1).get(0).getMsgId());
        assertEquals(1, db.getMessages("room@x", null, 1).size());

        // Only received rows start unread: b1, b2 and r1 make 3, while start and r2 were sent and
        // so start read.
        assertEquals(3, db.getUnreadCount(null));
        assertEquals(2, db.getUnreadCount("bob@x,me@x"));
        db.updateReadState("bob@x,me@x", MessageBean.STATE_READ);
        assertEquals(0, db.getUnreadCount("bob@x,me@x"));
        assertEquals(MessageBean.STATE_READ, db.getMessage("b1").getReadState());

        // The count returned is 1 even though the room held r1 and r2. Afterwards only the three
        // messages of the one-to-one window remain, and all of them are read.
        assertEquals(1, db.deleteConversation("room@x"));
        assertNull(db.getMessage("r2"));
        assertEquals(0, db.getUnreadCount(null));
        assertEquals(3, db.getMessages(null, null, 0).size());
    }

    @Test
    public void contactsAndRoomsAreFoundByEitherId() {
        Contact contact = new Contact();
        contact.setJid("bob@x");
        contact.setContactId("bob");
        contact.setNumber(2, "5550101");
        db.saveContact(contact);
        // The contact is found by its address regardless of case, and also by its contact id.
        assertEquals("5550101", db.getContact("BOB@x").getNumber(2));
        assertEquals("bob@x", db.getContact("bob").getJid());
        assertNull(db.getContact("ann"));

        db.saveRoom(new RoomState("room-bob@x", "bob@x", 1, null, true));
        // This room's own address is the owner of the room saved just before, so a lookup by that
        // address could match either room.
        db.saveRoom(new RoomState("bob@x", "ann@x", 2, "https://rooms/ann", false));
        assertEquals("room-bob@x", db.getRoom("room-bob@x").getJid());
        // an own address wins over an owner
        assertEquals("ann@x", db.getRoom("bob@x").getOwner());
        // No room has this address as its own, so the room is found through its owner.
        assertTrue(db.getRoom("ann@x").getUrl().endsWith("/ann"));
        assertFalse(db.getRoom("ann@x").isActive());
    }
}
