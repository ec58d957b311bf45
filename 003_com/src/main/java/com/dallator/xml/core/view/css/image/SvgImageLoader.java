/*
 * Decodes SVG bytes, optionally gzip-compressed, into an SVG DOM Document via parseDocument and
 * wraps it in an SvgImageRenderer with an SvgSizeResolver for the root element. Every decoding
 * failure returns null. If the exception cause chain shows a text-length or entity-expansion limit
 * being exceeded, decode also records a terminating exception on the view root naming the source
 * and position. renderSample uses the same parsing and builds a graphics tree through
 * buildGraphicsNode in dynamic bridge mode. It then paints that tree into an offscreen ARGB image
 * and discards it, so only exceptions are observable to the caller.
 */
package com.dallator.xml.core.view.css.image;

import com.dallator.apache.batik.bridge.BridgeContext;
import com.dallator.apache.batik.bridge.DocumentLoader;
import com.dallator.apache.batik.bridge.GVTBuilder;
import com.dallator.apache.batik.bridge.UserAgent;
import com.dallator.apache.batik.bridge.UserAgentAdapter;
import com.dallator.apache.batik.anim.dom.SAXSVGDocumentFactory;
import com.dallator.apache.batik.anim.dom.SVG12DOMImplementation;
import com.dallator.apache.batik.dom.util.SAXIOException;
import com.dallator.apache.batik.gvt.GraphicsNode;
import com.dallator.util.StringUtil;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.url.UrlUtils;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.agent.SvgSizeResolver;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

public class SvgImageLoader implements ImageDecoder {

   @Override
   public LoadedImage decode(URL uri, byte[] imageData, ViewRoot viewRoot, LazyImage.ImageInfoSink imageInfoSink) {
      try {
         final String url = uri.toString();
         final Document document = parseDocument(imageData, url, NodeUtils.getViewBaseURI(viewRoot));
         return new SvgImageRenderer(document, viewRoot, url, null, new SvgSizeResolver(document.getDocumentElement(), null));

      } catch (Exception e) {
         // Walks the whole cause chain, collecting limit flags and the parse position from every
         // SAXParseException found.
         Throwable ex = e;
         boolean isLengthConstraintError = false;
         boolean isEntityExpansionError = false;
         String uriWithError = null;
         int line = -1;
         int column = -1;
         while (ex != null) {
            // Once either limit flag is set, later messages are no longer checked, so the first
            // match decides the wording.
            if (!isLengthConstraintError && !isEntityExpansionError) {
               isLengthConstraintError = "Text exceeded length constraint"
                     .equals(ex.getMessage());
               if (!isLengthConstraintError) {
                  isEntityExpansionError = StringUtil.toNonNullString(ex.getMessage())
                        .startsWith("JAXP00010001:");
               }
            }
            if (ex instanceof SAXParseException) {
               final SAXParseException sax = (SAXParseException) ex;
               // Keeps the longest system id seen and the largest line and column, taking each
               // maximum independently across the chain.
               if (StringUtil.toNonNullString(sax.getSystemId()).length() > StringUtil.toNonNullString(uriWithError).length()) {
                  uriWithError = sax.getSystemId();
               }
               if (sax.getLineNumber() > line) {
                  line = sax.getLineNumber();
               }
               if (sax.getColumnNumber() > column) {
                  column = sax.getColumnNumber();
               }
            }
            // SAXIOException carries its SAX exception separately from getCause, so it is followed
            // explicitly to reach the parse error.
            if (ex instanceof SAXIOException) {
               // unwrap to detect length constraint
               ex = ((SAXIOException) ex).getSAXException();
            } else {
               ex = ex.getCause();
            }
         }
         if (isLengthConstraintError || isEntityExpansionError) {
            final StringBuilder message = new StringBuilder(256);
            message.append(
                  isLengthConstraintError ? "Text exceeded length constraint"
                        : "Entity expansions exceeded constraint");
            message.append(" in external SVG");
            // Falls back to the decoded URL when no usable system id came from the parse
            // exceptions.
            String sourceUrl = UrlUtils.normalizeUriString(uriWithError);
            if (StringUtil.isNullOrEmpty(sourceUrl)) {
               sourceUrl = UrlUtils.urlToNormalizedString(uri);
            }
            if (!StringUtil.isNullOrEmpty(sourceUrl)) {
               message.append(": \"");
               message.append(sourceUrl);
               message.append("\"");
               if ((line > 0) && (column > 0) && (line > 1 || column > 1)) {
                  message.append(" at line ");
                  message.append(line);
                  message.append(", column ");
                  message.append(column);
               }
            }
            viewRoot.setTerminatingException(
                  new DallaTorException(message.toString()));
         }
         return null;
      }
   }

