package app.dalvorix;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Turns captured JPEGs into a flattened map (from a single shot or fused from
 * several shots) and stores it as JPEG and/or PDF.
 */
final class Saver {

    static final String FOLDER = "DalvoRix";
    static final int JPEG_QUALITY = 95;

    /** Appended to the file name when the light was judged bad. */
    static final String BAD_SUFFIX = "-Bad_light";

    /** No sheet of paper was found in the frame. */
    static final class NoPaper extends Exception {
        NoPaper() { super("no paper"); }
    }

    /** One analysed photo, kept for a later merge. */
    static final class Shot {
        int h;
        /**
         * The compressed bytes are kept instead of pixels; merge decodes them again when it needs
         * them.
         */
        byte[] jpeg;
        Pipeline.Out out;
        int rot;
        int w;
    }

    private Saver() { }

    /**
     * The file name for a map: "Map_<date>_<time>.jpg", with "-Bad_light" before
     * the extension when the light was bad. Taken names get "_2", "_3" ...;
     * a name counts as taken with or without the suffix. After 999 tries the
     * time in milliseconds is appended instead.
     */
    static String fileName(long t, boolean bad, Predicate<String> taken) {
        String base = "Map_"
                + new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(new Date(t));
        for (int n = 1; n < 1000; n++) {
            String b = n == 1 ? base : base + "_" + n;
            // Both variants are checked so a good-light and a bad-light map of the same minute
            // never share a base. Example: with "Map_<date>_1405.jpg" taken, n = 2 gives
            // "Map_<date>_1405_2.jpg".
            if (!taken.test(b + ".jpg") && !taken.test(b + BAD_SUFFIX + ".jpg")) {
                return b + (bad ? BAD_SUFFIX : "") + ".jpg";
            }
        }
        // Reached only after n = 2 ... 999 were all taken; this name is not checked against taken.
        return base + "_" + t + (bad ? BAD_SUFFIX : "") + ".jpg";
    }

    /**
     * Finds the paper in one photo without warping it; the result is kept for
     * a later merge. Throws NoPaper when nothing is found.
     */
    static Shot analyzeShot(byte[] jpeg, int rot, double[] liveQuad, int viewW, int viewH,
                            Region region) throws Exception {
        Pix s = decode(jpeg, rot);
        Pipeline.Out out = Pipeline.analyze(s, hintFor(s, liveQuad, viewW, viewH), region);
        if (out == null) throw new NoPaper();
        Shot r = new Shot();
        r.jpeg = jpeg;
        r.rot = rot;
        r.out = out;
        r.w = s.w();
        r.h = s.h();
        return r;
    }

    /** Single photo without a region: see the overload below. */
    static Saved process(Context ctx, byte[] jpeg, int rot,
                         double[] liveQuad, int viewW, int viewH) throws Exception {
        return process(ctx, jpeg, rot, liveQuad, viewW, viewH, null);
    }

    /**
     * Single photo: finds the paper, warps it flat, saves it and keeps only a
     * small preview in memory.
     */
    static Saved process(Context ctx, byte[] jpeg, int rot,
                         double[] liveQuad, int viewW, int viewH,
                         Region region) throws Exception {
        Pix s = decode(jpeg, rot);

        double[] hint = hintFor(s, liveQuad, viewW, viewH);
        Pipeline.Out out = Pipeline.analyze(s, hint, region);
        if (out == null) throw new NoPaper();

        Bitmap result = Bitmap.createBitmap(out.outW, out.outH, Bitmap.Config.ARGB_8888);
        double[] h = Geo.squareToQuad(out.quad);
        int[] row = new int[out.outW];
        float[] hbuf = new float[3];
        // Warped one row at a time through the reused row and hbuf buffers, so only one row of
        // ints is held beside the bitmap.
        for (int y = 0; y < out.outH; y++) {
            Warp.row(s, h, out.outW, out.outH, y, row, hbuf);
            result.setPixels(row, 0, out.outW, 0, y, out.outW, 1);
        }

        Saved r = new Saved();
        r.w = out.outW;
        r.h = out.outH;
        r.aspect = out.aspect;
        r.lightFlags = out.light.flags;
        r.bad = out.light.bad();
        // Saving must come before makePreview, which recycles result whenever it scales down;
        // after that only r.preview may be used.
        save(ctx, result, r);
        r.preview = makePreview(result, out.outW, out.outH);
        return r;
    }

