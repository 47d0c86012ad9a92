/*
 * Holds one line of text, replaced on each setMessage so old questions never pile up.
 */
package com.telvora.mimmo;

import javax.microedition.lcdui.Form;

/**
 * The form that asks a yes or no question.
 */
public class ConfirmForm extends Form
{
    /**
     * Creates an empty form.
     */
    public ConfirmForm()
    {
        super("Confirm");
    }

    /**
     * Shows the question.
     */
    public void setMessage(String message)
    {
        deleteAll();
        append(message);
    }
}
