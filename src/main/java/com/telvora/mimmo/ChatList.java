/*
 * Shows a rolling log of messages and keeps a senders Vector in step with the List entries, so a
 * selection gives back its sender. insert appends an entry, then drops the oldest entries while
 * the count is over maxMessages. show formats a JID by view code and is shared with BuddyList.
 */
package com.telvora.mimmo;

import com.telvora.jabber.JID;

import java.util.Vector;

import javax.microedition.lcdui.List;

/**
 * The chat screen: one entry a message, its sender first, the oldest dropped beyond the maximum.
 */
public class ChatList extends List
{
    private String title;
    /**
     * The sender of each entry, by index.
     */
    private Vector senders = new Vector();
    private int jidView = 0;
    private int maxMessages = 10;

    /**
     * Creates an empty chat.
     */
    public ChatList(String title)
    {
        super(title, List.IMPLICIT);
        this.title = title;
    }

    /**
     * Adds a message from jid, keeping at most getMaxMessages() entries.
     */
    public void insert(JID jid, String text)
    {
        append(show(jid, jidView) + ": " + text, null);
        senders.addElement(jid);
        // With the default limit of 10, the eleventh insert drops entry 0; after the limit is
        // lowered, the next insert drops as many entries as needed at once.
        while (size() > maxMessages)
        {
            delete(0);
            senders.removeElementAt(0);
        }
    }

    /**
     * Empties the chat.
     */
    public void deleteAll()
    {
        // Overridden so that the senders Vector is emptied along with the entries and the indexes
        // stay aligned.
        super.deleteAll();
        senders.removeAllElements();
    }

    /**
     * Returns the sender of the selected entry.
     */
    public JID getSelectedJID()
    {
        return (JID) senders.elementAt(getSelectedIndex());
    }

    /**
     * Sets how senders are shown: 0 nick, 1 name, other the JID.
     */
    public void setJIDView(int jidView)
    {
        this.jidView = jidView;
    }

    /**
     * Returns how senders are shown.
     */
    public int getJIDView()
    {
        return jidView;
    }

    /**
     * Sets how many entries the chat keeps.
     */
    public void setMaxMessages(int maxMessages)
    {
        // A new limit takes effect only at the next insert, which is when the list is trimmed.
        this.maxMessages = maxMessages;
    }

    /**
     * Returns how many entries the chat keeps.
     */
    public int getMaxMessages()
    {
        return maxMessages;
    }

    /**
     * Shows in the title whether the session is on line.
     */
    public void logged(boolean online)
    {
        setTitle(title + (online ? " (online)" : " (offline)"));
    }

    /**
     * Returns jid as the view code asks: 0 nick, 1 name, other the JID.
     */
    static String show(JID jid, int view)
    {
        switch (view)
        {
            case 0:  return jid.getNick();
            case 1:  return jid.getName();
            // Any code other than 0 or 1 shows the address as given, resource included.
            default: return jid.getJID();
        }
    }
}
