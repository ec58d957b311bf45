package com.dallator.util.text.decode;

import com.dallator.security.SecurityContext;
import com.dallator.util.ResourceIo;
import com.dallator.util.ResourceType;
import com.dallator.util.TextUtils;
import com.dallator.util.text.XMLSource;
import com.dallator.util.text.charset.CharsetLookup;
import com.dallator.util.text.charset.DocumentDecoder;
import com.dallator.util.text.charset.DocumentDecoder2;
import com.dallator.util.text.charset.EncodingSniffer;

import java.io.IOException;
import java.net.URLStreamHandler;
import java.nio.charset.Charset;
import java.util.logging.Logger;

import org.xml.sax.InputSource;

/**
 * Text decoding utilities.
 */
public class TextDecoder {

    /**
     * Selects the kind of content a DocumentDecoder is set up for; toResourceScope maps
     * ResourceType onto it.
     */
    public static enum ResourceScope {
        ALL,
        DOCUMENT,
        CSS,
        NONE
    }

    /**
     * Only static methods; not meant to be instantiated.
     */
    private TextDecoder() {
    }

    /**
     * Tries to determine the character set name from the given text, first from its declaration, then from its meta information. When neither yields a
     * character set name, {@code null} is returned.
     */
    public static String sniffEncoding(String content) {
        // A declaration takes precedence over meta information, and an empty result counts as
        // absent.
        String encoding = EncodingSniffer.xmlEncodingFromString(content);
        if (!TextUtils.isEmpty(encoding)) {
            return encoding;
        }
        encoding = EncodingSniffer.htmlMetaCharsetFromString(content);
        if (!TextUtils.isEmpty(encoding)) {
            return encoding;
        }
        return null;
    }

    /**
     * Returns a new {@link com.dallator.util.text.charset.DocumentDecoder} instance for explicit document decoding.
     *
     * @return An instance of an explicit document decoder.
     */
    public static DocumentDecoder newDecoder() {
        return DocumentDecoder2.newSourceDecoder();
    }

    /**
     * Fills in a character stream only when the source has none, preferring its byte stream over
     * opening its system id. The encoding is written back to the same instance. So is the system
     * id, but only when the decoder reports one.
     */
    public static InputSource resolveCharacterStream(InputSource is, URLStreamHandler urlHandler, Logger logger) throws IOException {
        if (is.getCharacterStream() == null) {
            DocumentDecoder decoder = DocumentDecoder2.newSourceDecoder();
            decoder.withLogger(logger);
            decoder.withScope(toSniffMode(TextDecoder.ResourceScope.DOCUMENT));
            decoder.withDeclaredEncoding(is.getEncoding());
            if (is.getByteStream() != null) {
                decoder.fromStream(is.getByteStream());
            } else {
                decoder.fromConnection(SecurityContext.untrusted().withResourceType(ResourceType.DOCUMENT)
                        .newURL(is.getSystemId(), urlHandler).openConnection());
            }
            is.setEncoding(decoder.getEncodingName());
            is.setCharacterStream(decoder.getReader());
            if (decoder.getUrl() != null) {
                is.setSystemId(decoder.getUrl());
            }
        }
        return is;
    }

    /**
     * Same steps as resolveCharacterStream for a stylesheet source, decoded with CSS scope, the given
     * fallback encoding and without a logger.
     */
    public static com.dallator.w3c.css.sac.InputSource resolveStylesheetSource(com.dallator.w3c.css.sac.InputSource is,
                                                                                  URLStreamHandler urlHandler,
                                                                                  String fallbackEncoding) throws IOException {
        if (is.getCharacterStream() == null) {
            DocumentDecoder decoder = DocumentDecoder2.newSourceDecoder();
            decoder.withScope(toSniffMode(TextDecoder.ResourceScope.CSS));
            decoder.withFallbackEncoding(fallbackEncoding);
            decoder.withDeclaredEncoding(is.getEncoding());
            if (is.getByteStream() != null) {
                decoder.fromStream(is.getByteStream());
            } else {
                decoder.fromConnection(SecurityContext.untrusted().withResourceType(ResourceType.STYLESHEET)
                        .newURL(is.getURI(), urlHandler).openConnection());
            }
            is.setEncoding(decoder.getEncodingName());
            is.setCharacterStream(decoder.getReader());
            if (decoder.getUrl() != null) {
                is.setURI(decoder.getUrl());
            }
        }
        return is;
    }

    /**
     * Loads documents from the given URL and return the raw document as well as the encoding, if specified.
     */
    public static XMLSource loadDocument(XMLSource document, URLStreamHandler urlHandler) throws IOException {
        return loadDocumentWithFlag(document, urlHandler, false);
    }

    /**
     * Loads documents from the given URL and return the raw document as well as the encoding, if specified.
     */
    public static XMLSource loadDocumentWithFlag(XMLSource document, URLStreamHandler urlHandler,
                                                 boolean isExacterThanTheExactTest) throws IOException {
        return ensureDocument(document, ResourceType.DOCUMENT, urlHandler, isExacterThanTheExactTest);
    }

