/*
 * Opens a TCP socket through the MIDP generic connection framework and keeps its input and output
 * streams for the stream's reader and writer. It also remembers the server name for the stream
 * header.
 */
package com.telvora.jabber;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The phone's socket to a Jabber server.
 */
public class meConnector
{
    private String server;
    private StreamConnection connection;
    private InputStream in;
    private OutputStream out;

    /**
     * Opens the socket; a refused connection throws.
     */
    public meConnector(String server, int port) throws IOException
    {
        this.server = server;
        connection = (StreamConnection) Connector.open("socket://" + server + ":" + port);
        in = connection.openInputStream();
        out = connection.openOutputStream();
    }

    /**
     * Returns the name of the server, as the stream header addresses it.
     */
    public String getServer()
    {
        return server;
    }

    /**
     * Returns what the server sends.
     */
    public InputStream getInputStream()
    {
        return in;
    }

    /**
     * Returns what goes to the server.
     */
    public OutputStream getOutputStream()
    {
        return out;
    }

    /**
     * Closes both streams and the socket.
     */
    public void close() throws IOException
    {
        // The streams are closed before the connection they came from.
        in.close();
        out.close();
        connection.close();
    }
}
