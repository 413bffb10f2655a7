/*
 * Searches an image for the best four-sided outline. edges builds a gradient magnitude map, an
 * adaptive threshold and a list of thinned edge pixels with their orientations. lines turns those
 * pixels into up to MAX_LINES lines with a Hough vote and refits each line to its supporting
 * pixels with refine. find tries groups of four lines, intersects them into convex quads, filters
 * the quads by position, area and corner angles, and scores them with score and sideQuality, which
 * reuse the same edge map and the image planes. The winner is picked by rank and then grown toward
 * larger enclosing candidates.
 */
package app.dalvorix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds a quadrilateral outline in an image: edge pixels from a colour structure tensor vote
 * for lines, sets of four lines are intersected into convex quads, and each quad is scored by
 * how well its sides are supported by aligned edges and a consistent colour step.
 */
final class Detect {
    private Detect() {}

    /** Edge map: gradient magnitude, threshold and the thinned edge pixels. */
    private static final class Ctx {
        /**
         * Img supplying the y, u and v planes that sideQuality samples for the colour step.
         */
        Img image;
        int width, height;
        /**
         * Per-pixel response, row-major at y*width+x; the one-pixel border stays 0.
         */
        float[] magnitude;
        float threshold;
        /**
         * -1 for a non-edge pixel, otherwise the orientation in 5-degree bins 0..35 over [0, pi).
         */
        byte[] edgeOrient;
        /**
         * Parallel arrays with edgeCount valid entries; edgePhase is the gradient angle in radians
         * in [0, pi).
         */
        int[] edgeX, edgeY;
        float[] edgePhase;
        int edgeCount;
    }

    /** A detected line in Hough normal form: x*cos(theta) + y*sin(theta) = rho. */
    private static final class Line {
        double normalX, normalY;
        double rho;
        double votes;

        double theta() {
            // Result lies in (-pi, pi]; the same line with a flipped normal differs by pi, which
            // the duplicate test and angDiffDeg account for.
            return Math.atan2(normalY, normalX);
        }
    }

    /** Minimum candidate score for a quad to be accepted. */
    static final double MIN_SCORE = 0.30;
    /** Minimum quality of every side of an accepted quad. */
    static final double MIN_SIDE = 0.18;
    /**
     * Caps the line list, which bounds the four-line search in find to C(22,4) = 7315 groups, each
     * tried in three pairings.
     */
    private static final int MAX_LINES = 22;

    static final class Result {
        /**
         * Corners in Geo.canonical order, as eight values x0,y0..x3,y3.
         */
        double[] q;
        double score;
        double minSide;
    }

