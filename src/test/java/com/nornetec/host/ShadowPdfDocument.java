package com.nornetec.host;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host stand-in (Robolectric has no native PDF writer): PdfDocument writes a real PDF with the
 * finished pages at their sizes. The host canvas keeps no drawn text runs, so the pages are blank.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  @RealObject private PdfDocument realObject;

  @Implementation
  protected long nativeCreateDocument() {
    return 1;
  }

  /** Each page draws on a new canvas of the host's own, which only the page's canvas owns and frees. */
  @Implementation
  protected static long nativeStartPage(long document, int width, int height, int left, int top,
      int right, int bottom) {
    return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
  }

  @Implementation
  protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
    List<PdfDocument.PageInfo> pages = realObject.getPages();
    StringBuilder kids = new StringBuilder();
    String[] objects = new String[3 + pages.size() * 2];
    objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
    objects[2] = "<< /Length 0 >>\nstream\n\nendstream";
    for (int i = 0; i < pages.size(); i++) {
      objects[3 + i] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pages.get(i).getPageWidth() + " "
          + pages.get(i).getPageHeight() + "] /Contents 3 0 R >>";
      kids.append(4 + i).append(" 0 R ");
    }
    objects[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>";
    int count = 3 + pages.size();
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    StringBuilder xref = new StringBuilder("xref\n0 " + (count + 1) + "\n0000000000 65535 f \n");
    write(pdf, "%PDF-1.4\n");
    for (int i = 0; i < count; i++) {
      xref.append(String.format("%010d 00000 n \n", pdf.size()));
      write(pdf, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
    }
    int xrefAt = pdf.size();
    write(pdf, xref + "trailer\n<< /Size " + (count + 1) + " /Root 1 0 R >>\nstartxref\n" + xrefAt + "\n%%EOF\n");
    pdf.writeTo(out);
    out.flush();
  }

  private static void write(ByteArrayOutputStream out, String s) {
    byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
    out.write(bytes, 0, bytes.length);
  }
}
