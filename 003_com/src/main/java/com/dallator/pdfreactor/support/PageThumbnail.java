/*
 * Paint group painter that, when the foreground of a page box is painted onto PDF graphics,
 * renders that page to a small PNG and sets it as the PDF writer's thumbnail. Background painting
 * does nothing and no bookmarks are produced. The page's margin box is scaled to fit within 106 by
 * 106 pixels, keeping its aspect ratio.
 */
package com.dallator.pdfreactor.support;

import com.dallator.lowagie.text.BadElementException;
import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.Image;
import com.dallator.lowagie.text.pdf.PdfException;
import com.dallator.lowagie.text.pdf.PdfGraphics2D;
import com.dallator.util.awt.AwtUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.paint.PaintGroupPainter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class PageThumbnail implements PaintGroupPainter {

  /**
   * Fraction of the page size used only when neither bound is at least 1.
   */
  public static final float THUMBNAIL_SCALE = 0.1f;

  private static final int MODE_FRACTION = 0;
  private static final int MODE_FIT_WIDTH = 1;
  private static final int MODE_FIT_HEIGHT = 2;

  public PageThumbnail() {
  }

  //-------------------------- duties ------------------------------------------------

  @Override
  public BookmarkMode getBookmarkMode() {
    return BookmarkMode.NONE;
  }

  @Override
  public void paintBackground(BlockBox box, Graphics2D g) {
  }

  @Override
  public void paintForeground(BlockBox box, Graphics2D g) {
    // Other boxes, and graphics that are not PdfGraphics2D, get no thumbnail. A failure while
    // setting the thumbnail does not stop page painting.
    if (box.isPageBox()) {
      if (g instanceof PdfGraphics2D) {
        PdfGraphics2D pdfGraphics = (PdfGraphics2D)g;
        try {
          pdfGraphics.getContent().getPdfWriter().setThumbnail(createThumbnailImage((PageBox)box));
        } catch (PdfException pdfException) {
        } catch (DocumentException documentException) {
        }
      }
    }
  }

  /**
   * A bound below 1 counts as unset. When both bounds are set, the tighter side wins: for a 595 by
   * 842 page and bounds of 106 by 106, 1 > 0.707 selects fit height, giving a height of 106 and a
   * width of round(595 * 106 / 842) = 75.
   */
  private BufferedImage renderThumbnail(PageBox box, float maxWidth, float maxHeight) {
    float pageWidth = box.getMarginBoxWidth();
    float pageHeight = box.getMarginBoxHeight();
    int scaleMode;
    if (maxWidth < 1 && maxHeight < 1) {
      scaleMode = MODE_FRACTION;
    } else if (maxWidth < 1) {
      scaleMode = MODE_FIT_HEIGHT;
    } else if (maxHeight < 1) {
      scaleMode = MODE_FIT_WIDTH;
    } else {
      if (maxWidth / maxHeight > pageWidth / pageHeight) {
        scaleMode = MODE_FIT_HEIGHT;
      } else {
        scaleMode = MODE_FIT_WIDTH;
      }
    }

    // Perform image calculations
    int imageWidth, imageHeight;
    switch (scaleMode) {
      case MODE_FRACTION:
        imageWidth = Math.round(pageWidth * THUMBNAIL_SCALE);
        imageHeight = Math.round(pageHeight * THUMBNAIL_SCALE);
        break;
      case MODE_FIT_WIDTH:
        imageWidth = Math.round(maxWidth);
        imageHeight = Math.round(pageHeight * maxWidth / pageWidth);
        break;
      case MODE_FIT_HEIGHT:
        imageHeight = Math.round(maxHeight);
        imageWidth = Math.round(pageWidth * maxHeight / pageHeight);
        break;
      default:
        throw new UnsupportedOperationException("Unsupported scale mode " + scaleMode);
    }

    // Create buffered image
    BufferedImage imageBuffer = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = imageBuffer.createGraphics();

    // Apply quality hints
    AwtUtils.applyDefaultQualityHints(graphics);

    // Clear buffer
    graphics.setBackground(Color.WHITE);
    graphics.clearRect(0, 0, imageBuffer.getWidth(), imageBuffer.getHeight());
    graphics.setClip(0, 0, imageBuffer.getWidth(), imageBuffer.getHeight());

    // Scale painting as necessary
    if (imageWidth != pageWidth || imageHeight != pageHeight) {
      double scaleX = (double) imageWidth / pageWidth;
      double scaleY = (double) imageHeight / pageHeight;
      graphics.scale(scaleX, scaleY);
    }

    // Remove margin box offset
    graphics.translate(-box.getMarginBoxX(), -box.getMarginBoxY());

    // Paint the thumbnail
    box.getViewRoot().getTreePainter().paintPage(box.getIndex(), graphics);

    // Clean up
    graphics.dispose();

    return imageBuffer;
  }

  private Image createThumbnailImage(PageBox box) {
    // Both bounds are 106, so the longer page side becomes 106 pixels.
    BufferedImage renderedThumbnail = renderThumbnail(box, 106, 106);
    Image pdfImage = null;
    ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
    try {
      // The rendered image is encoded as PNG and wrapped as a PDF image. If encoding or wrapping
      // fails, null is returned.
      ImageIO.write(renderedThumbnail, "png", pngOut);
      pdfImage = Image.getInstance(pngOut.toByteArray());
    } catch (IOException e) {
    } catch (BadElementException e) {
    }

    return pdfImage;
  }
}
