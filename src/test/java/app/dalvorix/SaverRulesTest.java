/*
 * Checks the saving rules through Saver and Store, run under Robolectric so that MediaStore and
 * preferences exist. One test builds the expected file names from a fixed instant. Two tests run
 * Saver.process on a synthetic slanted sheet from ShotTest.photo. One test parses Pdf.fromJpeg
 * output as ISO-8859-1 text, so that byte offsets equal string indexes.
 */
package app.dalvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaverRulesTest {

    @Test
    public void fileNameSkipsNamesTakenWithOrWithoutTheBadLightSuffix() {
        // A fixed instant, so that the expected base comes from the same pattern and time as the
        // name under test.
        long t = 1_700_000_000_000L;
        String b = "Map_" + new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(new Date(t));
        Set<String> taken = new HashSet<>();
        // With nothing taken, the bad-light flag only appends "-Bad_light" to the plain base.
        assertEquals(b + "-Bad_light.jpg", Saver.fileName(t, true, taken::contains));
        taken.add(b + "-Bad_light.jpg");
        // The suffixed name alone blocks the plain base, so the next free name is the base with
        // counter 2.
        assertEquals(b + "_2.jpg", Saver.fileName(t, false, taken::contains));
        taken.add(b + "_2.jpg");
        // The counter comes before the suffix: "_2" is taken without the suffix, so the suffixed
        // name moves on to 3.
        assertEquals(b + "_3-Bad_light.jpg", Saver.fileName(t, true, taken::contains));
        // When the predicate reports every candidate as taken, the expected name ends in the
        // millisecond time instead of a counter.
        assertEquals(b + "_" + t + ".jpg", Saver.fileName(t, false, n -> true));
    }

    @Test
    public void aBaseTakenOnlyInTheOtherFormatsFolderIsNotReused() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        byte[] photo = ShotTest.photo(GeoTest.seen(0.45, 0.25, 0.08, 450, 1200, 1600, 1200));
        Set<String> bases = new HashSet<>();
        // JPG only, then PDF only, then JPG only: each takes a base the other folder holds.
        for (boolean jpg : new boolean[]{true, false, true}) {
            // Defaults are JPG on and PDF off, so the passes run JPG only, then PDF only (turning
            // JPG off turns PDF on), then JPG only again.
            if (jpg) Store.setSavePdf(ctx, false); else Store.setSaveJpg(ctx, false);
            // jpgName() is collected even in the PDF-only pass, because it is the shared base
            // name.
            bases.add(Saver.process(ctx, photo, 0, null, 0, 0).jpgName());
        }
        assertEquals(3, bases.size());
    }

    /**
     * A null cursor counts as zero rows, so a removed record reads 0.
     */
    private static int rows(ContentResolver cr, Uri u) {
        try (Cursor k = cr.query(u, null, null, null, null)) {
            return k == null ? 0 : k.getCount();
        }
    }

    @Test
    public void deleteRemovesTheJpgAndThePdfRecord() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // JPG stays on, so one process call writes both files.
        Store.setSavePdf(ctx, true);
        Saver.Saved s = Saver.process(ctx,
                ShotTest.photo(GeoTest.seen(0.45, 0.25, 0.08, 450, 1200, 1600, 1200)), 0, null, 0, 0);
        ContentResolver cr = ctx.getContentResolver();
        assertEquals(Saver.pdfNameOf(s.name), s.pdfName);
        assertEquals(1, rows(cr, s.uri));
        assertEquals(1, rows(cr, s.pdfUri));
        Saver.delete(ctx, s);
        assertEquals(0, rows(cr, s.uri));
        assertEquals(0, rows(cr, s.pdfUri));
    }

    @Test
    public void pdfXrefPointsAtEachObjectAndTheLongSideIs842() throws Exception {
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, (byte) 0xC3, 10, 0, (byte) 0xFF, (byte) 0xD9};
        Locale was = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);                  // decimal comma must not leak in
        String p;
        try {
            p = new String(Pdf.fromJpeg(jpeg, 3000, 4000), StandardCharsets.ISO_8859_1);
        } finally {
            // Restored even on failure, so that other tests keep their locale.
            Locale.setDefault(was);
        }
        // "startxref\n" is 10 characters long. The number between it and "\n%%EOF" is the byte
        // offset of the xref table.
        int xref = Integer.parseInt(p.substring(p.indexOf("startxref\n") + 10, p.indexOf("\n%%EOF")));
        // Six entries: the free object 0 and objects 1 to 5.
        assertTrue(p.startsWith("xref\n0 6\n", xref));
        for (int i = 1; i <= 5; i++) {
            // "xref\n0 6\n" takes 9 characters and each entry takes 20. Entry i starts at xref + 9
            // + 20i, and its first 10 digits are the object's offset.
            int at = xref + 9 + 20 * i;
            assertTrue(p.startsWith(i + " 0 obj\n", Integer.parseInt(p.substring(at, at + 10))));
        }
        // A 3000 x 4000 page puts 842 on the long side and 3000 / 4000 x 842 = 631.5 on the short
        // side, printed with a decimal point.
        assertTrue(p.contains("/MediaBox [0 0 631.50 842.00]"));
        assertTrue(p.contains("/Length 9 >>\nstream\n" + new String(jpeg, StandardCharsets.ISO_8859_1) + "\nendstream"));
        // Each triple is a length, a width and a height: a 3-byte JPEG, a zero width and a zero
        // height must each throw IOException.
        for (int[] bad : new int[][]{{3, 10, 10}, {9, 0, 10}, {9, 10, 0}}) {
            try {
                Pdf.fromJpeg(java.util.Arrays.copyOf(jpeg, bad[0]), bad[1], bad[2]);
                fail();
            } catch (IOException expected) {
            }
        }
    }
}
