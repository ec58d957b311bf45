/*
 * Presents the pages of an opened PDF as a page source that the layout can size and draw. Sizes
 * come from the page's boxes, using a fixed chain of fallbacks, and are scaled by 1.3333334, so a
 * box 612 units wide reports about 816. Drawing needs both a PdfGraphics2D target and a PdfWriter:
 * the page is imported through the writer and placed as a template, with the requested box mapped
 * onto the target rectangle.
 */
package com.dallator.pdfreactor.imaging;

import com.dallator.lowagie.text.Rectangle;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfImportedPage;
import com.dallator.lowagie.text.pdf.PdfReader;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.pdfreactor.annotation.PdfUtil;
import com.dallator.util.FloatUtils;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.image.AbstractPageSource;
import com.dallator.xml.core.view.css.image.ImageOrientation;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public class PdfPageImportView extends AbstractPageSource {
  private final PdfReader pdfReader;
  private final PdfWriter pdfWriter;
  private final ViewRoot context;
  private final String imageName;

  public PdfPageImportView(PdfReader pdfReader, PdfWriter pdfWriter, ViewRoot context, String imageName) {
    this.pdfReader = pdfReader;
    this.pdfWriter = pdfWriter;
    this.context = context;
    this.imageName = imageName;
  }

  @Override
  public int getPageCount() {
    return pdfReader.getNumberOfPages();
  }

  @Override
  public float getPageWidth(int page, String boxType) {
    Rectangle boxSize = getPageBox(clampPage(page), boxType);
    return boxSize.getWidth() * 1.3333334F;
  }

  @Override
  public float getPageHeight(int page, String boxType) {
    Rectangle boxSize = getPageBox(clampPage(page), boxType);
    return boxSize.getHeight() * 1.3333334F;
  }

  @Override
  public ImageOrientation getPageOrientation(int page) {
    return ImageOrientation.fromRotationCode(pdfReader.getPageRotation(clampPage(page)));
  }

  @Override
  public void paintPage(int page, Graphics2D targetGraphics, float posX, float posY, float width, float height, String boxType) {
    // Only PdfGraphics2D targets can take an imported PDF page; any other graphics draws
    // nothing.
    if (!(targetGraphics instanceof PdfGraphics2D)) {
      return;
    }

    try {
      // The page number goes through clampPage here as in the other accessors, so the reader, the
      // writer and getPageBox all see the same index.
      page = clampPage(page);

      PdfContentByte cb = ((PdfGraphics2D) targetGraphics).getContentByte();
      PdfImportedPage importedPage = getImportedPage(page);

      if (importedPage != null) {
        Rectangle boxSize = getPageBox(page, boxType);
        AffineTransform transform = null;

        String normalizedBox = normalizeBoxType(boxType);
        // For any box other than the media box, the content is shifted by the gap between the two
        // boxes' corners: media left minus box left across, and box bottom minus media bottom up.
        // The 1.3333334 factors cancel, leaving offset × width / box width. For example, a crop
        // box 10 units right of the media box, 500 wide and drawn 250 wide, shifts by -5.
        if (!normalizedBox.equals("media")) {
          // adjust offset
          float mediaBoxLeftOffset = -boxSize.getLeft();
          float mediaBoxBottomOffset = boxSize.getBottom();
          Rectangle mediaBox = getPageBox(page, "media");
          mediaBoxLeftOffset += mediaBox.getLeft();
          mediaBoxBottomOffset += -mediaBox.getBottom();
          if (!FloatUtils.isApproximatelyEqual(mediaBoxLeftOffset, 0.0f) ||
              !FloatUtils.isApproximatelyEqual(mediaBoxBottomOffset, 0.0f)) {
            // The transform is saved only when a shift is applied, and it is put back once the
            // template has been added.
            transform = targetGraphics.getTransform();
            // scale the offset relative to the selected box onto the target size
            targetGraphics.translate(mediaBoxLeftOffset * 1.3333334F * width / (boxSize.getWidth() * 1.3333334F),
                mediaBoxBottomOffset * 1.3333334F * height / (boxSize.getHeight() * 1.3333334F));
          }
        }

        float destWidth = boxSize.getWidth();
        float destHeight = boxSize.getHeight();
        // Dividing the first two matrix entries by the box width and the next two by its height
        // makes the matrix, computed for width × height, apply per unit of the imported page.
        double[] pageMatrix = PdfUtil.computePageMatrix(targetGraphics, cb, posX, posY, width, height);
        // Line cap and fill colour are reset to 0 and black, so the template starts from those
        // settings and not from whatever the content stream last used.
        prepareContent(cb);
        cb.addTemplate(importedPage, (float) (pageMatrix[0] / destWidth), (float) (pageMatrix[1] / destWidth),
            (float) (pageMatrix[2] / destHeight), (float) (pageMatrix[3] / destHeight), (float) pageMatrix[4], (float) pageMatrix[5]);
        if (transform != null) {
          targetGraphics.setTransform(transform);
        }
      }
    } catch (Exception e) {
      // Walks the cause chain and records the first PdfXConformanceException as the view's
      // terminating exception. Any other failure is dropped, and the page is not drawn.
      Throwable ex = e;
      while (ex != null) {
        if (ex instanceof PdfXConformanceException) {
          context.setTerminatingException(new PDFreactorPDFConformanceException("could not add image \"" + imageName + "\" due to conformance violation", ex));
          break;
        }
        ex = ex.getCause();
      }
    }
  }

  /**
   * Returns null when there is no writer, which makes paintPage draw nothing and makes getPageBox
   * skip its imported-page fallback.
   */
  private PdfImportedPage getImportedPage(int page) {
    PdfImportedPage importedPage = null;
    if (pdfWriter != null) {
      importedPage = pdfWriter.getImportedPage(pdfReader, page);
    }

    return importedPage;
  }

  /**
   * Tries the requested box, then media, bleed, trim, crop and art, then the imported page's own
   * width and height, and last a 12×12 rectangle, so it never returns null.
   */
  private Rectangle getPageBox(int page, String boxType) {
    Rectangle boxSize = pdfReader.getBoxSize(page, normalizeBoxType(boxType));
    if (boxSize != null) {
      return boxSize;
    } else {
      boxSize = pdfReader.getBoxSize(page, "media");
      if (boxSize != null) {
        return boxSize;
      } else {
        boxSize = pdfReader.getBoxSize(page, "bleed");
        if (boxSize != null) {
          return boxSize;
        } else {
          boxSize = pdfReader.getBoxSize(page, "trim");
          if (boxSize != null) {
            return boxSize;
          } else {
            boxSize = pdfReader.getBoxSize(page, "crop");
            if (boxSize != null) {
              return boxSize;
            } else {
              boxSize = pdfReader.getBoxSize(page, "art");
              if (boxSize != null) {
                return boxSize;
              } else {
                PdfImportedPage importedPage = getImportedPage(page);
                if (importedPage != null) {
                  return new Rectangle(0, 0, importedPage.getWidth(), importedPage.getHeight());
                } else {
                  return new Rectangle(0, 0, 12, 12);
                }
              }
            }
          }
        }
      }
    }
  }

  private void prepareContent(PdfContentByte content) {
    content.setLineCap(0);
    content.setColorFill(context.getColorConverter().parseColor("black"));
  }
}
