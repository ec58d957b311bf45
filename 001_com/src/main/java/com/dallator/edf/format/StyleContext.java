/*
 * Abstracts reading and changing a CSS property on a DOM node, so callers can choose how styles
 * are accessed. It has two nested implementations. ComputedStyle answers queries from the computed
 * style of the StyleResolver returned by getStyledDocument, and it rejects every mutating call
 * with UnsupportedOperationException. InlineStyle forwards each call to the matching DOMToolkit
 * inline-CSS helper on the element itself. StyleFormatDescriptor uses a shared InlineStyle for
 * both its queries and its removals.
 */
package com.dallator.edf.format;

import com.dallator.util.css.CSSToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.style.StyleResolver;

import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.CSSValue;

/**
 * Interface for style handling.
 */
public interface StyleContext
{
  /**
   * Tests whether the named property holds the given value. The ignoreCase flag selects how that
   * value is compared.
   */
  boolean hasStyle(Node element, String styleName, String styleValue, boolean ignoreCase);

  String getStyle(Node element, String styleName);

  void setStyle(Node element, String styleName, String styleValue);

  void addStyle(Node element, String styleName, String styleValue);

  void removeStyle(Node element, String styleName);

  /**
   * Removes only the given value from the property, whereas the two-argument form drops the whole
   * property.
   */
  void removeStyle(Node element, String styleName, String styleValue);

  /**
   * Removes each listed value from the property and leaves any other values in it.
   */
  void removeStyle(Node element, String styleName, String[] styleValues);



  public static class ComputedStyle implements StyleContext
  {

    public boolean hasStyle(Node element, String styleName, String styleValue, boolean ignoreCase)
    {
      CSSValue val = getStyledDocument().getComputedStyle(element).getPropertyCSSValue(styleName);
      return CSSToolkit.hasStringValue(val, styleValue, true);
    }


    public String  getStyle(Node element, String styleName)
    {
      String result = getStyledDocument().getComputedStyle(element).getPropertyValue(styleName);
      // Maps an empty computed value to null, so that an absent value and an empty one both read
      // as null.
      return result != null && result.length() > 0 ? result : null;
    }


    public void setStyle(Node element, String styleName, String styleValue)
    {
      // Every mutator of this implementation throws, so it can only back read-only queries such as
      // hasStyle and getStyle.
      throw new UnsupportedOperationException();
    }


    public void addStyle(Node element, String styleName, String styleValue)
    {
      throw new UnsupportedOperationException();
    }


    public void removeStyle(Node element, String styleName)
    {
      throw new UnsupportedOperationException();
    }


    public void removeStyle(Node element, String styleName, String styleValue)
    {
      throw new UnsupportedOperationException();
    }


    public void removeStyle(Node element, String styleName, String[] styleValues)
    {
      throw new UnsupportedOperationException();
    }

    public void setStyledDocument(StyleResolver styledDocument)
    {
    }

    public StyleResolver  getStyledDocument()
    {
      return null;
    }

  }


  public static class InlineStyle implements StyleContext
  {

    public boolean hasStyle(Node element, String styleName, String styleValue, boolean ignoreCase)
    {
      return DOMToolkit.hasCSSInlinePropertyValue(element, styleName, styleValue, ignoreCase);
    }


    public String  getStyle(Node element, String styleName)
    {
      return DOMToolkit.getCSSInlinePropertyValue(element, styleName);
    }


    public void setStyle(Node element, String styleName, String styleValue)
    {
      // Passes null as the last argument, which is the same call StyleProperty.addFormat makes for
      // non-tokenized values.
      DOMToolkit.setCSSInlineProperty(element, styleName, styleValue, null);
    }


    public void addStyle(Node element, String styleName, String styleValue)
    {
      DOMToolkit.addCSSInlineProperty(element, styleName, styleValue);
    }


    public void removeStyle(Node element, String styleName)
    {
      DOMToolkit.removeCSSInlineProperty(element, styleName);
    }


    public void removeStyle(Node element, String styleName, String styleValue)
    {
      DOMToolkit.removeCSSInlineProperty(element, styleName, styleValue);
    }


    public void removeStyle(Node element, String styleName, String[] styleValues)
    {
      DOMToolkit.removeCSSInlineProperties(element, styleName, styleValues);
    }
  }

}
