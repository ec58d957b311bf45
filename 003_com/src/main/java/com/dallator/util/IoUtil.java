/*
 * Wraps byte arrays and strings in streams and readers that can later give back their backing
 * data. Code that receives only an InputStream or Reader can then recover the array or text
 * without copying it. asInputStream and asReader create the private subclasses, and extractBytes
 * and extractString recognise them and return their data. extractBytes also has a narrower
 * fallback for a plain ByteArrayInputStream.
 */
package com.dallator.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

public class IoUtil {

  public static final InputStream asInputStream(byte[] data) {
    return new ExposedByteArrayInputStream(data);
  }

  public static final Reader asReader(String text) {
    return new ExposedStringReader(text);
  }

  public static final byte[] extractBytes(InputStream stream) {
    if (stream instanceof ByteArrayInputStream) {
      if (stream instanceof ExposedByteArrayInputStream) {
        // Returns the array that was passed to asInputStream, whole, no matter how much of the
        // stream has already been read.
        return ((ExposedByteArrayInputStream)stream).getBuffer();
      }
      else if (stream.getClass() == ByteArrayInputStream.class) {
        // The fallback reads the remaining bytes into a fresh array, which consumes the stream.
        // Subclasses other than the exposed one skip it and get null.
        try {
          int avail = stream.available();
          // Zero bytes left, 0x40000000 or more, or a short read all give null.
          if (avail > 0 && avail < ONE_GB) {
            byte[] buf = new byte[avail];
            if (stream.read(buf) == avail) {
              return buf;
            }
          }
        }
        catch (Exception ex) {
          // Ignore
        }
      }
    }
    return null;
  }

  public static final String extractString(Reader reader) {
    if (reader instanceof ExposedStringReader) {
      return ((ExposedStringReader)reader).getText();
    }
    return null;
  }

  private static final class ExposedByteArrayInputStream extends ByteArrayInputStream {

    private ExposedByteArrayInputStream(byte[] buf) {
      super(buf);
    }

    private final byte[] getBuffer() {
      return this.buf;
    }

  }

  private static final class ExposedStringReader extends StringReader {

    private String text;

    private ExposedStringReader(String s) {
      super(s);
      this.text = s;
    }

    private final String getText() {
      return this.text;
    }

    @Override
    public void close() {
      super.close();
      // Dropping the text means extractString returns null once the reader is closed.
      this.text = null;
    }
  }

  private static final int ONE_GB = 0x40000000;

}
