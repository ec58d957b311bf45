/*
 * Turns SAX, CSS or XML sources into decoded text by driving a DocumentDecoder. Each entry point
 * first sets a sniff scope, the declared encoding and an optional logger or fallback. It then
 * feeds the decoder either the source's byte stream or a connection on a URL built through
 * SecurityContext.untrusted(). Afterwards the decoder's encoding name, text or reader, and final
 * URL are copied onto the result. Sources that already hold characters only get their encoding
 * checked through CharsetLookup, with EncodingSniffer as the second choice.
 */
package com.dallator.util.text.charset;

import com.dallator.security.SecurityContext;
import com.dallator.util.IoUtils;
import com.dallator.util.ResourceType;
import com.dallator.util.StringUtils;
import com.dallator.util.text.XMLSource;

import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.charset.Charset;
import java.util.logging.Logger;

import org.xml.sax.InputSource;

// Provides character decoding for documents loaded from byte resources.
//
public class DocumentDecoder2 {
    
    //
    //----- Constructor that Prohibits Instantiation ---------------------------
    //
    
    private DocumentDecoder2() {
        // thou shallst not instantiate (thou must stick to static call)
    }

    //
    //----- Sniffing -----------------------------------------------------------
    //
    
    // Modes for what to sniff for in document
    public enum SniffMode {
        // sniff for all supported declarations
        ALL, 
        // sniff for xml and html document declarations
        DOCUMENT,
        // sniff for CSS charset declarations (e.g. "@charset")
        CSS ,
        // do nothing (useful for script content, etc.)
        NONE;
    };
    
    // The x-user-defined charset
    public static Charset defaultCharset() {
        return CharsetTables.userDefined;
    }
    
    // The charset that matches a charset name (shorthand for lookupCharset)
    public static Charset charsetFor(String charsetName) {
        // Never returns null, because lookupCharset replaces a failed lookup with UTF-8.
        return lookupCharset(charsetName, false);
    }
    
    // Determines the charset for a name, falling back to a default charset if none is found
    public static Charset lookupCharset(String charsetName, boolean isSniffed) {
        Charset selectedCharset = CharsetLookup.resolve(charsetName, isSniffed);
        // A name that CharsetLookup cannot resolve, such as "no-such-charset", yields
        // StringUtils.UTF8_CHARSET.
        return (selectedCharset == null) ? StringUtils.UTF8_CHARSET : selectedCharset;
    }
    
    // Attempts to sniff charset mentioned in the head of XML or HTML document
    // Looks for encoding attribute of XML and charset <meta> of HTML.
    public static String sniffEncoding(String documentHead) {
        // The XML declaration wins over an HTML meta tag when both are present. An empty result
        // from either counts as not found, and null is returned if neither matches.
        String xmlEncoding = EncodingSniffer.xmlEncodingFromString(documentHead);
        if(!StringUtils.isEmpty(xmlEncoding)) return xmlEncoding;
        String htmlEncoding = EncodingSniffer.htmlMetaCharsetFromString(documentHead);
        if(!StringUtils.isEmpty(htmlEncoding)) return htmlEncoding;
        return null;
    }
    
    // constructs a new document decoder
    public static DocumentDecoder newSourceDecoder() {
        return new DocumentDecoder();
    }
    
    public static InputSource readInputSource(InputSource source,
			URLStreamHandler handler, Logger logger)
			throws IOException {
		// Runs only when no character stream is set; a source that already has one is returned
		// untouched.
		if (source.getCharacterStream() == null) {
			DocumentDecoder reader = new DocumentDecoder();
			reader.withLogger(logger);
			reader.withScope(SniffMode.DOCUMENT);
			reader.withDeclaredEncoding(source.getEncoding());
			// A byte stream takes priority, and the system id is opened only when there is none.
			if (source.getByteStream() != null) {
				reader.fromStream(source.getByteStream());
			} else {
				// The URL comes from a security context tagged as a document, using the caller's
				// stream handler.
				SecurityContext.UntrustedSecurityContext context = SecurityContext.untrusted().withResourceType(ResourceType.DOCUMENT);
				URL url = context.newURL(source.getSystemId(), handler);
				reader.fromConnection(url.openConnection());
				}
			// The same source object is updated in place and returned. Its system id is replaced
			// only when the decoder reports a URL.
			source.setEncoding(reader.getEncodingName());  
			source.setCharacterStream(reader.getReader());
			if (reader.getUrl() != null) {
				source.setSystemId(reader.getUrl());
			}
		}
		return source;
	}

	/**
	 * Mirrors readInputSource for style sheets. It uses CSS sniffing, a caller-given fallback
	 * encoding, no logger, the STYLESHEET resource type, and the URI field in place of the system
	 * id.
	 */
	public static com.dallator.w3c.css.sac.InputSource readStyleSheetSource(
			com.dallator.w3c.css.sac.InputSource source,
			URLStreamHandler handler, String fallbackEncoding)
			throws IOException {
		if (source.getCharacterStream() == null) {
			DocumentDecoder reader = new DocumentDecoder();
			reader.withScope(SniffMode.CSS);
			reader.withFallbackEncoding(fallbackEncoding);
			reader.withDeclaredEncoding(source.getEncoding());
			if (source.getByteStream() != null) {
				reader.fromStream(source.getByteStream());
			} else {
				SecurityContext.UntrustedSecurityContext context = SecurityContext.untrusted().withResourceType(ResourceType.STYLESHEET);
				URL url = context.newURL(source.getURI(), handler);
				reader.fromConnection(url.openConnection());
			}
			source.setEncoding(reader.getEncodingName());
			source.setCharacterStream(reader.getReader());
			if (reader.getUrl() != null) {
				source.setURI(reader.getUrl());
			}
		}
		return source;
	}

