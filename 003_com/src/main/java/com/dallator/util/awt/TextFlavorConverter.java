/*
 * Turns a clipboard or drag-and-drop transfer object into a String. Strings pass through
 * unchanged; char arrays and CharBuffers become Readers, byte arrays and ByteBuffers become
 * InputStreams, and both paths end in one TextSourceLoader call that receives the flavor's charset
 * parameter. Any other type, a null argument, a null load result or an exception gives null.
 */
package com.dallator.util.awt;

import com.dallator.util.text.TextSource;
import com.dallator.util.text.TextSourceLoader;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

public class TextFlavorConverter {
  /**
   * Created on the first conversion that needs it and reused for later ones.
   */
  private TextSourceLoader loader;

  public String convert(final Object object, final DataFlavor dataFlavor) {
    if(object != null && dataFlavor != null) {
      if(object instanceof String) {
        return (String)object;
      } else if(object instanceof Reader) {
        return readFromReader((Reader)object, dataFlavor);
      } else if(object instanceof InputStream) {
        return readFromStream((InputStream)object, dataFlavor);
      } else if(object instanceof char[]) {
        return readFromChars((char[])object, dataFlavor);
      } else if(object instanceof CharBuffer) {
        return readFromCharBuffer((CharBuffer)object, dataFlavor);
      } else if(object instanceof byte[]) {
        return readFromBytes((byte[])object, dataFlavor);
      } else if(object instanceof ByteBuffer) {
        return readFromByteBuffer((ByteBuffer)object, dataFlavor);
      }
    }

    return null;
  }

  private String readFromReader(final Reader reader, final DataFlavor dataFlavor) {
    try {
      ensureLoader();
      // Only the reader argument is filled; the charset is null when the flavor carries no charset
      // parameter.
      final TextSource textSource = loader.load(null, null, reader, dataFlavor.getParameter("charset"));

      if(textSource == null) {
        return null;
      } else {
        return textSource.getDocument();
      }
    } catch(Exception ex) {
      // Failures are printed and swallowed, so callers only ever see null.
      ex.printStackTrace();
      return null;
    }
  }

  private String readFromStream(final InputStream stream, final DataFlavor dataFlavor) {
    try {
      ensureLoader();
      final TextSource textSource = loader.load(null, stream, null, dataFlavor.getParameter("charset"));

      if(textSource == null) {
        return null;
      } else {
        return textSource.getDocument();
      }
    } catch(Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  private String readFromChars(final char[] chars, final DataFlavor dataFlavor) {
    return readFromReader(new CharArrayReader(chars), dataFlavor);
  }

  private String readFromCharBuffer(final CharBuffer charBuffer, final DataFlavor dataFlavor) {
    // Only the chars between position and limit are copied, and the get advances the buffer's
    // position, so the buffer is consumed by the conversion.
    final char[] chars = new char[charBuffer.remaining()];
    charBuffer.get(chars, 0, chars.length);
    return readFromReader(new CharArrayReader(chars), dataFlavor);
  }

  private String readFromBytes(final byte[] bytes, final DataFlavor dataFlavor) {
    return readFromStream(new ByteArrayInputStream(bytes), dataFlavor);
  }

  private String readFromByteBuffer(final ByteBuffer byteBuffer, final DataFlavor dataFlavor) {
    // As with CharBuffer, the remaining bytes are copied and the buffer's position moves to its
    // limit.
    final byte[] bytes = new byte[byteBuffer.remaining()];
    byteBuffer.get(bytes, 0, bytes.length);
    return readFromStream(new ByteArrayInputStream(bytes), dataFlavor);
  }

  private final void ensureLoader() {
    if(loader == null) {
      loader = new TextSourceLoader();
    }
  }
}
