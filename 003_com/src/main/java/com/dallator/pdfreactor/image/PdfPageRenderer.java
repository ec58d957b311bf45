/*
 * Exposes the pages of a PDF that has already been read as an image source, and paints a chosen
 * page into PDF output as an imported page template. Size queries read a named page box in points
 * and convert it to CSS pixels. paintPage imports the page through the writer, shifts it when a
 * box other than the media box is requested, and scales it from box size to the target rectangle.
 * When the interactive hint is set, it carries the page's external URI links along through
 * LinkImporter with the same matrix. Painting does nothing for non-PDF graphics, and errors are
 * dropped unless a PDF/X conformance exception caused them.
 */
package com.dallator.pdfreactor.image;

import com.dallator.lowagie.text.Rectangle;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfImportedPage;
import com.dallator.lowagie.text.pdf.PdfReader;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.pdfreactor.annotation.PdfPaintUtils;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.color.SpotColor2;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.image.AbstractPageSource;
import com.dallator.xml.core.view.image.ImageOrientation;
import com.dallator.xml.core.view.image.ImageRenderingHints;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public class PdfPageRenderer extends AbstractPageSource {

   private final PdfReader reader;
   private final PdfWriter writer;
   private final ViewRoot view;
   private final String sourceName;

   public PdfPageRenderer(PdfReader reader, PdfWriter writer, ViewRoot view, String sourceName) {
      this.reader = reader;
      this.writer = writer;
      this.view = view;
      this.sourceName = sourceName;
   }

   @Override
   public int getPageCount() {
      return reader.getNumberOfPages();
   }

   // box sizes are in points, the result in pixels (96 / 72)
   @Override
   public float getPageWidth(int pageIndex, final String boxName) {
      pageIndex = clampPage(pageIndex);
      // For example, a 595 pt wide page yields about 793.3 px.
      return getBox(pageIndex, boxName).getWidth() * 1.3333334F;
   }

   @Override
   public float getPageHeight(int pageIndex, final String boxName) {
      pageIndex = clampPage(pageIndex);
      return getBox(pageIndex, boxName).getHeight() * 1.3333334F;
   }

   @Override
   public ImageOrientation getPageTransform(int pageIndex) {
      pageIndex = clampPage(pageIndex);
      // The page's rotation in degrees is turned into the orientation applied when the page is
      // drawn.
      return ImageOrientation.fromOrientation(reader.getPageRotation(pageIndex));
   }

   @Override
   public void paintPage(int pageIndex, Graphics2D graphics, float x, float y, float width, float height, String boxName) {
      if (graphics instanceof PdfGraphics2D) {
         try {
            pageIndex = clampPage(pageIndex);
            PdfGraphics2D pdfGraphics2D = (PdfGraphics2D)graphics;
            PdfContentByte contentByte = pdfGraphics2D.getContentByte();
            // Without a writer no page can be imported, so nothing is drawn.
            PdfImportedPage page = getImportedPage(pageIndex);
            if(page != null) {
               Rectangle cropBox = getBox(pageIndex, boxName);
               AffineTransform oldTransform = null;
               if(!normalizeBoxName(boxName).equals("media")) {
                  // box other than the media box: shift the page so that the box starts at the origin
                  float cropLeft = -cropBox.getLeft();
                  float cropBottom = cropBox.getBottom();
                  Rectangle media = getBox(pageIndex, "media");
                  // Example: a crop box at left 30, bottom 20 on a media box at 0, 0 gives
                  // mediaLeft = -30 and mediaBottom = 20.
                  float mediaLeft = cropLeft + media.getLeft();
                  float mediaBottom = cropBottom + -media.getBottom();
                  // Offsets within float tolerance skip the shift and leave oldTransform null, so
                  // no restore happens later.
                  if(!FloatTolerance.isEqual(mediaLeft, 0) || !FloatTolerance.isEqual(mediaBottom, 0)) {
                     oldTransform = graphics.getTransform();
                     // The point offset is scaled by target size over box size, since the pixel
                     // factors cancel; a -30 pt offset with a 500 pt box drawn 250 wide translates
                     // by -15.
                     graphics.translate(mediaLeft * 1.3333334F * width / (cropBox.getWidth() * 1.3333334F),
                                        mediaBottom * 1.3333334F * height / (cropBox.getHeight() * 1.3333334F));
                  }
               }
               float cropWidth = cropBox.getWidth();
               float cropHeight = cropBox.getHeight();
               // The matrix is computed after the translation so that it includes the box offset.
               double[] matrix = PdfPaintUtils.computeMatrix(graphics, contentByte, x, y, width, height);
               // An imported page inherits the current graphics state, so this sets black fill and
               // butt line caps, the PDF defaults, instead of whatever was last set.
               setBlackFill(contentByte);
               // Scale and shear are divided by the box size in points, so the selected box fills
               // the target rectangle; the same values position the imported links.
               float mappedM00 = (float)(matrix[0] / cropWidth);
               float mappedM10 = (float)(matrix[1] / cropWidth);
               float mappedM01 = (float)(matrix[2] / cropHeight);
               float mappedM11 = (float)(matrix[3] / cropHeight);
               float mappedTx = (float)matrix[4];
               float mappedTy = (float)matrix[5];
               contentByte.addTemplate(page,
                                       mappedM00, mappedM10,
                                       mappedM01, mappedM11,
                                       mappedTx, mappedTy);
               if(oldTransform != null) {
                  // The transform is restored only after the matrix has been taken, so the shift
                  // affects this page alone.
                  graphics.setTransform(oldTransform);
               }
               // Links get the same mapped matrix as the page, so their rectangles line up with
               // the drawn content.
               if(ImageRenderingHints.isInteractiveHint(graphics)) {
                  LinkImporter.importLinks(reader, writer, pageIndex,
                                           mappedM00, mappedM10, mappedM01, mappedM11,
                                           mappedTx, mappedTy, view.getLog());
               }
            }
         } catch(Exception e) {
            Throwable toThrow = e;
            // Searches the whole cause chain; exceptions without a conformance cause are dropped.
            while(toThrow != null && !(toThrow instanceof PdfXConformanceException)) {
               toThrow = toThrow.getCause();
            }
            if(toThrow != null) {
               // A conformance violation terminates the render rather than being merely recorded.
               view.setTerminatingException(new PDFreactorPDFConformanceException("could not add image \"" + sourceName + "\" due to conformance violation: " + toThrow.getMessage()));
            }
         }
      }
   }

   private PdfImportedPage getImportedPage(int pageIndex) {
      if(writer == null) {
         return null;
      }
      return writer.getImportedPage(reader, pageIndex);
   }

   /**
    * Tries the requested box, then media, bleed, trim, crop and art boxes, then the imported
    * page's size, and finally a 12 by 12 point square, so the result is never null.
    */
   private Rectangle getBox(int pageIndex, String boxName) {
      Rectangle box = reader.getBoxSize(pageIndex, normalizeBoxName(boxName));
      if(box != null) {
         return box;
      }
      box = reader.getBoxSize(pageIndex, "media");
      if(box != null) {
         return box;
      }
      box = reader.getBoxSize(pageIndex, "bleed");
      if(box != null) {
         return box;
      }
      box = reader.getBoxSize(pageIndex, "trim");
      if(box != null) {
         return box;
      }
      box = reader.getBoxSize(pageIndex, "crop");
      if(box != null) {
         return box;
      }
      box = reader.getBoxSize(pageIndex, "art");
      if(box != null) {
         return box;
      }
      PdfImportedPage page = getImportedPage(pageIndex);
      if(page != null) {
         return new Rectangle(0, 0, page.getWidth(), page.getHeight());
      }
      return new Rectangle(0, 0, 12, 12);
   }

   private void setBlackFill(PdfContentByte contentByte) {
      contentByte.setLineCap(0);
      // Black is resolved through the color context so that the fill goes through its color
      // converter.
      SpotColor2 black = view.getColorContext().getColorFactory().parseString("black");
      contentByte.setColorFill(view.getColorContext().getColorConverter().cachedColor(black));
   }
}
