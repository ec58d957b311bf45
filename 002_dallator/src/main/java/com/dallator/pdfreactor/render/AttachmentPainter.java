/*
 * Reads the -ro-pdf-attachment-* values of each box while its background is painted, builds an
 * embedded file through the nested Attachment, and adds it either to the whole document or as
 * file-attachment annotations over the box's padding area. A fragmented inline box gets one
 * annotation per fragment, so the clickable area follows its wrapped lines. The attachments map is
 * shared across all boxes this painter handles and is keyed by resolved URL, so a URL is embedded
 * once and later boxes reuse that file specification. All annotations also share one lazily
 * created appearance template. The foreground pass adds nothing.
 */
package com.dallator.pdfreactor.render;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.lowagie.text.Rectangle;
import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.lowagie.text.pdf.PdfFileSpecification;
import com.dallator.lowagie.text.pdf.PdfGraphics2D;
import com.dallator.lowagie.text.pdf.PdfTemplate;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.pdfreactor.graphics.PdfPaintUtil;
import com.dallator.util.Log;
import com.dallator.util.StreamUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineFragment;
import com.dallator.xml.core.view.css.paint.BoxPainter2;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.DOMException;

/**
 * Used to apply the &quot;-ro-pdf-attachment-*&quot; properties.
 */
public class AttachmentPainter implements BoxPainter2 {

	/**
	 * Created by the first applyAppearance call as a 0×0 appearance, then set on every annotation
	 * this painter adds.
	 */
	private PdfTemplate appearanceTemplate = null;
	/**
	 * Keys are resolved URLs in external form, filled by Attachment.createFileSpecification; a
	 * null value is also stored when embedding failed, and containsKey then returns that null for
	 * the same URL instead of loading it again.
	 */
	private final HashMap<String, PdfFileSpecification> attachments = new HashMap<String, PdfFileSpecification>();
	
	/**
	 * Constructor
	 */
	public AttachmentPainter() {
	}

	/* (non-Javadoc)
	 * @see com.dallator.xml.core.view.css.paint.BoxPainter2#getBookmarkMode()
	 */
	@Override
	public BookmarkMode getBookmarkMode() {
		return BookmarkMode.ALL;
	}

	/* (non-Javadoc)
	 * @see com.dallator.xml.core.view.css.paint.BoxPainter2#paintBackground(com.dallator.xml.core.view.css.BoxView, java.awt.Graphics2D)
	 */
	@Override
	public void paintBackground(BoxView box, Graphics2D g) {

		try {
			// readStringValue turns a missing property into "", so boxes without an attachment URL
			// skip all of the work below.
			String url = readStringValue("-ro-pdf-attachment-url", box);
			if (!StringUtils.isEmpty(url)) {
				// The PdfGraphics2D cast, like any other failure in this block, ends in the
				// Throwable handler below rather than stopping the paint.
				PdfWriter writer = ((PdfGraphics2D)g).getContent().getPdfWriter();
				// Data is passed as null, so createFileSpecification reads the bytes from the
				// resolved URL.
				Attachment attachment = new Attachment(null, url, 
						readStringValue("-ro-pdf-attachment-name", box), 
						readStringValue("-ro-pdf-attachment-description", box));
				PdfFileSpecification fileSpec = attachment.createFileSpecification(
						writer, 
						box.getNodeOrAnonymousNode().getBaseURI(), 
						attachments, 
						box.getViewRoot().getURLStreamHandler(),
						box.getViewRoot().getLog());
				if (fileSpec != null) {
					String description = attachment.getDescription();
					// readStringValue never returns null, so this comparison also runs when the
					// property is absent; any value other than "document", including "", leads to
					// annotations.
					if(readStringValue("-ro-pdf-attachment-location", box).equalsIgnoreCase("document")) {
						writer.addFileAttachment(description, fileSpec);
					} else {
						// Each fragment's padding rectangle becomes its own annotation, and all of
						// them point to the same fileSpec.
						if (box.isInline() && ((InlineBoxView)box).isFragmented()) {
							// Create independent annotation for each inline fragment
							for(InlineFragment fragment = ((InlineBoxView)box).getFirstFragment();
								fragment != null;
								fragment = fragment.getWrappedFragment()) {
								addAttachmentAnnotation(writer, fragment.getPaddingRectangle(), g, 
									description, fileSpec);
							}
						} else {
							Rectangle2D bounds = box.getPaddingRectangle();
							addAttachmentAnnotation(writer, bounds, g, description, fileSpec);
						}
					}
				} else {
					box.getViewRoot().getLog().warning("Could not embed \"" + url + "\"");
				}
			}
		} catch(Throwable t) {
			// Errors are only printed to standard output, so one bad attachment doesn't stop
			// painting the rest of the page.
			t.printStackTrace(System.out);
		}
		
	}

	/**
	 * The box rectangle is mapped into page coordinates, wrapped in a file-attachment annotation
	 * that gets the shared appearance, and registered with the writer.
	 */
	private final void addAttachmentAnnotation(PdfWriter writer, Rectangle2D bounds, Graphics2D g, 
		String description, PdfFileSpecification fileSpec) throws IOException {
		writer.addAnnotation(
			applyAppearance(
				PdfAnnotation.createFileAttachment(
					writer, 
					toPdfRectangle(bounds, g), 
					description,
					fileSpec
				),
				writer
			)
		);
	}
	
