/*
 * Grades lighting on a small sheet image by reducing it to per-cell lightness percentiles. A 6x6
 * grid of 70th percentiles, taken from colourless pixels where enough cells have them and from all
 * pixels otherwise, decides unevenness from the spread of cell values. Darkness uses the
 * whole-frame mean together with the brighter cells. Glare uses a 16x16 grid of 5th percentiles to
 * count cells washed fully white against cells that still show print. Thresholds are in luma
 * levels from 0 to 255.
 */
package app.dalvorix;

import java.util.Arrays;

/**
 * Light checks: a dark picture, uneven lighting, and glare.
 * Each check works on one percentile value per cell of a grid over the sheet.
 */
final class Light {
    private Light() {}

    static final int DARK = 1;
    static final int UNEVEN = 2;
    static final int GLARE = 4;

    // Thresholds
    static float DARK_FRAME_MEAN = 60f;
    static float DARK_PAPER_P90 = 100f;
    static float DARK_PAPER_FRAME = 70f;
    static float UNEVEN_RATIO = 0.55f;
    static float UNEVEN_RATIO_ALL = 0.35f;
    /**
     * Pixels whose colourfulness is below this count as colourless paper.
     */
    static float COLOURLESS = 24f;
    static float WASHED_P5 = 250f;
    static int WASHED_MIN_CELLS = 5;
    static float PRINT_VISIBLE_P5 = 215f;

    /**
     * flags is a bitwise OR of DARK, UNEVEN and GLARE; the other fields keep the numbers behind
     * the decision.
     */
    static final class Result {
        int flags;
        float frameMean, paperWhite, cellRatio;
        int washedCells, printCells;
        boolean colourless;

        boolean bad() {
            return flags != 0;
        }
    }

    /**
     * Checks a preview image. {@code y} and {@code c} are the sheet's per-pixel
     * luma and colourfulness. {@code frameMean} is the whole frame's mean
     * luma, outside the sheet too.
     */
    static Result check(float[] y, float[] c, int w, int h, float frameMean) {
        Result r = new Result();
        r.frameMean = frameMean;
        // A 3% margin, at least one pixel, is left off each side of the sheet.
        int mx = Math.max(1, (int) (w * 0.03)), my = Math.max(1, (int) (h * 0.03));

        float[] lvlC = cellStat(y, c, true, w, h, mx, my, 6, 6, 70);
        float[] lvlAll = cellStat(y, null, false, w, h, mx, my, 6, 6, 70);
        float[] use = valid(lvlC);
        float limit = UNEVEN_RATIO;
        // With at least 18 of the 36 cells holding enough colourless pixels, those cells are used
        // with the 0.55 limit; otherwise all cells are used with the stricter 0.35.
        r.colourless = use.length >= 18;
        if (!r.colourless) {
            use = lvlAll;
            limit = UNEVEN_RATIO_ALL;
        }
        float[] sorted = use.clone();
        Arrays.sort(sorted);
        int n = sorted.length;
        // With 36 cells, p10 is sorted[4] (round of 3.5) and p90 is sorted[32].
        float p10 = sorted[Math.max(0, Math.round((n - 1) * 0.1f))];
        float p90 = sorted[Math.min(n - 1, Math.round((n - 1) * 0.9f))];
        // A p90 of 1 or less gives ratio 1, so a near-black sheet is never called uneven;
        // paperWhite is the median cell.
        r.cellRatio = p90 > 1f ? p10 / p90 : 1f;
        r.paperWhite = sorted[n / 2];

        float[] sortedAll = lvlAll.clone();
        Arrays.sort(sortedAll);
        float allP90 = sortedAll[Math.min(sortedAll.length - 1, Math.round((sortedAll.length - 1) * 0.9f))];

        // Dark when the frame mean is under 60, or when the brighter cells of the sheet are under
        // 100 and the frame mean is under 70.
        if (frameMean < DARK_FRAME_MEAN || (allP90 < DARK_PAPER_P90 && frameMean < DARK_PAPER_FRAME)) {
            r.flags |= DARK;
        }
        if (r.cellRatio < limit && p90 >= 40f) {
            r.flags |= UNEVEN;
        }

        float[] lo = cellStat(y, null, false, w, h, mx, my, 16, 16, 5);
        int washed = 0, printed = 0;
        for (float v : lo) {
            if (v >= WASHED_P5) washed++;
            if (v < PRINT_VISIBLE_P5) printed++;
        }
        r.washedCells = washed;
        r.printCells = printed;
        // Of 256 cells, glare needs 5 washed cells with at least 64 showing print, or 128 washed
        // regardless.
        if ((washed >= WASHED_MIN_CELLS && printed >= lo.length / 4) || washed >= lo.length / 2) {
            r.flags |= GLARE;
        }
        return r;
    }

