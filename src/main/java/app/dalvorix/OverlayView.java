package app.dalvorix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

/** Draws the document contour, the user's stroke and the selection region. */
final class OverlayView extends View {

    /** Called when a stroke ends, with its points normalized to the picture, flat x0,y0,x1,y1,... */
    interface StrokeListener { void onStroke(double[] xy, int n); }

    private double[] quad;          // content quad in image px, or null
    private double[] strokeXY = new double[400];   // the stroke: points normalized to the picture, x,y,x,y,…
    /**
     * Nonzero defaults keep the scale divisions in picture() and toView() finite before set()
     * supplies a real size.
     */
    private int imgW = 4, imgH = 3;
    private float progress;
    private int secondsLeft;
    private boolean warn;
    private boolean drawMode;
    private int strokeN;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint(Paint.ANTI_ALIAS_FLAG),
            dot = new Paint(Paint.ANTI_ALIAS_FLAG), ring = new Paint(Paint.ANTI_ALIAS_FLAG),
            ringBg = new Paint(Paint.ANTI_ALIAS_FLAG), num = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF arc = new RectF();
    private StrokeListener strokeListener;
    private Runnable strokeStartListener;
    private Region region;        // selection region, normalized to the picture
    private final Path regionPath = new Path();
    private final Path strokePath = new Path();
    private final Paint dim = new Paint(), regionLine = new Paint(Paint.ANTI_ALIAS_FLAG),
            strokeLine = new Paint(Paint.ANTI_ALIAS_FLAG);

    OverlayView(Context c) {
        super(c);
        float d = c.getResources().getDisplayMetrics().density;
        dim.setColor(0x80000000);
        regionLine.setStyle(Paint.Style.STROKE); regionLine.setStrokeWidth(2.5f * d);
        regionLine.setColor(0xFF4FC3F7);
        regionLine.setPathEffect(new DashPathEffect(new float[]{14 * d, 8 * d}, 0));
        strokeLine.setStyle(Paint.Style.STROKE); strokeLine.setStrokeWidth(5 * d);
        strokeLine.setStrokeCap(Paint.Cap.ROUND); strokeLine.setStrokeJoin(Paint.Join.ROUND);
        strokeLine.setColor(0xFFFFB300);
        line.setStyle(Paint.Style.STROKE); line.setStrokeWidth(3.5f * d); line.setStrokeJoin(Paint.Join.ROUND);
        ring.setStyle(Paint.Style.STROKE); ring.setStrokeWidth(6f * d); ring.setStrokeCap(Paint.Cap.ROUND);
        ringBg.setStyle(Paint.Style.STROKE); ringBg.setStrokeWidth(6f * d); ringBg.setColor(0x66FFFFFF);
        num.setTextAlign(Paint.Align.CENTER); num.setColor(Color.WHITE); num.setFakeBoldText(true);
        num.setTextSize(34f * d); num.setShadowLayer(4f * d, 0, 0, Color.BLACK);
    }

    void set(double[] quadPx, int imgW, int imgH, float progress, boolean warn, int secondsLeft) {
        this.quad = quadPx;
        // Clamped to at least 1 so a zero size from the caller cannot make the letterbox scale
        // divide by zero.
        this.imgW = Math.max(1, imgW);
        this.imgH = Math.max(1, imgH);
        this.progress = progress;
        this.warn = warn;
        this.secondsLeft = secondsLeft;
        postInvalidateOnAnimation();
    }

    void clear() { set(null, imgW, imgH, 0, false, 0); }

    void setStrokeListener(StrokeListener l) { strokeListener = l; }
    /** Called on finger-down while drawMode is on. */
    void setStrokeStartListener(Runnable r) { strokeStartListener = r; }

    /** The selection region ({@code null} = none), drawn with the area outside it dimmed. */
    void setRegion(Region r) { region = r; postInvalidateOnAnimation(); }