    /**
     * Fuses the shots onto the outline of the first one, retrying at smaller
     * output sizes when memory runs out.
     */
    static Saved merge(Context ctx, List<Shot> shots) throws Exception {
        // Each attempt decodes every shot again from its JPEG, so nothing from a failed size is
        // reused.
        for (int maxLong : new int[]{4096, 2800, 1800}) {
            try {
                return mergeAt(ctx, shots, maxLong);
            } catch (OutOfMemoryError e) {
                System.gc();
            }
        }
        throw new IOException("not enough memory to fuse the photos");
    }

    private static Saved mergeAt(Context ctx, List<Shot> shots, int maxLong) throws Exception {
        // shots must hold at least one shot; the first one fixes the outline and the output size.
        Shot first = shots.get(0);
        int[] sz = Geo.outputSize(first.out.quad, first.out.aspect, maxLong);

        Fuse.Canvas m = Fuse.start(decode(first.jpeg, first.rot), first.out.quad, sz[0], sz[1]);
        int used = 1, skipped = 0;
        boolean sameSide = false;
        // Mean frame brightness of the merged photos, averaged for the light judgement.
        float frameSum = first.out.light.frameMean;
        for (int i = 1; i < shots.size(); i++) {
            Shot s = shots.get(i);
            Fuse.Report rep = Fuse.add(m, decode(s.jpeg, s.rot), s.out.quad, s.out.aspect);
            if (rep.merged) {
                used++;
                frameSum += s.out.light.frameMean;
                // Only the second shot is asked whether it matched without a turn.
                if (i == 1 && rep.turn == 0) sameSide = true;
            } else {
                skipped++;
            }
        }
        // used is at least 1, so the division is defined; skipped shots do not count towards the
        // average.
        Light.Result lr = Fuse.lightOf(m, frameSum / used);

        Saved r = new Saved();
        r.w = m.w;
        r.h = m.h;
        // Taken from the fused canvas, not from the first shot's aspect.
        r.aspect = (double) m.w / m.h;
        r.lightFlags = lr.flags;
        r.bad = lr.bad();
        r.photos = used;
        r.skipped = skipped;
        r.sameSide = sameSide;

        Bitmap result = Bitmap.createBitmap(m.px, m.w, m.h, Bitmap.Config.ARGB_8888);
        save(ctx, result, r);
        r.preview = makePreview(result, r.w, r.h);
        return r;
    }

    /**
     * Scales down to at most 1600 px on the long side; the full-size bitmap is
     * recycled when a smaller copy was made.
     */
    private static Bitmap makePreview(Bitmap result, int w, int h) {
        // Example: 4000 x 3000 gives k = 0.4 and a 1600 x 1200 preview. The Math.max(1, ...) below
        // keeps a very thin image from rounding a side down to 0.
        float k = 1600.0F / Math.max(w, h);
        Bitmap small = k < 1f
                ? Bitmap.createScaledBitmap(result,
                        Math.max(1, Math.round(w * k)),
                        Math.max(1, Math.round(h * k)), true)
                : result;
        // When k >= 1 the same bitmap is returned and stays alive; otherwise the full-size bitmap
        // can no longer be used by the caller.
        if (small != result) result.recycle();
        return small;
    }


    /**
     * Name of the PDF sibling of a JPEG: "Map_x.jpg" -> "Map_x.pdf".
     */
    static String pdfNameOf(String jpgName) {
        // Case-insensitive and only at the end: "A.JPG" becomes "A.pdf", a name without ".jpg"
        // comes back unchanged.
        return jpgName.replaceAll("(?i)\\.jpg$", ".pdf");
    }

    /** A stored map and what is known about it. */
    static final class Saved {
        Bitmap preview;
        byte[] jpeg;
        int w, h;
        double aspect;
        int lightFlags;
        boolean bad;
        int photos = 1;
        int skipped; // shots that could not be merged
        boolean sameSide;
        Uri uri;
        File file;
        File pdfFile;
        Uri pdfUri;
        String pdfName;
        String name;
        // Whether a JPEG was written; false means only the PDF exists.
        boolean jpgSaved = true;

        /** What share intents see: the JPEG if one was written, otherwise its
         *  PDF sibling. */
        Uri shareUri() { return jpgSaved ? uri : pdfUri; }
        String shareType() { return jpgSaved ? "image/jpeg" : "application/pdf"; }
        /** Name of the JPEG of this map, derived from the PDF name when no JPEG
         *  was written. */
        String jpgName() {
            return jpgSaved ? name : name.replaceAll("(?i)\\.pdf$", ".jpg");
        }
    }

