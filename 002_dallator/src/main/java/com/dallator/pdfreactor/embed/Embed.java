/*
 * Embeds a file as a screen annotation in a PDF that is being drawn through a PdfGraphics2D. The
 * box view's content rectangle is scaled by 0.03 and flipped into the page's bottom-up
 * coordinates, the file is embedded through a file specification, and the annotation is added to
 * the writer. Conformance problems reach the view root as a terminating exception, and every path
 * except a successful add returns false.
 */
package com.dallator.pdfreactor.embed;

import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.lowagie.text.pdf.PdfFileSpecification;
import com.dallator.lowagie.text.pdf.PdfGraphics2D;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.Graphics2D;

public class Embed {
    /**
     * <p>embed.</p>
     *
     * @param graphics a {@link java.awt.Graphics2D} object.
     * @param uri a {@link java.lang.String} object.
     * @param mimeType a {@link java.lang.String} object.
     * @param description a {@link java.lang.String} object.
     * @param visible a {@link java.lang.Boolean} object.
     * @param value a {@link com.dallator.xml.core.view.css.BoxView} object.
     * @return a boolean.
     */
    public static boolean embed(Graphics2D graphics, final String uri, final String mimeType, final String description, final Boolean visible, BoxView value) {
        boolean faken = false;
        if (graphics instanceof PdfGraphics2D) {
            try {
                PdfWriter writer = ((PdfGraphics2D)graphics).getContent().getPdfWriter();
                // Conformance values 3 and 4 stop the embedding before anything is written.
                if(writer.getPDFXConformance() == 3 || writer.getPDFXConformance() == 4) {
                    value.getViewRoot().setTerminatingException(new PDFreactorPDFConformanceException("PDF/A may not contain embedded multimedia content"));
                    return false;
                } else {
                    float pageHeight = writer.getDirectContent().getPdfDocument().getPageSize().getHeight();
                    java.awt.Rectangle aRectangle = value.getContentRectangle();
                    // Example: a rectangle at y=1000 with height 100 on a page 842 high gives
                    // height 3 and bottom = 842 - 30 - 3 = 809, so its top edge sits 30 units
                    // below the page top.
                    float width = aRectangle.width * 0.03f;
                    float height = aRectangle.height * 0.03f;
                    float left = aRectangle.x * 0.03f;
                    float bottom = pageHeight - aRectangle.y * 0.03f - height;
                    com.dallator.lowagie.text.Rectangle aPosition = new com.dallator.lowagie.text.Rectangle(left, bottom, left + width, bottom + height);
                    PdfFileSpecification fileSpecification = null;
                    try {
                        // Other exceptions from this inner block are not caught here; they reach
                        // the outer catch and also give false.
                        fileSpecification = PdfFileSpecification.fileEmbedded(writer, uri, mimeType, null, true);
                        PdfAnnotation screen = PdfAnnotation.createScreen(writer, aPosition, mimeType, fileSpecification, description, visible);
                        writer.addAnnotation(screen);
                        return true;
                    } catch (PdfXConformanceException e) {
                        value.getViewRoot().setTerminatingException(new PDFreactorPDFConformanceException(e));
                        return false;
                    }
                }
            } catch (Exception e) {
                faken = false;
            }
        } else {
            // Only a PdfGraphics2D gives access to a PdfWriter here, so other graphics embed
            // nothing.
            faken = false;
        }
        return faken;
    }
}
