package com.dallator.pdfreactor.support;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.lowagie.text.Rectangle;
import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.lowagie.text.pdf.PdfFileSpecification;
import com.dallator.lowagie.text.pdf.PdfGraphics2D;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.pdfreactor.annotation.PdfUtil;
import com.dallator.pdfreactor.annotation.conformance.ConformanceLevel;
import com.dallator.security.SecurityContext;
import com.dallator.util.IoUtils;
import com.dallator.util.Log;
import com.dallator.util.ResourceType;
import com.dallator.util.StringUtils;
import com.dallator.util.css.CssValueUtil;
import com.dallator.xml.core.util.InlineShapes;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.paint.PaintGroupPainter;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.DOMException;

/**
 * Handles embedding of custom Attachments.
 */
public class AttachmentHandler implements PaintGroupPainter {

	/** The already handled file specifications, keyed by URL. */
	private final HashMap<String, PdfFileSpecification> fileSpecs = new HashMap<String, PdfFileSpecification>();

	private final ConformanceLevel conformance;

	public AttachmentHandler(ConformanceLevel conformance) {
		this.conformance = conformance;
	}

	@Override
	public BookmarkMode getBookmarkMode() {
		return PaintGroupPainter.BookmarkMode.ALL;
	}

	@Override
	public void paintForeground(BlockBox layoutBox, Graphics2D graphics) {
	}

	@Override
	public void paintBackground(BlockBox box, Graphics2D graphics) {
		// Attachments can only be written into PDF output, so any other graphics target paints
		// nothing.
		if (!(graphics instanceof PdfGraphics2D)) return;
		try {
			CSSValueImpl attachmentUrlValue = (CSSValueImpl) box.getCSSValue("-ro-pdf-attachment-url");
			// Only a URI or string value yields a URL. Numbers, identifiers and unset values give
			// null, and the next line then skips the box.
			String attachmentUrl = (CssValueUtil.isNotNumber(attachmentUrlValue) && (attachmentUrlValue.isURI() || attachmentUrlValue.isString())) ? attachmentUrlValue.getStringValue() : null;
			
			if (StringUtils.isEmpty(attachmentUrl)) return;

			PdfWriter writer = ((PdfGraphics2D)graphics).getContent().getPdfWriter();
			FileSpec fileSpec = new FileSpec(null, 
					attachmentUrl,
					getCssString("-ro-pdf-attachment-name", box), 
					getCssString("-ro-pdf-attachment-description", box));
			
			PdfFileSpecification fs = fileSpec.createSpecification(
					writer, 
					box.getNodeOrAnonymousNode().getBaseURI(), 
					fileSpecs, 
					conformance, 
					box.getViewRoot().getURLStreamHandler(),
					box.getViewRoot().getLog());
			// A null specification means either the conformance level rejected the data or loading
			// failed. The check below tells the two apart for the warning; after a failed load
			// getData() may still be null.
			if (fs == null) {
				if (conformance.forbidsAttachment(fileSpec.getData())) {
					box.getViewRoot().getLog().warning("Attachment \"" + attachmentUrl + "\" was skipped to avoid violating " + conformance + " conformance restrictions");
				} else {
					box.getViewRoot().getLog().warning("Could not embed \"" + attachmentUrl + "\"");
				}
				return;
			}

			String name = fileSpec.getDescription();

			// getCssString never returns null, so this call cannot fail on an unset property. An
			// unset location gives "" and so a page annotation.
			boolean document = getCssString("-ro-pdf-attachment-location", box).equalsIgnoreCase("document");

			// Conformance overrides the requested location: a page annotation becomes a
			// document-level attachment, and a warning is logged.
			if (!document && conformance.requiresDocumentLocation()) {
				document = true;
				box.getViewRoot().getLog().warning("Location of attachment \"" + attachmentUrl + "\" was changed to 'document' to avoid violating " + conformance + " conformance restrictions.");				
			}

			if (document) {
				writer.addFileAttachment(name, fs);
			} else {
				// One annotation is made per border shape. An inline box broken across lines gets
				// one clickable area per fragment, all sharing the same embedded file.
				List<Shape> borderShapes = InlineShapes.getBorderShapes(box, false);
				for (Iterator<Shape> iterator = borderShapes.iterator(); iterator.hasNext();) {
					Shape shape = iterator.next();
					addFileAttachmentAnnotation(writer, shape, graphics, name, fs);
				}
			}
		} catch (Exception exception) {
			// Any failure is only printed, and painting of the rest of the document continues
			// without this attachment.
			exception.printStackTrace(System.out);
		}
	}


	/**
	 * Adds a file attachment annotation.
	 *
	 * @param writer the writer
	 * @param shape the (unscaled) shape of the annotation
	 * @param graphics the graphics context
	 * @param desc the annotation description
	 * @param fs the file specification
	 *
	 * @throws IOException if there was a problem writing to the document
	 */
	private final void addFileAttachmentAnnotation(PdfWriter writer, Shape shape, Graphics2D graphics, String desc, PdfFileSpecification fs) throws IOException {
		// The shape is in device units. The page transform maps it into PDF page coordinates, and
		// its axis-aligned bounds become the annotation rectangle.
		Rectangle rect = toPageRectangle(shape, graphics);
		PdfAnnotation annot = PdfAnnotation.createFileAttachment(writer, rect, desc, fs);
		writer.addAnnotation(configureAnnotation(annot, writer, rect));
	}

