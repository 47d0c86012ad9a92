/*
 * Turns user actions into outgoing blocks and turns incoming iq answers into plain values.
 * Presences come from the private presence helper, with a type and an optional to. Iq requests
 * come from query, which makes an Iq with a fresh id and one query child carrying the namespace;
 * the roster and register builders then fill that child. The read side walks received blocks:
 * getRoster into JIDs, registerResponse into field blocks and error into one line of text. The
 * class keeps no state, so one instance can serve every call.
 */
package com.telvora.jabber;

import com.telvora.jabber.datablocks.Iq;
import com.telvora.jabber.datablocks.Presence;

import java.util.Vector;

/**
 * Builds the blocks that the client sends and reads those that it receives.
 */
public class JabberParser
{
    private static final String ROSTER = "jabber:iq:roster";
    private static final String REGISTER = "jabber:iq:register";

    /**
     * Returns a presence that shows away.
     */
    public JabberDataBlock away()
    {
        Presence presence = new Presence();
        // The presence has no type attribute, which makes it an available presence, and its show
        // is set to away.
        presence.addChild("show", "away");
        return presence;
    }

    /**
     * Returns the unavailable presence that ends a session.
     */
    public JabberDataBlock logout()
    {
        return presence("unavailable", null);
    }

    /**
     * Returns a request for the roster.
     */
    public JabberDataBlock rosterRequest()
    {
        return query("get", null, ROSTER);
    }

    /**
     * Returns a request that adds or updates the contact, its nick as name.
     */
    public JabberDataBlock rosterSet(JID jid)
    {
        Iq iq = query("set", null, ROSTER);
        // query always adds a query child, so getChildBlock finds the one just made.
        JabberDataBlock item = iq.getChildBlock("query").addChild("item", null);
        // The roster keeps bare addresses, so any resource is dropped before sending.
        item.setAttribute("jid", jid.getUserHost());
        item.setAttribute("name", jid.getNick());
        return iq;
    }

    /**
     * Returns a request that removes the contact from the roster.
     */
    public JabberDataBlock rosterRemove(String jid)
    {
        Iq iq = query("set", null, ROSTER);
        JabberDataBlock item = iq.getChildBlock("query").addChild("item", null);
        item.setAttribute("jid", jid);
        // Subscription remove is how the roster protocol deletes an item; no name is sent with it.
        item.setAttribute("subscription", "remove");
        return iq;
    }

    /**
     * Returns a request to see the presence of that address.
     */
    public JabberDataBlock subscribe(String to)
    {
        return presence("subscribe", to);
    }

    /**
     * Returns the approval of that address's request.
     */
    public JabberDataBlock subscribed(String to)
    {
        return presence("subscribed", to);
    }

    /**
     * Returns the end of the subscription to that address.
     */
    public JabberDataBlock unsubscribe(String to)
    {
        return presence("unsubscribe", to);
    }

    /**
     * Returns the acknowledgement of that address's unsubscribe.
     */
    public JabberDataBlock unsubscribed(String to)
    {
        return presence("unsubscribed", to);
    }

    /**
     * Returns a request for the registration fields of that server or gateway.
     */
    public JabberDataBlock registerRequest(String to)
    {
        return query("get", to, REGISTER);
    }

    /**
     * Returns the registration on that server or gateway with those fields (JabberDataBlocks).
     */
    public JabberDataBlock register(Vector fields, String to)
    {
        Iq iq = query("set", to, REGISTER);
        JabberDataBlock query = iq.getChildBlock("query");
        // The field blocks are added as they are, so the caller's own blocks become children of
        // this request.
        for (int i = 0; i < fields.size(); i++) query.addChild((JabberDataBlock) fields.elementAt(i));
        return iq;
    }

    /**
     * Returns the roster items of the iq as JIDs with nick and subscription.
     */
    public Vector getRoster(Iq iq)
    {
        Vector roster = new Vector();
        Vector items = iq.getChildBlock("query").getChildBlocks();
        // A query with no items gives an empty Vector rather than null.
        for (int i = 0; items != null && i < items.size(); i++)
        {
            JabberDataBlock item = (JabberDataBlock) items.elementAt(i);
            // A missing name or subscription attribute leaves null in the JID, and getNick then
            // falls back to the user part.
            JID jid = new JID(item.getAttribute("jid"));
            jid.setNick(item.getAttribute("name"));
            jid.setSubscription(item.getAttribute("subscription"));
            roster.addElement(jid);
        }
        return roster;
    }

    /**
     * Returns the plain fields of a jabber:iq:register query (instructions, registered and the
     * fields asked), leaving out extensions such as a data form, which have a namespace.
     */
    public Vector registerResponse(JabberDataBlock query)
    {
        Vector fields = new Vector();
        Vector children = query.getChildBlocks();
        for (int i = 0; children != null && i < children.size(); i++)
        {
            JabberDataBlock child = (JabberDataBlock) children.elementAt(i);
            // For example, an <x xmlns='jabber:x:data'> form is skipped, while <username/> and
            // <instructions> are kept.
            if (child.getAttribute("xmlns") == null) fields.addElement(child);
        }
        return fields;
    }

    /**
     * Returns the error of a block as text: its code, its conditions and its text.
     */
    public String error(JabberDataBlock block)
    {
        JabberDataBlock error = block.getChildBlock("error");
        // A block without an error child still yields a non-null message that callers can show.
        if (error == null) return "unknown error";
        StringBuffer text = new StringBuffer();
        if (error.getAttribute("code") != null) text.append(error.getAttribute("code")).append(' ');
        Vector details = error.getChildBlocks();
        for (int i = 0; details != null && i < details.size(); i++)
        {
            JabberDataBlock detail = (JabberDataBlock) details.elementAt(i);
            text.append(detail.getTagName().equals("text") ? detail.getText() : detail.getTagName()).append(' ');
        }
        // For <error code='404'><item-not-found/><text>gone</text></error> the buffer holds "404
        // item-not-found gone " and the trim removes the trailing space.
        return text.append(error.getText()).toString().trim();
    }

    private Presence presence(String type, String to)
    {
        Presence presence = new Presence();
        presence.setAttribute("type", type);
        if (to != null) presence.setAttribute("to", to);
        return presence;
    }

    private Iq query(String type, String to, String namespace)
    {
        Iq iq = new Iq(type);
        if (to != null) iq.setAttribute("to", to);
        // The namespace goes on the query child, which rosterSet, rosterRemove and register find
        // by tag and append to.
        iq.addChild("query", null).setAttribute("xmlns", namespace);
        return iq;
    }
}
