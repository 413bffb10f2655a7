package app.dalvorix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/** The review picture: fitted on open; pinch, drag and double tap zoom it (Zoom holds the maths,
 *  in the saved JPEG's pixels). When the preview is too coarse, the visible part is decoded from
 *  the JPEG off the UI thread and drawn over it. */
final class ZoomView extends View {

    private static final long LABEL_MS = 900;
    private final Zoom z = new Zoom();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG),
            pill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF dst = new RectF();
    private final ScaleGestureDetector scaler;
    private final GestureDetector taps;
    private Bitmap preview, tile;
    private Rect tileRect;              // image (JPEG) px that the tile covers
    private byte[] jpeg;
    private long labelUntil;
    /** Bumped on every view change; a decode asked for under an older value is dropped. */
    private volatile int gen;
    // Only touched on Lib.BG, which runs one task at a time.
    private BitmapRegionDecoder dec;
    private byte[] decOf;

    ZoomView(Context c) {
        super(c);
        float d = c.getResources().getDisplayMetrics().density;
        text.setColor(Color.WHITE);
        text.setTextSize(16 * d);
        text.setTextAlign(Paint.Align.CENTER);
        pill.setColor(0x99000000);
        scaler = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector s) {
                z.zoomBy(s.getScaleFactor(), s.getFocusX(), s.getFocusY());
                changed(true);
                return true;
            }
        });
        // A double tap zooms at once; quick scale (tap then drag) would fight it.
        scaler.setQuickScaleEnabled(false);
        taps = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scaler.isInProgress()) return false;
                z.pan(-dx, -dy);
                changed(false);
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                z.zoomTo(z.doubleTapTarget(), e.getX(), e.getY());
                changed(true);
                return true;
            }
        });
    }

    /** Shows a new result: preview drawn at once, the JPEG for detail and for the image size. */
    void setImage(Bitmap preview, byte[] jpeg) {
        dropTile();
        this.preview = preview;
        this.jpeg = jpeg;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        if (jpeg != null) BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
        // Without a readable JPEG the preview's own size serves and no detail is decoded.
        if (o.outWidth > 0 && o.outHeight > 0) z.setImage(o.outWidth, o.outHeight);
        else if (preview != null) { this.jpeg = null; z.setImage(preview.getWidth(), preview.getHeight()); }
        changed(false);
    }

    boolean isZoomed() { return z.zoomed(); }

    /** Fits the whole picture again. */
    void reset() {
        z.reset();
        changed(true);
    }

    /** Frees the bitmaps and the decoder. */
    void release() {
        gen++;
        dropTile();
        if (preview != null) preview.recycle();
        preview = null;
        jpeg = null;
        Lib.BG.execute(this::closeDecoder);
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        z.setView(w, h);
        changed(false);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        scaler.onTouchEvent(e);
        taps.onTouchEvent(e);
        return true;
    }

    @Override protected void onDraw(Canvas c) {
        if (preview == null || preview.isRecycled()) return;
        dst.set(z.tx, z.ty, z.tx + z.iw * z.scale, z.ty + z.ih * z.scale);
        c.drawBitmap(preview, null, dst, paint);
        if (tile != null) {
            dst.set(z.tx + tileRect.left * z.scale, z.ty + tileRect.top * z.scale,
                    z.tx + tileRect.right * z.scale, z.ty + tileRect.bottom * z.scale);
            c.drawBitmap(tile, null, dst, paint);
        }
        if (SystemClock.uptimeMillis() < labelUntil) {
            String s = z.label();
            float d = getResources().getDisplayMetrics().density, w = text.measureText(s) / 2 + 12 * d;
            float cx = getWidth() / 2f, top = 16 * d;
            dst.set(cx - w, top, cx + w, top + 32 * d);
            c.drawRoundRect(dst, 16 * d, 16 * d, pill);
            c.drawText(s, cx, top + 22 * d, text);
        }
    }

    /** After any view change: redraw, show the label for a zoom change, ask for detail. */
    private void changed(boolean zoom) {
        if (zoom) {
            labelUntil = SystemClock.uptimeMillis() + LABEL_MS;
            postInvalidateDelayed(LABEL_MS + 50);
        }
        invalidate();
        int g = ++gen;
        // The preview covers iw JPEG px with preview.getWidth() px; above one preview px per
        // screen px it looks soft and the JPEG is read.
        byte[] j = jpeg;
        if (j == null || preview == null || z.scale * z.iw <= preview.getWidth() * 1.05f) {
            dropTile();
            return;
        }
        float[] v = z.visible();
        Rect r = new Rect((int) v[0], (int) v[1], (int) Math.ceil(v[2]), (int) Math.ceil(v[3]));
        int sample = z.sampleSize();
        Lib.BG.execute(() -> {
            if (g != gen) return;  // a newer view was asked for since
            Bitmap b = decode(j, r, sample);
            if (b == null) return;
            Lib.MAIN.post(() -> {
                if (g != gen) { b.recycle(); return; }
                dropTile();
                tile = b;
                tileRect = r;
                invalidate();
            });
        });
    }

    /** On Lib.BG: the region r of the JPEG at 1/sample size, or null. */
    @SuppressWarnings("deprecation") // newInstance(byte[], int, int) is API 31+
    private Bitmap decode(byte[] j, Rect r, int sample) {
        try {
            if (decOf != j) {
                closeDecoder();
                dec = BitmapRegionDecoder.newInstance(j, 0, j.length, false);
                decOf = j;
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            return dec.decodeRegion(r, o);
        } catch (Exception | OutOfMemoryError e) {
            // No detail then; the preview stays.
            return null;
        }
    }

    private void closeDecoder() {
        if (dec != null) dec.recycle();
        dec = null;
        decOf = null;
    }

    private void dropTile() {
        if (tile != null) tile.recycle();
        tile = null;
        tileRect = null;
    }
}
