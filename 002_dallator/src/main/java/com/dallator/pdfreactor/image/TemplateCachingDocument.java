/*
 * Paints an SVG image into PDF output by rendering it once into a PDF template for each distinct
 * set of rendering hints, then placing that template wherever the image is drawn. paint builds the
 * hints signature, looks it up in the cache, and calls buildTemplate only on a miss. The template
 * has the image's own width and height, so the placement matrix is divided by those sizes to
 * stretch it to the requested rectangle. Graphics other than ReactorGraphics fall back to the
 * superclass painting.
 */
package com.dallator.pdfreactor.image;

import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfTemplate;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.graphics.PdfPaintUtil;
import com.dallator.pdfreactor.graphics.ReactorGraphics;
import com.dallator.pdfreactor.render.ColorFactory;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.raster.RasterizationHints;
import com.dallator.xml.core.view.css.raster.SvgRasterizer;

import java.awt.Graphics2D;
import java.util.HashMap;

import org.w3c.dom.Document;

/**
 * SVG image that caches one PDF template per set of rendering hints.
 */
@Deprecated
public class TemplateCachingDocument extends SvgRasterizer {

	/**
	 * Per-instance cache keyed by hints signature; entries are only added, never removed.
	 */
	private HashMap<String, PdfTemplate> templateCache = new HashMap<String, PdfTemplate>();

	public TemplateCachingDocument(final Document document, final ViewRoot styleContext, final String uri) {
		super(document, styleContext, uri, null);
	}

	@Override
	public void paint(final Graphics2D g2, final float x, final float y, final float width, final float height) {
		if (g2 instanceof ReactorGraphics) {
			try {
				final ReactorGraphics reactorGraphics = (ReactorGraphics) g2;
				final PdfContentByte content = reactorGraphics.getContent();
				final String key = RasterizationHints.hintsSignature(reactorGraphics);
				// Templates are reused only when the signature matches exactly, so one image drawn
				// under different hints gets one template per signature.
				PdfTemplate template = templateCache.get(key);
				if (template == null) {
					template = buildTemplate(content, reactorGraphics);
					templateCache.put(key, template);
				}
				final int templateWidth = getWidth();
				final int templateHeight = getHeight();
				final double[] matrix = PdfPaintUtil.computePageMatrix(g2, content, x, y, width, height);
				// Dividing the matrix columns by the template size maps the full template onto the
				// target box, e.g. a 100 by 50 template with entries 200, 0, 0, 100 gets factors
				// 2, 0, 0, 2 and fills 200 by 100.
				content.addTemplate(template, (float) (matrix[0] / templateWidth), (float) (matrix[1] / templateWidth), (float) (matrix[2] / templateHeight), (float) (matrix[3] / templateHeight), (float) matrix[4], (float) matrix[5]);
			} catch (PdfXConformanceException e) {
				// Conformance failures always stop the conversion, unlike other exceptions below.
				getOwner().setTerminatingException(new PDFreactorPDFConformanceException("could not add image \"" + getUri() + "\"", e));
			} catch (Exception e) {
				// Other failures are escalated only when color conversion is requested; otherwise
				// they are swallowed and the image is simply missing.
				if (((ColorFactory) getOwner().getColorConverter()).isConversionRequested()) {
					if ((e.getCause() != null) && (e.getCause() instanceof PdfXConformanceException)) {
						getOwner().setTerminatingException(new PDFreactorPDFConformanceException("could not add image \"" + getUri() + "\"", e.getCause()));
					} else {
						getOwner().setTerminatingException(new PDFreactorPDFConformanceException("could not add image \"" + getUri() + "\"", e));
					}
				}
			}
		} else {
			super.paint(g2, x, y, width, height);
		}
	}

	/**
	 * Renders the SVG at its intrinsic size into a new template, through a template graphics that
	 * carries the caller's hints, so the cached result matches the signature it is stored under.
	 */
	private PdfTemplate buildTemplate(final PdfContentByte pcb, final ReactorGraphics reactorGraphics) {
		final int width = getWidth();
		final int height = getHeight();
		final PdfTemplate template = pcb.createTemplate(width, height);
		final Graphics2D templateGraphics = reactorGraphics.createTemplateGraphics(template, width, height);
		RasterizationHints.copyHints(reactorGraphics, templateGraphics);
		// Calling super.paint rather than paint keeps this drawing from re-entering the caching
		// path.
		super.paint(templateGraphics, 0, 0, width, height);
		templateGraphics.dispose();
		return template;
	}

}
