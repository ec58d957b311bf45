package com.dallator.util.text;

import com.dallator.security.SecurityContext;
import com.dallator.util.StringUtils;
import com.dallator.util.SystemUtils;
import com.dallator.util.text.charset.DocumentDecoder2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

/**
 * A <tt>TextSourceWriter</tt> serves as a service for storing the contents of
 * a text source to an external file.
 * 
 */
public class TextSourceWriter {

  /**
   * Contains the line separator to use.
   */
  private String lineSeparator;

  /**
   * Constructor.
   */
  public TextSourceWriter() {
    super();
  }

  /**
   * Sets the line separator to be used when storing text source contents.
   * Example:
   * 
   * <pre>
   * writer.setLineSeparator(&quot;\r\n&quot;);
   * </pre>
   * 
   * If <tt>null</tt> or a value other than CR LF, CR or LF is provided, the
   * value returned by {@link SystemUtils#getLineSeparator()} is used.
   * 
   * @param lineSeparator
   *          line separator to use.
   */
  public void setLineSeparator(String lineSeparator) {
    this.lineSeparator = lineSeparator;
  }

  /**
   * Returns the currently configured line separator.
   * 
   * @return line separator currently in use. Could be <tt>null</tt> which means
   *         that the value returned by {@link SystemUtils#getLineSeparator()}
   *         is used.
   */
  public String getLineSeparator() {
    return lineSeparator;
  }

  /**
   * Saves the text source to the file named by its system id.
   * 
   * @throws IOException
   *           if the file cannot be written.
   * @throws URISyntaxException
   *           if the system id is not a valid URI.
   */
  public void save(TextSource textSource) throws IOException, URISyntaxException {
    // A null text source is ignored and nothing is written.
    if (textSource != null) {
      write(SecurityContext.trusted().newFile(textSource.getSystemId()), textSource);
    }
  }

  /**
   * Saves the text source to a newly created temporary file.
   * 
   * @return the temporary file, or <tt>null</tt> if no text source is given.
   * @throws IOException
   *           if the file cannot be created or written.
   */
  public File saveToTempFile(TextSource textSource, String prefix, String suffix)
    throws IOException {
    if (textSource != null) {
      // The file exists on disk before write() runs. If writing throws, the exception propagates
      // and this method does not delete the file. File.createTempFile rejects a prefix shorter
      // than three characters.
      File file = File.createTempFile(prefix, suffix);
      write(file, textSource);
      return file;
    }
    return null;
  }

  /**
   * Writes the given text source to the given file. If the text source has a
   * byte order mark (BOM), one matching its encoding is written before the
   * document.
   * 
   * @param file
   *          the file to save to.
   * @param textSource
   *          the text source to save.
   * @throws IOException
   *           if the file cannot be written.
   */
  private void write(File file, TextSource textSource)
    throws IOException {
    // A null file or text source writes nothing.
    if (file == null || textSource == null) {
      return;
    }

    Charset charset = DocumentDecoder2.lookupCharset(textSource.getEncoding(),
      true);
    String document = textSource.getDocument();
    // Line breaks are normalised before encoding, so the separator bytes come out in the target
    // charset.
    document = StringUtils.replaceLineBreaks(document,
      lineSeparatorOrDefault());

    byte[] bom = null;
    if (textSource.getByteOrderMark()) {
      // Encodings with no mark, such as ISO-8859-1, give null.
      bom = byteOrderMark(charset.name());
    }
    // The whole document is encoded before the file is opened, so the existing file is not touched
    // until the bytes are ready. String.getBytes(Charset) replaces unmappable characters instead
    // of throwing.
    byte[] docBytes = document.getBytes(charset);

    // Opening the stream truncates any existing file at this path.
    FileOutputStream out = new FileOutputStream(file);
    try {
      if (bom != null) {
        out.write(bom);
      }
      out.write(docBytes);
    } finally {
      // Closing in finally releases the file handle even when a write throws.
      out.close();
    }
  }

  /**
   * Returns the byte order mark for a Unicode encoding name, matched ignoring case, or null when
   * the name has none. Example: "UTF-32LE" gives FF FE 00 00. Plain "UTF-32" is encoded
   * big-endian, so it receives the big-endian mark. Plain "UTF-16" gives null, because it writes
   * its own mark when encoded.
   */
  private byte[] byteOrderMark(String encoding) {
    if (encoding != null) {
      if (encoding.equalsIgnoreCase("UTF-8")) {
        return new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
      } else if (encoding.equalsIgnoreCase("UTF-16BE")) {
        return new byte[] { (byte) 0xFE, (byte) 0xFF };
      } else if (encoding.equalsIgnoreCase("UTF-16LE")) {
        return new byte[] { (byte) 0xFF, (byte) 0xFE };
      } else if (encoding.equalsIgnoreCase("UTF-16")) {
        return null;
      } else if (encoding.equalsIgnoreCase("UTF-32BE")) {
        return new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0xFE, (byte) 0xFF };
      } else if (encoding.equalsIgnoreCase("UTF-32LE")) {
        return new byte[] { (byte) 0xFF, (byte) 0xFE, (byte) 0x00, (byte) 0x00 };
      } else if (encoding.equalsIgnoreCase("UTF-32")) {
        return new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0xFE, (byte) 0xFF };
      }
    }
    return null;
  }

  /**
   * Only the exact strings "\r\n", "\r" and "\n" are used as given. null, "" or "\n\r" all fall
   * back to the system separator.
   */
  private String lineSeparatorOrDefault() {
    if (lineSeparator == null
      || !(lineSeparator.equals("\r\n") || lineSeparator.equals("\r") || lineSeparator.equals("\n"))) {
      return SystemUtils.getLineSeparator();
    }
    return lineSeparator;
  }
}
