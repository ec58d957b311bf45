/*
 * Describes one CSS style property, optionally limited to elements with a given local name and to
 * a fixed list of allowed values, and turns nodes or value text into StyleFormat objects.
 * getFormat(Node) and isSameFormat read the property through the shared InlineStyle context and
 * compare names and values in the strictMatch mode. Single-valued descriptors compare the whole
 * property value, while multi-valued ones test each allowed value as a member of the property.
 * When the name, the property or the value does not match, the result is the empty format or
 * false. removeFormat strips either the listed values or the whole property.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * StyleFormatDescriptor describes the matching style name and values of a style format description.
 */
public class StyleFormatDescriptor extends FormatDescriptor
{

    /**
     * Every constructor assigns this one instance to styleContext, so all descriptors read and
     * write inline styles.
     */
    private static final StyleContext defaultStyleContext = new StyleContext.InlineStyle(); // the shared default

    //~ Instance/static variables ..............................................................................................

  /** The style context used to access the property */
  final StyleContext styleContext;

  /** The node name that must match to be formatted (may be null) */
  final String nodeName;

  /** Matching mode for node names and values; <code>true</code> (the default) compares them case-insensitively. */
  final boolean strictMatch = true;

  /** The style property that can handled by this format descriptor */
  final String propertyName;

  /** List of styles values that can be generated (may be null). */
  final String[] propertyValues;

  /** True if the property holds multiple values, false if only a single value can be handled */
  final boolean multiValued;

  /** True if this format descriptor is enabled */
  final boolean enabled = true;

  /** The node property types */
  final int nodePropertyTypes;




  //~ Constructors ...........................................................................................................

  /**
   * Creates a style format descriptor without any value matching.
   *
   * @param  propertyName Style name to format.
   *
   */
  public StyleFormatDescriptor(String propertyName)
  {
    // The delegation chain ends in the four-argument constructor, which does all validation. The
    // defaults are no node name, no value list, and single-valued.
    this(null, propertyName);
  }


  public StyleFormatDescriptor(String nodeName, String propertyName)
  {
    this(nodeName, propertyName, null);
  }


  public StyleFormatDescriptor(String nodeName, String propertyName, String[] propertyValues)
  {
    this(nodeName, propertyName, propertyValues, false);
  }


  public StyleFormatDescriptor(String nodeName, String propertyName, String[] propertyValues, boolean multiValued)
  {
    // The name is checked before any field is set, so no descriptor is built without a property
    // name.
    if (StringToolkit.isEmpty(propertyName))
    {
      throw new IllegalArgumentException("property name must be specified");
    }
    this.nodeName = nodeName; // may be null!
    this.propertyName = propertyName;
    if (propertyValues != null)
    {
      // Cloning keeps later changes to the caller's array from altering the allowed values.
      // getPropertyValues still returns this stored array itself.
      this.propertyValues = propertyValues.clone();
    }
    else
    {
      this.propertyValues = null; // null as the given variable propertyValues may have been null
    }
    // The value depends only on whether a node name is given: 5 with one, 4 without. The value 4
    // is the same one StyleProperty passes to its superclass.
    if (nodeName != null)
    {
      nodePropertyTypes = 5;
    }
    else
    {
      nodePropertyTypes = 4;
    }
    this.multiValued = multiValued;
    this.styleContext = defaultStyleContext;
  }


  //~ Methods ................................................................................................................

  public String getNodeName()
  {
    return nodeName;
  }


  public String getPropertyName()
  {
    return propertyName;
  }


  public String[] getPropertyValues()
  {
    return propertyValues;
  }


  public int getPropertyValueCount()
  {
    if (propertyValues != null)
    {
      return propertyValues.length;
    }
    return 0;
  }


  public String getPropertyValue(int index)
  {
    if (propertyValues != null)
    {
      return propertyValues[index];
    }
    return null;
  }


  /**
   * Returns first allowed property value.
   *
   * @return  The first property value that is used by this descriptor / format.
   */
  public String getFirstPropertyValue()
  {
    if (propertyValues != null)
    {
      // Only null is checked here, so an empty value array makes this index access throw.
      return propertyValues[0];
    }
    return null;
  }


  public String getLastPropertyValue()
  {
    if (propertyValues != null)
    {
      return propertyValues[propertyValues.length - 1];
    }
    return null;
  }


  /**
   * Always compares with equalsIgnoreCase, whatever strictMatch is. Returns -1 for a null value, a
   * missing list or no match. Example: with values {bold, normal}, "BOLD" gives 0.
   */
  public int getPropertyValueIndex(String value)
  {
    if (propertyValues != null && value != null)
    {
      for (int i = 0, n = propertyValues.length; i < n; i++)
      {
        if (value.equalsIgnoreCase(propertyValues[i]))
        {
          return i;
        }
      }
    }
    return -1;
  }


  /**
   * With a value list, the text must match one entry, otherwise the empty format is returned.
   * Without a list, any text, even null, yields a format carrying it. Example: values {serif,
   * monospace} and "cursive" give the empty format.
   */
  public StyleFormat getStyleFormat(String fontFamily)
  {
    if (propertyValues != null)
    {
      for (int i = 0, n = propertyValues.length; i < n; i++)
      {
        if (StringToolkit.stringEquals(fontFamily, propertyValues[i], strictMatch))
        {
          return new StyleFormat(this, fontFamily);
        }
      }
      // The cast holds because this class's getEmptyFormat builds a StyleFormat.
      return (StyleFormat)getEmptyFormat();
    }
    return new StyleFormat(this, fontFamily);
  }


