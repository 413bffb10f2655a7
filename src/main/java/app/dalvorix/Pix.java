/*
 * Reads a raw row-major ARGB buffer as if it were already rotated by a multiple of 90 degrees. w
 * and h swap for 90 and 270, and argb clamps a displayed coordinate and maps it to a raw index.
 * bilinear blends the four neighbours it fetches through argb, and luma turns one pixel into
 * brightness.
 */
package app.dalvorix;

/** ARGB source with a rotation. Rotation maps a displayed coordinate back to the raw pixel. */
final class Pix {
    final int[] raw;
    final int rw, rh;
    final int rot;

    Pix(int[] raw, int rw, int rh, int rot) {
        this.raw = raw;
        this.rw = rw;
        this.rh = rh;
        // Brings any int into 0..359, e.g. -90 becomes 270.
        this.rot = ((rot % 360) + 360) % 360;
    }

    int w() { return (rot == 90 || rot == 270) ? rh : rw; }
    int h() { return (rot == 90 || rot == 270) ? rw : rh; }

    /** Pixel at displayed coordinates (clamped). */
    int argb(int x, int y) {
        int w = w(), h = h();
        // Clamping repeats the border pixel, so bilinear can safely read x0+1 or y0+1 past the
        // last column or row.
        x = x < 0 ? 0 : (x >= w ? w - 1 : x);
        y = y < 0 ? 0 : (y >= h ? h - 1 : y);
        switch (rot) {
            // Example: with rw=4, rh=3 and rot 90, displayed (0,0) reads raw row 2, column 0.
            case 90:  return raw[(rh - 1 - x) * rw + y];
            case 180: return raw[(rh - 1 - y) * rw + (rw - 1 - x)];
            case 270: return raw[x * rw + (rw - 1 - y)];
            default:  return raw[y * rw + x];
        }
    }

    /** Bilinear RGB sample at fractional displayed coords -> out[3]. */
    void bilinear(double fx, double fy, float[] out) {
        int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
        float dx = (float) (fx - x0), dy = (float) (fy - y0);
        int p00 = argb(x0, y0), p10 = argb(x0 + 1, y0), p01 = argb(x0, y0 + 1), p11 = argb(x0 + 1, y0 + 1);
        float w00 = (1 - dx) * (1 - dy), w10 = dx * (1 - dy), w01 = (1 - dx) * dy, w11 = dx * dy;
        out[0] = ((p00 >> 16) & 0xff) * w00 + ((p10 >> 16) & 0xff) * w10 + ((p01 >> 16) & 0xff) * w01 + ((p11 >> 16) & 0xff) * w11;
        out[1] = ((p00 >> 8) & 0xff) * w00 + ((p10 >> 8) & 0xff) * w10 + ((p01 >> 8) & 0xff) * w01 + ((p11 >> 8) & 0xff) * w11;
        out[2] = (p00 & 0xff) * w00 + (p10 & 0xff) * w10 + (p01 & 0xff) * w01 + (p11 & 0xff) * w11;
    }

    static float luma(int argb) {
        // Uses Rec. 601 weights; the result is in 0..255.
        return 0.299f * ((argb >> 16) & 0xff) + 0.587f * ((argb >> 8) & 0xff) + 0.114f * (argb & 0xff);
    }
}