    public static XMLSource loadDocument(XMLSource source, URLStreamHandler handler) throws IOException {
		return loadDocument(source, handler, false);
	}

    public static XMLSource loadDocument(XMLSource source, URLStreamHandler handler,
			boolean fromXMLView) throws IOException {
		// Both shorter overloads end here with DOCUMENT as the resource type; the two-argument
		// form also passes fromXMLView false.
		return loadDocument(source, ResourceType.DOCUMENT, handler,
				fromXMLView);
	}

	public static XMLSource loadDocument(XMLSource source, ResourceType resourceType, URLStreamHandler handler,
			boolean fromXMLView) throws IOException {
		// A source with no text yet is fetched from its system id, with the security context
		// tagged by resourceType.
		if (source.getDocument() == null) {
			DocumentDecoder reader = new DocumentDecoder();
			reader.withScope(SniffMode.DOCUMENT);
			reader.withDeclaredEncoding(source.getEncoding());
			SecurityContext.UntrustedSecurityContext context = SecurityContext.untrusted().withResourceType(resourceType);
			URL url = context.newURL(source.getSystemId(), handler);
			reader.fromConnection(url.openConnection());
			source.setByteOrderMark(reader.hasBom());
			source.setEncoding(reader.getEncodingName()); 
			source.setDocument(reader.getText());
			if (reader.getUrl() != null) {
				source.setSystemId(reader.getUrl());
			}
        } else if (!fromXMLView) {
			// keep a supported declared encoding, otherwise sniff it from the document
			String encoding = source.getEncoding();
			// A declared "utf-8" that CharsetLookup knows is kept. An unknown "bogus" is replaced
			// by whatever sniffEncoding finds in the text, and if that is also unknown the
			// encoding becomes null. With fromXMLView true, existing text leaves the encoding
			// untouched.
			Charset charset = CharsetLookup.lookup(encoding);
			if (charset == null) {
				encoding = DocumentDecoder2.sniffEncoding(source.getDocument());
				charset = CharsetLookup.lookup(encoding);
			}
			source.setEncoding(charset != null ? encoding : null);
		}
		return source;
	}
    
    public static XMLSource readSource(InputSource source,
			ResourceType resourceType, URLStreamHandler handler,
			Logger logger) throws IOException {
		return readSource(source, resourceType, handler, logger, false);
	}

    public static XMLSource readSource(InputSource source,
			ResourceType resourceType, URLStreamHandler handler,
			Logger logger, boolean fromXMLView) throws IOException {
		// Builds a new XMLSource and never modifies the given InputSource. The system id is copied
		// first and may later be replaced by the decoder's URL.
		XMLSource xmlSource = new XMLSource();
		xmlSource.setSystemId(source.getSystemId());
        if (source.getCharacterStream() != null) {
			// character streams are read directly
			String text = IoUtils.readText(source.getCharacterStream(), true);
			DocumentDecoder.logDocumentSize(text, null, logger);
			xmlSource.setDocument(text);
			// Outside the XML view, the declared encoding must pass CharsetLookup, or else one is
			// sniffed from the text. If neither resolves, setEncoding is not called.
			if (!fromXMLView) {
				String encoding = source.getEncoding();
				Charset charset = CharsetLookup.lookup(encoding);
				if (charset == null) {
					encoding = DocumentDecoder2.sniffEncoding(text);
					charset = CharsetLookup.lookup(encoding);
				}
				if (charset != null) {
					xmlSource.setEncoding(encoding);
				}
			} else {
				// In the XML view the declared encoding is kept without any lookup, and an empty
				// one becomes null.
				xmlSource.setEncoding(!StringUtils.isEmpty(source
						.getEncoding()) ? source.getEncoding() : null);
			}
		} else {
            DocumentDecoder decoder = new DocumentDecoder();
			decoder.withLogger(logger);
			// The sniff scope follows the resource type here, so a SCRIPT source gets
			// SniffMode.NONE, whereas readInputSource always uses DOCUMENT.
			decoder.withScope(sniffModeFor(resourceType));
			decoder.withDeclaredEncoding(source.getEncoding());
            if (source.getByteStream() != null) {
                decoder.fromStream(source.getByteStream());
            } else {
				SecurityContext.UntrustedSecurityContext context = SecurityContext
						.untrusted()
						.withResourceType(resourceType);
				URL url = context.newURL(source.getSystemId(), handler);
                decoder.fromConnection(url.openConnection());
            }
            xmlSource.setByteOrderMark(decoder.hasBom());
            xmlSource.setEncoding(decoder.getEncodingName());  
            xmlSource.setDocument(decoder.getText());
			if (decoder.getUrl() != null) {
				xmlSource.setSystemId(decoder.getUrl());
            }
        }
		return xmlSource;
            }
            
	private static SniffMode sniffModeFor(ResourceType resourceType) {
		// Null, and any type not listed below, map to ALL, the widest sniffing.
		if (resourceType == null) {
			return SniffMode.ALL;
        }
		switch (resourceType) {
		case DOCUMENT:
		case RUNNING_DOCUMENT:
		case IFRAME:
			return SniffMode.DOCUMENT;
		case STYLESHEET:
			return SniffMode.CSS;
		case SCRIPT:
			return SniffMode.NONE;
		default:
			return SniffMode.ALL;
		}
	}

}
