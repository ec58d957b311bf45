/*
 * During painting, replaces embed elements drawn to a PDF graphics with a screen annotation that
 * carries the embedded file, and stores the success flag on the element. Conformance problems end
 * the conversion through the view root's terminating exception, and other failures are logged as
 * resource warnings.
 */
package com.dallator.pdfreactor.support;

import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.lowagie.text.pdf.PdfFileSpecification;
import com.dallator.lowagie.text.pdf.PdfGraphics2D;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.annotation.AnnotationBox;
import com.dallator.pdfreactor.annotation.PdfUtil;
import com.dallator.security.SecurityContext;
import com.dallator.util.IoUtils;
import com.dallator.util.Log;
import com.dallator.util.ResourceType;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.paint.PaintGroupPainter;
import com.dallator.xml.replacedElements.EmbedReplacedElement;

import java.awt.Graphics2D;
import java.net.URL;
import java.util.logging.Logger;

/**
 * Embeds the content of embed elements as PDF screen annotations.
 */
public class MultimediaPainter implements PaintGroupPainter {

	/**
	 * Wraps the given logger, but load warnings go through the context's log instead.
	 */
	private Log log = new Log();
	private ViewRoot context;

	public MultimediaPainter(final Logger logger, final ViewRoot context) {
		this.log.setLogger(logger);
		this.context = context;
	}

	@Override
	public void paintBackground(final BlockBox box, final Graphics2D g) {
		// Only replaced boxes painted through PdfGraphics2D are handled; other boxes are left
		// alone.
		if (box.isReplacedElement() && g instanceof PdfGraphics2D) {
			if (box.getReplacedElement() instanceof EmbedReplacedElement) {
				final EmbedReplacedElement replacedElement = (EmbedReplacedElement) box.getReplacedElement();
				// The returned flag is stored with setEmbeddable, so it is false whenever
				// embedding failed or was refused.
				replacedElement.setEmbeddable(embedMedia(
						(PdfGraphics2D) g,
						replacedElement.getSource(),
						replacedElement.getName(),
						replacedElement.getType(),
						Boolean.valueOf(replacedElement.isAutoStart()),
						box));
			}
		}
	}

	@Override
	public void paintForeground(final BlockBox box, final Graphics2D g2d) {
	}
	
	@Override
	public BookmarkMode getBookmarkMode() {
		return BookmarkMode.ALL;		
	}
	
	/**
	 * Refuses under a non-zero PDF/X conformance setting, maps the border box into page
	 * coordinates and resolves properties as an OBJECT resource. It then embeds the fetched bytes
	 * and adds the screen annotation, returning true only once the annotation is added.
	 */
	private boolean embedMedia(final PdfGraphics2D g, final String properties, final String source, final String type, final Boolean autoInstantiate, final BlockBox box) {
		try {
			final PdfWriter pdfWriter = g.getContent().getPdfWriter();
			if (pdfWriter.getPDFXConformance() != 0) {
				context.setTerminatingException(new PDFreactorPDFConformanceException("PDF/A or PDF/X may not contain embedded multimedia content"));
				return false;
			}
			final AnnotationBox annotationBox = new AnnotationBox(box.getBorderBox(), PdfUtil.getPageTransform(g));
			try {
					final URL url = SecurityContext.untrusted()
							.withResourceType(ResourceType.OBJECT)
							.newURL(
									properties,
									context.getURLStreamHandler());
					final String referenceURI = url.getFile();
					final PdfFileSpecification fileSpec = PdfFileSpecification.fileEmbedded(pdfWriter, properties, referenceURI, IoUtils.readBytes(url), true);
					final PdfAnnotation annotation = PdfAnnotation.createScreen(pdfWriter, annotationBox.getRectangle(), referenceURI, fileSpec, type, autoInstantiate);
					pdfWriter.addAnnotation(annotation);
					return true;
			} catch (final PdfXConformanceException e) {
				context.setTerminatingException(new PDFreactorPDFConformanceException(e));
				return false;
			}
		} catch (final Exception e) {
			context.getLog().resourceWarning(ResourceType.OBJECT, "Object %%url%% could not be loaded", properties, e);
			return false;
		}
	}

}
