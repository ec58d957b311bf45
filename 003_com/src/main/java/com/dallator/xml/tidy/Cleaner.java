package com.dallator.xml.tidy;

import com.dallator.util.Log;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.htmlmodel.ParseState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * configure must run before clean: the subclasses here read content and call log without null
 * checks.
 */
public abstract class Cleaner {

    /**
     * Configures this cleaner with some settings.
     *
     * @param parseSource Content to cleanup.
     * @param aLog Logger.
     */
    public void configure(String parseSource, Log aLog) {
        content = parseSource;
        log = aLog;
    }

    /**
     * Cleans up the content and returns it as a string.
     *
     * @return Cleaned document, or {@code null} if there is no parse state.
     * @throws IOException
     */
    public abstract String clean(ParseState parseState, XMLSource xmlSource) throws IOException, SAXException;

    /**
     * Creates an InputSource Object used by some parsers.
     *
     * @param parseState Current parse state.
     * @param xmlSource XML source.
     */
    protected InputSource createInputSource(ParseState parseState, XMLSource xmlSource) {
        // A null parse state yields null, which the subclasses pass on as the result of clean.
        if (parseState != null) {
            InputSource source = new InputSource();
            // SAX prefers a character stream over any byte stream, so the encoding set below only
            // labels the source. The system id is kept so relative references can still be
            // resolved.
            source
                    .setCharacterStream(new StringReader(content));
            source.setSystemId(xmlSource.getSystemId());
            source.setEncoding(xmlSource.getEncoding());
            return source;
        }
        return null;
    }

  /**
   * Returns the content as a stream.
   *
   * @return Stream of the content.
   */
  protected InputStream asInputStream() {
    return new ByteArrayInputStream(content.getBytes());
  }

  /**
   * Returns the content as a reader.
   *
   * @return Reader. Never returns {@code null}.
   */
  protected Reader asReader() {
    // Each call returns a new reader over the same content, so every consumer starts at the
    // beginning.
    return new StringReader(content);
  }

    // ========================================================================
    //
    // Variables
    //
    // ========================================================================
    /*
     * The content to cleanup.
     */
    protected String content = null;

    /*
     * The Log.
     */
    protected Log log = null;
}
