/*
 * Turns clipboard or drag-and-drop transfer data into a String by dispatching on its runtime type.
 * A String is returned as is. Character forms (Reader, char[], CharBuffer) end in loadFromReader,
 * and byte forms (InputStream, byte[], ByteBuffer) end in loadFromStream. Both pass the flavor's
 * charset parameter to a lazily created TextLoader and return the loaded document. Null arguments,
 * unsupported types and any failure during loading all yield null.
 */
package com.dallator.util.awt;

import com.dallator.util.text.TextLoader;
import com.dallator.util.text.TextSource;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
* Loads a <code>String</code> from transferred data. Supported data types are String, InputStream,
* Reader, byte[], ByteBuffer, char[] and CharBuffer.
*/

public class StringLoader {

  private TextLoader textLoader;

  public String load(Object transferData, DataFlavor transferFlavor) {
    if (transferData != null && transferFlavor != null) {
      if (transferData instanceof String) {
        return (String)transferData;
      }
      if (transferData instanceof Reader) {
        return loadFromReader((Reader)transferData, transferFlavor);
      }
      if (transferData instanceof InputStream) {
        return loadFromStream((InputStream)transferData, transferFlavor);
      }
      if (transferData instanceof char[]) {
        return loadFromChars((char[])transferData, transferFlavor);
      }
      if (transferData instanceof CharBuffer) {
        return loadFromCharBuffer((CharBuffer)transferData, transferFlavor);
      }
      if (transferData instanceof byte[]) {
        return loadFromBytes((byte[])transferData, transferFlavor);
      }
      if (transferData instanceof ByteBuffer) {
        return loadFromByteBuffer((ByteBuffer)transferData, transferFlavor);
      }
    }
    return null;
  }

  private String loadFromReader(Reader reader, DataFlavor transferFlavor) {
    try {
      ensureLoader();
      // Any Throwable from loading is printed and turned into a null result rather than passed to
      // the caller.
      TextSource source = textLoader.load(null, null, reader, transferFlavor.getParameter("charset"));
      return source == null ? null : source.getDocument();
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return null;
  }

  private String loadFromStream(InputStream stream, DataFlavor transferFlavor) {
    try {
      ensureLoader();
      TextSource source = textLoader.load(null, stream, null, transferFlavor.getParameter("charset"));
      return source == null ? null : source.getDocument();
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return null;
  }

  private String loadFromChars(char[] transferData, DataFlavor transferFlavor) {
    return loadFromReader(new CharArrayReader(transferData), transferFlavor);
  }

  private String loadFromCharBuffer(CharBuffer transferData, DataFlavor transferFlavor) {
    // Copies only the remaining characters; reading them advances the buffer's position to its
    // limit.
    int remaining = transferData.remaining();
    char[] data = new char[remaining];
    transferData.get(data, 0, remaining);
    return loadFromReader(new CharArrayReader(data), transferFlavor);
  }

  private String loadFromBytes(byte[] transferData, DataFlavor transferFlavor) {
    return loadFromStream(new ByteArrayInputStream(transferData), transferFlavor);
  }

  private String loadFromByteBuffer(ByteBuffer transferData, DataFlavor transferFlavor) {
    // As with CharBuffer, only the remaining bytes are copied, and the buffer's position is
    // advanced.
    int remaining = transferData.remaining();
    byte[] data = new byte[remaining];
    transferData.get(data, 0, remaining);
    return loadFromStream(new ByteArrayInputStream(data), transferFlavor);
  }

  /**
   * Creates the TextLoader once per StringLoader on first use and reuses it afterwards.
   */
  private final void ensureLoader() {
    if (textLoader == null) {
      textLoader = new TextLoader();
    }
  }

}
