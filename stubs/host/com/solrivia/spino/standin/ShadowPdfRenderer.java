/*
 * Stand-in for Android's PdfRenderer (a native PDF engine Robolectric lacks): the page count and the
 * first page size (MediaBox, in points) are read from the file's text; pages render blank. A file
 * that is no PDF, or has no pages, is refused as the real renderer refuses it.
 */
package com.solrivia.spino.standin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Imitates PdfRenderer by reading the file as text: pages are counted from "/Type /Page" entries
 * and the first MediaBox sizes every page, where the real renderer sizes each page on its own.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer real;
  private ParcelFileDescriptor input;
  private int pages, width = 612, height = 792;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    this.input = input;
    String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
    if (!text.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
    pages = (int) Pattern.compile("/Type\\s*/Page(?![s\\w])").matcher(text).results().count();
    if (pages == 0) throw new IOException("file not in PDF format or corrupted");
    Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]").matcher(text);
    if (box.find()) {
      width = (int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1)));
      height = (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)));
    }
  }

  @Implementation
  protected int getPageCount() { return pages; }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    if (index < 0 || index >= pages) throw new IllegalArgumentException("Invalid page index");
    PdfRenderer.Page page = Shadow.newInstance(PdfRenderer.Page.class,
      new Class<?>[] {PdfRenderer.class, int.class}, new Object[] {real, index});
    ShadowPage shadow = Shadow.extract(page);
    shadow.width = width;
    shadow.height = height;
    return page;
  }

  @Implementation
  protected void close() throws IOException { input.close(); }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    int width, height;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {}

    @Implementation
    protected int getWidth() { return width; }

    @Implementation
    protected int getHeight() { return height; }

    /**
     * Draws nothing, leaving the bitmap unchanged, whereas the real method renders the page into
     * it.
     */
    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {}

    @Implementation
    protected void close() {}
  }

}
