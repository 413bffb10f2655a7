/*
 * Runs the document camera screen. It shows a live preview, passes frames to a page detector,
 * takes a photo on a shutter tap or on the detector's trigger, processes it into a saved result
 * and shows that result for keep, redo or share. The mode field (LIVE, BUSY, REVIEW) gates every
 * user action. Frame analysis runs on one worker thread and capture processing and merging on
 * another, and both post their results back to the UI thread. build() recreates every view on a
 * configuration change, while the state fields (mode, last, series, region, marking) survive and
 * are applied again to the new views. Multi-shot series collect analysed shots and merge them once
 * the chosen count is reached, and while resumed the activity pumps the export outbox and shows
 * its status line.
 */
package app.dalvorix;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Picture Perfect — camera viewfinder, tap shutter, review before keeping. */
public class MainActivity extends ComponentActivity implements LiveAnalyzer.Listener {

    /**
     * Request code for the permission dialog; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private static final int REQ_CAMERA = 7;

    /**
     * LIVE accepts the shutter, series and marking actions. BUSY blocks them while a capture or
     * merge is in flight. REVIEW shows the last result. capture() and startMerge() switch to BUSY,
     * showReview() to REVIEW, and backToLive() and shotTaken() back to LIVE.
     */
    private enum Mode { LIVE, BUSY, REVIEW }

    private Mode mode = Mode.LIVE;
    /**
     * Both are recomputed in build(). land is true when the display is wider than tall and picks
     * the orientation of the layouts. wide is true only on a tablet whose screenWidthDp is at
     * least 720, and it narrows the permission buttons.
     */
    private boolean wide, land;

    /**
     * Every build() replaces root and the three layers, so view references held from an earlier
     * build no longer belong to the window.
     */
    private FrameLayout root;
    private View camLayer, reviewLayer, permLayer;
    /**
     * The settings screen is also rebuilt in build(), which carries over its visibility.
     */
    private SettingsScreen settings;

    private PreviewView previewView;
    private OverlayView overlay;
    private TextView hint, warn;
    private TextView markBtn, restartBtn, markOffBtn;
    private LinearLayout markBox;

    private Switch autoSw;

    /**
     * provider is obtained once, asynchronously. camera stays null until a bind succeeds and is
     * set back to null when binding throws, so startCamera() knows to try binding again.
     */
    private ProcessCameraProvider provider;
    private Camera camera;
    private ImageCapture imageCapture;
    /**
     * Single-thread executors: analysis frames are handled one after another, and captures and
     * merges never run concurrently because they share captureExec.
     */
    private ExecutorService analysisExec, captureExec;
    private LiveAnalyzer analyzer;

    private ZoomView revZoom;
    private TextView revName, revInfo, revMerge, revWarn, revZoomHint;
    private TextView permTitle, permText, permBtn, permSettingsBtn;

    /**
     * Result currently under review; backToLive() clears it, and fillReview() and keep() read it.
     */
    private Saver.Saved last;

    // Rail status line on the camera screen
    private TextView railStatus;
    private static final long RETRY_MS = 60_000;
    /** Retries pending outbox work every minute while the activity is resumed. */
    private final Runnable retry = new Runnable() {
        @Override public void run() {
            // Reschedules itself on each run; onPause removes the pending callback, which stops
            // the loop until the next onResume posts it again.
            Outbox.pumpLater(MainActivity.this);
            Lib.MAIN.postDelayed(this, RETRY_MS);
        }
    };

    // Own apps offered first when sharing.
    private static final String[] OWN_APPS = {
            "app.kvarn", "app.kvarn.member", "app.travelbook",
            "app.books", "app.books.family", "app.publicbooks"};

    // Multi-sided scans (menus/books): series state
    private TextView shotsBtn, cancelSeriesBtn, retakeBtn, seriesLabel, mergeNowBtn;
    private LinearLayout seriesBox;
    /**
     * Shots of the current flipping series, in the order taken; an empty list means no series has
     * started yet.
     */
    private final ArrayList<Saver.Shot> series = new ArrayList<>();
    private int seriesTarget = 1;  // locked for the series' length

