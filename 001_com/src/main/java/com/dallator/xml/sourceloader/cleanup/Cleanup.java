package com.dallator.xml.sourceloader.cleanup;

import com.dallator.util.Log;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.XMLContainer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All clean up implementations should extend this class.
 *
 */
public abstract class Cleanup {

    /** The current html content. */
    protected String currentContent = null;

    /** A logger instance. */
    protected Log log = null;

    /**
     * Prepare the cleanup with a current content and a logger instance.
     *
     * @param   content
     * @param   log
     */
    public void prepare(String content, Log log) {
        // Must be called before cleanup(), because the subclasses log through this logger without
        // a null check.
        this.currentContent = content;
        this.log = log;
    }

    /**
     * Executes the cleanup of the given content.
     *
     * @param   container       Contains all informations about content, messages and sourcestages.
     * @param   xmlSource    The xmlSource.
     * @return  The cleaned content.
     */
    public abstract String cleanup(XMLContainer container, XMLSource xmlSource) throws IOException, SAXException;

    /**
     * Builds an input source over the current content, or <code>null</code>
     * if the container is <code>null</code>.
     */
    protected InputSource getInputSource(XMLContainer container, XMLSource source) {
        // The container only gates the result; the stream is built from currentContent, and a null
        // source throws NullPointerException.
        if (container != null) {
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(currentContent));
            inputSource.setSystemId(source.getSystemId());
            inputSource.setPublicId(source.getPublicId());
            inputSource.setEncoding(source.getEncoding());
            return inputSource;
        }
        return null;
    }

    protected InputStream getInputStream() {
        // Uses the platform default charset, not the source encoding, so non-ASCII text may differ
        // from the original bytes.
        return new ByteArrayInputStream(currentContent.getBytes());
    }

    protected Reader getReader() {
        return new StringReader(currentContent);
    }
}
