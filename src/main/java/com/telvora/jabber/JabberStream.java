/*
 * Runs one connection's XML stream in both directions. The constructor writes the opening stream
 * header at once. setJabberListener then starts a thread running run, which waits for the server's
 * header, calls beginConversation and hands each top-level element built by readBlock to
 * blockArrived until the stream ends. Sends from any thread go through the synchronized write. The
 * volatile closed flag, shared by close, send and run, decides whether the end is reported through
 * connectionTerminated.
 */
package com.telvora.jabber;

import com.telvora.jabber.datablocks.Iq;
import com.telvora.jabber.datablocks.Message;
import com.telvora.jabber.datablocks.Presence;

import java.io.IOException;
import java.io.OutputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * The XML stream to a Jabber server. It sends blocks, and reads the server's stream on a thread of
 * its own, handing each top-level element to the listener.
 */
public class JabberStream implements Runnable
{
    private meConnector connector;
    private JabberListener listener;
    /**
     * Set when the stream ends, by close or by the server. Nothing is sent or handed on after
     * it, and the read error that close causes is not reported as a lost connection.
     */
    private volatile boolean closed = false;

    /**
     * Opens the stream to the connector's server.
     */
    public JabberStream(meConnector connector) throws IOException
    {
        this.connector = connector;
        write("<?xml version='1.0'?><stream:stream to='" + connector.getServer()
              + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
    }

    /**
     * Sets the listener and starts reading. Nothing is read before, so no event is lost.
     */
    public void setJabberListener(JabberListener listener)
    {
        this.listener = listener;
        // Each call starts another reader on the same input, so the listener is set once, before
        // any thread exists.
        new Thread(this).start();
    }

    /**
     * Sends a block; a stream that has ended sends nothing.
     */
    public void send(JabberDataBlock block) throws IOException
    {
        if (!closed) write(block.toString());
    }

    /**
     * Ends the stream, if the server has not, and closes the socket.
     */
    public void close() throws IOException
    {
        // The flag is read before it is set, so the closing tag is written at most once and never
        // after the server has ended the stream.
        boolean open = !closed;
        closed = true;
        try
        {
            if (open) write("</stream:stream>");
        }
        finally
        {
            // finally closes the socket even when writing the closing tag fails.
            connector.close();
        }
    }

    /**
     * Writes each char as one byte: Mimmo has already UTF-8 encoded the message body, one byte
     * per char.
     */
    private synchronized void write(String data) throws IOException
    {
        byte[] bytes = new byte[data.length()];
        // Each char keeps only its low eight bits, so the text must already be one byte per char.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) data.charAt(i);
        OutputStream out = connector.getOutputStream();
        out.write(bytes);
        out.flush();
    }

    /**
     * Reads the server's stream until it ends or fails.
     */
    public void run()
    {
        Exception error = null;
        try
        {
            KXmlParser parser = new KXmlParser();
            parser.setInput(connector.getInputStream(), "UTF-8");
            // The first nextTag moves past the XML declaration to the server's stream:stream start
            // tag, which is not handed on.
            parser.nextTag();
            listener.beginConversation();
            // Each START_TAG at this depth is a top-level element; the server's closing stream tag
            // gives END_TAG and ends the loop with no error.
            while (parser.nextTag() == XmlPullParser.START_TAG && !closed)
            {
                listener.blockArrived(readBlock(parser));
            }
        }
        catch (Exception e)
        {
            error = e;
        }
        // After close the flag is already set, so the failure that close causes is dropped;
        // otherwise the end is reported once, with null when the server closed the stream cleanly.
        if (!closed)
        {
            closed = true;
            listener.connectionTerminated(error);
        }
    }

    /**
     * Reads the element at the parser's start tag, with all its children.
     */
    private JabberDataBlock readBlock(KXmlParser parser) throws Exception
    {
        String tag = parser.getName();
        JabberDataBlock block;
        // Only iq, message and presence get their own types, so a listener receives Iq, Message or
        // Presence objects for them and plain blocks for anything else.
        if (tag.equals("iq")) block = new Iq();
        else if (tag.equals("message")) block = new Message();
        else if (tag.equals("presence")) block = new Presence();
        else block = new JabberDataBlock(tag);
        for (int i = 0; i < parser.getAttributeCount(); i++)
        {
            block.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        int event;
        // Unlike nextTag, next also returns text events, including whitespace between children,
        // which addText keeps; nested start tags recurse, and the matching END_TAG ends this
        // level.
        while ((event = parser.next()) != XmlPullParser.END_TAG)
        {
            if (event == XmlPullParser.START_TAG) block.addChild(readBlock(parser));
            else block.addText(parser.getText());
        }
        return block;
    }
}
