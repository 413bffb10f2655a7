package app.dalvorix;

import java.util.Arrays;

/**
 * Aligns a shot onto the canvas and blends it in per pixel where it shows more detail, with exposure gains and glare
 * handling; also the shared resampling and blur helpers.
 */
final class Fuse {

  private static final int GX = 8, GY = 6; // exposure gain grid: cells across and down

  // ---- tuning ------------------------------------------------------------------

  static final int STRIP = 64;          // strip height in rows
  static final int MARGIN = 40;         // extra rows above and below each strip so the filters see context

  static double MIN_CORR = 0.30;            // thumbnail NCC below this = framing does not match the canvas (not fused)
  static int MIN_DETAIL = 6;                // matched blocks below this = too little texture to fuse safely
  static boolean SELECT = true;             // blur and sharpen the weight map toward a per-region choice
  static float EPS = 10f;                   // noise floor added to the local contrast energy
  static float MISMATCH_NCC = 0.75f;        // local NCC below this on textured areas = content differs
  static int WPOW = 4;                      // exponent of the contrast ratio in the blend weight (2 or 4)
  static int SMOOTH = 2;                    // weight-map box radius (px), applied twice
  static boolean REGISTER = true;           // sub-pixel block-matching registration after the initial quad
  static boolean FIELD = true;              // smooth offset field refinement after the fitted quad
  static boolean DEBUG = false;             // verbose alignment report on stdout
  static boolean GLARE = true;              // detect glare present in only one of the two images

  static final int MAX_SELECT = 14; // cap on the selection blur radius

  // ---- public types ------------------------------------------------------------

  /** A colour canvas the shots are fused into. */
  static final class Canvas {
    final int w, h;
    /**
     * Packed RGB, row-major, w × h; pixels written by fuse have alpha 0xff.
     */
    final int[] px;

    Canvas(int w, int h, int[] px) { this.w = w; this.h = h; this.px = px; }
  }

  /** What the alignment decided, for the log. */
  static final class Report {
    int turn;             // corner rotation used (0..3)
    int blocks;           // block matches used in the last accepted fit
    String model = "none"; // homography / affine / shift
    double corr;          // thumbnail NCC of the chosen turn
    double moved;         // largest corner move made by registration, canvas px
    double resBefore;     // debug: mean corner-region residual with the quad only
    double resAfter;      // debug: same, with the offset field
    String note = "";     // region breakdown of the residual, when debugging
    int detail = -1;      // matched blocks for the chosen turn

    // ---- offset field (see refineField) ----
    double fieldPx;       // largest offset of the field, canvas px
    Field field;          // local offset field, or null

    boolean merged;       // true once the shot was fused into the canvas
    double[] quad;        // final quad used for fusing
  }

  /** A smooth correction on top of the fitted quad, in quad-fraction coordinates (add the offsets to (u,v)). */
  static final class Field {
    final int nx, ny;     // grid nodes across and down the canvas
    final float[] du, dv; // node offsets: source quad-fraction = canvas quad-fraction + bilinear(node offsets)

    Field(int nx, int ny) { this.nx = nx; this.ny = ny; du = new float[nx * ny]; dv = new float[nx * ny]; }

    /** Bilinear offset at canvas quad-fraction (u,v), clamped to the grid, written to out. */
    void at(double u, double v, double[] out) {
      // Requires nx, ny >= 2. u = 1 with nx = 12 gives gx = 11, ix = 10, fx = 1, i.e. exactly the
      // last node.
      double gx = Math.max(0, Math.min(1, u)) * (nx - 1), gy = Math.max(0, Math.min(1, v)) * (ny - 1);
      final int ix = Math.min(nx - 2, (int) gx), iy = Math.min(ny - 2, (int) gy);
      final double fx = gx - ix, fy = gy - iy;
      final int k = iy * nx + ix;
      out[0] = (1 - fy) * ((1 - fx) * du[k] + fx * du[k + 1]) + fy * ((1 - fx) * du[k + nx] + fx * du[k + nx + 1]);
      out[1] = (1 - fy) * ((1 - fx) * dv[k] + fx * dv[k + 1]) + fy * ((1 - fx) * dv[k + nx] + fx * dv[k + nx + 1]);
    }

    /** The largest node offset in canvas px. */
    double maxLen(int cw, int ch) {
      double m = 0;
      for (int i = 0; i < du.length; i++) {
        // Fractions times (cw - 1) and (ch - 1) give canvas px.
        m = Math.max(m, Math.hypot(du[i] * (cw - 1), dv[i] * (ch - 1)));
      }

      return m;
    }
  }

  /** New canvas from the shot warped through quad. */
  static Canvas start(final Pix s, final double[] quad, final int w, final int h) {
    return new Canvas(w, h, Warp.all(s, quad, w, h));
  }

  /** Picks the shot's turn, aligns it and fuses it into m when it matches well enough. */
  static Report add(final Canvas m, final Pix s, final double[] quad, final double aspect) {
    final Report rep = new Report();

    rep.turn = chooseTurn(m, s, quad, aspect, rep);
    if (rep.corr < MIN_CORR) return rep; // framing
    if (REGISTER && rep.detail < MIN_DETAIL) return rep; // scene too smooth to measure safely

    // ---- sub-pixel registration, then offset field --------------------------
    final double[] q = turned(quad, rep.turn);
    final Field[] fld = new Field[1];
    // One-element array so register can return the field alongside the quad.
    final double[] mq = REGISTER ? register(m, s, q, rep, fld) : q;

    rep.quad = mq;
    rep.moved = Geo.maxCornerDist(q, mq);
    rep.field = fld[0];

    fuse(m, s, mq, fld[0]);
    rep.merged = true;

    return rep;
  }

  /** Quad with its corner index cycled by t: turn t starts at corner t. */
  static double[] turned(final double[] q, final int t) {
    final double[] o = new double[8];

    for (int i = 0; i < 4; i++) {
      // Corner index modulo 4: with t = 1, output corner 0 is input corner 1.
      final int j = (i + t) & 3;

      o[i * 2] = q[j * 2];
      o[i * 2 + 1] = q[j * 2 + 1];
    }

    return o;
  }

  // ---- turn choice --------------------------

  /** Picks the corner rotation: turns with the canvas's aspect are compared by thumbnail NCC, and those within 0.25 of the best are ranked by detailScore. */
  private static int chooseTurn(final Canvas m, final Pix s, final double[] quad, final double aspect, final Report rep) {
    final double ca = (double) m.w / m.h; // canvas aspect

    // ---- canvas thumbnail, long side 96 ----
    final int tw = ca >= 1 ? 96 : Math.max(16, (int) Math.round(ca * 96));
    final int th = ca >= 1 ? Math.max(16, (int) Math.round(96 / ca)) : 96;
    final float[] a = blur(areaChannel(m.px, m.w, m.h, tw, th, 0), tw, th, 1);

    // ---- 1. candidate turns are those whose aspect is close to the canvas's ----
    boolean any = false;
    final boolean[] ok = new boolean[4];

    for (int t = 0; t < 4; t++) {
      // Odd turns swap width and height.
      final double at = (t & 1) == 0 ? aspect : 1 / aspect;

      // Aspect ratios within a factor of e^0.5 (about 0.61 to 1.65) of the canvas. When no turn
      // qualifies, all four are compared.
      ok[t] = Math.abs(Math.log(at / ca)) <= 0.5;
      any |= ok[t];
    }

    // ---- 2. thumbnail NCC per candidate turn ----

    final double[] cc = new double[4];
    double bestC = -2;

    for (int t = 0; t < 4; t++) {
      // -2 lies below any NCC, so an excluded turn never becomes the best.
      if (any && !ok[t]) { cc[t] = -2; continue; }

      final double[] hm = Geo.squareToQuad(turned(quad, t));
      final float[] b = blur(renderLuma(s, hm, m.w, m.h, tw, th, 4), tw, th, 1);
      cc[t] = ncc(a, b) + (t == 2 ? 0.02 : 0); // small bias toward turn 2

      bestC = Math.max(bestC, cc[t]);
    }

    // ---- 3. among turns close to the best NCC, the one with the most matched detail wins ----
    int best = 0, bestN = -1;
    double bestScore = -1;

    for (int t = 0; t < 4; t++) {
      if (cc[t] < bestC - 0.25) continue;

      if (!REGISTER) { if (cc[t] == bestC) best = t; } // without registration: best NCC alone
      else {
        final int[] h = new int[1];
        final double sc = detailScore(m, s, turned(quad, t), h);

        // Strictly greater, so the earlier turn wins a tie.
        if (sc > bestScore) { bestScore = sc; best = t; bestN = h[0]; }
      }
    }

    rep.corr = cc[best];
    rep.detail = bestN;

    return best;
  }