    /**
     * Makes focusOn run only once per detected page. It is reset when the page is lost, the region
     * changes, the camera is rebound or the screen returns to live mode.
     */
    private boolean focusDone;
    /**
     * Uptime of the previous back tap during a series; a second tap within 2500 ms cancels the
     * series.
     */
    private long lastBackMs;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
        // keep the screen on while the camera screen is open
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The analyzer is configured from stored preferences before build(), because the auto
        // switch created in build() reads the same preference and its listener writes to this
        // analyzer.
        analyzer = new LiveAnalyzer(this);
        analyzer.setAuto(Store.autoCapture(this));
        analyzer.setHoldMs(Store.holdMs(this));
        analysisExec = Executors.newSingleThreadExecutor();
        captureExec = Executors.newSingleThreadExecutor();
        build();
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() { onBack(); }
                });
        // The system dialog appears on its own only on first launch; after that the permission
        // layer's button asks again or opens app settings.
        if (!hasCamera() && !Store.cameraAsked(this)) requestCamera();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so also when returning from another app.
        UpdateCheck.auto(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateLayers(); // permission may have changed in system settings
        if (hasCamera()) startCamera();
        // The outbox listener is set only while resumed and cleared in onPause, so status changes
        // never touch a paused screen.
        Outbox.setListener(this::railChanged);
        railChanged();
        // Pumps at once, then every RETRY_MS through the retry runnable.
        Outbox.pumpLater(this);
        Lib.MAIN.postDelayed(retry, RETRY_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Lib.MAIN.removeCallbacks(retry);
        Outbox.setListener(null);
    }

    /** The rail status line — visible on the camera screen so export problems never hide. */
    void railChanged() {
        // railStatus is null only before the first build(), and the outbox listener may call this
        // at any time.
        if (railStatus == null) return;
        String t = Outbox.statusLine(this);
        railStatus.setText(t);
        // An empty status line hides the label completely instead of leaving an empty dark pill.
        railStatus.setVisibility(t.isEmpty() ? View.GONE : View.VISIBLE);
        // The settings screen refreshes its own copy of the status only while it is showing.
        if (settings != null && settings.getVisibility() == View.VISIBLE)
            settings.refreshRailStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown() lets a task already queued finish but accepts no new ones.
        analysisExec.shutdown();
        captureExec.shutdown();
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // Because this callback handles the change in place, every view is recreated for the new
        // size and orientation.
        build(); // fresh layout for the new configuration
        // The new PreviewView needs its own surface provider, so the use cases are bound again;
        // bindUseCases() unbinds the old ones first.
        if (hasCamera()) bindUseCases();
    }

    // ---- layout ----

    boolean isTablet() {
        // A stored "tablet" or "phone" choice overrides detection; any other value falls back to
        // smallestScreenWidthDp of at least 600.
        String o = Store.screen(this);
        if (o.equals("tablet")) return true;
        if (o.equals("phone")) return false;
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private void build() {
        // Ui helpers read this scale when they size views, so it must be set before any view below
        // is created.
        Ui.scale = isTablet() ? 1.15f : 1f;
        // Whether settings were open is read before the old screen is detached, so a rebuild keeps
        // them open.
        boolean settingsOpen = settings != null && settings.getVisibility() == View.VISIBLE;
        detach(settings);
        settings = new SettingsScreen(this);
        settings.setVisibility(settingsOpen ? View.VISIBLE : View.GONE);

        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        boolean wasLand = land;
        land = dm.widthPixels > dm.heightPixels;
        // The drawing overlay was recreated, so a half-drawn or finished selection is dropped
        // rather than shown in the wrong place. On the first build wasLand and marking are both
        // false, so nothing is reset.
        if (wasLand != land && marking) {
            // orientation changed mid-mark: view was rebuilt, drop the selection
            marking = false; drawing = false; region = null;
            analyzer.setRegion(null);
        }
        wide = isTablet() && getResources().getConfiguration().screenWidthDp >= 720;

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // Pad the root for system bars and display cutouts
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);
        // Apply the insets now rather than waiting for the first layout.
        ViewCompat.requestApplyInsets(root);

        camLayer = buildCamera();
        reviewLayer = buildReview();
        permLayer = buildPermission();

        // The order sets the stacking: later children draw on top, so settings cover the
        // permission layer, which covers review, which covers the camera.
        root.addView(camLayer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(reviewLayer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(permLayer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(settings, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Visibility of the new layers follows from the surviving permission state and mode.
        updateLayers();
        // A rebuild during review refills the new review views from the kept result.
        if (mode == Mode.REVIEW && last != null) fillReview();
        railChanged();
        // Marking and series state outlive the rebuild, so they are applied to the new overlay,
        // hint and strips.
        applyMarkUi();
        updateSeriesUi();
    }

    private View buildCamera() {
        LinearLayout lay = new LinearLayout(this);
        // In landscape the preview area and the control bar sit side by side; in portrait the bar
        // sits below the preview.
        lay.setOrientation(land ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        lay.setBackgroundColor(Color.BLACK);

        FrameLayout area = new FrameLayout(this);
        previewView = new PreviewView(this);
        // COMPATIBLE renders the preview through a TextureView.
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        // FIT_CENTER shows the whole camera frame, letterboxed, so the overlay can map analysis
        // coordinates onto the visible image through overlay.toView.
        previewView.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        area.addView(previewView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        overlay = new OverlayView(this);
        area.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Both status lines live in one top-centred block, so they can never drift apart.
        LinearLayout banners = new LinearLayout(this);
        banners.setOrientation(LinearLayout.VERTICAL);
        banners.setGravity(Gravity.CENTER_HORIZONTAL);

        // The hint banner starts with the find hint; applyLive() and the mode changes replace its
        // text.
        hint = banner(Ui.dp(this, 15), 0xCC000000, Color.WHITE);
        hint.setText(R.string.hint_find);

        // Light warning: black text on amber
        warn = banner(Ui.dp(this, 15), 0xEEFF8F00, Color.BLACK);
        warn.setVisibility(View.GONE);
        banners.addView(hint, Ui.lpMargin(this, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 0, 0, 0));
        // The warning banner sits below the hint with a small top gap and stays hidden until a
        // frame reports a lighting problem on a found page.
        banners.addView(warn, Ui.lpMargin(this, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 6, 0, 0));

        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        bp.setMargins(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), 0);
        area.addView(banners, bp);

        // Outbox status pill in the bottom-left corner of the preview, hidden while the status
        // line is empty.
        railStatus = Ui.text(this, "", 13, Ui.TEXT, true);
        railStatus.setPadding(Ui.dp(this, 10), Ui.dp(this, 5), Ui.dp(this, 10), Ui.dp(this, 5));
        railStatus.setBackground(Ui.round(0xCC000000, 12, this));
        railStatus.setVisibility(View.GONE);
        FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        rp.setMargins(Ui.dp(this, 10), 0, 0, Ui.dp(this, 10));
        area.addView(railStatus, rp);

        // onStroke finishes a drawn region and shows the strips again; the start listener hides
        // both strips so they don't cover the area being drawn.
        overlay.setStrokeListener(this::onStroke);
        overlay.setStrokeStartListener(() -> {
            markBox.setVisibility(View.INVISIBLE);
            seriesBox.setVisibility(View.INVISIBLE);
        });

        // Marking strip on the right. Restart redraws (the region is dropped while drawing);
        // Marking OFF resumes photographing the whole page.
        markBox = new LinearLayout(this);
        markBox.setOrientation(LinearLayout.VERTICAL);
        // Fixed strip width so the three marking buttons line up.
        int bw = Ui.dp(this, 124);
        markBtn = Ui.button(this, getString(R.string.mark_area), 0xDD2A3440, Ui.TEXT,
                v -> startMark());
        restartBtn = Ui.button(this, getString(R.string.mark_restart), 0xDD2A3440, Ui.TEXT,
                v -> startMark());
        markOffBtn = Ui.button(this, getString(R.string.mark_off), 0xDD2A3440, Ui.TEXT,
                v -> stopMark());
        markBox.addView(markBtn, new LinearLayout.LayoutParams(bw, WRAP_CONTENT));
        markBox.addView(restartBtn, Ui.lpMargin(this, bw, WRAP_CONTENT, 0, 0, 8, 0, 0));
        markBox.addView(markOffBtn, Ui.lpMargin(this, bw, WRAP_CONTENT, 0, 0, 8, 0, 0));
        FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.END);
        mp.setMargins(0, 0, Ui.dp(this, 10), 0);
        area.addView(markBox, mp);

        // Series strip left: shot count before the first photo; I/N + retake/merge/cancel after.
        seriesBox = new LinearLayout(this);
        seriesBox.setOrientation(LinearLayout.VERTICAL);
        int sbw = Ui.dp(this, 112);
        shotsBtn = Ui.button(this, "", 0xDD2A3440, Ui.TEXT, v -> cycleShots());
        seriesLabel = Ui.text(this, "", 14, Ui.TEXT, true);
        seriesLabel.setGravity(Gravity.CENTER);
        seriesLabel.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        seriesLabel.setBackground(Ui.round(0xCC000000, 12, this));
        retakeBtn = Ui.button(this, getString(R.string.series_retake), 0xDD2A3440, Ui.TEXT,
                v -> retakeLast());
        mergeNowBtn = Ui.button(this, getString(R.string.series_merge_now), Ui.ACCENT, Color.BLACK,
                v -> { if (mode == Mode.LIVE && series.size() >= 2) startMerge(); });
        cancelSeriesBtn = Ui.button(this, getString(R.string.series_cancel), 0xDD2A3440, Ui.TEXT,
                v -> cancelSeries());
        // Series buttons use a smaller text size than the Ui default, scaled by the tablet factor
        // like the other texts.
        for (TextView t : new TextView[]{shotsBtn, retakeBtn, mergeNowBtn, cancelSeriesBtn})
            t.setTextSize(14 * Ui.scale);
        seriesBox.addView(shotsBtn, new LinearLayout.LayoutParams(sbw, WRAP_CONTENT));
        seriesBox.addView(seriesLabel, new LinearLayout.LayoutParams(sbw, WRAP_CONTENT));
        seriesBox.addView(retakeBtn, Ui.lpMargin(this, sbw, WRAP_CONTENT, 0, 0, 8, 0, 0));
        seriesBox.addView(mergeNowBtn, Ui.lpMargin(this, sbw, WRAP_CONTENT, 0, 0, 8, 0, 0));
        seriesBox.addView(cancelSeriesBtn, Ui.lpMargin(this, sbw, WRAP_CONTENT, 0, 0, 8, 0, 0));
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.START);
        sp.setMargins(Ui.dp(this, 10), 0, 0, 0);
        area.addView(seriesBox, sp);

        // With weight 1 the preview area takes whatever the control bar leaves: the bar is 120
        // wide in landscape and 104 high in portrait.
        lay.addView(area, new LinearLayout.LayoutParams(land ? 0 : MATCH_PARENT,
                land ? MATCH_PARENT : 0, 1f));

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(land ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER);
        bar.setBackgroundColor(0xFF0A0E12);
        int pad = Ui.dp(this, 10);
        bar.setPadding(pad, pad, pad, pad);

        autoSw = new Switch(this);
        autoSw.setText(R.string.auto_label);
        autoSw.setTextColor(Ui.TEXT);
        autoSw.setTextSize(15 * Ui.scale);
        autoSw.setChecked(Store.autoCapture(this));
        // Toggling stores the choice and updates the running analyzer, so the next frame already
        // uses it.
        autoSw.setOnCheckedChangeListener((v, on) -> {
            Store.setAutoCapture(this, on);
            analyzer.setAuto(on);
        });
        LinearLayout autoBox = new LinearLayout(this);
        autoBox.setGravity(Gravity.CENTER);
        autoBox.addView(autoSw);

        ShutterView shutter = new ShutterView(this);
        // A shutter tap goes through the same capture() path as the analyzer's auto trigger.
        shutter.setOnClickListener(v -> capture());

        View gear = Ui.iconButton(this, R.drawable.ic_settings, 26, v -> showSettings(true));
        LinearLayout gearBox = new LinearLayout(this);
        gearBox.setGravity(Gravity.CENTER);
        gearBox.addView(gear);

        int sz = Ui.dp(this, 76);
        // In the vertical landscape bar the shutter sits between the gear and the auto switch,
        // which share the remaining height equally.
        if (land) {
            bar.addView(gearBox, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
            bar.addView(shutter, new LinearLayout.LayoutParams(sz, sz));
            bar.addView(autoBox, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
            lay.addView(bar, new LinearLayout.LayoutParams(Ui.dp(this, 120), MATCH_PARENT));
        } else {
            bar.addView(autoBox, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            bar.addView(shutter, new LinearLayout.LayoutParams(sz, sz));
            bar.addView(gearBox, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            lay.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 104)));
        }
        return lay;
    }

    /**
     * Vertical padding is half the horizontal padding by integer division, so padPx 15 gives 7
     * above and below.
     */
    private TextView banner(int padPx, int bg, int fg) {
        TextView t = Ui.text(this, "", 15, fg, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(padPx, padPx / 2, padPx, padPx / 2);
        t.setBackground(Ui.round(bg, 12, this));
        return t;
    }

    private View buildReview() {
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(land ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        lay.setBackgroundColor(Ui.BG);

        revZoom = new ZoomView(this);
        revZoom.setBackgroundColor(Color.BLACK);
        // The zoomable image takes all remaining space; the info panel is 320 wide in landscape
        // and full width in portrait.
        lay.addView(revZoom, new LinearLayout.LayoutParams(land ? 0 : MATCH_PARENT,
                land ? MATCH_PARENT : 0, 1f));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 14));

        revName = Ui.text(this, "", 16, Ui.TEXT, true);
        revInfo = Ui.text(this, "", 14, Ui.DIM, false);
        revMerge = Ui.text(this, "", 14, Ui.UP, true);
        revWarn = Ui.text(this, "", 14, 0xFFFFB74D, true);
        revZoomHint = Ui.text(this, getString(R.string.zoom_hint), 12, Ui.DIM, false);
        panel.addView(revName);
        panel.addView(revInfo, Ui.lpMargin(this, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 2, 0, 0));
        panel.addView(revMerge, Ui.lpMargin(this, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 4, 0, 0));
        panel.addView(revWarn, Ui.lpMargin(this, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 6, 0, 0));
        panel.addView(revZoomHint, Ui.lpMargin(this, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 6, 0, 0));

        LinearLayout btns = new LinearLayout(this);
        TextView redo = Ui.button(this, getString(R.string.redo), Ui.BTN, Ui.TEXT, v -> redo());
        TextView share = Ui.button(this, getString(R.string.share), Ui.BTN, Ui.TEXT, v -> share());
        TextView keep = Ui.button(this, getString(R.string.keep), Ui.ACCENT, Color.BLACK, v -> keep());
        btns.addView(redo, Ui.lpMargin(this, 0, WRAP_CONTENT, 1f, 0, 0, 4, 0));
        btns.addView(share, Ui.lpMargin(this, 0, WRAP_CONTENT, 1f, 4, 0, 4, 0));
        btns.addView(keep, Ui.lpMargin(this, 0, WRAP_CONTENT, 1.3f, 4, 0, 0, 0));
        panel.addView(btns, Ui.lpMargin(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 12, 0, 0));

        lay.addView(panel, new LinearLayout.LayoutParams(land ? Ui.dp(this, 320) : MATCH_PARENT,
                -2));
        return lay;
    }

    private View buildPermission() {
        LinearLayout lay = new LinearLayout(this);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setGravity(Gravity.CENTER);
        lay.setBackgroundColor(Ui.BG);
        lay.setPadding(Ui.dp(this, 28), Ui.dp(this, 20), Ui.dp(this, 28), Ui.dp(this, 20));

        permTitle = Ui.text(this, getString(R.string.perm_title), 22, Ui.TEXT, true);
        permTitle.setGravity(Gravity.CENTER);
        // rail changes the sentence inside, so it must be assembled per state
        permText = Ui.text(this, "", 15, Ui.DIM, false);
        // Filled by updateLayers() for the current permission state.
        permText.setGravity(Gravity.CENTER);
        permBtn = Ui.button(this, getString(R.string.perm_allow), Ui.ACCENT, Color.BLACK,
                v -> onPermButton());
        permSettingsBtn = Ui.button(this, getString(R.string.perm_settings), Ui.BTN, Ui.TEXT,
                v -> openAppSettings());
        // Settings are reachable before the camera permission is granted.
        TextView about = Ui.button(this, getString(R.string.about), Ui.BTN, Ui.TEXT,
                v -> showSettings(true));

        lay.addView(permTitle);
        lay.addView(permText, Ui.lpMargin(this, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 12, 0, 0));
        // On wide screens the three buttons use a fixed narrow width instead of stretching across
        // the screen.
        lay.addView(permBtn,
                Ui.lpMargin(this, wide ? 360 : MATCH_PARENT, WRAP_CONTENT, 0, 0, 20, 0, 0));
        lay.addView(permSettingsBtn,
                Ui.lpMargin(this, wide ? 360 : MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        lay.addView(about,
                Ui.lpMargin(this, wide ? 360 : MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        return lay;
    }

    private void updateLayers() {
        // The camera is usable only with the permission granted and a camera feature on the
        // device; otherwise the permission layer replaces the camera and review layers.
        boolean cam = hasCamera() && hasCameraDevice();
        permLayer.setVisibility(cam ? View.GONE : View.VISIBLE);
        reviewLayer.setVisibility(cam && mode == Mode.REVIEW ? View.VISIBLE : View.GONE);
        camLayer.setVisibility(cam ? View.VISIBLE : View.GONE);

        // Chooses the message and buttons. Granted but no camera: no_camera and neither button.
        // Never asked: the base text with only Allow. Asked and the system will no longer show the
        // dialog: the permanent-denial text with only Settings. Asked and denied once: the denial
        // text, then the base text, with both buttons.
        if (!cam) {
            boolean noCam = hasCamera() && !hasCameraDevice();
            boolean forever = !hasCamera() && Store.cameraAsked(this)
                    && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
            boolean asked = Store.cameraAsked(this);
            // The base sentence differs when the outbox rail is on.
            String base = getString(Store.railOn(this)
                    ? R.string.perm_text_rail : R.string.perm_text);
            String body = noCam ? getString(R.string.no_camera)
                    : !asked ? base
                    : forever ? getString(R.string.perm_denied_forever)
                    : getString(R.string.perm_denied) + "\n\n" + base;
            permText.setText(body);
            permBtn.setVisibility(noCam || forever ? View.GONE : View.VISIBLE);
            permSettingsBtn.setVisibility(noCam || !asked ? View.GONE : View.VISIBLE);
        }
    }

    private boolean hasCamera() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCameraDevice() {
        return getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_ANY);
    }

    private void requestCamera() {
        // The flag is stored before the dialog, because the permission texts and the
        // permanent-denial check in onPermButton() both depend on it.
        Store.setCameraAsked(this);
        // Before Android 10, writing to shared storage needs its own permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            requestPermissions(new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_CAMERA);
        else
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
    }

    private void onPermButton() {
        // After an earlier request, no rationale means the system will not show the dialog again,
        // so the only way left is the app settings page.
        boolean forever = Store.cameraAsked(this)
                && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
        if (forever) openAppSettings();
        else requestCamera();
    }

    private void openAppSettings() {
        // If no activity handles the settings intent, startActivity throws and a toast shows the
        // permanent-denial text instead.
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)));
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.perm_denied_forever, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code != REQ_CAMERA) return;
        // onResume also calls startCamera(); a second call is harmless because startCamera()
        // returns early once a camera is bound.
        updateLayers();
        if (hasCamera()) startCamera();
    }

    // ---- camera ----

    private void startCamera() {
        // With the provider already loaded, only a missing or failed bind needs another attempt.
        if (provider != null) {
            if (camera == null) bindUseCases();
            return;
        }
        ListenableFuture<ProcessCameraProvider> f = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so bindUseCases() can touch views; get() does
        // not block, because the future has completed when the listener runs.
        f.addListener(() -> {
            try {
                provider = f.get();
                bindUseCases();
            } catch (Exception e) {
                Toast.makeText(this, R.string.no_camera, Toast.LENGTH_LONG).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Prefers 4:3 and falls back automatically. A capture takes the closest size not above the
     * target before any larger one, while preview and analysis take the closest size not below the
     * target before any smaller one. For example, a capture aims for 4000x3000, preview for
     * 1280x960 and analysis for 640x480.
     */
    private static ResolutionSelector resolutionSelector(
            int w, int h, boolean capture) {
        return new ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy
                        .RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                .setResolutionStrategy(new ResolutionStrategy(
                        new Size(w, h),
                        capture
                                ? ResolutionStrategy
                                        .FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                                : ResolutionStrategy
                                        .FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                .build();
    }

    private void bindUseCases() {
        // Binding is skipped until the provider has loaded, the permission is granted and the
        // preview view exists.
        if (provider == null || !hasCamera() || previewView == null) return;
        try {
            // Unbinding first lets this method run again after a rebuild without binding the use
            // cases twice.
            provider.unbindAll();

            // 4:3 with a resolution strategy rather than raw sizes.
            Preview pv = new Preview.Builder()
                    .setResolutionSelector(resolutionSelector(1280, 960, false))
                    .build();
            pv.setSurfaceProvider(previewView.getSurfaceProvider());

            ImageAnalysis ia = new ImageAnalysis.Builder()
                    .setResolutionSelector(resolutionSelector(640, 480, false))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                    .build();
            // The analyzer runs on analysisExec and reports through onLive off the main thread.
            ia.setAnalyzer(analysisExec, analyzer);

            imageCapture = new ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .setResolutionSelector(resolutionSelector(4000, 3000, true))
                    .build();

            // The back camera is preferred; devices with only a front camera use that one.
            CameraSelector sel = provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
                    ? CameraSelector.DEFAULT_BACK_CAMERA : CameraSelector.DEFAULT_FRONT_CAMERA;
            // Bound to this activity's lifecycle, so CameraX starts and stops the camera with it.
            camera = provider.bindToLifecycle(this, sel, pv, imageCapture, ia);
            // A fresh camera has not been focused on the page yet.
            focusDone = false;
            updateAnalyzer();
        } catch (Exception e) {
            // Leaving camera null makes the next startCamera() try binding again.
            camera = null;
            // Show the reason along with the error
            Toast.makeText(this, getString(R.string.no_camera) + " " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    // ---- live analysis ----

    @Override
    public void onLive(LiveAnalyzer.Live l) {
        // onLive arrives on the analysis thread; every view change is moved to the UI thread.
        runOnUiThread(() -> applyLive(l));
    }

    private void applyLive(LiveAnalyzer.Live l) {
        // Results are posted, so one can arrive after a capture or review has begun; such stale
        // frames are ignored here.
        if (mode != Mode.LIVE || overlay == null) return;
        if (drawing) return; // no live detection while a region is being drawn
        boolean anyWarn = l.lightFlags != 0;
        // Seconds left in the hold countdown: with a hold of 3000 ms and progress 0.5, ceil(1.5)
        // gives 2. While progress is below 1 at least 1 is passed on, so the countdown never reads
        // 0 before the trigger.
        int sec = l.progress > 0 ? (int) Math.ceil(Store.holdMs(this) * (1f - l.progress) / 1000f) : 0;
        overlay.set(l.quad, l.imgW, l.imgH, l.progress, anyWarn,
                Math.max(sec, l.progress < 1 ? 1 : 0));

        String pre = shotPrefix();
        // Hint priority: no page gives the idle hint, a series hold-off gives the next-side
        // guidance, auto off gives its own text, and otherwise the text changes from ready to hold
        // once progress passes 0.02.
        if (l.quad == null) {
            hint.setText(idleHint());
            focusDone = false;
        } else if (l.holdOff && seriesHint() != null) {
            hint.setText(seriesHint());
        } else if (!Store.autoCapture(this)) {
            hint.setText(pre + getString(R.string.hint_auto_off));
        } else {
            hint.setText(pre + getString(l.progress > 0.02f ? R.string.hint_hold : R.string.hint_ready));
        }

        // Lighting warnings show only while a page is found.
        warn.setVisibility(anyWarn && l.quad != null ? View.VISIBLE : View.GONE);
        warn.setText(lightText(l.lightFlags));

        // Focus and meter once detection settles
        if (l.quad != null && l.progress > 0.2f && !focusDone && camera != null) {
            focusDone = true;
            focusOn(l);
        }
        // capture() checks the mode itself, so a trigger that races a manual tap starts only one
        // capture.
        if (l.trigger) capture();
    }

    /**
     * Example: DARK and GLARE together give two lines, dark first, with no trailing newline.
     */
    private String lightText(int flags) {
        StringBuilder sb = new StringBuilder();
        // One line per Light flag that is set.
        if ((flags & Light.DARK) != 0) sb.append(getString(R.string.light_dark));
        if ((flags & Light.UNEVEN) != 0) sb.append(sb.length()>0?"\n":"").append(getString(R.string.light_uneven));
        if ((flags & Light.GLARE) != 0) sb.append(sb.length()>0?"\n":"").append(getString(R.string.light_glare));
        return sb.toString();
    }

    private void focusOn(LiveAnalyzer.Live l) {
        try {
            double cx = 0, cy = 0;
            // quad holds four x,y corner pairs in analysis-image coordinates; their average is the
            // page centre, which toView maps into preview coordinates.
            for (int i = 0; i < 4; i++) { cx += l.quad[i*2] / 4; cy += l.quad[i*2+1] / 4; }
            float[] p = overlay.toView(cx, cy);
            MeteringPoint mp = previewView.getMeteringPointFactory().createPoint(p[0], p[1]);
            // Autofocus and auto exposure are set on the page centre, and the camera drops the
            // point again after four seconds.
            camera.getCameraControl().startFocusAndMetering(new FocusMeteringAction.Builder(
                    mp, FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE)
                    .setAutoCancelDuration(4, TimeUnit.SECONDS).build());
        } catch (RuntimeException ignored) {}
    }

    // ---- capture ----

    private void capture() {
        // Only LIVE starts a capture, so the BUSY switch below blocks a second shutter tap or
        // trigger until the result is handled.
        if (mode != Mode.LIVE) return;
        if (drawing) { Toast.makeText(this, R.string.hint_draw, Toast.LENGTH_SHORT).show(); return; }
        // No capture use case yet: the analyzer state is refreshed and the mode stays LIVE.
        if (imageCapture == null) { updateAnalyzer(); return; }
        mode = Mode.BUSY;
        // The analyzer is paused so it sends no further triggers while the photo is taken.
        analyzer.setActive(false);
        hint.setText(R.string.hint_taking);
        updateSeriesUi();
        // The quad, its image size, the region and the shot target are read on the UI thread now,
        // because the callback runs later on captureExec while these fields may change.
        double[] q = analyzer.lastQuad();
        final int lw = analyzer.lastW(), lh = analyzer.lastH();
        final Region shotRegion = region;
        // A started series keeps its locked target; otherwise the stored shot count decides
        // between a single result and a new series.
        final int target = series.isEmpty() ? Store.shots(this) : seriesTarget;

        final Context appCtx = getApplicationContext();
        imageCapture.takePicture(captureExec, new ImageCapture.OnImageCapturedCallback() {
            @Override public void onCaptureSuccess(ImageProxy image) {
                byte[] data; int rot;
                try {
                    // The first plane's remaining bytes are copied out of the buffer so processing
                    // can continue after the image is closed.
                    ByteBuffer buf = image.getPlanes()[0].getBuffer();
                    data = new byte[buf.remaining()]; buf.get(data);
                    rot = image.getImageInfo().getRotationDegrees();
                } finally { image.close(); }
                runOnUiThread(() -> {
                    hint.setText(R.string.hint_saving);
                    overlay.clear();
                    warn.setVisibility(View.GONE);
                });
                try {
                    // Series shots are only analysed here; a single shot is processed and saved
                    // straight away and then opened in review.
                    if (target > 1) {
                        // series: analyse only — pages merge at end of series
                        Saver.Shot sh = Saver.analyzeShot(data, rot, q, lw, lh, shotRegion);
                        runOnUiThread(() -> shotTaken(sh, target, q));
                    } else {
                        Saver.Saved s = Saver.process(appCtx, data, rot, q, lw, lh, shotRegion);
                        runOnUiThread(() -> showReview(s));
                    }
                } catch (Saver.NoPaper ne) {
                    // No paper found: warn and return to the live camera.
                    runOnUiThread(() -> failed(getString(shotRegion != null
                            ? R.string.err_nopaper_area : R.string.err_nopaper)));
                } catch (Exception | OutOfMemoryError e) {
                    runOnUiThread(() -> failed(getString(R.string.err_save, String.valueOf(e.getMessage()))));
                }
            }
            // A failed capture toasts and returns to live mode, which also reactivates the
            // analyzer.
            @Override public void onError(ImageCaptureException e) {
                runOnUiThread(() -> failed(getString(R.string.err_capture)));
            }
        });
    }

    /**
     * Every failure path ends here: a long toast, then live mode.
     */
    private void failed(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        backToLive();
    }

    /**
     * Clears the reviewed result, frees the review image and refreshes the layers, the analyzer
     * and the series strip for live mode.
     */
    private void backToLive() {
        mode = Mode.LIVE;
        last = null;
        if (revZoom != null) revZoom.release();
        focusDone = false;
        overlay.clear();
        hint.setText(idleHint());
        updateLayers();
        updateAnalyzer();
        updateSeriesUi();
    }

    // ---- flipping series (multi-sided menus/books) ----

    /** 1 = aspect at least 1.12, 2 = aspect at most 0.89, 0 = near square. */
    private static int kindOf(Saver.Shot s) {
        // Example: aspect 1.41 gives 1, 0.71 gives 2 and 1.0 gives 0.
        double a = s.out.aspect;
        return a >= 1.12 ? 1 : a <= 0.89 ? 2 : 0;
    }

    private String sideWord(int kind) {
        return getString(kind == 1 ? R.string.side_long : kind == 2 ? R.string.side_short
                : R.string.side_any);
    }

    /** Guidance line for the next shot (null when not in a flipping series). */
    private String seriesHint() {
        // Before the first shot the stored count applies; after it, the locked target does.
        int n = series.isEmpty() ? Store.shots(this) : seriesTarget;
        if (n <= 1) return null;
        int k = series.size();
        // Guidance by shots taken. With none, ask for the first side. With one, ask for the side
        // opposite the first. With two, swap the first shot's kind, 1 and 2, to ask for the other
        // orientation. From three on, ask for the side opposite the third shot. Example: with four
        // shots planned and three taken, the hint for shot 4 uses kindOf of the third shot.
        if (k == 0) return getString(R.string.hint_shot_first, n);
        if (k == 1) return getString(R.string.hint_shot_opposite, 2, n, sideWord(kindOf(series.get(0))));
        if (k == 2) {
            int first = kindOf(series.get(0));
            return getString(R.string.hint_shot_other, 3, n,
                    sideWord(first == 1 ? 2 : first == 2 ? 1 : 0));
        }
        return getString(R.string.hint_shot_opposite, k + 1, n, sideWord(kindOf(series.get(2))));
    }

    /** "shot I/N" status prefix for flipping series (empty otherwise). */
    private String shotPrefix() {
        int n = series.isEmpty() ? Store.shots(this) : seriesTarget;
        // Example: with two shots taken of four, the prefix is built from 3 and 4; single-shot
        // mode returns an empty prefix.
        return n <= 1 ? "" : getString(R.string.shot_prefix, series.size() + 1, n);
    }

    /** Idle hint: series guidance, else the find hint (area variant when a region is set). */
    private CharSequence idleHint() {
        String s = seriesHint();
        if (s != null) return s;
        return getString(region != null ? R.string.hint_area_find : R.string.hint_find);
    }

    /** Show/hide the series strip and its content for current state. */
    private void updateSeriesUi() {
        if (seriesBox == null) return;
        boolean started = !series.isEmpty();
        int n = started ? seriesTarget : Store.shots(this);
        // The strip shows only in live mode and never while a region is being drawn.
        boolean inLive = mode == Mode.LIVE && !drawing;
        seriesBox.setVisibility(inLive ? View.VISIBLE : View.GONE);
        shotsBtn.setText(getString(R.string.shots_btn, n));
        shotsBtn.setVisibility(started ? View.GONE : View.VISIBLE);
        // The label reads seriesTarget, which is valid only after the first shot, so it stays
        // hidden before that.
        seriesLabel.setText(getString(R.string.series_taken, series.size(), seriesTarget));
        seriesLabel.setVisibility(started ? View.VISIBLE : View.GONE);
        retakeBtn.setVisibility(started ? View.VISIBLE : View.GONE);
        mergeNowBtn.setVisibility(started && series.size() >= 2 ? View.VISIBLE : View.GONE);
        cancelSeriesBtn.setVisibility(started ? View.VISIBLE : View.GONE);
    }

    private void cycleShots() {
        if (mode != Mode.LIVE || !series.isEmpty()) return;
        // Steps the count through 1 to MAX_SHOTS and wraps: with a maximum of 4, 4 becomes 4 % 4 +
        // 1 = 1 and 1 becomes 2.
        Store.setShots(this, Store.shots(this) % Store.MAX_SHOTS + 1);
        shotsChanged();
    }

    /** Refresh series UI after the shot count changed; the hint only changes in LIVE before a series. */
    void shotsChanged() {
        updateSeriesUi();
        // Once a series has started its target is locked, so a changed count does not touch the
        // hint.
        if (mode == Mode.LIVE && series.isEmpty() && overlay != null && hint != null)
            hint.setText(idleHint());
    }

    private void shotTaken(Saver.Shot sh, int target, double[] liveQuad) {
        // The first shot fixes the target, so changing the stored count mid-series has no effect
        // on this series.
        if (series.isEmpty()) seriesTarget = target;
        series.add(sh);
        // Reaching the target merges at once, and startMerge() keeps the mode BUSY.
        if (series.size() >= seriesTarget) { startMerge(); return; }
        mode = Mode.LIVE;
        focusDone = false;
        overlay.clear();
        warn.setVisibility(View.GONE);
        // hold off auto capture on the side just shot
        analyzer.setHoldOff(true, liveQuad);
        hint.setText(idleHint());
        updateLayers();
        updateAnalyzer();
        updateSeriesUi();
    }

    private void startMerge() {
        mode = Mode.BUSY;
        analyzer.setActive(false);
        analyzer.setHoldOff(false, null);
        // The background task gets its own copy, and clearing series lets a new series start while
        // the merge runs.
        final List<Saver.Shot> shots = new ArrayList<>(series);
        series.clear();
        overlay.clear();
        warn.setVisibility(View.GONE);
        hint.setText(getString(R.string.hint_merging, shots.size()));
        updateLayers();
        updateSeriesUi();
        final Context appCtx = getApplicationContext();
        // Merging runs on captureExec, the same thread as capture processing, so a merge and a
        // capture never overlap.
        captureExec.execute(() -> {
            try {
                Saver.Saved s = Saver.merge(appCtx, shots);
                runOnUiThread(() -> showReview(s));
            } catch (Exception | OutOfMemoryError e) {
                runOnUiThread(() -> failed(getString(R.string.err_save, String.valueOf(e.getMessage()))));
            }
        });
    }

    private void retakeLast() {
        if (mode != Mode.LIVE || series.isEmpty()) return;
        // Dropping the last shot also lifts the hold-off, so the same side can be auto-captured
        // again.
        series.remove(series.size() - 1);
        analyzer.setHoldOff(false, null);
        hint.setText(idleHint());
        updateSeriesUi();
    }

    private void cancelSeries() {
        if (mode != Mode.LIVE) return;
        series.clear();
        analyzer.setHoldOff(false, null);
        hint.setText(idleHint());
        updateSeriesUi();
    }

    private void updateAnalyzer() {
        // The analyzer runs only in LIVE, not while drawing, with permission granted and with
        // settings hidden.
        analyzer.setActive(mode == Mode.LIVE && !drawing && hasCamera()
                && settings.getVisibility() != View.VISIBLE);
    }

    /**
     * region is the drawn area, or null for the whole page. drawing means a stroke is awaited.
     * marking means mark mode is on, whether or not a region is finished.
     */
    private Region region;
    private boolean drawing;
    private boolean marking;

    private void startMark() {
        if (mode != Mode.LIVE) return;
        // Restarting drops the old region at once, so the analyzer watches the whole frame until a
        // new stroke finishes.
        marking = true; drawing = true; region = null;
        analyzer.setRegion(null);
        overlay.clear();
        overlay.setRegion(null);
        overlay.setDrawMode(true);
        warn.setVisibility(View.GONE);
        hint.setText(R.string.hint_draw);
        updateAnalyzer();
        updateMarkButtons();
        updateSeriesUi();
    }

    private void onStroke(double[] xy, int n) {
        // Runs for every stroke end, including when not drawing, so the strips hidden at stroke
        // start always come back.
        if (markBox != null) markBox.setVisibility(View.VISIBLE);
        updateSeriesUi();
        if (!drawing) return;
        // An empty stroke or one Region.fromStroke rejects as too small leaves drawing on, so the
        // user can simply draw again.
        if (n == 0) return; // empty stroke — keep waiting for a drag
        Region r = Region.fromStroke(xy, n);
        if (r == null) { Toast.makeText(this, R.string.draw_too_small, Toast.LENGTH_SHORT).show(); return; }
        region = r;
        drawing = false;
        focusDone = false; // region replaced — re-focus for the new area
        overlay.setDrawMode(false);
        overlay.setRegion(r);
        analyzer.setRegion(r);
        hint.setText(idleHint());
        updateAnalyzer();
        updateSeriesUi();
    }

    private void stopMark() {
        marking = false; drawing = false; region = null;
        focusDone = false;
        analyzer.setRegion(null);
        overlay.setDrawMode(false);
        overlay.setRegion(null);
        overlay.clear();
        hint.setText(idleHint());
        updateAnalyzer();
        updateMarkButtons();
        updateSeriesUi();
    }

    private void updateMarkButtons() {
        if (markBtn == null) return;
        // Outside mark mode only Mark shows; in mark mode Restart and Off replace it.
        markBtn.setVisibility(marking ? View.GONE : View.VISIBLE);
        restartBtn.setVisibility(marking ? View.VISIBLE : View.GONE);
        markOffBtn.setVisibility(marking ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies surviving marking state to the views made by build().
     */
    private void applyMarkUi() {
        if (overlay == null) return;
        overlay.setRegion(region);
        overlay.setDrawMode(drawing);
        updateMarkButtons();
        // With no region and no series, the find hint already set when the banner was made stays.
        if (drawing) hint.setText(R.string.hint_draw);
        else if (region != null || seriesHint() != null) hint.setText(idleHint());
    }

    // ---- review ----

    private void showReview(Saver.Saved s) {
        // Setting the mode before updateLayers() lets the review layer show above the camera.
        last = s;
        mode = Mode.REVIEW;
        fillReview();
        updateLayers();
        updateSeriesUi();
    }

    private void fillReview() {
        revZoom.setImage(last.preview, last.jpeg);
        // " + PDF" is added only when the JPEG was saved and a PDF name exists.
        revName.setText(getString(R.string.saved_as, last.name
                + ((last.jpgSaved && last.pdfName != null) ? " + PDF" : "")));
        // merge notes: photo count, skipped shots, same-side warning
        StringBuilder mg = new StringBuilder();
        if (last.photos > 1)
            mg.append(getString(R.string.merged_info, last.photos));
        if (last.skipped > 0)
            mg.append(mg.length() > 0 ? "\n" : "")
                    .append(getString(R.string.merge_skipped, last.skipped));
        if (last.sameSide)
            mg.append(mg.length() > 0 ? "\n" : "")
                    .append(getString(R.string.merge_same_side));
        revMerge.setText(mg);
        revMerge.setVisibility(mg.length() > 0 ? View.VISIBLE : View.GONE);
        // Example: DARK and UNEVEN together give the two words joined by a comma.
        StringBuilder words = new StringBuilder();
        if ((last.lightFlags & Light.DARK) != 0) words.append(getString(R.string.light_word_dark));
        if ((last.lightFlags & Light.UNEVEN) != 0) words.append(words.length() > 0 ? ", " : "").append(
                getString(R.string.light_word_uneven));
        if ((last.lightFlags & Light.GLARE) != 0) words.append(words.length() > 0 ? ", " : "")
                .append(getString(R.string.light_word_glare));
        // A bad result lists its lighting words; otherwise the light-ok text is shown.
        revInfo.setText(getString(R.string.result_info, last.w, last.h,
                last.bad ? getString(R.string.light_bad_info, words) : getString(R.string.light_ok)));
        revWarn.setText(last.bad ? getString(R.string.light_will_tag) : "");
        revWarn.setVisibility(last.bad ? View.VISIBLE : View.GONE);
    }

    private void keep() {
        // The result is queued through the outbox before the review closes.
        Outbox.keepLater(this, last);
        backToLive();
    }

    private void redo() {
        // last is read before backToLive() clears it; the delete runs on Lib.BG, and the toast
        // appears even when there was nothing to delete.
        Saver.Saved s = last;
        Context appCtx = getApplicationContext();
        if (s != null) Lib.BG.execute(() -> Saver.delete(appCtx, s));
        Toast.makeText(this, R.string.redo_deleted, Toast.LENGTH_SHORT).show();
        backToLive();
    }

    /**
     * The URI is set both as the stream extra and as ClipData, so the read-permission flag covers
     * it for the receiving app.
     */
    private Intent shareIntent() {
        Uri u = last.shareUri();
        Intent i = new Intent(Intent.ACTION_SEND).setType(last.shareType())
                .putExtra(Intent.EXTRA_STREAM, u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setClipData(ClipData.newRawUri("", u));
        return i;
    }

    /** Pick where the result goes: installed own apps first, then any other chooser. */
    private void share() {
        // Without a result or a shareable URI the tap does nothing.
        if (last == null || last.shareUri() == null) return;
        PackageManager pm = getPackageManager();
        ArrayList<String> pk = new ArrayList<>();
        // An app is offered only if it is installed and has an activity for this exact send
        // intent.
        for (String p : OWN_APPS)
            if (!pm.queryIntentActivities(shareIntent().setPackage(p), 0).isEmpty())
                pk.add(p);
        // With none of these apps installed, the system chooser opens directly.
        if (pk.isEmpty()) { shareOther(); return; }
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8));
        // A one-element holder lets the button lambdas dismiss a dialog that is created after
        // them.
        final AlertDialog[] dlg = new AlertDialog[1];
        for (String p : pk) {
            String label = p;
            // If the label can't be read, the package name is shown instead.
            try { label = pm.getApplicationLabel(pm.getApplicationInfo(p, 0)).toString(); }
            catch (Exception ignored) {}
            col.addView(Ui.button(this, label, Ui.ACCENT, Color.BLACK, v -> {
                dlg[0].dismiss(); shareTo(p); }),
                    Ui.lpMargin(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));
        }
        col.addView(Ui.button(this, getString(R.string.share_other), Ui.BTN, Ui.TEXT,
                v -> { dlg[0].dismiss(); shareOther(); }),
                Ui.lpMargin(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 14, 0, 0));
        dlg[0] = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.share_title).setView(col)
                .setNegativeButton(R.string.cancel, null).create();
        dlg[0].show();
    }

    private void shareTo(String pkg) {
        try {
            // Starting a specific package throws if it has no matching activity; a short toast
            // reports that instead.
            startActivity(shareIntent().setPackage(pkg));
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void shareOther() {
        try {
            startActivity(Intent.createChooser(shareIntent(), getString(R.string.share_title)));
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.share_failed, Toast.LENGTH_SHORT).show();
        }
    }

    // ---- settings ----

    void showSettings(boolean on) {
        // Opening settings pauses the analyzer through updateAnalyzer(), and closing them resumes
        // it.
        settings.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) settings.refresh();
        updateAnalyzer();
    }

    /** Re-reads the hold time into the analyser after a settings change. */
    void settingsChanged() { analyzer.setHoldMs(Store.holdMs(this)); }

    /**
     * recreate() runs the whole activity setup again so a new screen-size choice takes effect.
     */
    void screenChanged() { recreate(); }

    private void onBack() {
        // Back closes the topmost thing first: settings, then review (zoom out, then keep), then a
        // running series, then mark mode. It is ignored while BUSY, and otherwise it closes the
        // activity.
        if (settings.getVisibility() == View.VISIBLE) { showSettings(false); return; }
        if (mode == Mode.REVIEW) {
            if (revZoom.isZoomed()) { revZoom.reset(); return; } // back zooms out first
            keep(); return; // back == Keep
        }
        if (mode == Mode.LIVE && !series.isEmpty()) {
            // series in progress: a single back tap doesn't drop it
            long now = SystemClock.uptimeMillis();
            // Example: taps at 10000 ms and 11500 ms are 1500 ms apart, under 2500, so the series
            // is cancelled; a later tap only restarts the window.
            if (now - lastBackMs < 2500) cancelSeries();
            else {
                lastBackMs = now;
                Toast.makeText(this, R.string.series_back_again, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (marking && mode == Mode.LIVE) { stopMark(); return; }
        if (mode == Mode.BUSY) return;
        finish();
    }

    private static void detach(View v) {
        // Removes a view from its current parent so it can be added to a new root.
        if (v != null && v.getParent() instanceof ViewGroup)
            ((ViewGroup) v.getParent()).removeView(v);
    }

}