    private static Ctx edges(Img img, Region region) {
        Ctx c = new Ctx();
        c.image = img;
        int width = img.w, height = img.h;
        c.width = width;
        c.height = height;
        c.magnitude = new float[width * height];
        float[] ori = new float[width * height];
        float[][] planes = {img.y, img.u, img.v};
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int i = y * width + x;
                float gxx = 0, gyy = 0, gxy = 0;
                for (float[] plane : planes) {
                    float sgx = (plane[i - width + 1] + 2 * plane[i + 1] + plane[i + width + 1])
                            - (plane[i - width - 1] + 2 * plane[i - 1] + plane[i + width - 1]);
                    float sgy = (plane[i + width - 1] + 2 * plane[i + width] + plane[i + width + 1])
                            - (plane[i - width - 1] + 2 * plane[i - width] + plane[i - width + 1]);
                    // A Sobel sum weighs the centre column or row by 2 across three rows, so
                    // dividing by 4 scales it to one intensity step per pixel.
                    float gx = sgx / 4f, gy = sgy / 4f;
                    gxx += gx * gx;
                    gyy += gy * gy;
                    gxy += gx * gy;
                }
                // Principal response and orientation of the structure tensor summed over the
                // three planes.
                float mean = (gxx + gyy) / 2f;
                // mean + radius is the larger eigenvalue of the 2x2 tensor, so its square root
                // measures the strongest gradient of the combined planes.
                float radius = (float) Math.sqrt((gxx - gyy) / 2f * ((gxx - gyy) / 2f) + gxy * gxy);
                c.magnitude[i] = (float) Math.sqrt(mean + radius);
                // Half the double angle gives the dominant gradient direction; folding into [0,
                // pi) treats opposite gradients as one orientation.
                float phi = (float) Math.atan2(2 * gxy, gxx - gyy) * 0.5f;
                if (phi < 0) phi += (float) Math.PI;
                ori[i] = phi;
            }
        }
        // Threshold from the 90th percentile of magnitudes (within the region, if given),
        // clamped to [7, 26].
        boolean[] fg = region == null ? null : region.near(width, height);
        int[] hist = new int[256];
        int total = 0;
        for (int i = 0; i < c.magnitude.length; i++) {
            if (fg != null && !fg[i]) continue;
            // Bins are half a magnitude unit wide; magnitudes of 127.5 and above all fall into bin
            // 255.
            hist[Math.min(255, (int) (c.magnitude[i] * 2f))]++;
            total++;
        }
        // With no region, the zero-magnitude border pixels are counted too. If total is 0, area90
        // is 0 and bin 0 is chosen.
        int area90 = (int) (total * 0.90);
        int acc = 0, p90 = 0;
        for (int i = 0; i < 256; i++) {
            acc += hist[i];
            if (acc >= area90) { p90 = i; break; }
        }
        // The bin index is converted back to a magnitude, for example bin 30 gives 15, while bin
        // 10 gives 5 and is raised to 7.
        c.threshold = Math.max(7f, Math.min(26f, p90 / 2f));
        c.edgeOrient = new byte[width * height];
        Arrays.fill(c.edgeOrient, (byte) -1);
        // The edge list holds at most a quarter of the pixels; pixels beyond that are still marked
        // in edgeOrient but never vote.
        c.edgeX = new int[width * height / 4];
        c.edgeY = new int[width * height / 4];
        c.edgePhase = new float[width * height / 4];
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int i = y * width + x;
                float magnitude = c.magnitude[i];
                if (magnitude < c.threshold || (fg != null && !fg[i])) continue;
                float phi = ori[i];
                // Non-maximum suppression along the gradient direction.
                int stepX = (int) Math.round(Math.cos(phi));
                int stepY = (int) Math.round(Math.sin(phi));
                int o = stepY * width + stepX;
                // Strict less-than on one side and less-or-equal on the other keeps exactly one
                // pixel of a two-pixel plateau.
                if (magnitude < c.magnitude[i + o] || magnitude <= c.magnitude[i - o]) continue;
                // For example phi = pi/4 gives bin 9; the min keeps phi at pi from producing bin
                // 36.
                c.edgeOrient[i] = (byte) Math.min(35, (int) (phi / Math.PI * 36));
                if (c.edgeCount < c.edgeX.length) {
                    c.edgeX[c.edgeCount] = x;
                    c.edgeY[c.edgeCount] = y;
                    c.edgePhase[c.edgeCount] = phi;
                    c.edgeCount++;
                }
            }
        }
        return c;
    }

    private static List<Line> lines(Ctx c) {
        int width = c.width, height = c.height;
        // Any rho computed below lies within [-diag, diag], so adding diag keeps it a valid index
        // into rhoCount bins.
        int diag = (int) Math.ceil(Math.hypot(width, height));
        int rhoCount = 2 * diag + 1;
        float[] acc = new float[rhoCount * 180];
        // Each edge pixel votes in the theta bins within +-2 degrees of its own orientation,
        // weighted by magnitude (1 + (m/thr - 1) * 0.5, capped at 2).
        double[] cosT = new double[180], sinT = new double[180];
        for (int t = 0; t < 180; t++) {
            cosT[t] = Math.cos(Math.toRadians(t));
            sinT[t] = Math.sin(Math.toRadians(t));
        }
        for (int ei = 0; ei < c.edgeCount; ei++) {
            int x = c.edgeX[ei], y = c.edgeY[ei];
            float mag = c.magnitude[y * width + x];
            // The weight is 1 at the threshold, 1.5 at twice it and is capped at 2 from three
            // times it upward.
            float voteWeight = 1f + 0.5f * Math.min(2f, mag / c.threshold - 1f);
            int t0 = Math.round((float) Math.toDegrees(c.edgePhase[ei]));
            for (int t = t0 - 2; t <= t0 + 2; t++) {
                // The wrap maps t0 - 2 = -1 to 179 and t0 = 180 to 0, and rho is computed with the
                // wrapped angle, so the vote stays consistent.
                int tt = ((t % 180) + 180) % 180;
                int rho = (int) Math.round(x * cosT[tt] + y * sinT[tt]) + diag;
                acc[tt * rhoCount + rho] += voteWeight;
            }
        }
        // 3-tap smoothing along rho, peaks with light NMS.
        float[] smooth = new float[rhoCount * 180];
        for (int t = 0; t < 180; t++) {
            // Weights 1-2-1 sum to 4, so smoothed peaks are four times a raw count; refine is
            // later given best / 4.
            for (int r = 1; r < rhoCount - 1; r++) smooth[t * rhoCount + r] = acc[t * rhoCount + r - 1] + 2 * acc[t * rhoCount + r] + acc[t * rhoCount + r + 1];
        }
        List<Line> found = new ArrayList<>();
        float maxVotes = 0;
        // At most 44 peaks are taken, so lines that refine rejects or that are duplicates cannot
        // keep the loop running.
        for (int iter = 0; iter < 44 && found.size() < MAX_LINES; iter++) {
            int bestT = 0, bestR = 0;
            float best = 0;
            for (int i = 0; i < smooth.length; i++) {
                if (smooth[i] > best) {
                    best = smooth[i];
                    bestT = i / rhoCount;
                    bestR = i % rhoCount;
                }
            }
            if (iter == 0) maxVotes = best;
            // The search stops at a smoothed peak below 80, about 20 raw votes, or below 10 % of
            // the first and strongest peak.
            if (best < 80 || best < maxVotes * 0.10f) break;
            int rho = bestR - diag;
            // Zero a neighbourhood in theta and rho (mirroring rho across the theta wrap).
            for (int dt = -8; dt <= 8; dt++) {
                int tt = bestT + dt, rr = rho;
                // A line at theta + 180 degrees has rho negated, so the window that crosses the
                // wrap is mirrored.
                if (tt < 0) { tt += 180; rr = -rr; } else if (tt >= 180) { tt -= 180; rr = -rr; }
                for (int rx = Math.max(1, rr + diag - 6); rx <= Math.min(rhoCount - 2, rr + diag + 6); rx++) smooth[tt * rhoCount + rx] = 0;
            }
            Line line = refine(c, bestT, rho, best / 4f);
            // The peak was already zeroed above, so skipping it here cannot pick the same bin
            // again.
            if (line == null) continue;
            boolean duplicate = false;
            for (Line f : found) {
                double dAngle = Math.abs(f.theta() - line.theta());
                // If the normals point apart, the lines are compared with one rho negated and the
                // angle measured against pi.
                double dRho = f.normalX * line.normalX + f.normalY * line.normalY >= 0 ? Math.abs(f.rho - line.rho) : Math.abs(f.rho - -line.rho);
                double wrapped = Math.min(dAngle, 2 * Math.PI - dAngle);
                // Lines within 4 degrees and 3 pixels of an earlier, stronger line are dropped.
                if ((f.normalX * line.normalX + f.normalY * line.normalY >= 0 ? wrapped : Math.abs(Math.PI - wrapped)) < Math.toRadians(4) && dRho < 3) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) found.add(line);
        }
        return found;
    }

    private static Line refine(Ctx c, int t, double rho, double votes) {
        double th = Math.toRadians(t);
        double cosA = Math.cos(th), sinA = Math.sin(th);
        double sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
        int n = 0;
        for (int ei = 0; ei < c.edgeCount; ei++) {
            int x = c.edgeX[ei], y = c.edgeY[ei];
            double d = x * cosA + y * sinA - rho;
            // Support requires a pixel within 1.6 px of the Hough line and a gradient within 7
            // degrees of its normal, measured modulo pi.
            if (Math.abs(d) > 1.6) continue;
            double dTheta = Math.abs(c.edgePhase[ei] - th);
            dTheta = Math.min(dTheta, Math.PI - dTheta);
            if (dTheta > Math.toRadians(7)) continue;
            sx += x;
            sy += y;
            sxx += (double) x * x;
            syy += (double) y * y;
            sxy += (double) x * y;
            n++;
        }
        // Fewer than 8 supporting pixels reject the peak, which also keeps the covariance from
        // being degenerate.
        if (n < 8) return null;
        double mx = sx / n, my = sy / n;
        double cxx = sxx / n - mx * mx, cyy = syy / n - my * my, cxy = sxy / n - mx * my;
        // The major axis of the point covariance is the fitted line direction, and its
        // perpendicular becomes the normal.
        double orientation = Math.atan2(2 * cxy, cxx - cyy) * 0.5;
        double dx = Math.cos(orientation), dy = Math.sin(orientation);
        double nx = -dy, ny = dx;
        // The normal is flipped to agree with the Hough normal, so rho stays comparable with the
        // peak's sign convention.
        if (nx * cosA + ny * sinA < 0) { nx = -nx; ny = -ny; }
        Line line = new Line();
        line.normalX = nx;
        line.normalY = ny;
        // The fitted line passes through the centroid of its support.
        line.rho = mx * nx + my * ny;
        line.votes = votes;
        return line;
    }

    private static double[] meet(Line a, Line b) {
        // The determinant is the sine of the angle between the normals, so near-parallel lines
        // have no intersection and return null.
        double det = a.normalX * b.normalY - a.normalY * b.normalX;
        if (Math.abs(det) < 1e-6) return null;
        // Cramer's rule solves the two equations n.p = rho for the shared point.
        return new double[]{(a.rho * b.normalY - a.normalY * b.rho) / det, (a.normalX * b.rho - a.rho * b.normalX) / det};
    }

    private static double angDiffDeg(Line a, Line b) {
        // The result is folded to [0, 90], for example 10 and 170 degrees differ by 20.
        double deg = Math.abs(Math.toDegrees(a.theta() - b.theta())) % 180;
        return Math.min(deg, 180 - deg);
    }

    private static double sideQuality(Ctx c, double ax, double ay, double bx, double by, double centerX, double centerY) {
        double len = Geo.dist(ax, ay, bx, by);
        // Sides shorter than 14 px score 0, which makes score reject the whole quad.
        if (len < 14) return 0;
        double dx = (bx - ax) / len, dy = (by - ay) / len;
        double nx = -dy, ny = dx;
        // Normal pointing toward the quad's center.
        if ((centerX - ax) * nx + (centerY - ay) * ny < 0) { nx = -nx; ny = -ny; }
        double phiN = Math.atan2(ny, nx);
        if (phiN < 0) phiN += Math.PI;
        // The side normal is binned like edgeOrient, for example a vertical side gives bin 0, so
        // the two can be compared directly.
        int normalBin = (int) Math.round(phiN / Math.PI * 36) % 36;
        int total = 0, hit = 0, valid = 0;
        double mdy = 0, mdu = 0, mdv = 0, absSum = 0;
        Img img = c.image;
        // Samples are one pixel apart and skip the outer 6 % at each end, near the corners.
        for (double t = len * 0.06; t <= len * 0.94; t += 1) {
            total++;
            double px = ax + dx * t, py = ay + dy * t;
            boolean aligned = false;
            // A sample counts as aligned if any edge pixel within 2 px across the side lies within
            // 4 bins, 20 degrees, of the normal.
            for (int j = -2; j <= 2 && !aligned; j++) {
                int x = (int) Math.round(px + j * nx), y = (int) Math.round(py + j * ny);
                if (x < 0 || y < 0 || x >= c.width || y >= c.height) continue;
                int orient = c.edgeOrient[y * c.width + x];
                if (orient < 0) continue;
                int d = Math.abs(orient - normalBin);
                int angularDistance = Math.min(d, 36 - d);
                if (angularDistance <= 4) aligned = true;
            }
            if (aligned) hit++;
            // The probes sit 3.5 px inside and 3.5 px outside the side; samples whose probes leave
            // the frame still count toward total.
            double probeOffset = 3.5;
            int ix = (int) Math.round(px + nx * probeOffset), iy = (int) Math.round(py + ny * probeOffset);
            int ox = (int) Math.round(px - nx * probeOffset), oy = (int) Math.round(py - ny * probeOffset);
            if (ix < 0 || iy < 0 || ix >= c.width || iy >= c.height || ox < 0 || oy < 0 || ox >= c.width || oy >= c.height) {
                continue;
            }
            int mi = iy * c.width + ix;
            int mo = oy * c.width + ox;
            double sdy = img.y[mi] - img.y[mo];
            double sdu = img.u[mi] - img.u[mo];
            double sdv = img.v[mi] - img.v[mo];
            mdy += sdy;
            mdu += sdu;
            mdv += sdv;
            absSum += Math.sqrt(sdy * sdy + sdu * sdu + sdv * sdv);
            valid++;
        }
        // At least half the samples need both probes in the frame; total / 2 uses integer
        // division.
        if (total == 0 || valid < total / 2) return 0;
        double alignment = hit / (double) total;
        // Mean colour step across the side, and how consistent its direction is along it.
        double lift = Math.sqrt(mdy * mdy + mdu * mdu + mdv * mdv) / valid;
        // uniform is the length of the summed step divided by the sum of the lengths: 1 when every
        // step points the same way, near 0 when they cancel.
        double uniform = absSum > 1e-6 ? Math.sqrt(mdy * mdy + mdu * mdu + mdv * mdv) / absSum : 0;
        // For example alignment 0.8, lift 7 and uniform 1 give 0.8 * 0.5 * 1 = 0.4.
        return alignment * Math.min(1.0, lift / 14.0) * (0.35 + 0.65 * uniform);
    }

    /** A candidate quad during search, with its scores. */
    private static final class Cand {
        double[] corners;
        double score, area, minSide, rank;
        /**
         * Both stay 1 without a region; they are then read only on paths guarded by region !=
         * null.
         */
        double iou = 1, inside = 1;
    }

    /** Finds the best quad; null if none is found. */
    static Result find(Img img, double[] prev) {
        return find(img, prev, null);
    }

    /** With a region, candidates overlapping it too little are dropped and the rest are ranked
     *  with its overlap measures. */
    static Result find(Img img, double[] prev, Region region) {
        Ctx c = edges(img, region);
        List<Line> lines = lines(c);
        int n = lines.size();
        // Corners may lie up to 3 % outside the frame.
        double width = c.width, height = c.height;
        double mx = width * 0.03, my = height * 0.03;
        double frameArea = width * height;
        List<Cand> cands = new ArrayList<>();
        // The three ways to split four lines into two opposite pairs.
        int[][] sub = {{0, 1, 2, 3}, {0, 2, 1, 3}, {0, 3, 1, 2}};
        for (int i = 0; i < n; i++) for (int j = i + 1; j < n; j++) for (int k = j + 1; k < n; k++) for (int l = k + 1; l < n; l++) {
            Line[] q = {lines.get(i), lines.get(j), lines.get(k), lines.get(l)};
            for (int[] s : sub) {
                Line a = q[s[0]], b = q[s[1]], cc = q[s[2]], d = q[s[3]];
                // Each opposite pair must be within 38 degrees of parallel, and every cross pair
                // at least 40 degrees apart.
                if (angDiffDeg(a, b) > 38 || angDiffDeg(cc, d) > 38 || angDiffDeg(a, cc) < 40 || angDiffDeg(a, d) < 40 || angDiffDeg(b, cc) < 40 || angDiffDeg(b, d) < 40) continue;
                // Walking a, c, b, d in turn visits the corners in order around the quad.
                double[] p1 = meet(a, cc), p2 = meet(cc, b), p3 = meet(b, d), p4 = meet(d, a);
                if (p1 == null || p2 == null || p3 == null || p4 == null) continue;
                double[] quad = {p1[0], p1[1], p2[0], p2[1], p3[0], p3[1], p4[0], p4[1]};
                boolean inBox = true;
                for (int i2 = 0; i2 < 4 && inBox; i2++) inBox = quad[i2 * 2] >= -mx && quad[i2 * 2] <= width - 1 + mx && quad[i2 * 2 + 1] >= -my && quad[i2 * 2 + 1] <= height - 1 + my;
                // Convexity is accepted in either winding; cwQuad then uses the clockwise one.
                if (!inBox || !Geo.convexClockwise(quad) && !Geo.convexClockwise(reverse(quad))) continue;
                double[] cwQuad = Geo.convexClockwise(quad) ? quad : reverse(quad);
                double area = Geo.area(cwQuad);
                // Reject quads covering less than 8 % of the frame.
                if (area < frameArea * 0.08) continue;
                boolean ok = true;
                for (int t = 0; t < 4 && ok; t++) {
                    double ang = Geo.angle(cwQuad, t);
                    // Each corner angle from Geo.angle must lie strictly between 45 and 135.
                    ok = ang > 45 && ang < 135;
                }
                if (!ok) continue;
                Cand ca = score(c, cwQuad, area, frameArea);
                if (ca == null) continue;
                if (region != null) {
                    double[] ri = region.measure(cwQuad, c.width, c.height);
                    ca.iou = ri[0];
                    ca.inside = ri[1];
                    if (ca.iou < Region.MIN_IOU) continue;
                }
                cands.add(ca);
            }
        }
        if (cands.isEmpty()) return null;
        // Favour candidates close to the previous result.
        for (Cand ca : cands) {
            // The boost applies to the score itself, so it can lift a candidate over MIN_SCORE. On
            // a 640x480 frame the radius is 4 % of 800, that is 32 px.
            if (prev != null && Geo.meanCornerDist(Geo.canonical(ca.corners), prev) < Math.hypot(width, height) * 0.04) ca.score *= 1.12;
        }
        for (Cand ca : cands) {
            double rank = ca.score;
            if (region != null) rank *= Region.rankFactor(ca.iou, ca.inside);
            ca.rank = rank;
        }
        cands.sort((a, b) -> Double.compare(b.rank, a.rank));
        Cand best = null;
        // Candidates are taken in rank order; the first that passes both thresholds becomes the
        // start.
        for (Cand ca : cands) if (ca.score >= MIN_SCORE && ca.minSide >= MIN_SIDE) { best = ca; break; }
        if (best == null) return null;
        boolean moved = true;
        // Each move needs at least 5 % more area than the current best and a candidate list that
        // is finite, so the loop ends.
        while (moved) {
            moved = false;
            for (Cand ca : cands) {
                // Move to a larger, comparably scored candidate that encloses the current best.
                if (ca == best || ca.score < best.score * 0.78 || ca.minSide < MIN_SIDE || ca.area < best.area * 1.05) continue;
                if (region != null && ca.inside < best.inside - 0.10) continue;
                boolean encl = true;
                // Every corner of the current best must lie in the candidate, within the tolerance
                // 2.0 passed to Geo.contains.
                for (int t = 0; t < 4 && encl; t++) encl = Geo.contains(ca.corners, best.corners[t * 2], best.corners[t * 2 + 1], 2.0);
                if (encl) { best = ca; moved = true; break; }
            }
        }
        Result res = new Result();
        res.q = Geo.canonical(best.corners);
        res.score = best.score;
        res.minSide = best.minSide;
        return res;
    }

    /** The quad's corners in reverse order. */
    private static double[] reverse(double[] q) {
        // Reversing the order flips the winding and makes the last corner the first.
        return new double[]{q[6], q[7], q[4], q[5], q[2], q[3], q[0], q[1]};
    }

    private static Cand score(Ctx c, double[] q, double area, double frameArea) {
        double cx = 0, cy = 0;
        for (int t = 0; t < 4; t++) {
            // The centre is the corner average; sideQuality uses it only to point each side's
            // normal inward.
            cx += q[t * 2] / 4;
            cy += q[t * 2 + 1] / 4;
        }
        // Geometric mean of the side qualities; every side must reach MIN_SIDE.
        double prod = 1, min = 1;
        for (int t = 0; t < 4; t++) {
            // &3 wraps corner 3 back to corner 0, closing the quad.
            int u = (t + 1) & 3;
            double s = sideQuality(c, q[t * 2], q[t * 2 + 1], q[u * 2], q[u * 2 + 1], cx, cy);
            // A single weak side rejects the quad before any Cand is built.
            if (s < MIN_SIDE) return null;
            prod *= s;
            min = Math.min(min, s);
        }
        Cand ca = new Cand();
        ca.corners = q;
        ca.area = area;
        ca.minSide = min;
        // Weighted by relative size.
        ca.score = Math.pow(prod, 0.25) * Math.pow(area / frameArea, 0.30);
        return ca;
    }
}
