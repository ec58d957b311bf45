/*
 * Embeds files into PDF output while boxes are painted. For each box drawn on a PdfGraphics2D,
 * paintContent reads the attachment URL, name, description, MIME type and location from CSS and
 * builds an Attachment. Attachment.embed then resolves and loads the file and embeds it, reusing
 * handles stored in the shared attachments map. The resulting file specification is added either
 * once at document level, deduplicated through attachmentKeys, or as a file-attachment annotation
 * over each shape of the box. Conformance checks can stop an embed or force document-level
 * placement, and each such case logs a warning.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.lowagie.text.Rectangle;
import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.lowagie.text.pdf.PdfFileSpecification;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.pdfreactor.annotation.PdfPaintUtils;
import com.dallator.pdfreactor.annotation.conformance.PdfConformance;
import com.dallator.css.CssProperty;
import com.dallator.css.CssKeyword;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.ResourceType;
import com.dallator.util.TextUtils;
import com.dallator.util.MimeUtils;
import com.dallator.util.ResourceIo;
import com.dallator.util.css.CssValues;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.effect.Painter;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

public class AttachmentHandler implements Painter {

	/**
	 * Keys are copies of attachments without data (url, name, description, MIME type), so a later
	 * box with the same values gets the handle already created for this writer.
	 */
	private final HashMap<Attachment, PdfFileSpecification> attachments = new HashMap<>();
	/**
	 * Document-level attachments already added, so each is added only once.
	 *
	 * @see AttachmentKey
	 */
	private final HashSet<AttachmentKey> attachmentKeys = new HashSet<>();
	/**
	 * Consulted twice: embed asks it whether the loaded bytes must be rejected, and paintContent
	 * asks whether PDF/X forbids annotations.
	 */
	private final PdfConformance conformance;



	public AttachmentHandler(final PdfConformance conformance) {
		this.conformance = conformance;
	}

	@Override
	public PaintScope getScope() {
		return PaintScope.ALL;
	}

	/**
	 * Intentionally empty; all attachment work happens in paintContent.
	 */
	@Override
	public void paintOverlay(final LayoutBox box, final Graphics2D g) {
	}

	@Override
	public void paintContent(LayoutBox box, final Graphics2D g) {
		// Only PDF graphics expose a PdfWriter, so any other render target gets no attachments.
		if (!(g instanceof PdfGraphics2D)) {
			return;
		}
		try {
			final ComputedValue value = box.getCssValue(CssProperty.RO_PDF_ATTACHMENT_URL);
			// A URI, string or identifier supplies the URL; none or any other value type yields
			// null, and the method returns below.
			String url = CssValues.isNotNone(value) && (value.isURI() || value.isStringOrIdent())? value.getStringValue() : null;

			if (TextUtils.isEmpty(url)) {
				return;
			}

			PdfWriter pdfWriter = ((PdfGraphics2D) g).getContentByte().getPdfWriter();
			// Data is null so that embed fetches the bytes from the URL. The MIME property passes
			// autoIsNull=true, so "auto" leaves the type unset and embed can take it from the
			// connection.
			final Attachment a = new Attachment(null,
										 url,
										 getStringProperty(CssProperty.RO_PDF_ATTACHMENT_NAME, box),
										 getStringProperty(CssProperty.RO_PDF_ATTACHMENT_DESCRIPTION, box),
										 getStringPropertyOrDefault(CssProperty.RO_PDF_ATTACHMENT_MIME_TYPE, box, true, null));

			// embed fills missing name and description into this object, and description is read
			// back from it below.
			final PdfFileSpecification handle = a.embed(pdfWriter, box.getBaseURI(), attachments, conformance, box.getLayoutContext().getUrlStreamHandler(), box.getLayoutContext().getLog(), box);

			if (handle == null) {
				// embed keeps the loaded bytes on this object, so rerunning the check on them
				// shows whether conformance rejected the file rather than loading failing.
				if (conformance.validateMetadata(a.getData())){
						box.getLayoutContext().getLog().warn("[Attachment][Conformance] \""+url+"\" was skipped to avoid violating "+conformance+" conformance restrictions." + ViewUtils.describeView(box));
				} else {
					box.getLayoutContext().getLog().warn("[Attachment] Could not embed \""+url+"\"." + ViewUtils.describeView(box));
				}
				return;
			}

			final String description = a.getDescription();
			// getStringProperty falls back to "", so every value except "document" (in any letter
			// case) selects an annotation.
			boolean asAnnotation = !(getStringProperty(CssProperty.RO_PDF_ATTACHMENT_LOCATION, box).equalsIgnoreCase("document"));
			if(asAnnotation && conformance.isPdfX()){
				asAnnotation = false;
				box.getLayoutContext().getLog().warn("[Attachment][Conformance] Location of \""+url+"\" was changed to 'document' to avoid violating "+conformance+" conformance restrictions." + ViewUtils.describeView(box));
			}
			if (!asAnnotation) {
				// The set rejects a second add with the same description and the same handle
				// instance, which happens when a cached handle is returned for a repeated
				// attachment.
				if(attachmentKeys.add(new AttachmentKey(description, handle))){
					pdfWriter.addFileAttachment(description, handle);
				}
			} else {
				// One annotation is added per shape, so a box made of several shapes gets several
				// clickable areas for the same file.
				for (final Shape shape : ViewUtils.getShapes(box, false)) {
					addAttachmentAnnotation(pdfWriter, shape, g, description, handle);
				}
			}
		} catch (final Exception e) {
			// Failures are only printed, and painting of the rest of the document carries on.
			e.printStackTrace(System.out);
		}
	}

	private final void addAttachmentAnnotation(final PdfWriter writer, final Shape shape, final Graphics2D g, final String name,
			final PdfFileSpecification fs) throws IOException {
		final Rectangle rectangle = toRectangle(shape, g);
		// The description is the annotation's name, and the annotation is given an appearance
		// before it is added.
		writer.addAnnotation(setAnnotationAppearance(PdfAnnotation.createFileAttachment(writer, rectangle, name, fs), writer, rectangle));
	}

	private final PdfAnnotation setAnnotationAppearance(final PdfAnnotation annotation, final PdfWriter writer, final Rectangle rectangle) {
		// The appearance is an empty template the size of the rectangle, so the annotation area
		// draws nothing of its own.
		annotation.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, writer.getDirectContent().createAppearance(rectangle.getWidth(), rectangle.getHeight()));
		// print flag
		annotation.setFlags(4);
		return annotation;
	}

	/**
	 * Returns the live map, not a copy, so callers see and can change the shared cache.
	 */
	public final HashMap<Attachment, PdfFileSpecification> getAttachments() {
		return attachments;
	}

	private static final Rectangle toRectangle(final Shape shape, final Graphics2D g) {
		// The shape is mapped into page coordinates before its bounding box is taken; bounds
		// spanning x 10..110 and y 20..50 become Rectangle(10, 20, 110, 50), i.e. lower-left then
		// upper-right corners.
		final Rectangle2D bounds2D = PdfPaintUtils.getPageTransform((PdfGraphics2D)g).createTransformedShape(shape).getBounds2D();
		return new Rectangle((float) bounds2D.getMinX(), (float) bounds2D.getMinY(), (float) bounds2D.getMaxX(), (float) bounds2D.getMaxY());
	}

	private static final String getStringProperty(final CssProperty property, final LayoutBox box) {
		return getStringPropertyOrDefault(property, box, false, "");
	}

	/**
	 * With autoIsNull the keyword auto maps to null, otherwise none does. Any other value becomes
	 * generated content, or its CSS text if that is null. An empty result returns defaultValue.
	 */
	private static final String getStringPropertyOrDefault(final CssProperty property, final LayoutBox box, final boolean autoIsNull, final String defaultValue) {
		String s = "";
		final ComputedValue value = box.getCssValue(property);
		if (value != null) {
			if (value.isIdent() && value.getIdentValue() == (autoIsNull ? CssKeyword.AUTO : CssKeyword.NONE)) {
				s = null;
			} else {
				s = CssValues.generatedContent(value, box, box.findElementAncestor(), box.getBoxInfo(), property);
				if (s == null) {
					s = value.getCssText();
				}
			}
		}
		return TextUtils.isEmpty(s) ? defaultValue : s;
	}

	/**
	 * Identity of a document-level attachment: the description plus the exact handle object.
	 */
	private static final class AttachmentKey {
		private final String name;
		private final PdfFileSpecification spec;

		private AttachmentKey(String name, PdfFileSpecification spec) {
			this.name = name;
			this.spec = spec;
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, spec);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null || obj.getClass() != getClass()) return false;
			// The handle is compared by reference, since cached handles are shared instances.
			return spec == ((AttachmentKey) obj).spec && Objects.equals(name, ((AttachmentKey) obj).name);
		}
	}

	/**
	 * Value object describing one file. embed fills in url, name, description, MIME type and data
	 * on it in place.
	 */
	public static final class Attachment {

		private byte[] data;
		private String url;
		private String name;
		private String description;
		private String mimeType;

		public Attachment(final byte[] fileData, final String fileUrl, final String fileName, final String fileDescription, final String fileMimeType) {
			this.url = fileUrl;
			this.data = fileData;
			this.name = fileName;
			this.description = fileDescription;
			this.mimeType = fileMimeType;
		}

		public byte[] getData() {
			return data;
		}

		public String getUrl() {
			return url;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getMimeType() {
			return mimeType;
		}

		public final PdfFileSpecification embed(final PdfWriter pdfWriter, final String baseUri,
			final Map<Attachment, PdfFileSpecification> attachments, final PdfConformance conformance,
			final URLStreamHandler urlHandler, final Log log, final LayoutBox box) {
			// Without a URL or a name there is nothing to load or label, so null is returned and
			// nothing is cached.
			if (TextUtils.isEmpty(url) && TextUtils.isEmpty(name)) {
				log.warn("[Attachment] Could not add attachment. URL and name are empty." + ViewUtils.describeView(box));
				return null;
			}
			// A fragment reference such as "#part" counts as no URL, so no loading happens.
			if (url == null || url.trim().startsWith("#")) {
				url = "";
			}
			URL resolvedUrl = null;
			if (!TextUtils.isEmpty(url)) {
				try {
					// Relative URLs resolve against the box's base URI. On failure the URL keeps
					// its given text and resolvedUrl stays null, which skips loading.
					resolvedUrl = SecurityContext.untrusted().withResourceType(ResourceType.ATTACHMENT).newURL(baseUri, url, urlHandler);
					url = resolvedUrl.toExternalForm();
				} catch (final Exception e2) {
					logLoadError(e2, log, box);
				}
			}
			if (TextUtils.isEmpty(name)) {
				name = url.substring(url.lastIndexOf("/") + 1);
			}
			if (TextUtils.isEmpty(description)) {
				description = name;
			}
			Attachment newFile = null;
			// The lookup uses a copy without data, so its key matches entries stored before any
			// bytes were loaded.
			if (!TextUtils.isEmpty(url)) {
				newFile = copy();
				final PdfFileSpecification handle = attachments.get(newFile);
				if (handle != null) {
					return handle;
				}
			}
			// Loads only when the URL resolved and no bytes are present yet. The connection's
			// content type is used only if no MIME type was given.
			if (resolvedUrl != null && (data == null || data.length < 1)) {
				try {
					final URLConnection urlConnection = resolvedUrl.openConnection();
					if (TextUtils.isEmpty(mimeType)) {
						mimeType = MimeUtils.parseMimeType(urlConnection.getContentType());
					}
					data = ResourceIo.readConnectionBytes(urlConnection);
				} catch (final Exception e) {
					logLoadError(e, log, box);
				}
			}
			PdfFileSpecification handle = null;
			if (data != null) {
				try {
					// A rejected file returns null before the cache step, so it is never stored in
					// the map.
					if(conformance.validateMetadata(data)){
						return null;
					}
					handle = PdfFileSpecification.fileEmbedded(pdfWriter, url, name, data, true, TextUtils.isEmpty(mimeType) ? null : mimeType, null);
				} catch (final Exception e2) {
					logLoadError(e2, log, box);
				}
			}
			// The handle is stored even when it is null after a failed load.
			if (!TextUtils.isEmpty(url)) {
				if (newFile == null) {
					newFile = copy();
				}
				attachments.put(newFile, handle);
			}
			return handle;
		}

		/**
		 * Drops data so that cache keys depend only on the descriptive fields.
		 */
		private Attachment copy() {
			return new Attachment(null, url, name, description, mimeType);
		}

		private void logLoadError(final Exception e, final Log log, final LayoutBox box) {
			log.resourceWarning(ResourceType.ATTACHMENT, "[Attachment] Could not load \"" + name + "\"." + ViewUtils.describeView(box), url, e);
		}

		/**
		 * Includes the array contents, matching the Arrays.equals test in equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + Arrays.hashCode(data);
			result = prime * result + Objects.hash(description, mimeType, name, url);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final Attachment other = (Attachment) obj;
			return Arrays.equals(data, other.data) && Objects.equals(description, other.description)
					&& Objects.equals(mimeType, other.mimeType) && Objects.equals(name, other.name)
					&& Objects.equals(url, other.url);
		}
	}
}
