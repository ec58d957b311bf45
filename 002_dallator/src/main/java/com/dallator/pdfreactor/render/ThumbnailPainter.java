/*
 * Paints nothing itself. When asked for the foreground of a page box on a PDF graphics, it paints
 * that page again into a small bitmap, encodes it as PNG and sets it as thumbnail on the PDF
 * writer. createThumbnailImage picks the size: it fits the page into a requested box keeping its
 * aspect ratio, or scales it by THUMBNAIL_SCALE when no size is given. Encoding and PDF errors are
 * swallowed, so page painting always goes on.
 */
package com.dallator.pdfreactor.render;

import com.dallator.lowagie.text.BadElementException;
import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.Image;
import com.dallator.lowagie.text.pdf.PdfException;
import com.dallator.lowagie.text.pdf.PdfGraphics2D;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.paint.BoxPainter2;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * ThumbnailPainter is a BoxPainter2 that sets a thumbnail image of each page box on the PDF writer.
 */
public class ThumbnailPainter implements BoxPainter2 {

  /**
   * Default thumbnail scale.
   */
  public static final float THUMBNAIL_SCALE = 0.1f;

  /**
   * Scale modes chosen in createThumbnailImage.
   */
  private static final int SIZE_DEFAULT = 0;
  private static final int FIT_WIDTH = 1;
  private static final int FIT_HEIGHT = 2;

  /*
   * (non-Javadoc)
   * 
   * @see com.dallator.xml.core.view.css.paint.BoxPainter2#getBookmarkMode()
   */
  @Override
  public BookmarkMode getBookmarkMode() {
    return BookmarkMode.NONE;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.dallator.xml.core.view.css.paint.BoxPainter2#paintBackground(com.dallator.xml.core.view.css.BoxView, java.awt.Graphics2D)
   */
  @Override
  public void paintBackground(final BoxView x, final Graphics2D y) {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.dallator.xml.core.view.css.paint.BoxPainter2#paintForeground(com.dallator.xml.core.view.css.BoxView, java.awt.Graphics2D)
   */
  @Override
  public void paintForeground(final BoxView pageRepresentation, final Graphics2D targetGraphics) {

    // Only page boxes painted onto a PdfGraphics2D get a thumbnail; other targets such as image
    // output are left untouched.
    if (pageRepresentation.isPageBox()) {
      if (targetGraphics instanceof PdfGraphics2D) {
        try {
          ((PdfGraphics2D) targetGraphics).getContent().getPdfWriter().setThumbnail(toPdfImage((PageBox) pageRepresentation));
        } catch (PdfException ex) {
        } catch (DocumentException e) {
        }
      }
    }
  }

  /**
   * A width or height below 1 counts as unset. A box wider than the page's aspect fits the height,
   * otherwise the width. For example, a 106x106 box and a 595x842 page give ratio 1 > 0.707, so
   * the height is 106 and the width is round(595 * 106 / 842) = 75.
   */
  private BufferedImage createThumbnailImage(final PageBox pageRepresentation, final int width, final int height) {
    final int actualPageWidth = pageRepresentation.getWidth();
    final int actualPageHeight = pageRepresentation.getHeight();
    final int actualThumbnailWidth;
    final int actualThumbnailHeight;

    int scaleMode = SIZE_DEFAULT;
    if (width < 1 && height < 1) {
      scaleMode = SIZE_DEFAULT;
    } else if (width < 1) {
      scaleMode = FIT_HEIGHT;
    } else if (height < 1) {
      scaleMode = FIT_WIDTH;
    } else if (((float) width) / height > ((float) actualPageWidth) / actualPageHeight) {
      scaleMode = FIT_HEIGHT;
    } else {
      scaleMode = FIT_WIDTH;
    }

    switch (scaleMode) {
    case SIZE_DEFAULT:
      actualThumbnailWidth = (Math.round(actualPageWidth * THUMBNAIL_SCALE));
      actualThumbnailHeight = (Math.round(actualPageHeight * THUMBNAIL_SCALE));
      break;
    case FIT_WIDTH:
      actualThumbnailWidth = width;
      actualThumbnailHeight = Math.round((float) (actualPageHeight * width) / actualPageWidth);
      break;
    default:
      actualThumbnailHeight = height;
      actualThumbnailWidth = Math.round((float) (actualPageWidth * height) / actualPageHeight);
      break;
    }

    // The image is at least one pixel each way, so a tiny page still yields a valid image.
    final BufferedImage image = new BufferedImage(Math.max(1, actualThumbnailWidth), Math.max(1, actualThumbnailHeight), BufferedImage.TYPE_INT_RGB);
    final Graphics2D graphics = image.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    graphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    graphics.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
    graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
    graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    graphics.setBackground(Color.WHITE);
    graphics.clearRect(0, 0, image.getWidth(), image.getHeight());
    graphics.setClip(0, 0, image.getWidth(), image.getHeight());
    // Scaling is skipped when the thumbnail is exactly page size.
    if (actualThumbnailWidth != actualPageWidth || actualThumbnailHeight != actualPageHeight) {
      double scaleX = actualThumbnailWidth / (double) actualPageWidth;
      double scaleY = actualThumbnailHeight / (double) actualPageHeight;
      graphics.scale(scaleX, scaleY);
    }
    // Shifts the page's own position to the image origin.
    graphics.translate(-pageRepresentation.getX(), -pageRepresentation.getY());

    // Paints only this page's index through the view root's tree painter.
    pageRepresentation.getViewRoot().getTreePainter().paint(pageRepresentation.getIndex(), graphics);

    graphics.dispose();

    return image;
  }

  private Image toPdfImage(PageBox pageRepresentation) {
    // Thumbnails fit inside a 106-pixel square.
    BufferedImage image = createThumbnailImage(pageRepresentation, 106, 106);

    Image pdfImage = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Any encoding or image creation failure returns null instead of an image.
    try {
      ImageIO.write(image, "png", baos);
      pdfImage = Image.getInstance(baos.toByteArray());
    } catch (IOException e) {
      pdfImage = null;
    } catch (BadElementException e) {
      pdfImage = null;
    }

    return pdfImage;
  }
}
