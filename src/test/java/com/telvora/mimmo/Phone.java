/*
 * Starts Mimmo in MicroEmulator's headless mode and drives it like a user. screen waits for queued
 * display work before reading the current screen, and press finds a command by label through
 * Displayable's private methods and calls that screen's listener. type and alert poll through
 * await, which retries for about ten seconds. field reads Mimmo's static fields by reflection.
 */
package com.telvora.mimmo;

import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts Mimmo in MicroEmulator's Headless mode and presses its commands as the phone does. */
final class Phone
{
    final Mimmo midlet;

    Phone()
    {
        // Loading the MIDlet with the system class loader lets the cast below, and field, see the
        // same Mimmo class the tests use.
        Headless.main(new String[] {"--appclassloader", "system", "com.telvora.mimmo.Mimmo"});
        midlet = (Mimmo) MIDletBridge.getCurrentMIDlet();
        // Blocks until the MIDlet has set its first screen.
        await(this::screen);
    }

    /** The current screen, once the screen changes asked for so far are done. */
    Displayable screen()
    {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the display events queued before it, so the latch opening means
        // earlier screen changes are done. After 5 seconds the current screen is returned anyway.
        Display.getDisplay(midlet).callSerially(done::countDown);
        try
        {
            done.await(5, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The labels of the current screen's commands. */
    java.util.List<String> commands() throws Exception
    {
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (Object c : commandsOf(screen())) labels.add(((Command) c).getLabel());
        return labels;
    }

    /** Presses the command with that label on the current screen. */
    void press(String label) throws Exception
    {
        press(screen(), label);
    }

    /** Presses the command with that label on that screen, as when an alert over it ends. */
    void press(Displayable d, String label) throws Exception
    {
        // Labels are compared exactly and the first match wins.
        for (Object c : commandsOf(d))
        {
            if (((Command) c).getLabel().equals(label))
            {
                // The screen's own listener: the MIDlet, or an alert's, which dismisses it.
                Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
                listener.setAccessible(true);
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                return;
            }
        }
        // fail throws, so a missing label stops the test.
        fail("no command " + label + " on " + d.getTitle() + ": " + commands());
    }

    /** Selects entry i of the current list. */
    void select(int i)
    {
        List list = (List) screen();
        list.setSelectedIndex(i, true);
        // Sends SELECT_COMMAND straight to the MIDlet rather than through the list's own listener.
        midlet.commandAction(List.SELECT_COMMAND, list);
    }

    /** Types into the text field with that label on the current form, once it is there. */
    void type(String label, String text)
    {
        // Retries while the form lacks the field, but a current screen that is not a Form throws
        // ClassCastException at once, since await does not catch it.
        TextField field = await(() ->
        {
            Form form = (Form) screen();
            for (int i = 0; i < form.size(); i++)
            {
                if (form.get(i) instanceof TextField && label.equals(form.get(i).getLabel())) return (TextField) form.get(i);
            }
            return null;
        });
        field.setString(text);
    }

    /** Waits until the current screen is an alert, and returns its title and text. */
    String alert()
    {
        Alert alert = (Alert) await(() -> screen() instanceof Alert ? screen() : null);
        return alert.getTitle() + ": " + alert.getString();
    }

    /** Returns a static field of Mimmo. */
    static Object field(String name) throws Exception
    {
        Field f = Mimmo.class.getDeclaredField(name);
        f.setAccessible(true);
        // The null receiver means only static fields can be read.
        return f.get(null);
    }

    static <T> T await(Supplier<T> found)
    {
        for (int i = 0; i < 100; i++)
        {
            T t = found.get();
            // Boolean.FALSE counts as not found, so a Supplier of Boolean can be used as a
            // condition. 100 tries with 100 ms sleeps give about 10 seconds, plus the time each
            // screen call waits.
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
        return fail("timed out");
    }

    @SuppressWarnings("unchecked")
    private static Vector<Object> commandsOf(Displayable d) throws Exception
    {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<Object>) m.invoke(d);
    }
}
