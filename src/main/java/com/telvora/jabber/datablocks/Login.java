/*
 * Builds the non-SASL login iq in one step: a set request with the usual id, holding a
 * jabber:iq:auth query whose username, password and resource children carry the given text.
 */
package com.telvora.jabber.datablocks;

import com.telvora.jabber.JabberDataBlock;

/**
 * The login request (jabber:iq:auth, non-SASL).
 */
public class Login extends Iq
{
    /**
     * Creates the request for that account and resource.
     */
    public Login(String username, String password, String resource)
    {
        super("set");
        JabberDataBlock query = addChild("query", null);
        query.setAttribute("xmlns", "jabber:iq:auth");
        query.addChild("username", username);
        query.addChild("password", password);
        query.addChild("resource", resource);
    }
}