    /**
     * Fetches the text only when the source holds none, always through its system id. Text that is
     * already present is only checked for a usable encoding. The given instance is updated and
     * returned.
     */
    public static XMLSource ensureDocument(XMLSource document, ResourceType resourceType,
                                           URLStreamHandler urlHandler, boolean isExacterThanTheExactTest) throws IOException {
        if (document.getDocument() == null) {
            DocumentDecoder decoder = DocumentDecoder2.newSourceDecoder();
            decoder.withScope(toSniffMode(TextDecoder.ResourceScope.DOCUMENT));
            decoder.withDeclaredEncoding(document.getEncoding());
            decoder.fromConnection(SecurityContext.untrusted().withResourceType(resourceType)
                    .newURL(document.getSystemId(), urlHandler).openConnection());
            document.setByteOrderMark(decoder.hasBom());
            document.setEncoding(decoder.getEncodingName());
            document.setDocument(decoder.getText());
            if (decoder.getUrl() != null) {
                document.setSystemId(decoder.getUrl());
            }
        } else if (!isExacterThanTheExactTest) {
            String encoding = document.getEncoding();
            Charset charset = CharsetLookup.lookup(encoding);
            if (charset == null) {
                // Fall back to the encoding declared within the document itself
                encoding = TextDecoder.sniffEncoding(document.getDocument());
                charset = CharsetLookup.lookup(encoding);
            }
            // An encoding that neither the caller nor the document can resolve to a charset is
            // cleared, so later steps never see an unusable name.
            document.setEncoding(charset != null ? encoding : null);
        }

        return document;
    }

    /**
     * Extracts the raw data from the input source and returns the raw document as well as the encoding, if specified.
     */
    public static XMLSource readSource(InputSource source, ResourceType resourceType, URLStreamHandler urlHandler,
                                       Logger logger) throws IOException {
        return readSourceWithFlag(source, resourceType, urlHandler, logger, false);
    }

    /**
     * Extracts the raw data from the input source and returns the raw document as well as the encoding, if specified.
     */
    public static XMLSource readSourceWithFlag(InputSource source, ResourceType resourceType,
                                               URLStreamHandler urlHandler, Logger logger,
                                               boolean isExacterThanTheExactTest) throws IOException {
        XMLSource document = new XMLSource();
        document.setSystemId(source.getSystemId());
        if (source.getCharacterStream() != null) {
            // The character stream is already decoded, so the encoding recorded below only
            // describes the source. No byte order mark is available on this path.
            String content = ResourceIo.readText(source.getCharacterStream(), true);
            DocumentDecoder.logDocumentSize(content, null, logger);
            document.setDocument(content);
            if (!isExacterThanTheExactTest) {
                String encoding = source.getEncoding();
                Charset charset = CharsetLookup.lookup(encoding);
                if (charset == null) {
                    // Fall back to the encoding declared within the document itself
                    encoding = TextDecoder.sniffEncoding(content);
                    charset = CharsetLookup.lookup(encoding);
                }
                if (charset != null) {
                    document.setEncoding(encoding);
                }
            } else {
                // With the flag set, the caller's encoding is kept unresolved; only an empty name
                // becomes null.
                document.setEncoding(!TextUtils.isEmpty(source.getEncoding()) ? source.getEncoding() : null);
            }
        } else {
            DocumentDecoder decoder = DocumentDecoder2.newSourceDecoder();
            decoder.withLogger(logger);
            TextDecoder.ResourceScope scope = toResourceScope(resourceType);
            decoder.withScope(toSniffMode(scope));
            decoder.withDeclaredEncoding(source.getEncoding());
            if (source.getByteStream() != null) {
                decoder.fromStream(source.getByteStream());
            } else {
                decoder.fromConnection(SecurityContext.untrusted().withResourceType(resourceType)
                        .newURL(source.getSystemId(), urlHandler).openConnection());
            }
            document.setByteOrderMark(decoder.hasBom());
            document.setEncoding(decoder.getEncodingName());
            document.setDocument(decoder.getText());
            if (decoder.getUrl() != null) {
                document.setSystemId(decoder.getUrl());
            }
        }

        return document;
    }

    private static DocumentDecoder2.SniffMode toSniffMode(ResourceScope scope) {
        return DocumentDecoder2.SniffMode.valueOf(scope.name());
    }

    /**
     * A null type and every type not listed below map to ALL, and scripts map to NONE.
     */
    private static ResourceScope toResourceScope(ResourceType resourceType) {
        if (resourceType == null) {
            return ResourceScope.ALL;
        }

        switch (resourceType) {
            case DOCUMENT:
            case IFRAME:
            case RUNNING_DOCUMENT:
                return ResourceScope.DOCUMENT;
            case STYLESHEET:
                return ResourceScope.CSS;
            case SCRIPT:
                return ResourceScope.NONE;
        }

        return ResourceScope.ALL;
    }

    /**
     * Convenience method this is using {@link TextUtils#DEFAULT_CHARSET} as the charset to decode the bytes.
     *
     * @param originalBytes The byte[] to be decoded.
     * @return The decoded bytes as a single string or {@code ""} in case of a null or empty array.
     */
    public static String decodeBytes(byte[] originalBytes) {
        // Null and empty input give "" without touching the charset.
        if (originalBytes == null || originalBytes.length == 0) {
            return "";
        }
        return new String(originalBytes, TextUtils.DEFAULT_CHARSET);
    }

    /**
     * Calls {@link #lookupCharset(java.lang.String, boolean)} without allowing a fallback mapping.
     *
     * @param charsetName The name of the character set.
     * @return The corresponding Charset, or {@link TextUtils#UTF_8} if none could be resolved.
     */
    public static Charset charsetOf(final String charsetName) {
        return lookupCharset(charsetName, false);
    }

    /**
     * Tries to retrieve a supported (i.e. installed) character set from an encoding name, which may be an alias.
     *
     * @param encoding The encoding name which may be an alias.
     * @param allowFallback Whether the resolver may use a fallback mapping when no valid mapping is available.
     * @return The character set according the encoding, or {@link TextUtils#UTF_8} when none could be resolved.
     */
    public static Charset lookupCharset(final String encoding, final boolean allowFallback) {
        // Never returns null: a name that cannot be resolved yields UTF-8.
        final Charset charset = CharsetLookup.resolve(encoding, allowFallback);

        if (charset != null) {
            return charset;
        }

        return TextUtils.UTF_8;
    }

}
