package com.telvora.jabber;

/**
 * Receives the events of a JabberStream.
 */
public interface JabberListener
{
    /**
     * Called when the server's stream header has come and blocks may be sent.
     */
    public void beginConversation();

    /**
     * Called for each top-level element that the server sends.
     */
    public void blockArrived(JabberDataBlock block);

    /**
     * Called when the server ends the stream (e is null) or reading fails.
     */
    public void connectionTerminated(Exception e);
}
