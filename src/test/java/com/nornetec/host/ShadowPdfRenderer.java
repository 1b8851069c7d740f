/*
 * Replaces PdfRenderer for host tests with a shadow that reads the whole input file once at
 * construction. A pattern finds each page object and records its MediaBox width and height.
 * Opening a page builds a real Page object whose shadow takes its size from the renderer's shadow
 * by index. Rendering fills the bitmap white, and close and finalize release nothing because no
 * native handle is created.
 */
package com.nornetec.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host stand-in (Robolectric has no native PDF renderer): PdfRenderer reads the page objects and
 * their MediaBox sizes from the file; rendering a page paints it white, as a blank page renders.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  /**
   * Matches "/Type /Page" but not "/Pages", then the nearest "/MediaBox [0 0 W H" with no '>'
   * between; "/Type /Page /Parent 2 0 R /MediaBox [0 0 300 400]" gives width 300 and height 400.
   */
  private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)[^>]*?/MediaBox\\s*\\[\\s*0\\s+0\\s+(\\d+)\\s+(\\d+)");
  @RealObject private PdfRenderer realObject;
  /**
   * One {width, height} pair per page in file order, read by ShadowPage by index.
   */
  final List<int[]> pageSizes = new ArrayList<>();

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Reads the descriptor to its end into memory, 4096 bytes per read.
    InputStream in = new FileInputStream(input.getFileDescriptor());
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1; ) {
      bytes.write(buffer, 0, n);
    }
    // ISO-8859-1 maps each byte to one character, so the binary parts of a PDF decode without
    // error.
    Matcher page = PAGE.matcher(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1));
    while (page.find()) {
      pageSizes.add(new int[] {Integer.parseInt(page.group(1)), Integer.parseInt(page.group(2))});
    }
    if (pageSizes.isEmpty()) {
      // Input with no matching page object is refused, as a file that is no PDF would be.
      throw new IOException("not a PDF with pages");
    }
  }

  @Implementation
  protected int getPageCount() {
    return pageSizes.size();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    // Builds the Page through its (renderer, index) constructor, so ShadowPage's constructor runs
    // and looks the size up by that index.
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, realObject), ClassParameter.from(int.class, index));
  }

  /**
   * No native resources are held, so closing does nothing.
   */
  @Implementation
  protected void close() {}

  @Implementation
  protected void finalize() {}

  /** A page of the stand-in renderer. */
  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    /**
     * The pair held in the renderer's list for this page's index.
     */
    int[] size;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      // Shadow.extract gives the shadow of the owning renderer, whose list holds the sizes.
      ShadowPdfRenderer shadowRenderer = Shadow.extract(renderer);
      // An index outside the list throws from get here.
      size = shadowRenderer.pageSizes.get(index);
    }

    @Implementation
    protected int getWidth() {
      return size[0];
    }

    @Implementation
    protected int getHeight() {
      return size[1];
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
      // Clip, transform and render mode are ignored, and the whole bitmap is filled white.
      destination.eraseColor(Color.WHITE);
    }

    @Implementation
    protected void close() {}

    @Implementation
    protected void finalize() {}
  }
}