  /** Summed match weight of band-passed blocks for quad q; count receives the number of matches. */
  static double detailScore(final Canvas m, final Pix s, final double[] q, final int[] count) {
    // The long side is reduced to at most 400 px: 2000 × 1500 gives 400 × 300, and each side is at
    // least 32.
    final double sc = Math.min(1.0, 400.0 / Math.max(m.w, m.h));
    final int dw = Math.max(32, (int) Math.round(m.w * sc)), dh = Math.max(32, (int) Math.round(m.h * sc));
    final int R = 10;
    final double fx = (double) m.w / dw, fy = (double) m.h / dh;

    final float[] a = areaChannel(m.px, m.w, m.h, dw, dh, 0);
    // One sub-sample per canvas px of downscale, capped at 4 × 4.
    final float[] b = renderLumaPad(s, Geo.squareToQuad(q), null, m.w, m.h, dw, dh, Math.min(4, Math.max(1, (int) Math.ceil(Math.max(fx, fy)))), R);

    final float[] pa = bandPass(a, dw, dh), pb = bandPass(b, dw + R * 2, R * 2 + dh);
    // A 9 × 6 grid: at most 54 matches.
    final Pts p = measure(pa, pb, dw, dh, m.w, m.h, 41, R, 9, 6);
    double sum = 0;

    for (int i = 0; i < p.n; i++) sum += p.w[i];

    count[0] = p.n;

    return sum;
  }

  // ---- comparisons ----------------------------------------------------

  private static double ncc(final float[] a, final float[] b) {
    final int n = a.length;
    double ma = 0, mb = 0;

    for (int i = 0; i < n; i++) { ma += a[i]; mb += b[i]; }

    ma /= n; mb /= n;

    double sab = 0, saa = 0, sbb = 0;

    for (int i = 0; i < n; i++) {
      final double x = a[i] - ma, y = b[i] - mb;

      sab += x * y;
      saa += x * x;
      sbb += y * y;
    }

    // A flat image on either side gives 0 instead of dividing by zero.
    return saa < 1e-9 || sbb < 1e-9 ? 0 : sab / Math.sqrt(saa * sbb);
  }

  // ---- registration: block-matching NCC on high-passed luma, a coarse pass then a fine pass --------

  private static double[] register(final Canvas m, final Pix s, final double[] q0, final Report rep, final Field[] fieldOut) {
    double[] q = q0;

    final int[] longSide = { 400, 1100 };
    final int[] range    = { 10, 4 };
    final int[] block    = { 41, 49 };
    // The quad is in shot pixels, so the limit is too: a 4000 px long side allows 120 px.
    final double limit   = Math.max(s.w(), s.h()) * 0.03;

    for (int pass = 0; pass < 2; pass++) {
      final double sc = Math.min(1.0, (double) longSide[pass] / Math.max(m.w, m.h));
      final int dw = Math.max(32, (int) Math.round(m.w * sc)), dh = Math.max(32, (int) Math.round(m.h * sc));
      final double fx = (double) m.w / dw, fy = (double) m.h / dh;

      final int R = range[pass];

      final float[] a = areaChannel(m.px, m.w, m.h, dw, dh, 0); // canvas luma
      final float[] b = renderLumaPad(s, Geo.squareToQuad(q), null, m.w, m.h, dw, dh, Math.min(4, Math.max(1, (int) Math.ceil(Math.max(fx, fy)))), R); // shot rendered through q with a margin of R for the search

      // high-pass both so structure is matched, not tone

      final float[] ha = highPass(a, dw, dh, 4), hb = highPass(b, dw + R * 2, R * 2 + dh, 4);

      final Pts p = measure(ha, hb, dw, dh, m.w, m.h, block[pass], R, 9, 6);

      // A skipped pass leaves q, rep.blocks and rep.model from the previous accepted pass.
      if (p.n < 4) continue;

      final Fit f = fit(p, m.w, m.h, Math.max(fx, fy));

      if (f == null) continue;

      final double[] nq = compose(q, f.g);

      // a corner move beyond 3% of the shot's long side from the initial quad is rejected

      if (Geo.maxCornerDist(q0, nq) > limit) continue;

      q = nq;
      rep.blocks = f.used;
      rep.model = f.model;
    }

    // ---- smooth offset field on top of the fitted quad ----
    if (FIELD) fieldOut[0] = refineField(m, s, q, rep);

    return q;
  }

  /** Estimates a smooth offset field on top of quad q in coarse-to-fine passes; the accumulated field is capped at 1.2% of the canvas long side. */
  private static Field refineField(final Canvas m, final Pix s, final double[] q, final Report rep) {
    Field fld = null;
    // The 1700 px threshold on the long side decides whether the third, 2200 px pass runs.
    final boolean big = Math.max(m.w, m.h) > 1700; // large canvases get a third, finer pass
    final int[] longSide = big ? new int[] { 550, 1100, 2200 } : new int[] { 550, 1100 };
    final int[] range    = big ? new int[] { 6, 4, 3 } : new int[] { 6, 4 };
    final int[] block    = big ? new int[] { 33, 41, 49 } : new int[] { 33, 41 };
    final int[] nxs      = big ? new int[] { 12, 26, 40 } : new int[] { 12, 26 };
    final double cap     = Math.max(m.w, m.h) * 0.012; // bound on the accumulated field, canvas px

    final double[] hm = Geo.squareToQuad(q);

    for (int pass = 0; pass < longSide.length; pass++) {
      final double sc = Math.min(1.0, (double) longSide[pass] / Math.max(m.w, m.h));
      final int dw = Math.max(64, (int) Math.round(m.w * sc)), dh = Math.max(64, (int) Math.round(m.h * sc));
      final double fx = (double) m.w / dw, fy = (double) m.h / dh;

      final int R = range[pass];

      final float[] a = areaChannel(m.px, m.w, m.h, dw, dh, 0);
      // The field from earlier passes is rendered in, so each pass measures only what remains, and
      // its step is added on top.
      final float[] b = renderLumaPad(s, hm, fld, m.w, m.h, dw, dh, Math.min(4, Math.max(1, (int) Math.ceil(Math.max(fx, fy)))), R);

      final float[] ha = highPass(a, dw, dh, 4);
      final float[] hb = highPass(b, dw + R * 2, R * 2 + dh, 4);

      // Grid rows follow the aspect ratio, at least 6.
      final int nx = nxs[pass], ny = Math.max(6, (int) Math.round(nx * (double) dh / dw));
      final Pts p = measure(ha, hb, dw, dh, m.w, m.h, block[pass], R, nx, ny);

      // ---- debug report of the raw matches ----
      if (DEBUG) {
        double sm = 0;

        for (int i = 0; i < p.n; i++)
          sm += Math.hypot((m.w - 1) * p.du[i], (m.h - 1) * p.dv[i]) / fx; // canvas px to small px

        System.out.printf("FIELD pass %d (%d px, range %d, block %d): %d of %d blocks matched, mean move %.2f small px%n", pass, longSide[pass], R, block[pass], p.n, nx * ny, p.n == 0 ? 0 : sm / p.n);
      }

      if (p.n < 16) continue;

      // The smoothing grid is coarser than the measuring grid: nx 12, 26, 40 give g = 10, 19, 28.
      // The last argument passes the measuring grid for the neighbourhood radius.
      final Field step = smoothField(p, m.w, m.h, Math.max(fx, fy), nx * 2 / 3 + 2, nx);

      if (DEBUG) System.out.println("FIELD   smoothed field " + (step == null ? "null (too few trusted spots)" : String.format("up to %.2f canvas px", step.maxLen(m.w, m.h))));

      if (step == null) continue;
      if (fld != null) {
        // The earlier, coarser field is read at each node of the step's grid and added there.
        final double[] o = new double[2];

        for (int j = 0; j < step.ny; j++) for (int i = 0; i < step.nx; i++) {
          fld.at(i / (double) (step.nx - 1), j / (double) (step.ny - 1), o);
          step.du[j * step.nx + i] += (float) o[0]; step.dv[j * step.nx + i] += (float) o[1];
        }
      }
      fld = step;

      if (fld.maxLen(m.w, m.h) > cap) {
        final double k = cap / fld.maxLen(m.w, m.h);

        // Uniform scaling keeps the field's shape. Example: a 3000 px canvas caps the field at 36
        // px.
        for (int i = 0; i < fld.du.length; i++) { fld.du[i] *= k; fld.dv[i] *= k; }
      }
    }

    if (fld != null) rep.fieldPx = fld.maxLen(m.w, m.h);

    if (DEBUG) {
      // ---- residual with and without the field, by region ----
      rep.note = "residual homography only: " + residual(m, s, hm, null, rep, true)
        + "\n   with field: " + residual(m, s, hm, fld, rep, false);
    }

    return fld;
  }