    /**
     * Switching mode in either direction drops any stroke that is half drawn.
     */
    void setDrawMode(boolean on) { drawMode = on; strokeN = 0; postInvalidateOnAnimation(); }

    // Capture strokes: track the finger in picture-normalized coordinates. The picture is letterboxed
    // to fit the view, so the mapping matches where toView draws it.
    private float[] picture() {
        // Fit scale: view 1080x1920 and image 4000x3000 give s = min(0.27, 0.64) = 0.27, so the
        // picture is 1080x810 at ox 0, oy 555.
        float s = Math.min(getWidth() / (float) imgW, getHeight() / (float) imgH);
        return new float[]{(getWidth() - imgW * s) / 2f, (getHeight() - imgH * s) / 2f, imgW * s, imgH * s}; // ox,oy,w,h on screen
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Returning false leaves touches for views below while not in draw mode, so no gesture is
        // tracked.
        if (!drawMode) return false;
        float[] p = picture();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                strokeN = 0;
                if (strokeStartListener != null) strokeStartListener.run();
                addPoint(e.getX(), e.getY(), p); break;
            case MotionEvent.ACTION_MOVE:
                // Include every batched (historical) point so a fast drag doesn't lose the tightest
                // parts of corners/size.
                for (int i = 0; i < e.getHistorySize(); i++) addPoint(e.getHistoricalX(i), e.getHistoricalY(i), p);
                addPoint(e.getX(), e.getY(), p); break;
            case MotionEvent.ACTION_UP: {
                addPoint(e.getX(), e.getY(), p);
                // Hand the finished stroke to the listener.
                double[] xy = Arrays.copyOf(strokeXY, strokeN * 2); int n = strokeN; strokeN = 0;
                postInvalidateOnAnimation();
                if (strokeListener != null) strokeListener.onStroke(xy, n);
                return true;
            }
            // A cancelled stroke is still reported, as an empty array with n = 0, so listeners
            // must accept zero points.
            case MotionEvent.ACTION_CANCEL:
                strokeN = 0;
                if (strokeListener != null) strokeListener.onStroke(new double[0], 0);
                break;
            // Other actions, such as extra pointers, are consumed without adding a point or
            // redrawing.
            default: return true;
        }
        postInvalidateOnAnimation(); return true;
    }

    private void addPoint(float sx, float sy, float[] p) {
        // Before layout the picture has no size; dropping the point avoids storing NaN or infinite
        // coordinates.
        if (p[2] <= 0 || p[3] <= 0) return;
        // Grow on demand so a long drag is never truncated.
        if (strokeN * 2 + 2 > strokeXY.length) strokeXY = Arrays.copyOf(strokeXY, strokeXY.length * 2);
        // Clamped to 0..1, so a drag outside the letterboxed picture lands on its edge.
        strokeXY[strokeN * 2] = Math.max(0, Math.min(1, (sx - p[0]) / p[2]));
        strokeXY[strokeN * 2 + 1] = Math.max(0, Math.min(1, (sy - p[1]) / p[3]));
        strokeN++;
    }

    /** Image px -> view px, matching the letterboxed picture. */
    float[] toView(double x, double y) {
        float s = Math.min(getWidth() / (float) imgW, getHeight() / (float) imgH);
        float ox = (getWidth() - imgW * s) / 2f, oy = (getHeight() - imgH * s) / 2f;
        // The +0.5 treats image coordinates as pixel centers, so x = 0 falls half a scaled pixel
        // inside the left edge. picture() maps 0..1 without this offset.
        return new float[]{(float) (x + 0.5) * s + ox, (float) (y + 0.5) * s + oy};
    }

    @Override protected void onDraw(Canvas c) {
        float[] pic = picture();   // where the full image is drawn (fit, letterboxed)
        // The selection region: shade the discarded area, then outline the kept part.
        if (region != null) {
            regionPath.reset();
            for (int i = 0; i < region.corners(); i++) {
                // hull holds normalized x,y pairs, scaled here onto the on-screen picture
                // rectangle.
                float x = pic[0] + (float) region.hull[i * 2] * pic[2], y = pic[1] + (float) region.hull[i * 2 + 1] * pic[3];
                if (i == 0) regionPath.moveTo(x, y); else regionPath.lineTo(x, y);
            }
            regionPath.close();
            // save/restore scopes the clip to the dimming, so the outline and everything drawn
            // later are unclipped.
            c.save();
            c.clipOutPath(regionPath);
            c.drawRect(pic[0], pic[1], pic[0] + pic[2], pic[1] + pic[3], dim);
            c.restore();
            c.drawPath(regionPath, regionLine);
        }
        // The user's stroke.
        if (drawMode && strokeN > 1) {
            strokePath.reset();
            for (int i = 0; i < strokeN; i++) {
                float x = pic[0] + (float) strokeXY[i * 2] * pic[2], y = pic[1] + (float) strokeXY[i * 2 + 1] * pic[3];
                if (i == 0) strokePath.moveTo(x, y); else strokePath.lineTo(x, y);
            }
            c.drawPath(strokePath, strokeLine);
            // Closing segment between the stroke's first and last point.
            float d0 = getResources().getDisplayMetrics().density;
            // This borrows the shared regionLine at a thinner width. The next line restores the
            // 2.5 dp set in the constructor, so both must change together.
            regionLine.setStrokeWidth(2f * d0);
            c.drawLine(pic[0] + (float) strokeXY[0] * pic[2], pic[1] + (float) strokeXY[1] * pic[3],
                       pic[0] + (float) strokeXY[strokeN * 2 - 2] * pic[2], pic[1] + (float) strokeXY[strokeN * 2 - 1] * pic[3], regionLine);
            regionLine.setStrokeWidth(2.5f * d0);
        }
        // The region and the stroke still show when no quad is set.
        if (quad == null) return;
        int col = warn ? 0xFFFFA726 : 0xFF4CD98A;
        float d = getResources().getDisplayMetrics().density;
        path.reset();
        float cx = 0, cy = 0;
        for (int i = 0; i < 4; i++) {
            float[] p = toView(quad[i * 2], quad[i * 2 + 1]);
            // Draw the quad in corner order as a closed polygon.
            if (i == 0) path.moveTo(p[0], p[1]); else path.lineTo(p[0], p[1]);
            // cx,cy is the mean of the four corners, used as the center of the progress ring.
            cx += p[0] / 4; cy += p[1] / 4;
        }
        path.close();
        // Keeps col's RGB with alpha 0x26, about 15 %, for a translucent fill.
        fill.setColor((col & 0x00FFFFFF) | 0x26000000);
        c.drawPath(path, fill);
        line.setColor(col);
        c.drawPath(path, line);
        // Corner handles (white ring, colored center).
        for (int i = 0; i < 4; i++) {
            float[] p = toView(quad[i * 2], quad[i * 2 + 1]);
            dot.setColor(Color.WHITE); c.drawCircle(p[0], p[1], 7 * d, dot);
            dot.setColor(col); c.drawCircle(p[0], p[1], 4.5f * d, dot); dot.setColor(Color.WHITE);
        }
        // The ring is hidden until progress passes 2 %.
        if (progress > 0.02f) {
            float r = 40 * d;
            arc.set(cx - r, cy - r, cx + r, cy + r);
            c.drawCircle(cx, cy, r, ringBg);
            ring.setColor(col);
            // The sweep starts at 12 o'clock (-90°). Progress 0.5 sweeps 180°.
            c.drawArc(arc, -90, progress * 360f, false, ring);
            // The 12 dp drop puts the baseline low enough to roughly center the 34 dp digits in
            // the ring.
            if (secondsLeft > 0) c.drawText(String.valueOf(secondsLeft), cx, cy + 12 * d, num);
        }
    }
}
