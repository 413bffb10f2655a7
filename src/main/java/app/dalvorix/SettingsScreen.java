/*
 * Builds the settings panel: a fixed header with a back button and title, above a scrolling column
 * that refresh() empties and rebuilds from the values currently in Store. Each chip or button
 * writes its choice through Store, tells the owning MainActivity what changed, and usually calls
 * refresh() so the lit chip follows the stored value. The rail section keeps references to its
 * code field and status line; each rebuild resets them, and they stay null while box mode is off.
 * Entering a rail code stores it at once, then checks it on Lib.NET and posts the outcome back
 * through Lib.MAIN.
 */
package app.dalvorix;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Settings screen: hold time, shots, save format, rail, screen size, updates and help. */
final class SettingsScreen extends LinearLayout {

    /**
     * Order must match the screenLabels array in refresh(). The value is stored as is and compared
     * with equals against Store.screen().
     */
    private static final String[] SCREENS = {"auto", "phone", "tablet"};

    /**
     * The owning activity, used as the Context for views and Store and notified after each change.
     */
    private final MainActivity a;
    /**
     * Column inside the scroll view that refresh() clears and refills; the header outside it is
     * built only once, in the constructor.
     */
    private final LinearLayout col;
    /**
     * Non-null only while box mode is on and no valid code is stored; pasteCode and useCode check
     * for null before using it.
     */
    private FixedCursorEditText railField;
    /**
     * Null whenever box mode is off, so refreshRailStatus() does nothing in that case.
     */
    private TextView railStatusView;

    SettingsScreen(MainActivity a) {
        super(a);
        this.a = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(a, 4), Ui.dp(a, 8), Ui.dp(a, 8), 0);
        // The back arrow closes settings through the activity; weight 0 keeps it at its natural
        // width so the title's weight 1 takes the rest of the row.
        head.addView(Ui.iconButton(a, R.drawable.ic_back_arrow, 24, v -> a.showSettings(false)),
                Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        head.addView(Ui.text(a, a.getString(R.string.settings), 22, Ui.TEXT, true),
                Ui.lp(0, WRAP_CONTENT, 1));
        addView(head, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ScrollView sv = new ScrollView(a);
        col = new LinearLayout(a);
        col.setOrientation(VERTICAL);
        col.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 24));
        sv.addView(col);
        // Height 0 with weight 1 lets the scroll view fill whatever height the header leaves.
        addView(sv, new LayoutParams(MATCH_PARENT, 0, 1));

