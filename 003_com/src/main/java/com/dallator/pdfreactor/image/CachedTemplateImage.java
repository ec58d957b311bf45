/*
 * Draws an SVG image into PDF output by rendering it once into a reusable PDF template for each
 * distinct set of rendering hints, then placing that template on every paint. When the target is a
 * PdfGraphics2D, paint looks up or builds the template through createTemplate, scales it from the
 * image's own size to the target box and adds it to the content stream. Any other graphics falls
 * back to plain SVG painting. The template map belongs to the instance, so repeated paints of one
 * image share a template while the hint description matches. Errors while placing are dropped
 * unless conformance reporting applies.
 */
package com.dallator.pdfreactor.image;

import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfTemplate;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.pdfreactor.annotation.PdfPaintUtils;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.image.ImageRenderingHints;
import com.dallator.xml.core.view.image.SvgImage;

import java.awt.Graphics2D;
import java.util.HashMap;

import org.w3c.dom.Document;

@Deprecated
public class CachedTemplateImage extends SvgImage {

   // templates keyed by a description of the rendering hints they were drawn with
   private HashMap<String, PdfTemplate> templates = new HashMap<String, PdfTemplate>();

   public CachedTemplateImage(Document document, ViewRoot context, String uri) {
      super(document, context, uri, null, null);
   }

   @Override
   public void paint(Graphics2D graphics, float x, float y, float width, float height) {
      if(graphics instanceof PdfGraphics2D) {
         try {
            PdfGraphics2D pdfGraphics = (PdfGraphics2D)graphics;
            PdfContentByte contentByte = pdfGraphics.getContentByte();
            // The hint description is the cache key, because createTemplate copies these hints
            // into the template; paints with differing hints get separate templates.
            String description = ImageRenderingHints.describeHints(pdfGraphics);
            PdfTemplate template = templates.get(description);
            if(template == null) {
               template = createTemplate(contentByte, pdfGraphics);
               templates.put(description, template);
            }
            // Dividing the scale and shear entries by the template size makes the full template
            // span the box given by the matrix; for example, a 200-wide template with matrix[0] =
            // 100 gets a horizontal scale of 0.5.
            float templateWidth = getWidth2();
            float templateHeight = getHeight();
            double[] matrix = PdfPaintUtils.computeMatrix(graphics, contentByte, x, y, width, height);
            contentByte.addTemplate(template,
                                    (float)(matrix[0] / templateWidth),
                                    (float)(matrix[1] / templateWidth),
                                    (float)(matrix[2] / templateHeight),
                                    (float)(matrix[3] / templateHeight),
                                    (float)matrix[4],
                                    (float)matrix[5]);
         } catch(Exception e) {
            Exception toThrow = e;
            // Failures are reported only under active conformance or for a direct PDF/X
            // conformance exception; otherwise the image is silently left out.
            if(getRenderContext().getEnvironment().getConformance().isConformanceActive() || e instanceof PdfXConformanceException) {
               // Unwraps one level of cause so the reported message names the actual conformance
               // violation.
               if(toThrow.getCause() instanceof PdfXConformanceException) {
                  toThrow = (PdfXConformanceException)toThrow.getCause();
               }
               getRenderContext().addException(new PDFreactorPDFConformanceException("could not add image \"" + getUri() + "\": " + toThrow.getMessage()));
            }
         }
      } else {
         super.paint(graphics, x, y, width, height);
      }
   }

   /**
    * Sizes the template to the image's intrinsic width and height and draws the SVG at the origin
    * at full size. The template graphics gets the caller's rendering hints so its content matches
    * the description it is cached under.
    */
   private PdfTemplate createTemplate(PdfContentByte contentByte, PdfGraphics2D graphics) {
      float width = getWidth2();
      float height = getHeight();
      PdfTemplate template = contentByte.createTemplate(width, height);
      Graphics2D templateGraphics = graphics.createGraphics(template, width, height);
      ImageRenderingHints.copyRenderingHints(graphics, templateGraphics);
      // Calling super.paint rather than paint keeps the template graphics from re-entering the
      // caching path above.
      super.paint(templateGraphics, 0, 0, width, height);
      templateGraphics.dispose();
      return template;
   }

}