  /** Debug: mean block move per corner region (TL, TR, BR, BL) and centre in small px; the corner mean goes to rep.resBefore or rep.resAfter. */
  private static String residual(final Canvas m, final Pix s, final double[] hm, final Field fld, final Report rep, final boolean before) {
    final double sc = Math.min(1.0, 1100.0 / Math.max(m.w, m.h));
    final int dw = (int) Math.round(m.w * sc), dh = (int) Math.round(m.h * sc);
    final double fx = (double) m.w / dw;
    final int R = 6;

    final float[] a = areaChannel(m.px, m.w, m.h, dw, dh, 0);
    final float[] b = renderLumaPad(s, hm, fld, m.w, m.h, dw, dh, Math.min(4, Math.max(1, (int) Math.ceil(fx))), R);

    final Pts p = measure(highPass(a, dw, dh, 4), highPass(b, dw + R * 2, R * 2 + dh, 4), dw, dh, m.w, m.h, 41, R, 26, Math.max(6, (int) Math.round(dh * 26.0 / dw)));

    final double[] sum = new double[5];
    final int[] cnt = new int[5];

    for (int i = 0; i < p.n; i++) {
      final double len = Math.hypot((m.w - 1) * p.du[i], (m.h - 1) * p.dv[i]) / fx;
      // Regions are the outer 30% corners; everything else counts as centre.
      final int reg = p.u[i] < 0.3 && p.v[i] < 0.3 ? 0 : p.u[i] > 0.7 && p.v[i] < 0.3 ? 1 : p.u[i] > 0.7 && p.v[i] > 0.7 ? 2
        : p.u[i] < 0.3 && p.v[i] > 0.7 ? 3 : 4;

      sum[reg] += len; cnt[reg]++;
    }

    final double cs = sum[0] + sum[1] + sum[2] + sum[3];
    final int cn = cnt[0] + cnt[1] + cnt[2] + cnt[3];

    if (before) rep.resBefore = cn == 0 ? 0 : cs / cn; else rep.resAfter = cn == 0 ? 0 : cs / cn;

    final StringBuilder sb = new StringBuilder(p.n + " spots; TL/TR/BR/BL/centre mean move:");

    for (int k = 0; k < 5; k++) sb.append(String.format(" %.2f(%d)", cnt[k] == 0 ? 0.0 : sum[k] / cnt[k], cnt[k]));

    return sb.toString();
  }

  /** Offset grid of gx nodes across from one pass of matches: matches far from their neighbours' median are dropped, the rest are splatted bilinearly onto the nodes and the grid is relaxed. Null when fewer than 12 matches are kept. */
  private static Field smoothField(final Pts p, final int cw, final int ch, final double sc, final int gx, final int nx) {
    final int gy = Math.max(6, (int) Math.round(gx * (double) ch / cw));

    // ---- 1. outlier veto against the local neighbourhood median ----
    final boolean[] keep = new boolean[p.n];
    int kept = 0;
    final int ny = Math.max(6, (int) Math.round(nx * (double) ch / cw));
    // Radius in quad fractions: nx = 12 gives 2.2 / 11 = 0.2 of the canvas width.
    final double ru = 2.2 / Math.max(1, nx - 1), rv = 2.2 / Math.max(1, ny - 1); // neighbourhood radius: 2.2 block spacings

    for (int i = 0; i < p.n; i++) {
      final double[] nu = new double[p.n], nv = new double[p.n];
      int c = 0;

      for (int j = 0; j < p.n; j++) if (j != i && Math.abs(p.u[j] - p.u[i]) <= ru && Math.abs(p.v[j] - p.v[i]) <= rv) { nu[c] = p.du[j] * (cw - 1); nv[c] = p.dv[j] * (ch - 1); c++; }
      if (c < 2) continue; // too few neighbours to judge: not kept

      final double[] su = Arrays.copyOf(nu, c), sv = Arrays.copyOf(nv, c);

      Arrays.sort(su); Arrays.sort(sv);

      // Component-wise median of the neighbours, the upper one for even counts.
      final double mu = su[c / 2], mv = sv[c / 2];
      final double[] dev = new double[c];

      for (int k = 0; k < c; k++) dev[k] = Math.hypot(nu[k] - mu, nv[k] - mv);

      Arrays.sort(dev);

      // Tolerance is at least 1.6 small px converted to canvas px (sc 2 gives 3.2 px), or three
      // times the neighbours' median spread when that is larger.
      final double allow = Math.max(1.6 * sc, dev[c / 2] * 3);

      keep[i] = Math.hypot(p.du[i] * (cw - 1) - mu, p.dv[i] * (ch - 1) - mv) <= allow;
      if (keep[i]) kept++;
    }

    if (kept < 12) return null; // too few trusted matches

    // ---- 2. kept measurements scatter into grid nodes by bilinear splat ----
    final Field fl = new Field(gx, gy);
    final double[] num = new double[gx * gy * 2];
    final double[] den = new double[gx * gy];

    for (int i = 0; i < p.n; i++) {
      if (!keep[i]) continue;

      final double x = p.u[i] * (gx - 1), y = (gy - 1) * p.v[i];
      // Clamping puts u = 1 into the last cell with fx = 1, so it lands fully on the last node.
      final int ix = Math.min(gx - 2, (int) x), iy = Math.min(gy - 2, (int) y);
      final double fx = x - ix, fy = y - iy;

      for (int dy = 0; dy < 2; dy++) for (int dx = 0; dx < 2; dx++) {
        // The four splat weights sum to p.w[i].
        final double wt = p.w[i] * (dx == 0 ? 1 - fx : fx) * (dy == 0 ? 1 - fy : fy);
        final int k = (iy + dy) * gx + ix + dx;

        num[k * 2] += p.du[i] * wt;
        num[k * 2 + 1] += p.dv[i] * wt;
        den[k] += wt;
      }
    }

    // ---- 3. relaxation: nodes with data stay close to their value, empty nodes take the mean of their neighbours ----
    final boolean[] has = new boolean[gx * gy];

    for (int k = 0; k < gx * gy; k++) {
      // Nodes with total weight of 0.05 or less count as empty and get their value from the
      // relaxation only.
      has[k] = den[k] > 0.05;
      if (has[k]) { fl.du[k] = (float) (num[k * 2] / den[k]); fl.dv[k] = (float) (num[k * 2 + 1] / den[k]); }
    }

    // The measured values are kept aside so that measured nodes are pulled back toward them in
    // every iteration.
    final float[] ou = fl.du.clone(), ov = fl.dv.clone();
    final int iters = 300;

    for (int it = 0; it < iters; it++) {
      // Jacobi update: all neighbours are read from the previous iteration. Border nodes count
      // themselves for the missing neighbours.
      final float[] nu = fl.du.clone(), nv = fl.dv.clone();

      for (int j = 0; j < gy; j++) for (int i = 0; i < gx; i++) {
        final int k = j * gx + i;
        final int l = j * gx + Math.max(0, i - 1), r = j * gx + Math.min(gx - 1, i + 1);
        final int t = Math.max(0, j - 1) * gx + i, b = Math.min(gy - 1, j + 1) * gx + i;
        final float mu = (fl.du[l] + fl.du[r] + fl.du[t] + fl.du[b]) * 0.25f;
        final float mv = (fl.dv[l] + fl.dv[r] + fl.dv[t] + fl.dv[b]) * 0.25f;

        if (has[k]) { nu[k] = (ou[k] * 3 + mu) / 4; nv[k] = (ov[k] * 3 + mv) / 4; } // measured node keeps 3/4 of its own value
        else { nu[k] = mu; nv[k] = mv; }
      }

      System.arraycopy(nu, 0, fl.du, 0, nu.length);
      System.arraycopy(nv, 0, fl.dv, 0, nv.length);
    }

    return fl;
  }

