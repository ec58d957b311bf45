/*
 * Declares getter and setter pairs that read and write CSS property values as plain strings, one
 * pair per property, so each implementation decides how a string is parsed and stored. Every
 * setter declares DOMException, which in org.w3c.dom extends RuntimeException, so the throws
 * clause informs callers without forcing them to catch it. The interface sets no order between
 * calls and links no two pairs.
 */
package com.dallator.css;

import org.w3c.dom.DOMException;

/**
 * Accessors for the CSS3 properties that are supported
 * by the CSS document implementation.
 */
public interface CSS3Properties
{

  /**
   * Getters return the value as text rather than a parsed object; the interface does not say what
   * an unset property returns.
   */
  public String getFloat();

  /**
   * No condition for the exception is stated here, so which strings a setter rejects is up to the
   * implementing class.
   */
  public void setFloat(String floatStr) throws DOMException;


  public String getBackgroundSize();

  public void setBackgroundSize(String backgroundSizeStr) throws DOMException;

  /**
   * The combined radius pair sits beside one pair per corner below; nothing in this interface
   * makes setting one update the others.
   */
  public String getBorderRadius();

  public void setBorderRadius(String borderRadiusStr) throws DOMException;

  public String getBorderTopRightRadius();

  public void setBorderTopRightRadius(String borderTopRightRadiusStr) throws DOMException;

  public String getBorderBottomRightRadius();

  public void setBorderBottomRightRadius(String borderBottomRightRadiusStr) throws DOMException;

  public String getBorderBottomLeftRadius();

  public void setBorderBottomLeftRadius(String borderBottomLeftRadiusStr) throws DOMException;

  public String getBorderTopLeftRadius();

  public void setBorderTopLeftRadius(String borderTopLeftRadiusStr) throws DOMException;

  /**
   * Hyphenation settings form five separate pairs, each set on its own.
   */
  public String getHyphens();

  public void setHyphens(String hyphensStr) throws DOMException;

  public String getHyphenateResource();

  public void setHyphenateResource(String hyphenateResourceStr) throws DOMException;

  public String getHyphenateBefore();

  public void setHyphenateBefore(String hyphenateBeforeStr) throws DOMException;

  public String getHyphenateAfter();

  public void setHyphenateAfter(String hyphenateAfterStr) throws DOMException;

  public String getHyphenateCharacter();

  public void setHyphenateCharacter(String hyphenateCharacterStr) throws DOMException;


  public String getStringSet();

  public void setStringSet( String stringSetStr ) throws DOMException;

  public String getWordWrap();

  public void setWordWrap( String wordWrapStr ) throws DOMException;


  /**
   * From here through the bottom-right-corner pair, each position name gets its own pair with the
   * same string-in, string-out shape.
   */
  public String getTopLeft();

  public void setTopLeft( String topLeftStr ) throws DOMException;

  public String getTopLeftCorner();

  public void setTopLeftCorner( String topLeftCornerStr ) throws DOMException;

  public String getTopCenter();

  public void setTopCenter( String topCenterStr ) throws DOMException;

  public String getTopRight();

  public void setTopRight( String topRightStr ) throws DOMException;

  public String getTopRightCorner();

  public void setTopRightCorner( String topRightCornerStr ) throws DOMException;


  public String getLeftTop();

  public void setLeftTop( String leftTopStr ) throws DOMException;

  public String getLeftMiddle();

  public void setLeftMiddle( String leftMiddleStr ) throws DOMException;

  public String getLeftBottom();

  public void setLeftBottom( String leftBottomStr ) throws DOMException;

  public String getRightTop();

  public void setRightTop( String rightTopStr ) throws DOMException;

  public String getRightMiddle();

  public void setRightMiddle( String rightMiddleStr ) throws DOMException;

  public String getRightBottom();

  public void setRightBottom( String rightBottomStr ) throws DOMException;


  public String getBottomLeft();

  public void setBottomLeft( String bottomLeftStr ) throws DOMException;

  public String getBottomLeftCorner();

  public void setBottomLeftCorner( String bottomLeftCornerStr ) throws DOMException;

  public String getBottomCenter();

  public void setBottomCenter( String bottomCenterStr ) throws DOMException;

  public String getBottomRight();

  public void setBottomRight( String bottomRightStr ) throws DOMException;

  public String getBottomRightCorner();

  public void setBottomRightCorner( String bottomRightCornerStr ) throws DOMException;

  /**
   * Src and text shadow follow the same convention as every pair above.
   */
  public String getSrc();

  public void setSrc( String srcStr ) throws DOMException;

  public String getTextShadow();

  public void setTextShadow( String textShadowStr ) throws DOMException;
}
