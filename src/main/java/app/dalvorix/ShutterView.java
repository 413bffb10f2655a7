/*
 * Draws a round capture button, a white ring around a fill that is grey while pressed and faint
 * while disabled, and redraws whenever its pressed state changes.
 */
package app.dalvorix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** The big capture button: white ring around a white fill, grey while
 *  pressed, faded when disabled. */
final class ShutterView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ShutterView(Context c) {
        super(c);
        setClickable(true);
        setContentDescription(c.getString(R.string.shutter));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Taking the shorter half-side keeps the circles inside non-square bounds. The 4 dp ring
        // sits at r − 2 dp so the stroke stays inside, and the fill at r − 9 dp leaves a gap.
        float r = Math.min(cx, cy);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * d);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r - 2 * d, paint);

        paint.setStyle(Paint.Style.FILL);
        // Pressed is checked before enabled, so a pressed button always shows grey.
        paint.setColor(isPressed() ? 0xFFB0B8C0
                : (isEnabled() ? 0xFFFFFFFF : 0x55FFFFFF));
        canvas.drawCircle(cx, cy, r - 9 * d, paint);
    }

    @Override
    public void setPressed(boolean p) {
        super.setPressed(p);
        // Forces onDraw so the grey press fill appears and clears at once.
        invalidate();
    }
}
