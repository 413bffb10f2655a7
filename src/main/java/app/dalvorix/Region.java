/*
 * Turns a freehand stroke in normalized 0..1 coordinates into a convex polygon and answers
 * geometric questions about it. fromStroke builds the hull and rejects strokes that are too small.
 * inside and near rasterize the hull into row-major per-pixel masks, cached by size. measure
 * scores a four-corner quad in pixel units against a coarse inside mask, and rankFactor folds
 * those scores into a multiplier. Cached masks are returned as the shared arrays, so callers that
 * write to them would corrupt later results.
 */
package app.dalvorix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Region {
    /**
     * Interleaved x,y hull vertices in normalized units, ordered so that every interior point lies
     * on the nonnegative-cross side of each edge.
     */
    final double[] hull;
    /**
     * Minimum hull area as a share of the unit frame, so a 0.1 by 0.1 square stroke (area 0.01) is
     * rejected.
     */
    static final double MIN_AREA = 0.03;
    static final double MARGIN = 0.07;
    /**
     * Keyed by width shifted into the high 32 bits OR height, and guarded by the synchronized mask
     * methods.
     */
    private final Map<Long, boolean[]> insideCache = new HashMap<>();
    static final double MIN_IOU = 0.22;
    private final Map<Long, boolean[]> nearCache = new HashMap<>();
    private Region(double[] h) { hull = h; }

    // Builds the convex hull (monotone chain) of a normalized stroke; null if too small.
    static Region fromStroke(double[] xy, int count) {
        // A stroke needs at least three points, and xy must hold 2*count values.
        if (xy == null || count < 3) return null;
        List<double[]> pts = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            pts.add(new double[]{ clamp(xy[i * 2]), clamp(xy[i * 2 + 1]) });
        }
        pts.sort((p, q) -> p[0] != q[0] ? Double.compare(p[0], q[0])
                                        : Double.compare(p[1], q[1]));
        List<double[]> h = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            int start = h.size();
            for (int i = 0; i < pts.size(); i++) {
                double[] p = pts.get(pass == 0 ? i : pts.size() - 1 - i);
                // The start+2 bound stops the upper chain from popping points already committed by
                // the lower chain; a cross of 0 drops collinear points.
                while (h.size() >= start + 2
                        && cross(h.get(h.size() - 2), h.get(h.size() - 1), p) <= 0)
                    h.remove(h.size() - 1);
                h.add(p);
            }
            // The last point of each chain is the first point of the other chain, so it is removed
            // to avoid a duplicate vertex.
            h.remove(h.size() - 1);
        }
        // All-collinear or all-identical strokes collapse to fewer than three vertices.
        if (h.size() < 3) return null;
        double[] poly = new double[h.size() * 2];
        for (int i = 0; i < h.size(); i++) {
            poly[i * 2] = h.get(i)[0];
            poly[i * 2 + 1] = h.get(i)[1];
        }
        // Shoelace sum; half its magnitude is the polygon area in unit-square terms.
        double area = 0;
        for (int i = 0; i < h.size(); i++) {
            int j = (i + 1) % h.size();
            area += poly[i * 2] * poly[j * 2 + 1] - poly[j * 2] * poly[i * 2 + 1];
        }
        if (Math.abs(area) / 2 < MIN_AREA) return null;
        return new Region(poly);
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }

    private static double cross(double[] o, double[] a, double[] b) {
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }

    int corners() {
        return hull.length / 2;
    }

    boolean contains(double nx, double ny) {
        // Uses a unit scale, and points exactly on an edge count as inside.
        return distOutside(nx, ny, 1, 1) <= 0;
    }

    // Distance from the point to the hull edge in scaled units; 0 when inside.
    private double distOutside(double nx, double ny, double w, double h) {
        int n = corners();
        boolean inside = true;
        double best = Double.MAX_VALUE;
        double px = nx * w, py = ny * h;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            double ax = hull[i * 2] * w, ay = hull[i * 2 + 1] * h;
            double bx = hull[j * 2] * w, by = hull[j * 2 + 1] * h;
            double ex = bx - ax, ey = by - ay;
            // A negative cross product against any edge puts the point outside; the distance is
            // still tracked for every edge.
            if ((py - ay) * ex - (px - ax) * ey < 0) inside = false;
            double len2 = ex * ex + ey * ey;
            // Projects the point onto the segment, clamped to its endpoints; degenerate edges use
            // endpoint a.
            double t = len2 < 1e-12 ? 0
                    : Math.max(0, Math.min(1, ((px - ax) * ex + (py - ay) * ey) / len2));
            best = Math.min(best, Math.hypot(px - (ax + t * ex), py - (ay + t * ey)));
        }
        return inside ? 0 : best;
    }

    synchronized boolean[] inside(int w, int h) {
        long key = ((long) w << 32) | h;
        boolean[] cached = insideCache.get(key);
        if (cached != null) return cached;
        // Pixel centers are tested at +0.5, and a pixel is inside only if it is on the nonnegative
        // side of every edge.
        boolean[] mask = new boolean[w * h];
        int n = corners();
        double[] ax = new double[n], ay = new double[n];
        for (int i = 0; i < n; i++) {
            ax[i] = hull[i * 2] * w;
            ay[i] = hull[i * 2 + 1] * h;
        }
        for (int y = 0; y < h; y++) {
            double py = y + 0.5;
            for (int x = 0; x < w; x++) {
                double px = x + 0.5;
                boolean in = true;
                for (int i = 0; i < n && in; i++) {
                    int j = (i + 1) % n;
                    if ((ax[j] - ax[i]) * (py - ay[i]) - (ay[j] - ay[i]) * (px - ax[i]) < 0)
                        in = false;
                }
                mask[y * w + x] = in;
            }
        }
        insideCache.put(key, mask);
        return mask;
    }

    synchronized boolean[] near(int w, int h) {
        long key = ((long) w << 32) | h;
        boolean[] cached = nearCache.get(key);
        if (cached != null) return cached;
        boolean[] in = inside(w, h);
        // Margin is 7% of the diagonal, so for 1000x750 the diagonal of 1250 gives 87.5 pixels.
        double margin = Math.hypot(w, h) * MARGIN;
        double minX = 1, minY = 1, maxX = 0, maxY = 0;
        for (int i = 0; i < corners(); i++) {
            minX = Math.min(minX, hull[i * 2]);
            maxX = Math.max(maxX, hull[i * 2]);
            minY = Math.min(minY, hull[i * 2 + 1]);
            maxY = Math.max(maxY, hull[i * 2 + 1]);
        }
        boolean[] mask = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (in[i]) { mask[i] = true; continue; }
                double px = x + 0.5, py = y + 0.5;
                // A bounding box expanded by the margin skips the costly distance check for far
                // pixels.
                if (px < minX * w - margin || px > maxX * w + margin
                        || py < minY * h - margin || py > maxY * h + margin) continue;
                // Passing normalized coordinates with scale w,h makes distOutside return pixel
                // distance.
                mask[i] = distOutside(px / w, py / h, w, h) <= margin;
            }
        }
        nearCache.put(key, mask);
        return mask;
    }

    double overlap(double[] q, int w, int h) {
        return measure(q, w, h)[0];
    }

    // Returns {intersection over union, share of the quad inside the region} on a coarse grid.
    double[] measure(double[] q, int w, int h) {
        final int gw = 64;
        // Keeps the aspect ratio with a floor of 8 rows; w=4000, h=3000 gives gh=48 and cells of
        // 62.5 pixels.
        int gh = Math.max(8, (int) Math.round(h * (double) gw / w));
        boolean[] mask = inside(gw, gh);
        int maskN = 0;
        for (boolean b : mask) if (b) maskN++;
        double sx = w / (double) gw, sy = h / (double) gh;
        double minX = 1e9, minY = 1e9, maxX = -1e9, maxY = -1e9;
        for (int i = 0; i < 4; i++) {
            minX = Math.min(minX, q[i * 2]);   maxX = Math.max(maxX, q[i * 2]);
            minY = Math.min(minY, q[i * 2 + 1]); maxY = Math.max(maxY, q[i * 2 + 1]);
        }
        // Only grid cells under the quad's bounding box, clipped to the grid, are sampled.
        int x0 = Math.max(0, (int) Math.floor(minX / sx));
        int x1 = Math.min(gw - 1, (int) Math.ceil(maxX / sx));
        int y0 = Math.max(0, (int) Math.floor(minY / sy));
        int y1 = Math.min(gh - 1, (int) Math.ceil(maxY / sy));
        int quadN = 0, both = 0;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                if (Geo.contains(q, (x + 0.5) * sx, (y + 0.5) * sy, 0)) {
                    quadN++;
                    if (mask[y * gw + x]) both++;
                }
            }
        }
        // Inclusion-exclusion: cells in the quad plus cells in the mask, minus the shared ones.
        int union = quadN + maskN - both;
        return new double[]{ union <= 0 ? 0 : both / (double) union,
                             quadN == 0 ? 0 : both / (double) quadN };
    }

    /**
     * IoU saturates at 0.5 and containment adds up to 25%; iou=0.25 with inside=1 gives 0.75 times
     * 1.0 = 0.75. For both inputs in 0..1 the result spans 0.375..1.
     */
    static double rankFactor(double iou, double inside) {
        return (0.5 + 0.5 * Math.min(1, iou / 0.5)) * (0.75 + 0.25 * inside);
    }
}
