/*
 * Turns a transferred data object into a String by branching on the object's runtime class.
 * Strings come back unchanged. Char arrays and CharBuffers are wrapped as a Reader, and byte
 * arrays and ByteBuffers as an InputStream. Reader and stream input is decoded by one TextLoader,
 * created on first use, using the flavor's charset parameter. A null argument, an unsupported
 * class or an exception during loading gives null.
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

public class FlavorTextExtractor
{
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  // PRIVATE FIELDS
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private TextLoader      decoder;

  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  // METHODS
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * Extracts text from any known object type flavor.
   * 
   * @param data the data to parse (length may be zero).
   * @param flavor the data flavor for analysing.
   * 
   * @return the text, or <code>null</code> if data cannot be converted from this flavor.
   */
  public String extractText(final Object data, final DataFlavor flavor)
  {
    final String doc;

    // Null data or a null flavor returns null at once and never creates the decoder.
    if(data != null && flavor != null)
    {
      //Depending on the class of the data, a suitable way of decoding is chosen
      if(data instanceof String)
      {
        // The flavor, including any charset it names, plays no part for String data.
        doc = (String) data;
      }
      else if(data instanceof Reader)
      {
        doc = readFromReader((Reader) data, flavor);
      }
      else if(data instanceof InputStream)
      {
        doc = readFromStream((InputStream) data, flavor);
      }
      else if(data instanceof char[])
      {
        doc = readFromChars((char[]) data, flavor);
      }
      else if(data instanceof CharBuffer)
      {
        doc = readFromCharBuffer((CharBuffer) data, flavor);
      }
      else if(data instanceof byte[])
      {
        doc = readFromBytes((byte[]) data, flavor);
      }
      else if(data instanceof ByteBuffer)
      {
        doc = readFromByteBuffer((ByteBuffer) data, flavor);
      }
      else
        doc = null;
    }
    else
      doc = null;

    return doc;
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private String readFromReader(Reader reader, DataFlavor flavor)
  {
    try
    {
      ensureDecoder();

      // The reader goes in the third argument with no stream. The charset is read from the
      // flavor's MIME parameters, and DataFlavor.getParameter gives null when the flavor names
      // none.
      TextSource source = this.decoder.load(null, null, reader, flavor.getParameter("charset"));

      // A null TextSource from the loader is passed on as a null result rather than an error.
      return source != null ? source.getDocument() : null;
    }
    catch(Exception ex)
    {
      // Exceptions end here after printing, so extractText's callers see only a null result and
      // never the cause.
      ex.printStackTrace();

      return null;
    }
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private String readFromStream(InputStream stream, DataFlavor flavor)
  {
    try
    {
      ensureDecoder();

      // Same as the reader path, except the stream is passed as the second argument and the reader
      // slot is null.
      TextSource source = this.decoder.load(null, stream, null, flavor.getParameter("charset"));

      return source != null ? source.getDocument() : null;
    }
    catch(Exception ex)
    {
      ex.printStackTrace();

      return null;
    }
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private String readFromChars(char[] chars, DataFlavor flavor)
  {
    // The whole array is read, so an empty array gives the loader an empty reader rather than
    // producing null here.
    return readFromReader(new CharArrayReader(chars), flavor);
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private String readFromCharBuffer(CharBuffer buffer, DataFlavor flavor)
  {
    // Only the chars between position and limit are copied, and get moves the position to the
    // limit. For example, position 2 and limit 10 copy 8 chars, and a later call on the same
    // buffer would see none.
    final int len = buffer.remaining();
    final char[] chars = new char[len];
    buffer.get(chars, 0, len);

    return readFromReader(new CharArrayReader(chars), flavor);
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private String readFromBytes(byte[] bytes, DataFlavor flavor)
  {
    return readFromStream(new ByteArrayInputStream(bytes), flavor);
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private String readFromByteBuffer(ByteBuffer buffer, DataFlavor flavor)
  {
    // Same slicing as the char buffer: only remaining bytes are copied, and the caller's buffer
    // ends up fully consumed.
    final int len = buffer.remaining();
    final byte[] bytes = new byte[len];
    buffer.get(bytes, 0, len);

    return readFromStream(new ByteArrayInputStream(bytes), flavor);
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private final void ensureDecoder()
  {
    // The decoder is created once per extractor and reused by every later reader and stream call.
    if(this.decoder == null)
      this.decoder = new TextLoader();
  }
}