    /**
     * Keeps the non-negative values in order, dropping the -1 markers.
     */
    private static float[] valid(float[] v) {
        int n = 0;
        for (float f : v) if (f >= 0) n++;
        float[] o = new float[n];
        int k = 0;
        for (float f : v) if (f >= 0) o[k++] = f;
        return o;
    }

    /**
     * Per-cell lightness percentile. -1 marks a cell that was skipped (no
     * pixels counted, or, when only colourless pixels count, fewer than 30%
     * of the cell's pixels being colourless).
     */
    private static float[] cellStat(float[] y, float[] c, boolean onlyColourless, int w, int h,
                                    int mx, int my, int nx, int ny, int pct) {
        float[] out = new float[nx * ny];
        int[] hist = new int[256];
        for (int cy = 0; cy < ny; cy++) {
            int y0 = my + (h - 2 * my) * cy / ny, y1 = my + (h - 2 * my) * (cy + 1) / ny;
            for (int cx = 0; cx < nx; cx++) {
                // Cells split the inner area evenly: w 160, margin 4, six columns give cell 0 from
                // 4 to 29 and cell 1 from 29 to 54.
                int x0 = mx + (w - 2 * mx) * cx / nx, x1 = mx + (w - 2 * mx) * (cx + 1) / nx;
                Arrays.fill(hist, 0);
                int cnt = 0, all = 0;
                for (int j = y0; j < y1; j++) {
                    for (int i = x0; i < x1; i++) {
                        all++;
                        int p = j * w + i;
                        if (onlyColourless && c != null && c[p] >= COLOURLESS) continue;
                        // Luma is rounded to the nearest level and clamped to 0..255 before
                        // counting.
                        hist[Math.max(0, Math.min(255, (int) (y[p] + 0.5f)))]++;
                        cnt++;
                    }
                }
                if (cnt == 0 || (onlyColourless && cnt < all * 0.3)) {
                    out[cy * nx + cx] = -1f;
                    continue;
                }
                // The percentile is the lowest level whose running count reaches
                // ceil(cnt*pct/100); 100 pixels at 70 need the 70th.
                int target = (int) Math.ceil(cnt * pct / 100.0), acc = 0, v = 0;
                for (int k = 0; k < 256; k++) {
                    acc += hist[k];
                    if (acc >= target) {
                        v = k;
                        break;
                    }
                }
                out[cy * nx + cx] = v;
            }
        }
        return out;
    }

    /**
     * Names join with commas in a fixed order: DARK|GLARE gives "dark,glare"; zero gives an empty
     * string.
     */
    static String describe(int flags) {
        StringBuilder sb = new StringBuilder();
        if ((flags & DARK) != 0) sb.append("dark");
        if ((flags & UNEVEN) != 0) sb.append(sb.length() > 0 ? "," : "").append("uneven");
        if ((flags & GLARE) != 0) sb.append(sb.length() > 0 ? "," : "").append("glare");
        return sb.toString();
    }
}