  /** Block matching of ha (canvas) against hb (render padded by r) on a gx x gy grid: sub-pixel offsets in quad fractions, weighted by the squared peak NCC. Flat blocks, weak peaks and peaks on the search border are skipped. */
  private static Pts measure(final float[] ha, final float[] hb, final int dw, final int dh, final int cw, final int ch, final int block, final int r, final int gx, final int gy) {
    final Pts p = new Pts(gx * gy);
    final int half = block / 2;

    // A block needs at least twice its size in each direction, e.g. block 41 needs dw and dh >=
    // 82. Below that the grid positions would fall outside the images.
    if (dw < block * 2 || dh < block * 2) return p; // too small to measure: no matches

    // ---- integral images of hb and hb^2, so each shifted window's sums are O(1) rectangle queries ----
    final int dwp = dw + r * 2, dhp = dh + r * 2;
    final int pw1 = dwp + 1;
    final double[] sb = new double[pw1 * (dhp + 1)];
    final double[] sbb = new double[pw1 * (dhp + 1)];

    for (int y = 0; y < dhp; y++) {
      double r1 = 0, r2 = 0;

      for (int x = 0; x < dwp; x++) {
        final double v = hb[y * dwp + x];

        r1 += v; r2 += v * v;
        sb[(y + 1) * pw1 + x + 1] = sb[y * pw1 + x + 1] + r1;
        sbb[(y + 1) * pw1 + x + 1] = sbb[y * pw1 + x + 1] + r2;
      }
    }

    final double n = (double) block * block;
    final double fx = (double) cw / dw, fy = (double) ch / dh;

    final int side = 2 * r + 1;
    final double[] surf = new double[side * side];

    for (int j = 0; j < gy; j++) {
      // Block centres run from r + half to dh - half - r - 1. The canvas block stays r px inside
      // the small canvas, and every window shifted by up to ±r stays inside the padded render (dh
      // + 2r rows).
      final int cy = r + half + (int) Math.round((gy > 1 ? (double) j / (gy - 1) : 0.5) * (dh - block - r * 2));

      for (int i = 0; i < gx; i++) {
        final int cx = r + half + (int) Math.round((gx > 1 ? (double) i / (gx - 1) : 0.5) * (dw - block - r * 2));
        final int x0 = cx - half, y0 = cy - half;

        // ---- canvas block stats ----
        double sa = 0, saa = 0;

        for (int yy = 0; yy < block; yy++) {
          final int row = (y0 + yy) * dw + x0;

          for (int xx = 0; xx < block; xx++) { final double v = ha[row + xx]; sa += v; saa += v * v; }
        }

        final double va = saa - sa * sa / n;

        // va is n × variance, so this requires a per-pixel standard deviation of at least 2 luma
        // units.
        if (va < 4.0 * n) continue; // flat block: no structure to align on

        // ---- argmax NCC over the search range, then parabolic sub-pixel peak ----
        double best = -2;
        int bdx = 0, bdy = 0;

        Arrays.fill(surf, -2);

        for (int dy = -r; dy <= r; dy++) for (int dx = -r; dx <= r; dx++) {
          final int bx = x0 + dx + r, by = y0 + dy + r; // shifted window in padded coordinates: >= 0 by construction

          final double s1 = sb[(by + block) * pw1 + bx + block] - sb[by * pw1 + bx + block] - sb[(by + block) * pw1 + bx] + sb[by * pw1 + bx];
          final double s2 = sbb[(by + block) * pw1 + bx + block] - sbb[by * pw1 + bx + block] - sbb[(by + block) * pw1 + bx] + sbb[by * pw1 + bx];
          final double vb = s2 - s1 * s1 / n;

          if (vb < n * 0.5) continue; // flat shifted window: no match there

          double sab = 0;

          for (int yy = 0; yy < block; yy++) {
            final int ra = (y0 + yy) * dw + x0, rb = (by + yy) * dwp + bx;

            for (int xx = 0; xx < block; xx++) sab += ha[ra + xx] * hb[rb + xx];
          }

          // Covariance over the block divided by the product of both spreads: the NCC of the block
          // against the shifted window, in -1..1.
          final double c = (sab - sa * s1 / n) / Math.sqrt(va * vb);

          surf[(dy + r) * side + dx + r] = c;
          if (c > best) { best = c; bdx = dx; bdy = dy; }
        }

        // A peak on the border of the ±r search may be a slope toward a match outside the range.
        // The inner-peak rule also keeps both parabola neighbours inside surf.
        if (best < 0.45 || Math.abs(bdx) == r || Math.abs(bdy) == r) continue; // weak peak or peak on the search border: skip

        final double sx = parabola(surf[(bdy + r) * side + bdx + r - 1], best, surf[(bdy + r) * side + bdx + r + 1]);
        final double sy = parabola(surf[(bdy + r - 1) * side + bdx + r], best, surf[(bdy + r + 1) * side + bdx + r]);
        final int k = p.n;

        p.u[k] = ((cx + 0.5) * fx - 0.5) / (cw - 1);
        p.v[k] = ((cy + 0.5) * fy - 0.5) / (ch - 1);
        // Small px to canvas px (× fx), then to a quad fraction. Example: 1.25 small px × fx 2.5 =
        // 3.125 canvas px, / 2000 = 0.0015625. The canvas block at (u,v) matched the render
        // shifted by +du, so the source sits at u + du.
        p.du[k] = (bdx + sx) * fx / (cw - 1);
        p.dv[k] = (bdy + sy) * fy / (ch - 1);
        // Squared peak NCC, so weak peaks count much less: 0.9 gives 0.81, 0.5 gives 0.25.
        p.w[k] = best * best;
        p.n++;
      }
    }

    return p;
  }

  private static double parabola(final double a, final double b, final double c) {
    // A neighbour still at -2 was a skipped flat window. No parabola is fitted then and the
    // integer peak is used.
    if (a < -1.5 || c < -1.5) return 0;

    final double d = a - 2 * b + c;

    // d < 0 only at a true maximum. The vertex offset is clamped to ±0.5 px. Example: a = 0.6, b =
    // 0.8, c = 0.7 gives d = -0.3 and offset +0.167, toward the higher side c.
    return d < -1e-9 ? Math.max(-0.5, Math.min(0.5, 0.5 * (a - c) / d)) : 0;
  }

  /** Robust fit of a homography, affine or shift model to the matches, chosen by count and coverage; iterates dropping outliers. Null when the fit fails or the median residual stays above 0.8 small px. */
  static Fit fit(final Pts p, final int cw, final int ch, final double sc) {
    final int n = p.n;
    final boolean[] use = new boolean[n];

    Arrays.fill(use, true);

    Fit out = null;

    for (int round = 0; round < 4; round++) {
      // ---- coverage decides the model ----
      int cnt = 0; double u0 = 9, u1 = -9, v0 = 9, v1 = -9;

      for (int i = 0; i < n; i++) {
        if (!use[i]) continue;
        cnt++; u0 = Math.min(u0, p.u[i]); u1 = Math.max(u1, p.u[i]); v0 = Math.min(v0, p.v[i]); v1 = Math.max(v1, p.v[i]);
      }

      if (cnt < 4) return null;

      final double cov = Math.min(u1 - u0, v1 - v0);
      // Example: 15 matches spanning at least 0.55 in both u and v give a homography; 8 matches
      // spanning 0.35 give an affine; anything less gives a shift.
      final String model = cnt >= 12 && cov >= 0.55 ? "homography" : cnt >= 6 && cov >= 0.30 ? "affine" : "shift";
      final double[] g = solve(p, use, model);

      if (g == null) return null;

      // ---- residuals in small px ----
      final double[] res = new double[n];
      // Holds the residuals of the cnt matches in use.
      final double[] used = new double[cnt];
      int k = 0;

      for (int i = 0; i < n; i++) {
        final double[] t = applyH(g, p.u[i], p.v[i]);

        res[i] = Math.hypot((t[0] - (p.u[i] + p.du[i])) * (cw - 1), (ch - 1) * (t[1] - (p.v[i] + p.dv[i]))) / sc;

        if (use[i]) used[k++] = res[i];
      }

      Arrays.sort(used);

      final double med = used[cnt / 2];

      out = new Fit(); out.g = g; out.used = cnt; out.model = model;

      final double lim = Math.max(0.70, 4.4478 * med); // max(0.7 px floor, 3 sigma from the median residual)
      boolean changed = false;

      // Every match is re-tested against the new limit, so matches dropped in an earlier round can
      // come back.
      for (int i = 0; i < n; i++) { final boolean nuse = res[i] <= lim; if (nuse != use[i]) changed = true; use[i] = nuse; }

      if (!changed) return med <= 0.80 ? out : null; // median residual above 0.8 px: fit not trusted
    }

    // When the kept set still changes after four rounds, the last fit is returned without the
    // median check.
    return out;
  }

