/*
 * Keeps the roster and the on-line set as data apart from the screen, and rebuilds the screen from
 * them only in update. updateList merges roster pushes and setPresence marks contacts on or off
 * line, but neither redraws, so update must follow them for a change to appear. The shown Vector
 * is rebuilt together with the entries, so a selected index maps to its contact even when off-line
 * contacts are hidden. All lookups compare bare addresses, so a full address with a resource
 * matches its roster item.
 */
package com.telvora.mimmo;

import com.telvora.jabber.JID;
import com.telvora.jabber.datablocks.Presence;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.List;

/**
 * The contacts screen: the roster, each contact with whether it is on line.
 */
public class BuddyList extends List
{
    private String title;
    /**
     * The roster as JIDs with nick and subscription.
     */
    private Vector roster = new Vector();
    /**
     * The bare JIDs of the contacts on line.
     */
    private Hashtable online = new Hashtable();
    /**
     * The contact of each entry, by index.
     */
    private Vector shown = new Vector();
    private boolean viewAll = true;
    private int jidView = 0;

    /**
     * Creates an empty list.
     */
    public BuddyList(String title)
    {
        super(title, List.IMPLICIT);
        this.title = title;
    }

    /**
     * Empties the list and shows that the roster is being fetched.
     */
    public void populating()
    {
        roster.removeAllElements();
        online.clear();
        shown.removeAllElements();
        deleteAll();
        setTitle(title + " (loading)");
    }

    /**
     * Merges roster items (JIDs) into the roster; one with subscription remove leaves it.
     */
    public void updateList(Vector items)
    {
        for (int i = 0; i < items.size(); i++)
        {
            JID item = (JID) items.elementAt(i);
            // indexOf matches on the bare address, so a push for an existing contact replaces it
            // in place and keeps its position.
            int index = indexOf(item.getUserHost());
            if ("remove".equals(item.getSubscription()))
            {
                // Removing a contact that is not in the roster does nothing.
                if (index >= 0) roster.removeElementAt(index);
            }
            else if (index >= 0) roster.setElementAt(item, index);
            else roster.addElement(item);
        }
    }

    /**
     * Marks the sender of an available or unavailable presence on line or off line.
     */
    public void setPresence(Presence presence)
    {
        String userHost = new JID(presence.getAttribute("from")).getUserHost();
        String type = presence.getAttribute("type");
        // A presence without a type means available; the key is also stored as the value because a
        // Hashtable takes no null values. Other types, such as subscribe or error, leave the set
        // as it is.
        if (type == null) online.put(userHost, userHost);
        else if (type.equals("unavailable")) online.remove(userHost);
    }

    /**
     * Redraws the entries from the roster; off-line contacts only when viewing all.
     */
    public void update()
    {
        setTitle(title);
        shown.removeAllElements();
        deleteAll();
        for (int i = 0; i < roster.size(); i++)
        {
            JID jid = (JID) roster.elementAt(i);
            boolean on = online.containsKey(jid.getUserHost());
            // For example, with viewAll false and a roster of three where only the second contact
            // is on line, one entry is shown and shown holds just that JID at index 0.
            if (viewAll || on)
            {
                append(ChatList.show(jid, jidView) + (on ? " (online)" : " (offline)"), null);
                shown.addElement(jid);
            }
        }
    }

    /**
     * Sets whether off-line contacts are shown.
     */
    public void setViewAll(boolean viewAll)
    {
        this.viewAll = viewAll;
    }

    /**
     * Tells whether off-line contacts are shown.
     */
    public boolean isViewAll()
    {
        return viewAll;
    }

    /**
     * Sets how contacts are shown: 0 nick, 1 name, other the JID.
     */
    public void setJIDView(int jidView)
    {
        this.jidView = jidView;
    }

    /**
     * Returns the roster's JID for a full or bare address, else a new JID of it.
     */
    public JID searchJID(String from)
    {
        int index = indexOf(from);
        // A sender who is not in the roster still gets a JID, whose nick falls back to its user
        // part.
        return index < 0 ? new JID(from) : (JID) roster.elementAt(index);
    }

    /**
     * Tells whether the presence of that address is subscribed to.
     */
    public boolean isSubscribed(String userHost)
    {
        int index = indexOf(userHost);
        if (index < 0) return false;
        String subscription = ((JID) roster.elementAt(index)).getSubscription();
        // Only to and both mean the user receives this contact's presence; from and none do not.
        return "to".equals(subscription) || "both".equals(subscription);
    }

    /**
     * Returns the contact of the selected entry.
     */
    public JID getSelectedJID()
    {
        // The selected index counts displayed entries, which is why shown is used here and not
        // roster.
        return (JID) shown.elementAt(getSelectedIndex());
    }

    /**
     * Returns the address of the selected entry.
     */
    public String getSelectedJIDString()
    {
        return getSelectedJID().getJID();
    }

    private int indexOf(String address)
    {
        String userHost = new JID(address).getUserHost();
        for (int i = 0; i < roster.size(); i++)
        {
            if (((JID) roster.elementAt(i)).getUserHost().equals(userHost)) return i;
        }
        return -1;
    }
}
