/*
 * Turns SVG bytes, plain or gzip-compressed, into an SvgImage through a Batik document loader
 * whose factory always uses the SVG 1.2 DOM implementation. load calls parseDocument and returns
 * null on any failure. It reports an error to the view root only when the cause chain shows that
 * the parser's text length or entity expansion limits were hit. checkRendering is a separate
 * probe: it parses a fixed placeholder document, builds its graphics tree and paints it into an
 * in-memory image, letting any exception escape.
 */
package com.dallator.xml.core.view.image;

import com.dallator.apache.batik.anim.dom.SAXSVGDocumentFactory;
import com.dallator.apache.batik.anim.dom.SVG12DOMImplementation;
import com.dallator.apache.batik.bridge.BridgeContext;
import com.dallator.apache.batik.bridge.DocumentLoader;
import com.dallator.apache.batik.bridge.GVTBuilder;
import com.dallator.apache.batik.bridge.UserAgent;
import com.dallator.apache.batik.bridge.UserAgentAdapter;
import com.dallator.apache.batik.dom.util.SAXIOException;
import com.dallator.apache.batik.gvt.GraphicsNode;
import com.dallator.util.TextUtils;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.url.UrlUtils;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.svg.bridge.ViewportSize;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

public class SvgLoader implements ImageDecoder {

    /**
     * Fixed test document that declares its own width and height; only checkRendering uses it.
     */
    private static final String PLACEHOLDER_SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100\">" +
        "<g>" +
            "<path fill=\"none\" stroke=\"orange\" stroke-width=\"1\" stroke-linejoin=\"round\" d=\"M50 8 L 31 91 L 85 24 L 6 61.5 L 94 61.5 L 15 24 L 69 91z\"/>\r\n " +
        "</g>" +
        "</svg>";
    /** Holds an exception factory to be used when problems were found. */
    private final Function<String, DallaTorException> errorFactory;

    /**
     * Creates a new loader
     * @param errorFactory the factory to create an error for the given message if load fails
     */
    public SvgLoader(Function<String, DallaTorException> errorFactory) {
        // May be null; load then builds a plain DallaTorException for the report.
        this.errorFactory = errorFactory;
    }

    /**
     * @param _imageUrl the document source, or null
     * @param _imageData the document data
     * @param _rootBox the current view root
     * @param _loadContext the load context
     * @return an SVG image of the given document, or null if it could not be parsed
     */
    @Override
    public ImageContent load(URL _imageUrl, byte[] _imageData, ViewRoot _rootBox, LoadedImage.LoadContext _loadContext) {
        // A null URL is allowed and is passed on as null, both as the document location and as the
        // SvgImage source.
        String urlString = _imageUrl != null ? _imageUrl.toString() : null;
        try {
            final Document document = parseDocument(_imageData, urlString, _rootBox.getBaseUri());
            // The viewport size is taken from the parsed document's root element.
            return new SvgImage(document, _rootBox, urlString, null, new ViewportSize(document.getDocumentElement(), null));
        } catch (Exception e) {
            // Parse failures can arrive wrapped in several layers, so the whole chain is scanned
            // for limit messages and parser positions before deciding whether to report.
            boolean textExceeded = false;
            boolean entitiesExceeded = false;
            String systemId = null;
            int lineNumber = -1;
            int columnNumber = -1;
            Throwable throwable = e;
            while (throwable != null) {
                // Once one limit message is found these checks stop, so the first match along the
                // chain decides the message. Within one throwable, the text length check is made
                // before the entity check.
                if (!textExceeded && !entitiesExceeded) {
                    textExceeded = "Text exceeded length constraint".equals(throwable.getMessage());
                    if (!textExceeded) {
                        // A message with this prefix counts as an entity expansion limit. A null
                        // message becomes an empty string, so startsWith never sees null.
                        entitiesExceeded = TextUtils.toStringOrEmpty((Object)throwable.getMessage()).startsWith("JAXP00010001:");
                    }
                }
                if (throwable instanceof SAXParseException) {
                    SAXParseException parserException = (SAXParseException)throwable;
                    if (TextUtils.toStringOrEmpty((Object)parserException.getSystemId()).length() >
                        TextUtils.toStringOrEmpty((Object)systemId).length()) {
                        // Always store the longest path.
                        systemId = parserException.getSystemId();
                    }
                    if (parserException.getLineNumber() > lineNumber) {
                        lineNumber = parserException.getLineNumber();
                    }
                    if (parserException.getColumnNumber() > columnNumber) {
                        columnNumber = parserException.getColumnNumber();
                    }
                }
                // A SAXIOException carries its SAX exception separately, so the walk follows that
                // instead of getCause to reach the parser's position.
                if (throwable instanceof SAXIOException) {
                    throwable = ((SAXIOException)throwable).getSAXException();
                } else {
                    throwable = throwable.getCause();
                }
            }
            // Any other failure falls through to return null without a report.
            if (textExceeded || entitiesExceeded) {
                StringBuilder builder = new StringBuilder(256);
                builder.append("Potentially malicious SVG: ");
                builder.append(textExceeded ? "Text exceeded length constraint" : "Entity expansions exceeded constraint");
                builder.append(" in external SVG");
                // The parser's system id is preferred. If it normalizes to empty, the image URL is
                // used instead, and with neither the message names no location.
                String uri = UrlUtils.normalizeUriOrOriginal(systemId);
                if (TextUtils.isEmpty((CharSequence)uri)) {
                    uri = UrlUtils.toNormalizedString(_imageUrl);
                }
                if (!TextUtils.isEmpty((CharSequence)uri)) {
                    builder.append(": \"");
                    builder.append(uri);
                    builder.append("\"");
                    if (lineNumber > 0 && columnNumber > 0 && (lineNumber > 1 || columnNumber > 1)) {
                        builder.append(" at line ");
                        builder.append(lineNumber);
                        builder.append(", column ");
                        builder.append(columnNumber);
                    }
                }
                // The error is handed to the view root rather than thrown, so load still ends by
                // returning null.
                _rootBox.reportError(this.errorFactory != null ? this.errorFactory.apply(builder.toString()) : new DallaTorException(builder.toString()));
            }
            return null;
        }
   }