   public static Document parseDocument(byte[] imageData, String url, String base) throws IOException {
      byte[] gunzipped = imageData;
      // A gzip stream is fully inflated into memory before parsing. The output buffer starts at
      // the compressed length and grows as needed.
      if (isGzipped(imageData)) {
         final GZIPInputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(imageData));
         final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(imageData.length);
         final byte[] buffer = new byte[1024];
         int count = 0;
         // Reads in 1024-byte chunks until read returns -1 at the end of the stream.
         while ((count = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, count);
         }
         outputStream.close();
         gunzipped = outputStream.toByteArray();
      }

      final String baseUrl = UrlUtils.resolveAndNormalize(base, url);
      
      String resolved = baseUrl;
      // A null resolved URL or a data: URL leaves the document URI empty.
      if (resolved == null || resolved.toLowerCase().startsWith("data:")) {
         // data: URIs are not used as document URI
         resolved = "";
      }
      // Uses the SVG-specific loader, so parsing always goes through SvgDocumentFactory.
      final DocumentLoader loader = new SvgDocumentLoader(new UserAgentAdapter());
      final Document document = loader.loadDocument(resolved, new ByteArrayInputStream(gunzipped));
      return document;
   }

   /**
    * Compares the first two bytes, read little-endian, with the gzip magic header 0x1f 0x8b. The
    * input needs at least two bytes.
    */
   private static boolean isGzipped(final byte[] imageData) {
      return 0x8b1f == ((imageData[0] & 0xff) | ((imageData[1] << 8) & 0xff00));
   }

   private static final String SAMPLE_SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100\"><g><path fill=\"none\" stroke=\"orange\" stroke-width=\"1\" stroke-linejoin=\"round\" d=\"M50 8 L 31 91 L 85 24 L 6 61.5 L 94 61.5 L 15 24 L 69 91z\"/>\r\n </g></svg>";
   
   public static void renderSample() throws IOException {
      // parse SVG
      byte[] imageData = SAMPLE_SVG.getBytes();
      final Document document = parseDocument(imageData, null, null);
      
      // build GVTree
      GraphicsNode gvTree = buildGraphicsNode(document);
      // The bounding box sets the raster size, rounded up, so fractional bounds are not cut off.
      final Rectangle2D bbox = gvTree.getBounds();
      
      // Draw GVTree into an image
      BufferedImage image = new BufferedImage(
            (int)Math.ceil(bbox.getWidth()), 
            (int)Math.ceil(bbox.getHeight()), 
            BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      gvTree.paint(g);
      g.dispose();
   }
   
   private static GraphicsNode buildGraphicsNode(final Document document) {
      final UserAgentAdapter userAgent = new UserAgentAdapter();
      final DocumentLoader loader = new DocumentLoader(userAgent);
      final GVTBuilder gvtBuilder = new GVTBuilder();
      final BridgeContext context = new BridgeContext(userAgent, loader);
      // Dynamic state is set before build, so the tree is built for a dynamic document.
      context.setDynamicState(BridgeContext.DYNAMIC);

      final GraphicsNode gvTree = gvtBuilder.build(context, document);
      // Fails fast when the bridge cannot produce a tree or cannot determine the document size.
      if (gvTree == null) {
         throw new IllegalArgumentException("GVT tree could not be created");
      }
      if (context.getDocumentSize() == null) {
         throw new IllegalArgumentException("document size could not be determined");
      }
      return gvTree;
   }

   /**
    * Specialized wrapper of {@link DocumentLoader} for SVGs, providing a {@link SAXSVGDocumentFactory}.
    */
   private final static class SvgDocumentLoader extends DocumentLoader {

      private SvgDocumentLoader(final UserAgent userAgent) {
         super(userAgent);
         // Replaces the inherited document factory, so documents loaded through this loader use
         // SvgDocumentFactory.
         this.documentFactory = new SvgDocumentFactory();
      }
   }

   private final static class SvgDocumentFactory extends SAXSVGDocumentFactory {
      private SvgDocumentFactory() {
         super(null, true);
      }
      
      // Ensure creating an SVG12DOMImplementation regardless of the desired mimetype.
      @Override
      public DOMImplementation getDOMImplementation(String mimetype) {
         return SVG12DOMImplementation.getDOMImplementation();
      }
   }
}