  /** Weighted least squares for the chosen model: shift, affine, or 8-parameter homography with a mild identity prior. */
  private static double[] solve(final Pts p, final boolean[] use, final String model) {
    final int n = p.n;

    if (model.equals("shift")) {
      double sw = 0, sx = 0, sy = 0;

      for (int i = 0; i < n; i++) if (use[i]) { sw += p.w[i]; sx += p.w[i] * p.du[i]; sy += p.w[i] * p.dv[i]; }

      if (sw <= 0) return null;

      // identity warp carrying the weighted mean offset

      return new double[] { 1, 0, sx / sw, 0, 1, sy / sw, 0, 0 };
    }

    if (model.equals("affine")) {
      // ---- normal equations, one 3x3 system per output coordinate ----
      final double[][] a = new double[3][3]; final double[] bu = new double[3]; final double[] bv = new double[3];

      for (int i = 0; i < n; i++) {
        if (!use[i]) continue;

        final double[] r = { p.u[i], p.v[i], 1 };
        for (int x = 0; x < 3; x++) { for (int y = 0; y < 3; y++) a[x][y] += p.w[i] * r[x] * r[y]; bu[x] += p.w[i] * r[x] * (p.u[i] + p.du[i]); bv[x] += p.w[i] * r[x] * (p.v[i] + p.dv[i]); }
      }

      // The small diagonal term gives a degenerate layout, e.g. all matches on one line, pivots
      // above gauss's 1e-14 cutoff.
      for (int x = 0; x < 3; x++) a[x][x] += 1e-6;

      // gauss works in place on its arguments, so each right-hand side needs its own copy of the
      // matrix.
      final double[] su = gauss(copy(a), bu), sv = gauss(copy(a), bv);
      if (su == null || sv == null) return null;

      // The affine is stored as a homography with h6 = h7 = 0, so applyH and compose handle every
      // model.
      return new double[] { su[0], su[1], su[2], sv[0], sv[1], sv[2], 0, 0 };
    }

    final double[][] a = new double[8][8]; final double[] b = new double[8];
    double sw = 0;

    for (int i = 0; i < n; i++) {
      if (!use[i]) continue;

      final double u = p.u[i], v = p.v[i], tu = (u + p.du[i]), tv = (v + p.dv[i]), w = p.w[i];
      // row for tu: h0*u+h1*v+h2-h6*u*tu-h7*v*tu = tu
      final double[] r1 = { u, v, 1, 0, 0, 0, -u * tu, -v * tu };
      final double[] r2 = { 0, 0, 0, u, v, 1, -u * tv, -v * tv };

      for (int x = 0; x < 8; x++) { for (int y = 0; y < 8; y++) a[x][y] += w * (r1[x] * r1[y] + r2[x] * r2[y]); b[x] += w * (r1[x] * tu + r2[x] * tv); }

      sw += w;
    }

    // identity prior weighted at 1e-4 of the total weight
    final double[] id = { 1, 0, 0, 0, 1, 0, 0, 0 };
    // Example: total weight 20 gives a ridge of 0.002 pulling each parameter toward the identity.
    final double ridge = sw * 1e-4;

    for (int x = 0; x < 8; x++) { a[x][x] += ridge; b[x] += id[x] * ridge; }

    return gauss(a, b);
  }

  private static double[][] copy(final double[][] a) { final double[][] c = new double[a.length][]; for (int i = 0; i < a.length; i++) c[i] = a[i].clone(); return c; }

  /** Gaussian elimination with partial pivoting. */
  static double[] gauss(final double[][] a, final double[] b) {
    final int n = b.length;

    for (int c = 0; c < n; c++) {
      int piv = c;

      for (int r = c + 1; r < n; r++) if (Math.abs(a[r][c]) > Math.abs(a[piv][c])) piv = r;
      if (Math.abs(a[piv][c]) < 1e-14) return null;

      double[] t = a[c]; a[c] = a[piv]; a[piv] = t;
      final double tb = b[c]; b[c] = b[piv]; b[piv] = tb;

      for (int r = c + 1; r < n; r++) {
        double k = a[r][c] / a[c][c];

        for (int j = c; j < n; j++) a[r][j] -= k * a[c][j];
        b[r] -= k * b[c];
      }
    }

    final double[] x = new double[n];
    for (int r = n - 1; r >= 0; r--) { double s = b[r]; for (int j = r + 1; j < n; j++) s -= a[r][j] * x[j]; x[r] = s / a[r][r]; }

    return x;
  }

  /**
   * h holds rows (h0 h1 h2), (h3 h4 h5) and perspective terms (h6 h7), with the last entry fixed
   * at 1.
   */
  static double[] applyH(final double[] h, final double u, final double v) {
    final double den = h[6] * u + h[7] * v + 1;

    return new double[] { (h[0] * u + h[1] * v + h[2]) / den, (h[3] * u + h[4] * v + h[5]) / den };
  }

  /**
   * The new quad's corners are h(g(corner)) for the unit-square corners in TL, TR, BR, BL order.
   * This follows the convention source fraction = g(canvas fraction).
   */
  static double[] compose(final double[] q, final double[] g) {
    final double[] h = Geo.squareToQuad(q);
    final double[][] c = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
    final double[] r = new double[8];

    for (int k = 0; k < 4; k++) {
      final double[] t = applyH(g, c[k][0], c[k][1]);
      final double[] s = applyH(h, t[0], t[1]);

      r[k * 2] = s[0]; r[k * 2 + 1] = s[1];
    }

    return r;
  }

  // ---- blending ------------------------------------------

