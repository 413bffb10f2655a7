package app.dalvorix;

import java.util.Arrays;

/** Quad geometry. A quad is 8 values x0,y0..x3,y3 in picture pixels (y down). */
final class Geo {
    private Geo() {}

    /** The projective map (u,v) -> (x,y) from the unit square onto q, with (0,0), (1,0), (1,1),
     *  (0,1) going to corners 0..3: x = (h0 u + h1 v + h2) / (h6 u + h7 v + 1), y likewise
     *  with h3..h5. */
    static double[] squareToQuad(double[] q) {
        double x0 = q[0], y0 = q[1], x1 = q[2], y1 = q[3], x2 = q[4], y2 = q[5], x3 = q[6], y3 = q[7];
        double dx1 = x1 - x2, dy1 = y1 - y2, dx2 = x3 - x2, dy2 = y3 - y2;
        double sx = x0 - x1 + x2 - x3, sy = y0 - y1 + y2 - y3;
        double det = dx1 * dy2 - dx2 * dy1;
        // A parallelogram (sx = sy = 0) gives g = h = 0: the affine map.
        double g = det == 0 ? 0 : (sx * dy2 - dx2 * sy) / det;
        double h = det == 0 ? 0 : (dx1 * sy - sx * dy1) / det;
        return new double[] {x1 - x0 + g * x1, x3 - x0 + h * x3, x0,
                y1 - y0 + g * y1, y3 - y0 + h * y3, y0, g, h};
    }

    /** The corners ordered TL, TR, BR, BL: clockwise on screen, starting at the one with the
     *  smallest x + y. */
    static double[] canonical(double[] q) {
        double cx = (q[0] + q[2] + q[4] + q[6]) / 4, cy = (q[1] + q[3] + q[5] + q[7]) / 4;
        Integer[] idx = {0, 1, 2, 3};
        double[] ang = new double[4];
        for (int i = 0; i < 4; i++) ang[i] = Math.atan2(q[i * 2 + 1] - cy, q[i * 2] - cx);
        // With y down, a rising angle turns clockwise on screen.
        Arrays.sort(idx, (a, b) -> Double.compare(ang[a], ang[b]));
        int s = 0;
        for (int i = 1; i < 4; i++)
            if (q[idx[i] * 2] + q[idx[i] * 2 + 1] < q[idx[s] * 2] + q[idx[s] * 2 + 1]) s = i;
        double[] r = new double[8];
        for (int i = 0; i < 4; i++) {
            int j = idx[(s + i) & 3];
            r[i * 2] = q[j * 2];
            r[i * 2 + 1] = q[j * 2 + 1];
        }
        return r;
    }

    /** Width/height of the flat sheet that the TL,TR,BR,BL quad shows in a w x h picture: the
     *  focal length is found from the two vanishing points (principal point at the centre) and
     *  the rectangle's true ratio recovered with it (Zhang & He). */
    static double aspect(double[] q, int w, int h) {
        double u0 = w / 2.0, v0 = h / 2.0;
        // m1..m4 = TL, TR, BL, BR around the principal point, homogeneous with z = 1.
        double[] m1 = {q[0] - u0, q[1] - v0, 1}, m2 = {q[2] - u0, q[3] - v0, 1};
        double[] m3 = {q[6] - u0, q[7] - v0, 1}, m4 = {q[4] - u0, q[5] - v0, 1};
        double[] c14 = cross(m1, m4);
        double k2 = dot(c14, m3) / dot(cross(m2, m4), m3);
        double k3 = dot(c14, m2) / dot(cross(m3, m4), m2);
        double[] n2 = {k2 * m2[0] - m1[0], k2 * m2[1] - m1[1], k2 - 1};
        double[] n3 = {k3 * m3[0] - m1[0], k3 * m3[1] - m1[1], k3 - 1};
        double f2 = -(n2[0] * n3[0] + n2[1] * n3[1]) / (n2[2] * n3[2]);
        double lim = Math.max(w, h);
        // A side pair near parallel (k ~ 1) leaves the focal length undefined; then, and for an
        // estimate outside 0.4..3 long sides, a phone camera's usual 0.75 long sides is taken
        // (better than the ratio of side lengths, which is far off at a strong slant).
        if (Math.abs(n2[2]) < 0.01 || Math.abs(n3[2]) < 0.01 || !(f2 > 0.16 * lim * lim && f2 < 9 * lim * lim))
            f2 = 0.5625 * lim * lim;
        double r = Math.sqrt((n2[0] * n2[0] + n2[1] * n2[1] + f2 * n2[2] * n2[2])
                / (n3[0] * n3[0] + n3[1] * n3[1] + f2 * n3[2] * n3[2]));
        return Double.isFinite(r) && r > 0 ? r : 1;
    }

