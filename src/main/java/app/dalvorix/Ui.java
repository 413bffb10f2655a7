package app.dalvorix;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Small view factory: dark friendly palette, dp helper, rounded buttons. */
final class Ui {

    // Dark warm palette.
    static final int BG = Color.parseColor("#0F1419");
    static final int CARD = Color.parseColor("#1B232C");
    static final int BTN = Color.parseColor("#2A3440");
    static final int TEXT = Color.parseColor("#E8EAED");
    static final int DIM = Color.parseColor("#9AA5B1");
    static final int ACCENT = Color.parseColor("#FFB300");
    static final int UP = Color.parseColor("#4CD98A");
    static final int DOWN = Color.parseColor("#FF7A7A");
    static final int TINT1 = Color.parseColor("#15301F");
    static final int TINT2 = Color.parseColor("#17482B");
    static final int LINE = Color.parseColor("#4FC3F7");

    /** The layout scale that dp and text sizes are multiplied by;
     *  dpFixed ignores it. */
    static float scale = 1f;

    private Ui() {
    }

    /**
     * With scale 1.2, density 2.0 and v 10, this is round(24.0) = 24 px.
     */
    static int dp(Context c, float v) {
        return Math.round(scale * v * c.getResources().getDisplayMetrics().density);
    }

    /** Device-size dp: unaffected by layout scale. */
    static int dpFixed(Context c, float v) {
        // Corner radii and strokes use this, so shapes keep device size whatever scale is.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable round(int color, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dpFixed(c, radiusDp));
        return g;
    }

    static GradientDrawable outlined(int fill, int stroke, float radiusDp, Context c) {
        GradientDrawable g = round(fill, radiusDp, c);
        g.setStroke(dpFixed(c, 2), stroke);
        return g;
    }

    /** fill + ripple tied to rounded corners. */
    static View pressable(View v, int color, float radiusDp, Context c) {
        // 0x44 alpha is about 27 % white. With a null mask the ripple is masked by its content,
        // the rounded fill, so it keeps to the corners.
        v.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.parseColor("#44FFFFFF")),
                round(color, radiusDp, c), null));
        v.setClickable(true);
        return v;
    }

    static TextView text(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(scale * sp);
        t.setTextColor(color);
        if (bold) {
            t.setTypeface(t.getTypeface(), Typeface.BOLD);
        }
        return t;
    }

    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float weight,
                                              int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        // Margins are given in dp and follow scale like every other dp value.
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    /** A rounded text button with ripple. */
    static TextView button(Context c, CharSequence label, int bg, int fg,
                           View.OnClickListener click) {
        TextView b = text(c, label, 15, fg, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        // A 44 dp minimum touch height, which also follows scale.
        b.setMinHeight(dp(c, 44));
        pressable(b, bg, 10, c);
        b.setOnClickListener(click);
        return b;
    }

    /** A vector icon tinted to `color` with SRC_IN. */
    static ImageView icon(Context c, int res, int color) {
        ImageView v = new ImageView(c);
        v.setImageResource(res);
        // SRC_IN keeps the icon's alpha shape and replaces its colours with the one given.
        v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return v;
    }

    /** A vector icon button with ripple and a 44dp touch target. */
    static LinearLayout iconButton(Context c, int res, int sizeDp,
                                   View.OnClickListener click) {
        LinearLayout l = new LinearLayout(c);
        l.setGravity(Gravity.CENTER);
        l.addView(icon(c, res, TEXT), new LinearLayout.LayoutParams(
                dp(c, sizeDp), dp(c, sizeDp)));
        pressable(l, Color.TRANSPARENT, 22, c);
        l.setOnClickListener(click);
        // Keeps a 44 dp touch target even when the icon is smaller.
        l.setMinimumWidth(dp(c, 44));
        l.setMinimumHeight(dp(c, 44));
        return l;
    }

    /** A selectable chip: filled accent when on, button color when off. */
    static TextView chip(Context c, CharSequence label, boolean on,
                         View.OnClickListener click) {
        // An on chip draws bold black text on the accent fill. An off chip draws plain text on the
        // button colour.
        TextView t = text(c, label, 14, on ? Color.BLACK : TEXT, on);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        t.setMinHeight(dp(c, 40));
        pressable(t, on ? ACCENT : BTN, 20, c);
        t.setOnClickListener(click);
        return t;
    }
}
