/*
 * Drives one shared emulated phone through tests run in their Order numbers, each starting on the
 * screen the previous one left. Test 2 saves port 5299, which is why test 3's login is refused
 * with nothing listening. Tests 4 to 6 build ChatList, BuddyList and RegisterForm directly and do
 * not touch the running MIDlet.
 */
package com.telvora.mimmo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvora.jabber.JID;
import com.telvora.jabber.JabberDataBlock;
import com.telvora.jabber.datablocks.Presence;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** What works without a server, and the rules of the screens. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OfflineTest
{
    /**
     * Created once when the class loads, so every test shares one MIDlet and its stored settings.
     */
    static final Phone phone = new Phone();

    @Test
    @Order(1)
    void startShowsIntroWithItsCommands() throws Exception
    {
        assertEquals("uMessenger2vio", phone.screen().getTitle());
        assertEquals(Arrays.asList("Login", "New account", "Settings", "About", "Exit"), phone.commands());
        // Leaves the About alert current, and the next test dismisses it with OK.
        phone.press("About");
        assertTrue(phone.alert().startsWith("uMessenger 1.0 vio: Design for Siemens"));
    }

    @Test
    @Order(2)
    void settingsAreKeptAcrossRestartsAndANonNumberStoresNothing() throws Exception
    {
        phone.press("OK");
        phone.press("Settings");
        phone.type("Max msgs", "3");
        phone.type("Server Port:", "5299");
        ((ChoiceGroup) ((Form) phone.screen()).get(2)).setSelectedIndex(1, true);
        // The ChoiceGroup at index 2 was set to entry 1, which getJIDView later reports as 1.
        phone.press("Save");
        // Calling startApp again acts as a restart, and the values are then read from Mimmo's
        // static fields.
        phone.midlet.startApp();
        assertEquals(3, ((ChatList) Phone.field("chatList")).getMaxMessages());
        assertEquals(5299, Phone.field("serverPort"));
        // A rebuilt form shows the stored Names view, so Save keeps it.
        phone.press("Settings");
        phone.press("Cancel");
        phone.press("Settings");
        phone.press("Save");
        assertEquals(1, ((ChatList) Phone.field("chatList")).getJIDView());

        phone.press("Settings");
        // An empty string is not a number, so Save alerts a NumberFormatException and the stored
        // maxMessages stays 3.
        phone.type("Max msgs", "");
        phone.press("Save");
        assertTrue(phone.alert().startsWith("Exception: java.lang.NumberFormatException"));
        // Reads the store directly, which shows the failed save wrote nothing.
        assertEquals(3, ((MimmoStore) Phone.field("mimmoStore")).loadSettings().get("maxMessages"));
    }

    @Test
    @Order(3)
    void loginChecksItsFieldsCancelsAndReportsARefusedConnection() throws Exception
    {
        Displayable intro = (Displayable) Phone.field("introForm");
        // Pressed on the intro explicitly because the current screen is still the alert left by
        // the failed save.
        phone.press(intro, "Login");
        Displayable login = phone.screen();
        // With both starred fields empty, the login is refused before any connection.
        phone.press("Login");
        assertEquals("Error: Insert username and password!", phone.alert());
        // Passes the login form because the error alert is what is current.
        phone.press(login, "Cancel");
        assertEquals(intro, phone.screen());

        phone.press("Login");
        phone.type("Username *", "alice");
        phone.type("Password *", "secret");
        phone.type("Server", "localhost");
        phone.press("Login");
        // Nothing listens on port 5299, saved above.
        Form form = (Form) phone.screen();
        // After the refused connection, the intro form is current again with the failure text as
        // its last item.
        assertEquals(intro, form);
        assertTrue(((StringItem) form.get(form.size() - 1)).getText().contains("Connection failed! Retry later."));

        // The reopened login form still holds the username and password typed before.
        phone.press("Login");
        assertEquals("alice", ((TextField) ((Form) phone.screen()).get(0)).getString());
        assertEquals("secret", ((TextField) ((Form) phone.screen()).get(1)).getString());
    }

    @Test
    @Order(4)
    void chatListKeepsOnlyTheLastMaxEntries()
    {
        ChatList chat = new ChatList("Chat");
        chat.setMaxMessages(2);
        // Three inserts with a maximum of 2 drop m1, leaving m2 first, and the sender's JID
        // becomes the selection.
        for (int i = 1; i <= 3; i++) chat.insert(new JID("bob@localhost/x"), "m" + i);
        assertEquals(2, chat.size());
        assertEquals("bob: m2", chat.getString(0));
        assertEquals("bob@localhost/x", chat.getSelectedJID().getJID());
    }

    @Test
    @Order(5)
    void buddyListShowsOnlyOnlineContactsWhenNotViewingAll()
    {
        BuddyList buddies = new BuddyList("Contacts");
        buddies.updateList(new Vector<Object>(Arrays.asList(new JID("ann@localhost"), new JID("bob@localhost"))));
        Presence presence = new Presence();
        presence.setAttribute("from", "bob@localhost/home");
        buddies.setPresence(presence);
        // With view-all off, only bob, who sent a presence, is listed, and ann, who sent none, is
        // hidden.
        buddies.setViewAll(false);
        buddies.update();
        assertEquals(1, buddies.size());
        assertEquals("bob (online)", buddies.getString(0));
        assertEquals("bob@localhost", buddies.getSelectedJIDString());
    }

    @Test
    @Order(6)
    void registerFormRefusesAnEmptyPassword()
    {
        RegisterForm form = new RegisterForm("New account");
        form.setFields(new Vector<Object>(Arrays.asList(new JabberDataBlock("username"), new JabberDataBlock("password"))));
        // confirm puts username at index 0 and password at 1, and only username is filled, so
        // check fails.
        form.confirm();
        ((TextField) form.get(0)).setString("ann");
        assertFalse(form.check());
    }
}