    /** Output size {w, h} at this aspect, as large as the picture shows the sheet (its longer
     *  apparent side kept), the long side capped at maxLong. */
    static int[] outputSize(double[] q, double aspect, int maxLong) {
        double sw = Math.max(dist(q[0], q[1], q[2], q[3]), dist(q[6], q[7], q[4], q[5]));
        double sh = Math.max(dist(q[0], q[1], q[6], q[7]), dist(q[2], q[3], q[4], q[5]));
        double ow = Math.max(sw, sh * aspect), oh = ow / aspect;
        double k = Math.min(1, maxLong / Math.max(ow, oh));
        int w = (int) Math.round(ow * k), h = (int) Math.round(oh * k);
        return new int[] {Math.max(2, w), Math.max(2, h)};
    }

    static double dist(double ax, double ay, double bx, double by) {
        return Math.hypot(bx - ax, by - ay);
    }

    static double meanCornerDist(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < 4; i++) s += dist(a[i * 2], a[i * 2 + 1], b[i * 2], b[i * 2 + 1]);
        return s / 4;
    }

    static double maxCornerDist(double[] a, double[] b) {
        double m = 0;
        for (int i = 0; i < 4; i++) m = Math.max(m, dist(a[i * 2], a[i * 2 + 1], b[i * 2], b[i * 2 + 1]));
        return m;
    }

    /** True when every corner turns the same way, clockwise on screen: a convex quad. */
    static boolean convexClockwise(double[] q) {
        for (int i = 0; i < 4; i++) if (turn(q, i) <= 0) return false;
        return true;
    }

    /** True when (x,y) is inside the convex quad q (either winding) or within tol px of it. */
    static boolean contains(double[] q, double x, double y, double tol) {
        int pos = 0, neg = 0;
        double d = Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) & 3;
            double ax = q[i * 2], ay = q[i * 2 + 1], ex = q[j * 2] - ax, ey = q[j * 2 + 1] - ay;
            double c = ex * (y - ay) - ey * (x - ax);
            if (c > 0) pos++;
            else if (c < 0) neg++;
            // Distance to the edge segment.
            double len2 = ex * ex + ey * ey;
            double t = len2 > 0 ? Math.max(0, Math.min(1, ((x - ax) * ex + (y - ay) * ey) / len2)) : 0;
            d = Math.min(d, dist(x, y, ax + t * ex, ay + t * ey));
        }
        return pos == 0 || neg == 0 || d <= tol;
    }

    static double area(double[] q) {
        double s = 0;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) & 3;
            s += q[i * 2] * q[j * 2 + 1] - q[j * 2] * q[i * 2 + 1];
        }
        return Math.abs(s) / 2;
    }

    /** Interior angle at corner t in degrees. */
    static double angle(double[] q, int t) {
        int p = (t + 3) & 3, n = (t + 1) & 3;
        double ax = q[p * 2] - q[t * 2], ay = q[p * 2 + 1] - q[t * 2 + 1];
        double bx = q[n * 2] - q[t * 2], by = q[n * 2 + 1] - q[t * 2 + 1];
        return Math.toDegrees(Math.atan2(Math.abs(ax * by - ay * bx), ax * bx + ay * by));
    }

    /** Cross product of the edges into and out of corner i; positive for a clockwise turn. */
    private static double turn(double[] q, int i) {
        int p = (i + 3) & 3, n = (i + 1) & 3;
        return (q[i * 2] - q[p * 2]) * (q[n * 2 + 1] - q[i * 2 + 1])
                - (q[i * 2 + 1] - q[p * 2 + 1]) * (q[n * 2] - q[i * 2]);
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