    /**
     * Parse given SVG source into Batik document model. Detects gzipped stream, see {@link #isGzipped(byte[])}.
     *
     * @param source
     *                binary SVG source
     */
    public static Document parseDocument(byte[] source, String url, String base) throws IOException {
        final DocumentLoader documentLoader = new SvgDocumentLoader(new UserAgentAdapter());
        // If resolving against the base yields null or a data: URI, the document URI becomes
        // empty, so the loader gets no location for such sources.
        String documentUri = UrlUtils.resolveAndNormalize(base, url);
        if (documentUri == null || documentUri.toLowerCase().startsWith("data:")) {
            documentUri = "";
        }
        InputStream documentStream = new ByteArrayInputStream(source);
        // A gzip stream is decompressed while Batik reads it, so callers can pass compressed and
        // plain bytes alike.
        if (isGzipped(source)) {
            documentStream = new GZIPInputStream(documentStream);
        }
        final Document document = documentLoader.loadDocument(documentUri, documentStream);
        return document;
    }

    /**
     * Tests if given <code>bytes</code> start with the gzip magic number.
     */
    private static boolean isGzipped(byte[] bytes) {
        // The first byte is the low byte and the second the high byte, matching the constant's
        // little-endian form. For example, 0x1f then 0x8b give 0x8b1f. Reads indexes 0 and 1 only.
        return GZIPInputStream.GZIP_MAGIC == (bytes[0] & 0xff | (bytes[1] << 8) & 0xff00);
    }

    /**
     * Checks if Batik library may be used on this system by rendering a test image.
     */
    public static void checkRendering() throws IOException {
        // Parsing, building and painting failures all escape from here as exceptions, which is how
        // the caller learns that rendering is not possible.
        final GraphicsNode graphicsNode = buildGraphicsNode(parseDocument(PLACEHOLDER_SVG.getBytes(), null, null));
        final Rectangle2D bounds = graphicsNode.getBounds();
        // The image size is the node bounds rounded up to whole pixels; for example, a width of
        // 84.2 gives 85.
        final BufferedImage bufferedImage = new BufferedImage((int)Math.ceil(bounds.getWidth()), (int)Math.ceil(bounds.getHeight()), BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g2d = bufferedImage.createGraphics();
        graphicsNode.paint(g2d);
        // The painted image is not kept; the call serves only as a check.
        g2d.dispose();
    }

    /**
     * Create GVT tree given a specific <code>document</code>.
     *
     * @param document
     *                document to build GVT tree upon
     */
    private static GraphicsNode buildGraphicsNode(Document document) {
        final UserAgentAdapter userAgent = new UserAgentAdapter();
        // Uses the stock Batik loader rather than SvgDocumentLoader, since the document passed in
        // is already parsed.
        final DocumentLoader documentLoader = new DocumentLoader(userAgent);
        final GVTBuilder gvtBuilder = new GVTBuilder();
        final BridgeContext bridgeContext = new BridgeContext(userAgent, documentLoader);
        bridgeContext.setDynamicState(BridgeContext.DYNAMIC);
        final GraphicsNode nd = gvtBuilder.build(bridgeContext, document);
        // Both checks turn a document that cannot be rendered into an IllegalArgumentException,
        // which checkRendering lets propagate.
        if (nd == null) {
            throw new IllegalArgumentException("GVT tree could not be created");
        }
        if (bridgeContext.getDocumentSize() == null) {
            throw new IllegalArgumentException("document size could not be determined");
        }
        return nd;
    }

    private static final class SvgDocumentLoader extends DocumentLoader {
        private SvgDocumentLoader(UserAgent userAgent) {
            super(userAgent);
            // Replaces the inherited document factory, so every document this loader parses goes
            // through SvgDocumentFactory.
            documentFactory = new SvgDocumentFactory();
        }
    }

    private static final class SvgDocumentFactory extends SAXSVGDocumentFactory {
        private SvgDocumentFactory() {
            super(null, true);
        }

		@Override
		public DOMImplementation getDOMImplementation(String ver) {
			// Ignores the requested version and always returns the SVG 1.2 implementation.
			return SVG12DOMImplementation.getDOMImplementation();
        }
    }
}
