/*
 * Robolectric tests that start MainActivity with a camera feature, with or without the camera
 * permission, and then search the window's view tree by text. They check which screen is shown,
 * click through settings into the about dialog and read its toast, and paste into the rail field.
 * tearDown resets Cfg after every test, so a pay number set by one test cannot reach the next.
 */
package app.dalvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @After
    public void tearDown() { Cfg.setForTest(null, null, null, null, null); }

    /** The first shown view of class c that passes p, depth first, or null. */
    static <T extends View> T first(View v, Class<T> c, Predicate<T> p) {
        // A matching view is returned before its children are searched, and hidden views never
        // match.
        if (c.isInstance(v) && v.isShown() && p.test(c.cast(v))) return c.cast(v);
        // The ViewGroup test in the loop condition ends the recursion at leaf views without a
        // failing cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T r = first(((ViewGroup) v).getChildAt(i), c, p);
            if (r != null) return r;
        }
        return null;
    }

    /** The first shown view whose text is t, or null. */
    static TextView find(View v, String t) {
        // contentEquals needs the whole text to be equal, so a longer text that merely contains t
        // does not match.
        return first(v, TextView.class, x -> t.contentEquals(x.getText()));
    }

    /** The first shown view whose text contains part, or null. */
    static TextView shown(View v, String part) {
        return first(v, TextView.class, x -> x.getText().toString().contains(part));
    }

    static MainActivity start(boolean camera) {
        Application app = RuntimeEnvironment.getApplication();
        // Every start reports a camera, so the tests differ only in whether the permission is
        // granted.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        if (camera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.setupActivity(MainActivity.class);
    }

    static View root(MainActivity a) { return a.getWindow().getDecorView(); }

    @Test
    public void startsOnCameraScreen() {
        MainActivity a = start(true);
        assertNotNull(find(root(a), a.getString(R.string.hint_find)));
        // With the permission granted, the allow button must not be on screen.
        assertEquals(null, find(root(a), a.getString(R.string.perm_allow)));
    }

    @Test
    public void withoutPermissionAsksAndShowsAllow() {
        MainActivity a = start(false);
        // The first start asks for the camera by itself; the user refuses once.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        // Rationale is set to true before the refusal is delivered, and the test then expects both
        // the allow and the settings buttons.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        a.onRequestPermissionsResult(7, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotNull(find(root(a), a.getString(R.string.perm_allow)));
        assertNotNull(find(root(a), a.getString(R.string.perm_settings)));
        assertEquals(null, find(root(a), a.getString(R.string.hint_find)));
    }

    @Test
    public void aboutShowsVersionAndSwishSaysNotInstalled() {
        // Only the second Cfg value is set, so the test expects a Swish button and no Vipps
        // button.
        Cfg.setForTest(null, "070-123 45 67", null, null, null);
        MainActivity a = start(true);
        a.showSettings(true);
        find(root(a), a.getString(R.string.about)).performClick();
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(find(d, "Version 1.0"));
        assertEquals(null, find(d, "Vipps / MobilePay"));
        find(d, "Swish").performClick();
        // No payment app is present in the test environment, so the click must end in payResult's
        // "not installed" toast for code 1.
        assertEquals("The payment app is not installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pasteLeavesCursorAtEnd() {
        Context c = RuntimeEnvironment.getApplication();
        Store.setRailBox(c, true);
        ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "some code"));
        MainActivity a = start(true);
        a.showSettings(true);
        find(root(a), a.getString(R.string.rail_paste)).performClick();
        TextView f = find(root(a), "some code");
        assertTrue(f instanceof FixedCursorEditText);
        // "some code" has 9 characters, so a selection start of 9 means FixedCursorEditText put
        // the cursor at the end of the pasted text.
        assertEquals(9, f.getSelectionStart());
        // The rail setting was switched on before the start, and it is expected to be off after
        // this paste.
        assertFalse(Store.railOn(c));
    }
}