  /** Warps the shot onto the canvas with exposure gains and blends it in per pixel where it has more local detail, in strips of STRIP rows. */
  private static void fuse(final Canvas m, final Pix s, final double[] q, final Field fld) {
    final int cw = m.w, ch = m.h;
    final int pw = s.w(), ph = s.h();
    final double[] hm = Geo.squareToQuad(q);

    // ---- exposure gains: per-cell median colour ratio canvas/shot ----
    final float[][] gain = gainCells(m, s, hm);

    final float[] tmp = new float[3];
    final double[] fo = new double[2];
    // About one pixel of radius per 250 canvas columns, clamped to 4..14: 2000 columns give 8,
    // 5000 give 14.
    final int select = SELECT ? Math.min(MAX_SELECT, Math.max(4, (int) Math.round(cw / 250.0))) : 0;

    // ---- per canvas column: gain-grid cell indices and fraction ----
    final int[] gx0 = new int[cw], gx1 = new int[cw];
    final float[] gfx = new float[cw];

    for (int x = 0; x < cw; x++) {
      // Grid coordinates are measured from cell centres. Pixels beyond the outer centres clamp
      // both indices to the same cell and get that cell's gain unchanged, e.g. x = 0 with cw = 800
      // gives gx = -0.495.
      final double gx = (x + 0.5) / cw * GX - 0.5;
      final int i0 = (int) Math.floor(gx);
      gfx[x] = (float) (gx - i0);
      gx0[x] = Math.max(0, Math.min(GX - 1, i0));
      gx1[x] = Math.max(0, Math.min(GX - 1, i0 + 1));
    }

    // ---- glare present in only one of the two images ----
    final Glare glare = glareMaps(m, s, hm, fld);

    // ---- per canvas column for the coarse glare grid ----
    final int[] glc0 = new int[cw], glc1 = new int[cw];
    final float[] glx = new float[cw];

    for (int x = 0; x < cw; x++) {
      final double gx = (x + 0.5) / cw * glare.gw - 0.5;
      final int i0 = (int) Math.floor(gx);

      glx[x] = (float) (gx - i0);
      glc0[x] = Math.max(0, Math.min(glare.gw - 1, i0));
      glc1[x] = Math.max(0, Math.min(glare.gw - 1, i0 + 1));
    }

    // ---- each strip is written one iteration later, so the next strip still reads the original canvas in its margin ----
    int[] pending = null;
    int pendingY = 0;

    for (int y0 = 0; y0 < ch; y0 += STRIP) {
      final int y1 = Math.min(ch, y0 + STRIP);
      // The filter chain reaches 2 (ba) + 5 (ma) + 2 × MAX_SELECT (selection blur, twice) + 2 ×
      // SMOOTH = 39 rows, so with MARGIN 40 the rows y0..y1 get the same weights as a whole-image
      // pass. Raising MAX_SELECT or SMOOTH past that needs a larger MARGIN, or strip seams appear.
      final int ys = Math.max(0, y0 - MARGIN), ye = Math.min(ch, y1 + MARGIN);
      final int nh = ye - ys, n = cw * nh;

      // ---- warp the strip: b[] = warped shot pixel, valid[] = shot covers here ----
      final int[] a = new int[n];

      // This copy must come before the pending write below. The previous strip's rows overlap this
      // strip's top margin, and the filters here need the unblended canvas there.
      System.arraycopy(m.px, ys * cw, a, 0, n);

      if (pending != null) System.arraycopy(pending, 0, m.px, pendingY * cw, pending.length); // previous strip, written after this strip's rows were read

      final float[] la = new float[n], lb = new float[n];
      final int[] b = new int[n];
      final boolean[] valid = new boolean[n];

      for (int j = 0; j < nh; j++) {
        final int y = ys + j;
        final double v = ch > 1 ? (double) y / (ch - 1) : 0;
        final double gy = (y + 0.5) / ch * GY - 0.5;
        final int j0 = (int) Math.floor(gy);
        final float gfy = (float) (gy - j0);
        final int gy0 = Math.max(0, Math.min(GY - 1, j0)), gy1 = Math.max(0, Math.min(GY - 1, j0 + 1));

        for (int x = 0; x < cw; x++) {
          final int i = j * cw + x;

          la[i] = Pix.luma(a[i]);

          double u = cw > 1 ? (double) x / (cw - 1) : 0, v1 = v;

          // The field offset is added in quad-fraction space before the homography, as in Field.
          if (fld != null) { fld.at(u, v, fo); u += fo[0]; v1 += fo[1]; }

          final double den = hm[6] * u + hm[7] * v1 + 1;
          final double sx = (hm[0] * u + hm[1] * v1 + hm[2]) / den, sy = (hm[3] * u + hm[4] * v1 + hm[5]) / den;

          // Uncovered pixels copy the canvas, so both sides look alike to the contrast filters.
          // valid stays false there.
          if (sx < -0.5 || sy < -0.5 || sx > pw - 0.5 || sy > ph - 0.5) { b[i] = a[i]; lb[i] = la[i]; continue; }

          s.bilinear(sx, sy, tmp);

          int rgb = 0xff000000;

          for (int c = 0; c < 3; c++) {
            final float[] gc = gain[c];
            final float top = (1 - gfx[x]) * gc[gy0 * GX + gx0[x]] + gfx[x] * gc[gy0 * GX + gx1[x]];
            final float bot = (1 - gfx[x]) * gc[gy1 * GX + gx0[x]] + gfx[x] * gc[gy1 * GX + gx1[x]];
            final float val = tmp[c] * ((1 - gfy) * top + gfy * bot);
            final int byte8 = val < 0 ? 0 : val > 255 ? 255 : (int) (val + 0.5f);

            // Channel 0 goes to bits 16..23 (red), 1 to green, 2 to blue.
            rgb |= byte8 << (16 - c * 8);
          }

          b[i] = rgb;
          lb[i] = Pix.luma(rgb);

          valid[i] = true;
        }
      }

      // ---- weight map: the shot wins where its local contrast is higher; bright areas and glare count less ----
      final float[] ba = boxBlur(la, cw, nh, 2), bb = boxBlur(lb, cw, nh, 2);
      final float[] ea = new float[n], eb = new float[n], pr = new float[n];

      for (int i = 0; i < n; i++) {
        final float ha = la[i] - ba[i], hb = lb[i] - bb[i];

        ea[i] = ha * ha; eb[i] = hb * hb; pr[i] = ha * hb;
      }

      final float[] ma = boxBlur(ea, cw, nh, 5), mb = boxBlur(eb, cw, nh, 5), mp = boxBlur(pr, cw, nh, 5);

      float[] wb = new float[n];

      for (int j = 0; j < nh; j++) {
        final double ggy = glare.gh * ((ys + j + 0.5) / ch) - 0.5;
        final int k0 = (int) Math.floor(ggy);
        final float gfy = (float) (ggy - k0);
        final int r0 = Math.max(0, Math.min(glare.gh - 1, k0)) * glare.gw, r1 = Math.max(0, Math.min(glare.gh - 1, k0 + 1)) * glare.gw;

        for (int x = 0; x < cw; x++) {
          final int i = j * cw + x;

          if (!valid[i]) continue; // outside the shot: weight stays 0, the canvas wins

          final float fx = glx[x];
          final int c0 = glc0[x], c1 = glc1[x];
          final float gla = (1 - gfy) * ((1 - fx) * glare.a[r0 + c0] + glare.a[r0 + c1] * fx) + (glare.a[r1 + c0] * (1 - fx) + glare.a[r1 + c1] * fx) * gfy;
          final float glb = (1 - gfy) * ((1 - fx) * glare.b[r0 + c0] + glare.b[r0 + c1] * fx) + gfy * ((1 - fx) * glare.b[r1 + c0] + glare.b[r1 + c1] * fx);
          // Brightness above 235 ramps a side's strength down to 0.15 at 255; ba = 245 gives a
          // factor of 0.575. Glare removes up to 97%.
          final float sa = (ma[i] + EPS) * (1 - clamp01((ba[i] - 235f) / 20f) * 0.85f) * (1 - gla * 0.97f);
          final float sb = (mb[i] + EPS) * (1 - clamp01((bb[i] - 235f) / 20f) * 0.85f) * (1 - 0.97f * glb);
          // w = r^p / (r^p + 1): equal contrast gives 0.5; with WPOW 4, twice the contrast gives
          // 16/17 ≈ 0.94. Any WPOW other than 2 acts as 4.
          final float r = sb / sa, rp = WPOW == 2 ? r * r : r * r * r * r;

          float w = rp / (rp + 1);

          // textured areas whose content disagrees: push the weight toward a hard choice

          final float ncc = mp[i] / (float) Math.sqrt(ma[i] * mb[i] + 1e-6f);
          // Texture ramps from 3 × EPS to 13 × EPS of local energy (30..130 with EPS 10), so
          // smooth areas never force a choice.
          final float tex = clamp01((Math.max(ma[i], mb[i]) - 3 * EPS) / (EPS * 10));
          // Mismatch ramps in as the local NCC falls from MISMATCH_NCC to 0.25 below it.
          final float mis = clamp01((MISMATCH_NCC - ncc) / 0.25f) * tex;

          if (mis > 0) w = (1 - mis) * w + (w > 0.5f ? 1 : 0) * mis;

          // glare in only one image: take the other one
          if (gla > 0.5f && glb < 0.2f) w = Math.max(w, clamp01((gla - 0.5f) * 2)); else if (glb > 0.5f && gla < 0.2f) w = Math.min(w, 1 - clamp01((glb - 0.5f) * 2));
          wb[i] = w;
        }
      }

      // The sharpen maps 0.6 to 0.8 and anything from 2/3 up to 1.
      if (select > 0) { wb = boxBlur(wb, cw, nh, select); wb = boxBlur(wb, cw, nh, select); for (int i = 0; i < n; i++) wb[i] = clamp01((wb[i] - 0.5f) * 3 + 0.5f); } // two box passes, then sharpen toward a per-region choice

      wb = boxBlur(boxBlur(wb, cw, nh, SMOOTH), cw, nh, SMOOTH); // soften the seams

      final int[] rows = new int[(y1 - y0) * cw];

      for (int j = y0 - ys; j < y1 - ys; j++) for (int x = 0; x < cw; x++) {
        final int i = j * cw + x;
        // The blurs spread weight into pixels the shot does not cover, so those are forced back to
        // the canvas here.
        final float w = valid[i] ? wb[i] : 0f;
        final int pa = a[i], pb = b[i];
        final int rr = (int) ((1 - w) * (pa >> 16 & 0xff) + (pb >> 16 & 0xff) * w + 0.5f);
        final int gg = (int) ((1 - w) * (pa >> 8 & 0xff) + (pb >> 8 & 0xff) * w + 0.5f);
        final int bl = (int) ((1 - w) * (pa & 0xff) + (pb & 0xff) * w + 0.5f);

        rows[(j - (y0 - ys)) * cw + x] = 0xff000000 | rr << 16 | gg << 8 | bl;
      }

      pending = rows;
      pendingY = y0;
    }

    // The last strip has no following iteration to write it.
    if (pending != null) System.arraycopy(pending, 0, m.px, pendingY * cw, pending.length);
  }

