package com.dallator.xml.cleanup;

import com.dallator.util.Log;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.load.ProcessingResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base class for cleanup processor plugins.
 */
public abstract class CleanupProcessor {

  /** XML content processed by this. */
  protected String content = null;

  /** Log for tasks. */
  protected Log log = null;

  /**
   * Configures processor with the specified content and logging device.
   *
   * @param content XML to process.
   * @param log Log for tasks of processor.
   */
  public void configure(String content, Log log) {
    // Must run before any of the to* methods, which read content directly; with null content they
    // throw NullPointerException instead of returning a stream.
    this.content = content;
    this.log = log;
  }

  /**
   * Cleans up the content of this with help of an external tool. Tries to ensure
   * that the result is well-formed XML and clears up invalid character
   * references.
   *
   * @param processingResult Container of problems found during the load
   * operation. Problems of this operation are to be appended.
   * @param source Identification and encoding information of the content.
   *
   * @null Cleaned-up content.
   *
   * @throws IOException The processing failed.
   * @throws SAXException The processing failed.
   */
  public abstract String cleanup(ProcessingResult processingResult, XMLSource source) throws IOException, SAXException;

  /**
   * Produces a SAX compatible source for the content to clean-up.
   * <p>
   * The method is used as to help the loading of the content with a SAX parser.
   * It can be used when the class has been configured.
   *
   * @param processingResult Indicator whether the InputSource is needed. If
   * <em>null</em>, then <em>null</em> is returned.
   * @param source Encoding and identification information of the content has to
   * be made available for the loading by a SAX parser.
   *
   * @null The content as InputSource.
   *
   * @see #configure(String, Log)
   */
  protected InputSource toInputSource(ProcessingResult processingResult, XMLSource source) {
    InputSource inputSource = null;
    // A null processingResult means no source is wanted, so the method returns null. source is
    // read only inside this branch, so it may be null then.
    if(processingResult != null) {
      inputSource = new InputSource();
      // The content goes in as characters, so a SAX parser reads this stream directly and uses the
      // encoding set below only as information, not for decoding.
      inputSource.setCharacterStream(new StringReader(content));
      inputSource.setSystemId(source.getSystemId());
      inputSource.setPublicId(source.getPublicId());
      inputSource.setEncoding(source.getEncoding());
    }
    return inputSource;
  }

  /**
   * Creates a byte stream of the content of this.
   *
   * @null Content as stream.
   */
  protected InputStream toInputStream() {
    // getBytes() encodes with the platform default charset, which need not match the encoding
    // named by the XMLSource.
    return new ByteArrayInputStream(content.getBytes());
  }

  /**
   * Creates a character stream if the content of this.
   *
   * @null Content as character stream.
   */
  protected Reader toReader() {
    return new StringReader(content);
  }
}
