package com.dallator.css.parser;

import com.dallator.w3c.css.sac.Locator;

/**
 * Immutable locator holding the URI, line and column given at construction.
 */
public class LocatorImpl implements Locator
{
  private String uri;
  private int lineNumber;
  private int columnNumber;

  public LocatorImpl(String aUri, int aLine, int aColumn)
  {
    super();
    uri = aUri;
    lineNumber = aLine;
    columnNumber = aColumn;
  }

  /**
   * Return the line number given at construction.
   *
   * @return The line number.
   */
  @Override
  public int getLineNumber(){
    return lineNumber;
  }

  /**
   * Return the URI of the style sheet given at construction.
   *
   * @return The uri of the style sheet.
   */
  @Override
  public String getURI(){return uri;}

  /**
   * Return the column number given at construction.
   *
   * @return The column number.
   */
  @Override
  public int getColumnNumber(){
    return columnNumber;
  }

}