        // Fills col for the first time; later rebuilds come from the click handlers below.
        refresh();
    }

    /**
     * Replaces views, so it must run on the UI thread. Handlers re-read state from Store through a
     * rebuild rather than restyling a chip in place.
     */
    void refresh() {
        col.removeAllViews();

        col.addView(heading(R.string.set_hold));
        col.addView(note(R.string.set_hold_note));
        // Indexed in step with Store.HOLD_MS, which has three entries, so i runs 0..2 and a new
        // hold choice needs a label added here too.
        int[] holdLabels = {R.string.set_hold_1, R.string.set_hold_15, R.string.set_hold_2};
        LinearLayout hr = new LinearLayout(a);
        // Each chip has weight 1 and a 3 dp margin only on sides facing a neighbour, so chips sit
        // 6 dp apart and the row stays flush with the column.
        for (int i = 0; i < Store.HOLD_MS.length; i++) {
            final int val = Store.HOLD_MS[i];
            // Store.holdMs falls back to 1500 for any stored value not in HOLD_MS, so one chip is
            // still lit after unexpected data.
            hr.addView(Ui.chip(a, a.getString(holdLabels[i]), Store.holdMs(a) == val, v -> {
                        Store.setHoldMs(a, val);
                        a.settingsChanged();
                        refresh();
                    }),
                    Ui.lpMargin(a, 0, WRAP_CONTENT, 1, i == 0 ? 0 : 3, 0, i == Store.HOLD_MS.length - 1 ? 0 : 3, 0));
        }
        col.addView(hr, gap(8));

        col.addView(heading(R.string.set_shots));
        col.addView(note(R.string.set_shots_note));
        LinearLayout shr = new LinearLayout(a);
        // Chips run 1..Store.MAX_SHOTS. The first uses the shots_one label and weight 1.6 against
        // 1 for the rest, giving its longer text more room.
        for (int i = 1; i <= Store.MAX_SHOTS; i++) {
            final int val = i;
            shr.addView(Ui.chip(a, i == 1 ? a.getString(R.string.shots_one) : String.valueOf(i),
                            Store.shots(a) == val, v -> {
                        Store.setShots(a, val);
                        a.shotsChanged();
                        refresh();
                    }),
                    Ui.lpMargin(a, 0, WRAP_CONTENT, i == 1 ? 1.6f : 1, i == 1 ? 0 : 3, 0, i == Store.MAX_SHOTS ? 0 : 3, 0));
        }
        col.addView(shr, gap(8));

        col.addView(heading(R.string.set_format));
        col.addView(note(R.string.set_format_note));
        LinearLayout fr = new LinearLayout(a);
        // Store.saveJpg reads true whenever PDF is off, so at least one format chip is lit.
        final boolean jpgOn = Store.saveJpg(a);
        final boolean pdfOn = Store.savePdf(a);
        fr.addView(Ui.chip(a, (jpgOn ? "\u2611 " : "\u2610 ") + "JPG", jpgOn, v -> {
                    // Toggles from the flag captured at build time. With PDF off, turning JPG off
                    // also stores PDF on, so after the rebuild JPG is unlit and PDF is lit.
                    Store.setSaveJpg(a, !jpgOn);
                    refresh();
                }),
                Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 0, 0, 3, 0));
        // With both on, this stores PDF off and forces JPG on. Because pdfOn is captured, the
        // rebuild is needed before the next click sees the new state.
        fr.addView(Ui.chip(a, (pdfOn ? "\u2611 " : "\u2610 ") + "PDF", pdfOn, v -> {
                    Store.setSavePdf(a, !pdfOn);
                    refresh();
                }),
                Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 3, 0, 0, 0));
        col.addView(fr, gap(8));

        col.addView(heading(R.string.set_where));
        col.addView(note(R.string.set_where_note));

        // Adds its own heading, notes and controls directly into col, between the save-location
        // note and the screen-size section.
        railSection();

        col.addView(heading(R.string.screen_title));
        col.addView(note(R.string.screen_note));
        int[] screenLabels = {R.string.screen_auto, R.string.screen_phone, R.string.screen_tablet};
        LinearLayout sc = new LinearLayout(a);
        for (int i = 0; i < SCREENS.length; i++) {
            final String val = SCREENS[i];
            // Lit by string equality with the stored value, so a stored value outside SCREENS
            // lights no chip.
            sc.addView(Ui.chip(a, a.getString(screenLabels[i]), Store.screen(a).equals(val), v -> {
                        Store.setScreen(a, val);
                        // No refresh() here, so the chip highlight only updates if something else
                        // rebuilds this panel.
                        a.screenChanged();
                    }),
                    Ui.lpMargin(a, 0, WRAP_CONTENT, 1, i == 0 ? 0 : 3, 0, i == SCREENS.length - 1 ? 0 : 3, 0));
        }
        col.addView(sc, gap(8));

        col.addView(heading(R.string.set_update_title));
        col.addView(note(R.string.set_update_note));
        // The label joins UpdateCheck's label and version line, read once per rebuild; tapping
        // runs UpdateCheck.status.
        col.addView(Ui.button(a, UpdateCheck.label(a) + " · " + UpdateCheck.versionLine(a),
                        Ui.BTN, Ui.TEXT,
                        v -> UpdateCheck.status(a)),
                gap(8));

        col.addView(heading(R.string.help_title));
        LinearLayout hb = new LinearLayout(a);
        hb.addView(Ui.button(a, a.getString(R.string.help), Ui.BTN, Ui.TEXT, v -> helpDialog()),
                Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 0, 0, 4, 0));
        hb.addView(Ui.button(a, a.getString(R.string.terms), Ui.BTN, Ui.TEXT,
                        v -> License.show(a)),
                Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 4, 0, 4, 0));
        hb.addView(Ui.button(a, a.getString(R.string.about), Ui.BTN, Ui.TEXT, v -> {
            String ver = "";
            // If the package lookup throws, the about box shows an empty version instead of
            // failing.
            try { ver = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; }
            catch (Exception ignored) {}
            About.show(a, "📐", a.getString(R.string.app_name), ver,
                    a.getString(R.string.about_tagline));
        }), Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(hb, gap(8));
    }

    // --- Drop rail ---

    private void railSection() {
        col.addView(heading(R.string.rail_title));
        col.addView(note(R.string.rail_note));

        // Both values are read once and captured by the box chip's handler; that handler ends in
        // refresh(), so a stale capture is never used twice.
        final boolean box = Store.railBox(a);
        final Drop.Code code = Store.railCode(a);
        // Cleared before the early return below, so no reference from the previous build points at
        // a detached view.
        railField = null;
        railStatusView = null;

        col.addView(Ui.chip(a, (box ? "\u2611 " : "\u2610 ") + a.getString(R.string.rail_box),
                box, v -> {
                    // Unticking also turns the rail off, because Store.railBox reads true while
                    // railOn is true and would otherwise keep the box ticked.
                    if (box) {
                        Store.setRailBox(a, false);
                        Store.setRailOn(a, false);
                    } else {
                        Store.setRailBox(a, true);
                        // Ticking turns the rail on only when a valid code is stored, and then
                        // asks Outbox to send what is waiting.
                        if (code != null) {
                            Store.setRailOn(a, true);
                            Outbox.pumpLater(a);
                        }
                    }
                    a.railChanged();
                    refresh();
                }), gap(8));

        // Box off: only the fixed off note, with no status line, so railStatusView stays null.
        if (!box) {
            col.addView(note(R.string.rail_st_off));
            return;
        }

        // No valid code stored: show an input field with paste and use buttons. Otherwise show the
        // code's name and a clear chip.
        if (code == null) {
            railField = new FixedCursorEditText(a);
            railField.setTextColor(Ui.TEXT);
            railField.setHintTextColor(Ui.DIM);
            railField.setHint(R.string.rail_hint);
            // The size is multiplied by Ui.scale, matching text made through Ui.text.
            railField.setTextSize(13 * Ui.scale);
            railField.setMinLines(2);
            railField.setMaxLines(4);
            railField.setGravity(Gravity.TOP | Gravity.START);
            // Multi-line plain text with suggestions turned off.
            railField.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            railField.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
            railField.setBackground(Ui.round(Ui.CARD, 10, a));
            col.addView(railField, gap(8));

            LinearLayout rb = new LinearLayout(a);
            rb.addView(Ui.button(a, a.getString(R.string.rail_paste), Ui.BTN, Ui.TEXT,
                            v -> pasteCode()),
                    Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 0, 0, 4, 0));
            // An accent background with black text and weight 1.3 against 1 make Use the wider,
            // highlighted button.
            rb.addView(Ui.button(a, a.getString(R.string.rail_use), Ui.ACCENT, Color.BLACK,
                            v -> useCode()),
                    Ui.lpMargin(a, 0, WRAP_CONTENT, 1.3f, 4, 0, 0, 0));
            col.addView(rb, gap(8));
        } else {
            col.addView(Ui.text(a, a.getString(R.string.rail_code_of, code.name),
                            14, Ui.TEXT, true), gap(8));
            col.addView(Ui.chip(a, a.getString(R.string.rail_clear), false, v -> clearCode()),
                    gap(8));
        }

        // The text set here is replaced straight away by refreshRailStatus().
        railStatusView = note(R.string.rail_st_on);
        railStatusView.setPadding(0, Ui.dp(a, 6), 0, 0);
        col.addView(railStatusView);
        refreshRailStatus();
    }

    /** Updates the rail status line. */
    void refreshRailStatus() {
        // Returns early when box mode is off and no status line was built.
        if (railStatusView == null) {
            return;
        }
        String t = Outbox.statusLine(a);
        // A non-empty Outbox status line wins. Otherwise it shows the no-code text when no valid
        // code is stored, and the off text when one is.
        railStatusView.setText(!t.isEmpty() ? t
                : a.getString(Store.railCode(a) == null ? R.string.rail_st_nocode
                : R.string.rail_st_off));
    }

    private void pasteCode() {
        try {
            // A missing service, clip or item leaves the field unchanged. Only the first clip item
            // is used, coerced to text.
            ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData cd = cm == null ? null : cm.getPrimaryClip();
            CharSequence s = cd == null || cd.getItemCount() < 1
                    ? null : cd.getItemAt(0).coerceToText(a);
            if (s != null && railField != null) {
                railField.setText(s);
            }
        } catch (RuntimeException ignored) {
            // clipboard may be unavailable; typing by hand still works
        }
    }

    private void useCode() {
        if (railField == null) {
            return;
        }
        // The text is parsed before anything is stored, so an invalid code changes nothing but
        // shows a toast. Store.setRailCode trims the text before saving it.
        String text = railField.getText().toString();
        final Drop.Code code = Drop.parse(text);
        if (code == null) {
            Toast.makeText(a, R.string.rail_bad_code, Toast.LENGTH_LONG).show();
            return;
        }
        // Stores the code, turns the rail on and clears the last status, then rebuilds so the
        // section swaps the input field for the code's name.
        Store.setRailCode(a, text);
        Store.setRailOn(a, true);
        Store.setRailLast(a, "");
        a.railChanged();
        refresh();

        // Check the code in the background: a refusal clears it again,
        // any other failure only says it will be checked later.
        final Context appContext = a.getApplicationContext();
        // Runs off the main thread with the parsed code captured above. Store writes use the
        // application context; view work is posted back to the main thread.
        Lib.NET.execute(() -> {
            try {
                Drop.me(code);
                Lib.MAIN.post(() -> Toast.makeText(appContext, R.string.rail_checked_ok,
                        Toast.LENGTH_SHORT).show());
            } catch (Drop.Refused e) {
                // A refusal undoes the code in Store from the worker thread, then posts the toast,
                // railChanged and rebuild to the main thread because they touch views.
                Store.setRailOn(appContext, false);
                Store.setRailCode(appContext, "");
                Lib.MAIN.post(() -> {
                    Toast.makeText(appContext,
                            appContext.getString(R.string.rail_checked_bad, e.getMessage()),
                            Toast.LENGTH_LONG).show();
                    a.railChanged();
                    refresh();
                });
            } catch (Exception e) {
                // Any other failure leaves the stored code and the rail switch as they are.
                Lib.MAIN.post(() -> Toast.makeText(appContext, R.string.rail_checked_later,
                        Toast.LENGTH_LONG).show());
            }
        });
    }

    private void clearCode() {
        // With nothing waiting in Outbox it clears at once; otherwise a dialog asks first, quoting
        // the waiting count n.
        int n = Outbox.waiting(a);
        if (n == 0) {
            doClear();
            return;
        }
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setMessage(a.getString(R.string.rail_clear_ask, n))
                .setPositiveButton(R.string.rail_clear, (dialog, which) -> doClear())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void doClear() {
        // Removes the code and the last status and empties Outbox. rail_box is left alone, so once
        // railOn is off that flag alone decides whether the rebuilt section stays in box mode.
        Store.setRailOn(a, false);
        Store.setRailCode(a, "");
        Store.setRailLast(a, "");
        Outbox.clear(a);
        a.railChanged();
        refresh();
    }

    private void helpDialog() {
        TextView t = Ui.text(a, a.getString(R.string.help_text), 14, Ui.TEXT, false);
        t.setPadding(Ui.dp(a, 20), Ui.dp(a, 12), Ui.dp(a, 20), Ui.dp(a, 12));
        // The help text sits in a scroll view inside the dialog and can be selected.
        t.setTextIsSelectable(true);
        ScrollView s = new ScrollView(a);
        s.addView(t);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.help)
                .setView(s)
                .setPositiveButton(R.string.close, null)
                .show();
    }

    private TextView heading(int res) {
        TextView t = Ui.text(a, a.getString(res), 16, Ui.ACCENT, true);
        // The 22 dp top padding separates sections, and 4 dp sits below before the note.
        t.setPadding(0, Ui.dp(a, 22), 0, Ui.dp(a, 4));
        return t;
    }

    private TextView note(int res) {
        return Ui.text(a, a.getString(res), 13, Ui.DIM, false);
    }

    /**
     * Full width, top margin only. The margin goes through Ui.dp and so follows Ui.scale.
     */
    private LayoutParams gap(int topDp) {
        return Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, topDp, 0, 0);
    }
}
