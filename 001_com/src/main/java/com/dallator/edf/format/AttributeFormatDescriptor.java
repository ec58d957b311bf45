/*
 * Describes an attribute-based format by its attribute name, an optional element name and an
 * optional value list; the list holds either the only accepted values or, with excludeValues, the
 * rejected ones. It builds AttributeFormat objects from strings or from a node's attribute, tests
 * nodes with isSameFormat and strips the attribute with removeFormat. Names, node names and values
 * are all compared ignoring case, because those flags are fixed to true. The fields are final and
 * the value list is cloned in the constructor.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

public class AttributeFormatDescriptor extends FormatDescriptor {

  /**
   * Default exclusion list for the two-argument constructor: a value equal to its single entry
   * yields the empty format, and any other value is accepted.
   */
  private static final String[] EMPTY_VALUES = new String[] {
                                       ""
  };

  final String nodeName;

  /**
   * These case flags are always true; equals still compares them.
   */
  final boolean ignoreNodeNameCase = true;

  final String attributeName;

  final String[] attributeValues;

  final boolean excludeValues;

  final boolean ignoreNameCase = true;

  final boolean ignoreValueCase = true;

  /**
   * 3 when a node name is given and 2 otherwise; getNodePropertyTypes returns it.
   */
  final int nodePropertyTypes;

  public AttributeFormatDescriptor(String attributeName) {
    this(null, attributeName);
  }

  public AttributeFormatDescriptor(String nodeName, String attributeName) {
    this(nodeName, attributeName, EMPTY_VALUES, true);
  }

  public AttributeFormatDescriptor(String nodeName, String attributeName, String[] attributeValues) {
    this(nodeName, attributeName, attributeValues, false);
  }

  /**
   * An attribute name that StringToolkit reports as empty throws IllegalArgumentException. A null
   * value list means every value is accepted.
   */
  public AttributeFormatDescriptor(String nodeName, String attributeName, String[] attributeValues, boolean exclude) {
    if (StringToolkit.isEmpty(attributeName)) {
      throw new IllegalArgumentException("attribute name must be specified");
    }
    this.nodeName = nodeName;
    this.attributeName = attributeName;
    if (attributeValues != null) {
      this.attributeValues = attributeValues.clone();
    }
    else {
      this.attributeValues = null;
    }
    this.excludeValues = exclude;
    if (nodeName != null) {
      this.nodePropertyTypes = 3;
    }
    else {
      this.nodePropertyTypes = 2;
    }
  }

  public String getNodeName() {
    return this.nodeName;
  }

  public String getAttributeName() {
    return this.attributeName;
  }

  public String[] getAttributeValues() {
    return this.attributeValues;
  }

  /**
   * Example with values {"a","b"}: without exclusion, "A" gives a format holding "A" and "c" gives
   * the empty format. With exclusion, "A" gives the empty format and "c" gives a format holding
   * "c".
   */
  public AttributeFormat getAttributeFormat(String value) {
    if (this.attributeValues != null) {
      int len = this.attributeValues.length;
      for (int i = 0; i < len; i++) {
        if (StringToolkit.stringEquals(value, this.attributeValues[i], this.ignoreValueCase)) {
          if (this.excludeValues) {
            return (AttributeFormat)this.getEmptyFormat();
          }
          else {
            return new AttributeFormat(this, value);
          }
        }
      }
      if (this.excludeValues) {
        return new AttributeFormat(this, value);
      }
      return (AttributeFormat)this.getEmptyFormat();
    }
    else {
      return new AttributeFormat(this, value);
    }
  }

  public int getNodePropertyTypes() {
    return this.nodePropertyTypes;
  }

  /**
   * The empty format carries the "[Default]" marker (type 1), while the undefined one carries null
   * (type 0).
   */
  public Format getEmptyFormat() {
    return new AttributeFormat(this);
  }

  public Format getUndefinedFormat() {
    return new AttributeFormat(this, null);
  }

  /**
   * The element name filter applies only when nodeName is set. A failed name check, a missing
   * attribute, or an unlisted value without exclusion all end in the empty format, never in null.
   */
  public Format getFormat(Node node) {
    if ((this.nodeName == null) || StringToolkit.stringEquals(DOMToolkit.getLocalName(node), this.nodeName, this.ignoreNodeNameCase)) {
      String value = DOMToolkit.getAttribute(node, this.attributeName, null, this.ignoreNameCase);
      if (value != null) {
        if (this.attributeValues == null) {
          return new AttributeFormat(this, value);
        }
        else {
          int len = this.attributeValues.length;
          for (int i = 0; i < len; i++) {
            if (StringToolkit.stringEquals(value, this.attributeValues[i], this.ignoreValueCase)) {
              if (this.excludeValues) {
                return this.getEmptyFormat();
              }
              else {
                return new AttributeFormat(this, value);
              }
            }
          }
          if (this.excludeValues) {
            return new AttributeFormat(this, value);
          }
        }
      }
    }
    return this.getEmptyFormat();
  }

  public Format getFormat(String formatValue) {
    return this.getAttributeFormat(formatValue);
  }

  /**
   * Returns true in exactly the cases where getFormat would build a format from the node's own
   * value.
   */
  public boolean isSameFormat(Node node) {
    if ((this.nodeName == null) || StringToolkit.stringEquals(DOMToolkit.getLocalName(node), this.nodeName, this.ignoreNodeNameCase)) {
      String value = DOMToolkit.getAttribute(node, this.attributeName, null, this.ignoreNameCase);
      if (value != null) {
        if (this.attributeValues == null) {
          return true;
        }
        else {
          int len = this.attributeValues.length;
          for (int i = 0; i < len; i++) {
            if (StringToolkit.stringEquals(value, this.attributeValues[i], this.ignoreValueCase)) {
              return !this.excludeValues;
            }
          }
          return this.excludeValues;
        }
      }
    }
    return false;
  }

  public void removeFormat(Node node) {
    DOMToolkit.removeAttribute(node, this.attributeName, this.ignoreNameCase);
  }

  public boolean equals(Object obj) {
    return (obj == this) || ((obj instanceof AttributeFormatDescriptor) && this.equals((AttributeFormatDescriptor)obj));
  }

  /**
   * Attribute names and node names are compared ignoring case, and the value lists through
   * StringToolkit.arrayEquals with the value case rule.
   */
  public final boolean equals(AttributeFormatDescriptor other) {
    return (other == this) ||
           ((other.ignoreNameCase == this.ignoreNameCase) &&
           (other.ignoreNodeNameCase == this.ignoreNodeNameCase) &&
           (other.ignoreValueCase == this.ignoreValueCase) &&
           (other.excludeValues == this.excludeValues) &&
           StringToolkit.objectEquals(this.attributeName, other.attributeName, this.ignoreNameCase) &&
           StringToolkit.objectEquals(this.nodeName, other.nodeName, this.ignoreNodeNameCase) &&
           StringToolkit.arrayEquals(this.attributeValues, other.attributeValues, this.ignoreValueCase));
  }

  /**
   * Produces the simple class name followed by, for example,
   * [nodeName=p,attributeName=align,attributeValues=[left,right]]; the nodeName part is left out
   * when it is null.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(SystemToolkit.getSimpleClassName(this.getClass()));
    buffer.append("[");
    if (this.nodeName != null) {
      buffer.append("nodeName=");
      buffer.append(this.nodeName);
      buffer.append(",");
    }
    buffer.append("attributeName=");
    buffer.append(this.attributeName);
    buffer.append(",");
    buffer.append("attributeValues=[");
    if (this.attributeValues != null) {
      int count = this.attributeValues.length;
      if (count > 0) {
        buffer.append(this.attributeValues[0]);
        for (int i = 1; i < count; i++) {
          buffer.append(",");
          buffer.append(this.attributeValues[i]);
        }
      }
    }
    else {
      buffer.append("null");
    }
    buffer.append("]");
    buffer.append("]");
    return buffer.toString();
  }

}
