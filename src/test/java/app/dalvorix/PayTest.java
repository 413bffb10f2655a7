/*
 * Checks the payment helpers: how Pay normalises phone numbers and messages, builds the web and
 * app links, and what openSwish and openVipps return and start for a given configuration and set
 * of installed packages, using Robolectric's package manager shadow to install apps and its
 * activity shadow to read started intents.
 */
package app.dalvorix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private static final String NUM = "070-123 45 67";

    /**
     * Resets the configured numbers so those set in openReturnsWhatHappened do not reach other
     * tests.
     */
    @After
    public void tearDown() { Cfg.setForTest(null, null, null, null, null); }

    @Test
    public void numbersFollowTheSwishRules() {
        // A leading 0 becomes 46, while 0046 and + prefixes are dropped along with spaces and
        // dashes; the digits must start with 46 and count 10 to 12, else the result is empty, as
        // for null.
        assertEquals("46812345678", Pay.swishNumber("08-123 456 78"));
        assertEquals("46701234567", Pay.swishNumber("0046 70 123 45 67"));
        assertEquals("46701234567", Pay.swishNumber("+46 70 123 45 67"));
        assertEquals("4612345678", Pay.swishNumber("46 1234 5678"));      // 10 digits: shortest
        assertEquals("461234567890", Pay.swishNumber("461234567890"));   // 12 digits: longest
        assertEquals("", Pay.swishNumber("46 123 4567"));
        assertEquals("", Pay.swishNumber("4612345678901"));
        assertEquals("", Pay.swishNumber("47 70 123 45 67"));
        assertEquals("", Pay.swishNumber(null));
        // vippsNumber puts a plus before the same digits; too short a number gives an empty
        // string.
        assertEquals("+46701234567", Pay.vippsNumber(NUM));
        assertEquals("", Pay.vippsNumber("123"));
    }

    @Test
    public void messageKeepsFiftyAllowedCharactersTrimmed() {
        // Characters outside the allowed set, such as brackets, ampersand, quotes and semicolon,
        // are removed and the ends trimmed.
        assertEquals("Hi bx", Pay.cleanMessage(" Hi <b>&\"x\"; "));
        assertEquals("a".repeat(50), Pay.cleanMessage("a".repeat(60)));
        // The cut to 50 leaves 49 letters and a space, and trimming after the cut drops the space.
        assertEquals("a".repeat(49), Pay.cleanMessage("a".repeat(49) + " b"));
        assertEquals("", Pay.cleanMessage(null));
    }

    @Test
    public void linksCarryNumberAndEncodedMessage() {
        // The slash is removed by cleaning, spaces become %20 and the å is percent-encoded as its
        // two UTF-8 bytes.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=Rent%2056%20%C3%A5",
                Pay.swishUrl(NUM, "Rent 5/6 å"));
        // A message that cleans to nothing leaves out the msg parameter; a number failing the
        // rules gives no link.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567", Pay.swishUrl(NUM, " <> "));
        assertEquals("", Pay.swishUrl("12", "x"));
        String d = Pay.swishDataUrl(NUM, "Rent \"5\"");
        assertEquals("{\"version\":1,\"payee\":{\"value\":\"46701234567\",\"editable\":false},"
                + "\"message\":{\"value\":\"Rent 5\",\"editable\":false}}",
                Uri.decode(d.substring("swish://payment?data=".length())));
        assertEquals("{\"version\":1,\"payee\":{\"value\":\"46701234567\",\"editable\":false}}",
                Uri.decode(Pay.swishDataUrl(NUM, "").substring(21)));
        assertEquals("", Pay.swishDataUrl("", "x"));
    }

    /**
     * Installs a bare package; with launcher set it also registers a main activity with a MAIN and
     * LAUNCHER filter.
     */
    private static void install(Activity a, String pkg, boolean launcher) {
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        pm.installPackage(p);
        if (!launcher) return;
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(cn, f);
    }

    @Test
    public void openReturnsWhatHappened() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // No number: 2 before the install checks.
        assertEquals(2, Pay.openSwish(a, "x"));
        assertEquals(2, Pay.openVipps(a));
        Cfg.setForTest(null, NUM, NUM, null, null);
        // With a number configured but no matching app installed yet, openVipps returns 1.
        assertEquals(1, Pay.openVipps(a));
        install(a, Pay.SWISH_PKG, false);
        // For Swish the installed package alone is enough, without a launcher entry: 0, and the
        // started intent targets that package with the web link as data.
        assertEquals(0, Pay.openSwish(a, "Rent"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Pay.SWISH_PKG, i.getPackage());
        assertEquals(Pay.swishUrl(NUM, "Rent"), i.getDataString());
        // MobilePay (the second package) without a launcher entry: 2; with one: opened, number copied.
        install(a, "dk.danskebank.mobilepay", false);
        assertEquals(2, Pay.openVipps(a));
        install(a, "dk.danskebank.mobilepay", true);
        assertEquals(0, Pay.openVipps(a));
        assertEquals("dk.danskebank.mobilepay", shadowOf(a).getNextStartedActivity().getPackage());
        assertEquals("+46701234567", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
    }
}