  private static float clamp01(final float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

  // ---- glare maps ---------------------------------------------

  private static float medianOf(final float[] v) {
    final float[] c = v.clone(); Arrays.sort(c);

    return Math.max(1f, c[c.length / 2]);
  }

  /** Exposure gains per colour channel and GX x GY cell: median ratio canvas/shot over mid-tone samples, clamped to 12% around the whole-image gain. */
  private static float[][] gainCells(final Canvas m, final Pix s, final double[] hm) {
    final int cw = m.w, ch = m.h;
    final int bins = 151; // ratios 0.5 .. 2.0 in steps of 0.01
    // Sampling stride chosen for about 200000 samples: 4000 × 3000 gives a stride of 8.
    final int st = Math.max(1, (int) Math.round(Math.sqrt((double) cw * ch / 200000.0)));
    final int[][] wholeH = new int[3][bins];
    final int[][][] cellH = new int[3][GX * GY][bins];
    final int[] cellN = new int[GX * GY];
    final float[] t = new float[3];
    int total = 0;

    for (int y = st / 2; y < ch; y += st) {
      final double v = (double) y / (ch - 1);

      for (int x = st / 2; x < cw; x += st) {
        final double u = (double) x / (cw - 1);
        final double den = hm[6] * u + hm[7] * v + 1;
        final double sx = (hm[0] * u + hm[1] * v + hm[2]) / den, sy = (hm[3] * u + hm[4] * v + hm[5]) / den;

        if (sx < 0 || sy < 0 || sx > s.w() - 1 || sy > s.h() - 1) continue;

        s.bilinear(sx, sy, t);

        final int pa = m.px[y * cw + x];
        final float la = Pix.luma(pa);
        final float lb = t[0] * 0.299f + t[1] * 0.587f + t[2] * 0.114f;

        if (la < 30 || la > 235 || lb < 30 || lb > 235) continue; // clipped or dark samples say nothing about gain

        final int cell = Math.min(GX - 1, x * GX / cw) + Math.min(GY - 1, y * GY / ch) * GX;

        cellN[cell]++;
        total++;

        for (int c = 0; c < 3; c++) {
          // The +4 keeps near-black channels from producing extreme ratios. Canvas 120 over shot
          // 100 gives 124 / 104 ≈ 1.19, which is bin 69.
          final double ratio = ((pa >> (16 - c * 8) & 0xff) + 4.0) / (t[c] + 4.0);
          // Ratios outside 0.5..2.0 pile into the end bins.
          final int bin = Math.max(0, Math.min(bins - 1, (int) ((ratio - 0.5) / 0.01)));

          wholeH[c][bin]++;
          cellH[c][cell][bin]++;
        }
      }
    }

    final float[][] g = new float[3][GX * GY];

    for (int c = 0; c < 3; c++) {
      // The whole-image gain needs 200 samples and a cell needs 40. Otherwise 1 and the
      // whole-image gain are used.
      final float whole = total >= 200 ? median(wholeH[c], total) : 1f;

      for (int cell = 0; cell < GX * GY; cell++) {
        final float v = cellN[cell] >= 40 ? median(cellH[c][cell], cellN[cell]) : whole;

        g[c][cell] = Math.max(0.88f * whole, Math.min(1.12f * whole, v));
      }
    }

    return g;
  }

  /** Median ratio of a gain histogram, 1 when it is empty. */
  private static float median(final int[] hist, final int total) {
    int acc = 0;

    for (int i = 0; i < hist.length; i++) {
      acc += hist[i];
      if (acc * 2 >= total) return (float) ((i + 0.5) * 0.01 + 0.5);
    }

    return 1f;
  }

  /** Shot luma rendered through hm (and fld) at dw x dh plus a margin of pad on each side, ss x ss samples per pixel. */
  static float[] renderLumaPad(final Pix s, final double[] hm, final Field fld, final int cw, final int ch, final int dw, final int dh, final int ss, final int pad) {
    final int ow = dw + pad * 2, oh = dh + pad * 2;
    final float[] o = new float[ow * oh];
    final double fx = (double) cw / dw, fy = (double) ch / dh;
    final float[] t = new float[3];
    final double[] fo = new double[2];

    for (int Y = 0; Y < oh; Y++) for (int X = 0; X < ow; X++) {
      double acc = 0;

      for (int sj = 0; sj < ss; sj++) {
        // Row Y - pad is small-canvas row 0, so the pad rows sample beyond the canvas edges for
        // the ±pad search. Sub-samples sit at (k + 0.5) / ss, e.g. 0.25 and 0.75 for ss = 2.
        final double cv = ((Y - pad + (sj + 0.5) / ss) * fy - 0.5) / (ch - 1);

        for (int si = 0; si < ss; si++) {
          double cu = ((X - pad + (si + 0.5) / ss) * fx - 0.5) / (cw - 1);
          double v1 = cv;

          if (fld != null) { fld.at(cu, cv, fo); cu += fo[0]; v1 += fo[1]; }

          final double den = hm[6] * cu + hm[7] * v1 + 1;

          s.bilinear((hm[0] * cu + hm[1] * v1 + hm[2]) / den, (hm[3] * cu + hm[4] * v1 + hm[5]) / den, t);

          // Rec. 601 luma weights.
          acc += t[0] * 0.299f + t[1] * 0.587f + t[2] * 0.114f;
        }
      }

      o[Y * ow + X] = (float) (acc / (ss * ss));
    }

    return o;
  }

  /** Band-pass: small blur minus wide blur, so only mid-scale structure survives. */
  static float[] bandPass(final float[] a, final int w, final int h) {
    final float[] s = boxBlur(a, w, h, 3), l = boxBlur(a, w, h, 12);
    final float[] o = new float[a.length];

    for (int i = 0; i < o.length; i++) o[i] = s[i] - l[i];
    return o;
  }

  /** High-pass: image minus its box blur of radius rad. */
  static float[] highPass(final float[] a, final int w, final int h, final int rad) {
    final float[] b = boxBlur(a, w, h, rad);
    final float[] o = new float[a.length];

    for (int i = 0; i < o.length; i++) o[i] = a[i] - b[i];

    return o;
  }

  static float[] blur(final float[] a, final int w, final int h, final int rad) {
    return boxBlur(a, w, h, rad);
  }

  static float[] boxBlur(final float[] a, final int w, final int h, final int rad) {
    // Radius 0 or below returns an unblurred copy, never the input array itself.
    if (rad <= 0) return a.clone();

    final float[] t = new float[w * h], o = new float[w * h];
    final double inv = 1.0 / (rad * 2 + 1);

    for (int y = 0; y < h; y++) {
      final int base = y * w;
      double s = 0;

      // Edge pixels are repeated for the window beyond the border. The window spans 2 × rad + 1
      // pixels.
      for (int k = -rad; k <= rad; k++) s += a[Math.max(0, Math.min(w - 1, k)) + base];

      // Running sum: write first, then slide the window one pixel right.
      for (int x = 0; x < w; x++) { t[base + x] = (float) (s * inv); s += a[Math.min(w - 1, x + rad + 1) + base] - a[Math.max(0, x - rad) + base]; }
    }

    final double[] col = new double[w];

    for (int k = -rad; k <= rad; k++) { final int rb = Math.max(0, Math.min(h - 1, k)) * w; for (int x = 0; x < w; x++) col[x] += t[rb + x]; }

    for (int y = 0; y < h; y++) {
      final int base = y * w;
      final int add = Math.min(h - 1, y + rad + 1) * w, sub = Math.max(0, y - rad) * w;

      for (int x = 0; x < w; x++) { o[base + x] = (float) (col[x] * inv); col[x] += t[add + x] - t[sub + x]; }
    }

    return o;
  }

  /** Glare maps on a coarse grid: a = canvas, b = shot, 0..1. */
  static final class Glare {
    final int gw, gh;
    final float[] a, b; // canvas glare / shot glare, 0..1

    Glare(final int gw, final int gh) { this.gw = gw; this.gh = gh; a = new float[gw * gh]; b = new float[gw * gh]; }
  }

  static Glare glareMaps(final Canvas m, final Pix s, final double[] hm, final Field fld) {
    // At most 240 cells across, rows from the aspect ratio, at least 8.
    final int gw = Math.min(m.w, 240), gh = Math.max(8, (int) Math.round(gw * (double) m.h / m.w));
    final Glare g = new Glare(gw, gh);

    if (!GLARE) return g;

    final float[] la = areaChannel(m.px, m.w, m.h, gw, gh, 0);
    final float[] lb = renderLumaPad(s, hm, fld, m.w, m.h, gw, gh, Math.min(4, Math.max(1, (int) Math.ceil((double) m.w / gw))), 0);
    // The median floor of 1 keeps dark images from dividing by nearly zero.
    final float ma = medianOf(la), mb = medianOf(lb);
    final float[] ga = new float[gw * gh], gb = new float[gw * gh];
    // Background radius is an eighth of the grid width, at least 4 cells.
    final int rb = Math.max(4, gw / 8);
    final float[] bga = boxBlur(la, gw, gh, rb), bgb = boxBlur(lb, gw, gh, rb);

    for (int i = 0; i < ga.length; i++) {
      // Local bump above the wide background, relative to each image's median brightness, so the
      // two exposures compare.
      final float bumpA = (la[i] - bga[i]) / ma, bumpB = (lb[i] - bgb[i]) / mb;
      final float rel = bumpA - bumpB;

      // Glare ramps from 0 at a 0.12 excess to 1 at 0.24; 0.18 gives 0.5. A cell can be marked in
      // only one of the two maps.
      if (rel > 0.12f && bumpA > 0.08f) ga[i] = clamp01((rel - 0.12f) / 0.12f);
      if (rel < -0.12f && bumpB > 0.08f) gb[i] = clamp01((-rel - 0.12f) / 0.12f);
    }

    // erode then grow: drops small specks, widens and softens the rest
    grow(erode(ga, gw, gh), g.a, gw, gh);
    grow(erode(gb, gw, gh), g.b, gw, gh);

    return g;
  }

  /** 5x5 minimum. */
  private static float[] erode(final float[] in, final int w, final int h) {
    final float[] t = new float[in.length];

    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
      float mn = 1;

      for (int dy = -2; dy <= 2; dy++) for (int dx = -2; dx <= 2; dx++) {
        final int xx = Math.max(0, Math.min(w - 1, x + dx)), yy = Math.max(0, Math.min(h - 1, y + dy));

        mn = Math.min(mn, in[yy * w + xx]);
      }

      t[y * w + x] = mn;
    }

    return t;
  }

