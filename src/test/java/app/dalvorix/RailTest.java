/*
 * Tests the drop code and the outbox against a real BoxServer on a free local port: Drop.parse and
 * Drop.me tell a good code from a wrong secret and an unreachable box, and Outbox.pump sends
 * queued files in name order, drops a refused file, keeps files while the box is down or the
 * secret is wrong, and reports each outcome in the status line.
 */
package app.dalvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import box.BoxServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RailTest {
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Binds port 0 to learn a free port, then closes the socket so the box can take that port.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Keeps the code up to the # and swaps what follows for a wrong secret.
     */
    private static Drop.Code wrongSecret(BoxServer s) {
        return Drop.parse(s.code().replaceAll("#.*", "#wrong"));
    }

    @Test
    public void setUpChecksTheCode() throws Exception {
        assertNull(Drop.parse("not a code"));
        BoxServer s = BoxServer.start(freePort(), tmp.newFolder());
        // Spaces and a newline around the code are accepted.
        Drop.Code code = Drop.parse(" " + s.code() + "\n");
        try {
            assertEquals("box", code.name);
            Drop.me(code);
            try {
                Drop.me(wrongSecret(s));
                fail();
            } catch (Drop.Refused e) {
                assertTrue(e.code);
                assertTrue(e.getMessage().contains("wrong secret"));
            }
        } finally {
            s.stop();
        }
        // With the box stopped the call must fail with a plain IOException; Refused is caught
        // first so a refusal cannot pass as one.
        try {
            Drop.me(code);
            fail();
        } catch (Drop.Refused e) {
            fail("unreachable is not a refusal");
        } catch (IOException expected) {
        }
    }

    @Test
    public void pumpSendsInOrderDropsRefusedAndWaitsOffline() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File folder = tmp.newFolder();
        int port = freePort();
        BoxServer s = BoxServer.start(port, folder);
        try {
            Store.setRailCode(c, s.code());
            Store.setRailOn(c, true);
            Outbox.enqueueBytes(c, JPEG, "Map_2.jpg");
            Outbox.enqueueBytes(c, JPEG, "Map_1.jpg");
            Outbox.enqueueBytes(c, "text".getBytes(), "Map_3.jpg");
            Outbox.pump(c);
            // Enqueued as 2 then 1 but received as 1 then 2; the text file is refused and removed
            // from the queue.
            assertEquals(Arrays.asList("Map_1.jpg", "Map_2.jpg"), s.received());
            assertEquals(0, Outbox.waiting(c));
            assertEquals(c.getString(R.string.rail_st_refused, "Map_3.jpg is not a JPEG"),
                    Outbox.statusLine(c));

            s.stop();
            Outbox.enqueueBytes(c, JPEG, "Map_4.jpg");
            Outbox.pump(c);
            assertEquals(c.getString(R.string.rail_st_offline, 1), Outbox.statusLine(c));

            // The stored code still names this port, so the waiting Map_4 gets delivered on the
            // next pump.
            s = BoxServer.start(port, folder);     // same folder: same secret
            Outbox.pump(c);
            assertTrue(new File(folder, "Map_4.jpg").isFile());
            assertEquals(c.getString(R.string.rail_st_ok), Outbox.statusLine(c));

            Store.setRailCode(c, s.code().replaceAll("#.*", "#wrong"));
            Outbox.enqueueBytes(c, JPEG, "Map_5.jpg");
            Outbox.pump(c);
            // A wrong secret keeps the file queued, unlike the refused text file, which was
            // dropped.
            assertEquals(1, Outbox.waiting(c));
            assertTrue(Outbox.statusLine(c).contains("wrong secret"));
        } finally {
            s.stop();
        }
    }
}
