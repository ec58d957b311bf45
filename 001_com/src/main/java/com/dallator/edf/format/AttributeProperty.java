/*
 * Node property that checks, sets and removes one attribute on DOM nodes, optionally requiring a
 * specific value. Name matching and value matching can each ignore case, and equals and hashCode
 * follow the same rules, so properties that differ only in letter case under those rules are equal
 * and hash alike. The hash is computed on first use and cached.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

public final class AttributeProperty extends NodeProperty {

  private final String attributeName;

  private final String attributeValue;

  private final boolean ignoreNameCase;

  private final boolean ignoreValueCase;

  private int hashCache;

  public AttributeProperty(String attributeName, String attributeValue) {
    this(attributeName, attributeValue, true, true);
  }

  /**
   * Passes 2 to the NodeProperty constructor. An attribute name that StringToolkit reports as
   * empty throws RuntimeException.
   */
  public AttributeProperty(String attributeName, String attributeValue, boolean ignoreNameCase, boolean ignoreValueCase) {
    super(2);
    if (StringToolkit.isEmpty(attributeName)) {
      throw new RuntimeException("attribute name must be specified");
    }
    this.attributeName = attributeName;
    this.attributeValue = attributeValue;
    this.ignoreNameCase = ignoreNameCase;
    this.ignoreValueCase = ignoreValueCase;
  }

  public String getAttributeName() {
    return this.attributeName;
  }

  public String getAttributeValue() {
    return this.attributeValue;
  }

  public boolean isIgnoreNameCase() {
    return this.ignoreNameCase;
  }

  public boolean isIgnoreValueCase() {
    return this.ignoreValueCase;
  }

  /**
   * A null expected value accepts any attribute that is present; otherwise the value must match
   * under the value case rule. A missing attribute gives false.
   */
  public boolean isFormatted(Node node) {
    String value = DOMToolkit.getAttribute(node, this.attributeName, null, this.ignoreNameCase);
    if (value != null) {
      if (this.attributeValue != null) {
        if (this.ignoreValueCase) {
          return value.equalsIgnoreCase(this.attributeValue);
        }
        else {
          return value.equals(this.attributeValue);
        }
      }
      return true;
    }
    else {
      return false;
    }
  }

  public void addFormat(Node node) {
    DOMToolkit.setAttribute(node, this.attributeName, this.attributeValue, this.ignoreNameCase);
  }

  public void removeFormat(Node node) {
    DOMToolkit.removeAttribute(node, this.attributeName, this.ignoreNameCase);
  }

  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    else
      if (obj instanceof AttributeProperty) {
        AttributeProperty other = (AttributeProperty)obj;
        return (other.ignoreValueCase == this.ignoreValueCase) && StringToolkit.objectEquals(this.attributeValue, other.attributeValue, this.ignoreValueCase) &&
               (other.ignoreNameCase == this.ignoreNameCase) && StringToolkit.objectEquals(this.attributeName, other.attributeName, this.ignoreNameCase);
      }
      else {
        return false;
      }
  }

  /**
   * Because ^ binds more loosely than +, the value step computes (h*2011 + valueHash) ^ 2 rather
   * than xor-ing the value hash alone. A computed hash of 0 is recomputed on every call, with the
   * same result.
   */
  public int hashCode() {
    if (this.hashCache == 0) {
      int h = 0;
      if (this.ignoreNameCase) {
        h = this.attributeName.toLowerCase().hashCode()^1;
      }
      else {
        h = this.attributeName.hashCode();
      }
      if (this.attributeValue != null) {
        if (this.ignoreValueCase) {
          h = h*2011+this.attributeValue.toLowerCase().hashCode()^2;
        }
        else {
          h = h*2011+this.attributeValue.hashCode();
        }
      }
      this.hashCache = h;
    }
    return this.hashCache;
  }

  /**
   * Example: [attr="align",value="left",true,true]; a null value prints as null.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("[attr=\"");
    buffer.append(this.attributeName);
    buffer.append("\",value=\"");
    buffer.append(this.attributeValue);
    buffer.append("\",");
    buffer.append(this.ignoreNameCase);
    buffer.append(",");
    buffer.append(this.ignoreValueCase);
    buffer.append("]");
    return buffer.toString();
  }

}