    /** Whether a file of that name already exists in Pictures/DalvoRix. */
    private static boolean existsJpgQ(ContentResolver cr, String name) {
        try {
            try (Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                    + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?",
                    new String[]{name, Environment.DIRECTORY_PICTURES + "/" + FOLDER + "%"}, null)) {
                // The "%" lets the path match with or without a trailing slash after the folder.
                return c != null && c.moveToFirst();
            }
        } catch (RuntimeException e) {
            // A failed query counts the name as free.
            return false;
        }
    }

    /** Whether a file of that name already exists in Documents/DalvoRix. */
    private static boolean existsPdfQ(ContentResolver cr, String name) {
        try {
            try (Cursor c = cr.query(MediaStore.Files.getContentUri("external"),
                    new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                    + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?",
                    new String[]{name, Environment.DIRECTORY_DOCUMENTS + "/" + FOLDER + "%"}, null)) {
                return c != null && c.moveToFirst();
            }
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Removes every file and MediaStore record written for this map. */
    static void delete(Context ctx, Saved s) {
        // Each removal is tried on its own, so one failure does not keep the other files.
        try {
            if (s.uri != null) ctx.getContentResolver().delete(s.uri, null, null);
        } catch (RuntimeException ignored) {
        }
        // The result of File.delete is ignored; a file that cannot be removed stays.
        if (s.file != null) s.file.delete();
        try {
            if (s.pdfUri != null) ctx.getContentResolver().delete(s.pdfUri, null, null);
        } catch (RuntimeException ignored) {
        }
        if (s.pdfFile != null) s.pdfFile.delete();
    }

    /**
     * Decodes the JPEG into a Pix with the given rotation. Unreadable bytes
     * give an IOException instead of a null bitmap.
     */
    static Pix decode(byte[] jpeg, int rot) throws IOException {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opt);
        if (b == null) throw new IOException("the photo could not be read");
        int rw = b.getWidth(), rh = b.getHeight();
        // One int per pixel; the bitmap is recycled straight after the copy so the pixels are not
        // held twice.
        int[] raw = new int[rw * rh];
        b.getPixels(raw, 0, rw, 0, 0, rw, rh);
        b.recycle();
        // The rotation is handed on to Pix rather than applied to the pixels here.
        return new Pix(raw, rw, rh, rot);
    }

    /**
     * The live preview quad is used as a hint only when photo and preview have
     * the same aspect (3% tolerance); it is then scaled to full-image
     * coordinates.
     */
    private static double[] hintFor(Pix s, double[] liveQuad,
                                    int viewW, int viewH) {
        // No live quad or no usable view size: the pipeline searches without a hint.
        if (liveQuad == null || viewW <= 0 || viewH <= 0) return null;
        double photoAspect = (double) s.w() / s.h();
        double viewAspect = (double) viewW / viewH;
        // Example: a 4000 x 3000 photo and a 1440 x 1080 view both have aspect 1.333, the ratio is
        // 1.0 and the quad is scaled by about 2.78 on each axis. A 1920 x 1080 view gives 0.75 and
        // no hint.
        return Math.abs(photoAspect / viewAspect - 1) < 0.03
                ? Geo.canonical(Warp.toFull(liveQuad,
                        (double) s.w() / viewW, (double) s.h() / viewH))
                : null;
    }

    /** Writes the map as JPEG and/or PDF, as the settings ask, under one shared
     *  name base, and fills the r fields. Shared by process and merge. On failure
     *  everything written so far is removed again. */
    private static void save(Context ctx, Bitmap result, Saved r) throws IOException {
        long now = System.currentTimeMillis();
        boolean wantJpg = Store.saveJpg(ctx);
        boolean wantPdf = Store.savePdf(ctx);
        ContentResolver cr = ctx.getContentResolver();
        String base;
        byte[] bytes;
        byte[] pdf;
        // Encode into memory first, so a failed compress leaves nothing on the disk.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1 << 20);
        if (!result.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, baos)) {
            throw new IOException("writing the JPEG failed");
        }
        bytes = baos.toByteArray();
        // Kept even when no JPEG is written; the PDF is built from these same bytes.
        r.jpeg = bytes;
        r.jpgSaved = wantJpg;
        // Built before anything is written, so a PDF failure here leaves nothing on the disk.
        pdf = wantPdf ? Pdf.fromJpeg(bytes, result.getWidth(), result.getHeight()) : null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // One name base serves both formats; the collision check asks both folders.
                base = fileName(now, r.bad,
                        n -> existsJpgQ(cr, n) || existsPdfQ(cr, pdfNameOf(n)));
                // The JPEG is written before the PDF, so a PDF failure also removes the published
                // JPEG through delete.
                if (wantJpg) {
                    r.name = base;
                    writeJpgQ(cr, base, bytes, r);
                }
                if (wantPdf) {
                    r.pdfName = pdfNameOf(base);
                    // Without a JPEG, the PDF gives the map its name.
                    if (!wantJpg) r.name = r.pdfName;
                    writePdfQ(cr, r.pdfName, pdf, r);
                }
            } else {
                // Before API 29: write into the public folders directly.
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), FOLDER);
                File pdfDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS), FOLDER);
                if (wantJpg && !dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("cannot make the folder " + dir);
                if (wantPdf && !pdfDir.isDirectory() && !pdfDir.mkdirs())
                    throw new IOException("cannot make the folder " + pdfDir);
                base = fileName(now, r.bad,
                        n -> new File(dir, n).exists() || new File(pdfDir, pdfNameOf(n)).exists());
                if (wantJpg) {
                    r.name = base;
                    File f = new File(dir, base);
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        out.write(bytes);
                    }
                    // Set only after the write succeeded.
                    r.file = f;
                    ContentValues v = new ContentValues();
                    v.put(MediaStore.MediaColumns.DISPLAY_NAME, base);
                    v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
                    r.uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                    MediaScannerConnection.scanFile(ctx, new String[]{f.getAbsolutePath()},
                            new String[]{"image/jpeg"}, null);
                }
                if (wantPdf) {
                    r.pdfName = pdfNameOf(base);
                    if (!wantJpg) r.name = r.pdfName;
                    File f = new File(pdfDir, r.pdfName);
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        out.write(pdf);
                    }
                    r.pdfFile = f;
                    MediaScannerConnection.scanFile(ctx, new String[]{f.getAbsolutePath()},
                            new String[]{"application/pdf"}, null);
                    ContentValues v = new ContentValues();
                    v.put(MediaStore.MediaColumns.DISPLAY_NAME, r.pdfName);
                    v.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                    v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
                    // Registered after the scan is started, unlike the JPEG above, which is
                    // registered first.
                    r.pdfUri = cr.insert(MediaStore.Files.getContentUri("external"), v);
                }
            }
        } catch (IOException | RuntimeException e) {
            // No half-saved map: remove whatever was already written.
            delete(ctx, r);
            // Rethrown unchanged; callers see the original IOException or RuntimeException.
            throw e;
        }
    }

    /** API 29+: inserts a pending JPEG record into Pictures/DalvoRix,
     *  writes it and publishes it. A failed write removes the record again. */
    private static void writeJpgQ(ContentResolver cr, String name, byte[] bytes, Saved r)
            throws IOException {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + FOLDER);
        // Pending, so other apps do not see the file until the bytes are complete.
        v.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri u = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        if (u == null) throw new IOException("MediaStore refused the new file");
        try (OutputStream out = cr.openOutputStream(u)) {
            if (out == null) throw new IOException("writing the JPEG failed");
            out.write(bytes);
        } catch (IOException | RuntimeException e) {
            cr.delete(u, null, null);
            throw e;
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        cr.update(u, done, null, null);
        // Set only after publishing; a failed write has already deleted its own record above.
        r.uri = u;
    }

    /** API 29+: PDF into Documents/DalvoRix, written as a pending record
     *  and then published. */
    private static void writePdfQ(ContentResolver cr, String name, byte[] bytes, Saved r)
            throws IOException {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/" + FOLDER);
        // Pending as well; unlike writeJpgQ, cleanup on failure is left to save.
        v.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri u = cr.insert(MediaStore.Files.getContentUri("external"), v);
        if (u == null) throw new IOException("MediaStore refused the new file");
        // Set before writing, so a failed write leaves the pending record in r and the catch in
        // save removes it.
        r.pdfUri = u;
        try (OutputStream out = cr.openOutputStream(u)) {
            if (out == null) throw new IOException("writing the PDF failed");
            out.write(bytes);
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        cr.update(u, done, null, null);
    }
}
