package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;

/**
 * Stands in for CameraX and the camera (no camera device here): shows the picture the camera
 * sees, fit-centred.
 */
public final class PreviewView extends View {
    public enum ImplementationMode { COMPATIBLE }

    public enum ScaleType { FIT_CENTER }

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF dst = new RectF();
    private Bitmap picture;

    public PreviewView(Context c) {
        super(c);
    }

    /**
     * Both setters ignore their argument, unlike CameraX's PreviewView, which applies the
     * implementation mode and scale type; this stub always draws the picture fit-centred, whatever
     * is set.
     */
    public void setImplementationMode(ImplementationMode m) {}

    public void setScaleType(ScaleType t) {}

    public Preview.SurfaceProvider getSurfaceProvider() {
        return b -> {
            picture = b;
            invalidate();
        };
    }

    public MeteringPointFactory getMeteringPointFactory() {
        return new MeteringPointFactory();
    }

    @Override
    protected void onDraw(Canvas c) {
        if (picture == null) return;
        float s = Math.min(getWidth() / (float) picture.getWidth(),
                getHeight() / (float) picture.getHeight());
        float w = picture.getWidth() * s, h = picture.getHeight() * s;
        dst.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        c.drawBitmap(picture, null, dst, paint);
    }
}
