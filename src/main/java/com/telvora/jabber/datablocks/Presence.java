/*
 * Gives the presence tag its own type so that presences can be told apart from other blocks.
 */
package com.telvora.jabber.datablocks;

import com.telvora.jabber.JabberDataBlock;

/**
 * A presence block.
 */
public class Presence extends JabberDataBlock
{
    /**
     * Creates an available presence; the stream also reads presences into one.
     */
    public Presence()
    {
        super("presence");
    }
}
