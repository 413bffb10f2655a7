/*
 * Holds an image as three row-major float planes (index y*w+x): luma, plus blue and red
 * differences centred on zero. shrink downsamples an ARGB source by averaging a sparse grid of
 * samples per target cell and converting the result to luma and differences. fromYuv box-averages
 * a camera luma plane, takes one chroma sample per cell, then turns the result by 0, 90, 180 or
 * 270 degrees. meanLuma averages the luma plane.
 */
package app.dalvorix;

/** A luma/chroma image used for grading and analysis. */
final class Img {
    final float[] y, u, v;
    final int w, h;

    Img(int w, int h) {
        this.w = w;
        this.h = h;
        y = new float[w * h];
        u = new float[w * h];
        v = new float[w * h];
    }

    static Img shrink(Pix s, int targetW) {
        int sw = s.w(), sh = s.h();
        int tw = Math.min(targetW, sw);
        // Width is capped at the source width, so there is no upscaling, and height keeps the
        // aspect ratio with at least one row; e.g. 4000x3000 at targetW 320 gives 320x240.
        int th = Math.max(1, Math.round((float) sh * tw / sw));
        Img im = new Img(tw, th);
        for (int ty = 0; ty < th; ty++) {
            int y0 = ty * sh / th, y1 = Math.max(y0 + 1, (ty + 1) * sh / th);
            for (int tx = 0; tx < tw; tx++) {
                // At 4000 to 320 a cell is 12 or 13 source pixels wide; the max keeps at least one
                // pixel when the scale is near 1.
                int x0 = tx * sw / tw, x1 = Math.max(x0 + 1, (tx + 1) * sw / tw);
                // Samples about every third pixel: a 12-pixel cell gets step 4, so three samples
                // per axis and nine in all.
                int stepX = Math.max(1, (x1 - x0) / 3), stepY = Math.max(1, (y1 - y0) / 3);
                float r = 0, g = 0, b = 0;
                int n = 0;
                for (int yy = y0; yy < y1; yy += stepY) {
                    for (int xx = x0; xx < x1; xx += stepX) {
                        int p = s.argb(xx, yy);
                        r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF; n++;
                    }
                }
                // n is at least 1, because each range holds at least one pixel.
                r /= n; g /= n; b /= n;
                // BT.601 luma weights; the 0.564 and 0.713 below are its Cb and Cr scale factors.
                float yl = 0.299f * r + 0.587f * g + 0.114f * b;
                int i = ty * tw + tx;
                im.y[i] = yl;
                im.u[i] = 0.564f * (b - yl);
                im.v[i] = 0.713f * (r - yl);
            }
        }
        return im;
    }

    /** Builds a grading image from a camera frame's YUV planes. */
    static Img fromYuv(byte[] yb, int yRow, int yPix, byte[] ub, int uRow, int uPix,
                       byte[] vb, int vRow, int vPix, int fw, int fh, int rot, int shrink) {
        int cw = fw / shrink, ch = fh / shrink;
        float[] ty = new float[cw * ch], tu = new float[cw * ch], tv = new float[cw * ch];
        for (int j = 0; j < ch; j++) {
            for (int i = 0; i < cw; i++) {
                float s = 0;
                for (int dy = 0; dy < shrink; dy++) {
                    int row = (j * shrink + dy) * yRow;
                    for (int dx = 0; dx < shrink; dx++) {
                        s += (yb[row + (i * shrink + dx) * yPix] & 0xFF);
                    }
                }
                // Chroma is read at half resolution on both axes, at the cell centre: shrink 4 and
                // i 10 give (40+2)/2 = 21, clamped to the last chroma column.
                int cx = Math.min(fw / 2 - 1, (i * shrink + shrink / 2) / 2);
                int cy = Math.min(fh / 2 - 1, (j * shrink + shrink / 2) / 2);
                ty[j * cw + i] = s / (shrink * shrink);
                // Subtracting 128 centres chroma on zero, as shrink's differences are.
                tu[j * cw + i] = (ub[cy * uRow + cx * uPix] & 0xFF) - 128;
                tv[j * cw + i] = (vb[cy * vRow + cx * vPix] & 0xFF) - 128;
            }
        }
        boolean swap = rot == 90 || rot == 270;
        Img im = new Img(swap ? ch : cw, swap ? cw : ch);
        for (int j = 0; j < ch; j++) {
            for (int i = 0; i < cw; i++) {
                int x, y;
                switch (rot) {
                    // A clockwise turn: with cw 320 and ch 240, source (0,0) lands at x 239, y 0,
                    // the top-right of the 240-wide result.
                    case 90: x = ch - 1 - j; y = i; break;
                    case 180: x = cw - 1 - i; y = ch - 1 - j; break;
                    case 270: x = j; y = cw - 1 - i; break;
                    default: x = i; y = j;
                }
                // im.w is already the swapped width, so the output index uses the turned layout.
                int o = im.w * y + x, s = j * cw + i;
                im.y[o] = ty[s];
                im.u[o] = tu[s];
                im.v[o] = tv[s];
            }
        }
        return im;
    }

    float meanLuma() {
        double s = 0;
        for (float f : y) s += f;
        return (float) (s / y.length);
    }
}
