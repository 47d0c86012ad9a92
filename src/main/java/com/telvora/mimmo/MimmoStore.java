/*
 * Persists two fixed records in one RecordStore: record 1 holds the settings as four DataOutput
 * values and record 2 holds the account as three UTF strings. Each save writes into a byte array
 * and overwrites its record with setRecord. Each load reads the record back in the order it was
 * written, so the write and read sequences must change together. Load methods swallow errors and
 * fall back to empty results, while save methods throw.
 */
package com.telvora.mimmo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The settings and the account, kept in the phone's record store.
 */
public class MimmoStore
{
    private static final int SETTINGS = 1;
    private static final int ACCOUNT = 2;

    private RecordStore store;

    /**
     * Opens the store, creating it on the first start.
     */
    public MimmoStore()
    {
        try
        {
            // The second argument creates the store when it does not exist yet.
            store = RecordStore.openRecordStore("mimmo", true);
            // Both records exist from the first start, so their ids stay 1 and 2.
            while (store.getNumRecords() < ACCOUNT) store.addRecord(null, 0, 0);
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns maxMessages (Integer), viewNames (Integer), viewAll (Boolean) and serverPort
     * (Integer), or an empty Hashtable when nothing was saved.
     */
    public Hashtable loadSettings()
    {
        Hashtable config = new Hashtable();
        try
        {
            // A record that was added empty and never saved yields null from read, which leaves
            // the table empty.
            DataInputStream in = read(SETTINGS);
            if (in != null)
            {
                config.put("maxMessages", new Integer(in.readInt()));
                config.put("viewNames", new Integer(in.readInt()));
                config.put("viewAll", new Boolean(in.readBoolean()));
                // The record is 13 bytes: three ints and one boolean. A shorter record throws
                // partway, and the catch returns whatever keys were already put.
                config.put("serverPort", new Integer(in.readInt()));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Saves the settings.
     */
    public void saveSettings(int maxMessages, int viewNames, boolean viewAll, int serverPort)
        throws IOException, RecordStoreException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(maxMessages);
        out.writeInt(viewNames);
        out.writeBoolean(viewAll);
        out.writeInt(serverPort);
        write(SETTINGS, bytes.toByteArray());
    }

    /**
     * Returns the saved username, or "".
     */
    public String loadUsername()
    {
        return loadAccount(0);
    }

    /**
     * Returns the saved server, or "".
     */
    public String loadServer()
    {
        return loadAccount(1);
    }

    /**
     * Returns the saved password, or "".
     */
    public String loadPassword()
    {
        return loadAccount(2);
    }

    /**
     * Saves the account; the password only when savepwd is true.
     */
    public void saveAccountInfo(String username, String server, String password, boolean savepwd)
        throws IOException, RecordStoreException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(username);
        out.writeUTF(server);
        // With savepwd false, an empty string takes the password's place, so the record keeps its
        // three-string layout and loadPassword gives "".
        out.writeUTF(savepwd ? password : "");
        write(ACCOUNT, bytes.toByteArray());
    }

    /**
     * Closes the store.
     */
    public void close()
    {
        try
        {
            store.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the index'th string of the account record (username, server, password), or "".
     */
    private String loadAccount(int index)
    {
        String value = "";
        try
        {
            DataInputStream in = read(ACCOUNT);
            // The strings are read in order up to index and the last one is kept; for index 2 it
            // reads the username, the server and then the password.
            for (int i = 0; in != null && i <= index; i++) value = in.readUTF();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return value;
    }

    private DataInputStream read(int id) throws RecordStoreException
    {
        // Ids 1 and 2 are the records added on the first start, since a new store numbers its
        // records from 1.
        byte[] data = store.getRecord(id);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    private void write(int id, byte[] data) throws RecordStoreException
    {
        // setRecord replaces the whole record, so a save never leaves older bytes behind.
        store.setRecord(id, data, 0, data.length);
    }
}