  public StyleFormat getStyleFormat(int index)
  {
    // Needs a non-null value list and an index inside it, otherwise the array access throws.
    return new StyleFormat(this, propertyValues[index]);
  }


  public StyleFormat getFirstStyleFormat()
  {
    return new StyleFormat(this, getFirstPropertyValue());
  }


  public StyleFormat getLastStyleFormat()
  {
    return new StyleFormat(this, getLastPropertyValue());
  }


  public int getNodePropertyTypes()
  {
    return nodePropertyTypes;
  }


  public Format getEmptyFormat()
  {
    return new StyleFormat(this);
  }


  public Format getUndefinedFormat()
  {
    // Carries a null value, unlike the empty format, which is built with the one-argument
    // StyleFormat constructor.
    return new StyleFormat(this, null);
  }


  public Format getFormat(Node node)
  {
    if (nodeName == null || StringToolkit.stringEquals(DOMToolkit.getLocalName(node), nodeName, strictMatch))
    {
      // The multi-valued branch returns the first allowed value, in list order, that the context
      // finds inside the property. Example: values {underline, line-through} on a property holding
      // both yield underline. With no list, nothing can match.
      if (multiValued)
      {
        if (propertyValues != null)
        {
          for (int i = 0, n = propertyValues.length; i < n; i++)
          {
            if (styleContext.hasStyle(node, propertyName, propertyValues[i], strictMatch))
            {
              return new StyleFormat(this, propertyValues[i]);
            }
          }
        }
      }
      else
      {
        // The single-valued branch accepts a non-empty value as it is when there is no list, or
        // only when it equals a list entry. The format keeps the node's own spelling of the value.
        String attrValue = styleContext.getStyle(node, propertyName);
        if (StringToolkit.hasContent(attrValue))
        {
          if (propertyValues == null)
          {
            return new StyleFormat(this, attrValue);
          }
          else
          {
            for (int i = 0, n = propertyValues.length; i < n; i++)
            {
              if (StringToolkit.stringEquals(attrValue, propertyValues[i], strictMatch))
              {
                return new StyleFormat(this, attrValue);
              }
            }
          }
        }
      }
    }
    // Reached on a node-name mismatch, a missing or empty value, or no allowed value found.
    return getEmptyFormat();
  }


  public Format getFormat(String valueText)
  {
    return getStyleFormat(valueText);
  }


  /**
   * Unlike getFormat, both branches first need getStyle to return content, and with no value list
   * any non-empty value counts as the same format.
   */
  public boolean isSameFormat(Node node)
  {
    if (nodeName == null || StringToolkit.stringEquals(DOMToolkit.getLocalName(node), nodeName, strictMatch))
    {
      String attrValue = styleContext.getStyle(node, propertyName);
      if (StringToolkit.hasContent(attrValue))
      {
        if (propertyValues == null)
        {
          return true;
        }
        if (multiValued)
        {
          for (int i = 0, n = propertyValues.length; i < n; i++)
          {
            if (styleContext.hasStyle(node, propertyName, propertyValues[i], strictMatch))
            {
              return true;
            }
          }
        }
        else
        {
          for (int i = 0, n = propertyValues.length; i < n; i++)
          {
            if (StringToolkit.stringEquals(attrValue, propertyValues[i], strictMatch))
            {
              return true;
            }
          }
        }
      }
    }
    return false;
  }


  public void removeFormat(Node node)
  {
    // With multiple values and a list, only the listed values are removed, so other tokens of the
    // property stay. Otherwise the whole property is removed.
    if (multiValued && propertyValues != null)
    {
      styleContext.removeStyle(node, propertyName, propertyValues);
    }
    else
    {
      styleContext.removeStyle(node, propertyName);
    }
  }


  public boolean equals(Object o)
  {
    return o == this || o instanceof StyleFormatDescriptor && equals((StyleFormatDescriptor)o);
  }


  public final boolean equals(StyleFormatDescriptor other)
  {
    if (other == this)
    {
      return true;
    }
    // The enabled and strictMatch flags are compared too, though both are constant true in this
    // class. Names and value arrays are compared in the strictMatch mode.
    if (this.enabled != other.enabled || this.strictMatch != other.strictMatch || other.multiValued != this.multiValued
        || !StringToolkit.objectEquals(this.propertyName, other.propertyName, strictMatch)
        || !StringToolkit.objectEquals(this.nodeName, other.nodeName, strictMatch)
        || !StringToolkit.arrayEquals(this.propertyValues, other.propertyValues, strictMatch))
    {
      return false;
    }
    return true;
  }


  public String toString()
  {
    StringBuffer result = new StringBuffer();
    result.append(SystemToolkit.getSimpleClassName(getClass()));
    result.append("[");
    // The node name is printed only when set, and a missing list prints as null in brackets, e.g.
    // StyleFormatDescriptor[propertyName=font-weight,propertyValues=[bold,normal]].
    if (nodeName != null)
    {
      result.append("nodeName=");
      result.append(nodeName);
      result.append(",");
    }
    result.append("propertyName=");
    result.append(propertyName);
    result.append(",");
    result.append("propertyValues=[");
    if (propertyValues != null)
    {
      final int n = propertyValues.length;
      if (n > 0)
      {
        result.append(propertyValues[0]);
        for (int i = 1; i < n; i++)
        {
          result.append(",");
          result.append(propertyValues[i]);
        }
      }
    }
    else
    {
      result.append("null");
    }
    result.append("]]");
    return result.toString();
  }

}
