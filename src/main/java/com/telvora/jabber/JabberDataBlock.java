/*
 * Models one XML element as a tree: a tag, a Hashtable of attributes, an ordered list of child
 * blocks and the element's own text. The stream reader fills blocks through setAttribute, addChild
 * and addText, and the senders build them the same way. toString then turns the whole tree back
 * into XML, each child writing itself in turn. Text is kept apart from the children, so mixed
 * content loses its place among them.
 */
package com.telvora.jabber;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One XML element of a Jabber stream: its tag, attributes, child elements and text.
 */
public class JabberDataBlock
{
    private String tagName;
    private Hashtable attributes = new Hashtable();
    /**
     * Child blocks in order. It stays null while there are none, which callers test for.
     */
    private Vector childBlocks = null;
    private StringBuffer text = new StringBuffer();

    /**
     * Creates an empty element with that tag.
     */
    public JabberDataBlock(String tagName)
    {
        this.tagName = tagName;
    }

    /**
     * Returns the tag name.
     */
    public String getTagName()
    {
        return tagName;
    }

    /**
     * Returns the value of that attribute, or null when it is absent.
     */
    public String getAttribute(String name)
    {
        return (String) attributes.get(name);
    }

    /**
     * Sets an attribute.
     */
    public void setAttribute(String name, String value)
    {
        // The attributes live in a Hashtable, which takes no null name or value, so a null here
        // throws.
        attributes.put(name, value);
    }

    /**
     * Returns the child blocks, or null when there are none.
     */
    public Vector getChildBlocks()
    {
        return childBlocks;
    }

    /**
     * Returns the first child with that tag, or null.
     */
    public JabberDataBlock getChildBlock(String tagName)
    {
        for (int i = 0; childBlocks != null && i < childBlocks.size(); i++)
        {
            JabberDataBlock child = (JabberDataBlock) childBlocks.elementAt(i);
            if (child.getTagName().equals(tagName)) return child;
        }
        return null;
    }

    /**
     * Adds a child block.
     */
    public void addChild(JabberDataBlock child)
    {
        // The Vector is made only for the first child, which keeps getChildBlocks null for a leaf.
        if (childBlocks == null) childBlocks = new Vector();
        childBlocks.addElement(child);
    }

    /**
     * Adds a child with that tag and text (none when null), and returns it.
     */
    public JabberDataBlock addChild(String tagName, String text)
    {
        JabberDataBlock child = new JabberDataBlock(tagName);
        if (text != null) child.addText(text);
        addChild(child);
        return child;
    }

    /**
     * Returns the text of the element, without that of its children.
     */
    public String getText()
    {
        return text.toString();
    }

    /**
     * Appends text to the element.
     */
    public void addText(String s)
    {
        // Text from several events is joined; for "a<b/>c" the element's text becomes "ac" and b
        // stays a child.
        text.append(s);
    }

    /**
     * Returns the element as XML, attribute values and text escaped.
     */
    public String toString()
    {
        StringBuffer xml = new StringBuffer("<").append(tagName);
        // Attributes come out in the Hashtable's enumeration order, not in the order they were
        // set.
        for (Enumeration e = attributes.keys(); e.hasMoreElements(); )
        {
            String name = (String) e.nextElement();
            xml.append(' ').append(name).append("='").append(escape(getAttribute(name))).append('\'');
        }
        // An element with neither children nor text is written self-closing, as in "<presence/>".
        if (childBlocks == null && text.length() == 0) return xml.append("/>").toString();
        // The element's own text is written before all its children, whatever order it arrived in.
        xml.append('>').append(escape(text.toString()));
        for (int i = 0; childBlocks != null && i < childBlocks.size(); i++)
        {
            // Each child writes itself, so its text and attributes are escaped at its own level.
            xml.append(childBlocks.elementAt(i).toString());
        }
        return xml.append("</").append(tagName).append('>').toString();
    }

    private static String escape(String s)
    {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            switch (ch)
            {
                case '<':  out.append("&lt;");   break;
                case '>':  out.append("&gt;");   break;
                case '&':  out.append("&amp;");  break;
                // Both quote characters are escaped because attribute values are written between
                // single quotes and must not end early.
                case '\'': out.append("&apos;"); break;
                case '"':  out.append("&quot;"); break;
                default:   out.append(ch);
            }
        }
        return out.toString();
    }
}
