/*
 * Embeds the file behind an embed replaced element into the PDF as a screen annotation over the
 * box's margin area. This only happens when painting into PDF graphics. The element is marked
 * hidden when embedding succeeds. A PDF/X or PDF/A target stops the conversion through a
 * terminating exception on the view root, and other failures only log a warning.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.lowagie.text.pdf.PdfFileSpecification;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.pdfreactor.annotation.PdfPaintUtils;
import com.dallator.pdfreactor.annotation.Quad;
import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.ResourceIo;
import com.dallator.util.ResourceType;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.effect.Painter;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.replacedElements.EmbedReplacedElement;

import java.awt.Graphics2D;
import java.net.URL;
import java.util.logging.Logger;

public class EmbeddedObjectPainter implements Painter {

  private Log log = new Log();
  private ViewRoot context;

  public EmbeddedObjectPainter(Logger logger, ViewRoot context) {
    log.setLogger(logger);
    this.context = context;
  }

  @Override
  public void paintContent(LayoutBox box, Graphics2D g) {
    // Other boxes, non-PDF graphics and other replaced element kinds are left untouched.
    if (box.isReplacedElement() && g instanceof PdfGraphics2D
        && box.getReplacedElementImage() instanceof EmbedReplacedElement) {
      EmbedReplacedElement embedReplacedElement = (EmbedReplacedElement) box.getReplacedElementImage();

      boolean hidden = embedFile((PdfGraphics2D) g, embedReplacedElement.getSrc(), embedReplacedElement.getName(), embedReplacedElement.getType(), Boolean.valueOf(embedReplacedElement.isAutoStart()), box);

      // True only after the annotation was added; every failure path yields false.
      embedReplacedElement.setHidden(hidden);
    }
  }

  @Override
  public void paintOverlay(LayoutBox box, Graphics2D g) {
  }

  @Override
  public PaintScope getScope() {
    return PaintScope.ALL;
  }

  private boolean embedFile(PdfGraphics2D g, String src, String name, String type, Boolean autostart, LayoutBox box) {
    try{
      PdfWriter writer = g.getContentByte().getPdfWriter();
      // Any non-zero conformance level refuses embedding before the resource is read.
      if (writer.getPDFXConformance() != 0) {
        context.setTerminatingException(new PDFreactorPDFConformanceException("PDF/A or PDF/X may not contain embedded multimedia content"));

        return false;
      } else {
        // The annotation uses the axis-aligned bounds of the margin rectangle, mapped through the
        // current page transform.
        Quad quad = new Quad(box.getMarginRectangle(), PdfPaintUtils.getPageTransform(g));
        try {
          // Resolves src against the view root's stream handler as an untrusted object resource.
          // The URL's file part then names both the file spec and the annotation.
          URL url = SecurityContext.untrusted().withResourceType(ResourceType.OBJECT).newURL(src, context.getUrlStreamHandler());
          String fileSpecPath = url.getFile();
          byte bytes[] = ResourceIo.readUrlBytes(url);
          PdfFileSpecification fileSpec = PdfFileSpecification.fileEmbedded(writer, src, fileSpecPath, bytes, true);
          PdfAnnotation screen = PdfAnnotation.createScreen(writer, quad.getAxisBounds(), fileSpecPath, fileSpec, type,
              autostart);
  
          writer.addAnnotation(screen);
  
          return true;
        } catch (PdfXConformanceException pxce2) {
          context.setTerminatingException(new PDFreactorPDFConformanceException(pxce2));
  
          return false;
        }
      }
    } catch (Exception e) {
      context.getLog().resourceWarning(ResourceType.OBJECT, "Object %%url%% could not be loaded." + ViewUtils.describeView(box), src, e);
      return false;
    }
  }
}
