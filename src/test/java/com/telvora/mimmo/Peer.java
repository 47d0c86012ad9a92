/*
 * Supplies a second Jabber account for SessionTest. The constructor connects to localhost:5222,
 * waits for the stream features, registers with password pw, logs in as resource peer, then asks
 * for the roster and announces presence, failing the test if either iq answer is not a result.
 * Every received block is queued by blockArrived on the stream's thread, and expect consumes that
 * queue, so each wait also throws away the blocks that came before its match.
 */
package com.telvora.mimmo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.telvora.jabber.JabberDataBlock;
import com.telvora.jabber.JabberListener;
import com.telvora.jabber.JabberParser;
import com.telvora.jabber.JabberStream;
import com.telvora.jabber.datablocks.Login;
import com.telvora.jabber.datablocks.Presence;
import com.telvora.jabber.meConnector;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** A second account on Prosody, on a JabberStream of its own, that registers and logs in. */
final class Peer implements JabberListener
{
    final String jid;
    final JabberStream stream;
    /**
     * Filled by the stream's listener thread and drained by the test thread, with no bound.
     */
    private final LinkedBlockingQueue<JabberDataBlock> blocks = new LinkedBlockingQueue<>();

    Peer(String user) throws Exception
    {
        jid = user + "@localhost";
        JabberDataBlock username = new JabberDataBlock("username");
        username.addText(user);
        JabberDataBlock password = new JabberDataBlock("password");
        password.addText("pw");
        Vector<Object> fields = new Vector<>();
        fields.add(username);
        fields.add(password);
        stream = new JabberStream(new meConnector("localhost", 5222));
        stream.setJabberListener(this);
        // Registering waits for the features so the stream is open before the first send.
        expect(b -> b.getTagName().equals("stream:features"));
        stream.send(new JabberParser().register(fields, "localhost"));
        // The first iq after registering must have type result, and an error reply fails the test
        // here.
        assertEquals("result", expect(b -> b.getTagName().equals("iq")).getAttribute("type"));
        stream.send(new Login(user, "pw", "peer"));
        assertEquals("result", expect(b -> b.getTagName().equals("iq")).getAttribute("type"));
        // Asking for the roster makes Prosody deliver subscription answers to this session.
        stream.send(new JabberParser().rosterRequest());
        stream.send(new Presence());
    }

    /** Waits for the next block that matches, dropping the others. */
    JabberDataBlock expect(Predicate<JabberDataBlock> wanted) throws InterruptedException
    {
        // Each poll waits up to 10 seconds. Non-matching blocks are dropped for good, and a
        // 10-second silence ends in fail, which throws.
        for (JabberDataBlock b; (b = blocks.poll(10, TimeUnit.SECONDS)) != null; )
        {
            if (wanted.test(b)) return b;
        }
        return fail("nothing came");
    }

    /** Waits for a presence of that type (null: available) from the phone's account. */
    JabberDataBlock presence(String type, String from) throws InterruptedException
    {
        // String.valueOf turns a missing attribute into the text null, so the type null, or the
        // string "null", matches an available presence. The from check is a prefix test, so any
        // resource of the account matches.
        return expect(b -> b instanceof Presence && String.valueOf(b.getAttribute("from")).startsWith(from)
                      && String.valueOf(type).equals(String.valueOf(b.getAttribute("type"))));
    }

    public void beginConversation()
    {
    }

    /**
     * Runs on the stream's thread and only queues the block, leaving all checks to expect on the
     * test thread.
     */
    public void blockArrived(JabberDataBlock block)
    {
        blocks.add(block);
    }

    /**
     * Ignores the end of the connection, so a lost stream shows only as an expect timing out.
     */
    public void connectionTerminated(Exception e)
    {
    }
}