  /** 5x5 maximum followed by a light blur, written into out. */
  private static void grow(final float[] in, final float[] out, final int w, final int h) {
    final float[] t = new float[in.length];

    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
      float mx = 0;

      for (int dy = -2; dy <= 2; dy++) for (int dx = -2; dx <= 2; dx++) {
        final int xx = Math.max(0, Math.min(w - 1, x + dx)), yy = Math.max(0, Math.min(h - 1, y + dy));

        mx = Math.max(mx, in[yy * w + xx]);
      }

      t[y * w + x] = mx;
    }

    // Copied rather than assigned because the Glare arrays are final.
    System.arraycopy(boxBlur(t, w, h, 1), 0, out, 0, out.length);
  }

  static Light.Result lightOf(final Canvas m, final float frameMean) {
    final double asp = (double) m.w / m.h;
    // Thumbnail 192 wide with height from the aspect ratio; a height over 288 is capped and the
    // width recomputed from it.
    int lw = 192, lh = Math.max(24, Math.round(lw / (float) asp));

    if (lh > 288) { lh = 288; lw = Math.max(24, Math.round(lh * (float) asp)); }

    final float[] y = areaChannel(m.px, m.w, m.h, lw, lh, 0);
    final float[] r = areaChannel(m.px, m.w, m.h, lw, lh, 1);
    final float[] b = areaChannel(m.px, m.w, m.h, lw, lh, 3);
    final float[] c = new float[y.length];

    for (int i = 0; i < c.length; i++) {
      // Rec. 601 Cb and Cr scale factors; c is the chroma magnitude per cell.
      final float cu = (b[i] - y[i]) * 0.564f, cv = (r[i] - y[i]) * 0.713f;

      c[i] = (float) Math.sqrt(cu * cu + cv * cv);
    }

    return Light.check(y, c, lw, lh, frameMean);
  }

  // ---- resampling --------------------------

  /** Area-accurate downscale of one channel (0 = luma, 1..3 = r, g, b). */
  static float[] areaChannel(final int[] px, final int w, final int h, final int dw, final int dh, final int chan) {
    final float[] t = new float[dw * h];
    final double fx = (double) w / dw;

    // ---- horizontal resample: each output column averages its footprint of sources ----
    final int[] i0 = new int[dw], i1 = new int[dw];

    // Output column X covers source span [X × fx, (X + 1) × fx). This works for both downscale and
    // upscale.
    for (int X = 0; X < dw; X++) { i0[X] = (int) Math.floor(X * fx); i1[X] = Math.min(w - 1, (int) Math.ceil((X + 1) * fx) - 1); }

    for (int y = 0; y < h; y++) {
      final int row = y * w;

      for (int X = 0; X < dw; X++) {
        final double a = X * fx, b = (X + 1) * fx;
        double s = 0, ws = 0;

        for (int i = i0[X]; i <= i1[X]; i++) {
          // Overlap of source pixel i with the footprint. Example with fx = 2.5 and X = 1: pixel 2
          // weighs 0.5, pixels 3 and 4 weigh 1 each.
          final double wt = Math.min(b, i + 1) - Math.max(a, i);

          if (wt <= 0) continue;

          s += wt * channel(px[row + i], chan);
          ws += wt;
        }

        t[y * dw + X] = (float) (s / Math.max(1e-9, ws));
      }
    }

    // ---- vertical resample ----
    final float[] o = new float[dw * dh];
    final double fy = (double) h / dh;

    for (int Y = 0; Y < dh; Y++) {
      final double a = Y * fy, b = (Y + 1) * fy;
      final int j0 = (int) Math.floor(a), j1 = Math.min(h - 1, (int) Math.ceil(b) - 1);

      for (int x = 0; x < dw; x++) {
        double s = 0, ws = 0;

        for (int j = j0; j <= j1; j++) {
          final double wt = Math.min(b, j + 1) - Math.max(a, j);

          if (wt <= 0) continue;

          s += wt * t[j * dw + x];
          ws += wt;
        }

        o[Y * dw + x] = (float) (s / Math.max(1e-9, ws));
      }
    }

    return o;
  }

  private static float channel(final int p, final int chan) {
    return switch (chan) {
      case 1 -> p >> 16 & 0xff;
      case 2 -> p >> 8 & 0xff;
      case 3 -> p & 0xff;
      default -> Pix.luma(p);
    };
  }

  /** Warped shot luma rendered to a small grid by supersampled averaging. */
  static float[] renderLuma(final Pix s, final double[] hm, final int cw, final int ch, final int dw, final int dh, final int ss) {
    final float[] o = new float[dw * dh];
    final double fx = (double) cw / dw, fy = (double) ch / dh;
    final float[] t = new float[3];

    for (int Y = 0; Y < dh; Y++) for (int X = 0; X < dw; X++) {
      double acc = 0;

      for (int sj = 0; sj < ss; sj++) {
        final double v = ((Y + (sj + 0.5) / ss) * fy - 0.5) / (ch - 1);

        for (int si = 0; si < ss; si++) {
          final double u = (((si + 0.5) / ss + X) * fx - 0.5) / (cw - 1);
          final double den = hm[6] * u + hm[7] * v + 1;

          s.bilinear((hm[0] * u + hm[1] * v + hm[2]) / den, (hm[3] * u + hm[4] * v + hm[5]) / den, t);

          acc += t[0] * 0.299f + t[1] * 0.587f + t[2] * 0.114f;
        }
      }

      o[Y * dw + X] = (float) (acc / (ss * ss));
    }

    return o;
  }

  /** Measured block matches: position (u,v) and offset (du,dv) in quad fractions, weight w. */
  static final class Pts {
    int n;
    final double[] u, v, du, dv, w;

    Pts(final int cap) { u = new double[cap]; v = new double[cap]; du = new double[cap]; dv = new double[cap]; w = new double[cap]; }
  }

  static final class Fit {
    double[] g;

    String model;
    int used;
  }
}
