/*
 * Builds and shows a dark about dialog: a centred column of the icon glyph, name, optional
 * version, tagline and contact address, followed by pay buttons that appear only when Pay reports
 * them available. Each button runs its Pay call and passes the returned code to payResult, which
 * shows a toast only for codes 1 and 2.
 */
package app.dalvorix;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** The about box: icon, name, version, tagline and contact, with the pay buttons when set up. */
final class About {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private About() {}

    static void show(Activity a, String icon, String name, String version, String tagline) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(Ui.dp(a, 20), Ui.dp(a, 16), Ui.dp(a, 20), Ui.dp(a, 8));
        TextView ic = Ui.text(a, icon, 44, Ui.TEXT, false);
        ic.setGravity(Gravity.CENTER);
        col.addView(ic);
        TextView nm = Ui.text(a, name, 22, Ui.TEXT, true);
        nm.setGravity(Gravity.CENTER);
        col.addView(nm);
        // A null or empty version leaves out the whole row, so no bare "Version " line is shown.
        if (version != null && !version.isEmpty()) {
            TextView vr = Ui.text(a, "Version " + version, 14, Ui.DIM, false);
            vr.setGravity(Gravity.CENTER);
            col.addView(vr);
        }
        TextView tl = Ui.text(a, tagline, 15, Ui.TEXT, false);
        tl.setGravity(Gravity.CENTER);
        col.addView(tl, Ui.lpMargin(a, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 12, 0, 0));
        col.addView(Ui.text(a, a.getString(R.string.contact_email), 14, Ui.LINE, false),
                Ui.lpMargin(a, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        // Each pay button shows only when Cfg names a number it accepts.
        if (Pay.swishAvailable())
            col.addView(Ui.button(a, "Swish", Ui.ACCENT, Color.BLACK,
                    v -> payResult(a, Pay.openSwish(a, name))),
                    Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 14, 0, 0));
        // The Vipps check is independent of the Swish one, so either button, both or neither can
        // show.
        if (Pay.vippsAvailable())
            col.addView(Ui.button(a, "Vipps / MobilePay", Ui.ACCENT, Color.BLACK,
                    v -> payResult(a, Pay.openVipps(a))),
                    Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        // The OK button has no listener and only dismisses the dialog; the pay buttons keep
        // working until then.
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setView(col)
                .setPositiveButton(a.getString(android.R.string.ok), null)
                .show();
    }

    /** 0 opened, 1 the app is not installed, 2 nothing could be opened. */
    private static void payResult(Activity a, int r) {
        // Code 0 means the app opened, and it and any other value show nothing.
        if (r == 1) Toast.makeText(a, "The payment app is not installed.", Toast.LENGTH_LONG).show();
        else if (r == 2) Toast.makeText(a, "The payment could not be opened.", Toast.LENGTH_LONG).show();
    }
}
