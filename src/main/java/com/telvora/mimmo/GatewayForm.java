/*
 * Replaces the inherited form items with a choice of known gateways on the user's server and a
 * free text field; getTransport picks which one to register on.
 */
package com.telvora.mimmo;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

/**
 * The form that registers the user on a gateway to another network.
 */
public class GatewayForm extends RegisterForm
{
    private ChoiceGroup gatewayCG;
    private TextField otherTF;

    /**
     * Creates the form, offering the gateways of the contact types on the user's server.
     */
    public GatewayForm(String title, String server)
    {
        super(title);
        // A gateway has no Server field of its own.
        deleteAll();
        gatewayCG = new ChoiceGroup("Gateway", ChoiceGroup.EXCLUSIVE);
        // Starting at 1 skips the Jabber entry, whose gateway is null.
        for (int i = 1; i < ContactForm.GATEWAYS.length; i++)
        {
            gatewayCG.append(ContactForm.GATEWAYS[i] + "." + server, null);
        }
        otherTF = new TextField("Other gateway", "", 64, TextField.ANY);
        append(gatewayCG);
        append(otherTF);
    }

    /**
     * Returns the gateway typed, else the one chosen.
     */
    public String getTransport()
    {
        String other = otherTF.getString();
        // Typed text always wins, so the field must be empty for the list to count; with server
        // example.com and no text, the first choice gives icq.example.com.
        return other.length() > 0 ? other : gatewayCG.getString(gatewayCG.getSelectedIndex());
    }
}