	/**
	 * Sets some default properties on an annotation.
	 *
	 * @param annot the annotation
	 * @param writer the document writer
	 * @param rect the rectangle
	 *
	 * @return the configured annotation
	 */
	private final PdfAnnotation configureAnnotation(PdfAnnotation annot, PdfWriter writer, Rectangle rect) {
		// The normal appearance is an empty stream sized to the annotation rectangle.
		annot.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, writer.getDirectContent().createAppearance(rect.getWidth(), rect.getHeight()));
		// print flag
		annot.setFlags(4);
		return annot;
	}

	/**
	 * Gets the internal File specifications table.
	 *
	 * @return the internal File specifications table
	 */
	public final HashMap<String, PdfFileSpecification> getFileSpecs() {
		// This returns the live map, not a copy, so callers share and can change the cache used to
		// avoid embedding a URL twice.
		return fileSpecs;
	}

	/**
	 * Converts the given shape into a rectangle for PDF specification.
	 *
	 * @param shape the (unscaled) shape in device units
	 * @param graphics the graphics context
	 *
	 * @return the PDF rectangle
	 */
	private static final Rectangle toPageRectangle(Shape shape, Graphics2D graphics) {
		AffineTransform transform = PdfUtil.getPageTransform((PdfGraphics2D)graphics);
		Rectangle2D rect = transform.createTransformedShape(shape).getBounds2D();
		return new Rectangle((float) rect.getMinX(), (float) rect.getMinY(), (float) rect.getMaxX(), (float) rect.getMaxY());
	}

	/**
	 * Gets the CSS string value for the given property name.
	 *
	 * @param name the property name
	 * @param box the layoutbox
	 *
	 * @return the CSS string value
	 */
	private static final String getCssString(String name, BlockBox box) {
		String value = "";
		CSSValueImpl prop = (CSSValueImpl) box.getCSSValue(name);
		if (prop != null) {
			// An identifier whose numerical value is 1 counts as unset and ends up as "".
			if (prop.isIdentifier() && (prop.getNumericalStringValue() == 1)) value = null;
			else {
				try {
					value = CssValueUtil.buildContentText(prop, box, box.getElementNode(), box.getComputedStyle(), name);
				} catch (DOMException e) {
					// If no content text can be built, the raw CSS text is used instead.
					value = prop.getCssText();
				}
			}
		}
		// Callers rely on this: the result is never null, and an absent property gives "".
		return value == null ? "" : value;
	}

	public static final class FileSpec {

		private byte[] data;
		private String url;
		private String name;
		private String description;
		/**
		 * Creates a new FileSpec.
		 */
		public FileSpec(byte[] data, String url, String name, String description) {
			this.url = url;
			this.data = data;
			this.name = name;
			this.description = description;
		}

		/**
		 * @return the data
		 */
		public byte[] getData() {
			return data;
		}

		/**
		 * @return the url
		 */
		public String getUrl() {
			return url;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the description
		 */
		public String getDescription() {
			return description;
		}
		
		public final PdfFileSpecification createSpecification(PdfWriter writer, String baseUrl, Map<String, PdfFileSpecification> alreadyEmbedded, ConformanceLevel conformance, URLStreamHandler urlStreamHandler, Log log) {

			// An empty URL is accepted only when a name is given; the data must then come from the
			// constructor.
			if (StringUtils.isEmpty(url)) {
				if (StringUtils.isEmpty(name)) {
					log.warning("Could not add attachment. URL and name are empty.");
					return null;
				}
			}
			if (url == null) url = "";

			// if a fragment, then use the base url
			if (url.startsWith("#")) url = baseUrl;

			// absoluteUrl stays null when the URL is empty or cannot be resolved, and in that case
			// nothing is read from it.
			URL absoluteUrl = null;
			if (!StringUtils.isEmpty(url)) {
				try {
					absoluteUrl = SecurityContext.untrusted().withResourceType(ResourceType.ATTACHMENT).newURL(baseUrl, url, urlStreamHandler);
					// The absolute external form becomes the cache key, so different relative
					// references to the same resource share one embedding.
					url = absoluteUrl.toExternalForm();
				} catch (Exception e) {
					// If resolution fails, url keeps its unresolved string and is still used as
					// the name source and cache key.
					logLoadError(e, log);
				}
			}

			if (StringUtils.isEmpty(name)) name = url.substring(url.lastIndexOf("/") + 1);
			if (StringUtils.isEmpty(description)) description = name;

			// Maybe the file is already embedded
			if (!StringUtils.isEmpty(url) && alreadyEmbedded.containsKey(url)) {
				// The cached value may be null, because failed attempts are stored as well.
				return alreadyEmbedded.get(url);
			}
						
			// Data passed to the constructor takes precedence. The URL is read only when there is
			// no data or it is empty.
			if ((absoluteUrl != null) && (data == null || data.length < 1)) {
				try {
					data = IoUtils.readBytes(absoluteUrl);
				} catch (Exception e) {
					logLoadError(e, log);
				}
			}
			PdfFileSpecification fs = null;
			if (data != null) {
				try {
					// A rejected file returns before caching, so the conformance check runs again
					// each time the URL is met.
					if (conformance.forbidsAttachment(data)) return null;
					fs = PdfFileSpecification.fileEmbedded(writer, url, name, data);
				} catch (Exception exception) {
					logLoadError(exception, log);
				}
			}

			// A null result is cached too, so a URL that failed to load is not fetched again.
			if (!StringUtils.isEmpty(url)) alreadyEmbedded.put(url, fs);
			return fs;
		}

		private void logLoadError(Exception exception, Log log) {
			log.resourceWarning(ResourceType.ATTACHMENT, "Could not load attachment \"" + name + "\"", url, exception);
		}
	}

}
