/*
 * Holds a registration form that first shows only a Server field and, once the server's field
 * blocks are passed to setFields, is rebuilt by confirm into instructions plus one text field per
 * requested field. The calls must come in order: setFields before isRegistered or confirm, and
 * confirm before check or getFields, because the inputs table is filled only by confirm. getFields
 * turns the typed values back into blocks named like the fields.
 */
package com.telvora.mimmo;

import com.telvora.jabber.JabberDataBlock;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The form that registers a new account on a server.
 */
public class RegisterForm extends Form
{
    /**
     * confirm removes this field from the form with deleteAll, but getServer still reads it
     * afterwards.
     */
    private TextField serverTF;
    /**
     * The fields that the server sent, as JabberParser.registerResponse gives them.
     */
    private Vector fields = new Vector();
    /**
     * The text field of each field asked, by its name.
     */
    private Hashtable inputs = new Hashtable();

    /**
     * Creates the form with its Server field.
     */
    public RegisterForm(String title)
    {
        super(title);
        serverTF = new TextField("Server", "", 32, TextField.ANY);
        append(serverTF);
    }

    /**
     * Returns the server typed.
     */
    public String getServer()
    {
        return serverTF.getString();
    }

    /**
     * Shows that the server is being connected to.
     */
    public void connect()
    {
        append("Connecting to " + getServer() + " ...\n");
    }

    /**
     * Takes the fields that the server sent.
     */
    public void setFields(Vector fields)
    {
        // Replaces the list outright. Until this is called the list is empty, so isRegistered
        // gives false and confirm shows nothing.
        this.fields = fields;
    }

    /**
     * Tells whether the server says the account is registered already.
     */
    public boolean isRegistered()
    {
        for (int i = 0; i < fields.size(); i++)
        {
            // Any block named registered counts, whatever its text.
            if (((JabberDataBlock) fields.elementAt(i)).getTagName().equals("registered")) return true;
        }
        return false;
    }

    /**
     * Shows the instructions and a text field for each field asked.
     */
    public void confirm()
    {
        // Removes the server field and the connecting text too, and clearing inputs drops old
        // names, so a second call rebuilds the form from scratch.
        deleteAll();
        inputs.clear();
        for (int i = 0; i < fields.size(); i++)
        {
            JabberDataBlock field = (JabberDataBlock) fields.elementAt(i);
            String name = field.getTagName();
            // Instructions become plain text rather than input, and a registered block is only a
            // flag, so neither gets a field.
            if (name.equals("instructions"))
            {
                append(field.getText());
            }
            else if (!name.equals("registered"))
            {
                // The field's text becomes the default value, capped at 64 characters, and only a
                // field named password is masked. If two fields share a name, both are shown but
                // inputs keeps only the later one.
                TextField input = new TextField(name, field.getText(), 64,
                                                name.equals("password") ? TextField.PASSWORD : TextField.ANY);
                inputs.put(name, input);
                append(input);
            }
        }
    }

    /**
     * Tells whether username and password are filled.
     */
    public boolean check()
    {
        // A server that asks for no username field makes this false, because filled needs the
        // field to exist.
        return filled("username") && filled("password");
    }

    /**
     * Returns the values typed, as blocks for JabberParser.register.
     */
    public Vector getFields()
    {
        Vector values = new Vector();
        // Hashtable keys come in no set order, so the returned blocks need not follow the form's
        // order.
        for (Enumeration e = inputs.keys(); e.hasMoreElements(); )
        {
            String name = (String) e.nextElement();
            JabberDataBlock value = new JabberDataBlock(name);
            value.addText(((TextField) inputs.get(name)).getString());
            values.addElement(value);
        }
        return values;
    }

    private boolean filled(String name)
    {
        TextField input = (TextField) inputs.get(name);
        // An absent field counts as unfilled, as does an empty string.
        return input != null && input.getString().length() > 0;
    }
}
