/*
 * Collects an address and a nick for a contact. For a gateway type the user types only the foreign
 * ID, and getJID appends the gateway's domain, which is built at construction from the type index
 * and the user's server.
 */
package com.telvora.mimmo;

import com.telvora.jabber.JID;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The form that adds or edits a contact.
 */
public class ContactForm extends Form
{
    /**
     * The gateway of each contact type, by its index in the type list; Jabber (0) has none. The
     * gateway's domain is this name under the user's server.
     */
    static final String[] GATEWAYS = { null, "icq", "yahoo", "msn", "aim" };

    /**
     * The gateway's domain, null for a Jabber contact.
     */
    private String domain;
    private TextField idTF;
    private TextField nickTF;

    /**
     * Creates an empty form for a contact of that type (0 Jabber, 1 ICQ, 2 Yahoo!, 3 MSN, 4 AIM).
     */
    public ContactForm(int type, String server)
    {
        super("Add contact");
        // For type 1 and server example.com the domain is icq.example.com; type 0 leaves domain
        // null, so the server is not used.
        if (GATEWAYS[type] != null) domain = GATEWAYS[type] + "." + server;
        idTF = new TextField(domain == null ? "Jabber ID" : "ID on " + domain, "", 64, TextField.ANY);
        nickTF = new TextField("Nick", "", 32, TextField.ANY);
        append(idTF);
        append(nickTF);
    }

    /**
     * Creates the form filled from an existing contact, for editing.
     */
    public ContactForm(JID jid)
    {
        // Type 0 means no domain, so the null server is never joined to a name and getJID returns
        // the typed address with its nick.
        this(0, null);
        setTitle("Edit contact");
        idTF.setString(jid.getUserHost());
        nickTF.setString(jid.getNick());
    }

    /**
     * Returns the contact's JID with its nick.
     */
    public JID getJID()
    {
        String id = idTF.getString();
        JID jid = new JID(domain == null ? id : id + "@" + domain);
        jid.setNick(nickTF.getString());
        return jid;
    }
}
