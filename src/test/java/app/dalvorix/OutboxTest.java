/*
 * Checks the outbox through its status line and a local BoxServer: which stored last result or
 * queue state the line shows first, and how one pump walks the queue when one file is refused and
 * a later one fails.
 */
package app.dalvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import box.BoxServer;

import java.io.File;
import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutboxTest {
    /**
     * Bytes the box takes as a picture; the plain text payload in the second test is refused.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2};
    private final Context c = RuntimeEnvironment.getApplication();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void statusLineOrderIsBadcodeThenWaitingThenRefusedThenOk() throws Exception {
        Store.setRailLast(c, "badcode:no");
        // The stored badcode result is ignored while the rail is off.
        assertEquals("", Outbox.statusLine(c));             // rail off
        Store.setRailCode(c, "http://127.0.0.1:9/box#s");
        Store.setRailOn(c, true);
        Outbox.enqueueBytes(c, JPEG, "Map_1.jpg");
        assertEquals(c.getString(R.string.rail_st_badcode, "no"), Outbox.statusLine(c));
        // With a file waiting, a stored refusal gives way to the sending line with the count of
        // waiting files.
        Store.setRailLast(c, "refused:too big");
        assertEquals(c.getString(R.string.rail_st_sending, 1), Outbox.statusLine(c));
        Store.setRailLast(c, "offline");
        assertEquals(c.getString(R.string.rail_st_offline, 1), Outbox.statusLine(c));
        // Empty queue with offline stored gives only the plain on line; a refusal shows again once
        // nothing waits.
        Outbox.clear(c);
        assertEquals(c.getString(R.string.rail_st_on), Outbox.statusLine(c));
        Store.setRailLast(c, "refused:too big");
        assertEquals(c.getString(R.string.rail_st_refused, "too big"), Outbox.statusLine(c));
    }

    @Test
    public void afterARefusalTheNextIsSentAndAFailureHoldsTheRest() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        BoxServer s = BoxServer.start(port, tmp.newFolder());
        try {
            Store.setRailCode(c, s.code());
            Store.setRailOn(c, true);
            Outbox.enqueueBytes(c, "text".getBytes(), "Map_1.jpg");    // refused: not a JPEG
            Outbox.enqueueBytes(c, JPEG, "Map_2.jpg");
            assertTrue(new File(Outbox.dir(c), "Map_3.jpg").mkdir()); // unreadable: a plain failure
            Outbox.enqueueBytes(c, JPEG, "Map_4.jpg");
            // Map_1 is refused and dropped, Map_2 arrives, the Map_3 failure ends the pump without
            // Map_4 being received, so two files wait and the line reads offline with 2.
            Outbox.pump(c);
            assertEquals(Collections.singletonList("Map_2.jpg"), s.received());
            assertEquals(c.getString(R.string.rail_st_offline, 2), Outbox.statusLine(c));
        } finally {
            s.stop();
        }
    }
}
