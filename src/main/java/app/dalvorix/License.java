/*
 * Reads the terms text bundled in the app's assets, fills in the contact address from a string
 * resource, and shows it in a scrollable, selectable dialog on a dark theme.
 */
package app.dalvorix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Shows the usage terms from assets/LICENSE.txt in a dialog. */
final class License {
    private License() {}

    static String text(Context c) {
        try (InputStream in = c.getAssets().open("LICENSE.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // Decoding happens only after every byte is collected, so UTF-8 characters split
            // across 4096-byte reads stay whole; each {CONTACT} is replaced.
            return new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replace("{CONTACT}", c.getString(R.string.contact_email));
        } catch (Exception e) {
            // Any failure, such as a missing asset, gives empty text, so show still opens its
            // dialog.
            return "";
        }
    }

    static void show(Activity a) {
        TextView t = new TextView(a);
        t.setText(text(a));
        t.setTextSize(15);
        t.setTextColor(0xFFE0E0E0);
        t.setLineSpacing(0, 1.15f);
        t.setTextIsSelectable(true);
        // 20 dp in pixels: at density 2.0 that is 40 px at the sides and 20 px above and below.
        int pad = Math.round(20 * a.getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad / 2, pad, pad / 2);
        ScrollView sv = new ScrollView(a);
        sv.addView(t);
        new AlertDialog.Builder(a,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Terms of use")
                .setView(sv)
                .setPositiveButton(a.getString(android.R.string.ok), null)
                .show();
    }
}
