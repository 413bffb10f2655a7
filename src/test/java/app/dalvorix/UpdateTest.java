/*
 * Runs UpdateCheck against a local BoxServer serving feed.txt. A newer code offers an update whose
 * button opens the feed's url. An older code reports the newest version, and a stopped server
 * reports unreachable. Last it checks that the package-replaced broadcast raises one notification.
 * status() shows its answer as a dialog after a read, so nextDialog idles the main looper until a
 * new dialog appears.
 */
package app.dalvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import box.BoxServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        // Clears the test feed after each test, so that later tests see no update source.
        Cfg.setForTest(null, null, null, null, null);
    }

    /** Waits (bounded) for the dialog that status() posts after its read. */
    private static String nextDialog(Dialog before) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds, before failing.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Compared by identity, so that the dialog from an earlier call is not taken as the
            // new answer.
            if (d != null && d != before) return shadowOf(d).getMessage().toString();
            Thread.sleep(25);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void statusOffersNewerVersionThenUpdatedNotice() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // With no feed configured, the label says the check is not set up.
        assertTrue(UpdateCheck.label(a).contains("not set up"));

        File folder = tmp.newFolder();
        // Code 2 is newer, with display name 1.1 and the url the update button must open.
        Files.write(new File(folder, "feed.txt").toPath(),
                "code=2\nname=1.1\nurl=http://127.0.0.1:1/dalvorix.apk\n".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server take any free port.
        BoxServer s = BoxServer.start(0, folder);
        // The server's code ends in "/box#" and a secret. Replacing that tail with "/feed" gives
        // the feed's address on the same host and port.
        String feed = s.code().replaceAll("/box#.*", "/feed");
        Cfg.setForTest(feed, null, null, null, null);
        try {
            UpdateCheck.status(a);
            assertTrue(nextDialog(null).contains("1.1"));
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The positive button is expected to start an activity whose data is the feed's url.
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("http://127.0.0.1:1/dalvorix.apk",
                    shadowOf(a).getNextStartedActivity().getDataString());
            assertTrue(UpdateCheck.label(a).contains("1.1"));

            // Code 1 is not newer, so the answer must say this is the newest.
            Files.write(new File(folder, "feed.txt").toPath(),
                    "code=1\nname=1.0\nurl=http://127.0.0.1:1/x\n".getBytes(StandardCharsets.UTF_8));
            UpdateCheck.status(a);
            // d is passed so that the first dialog, still the latest, is skipped.
            assertTrue(nextDialog(d).contains("newest"));
            assertTrue(UpdateCheck.label(a).startsWith("Check"));

            // With the server down, the read fails and the dialog must say not reachable.
            s.stop();
            Dialog before = ShadowAlertDialog.getLatestAlertDialog();
            UpdateCheck.status(a);
            assertTrue(nextDialog(before).contains("not reachable"));
        } finally {
            s.stop();
        }

        // The system's broadcast once the app was replaced reaches the manifest's receiver.
        a.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(a.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, and its text names version 1.0.
        assertEquals(1, shadowOf(nm).size());
        assertEquals("Updated to 1.0", shadowOf(shadowOf(nm).getAllNotifications().get(0))
                .getContentText().toString());
    }
}
