/*
 * Extends the generic block with the iq tag. Outgoing requests also get a type and an id numbered
 * from a counter that all instances share.
 */
package com.telvora.jabber.datablocks;

import com.telvora.jabber.JabberDataBlock;

/**
 * An iq block: a request or its answer.
 */
public class Iq extends JabberDataBlock
{
    /**
     * Counts the requests sent, for their ids.
     */
    private static int lastId = 0;

    /**
     * Creates an empty iq, as the stream reads one.
     */
    public Iq()
    {
        super("iq");
    }

    /**
     * Creates a request of that type (get or set) with an id of its own.
     */
    public Iq(String type)
    {
        super("iq");
        setAttribute("type", type);
        // The counter is incremented before use, so the first id ends in 1.
        setAttribute("id", "mimmo" + (++lastId));
    }
}
