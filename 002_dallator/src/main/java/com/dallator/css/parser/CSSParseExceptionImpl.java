/*
 * Defines a SAC parse exception that also records the grammar production, the text of the
 * offending rule and a position within it, alongside the message, URI, line and column that the
 * base class stores. The static buildMessage method produces a multi-line error text from a
 * ParseException and does not read any instance state, so it can be called before an exception is
 * constructed.
 */
package com.dallator.css.parser;

import java.net.MalformedURLException;
import java.net.URL;

import com.dallator.w3c.css.sac.CSSParseException;

public class CSSParseExceptionImpl extends CSSParseException
{
  private String offendingRule;
  private int offendingPosition;
  private String production;

  public CSSParseExceptionImpl(String aMsg, String aProduction, String aStyleSheetURI, int aLine, int aColumn, String aOffendingRule, int aOffendingPosition, ParseException aPe)
  {
    // The ParseException is handed to the base class as the cause; the three extra values are kept
    // only here.
    super(aMsg, aStyleSheetURI, aLine, aColumn, aPe);
    production = aProduction;
    offendingRule = aOffendingRule;
    offendingPosition = aOffendingPosition;
  }

  public String getProduction()
  {
    return production;
  }

  public int getOffendingPosition()
  {
    return offendingPosition;
  }

  public String getOffendingRule()
  {
    return offendingRule;
  }

  /**
   * Builds a readable description of a parse error, naming the resource file
   * and the token, rule and location where parsing failed.
   */
  static String buildMessage(ParseException aPe, String aUri, String aPhase, String aOffendingRule, int aOffendingPosition)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("CSSParser exception in ").append(aPhase).append(":\n");
    sb.append("Parse error ");
    if (aUri != null){
      String sUri = aUri;
      try {
        // Reduces a URL to its last path segment, so "file:/a/b/style.css" becomes "style.css";
        // with no slash, i is 0 and the whole string stays, and with a trailing slash i equals the
        // length and nothing is cut. A string that is not a URL is printed as given.
        sUri = new URL(sUri).getFile();
        int i = sUri.lastIndexOf('/')+1;
        if (i >= 0 && i < sUri.length())
          sUri = sUri.substring(i);
      } catch (MalformedURLException ex) {

      }

      sb.append("in resource \"").append(sUri).append("\"\n");
    }

    if (aPe != null)
    {
      Token tok = aPe.currentToken;
      // currentToken is the last token consumed, so its next token is the one the parser could not
      // accept.
      sb.append("Encountered '").append(tok.next.image).append("' at position ").append(aOffendingPosition).append(" in rule '").append(aOffendingRule);
      sb.append("' ");

      // A negative end line or column means the location is unknown, and it is then left out.
      if (aPe.currentToken.endLine >= 0)
      {
        sb.append("at Line ").append(aPe.currentToken.endLine);
        if (aPe.currentToken.endColumn >= 0)
          sb.append(", Column ").append(aPe.currentToken.endColumn);
      }
    }
    // Appended even when there is no ParseException, so the text always ends in ". ".
    sb.append(". ");
    return sb.toString();
  }
}
