package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.ElementCSSInlineStyle;

/**
* StyleProperty describes a style of an element. Currently, a single style is supported.
*
*/
public final class StyleProperty extends NodeProperty
{

  //~ Instance/static variables ..............................................................................................

  /* Immutable instance variables set by ctor */
  private final String propertyName;
  private final String propertyValue;
  private final boolean ignoreValueCase;
  private final boolean tokenize;

  /* Cached instance variables */
  private int hashCached;


  //~ Constructors ...........................................................................................................

  /**
   * Creates a new StyleProperty instance matching a style case-insensitively.
   *
   * @param  propertyName The name of the style to match
   * @param  propertyValue The value of the style to match or null for no style value checking.
   *
   */
  public StyleProperty(String propertyName, String propertyValue)
  {
    this(propertyName, propertyValue, true, false);
  }


  /**
   * Creates a new StyleProperty instance matching a style.
   *
   * @param  propertyName The name of the style to match
   * @param  propertyValue The value of the style to match or null for no style value checking.
   * @param  ignoreValueCase True to ignore case when comparing the style value (if given)
   *
   */
  public StyleProperty(String propertyName, String propertyValue, boolean ignoreValueCase)
  {
    this(propertyName, propertyValue, ignoreValueCase, false);
  }


  /**
   * Creates a new StyleProperty instance matching a style.
   *
   * @param  propertyName The name of the style to match
   * @param  propertyValue The value of the style to match or null for no style value checking.
   * @param  ignoreValueCase True to ignore case when comparing the style value (if given)
   * @param  tokenize True to match the value as a token included in a multi-valued style.
   *
   */
  public StyleProperty(String propertyName, String propertyValue, boolean ignoreValueCase, boolean tokenize)
  {
    // Type 4 marks a style-based property. It is the same value StyleFormatDescriptor uses for
    // style-only matching.
    super(4);
    if (StringToolkit.isEmpty(propertyName))
    {
      throw new RuntimeException("property name must be specified");
    }
    this.propertyName = propertyName;
    this.propertyValue = propertyValue;
    this.ignoreValueCase = ignoreValueCase;
    this.tokenize = tokenize;
  }


  //~ Methods ................................................................................................................

  public String getPropertyName()
  {
    return propertyName;
  }


  public String getPropertyValue()
  {
    return propertyValue;
  }


  public boolean isIgnoreValueCase()
  {
    return ignoreValueCase;
  }


  public boolean getTokenize()
  {
    return tokenize;
  }


  public boolean isFormatted(Node node)
  {
    // Only inline styles are checked. Nodes without ElementCSSInlineStyle never match.
    if (node instanceof ElementCSSInlineStyle)
    {
      final CSSStyleDeclaration style = ((ElementCSSInlineStyle)node).getStyle();
      if (style != null)
      {
        final CSSValue curValue = style.getPropertyCSSValue(propertyName);
        if (curValue != null)
        {
          // A null expected value means the style only has to be present.
          if (propertyValue != null)
          {
            if (tokenize)
            {
              // A tokenized match is always case-insensitive, regardless of ignoreValueCase.
              return DOMToolkit.hasCSSInlinePropertyValue(node, propertyName, propertyValue, true);
            }
            else
            {
              // This compares the full CSS text of the value, so "bold" does not match "bold
              // !important"-style text.
              return StringToolkit.stringEquals(propertyValue, curValue.getCssText(), ignoreValueCase);
            }
          }
          else
          {
            return true;
          }
        }
      }
    }
    return false;
  }


  public void addFormat(Node node)
  {
    if (tokenize)
    {
      // A tokenized property adds its value next to existing tokens. Otherwise the whole value is
      // overwritten.
      DOMToolkit.addCSSInlineProperty(node, propertyName, propertyValue);
    }
    else
    {
      DOMToolkit.setCSSInlineProperty(node, propertyName, propertyValue, null);
    }
  }


  public void removeFormat(Node node)
  {
    if (tokenize)
    {
      // Tokenized removal drops only this token. Otherwise the whole property is removed.
      DOMToolkit.removeCSSInlineProperty(node, propertyName, propertyValue);
    }
    else
    {
      DOMToolkit.removeCSSInlineProperty(node, propertyName);
    }
  }


  public boolean equals(Object obj)
  {
    if (obj == this)
    {
      return true;
    }
    else if (obj instanceof StyleProperty)
    {
      StyleProperty other = (StyleProperty)obj;
      // Names are always compared case-insensitively, and values by this instance's
      // ignoreValueCase.
      return other.ignoreValueCase == this.ignoreValueCase
          && other.tokenize == this.tokenize
          && StringToolkit.objectEquals(this.propertyValue, other.propertyValue, ignoreValueCase)
          && StringToolkit.objectEquals(this.propertyName, other.propertyName, true);
    }
    else
    {
      return false;
    }
  }


  public int hashCode()
  {
    if (hashCached == 0)
    {
      // The name is lowercased so the hash agrees with the case-insensitive name comparison in
      // equals.
      int code = propertyName.toLowerCase().hashCode();
      if (propertyValue != null)
      {
        if (ignoreValueCase)
        {
          // Because ^ binds looser than +, this computes (2011*code + lowerHash) ^ 2. The XOR
          // separates it from the case-sensitive variant.
          code = 2011 * code + propertyValue.toLowerCase().hashCode() ^ 2;
        }
        else
        {
          code = 2011 * code + propertyValue.hashCode();
        }
      }
      if (tokenize)
      {
        // Flipping bit 4 separates tokenized properties from otherwise identical plain ones.
        code = code ^ 4;
      }
      hashCached = code;
    }
    return hashCached;
  }


  public String toString()
  {
    StringBuffer result = new StringBuffer();
    result.append("[style=\"");
    result.append(propertyName);
    result.append("\",value=\"");
    result.append(propertyValue);
    result.append("\",ignoreValueCase=");
    result.append(ignoreValueCase);
    result.append(",tokenize=");
    result.append(tokenize);
    result.append("]");
    return result.toString();
  }

}
