/*
 * Gives message blocks two constructors: an empty one that the stream fills, and one that builds
 * an outgoing chat. getBody reads the body child's text back.
 */
package com.telvora.jabber.datablocks;

import com.telvora.jabber.JabberDataBlock;

/**
 * A message block.
 */
public class Message extends JabberDataBlock
{
    /**
     * Creates an empty message, as the stream reads one.
     */
    public Message()
    {
        super("message");
    }

    /**
     * Creates a chat message with that body to that address.
     */
    public Message(String to, String body)
    {
        super("message");
        setAttribute("to", to);
        setAttribute("type", "chat");
        addChild("body", body);
    }

    /**
     * Returns the text of the body, or "" when there is none.
     */
    public String getBody()
    {
        JabberDataBlock body = getChildBlock("body");
        // A message without a body gives "", so callers need no null check.
        return body == null ? "" : body.getText();
    }
}
