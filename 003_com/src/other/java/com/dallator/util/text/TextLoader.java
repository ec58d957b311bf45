package com.dallator.util.text;

import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.ResourceType;
import com.dallator.util.text.charset.DocumentDecoder2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URLStreamHandler;

import org.xml.sax.InputSource;

/**
 * Loads text sources from input streams or readers.
 */
public class TextLoader {

    //
    ////////////////////////////////////////////////////////////////////////////
    //                        Members
    ////////////////////////////////////////////////////////////////////////////

    /** The log. */
    protected final Log log;

    /** The URL handler used for loading external resources. */
    private URLStreamHandler urlHandler;

    //
    ////////////////////////////////////////////////////////////////////////////
    //                        Methods
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Create a text loader.
     */
    public TextLoader() {
        this.log = new Log();
        // The public API URL handler is the default until setUrlHandler replaces it.
        this.urlHandler = SecurityContext.DEFAULT_PUBLIC_API_URL_HANDLER;
    }

    /**
     * Load a text source from a byte stream or a character stream.
     *
     * @param systemId The system id
     * @param input The byte stream
     * @param characters The character stream
     * @param encoding The encoding or null
     * @return The document
     * @throws IOException If an I/O error occurs
     */
    public XMLSource load(final String systemId, final InputStream input,
                          final Reader characters, final String encoding) throws IOException {
        final InputSource inputSource = new InputSource();
        // Both streams are passed on; which one is read and how the null encoding is detected is
        // left to the decoder.
        inputSource.setEncoding(encoding);
        inputSource.setSystemId(systemId);
        inputSource.setByteStream(input);
        inputSource.setCharacterStream(characters);
        // The subclass resource type applies only here; the InputSource overload always uses
        // DOCUMENT.
        return parse(inputSource, getResourceType());
    }

    /**
     * Load a document from an input source.
     *
     * @param inputSource The input source
     * @return The document
     * @throws IOException If an I/O error occurs
     */
    public XMLSource load(final InputSource inputSource) throws IOException {
        // This overload ignores getResourceType, so a stylesheet loader still reads the input as a
        // document here.
        return parse(inputSource, ResourceType.DOCUMENT);
    }

    /**
     * Set the URL handler to be used for loading external resources.
     *
     * @param handler The URL stream handler
     * @see com.dallator.security.SecurityContext#DEFAULT_PUBLIC_API_URL_HANDLER
     */
    public void setUrlHandler(URLStreamHandler handler) {
        this.urlHandler = handler;
    }

    public Log getLog() {
        return log;
    }

    //
    //-------------------------------------------------------------------------
    // Implementation of methods.
    //-------------------------------------------------------------------------
    //

    /**
     * Return the resource type.
     * @return The resource type
     * @see com.dallator.util.ResourceType
     */
    protected ResourceType getResourceType() {
        return ResourceType.UNKNOWN;
    }

    /**
     * Read a text source from the input source.
     *
     * @param inputSource The input source
     * @param resourceType The resource type
     * @return The parsed source
     * @throws IOException If an I/O error occurs
     */
    private XMLSource parse(final InputSource inputSource,
                            final ResourceType resourceType) throws IOException {
        // The current URL handler and logger are read on every call, so setUrlHandler affects
        // later loads only.
        return DocumentDecoder2.readSource(inputSource, resourceType, urlHandler, log.getLogger());
    }

    /**
     * Does nothing.
     * @param validating Ignored
     */
    public void setValidating(boolean validating) {
    }
}
