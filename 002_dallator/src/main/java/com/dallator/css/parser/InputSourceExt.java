/*
 * Adds an optional character length to a SAC input source, with -1 meaning unknown. Only the
 * String form of setCharacterStream sets the length by itself; the other setters leave it as it
 * was.
 */
package com.dallator.css.parser;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import com.dallator.w3c.css.sac.InputSource;

public class InputSourceExt extends InputSource
{
  private int length = -1;

  public InputSourceExt()
  {
    super();
  }

  public InputSourceExt(String aSystemId)
  {
    super(aSystemId);
  }

  public InputSourceExt(Reader aCharacterStream)
  {
    super(aCharacterStream);
  }

  public InputSourceExt(InputStream aByteStream)
  {
    // The base no-argument constructor runs first, then the byte stream is set.
    this.setByteStream(aByteStream);
  }

  public void setLength(int aLength)
  {
    length = aLength;
  }

  public int getLength()
  {
    return length;
  }

  public void setCharacterStream(String aCharacterStream)
  {
    setCharacterStream(new StringReader(aCharacterStream));
    // Length counts UTF-16 chars, so "a{}" gives 3.
    setLength(aCharacterStream.length());
  }
}
