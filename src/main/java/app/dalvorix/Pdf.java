/*
 * Wraps one JPEG into a single-page PDF. fromJpeg scales the page so its longer side is 842
 * points, then writes the catalog, pages, page, image and content objects in that order. While
 * writing, it records each object's byte offset in at[], then emits the cross-reference table and
 * trailer that point back at those offsets. The JPEG bytes go into the image stream unchanged and
 * are decoded by the viewer through DCTDecode.
 */
package app.dalvorix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Single-page PDF wrapper: keeps the original JPEG bytes (DCT filter) at a fixed longest side. */
final class Pdf {

    private Pdf() {}

    /** Longest page side in PDF points (A4 height). */
    static final double LONG_SIDE_PT = 842.0;

    static byte[] fromJpeg(byte[] jpeg, int w, int h) throws IOException {
        if (jpeg == null || jpeg.length < 4 || w < 1 || h < 1) throw new IOException("no picture for the PDF");
        // Example: a 3000x4000 picture gives k = 842/4000 = 0.2105, so the page is 631.50 x 842.00
        // points.
        double k = LONG_SIDE_PT / Math.max(w, h);
        String pw = num(w * k), ph = num(h * k);
        ByteArrayOutputStream o = new ByteArrayOutputStream(jpeg.length + 1024);
        // Slot 0 is unused; at[i] holds the byte offset of object i and is read later for the xref
        // entries.
        int[] at = new int[6];
        put(o, "%PDF-1.4\n%âãÏÓ\n");
        at[1] = o.size(); put(o, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        at[2] = o.size(); put(o, "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n");
        at[3] = o.size(); put(o, "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pw + " " + ph
                + "] /Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >>\nendobj\n");
        at[4] = o.size(); put(o, "4 0 obj\n<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length + " >>\nstream\n");
        o.write(jpeg, 0, jpeg.length);
        put(o, "\nendstream\nendobj\n");
        String page = "q " + pw + " 0 0 " + ph + " 0 0 cm /Im0 Do Q\n";
        // page.length() equals its byte count because the content string is ASCII.
        at[5] = o.size(); put(o, "5 0 obj\n<< /Length " + page.length() + " >>\nstream\n" + page + "endstream\nendobj\n");
        int xref = o.size();
        StringBuilder x = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        // Each xref entry must be exactly 20 bytes: a ten-digit offset, the generation, the type,
        // then a space and a newline.
        for (int i = 1; i <= 5; i++) x.append(String.format(Locale.US, "%010d 00000 n \n", at[i]));
        x.append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        put(o, x.toString());
        return o.toByteArray();
    }

    private static String num(double v) { return String.format(Locale.US, "%.2f", v); }

    private static void put(ByteArrayOutputStream o, String s) throws IOException {
        // ISO-8859-1 writes each char as one byte, so the header's high characters stay single
        // bytes and o.size() offsets match the bytes written.
        o.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
