/*
 * Represents one attribute value as a format. setValue sorts any incoming value into one of three
 * states: type 0 for null, type 1 with the "[Default]" marker, or type 2 with a concrete value,
 * judged against the descriptor's allowed or excluded values. Only type 2 reads or writes a node,
 * in isFormatted and addFormat. Constructors set the value without firing an event, while
 * setValueText fires one when the type or value actually changes.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

public class AttributeFormat extends Format{

  final AttributeFormatDescriptor descriptor;

  String attributeValue;

  /**
   * Starts at 0, but every constructor runs setValue, so the type always reflects the given value.
   */
  int type = 0;

  public AttributeFormat(String attributeName) {
    this(attributeName, "[Default]");
  }

  public AttributeFormat(String attributeName, String attributeValue) {
    this(new AttributeFormatDescriptor(attributeName), attributeValue);
  }

  public AttributeFormat(String attributeName, String attributeValue, String nodeName) {
    this(new AttributeFormatDescriptor(nodeName, attributeName), attributeValue);
  }

  public AttributeFormat(AttributeFormatDescriptor descriptor) {
    this(descriptor, "[Default]");
  }

  public AttributeFormat(AttributeFormatDescriptor descriptor, String attributeValue) {
    this.descriptor = descriptor;
    this.setValue(attributeValue, false);
  }

  public FormatDescriptor getFormatDescriptor() {
    return this.descriptor;
  }

  public AttributeFormatDescriptor getDescriptor() {
    return this.descriptor;
  }

  public String getAttributeName() {
    return this.descriptor.attributeName;
  }

  public String getNodeName() {
    return this.descriptor.nodeName;
  }

  public int getType() {
    return this.type;
  }

  /**
   * When the descriptor names an element, the node's local name must match first. A missing
   * attribute gives false; a present one is compared to the stored value ignoring case.
   */
  public boolean isFormatted(Node node) {
    if (this.type == 2) {
      if (this.descriptor.nodeName != null) {
        String localName = DOMToolkit.getLocalName(node);
        if (!StringToolkit.stringEquals(localName, this.descriptor.nodeName, this.descriptor.ignoreNodeNameCase)) {
          return false;
        }
      }
      String value = DOMToolkit.getAttribute(node, this.descriptor.attributeName, null, this.descriptor.ignoreNameCase);
      if (value != null) {
        return value.equalsIgnoreCase(this.attributeValue);
      }
    }
    return false;
  }

  public void addFormat(Node node) {
    if (this.type == 2) {
      DOMToolkit.setAttribute(node, this.descriptor.attributeName, this.attributeValue, this.descriptor.ignoreNameCase);
    }
  }

  public void setValueText(String value) {
    this.setValue(value, true);
  }

  /**
   * Example with attributeValues {"left","right"}: without exclusion, "Right" matches ignoring
   * case and gives type 2 holding "Right", while "top" falls back to type 1. With exclusion the
   * two outcomes swap. A descriptor without a value list accepts every non-null value as type 2.
   */
  private void setValue(String value, boolean fireFormatChangeEvent) {
    if (value == null) {
      this.applyValue(0, null, fireFormatChangeEvent);
    }
    //------------------------------------------------------------------------
    // Check if defaultValue
    else if (value.equals("[Default]")) {
      this.applyValue(1, "[Default]", fireFormatChangeEvent);
    }
    else {
      String[] defaultValues = this.descriptor.attributeValues;
      if (defaultValues != null) {
        int defaultValueCount = defaultValues.length;
        boolean ignoreValueCase = this.descriptor.ignoreValueCase;
        for (int i = 0; i < defaultValueCount; i++) {
          if (StringToolkit.stringEquals(value, defaultValues[i], ignoreValueCase)) {
            if (this.descriptor.excludeValues) {
              this.applyValue(1, "[Default]", fireFormatChangeEvent);
              return;
            }
            else {
              this.applyValue(2, value, fireFormatChangeEvent);
              return;
            }
          }
        }
        if (this.descriptor.excludeValues) {
          this.applyValue(2, value, fireFormatChangeEvent);
        }
        else {
          this.applyValue(1, "[Default]", fireFormatChangeEvent);
        }
      }
      else {
        this.applyValue(2, value, fireFormatChangeEvent);
      }
    }
    return;
  }

  /**
   * The value comparison follows the descriptor's case rule, so a change in letter case alone
   * fires no event and keeps the old text.
   */
  private void applyValue(int type, String value, boolean fireFormatChangeEvent) {
    //------------------------------------------------------------------------
    // Check if value has changed
    if ((type != this.type) || !StringToolkit.objectEquals(value, this.attributeValue, this.descriptor.ignoreValueCase)) {
      //----------------------------------------------------------------------
      // Apply new type and value
      this.type = type;
      this.attributeValue = value;
      //----------------------------------------------------------------------
      // Fire change event
      if (fireFormatChangeEvent) {
        this.fireChangeEvent(new FormatChangeEvent());
      }
    }
    return;
  }

  public String getValueText() {
    return this.attributeValue;
  }

  public String getAttributeValue() {
    return attributeValue;
  }

  /**
   * Falls back to the superclass name when the format is neither valid nor empty.
   */
  public String getPresentationName() {
    if (this.isValid()) {
      return "Added Format \""+this.descriptor.attributeName+": "+this.attributeValue+"\"";
    }
    else
      if (this.isEmpty()) {
        return "Removed Format \""+this.descriptor.attributeName+"\"";
      }
      else {
        return super.getPresentationName();
      }
  }

  public boolean equals(Object obj) {
    return (obj == this) || ((obj instanceof AttributeFormat) && this.equals((AttributeFormat)obj));
  }

  /**
   * The value's case rule comes from this object's descriptor, and the descriptors must also be
   * equal.
   */
  public final boolean equals(AttributeFormat other) {
    return (other == this) ||
           (StringToolkit.objectEquals(this.attributeValue, other.attributeValue, this.descriptor.ignoreValueCase) &&
           SystemToolkit.objectEquals(this.descriptor, other.descriptor));
  }

}
