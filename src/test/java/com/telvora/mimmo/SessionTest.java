/*
 * Runs one MIDlet session against Prosody on localhost:5222 in Order number, each test starting on
 * the screen the previous one left. Bob and carol are extra accounts made through Peer that send
 * to and receive from the phone's account. list waits until the current screen's title starts with
 * the given text.
 */
package com.telvora.mimmo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.telvora.jabber.JabberParser;
import com.telvora.jabber.JabberStream;
import com.telvora.jabber.meConnector;
import com.telvora.jabber.datablocks.Login;
import com.telvora.jabber.datablocks.Message;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/** One session of the MIDlet against Prosody on localhost:5222, one command after another. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SessionTest
{
    /**
     * Milliseconds make a new user name each run, so registering in test 1 does not hit an
     * existing account.
     */
    static final String USER = "a" + System.currentTimeMillis();
    static final String ME = USER + "@localhost";
    static final Phone phone = new Phone();
    static Peer bob;
    static Peer carol;

    static List list(String title)
    {
        // This is a prefix match, so Chat also matches Chat (offline), and a screen with a
        // matching title that is not a List throws ClassCastException.
        return Phone.await(() -> phone.screen().getTitle().startsWith(title) ? (List) phone.screen() : null);
    }

    @Test
    @Order(1)
    void newAccountRegistersOnTheServer() throws Exception
    {
        phone.press("New account");
        phone.type("Server", "localhost");
        // Submitting the server leads to a form whose username and password fields come from the
        // server's reply.
        phone.press("Submit");
        phone.type("username", USER);
        phone.type("password", "pw");
        phone.press("Register");
        assertEquals("Registration OK: You have a new account on localhost", phone.alert());
        phone.press("OK");
    }

    @Test
    @Order(2)
    void loginRefusesAWrongPasswordThenShowsTheRoster() throws Exception
    {
        // Bob registers and logs in before the phone, so he can be added as a contact in test 3.
        bob = new Peer("b" + USER);
        phone.press("Login");
        Form login = (Form) phone.screen();
        phone.type("Username *", USER);
        phone.type("Password *", "bad");
        phone.type("Server", "localhost");
        phone.press("Login");
        // The server's error condition appears as the alert text.
        assertEquals("Error: not-authorized", phone.alert());
        assertEquals("Login aborted!\nPress cancel", ((StringItem) login.get(0)).getText());
        // Cancel is pressed on the login form because the alert is current.
        phone.press(login, "Cancel");
        phone.press("Login");
        // Only the password is retyped, since the reopened form keeps the username and server.
        phone.type("Password *", "pw");
        phone.press("Login");
        list("Contacts");
        phone.press("Chat");
        // With an empty chat and no selection, Read Msg gives the error.
        phone.press("Read Msg");
        assertEquals("Error: Select a contact or a message to reply to!", phone.alert());
        phone.press("OK");
    }

    @Test
    @Order(3)
    void addedContactIsSubscribedToAndShownOnline() throws Exception
    {
        phone.press("Contacts");
        phone.press("Add contact");
        phone.press("Add");
        phone.type("Jabber ID", bob.jid);
        phone.type("Nick", "Bob");
        phone.press("Add");
        // Bob waits for the phone's subscribe and approves it, after which Contacts shows the nick
        // online.
        bob.presence("subscribe", ME);
        bob.stream.send(new JabberParser().subscribed(ME));
        Phone.await(() -> list("Contacts").size() == 1 && list("Contacts").getString(0).equals("Bob (online)"));
    }

    @Test
    @Order(4)
    void receivedMessageIsListedAndSetsTheReplyTarget() throws Exception
    {
        // The chat line uses the nick, and messageTB takes the sender's nick as its title, which
        // is the reply target.
        bob.stream.send(new Message(ME, "hi there"));
        phone.press("Chat");
        Phone.await(() -> list("Chat").size() == 1);
        assertEquals("Bob: hi there", list("Chat").getString(0));
        assertEquals("Bob", ((TextBox) Phone.field("messageTB")).getTitle());
        phone.press("Read Msg");
        assertEquals("Chat (online): Bob: hi there", phone.alert());
        phone.press("OK");
    }

    @Test
    @Order(5)
    void sentMessageReachesTheContactUtf8Encoded() throws Exception
    {
        // Accented letters, the euro sign and XML special characters check escaping and the UTF-8
        // round trip to bob.
        String text = "h\u00e9llo \u20ac <&'\">";
        // Selecting the received line opens the reply TextBox.
        phone.select(0);
        ((TextBox) phone.screen()).setString(text);
        phone.press("Send");
        assertEquals(text, ((Message) bob.expect(b -> b instanceof Message)).getBody());
        assertEquals(USER + ": " + text, list("Chat").getString(1));
        // Selecting the phone's own line and cancelling leads back to the chat list.
        phone.select(1);
        phone.press("Cancel");
        list("Chat");
    }

    @Test
    @Order(6)
    void undeliveredMessageShowsTheErrorAndClearEmptiesTheChat() throws Exception
    {
        // An error-type message addressed to the phone's JavaPhone resource is listed as
        // undelivered with the name of its error condition, at index 2 after the two earlier
        // lines.
        Message error = new Message(ME + "/JavaPhone", "lost");
        error.setAttribute("type", "error");
        error.addChild("error", null).addChild("item-not-found", null);
        bob.stream.send(error);
        Phone.await(() -> list("Chat").size() == 3);
        assertEquals(USER + ": Undelivered: item-not-found", list("Chat").getString(2));
        phone.press("Clear");
        assertEquals(0, list("Chat").size());
    }

    @Test
    @Order(7)
    void editedContactGetsTheNewNick() throws Exception
    {
        phone.press("Contacts");
        // Add commits the edit with the changed nick.
        phone.press("Edit selected contact");
        phone.type("Nick", "Robert");
        phone.press("Add");
        Phone.await(() -> list("Contacts").getString(0).equals("Robert (online)"));
    }

    @Test
    @Order(8)
    void subscriptionRequestIsAskedAndApproved() throws Exception
    {
        carol = new Peer("c" + USER);
        carol.stream.send(new JabberParser().subscribe(ME));
        // Carol's subscribe makes the phone show a ConfirmForm.
        Form question = Phone.await(() -> phone.screen() instanceof ConfirmForm ? (Form) phone.screen() : null);
        assertEquals("Do you authorize " + carol.jid + " to insert you in his contact list?",
                     ((StringItem) question.get(0)).getText());
        phone.press("Yes");
        // After Yes, carol receives subscribed and then the phone's own subscribe back, in that
        // order, since expect drops what it passes.
        carol.presence("subscribed", ME);
        carol.presence("subscribe", ME);
        list("Contacts");
    }

    @Test
    @Order(9)
    void pauseAnnouncesAwayAndResumeKeepsTheSession() throws Exception
    {
        Object screen = phone.screen();
        phone.midlet.pauseApp();
        // pauseApp sends a presence with no type attribute, which the "null" type matches, and a
        // show of away.
        assertEquals("away", carol.presence("null", ME).getChildBlock("show").getText());
        phone.midlet.startApp();
        assertEquals(screen, phone.screen());
    }

    @Test
    @Order(10)
    void gatewayRegistrationSucceedsThenIsKnown() throws Exception
    {
        phone.press("New gateway");
        // The second press is on the screen the first one opened.
        phone.press("New gateway");
        phone.type("username", "12345");
        phone.type("password", "pw");
        phone.press("Register");
        assertEquals("Gateway OK: You have registered on icq.localhost", phone.alert());
        phone.press("OK");
        phone.press("New gateway");
        phone.press("New gateway");
        // The second attempt goes straight to this alert without asking for fields again.
        assertEquals("Registration OK: Gateway already registered", phone.alert());
        phone.press("OK");
        phone.press("Cancel");
    }

    @Test
    @Order(11)
    void deletedContactLeavesTheList() throws Exception
    {
        // Entry 0 must be Robert, so the delete removes bob and not carol.
        list("Contacts").setSelectedIndex(0, true);
        assertEquals("Robert (online)", list("Contacts").getString(0));
        phone.press("Delete selected contact");
        Phone.await(() -> !list("Contacts").getString(0).startsWith("Robert"));
    }

    @Test
    @Order(12)
    void logoutClosesTheStreamAndEmptiesTheLists() throws Exception
    {
        phone.press("Logout");
        // Carol sees the phone go unavailable, which shows the stream sent its logout presence.
        carol.presence("unavailable", ME);
        assertEquals("uMessenger2vio", phone.screen().getTitle());
        assertEquals(0, ((List) Phone.field("chatList")).size() + ((List) Phone.field("buddyList")).size());
    }

    @Test
    @Order(13)
    void connectionClosedByTheServerMarksTheChatOffline() throws Exception
    {
        phone.press("Login");
        // The login form keeps the credentials from test 2, so pressing again logs in.
        phone.press("Login");
        list("Contacts");
        phone.press("Chat");
        // A second login with the phone's resource makes Prosody close the phone's stream.
        JabberStream twin = new JabberStream(new meConnector("localhost", 5222));
        twin.setJabberListener(bob);
        twin.send(new Login(USER, "pw", "JavaPhone"));
        list("Chat (offline)");
    }

    @Test
    @Order(14)
    void exitEndsTheMidletEvenAfterTheStreamWasLost() throws Exception
    {
        phone.press("Exit");
        // Once Exit has run, the emulator's current MIDlet is no longer this one.
        assertNotEquals(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
