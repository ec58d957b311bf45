package com.dallator.lowagie.text.pdf;

import com.dallator.lowagie.text.Document;
import com.dallator.lowagie.text.DocumentException;

import java.io.OutputStream;

/**
 * A PDF writer that puts a rotation, set for the page being built, into that page's dictionary
 * (/Rotate) when the page is written. The library writes /Rotate only from a rotated page size,
 * and turns the content back with it, so that the page would not show turned.
 */
public class RotatingPdfWriter extends PdfWriter {

  /** The rotation of the page being built, in degrees clockwise. */
  private int pageRotation;

  protected RotatingPdfWriter(PdfDocument document, OutputStream os) {
    super(document, os);
  }

  /**
   * Creates a writer for the document, as {@link PdfWriter#getInstance(Document, OutputStream)}.
   */
  public static RotatingPdfWriter getInstance(Document document, OutputStream os) throws DocumentException {
    PdfDocument pdf = new PdfDocument();
    document.addDocListener(pdf);
    RotatingPdfWriter writer = new RotatingPdfWriter(pdf, os);
    pdf.addWriter(writer);
    return writer;
  }

  /**
   * Sets the rotation of the page being built (after {@code newPage()}); 0 writes none.
   */
  public void setPageRotation(int degrees) {
    pageRotation = degrees;
  }

  @Override
  PdfIndirectReference add(PdfPage page, PdfContents contents) throws PdfException {
    if (pageRotation != 0) {
      page.put(PdfName.ROTATE, new PdfNumber(pageRotation));
    }
    return super.add(page, contents);
  }

}
