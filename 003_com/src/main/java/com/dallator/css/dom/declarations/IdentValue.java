/*
 * Wraps a single CssKeyword as a computed value whose CSS text is the keyword's string form. It
 * reports itself as an ident, as a color for currentcolor or any named color, and as inherit only
 * for the inherit keyword.
 */
package com.dallator.css.dom.declarations;

import com.dallator.css.CssKeyword;

import java.util.Objects;

import org.w3c.dom.DOMException;

public class IdentValue extends ComputedValue
  {
  private final CssKeyword ident;

  IdentValue(CssKeyword ident)
    {
    super(Objects.hash(ident));
    this.ident = ident;
    }

  @Override
  public boolean isColor()
    {
    return isIdentValue(CssKeyword.CURRENTCOLOR) || ident.isNamedColor();
    }

  @Override
  public boolean isInherit()
    {
    return isIdentValue(CssKeyword.INHERIT);
    }

  @Override
  public String getCssText()
    {
    return getStringValue();
    }

  @Override
  public CssKeyword getIdentValue()
    {
    return ident;
    }

  @Override
  public CssKeyword getIdentValue(CssKeyword defaultKeyword)
    {
    // The default keyword is never consulted, since this value always holds a keyword of its own.
    return ident;
    }

  @Override
  public boolean isIdent()
    {
    return true;
    }

  @Override
  public boolean isStringOrIdent()
    {
    return true;
    }

  @Override
  public String getStringValue() throws DOMException
    {
    return ident.toString();
    }

  @Override
  public boolean equals(Object o)
    {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    IdentValue identValue = (IdentValue)o;
    // Keywords are compared by reference, not with equals.
    return ident == identValue.ident;
    }

  }
