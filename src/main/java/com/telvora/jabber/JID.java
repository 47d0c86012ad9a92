/*
 * Holds one Jabber address as text and works out its parts when asked. getUserHost cuts at the
 * first slash, getName cuts that result at the at sign, and getNick prefers the roster nick over
 * getName. Nick and subscription are plain fields that the roster reader sets, so a JID made from
 * text alone has neither.
 */
package com.telvora.jabber;

/**
 * A Jabber address (user@host/resource), with the nick and subscription that the roster gives it.
 */
public class JID
{
    private String jid;
    private String nick;
    private String subscription;

    /**
     * Creates the address from its text.
     */
    public JID(String jid)
    {
        this.jid = jid;
    }

    /**
     * Returns the address as given.
     */
    public String getJID()
    {
        return jid;
    }

    /**
     * Returns user@host, without the resource.
     */
    public String getUserHost()
    {
        // For "user@host/res" the slash is at index 9, giving "user@host"; an address with no
        // slash comes back whole.
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    /**
     * Returns the user part, or the host for an address that has none.
     */
    public String getName()
    {
        String userHost = getUserHost();
        int at = userHost.indexOf('@');
        return at < 0 ? userHost : userHost.substring(0, at);
    }

    /**
     * Returns the nick from the roster, or else the user part.
     */
    public String getNick()
    {
        // An empty nick counts as none, so a roster item with name='' still shows its user part.
        return nick != null && nick.length() > 0 ? nick : getName();
    }

    /**
     * Sets the nick.
     */
    public void setNick(String nick)
    {
        this.nick = nick;
    }

    /**
     * Returns the roster's subscription (none, to, from, both or remove), or null.
     */
    public String getSubscription()
    {
        return subscription;
    }

    /**
     * Sets the roster's subscription.
     */
    public void setSubscription(String subscription)
    {
        this.subscription = subscription;
    }

    /**
     * Tells whether the address is a gateway's: one with no user part, such as icq.localhost.
     */
    public static boolean isGateway(String jid)
    {
        // A JID is built only to strip the resource first, so "icq.localhost/registered" also
        // counts as a gateway.
        return new JID(jid).getUserHost().indexOf('@') < 0;
    }
}
