/*
 * Draws a parsed SVG document. When the target is a PdfGraphics2D, it renders the document once
 * per rendering-hints key into a PDF template of the document's own width and height, then places
 * that template scaled to each requested rectangle. Later draws with the same key reuse the stored
 * template instead of rendering again. Conformance failures while drawing to PDF are reported
 * through the view's terminating exception, not thrown.
 */
package com.dallator.pdfreactor.imaging;

import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfTemplate;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.pdfreactor.annotation.PdfUtil;
import com.dallator.pdfreactor.support.PdfColorConverter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.image.RasterizationHints;
import com.dallator.xml.core.view.css.image.SvgImageRenderer;

import java.awt.Graphics2D;
import java.util.HashMap;

import org.w3c.dom.Document;

/**
 * SVG renderer that caches the rendered PDF template per set of rendering hints.
 * 
 * @deprecated
 */
@Deprecated
public class TemplateCachingView extends SvgImageRenderer {
	/**
	 * Keyed by RasterizationHints.hintsKey of the target graphics; entries are only added, never
	 * removed.
	 */
	private HashMap<String, PdfTemplate> templateCache;

	public TemplateCachingView(Document document, ViewRoot context, String sourceName ) {
		super(document, context, sourceName, null, null);
		this.templateCache = new HashMap<String, PdfTemplate>();
	}

	/**
	 * Only PdfGraphics2D targets use the template cache; any other graphics falls through to a
	 * direct draw.
	 */
	@Override
	public void draw(Graphics2D graphic2D, float posX, float posY, float width, float height) {
		if (graphic2D instanceof PdfGraphics2D) {
			try {
				PdfGraphics2D pdfGraphics = (PdfGraphics2D) graphic2D;
				PdfContentByte cb = pdfGraphics.getContentByte();
				String key = RasterizationHints.hintsKey(pdfGraphics);
				PdfTemplate pdfTemplate = this.templateCache.get(key);
				if (pdfTemplate == null) {
					pdfTemplate = renderTemplate(cb, pdfGraphics);
					// The template is stored only after rendering succeeds, so a failed render is
					// tried again on the next draw.
					this.templateCache.put(key, pdfTemplate);
				}
				float templateWidth = this.getWidth2();
				float templateHeight = this.getHeight2();
				double[] pageMatrix = PdfUtil.computePageMatrix(graphic2D, cb, posX, posY, width, height);
				// Dividing by the template size turns the matrix for the target rectangle into a
				// scale on the template's own units.
				cb.addTemplate(pdfTemplate, (float) (pageMatrix[0] / templateWidth), (float) (pageMatrix[1] / templateWidth),
						(float) (pageMatrix[2] / templateHeight), (float) (pageMatrix[3] / templateHeight), (float) (pageMatrix[4]),
						(float) (pageMatrix[5]));
			} catch (PdfXConformanceException ce) {
				getContext().setTerminatingException(
						new PDFreactorPDFConformanceException("could not add image \"" + getSourceName() + "\"", ce));
			} catch (Exception e) {
				// Other failures are reported only while CMYK conversion is active, and a
				// PdfXConformanceException cause is used when there is one. Otherwise the failure
				// is dropped and nothing is drawn.
				if (((PdfColorConverter) getContext().getColorConverter()).isCmykConversion()) {
					if ((e.getCause() != null) && (e.getCause() instanceof PdfXConformanceException)) {
						getContext().setTerminatingException(
								new PDFreactorPDFConformanceException("could not add image \"" + getSourceName() + "\"", e
										.getCause()));
					} else {
						getContext().setTerminatingException(
								new PDFreactorPDFConformanceException("could not add image \"" + getSourceName() + "\"", e));
					}
				}
			}

		} else {
			super.draw(graphic2D, posX, posY, width, height);
		}
	}

	private PdfTemplate renderTemplate(PdfContentByte cb, PdfGraphics2D pdfGraphics) {
		float templateWidth = this.getWidth2();
		float templateHeight = this.getHeight2();
		PdfTemplate pdfTemplate = cb.createTemplate(templateWidth, templateHeight);
		Graphics2D childGraphics = pdfGraphics.createGraphics(pdfTemplate, templateWidth, templateHeight);
		// Copying the hints makes the template match the key it is cached under. The child
		// graphics is disposed only after the inherited draw has written into the template.
		RasterizationHints.copyHints( pdfGraphics, childGraphics);
		super.draw(childGraphics, 0, 0, templateWidth, templateHeight);
		childGraphics.dispose();
		return pdfTemplate;
	}
}