	private final PdfAnnotation applyAppearance(PdfAnnotation annotation, PdfWriter writer) {
		if (appearanceTemplate == null) {
			// Create once and reuse
			appearanceTemplate = writer.getDirectContent().createAppearance(0, 0);
		}
		annotation.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, appearanceTemplate);
		return annotation;
	}
	
	/**
	 * @return the attachments
	 */
	public final HashMap<String, PdfFileSpecification> getAttachments() {
		return attachments;
	}

	/* (non-Javadoc)
	 * @see com.dallator.xml.core.view.css.paint.BoxPainter2#paintForeground(com.dallator.xml.core.view.css.BoxView, java.awt.Graphics2D)
	 */
	@Override
	public void paintForeground(BoxView box, Graphics2D g) {
	}

	/**
	 * The box-space bounds go through the base page transform of the PDF graphics, and the
	 * axis-aligned bounds of the result give the lower-left and upper-right corners of the PDF
	 * rectangle.
	 */
	private final static Rectangle toPdfRectangle(Rectangle2D bounds, Graphics2D g) {
		Rectangle2D result = PdfPaintUtil.createBasePageTransform((PdfGraphics2D)g).createTransformedShape(bounds).getBounds2D();
		return new Rectangle((float)result.getMinX(), (float)result.getMinY(), (float)result.getMaxX(), (float)result.getMaxY());
	}
	
	/**
	 * Returns "" for a missing property, for an identifier whose numerical string value is 1, and
	 * for a null string value; otherwise it returns the string value, falling back to the raw CSS
	 * text when getStringValue throws DOMException.
	 */
	private final static String readStringValue(String plugInProperty, BoxView box) {
		String result = "";
		CSSValueImpl value = box.getCSSValue(plugInProperty);
		if (value != null) {
			if (value.isIdentifier() && value.getNumericalStringValue() == 1) {
				result = null;
			} else {
				try {
					result = value.getStringValue();
				} catch (DOMException e) {
					// Fallback: Take the CSS text directly
					result = value.getCssText();
				}
			}
		}
		if (result == null) return ""; else return result;
	}
	
	/**
	 * createFileSpecification overwrites url, name, description and data with resolved or derived
	 * values, so the getters show those values after the call.
	 */
	public static final class Attachment {
		
		private byte[] data;
		private String url;
		private String name;
		private String description;

		public Attachment(byte[] data, String url, String name, String description) {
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

		/**
		 * The URL is resolved against baseUri, a missing name and description are derived, the
		 * cache is checked, and only then are bytes loaded and embedded; the result is cached
		 * under the resolved URL even when it is null.
		 */
		public final PdfFileSpecification createFileSpecification(PdfWriter writer, String baseUri, 
			Map<String, PdfFileSpecification> attachments, 
			URLStreamHandler urlStreamHandler,
			Log log) {

			if(StringUtils.isEmpty(url) && StringUtils.isEmpty(name)) {
				log.warning("Could not add attachment. URL and name are empty.");
				return null;
			}

			// Invalid URLs in the form of "#"
			if (url == null) url = "";
			// A URL made only of a fragment reference such as "#part" is replaced by the base URI,
			// which embeds the current document itself.
			if (url.startsWith("#")) url = baseUri;
			
			URL actualUrl = null;
			if (!StringUtils.isEmpty(url)) {
				try {
					// If resolving fails, actualUrl stays null and url keeps its unresolved text,
					// so nothing is fetched unless data was supplied.
					actualUrl = UrlUtil.resolve(baseUri, url, urlStreamHandler);
					url = actualUrl.toExternalForm();
				} catch(Exception e) {
					logLoadError(e, log);
				}
			}
			
			// Generate attachment name from URL if empty
			if (StringUtils.isEmpty(name)) {
				// The name is the text after the last slash: a resolved URL ending in
				// /docs/report.pdf gives "report.pdf"; with no slash, lastIndexOf gives -1, so the
				// whole URL becomes the name.
				name = url.substring(url.lastIndexOf("/") + 1);
			}
			// Set attachment description similar to its name if empty
			if (StringUtils.isEmpty(description)) {
				description = name;
			}
			
			// Reuse attachment if URL is the same
			if (!StringUtils.isEmpty(url) && attachments.containsKey(url)) {
				return attachments.get(url);
			} 
			
			// Get data if not provided by developer
			if (actualUrl != null && (data == null || data.length < 1)) {
				try {
					data = StreamUtils.readBytes(actualUrl.openStream());
				} catch(Exception e) {
					logLoadError(e, log);
				}
			}

			PdfFileSpecification result = null;
			
			// Data is still null when there was no resolvable URL or loading failed, and then the
			// result stays null.
			if (data != null) {
				try {
					result = PdfFileSpecification.fileEmbedded(writer, url, name, data);
				} catch(Exception e) {
					logLoadError(e, log);
				}
			}
			
			if (!StringUtils.isEmpty(url)) {
				attachments.put(url, result);
			}

			return result;
		}

		private void logLoadError(Exception e, Log log) {
			log.warning("Could not load attachment \"" + url + "\" (" + e + ")");
			log.throwable(e);
		}
		
	}
	
}
