/*
 * Holds one value of a property format together with a state code, and tests or changes DOM nodes
 * against that value. Values enter through the constructor or setValueText, and both go through
 * applyValue. applyValue classifies the text as absent, default or explicit, checking it against
 * the definition's allowed values. setState then stores the result and clears the cached hash;
 * only setValueText fires a change event. Matching and removal act only in the explicit state,
 * through the definition's value matcher.
 */
package com.dallator.edf.format;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSValue;

public class FormatAttribute extends FormatValue
{
  final PropertyFormat definition;

  /**
   * Null in state 0, "[Default]" in state 1, and the accepted text in state 2.
   */
  String value;
  // 0: no value, 1: default, 2: explicit value
  int state = 0;
  /**
   * Zero means not computed; setState resets it whenever state or value changes.
   */
  private int cachedHash;

  public FormatAttribute(String formatName)
  {
    this(formatName, "[Default]");
  }

  public FormatAttribute(String formatName, String value)
  {
    this(new PropertyFormat(formatName), value);
  }

  public FormatAttribute(String formatName, String value, String nodeName)
  {
    this(new PropertyFormat(nodeName, formatName), value);
  }

  public FormatAttribute(PropertyFormat formatDefinition)
  {
    this(formatDefinition, "[Default]");
  }

  public FormatAttribute(PropertyFormat formatDefinition, String value)
  {
    definition = formatDefinition;
    // Passing false means construction never fires a change event.
    applyValue(value, false);
  }

  @Override
  public FormatBase getBase()
  {
    return definition;
  }

  public PropertyFormat getDefinition()
  {
    return definition;
  }

  public String getFormatName()
  {
    return definition.propertyName;
  }

  @Override
  public String getName()
  {
    return definition.nodeName;
  }

  @Override
  public int getType()
  {
    return state;
  }

  @Override
  public boolean matches(Node node)
  {
    // Only an explicit value can match. The absent and default states always return false.
    if (state == 2) {
      // When the definition names a node, the node's name must agree with it before any value is
      // checked.
      if (definition.nodeName != null) {
        String name = DomUtil.getNodeName(node);
        if (!StringUtils.stringsEqual(name, definition.nodeName, true)) {
          return false;
        }
      }
      // Multi-valued properties hand the membership test to the matcher. Single values are
      // compared whole with equalsIgnoreCase, so a stored "Bold" matches a node value of "bold".
      if (definition.multiValued) {
        return definition.valueMatcher.matches(node, definition.propertyName, value, true);
      } else {
        String nodeValue = definition.valueMatcher.getValue(node, definition.propertyName);
        return nodeValue != null && nodeValue.equalsIgnoreCase(value);
      }
    } else {
      return false;
    }
  }

  @Override
  public void removeFrom(Node node)
  {
    if (state == 2) {
      if (definition.multiValued) {
        String[] values = definition.propertyValues;
        // For multi-valued definitions, every allowed value other than the current one is written
        // through setNamespacedAttribute. The current value is then set with setProperty.
        for (int i = 0, count = values.length; i < count; i++) {
          if (!values[i].equals(value)) {
            definition.valueMatcher.setNamespacedAttribute(node, definition.propertyName, values[i]);
          }
        }
        definition.valueMatcher.setProperty(node, definition.propertyName, value);
      } else {
        definition.valueMatcher.setAttribute(node, definition.propertyName, value);
      }
    }
  }

  @Override
  public void setValueText(String text)
  {
    applyValue(text, true);
  }

  private void applyValue(String valueText, boolean record)
  {
    if (valueText == null) {
      setState(0, null, record);
    } else if (valueText.equals("[Default]") || valueText.length() == 0) {
      setState(1, "[Default]", record);
    } else {
      String[] validValues = definition.propertyValues;
      // With a list of allowed values, text outside the list falls back to the default state and
      // is not stored. For example, allowed {"left","right"} and text "center" gives state 1 with
      // "[Default]". Without a list, any non-empty text becomes explicit.
      if (validValues != null) {
        for (int i = 0, count = validValues.length; i < count; i++) {
          if (StringUtils.stringsEqual(valueText, validValues[i], true)) {
            setState(2, valueText, record);
            return;
          }
        }
        setState(1, "[Default]", record);
      } else {
        setState(2, valueText, record);
      }
    }
  }

  private void setState(int newState, String value, boolean record)
  {
    // When both state and value are unchanged, nothing happens and no event is fired.
    if (newState != state || !StringUtils.stringsEqualOrSame(value, this.value, true)) {
      state = newState;
      this.value = value;
      cachedHash = 0;
      if (record) {
        fireChange(new EmptyEvent());
      }
    }
  }

  @Override
  public String getValueText()
  {
    return value;
  }

  public CSSValue toCssValue()
  {
    // Returns null when there is no value or when isValid reports false.
    if (value != null && isValid()) {
      return new CSSValueImpl(value);
    }
    return null;
  }

  public String getValue()
  {
    return value;
  }

  @Override
  public String getAddedDescription()
  {
    if (isValid()) {
      return "Added Format \"" + definition.propertyName + ": " + value + "\"";
    }
    if (isEmpty()) {
      return "Removed Format \"" + definition.propertyName + "\"";
    }
    return super.getAddedDescription();
  }

  @Override
  public boolean equals(Object object)
  {
    if (object == this) {
      return true;
    }
    if (!(object instanceof FormatAttribute)) {
      return false;
    }
    FormatAttribute otherAttribute = (FormatAttribute) object;
    return StringUtils.stringsEqualOrSame(value, otherAttribute.value, true) &&
           GeneralUtils.isEqual(definition, otherAttribute.definition);
  }

  @Override
  public int hashCode()
  {
    if (cachedHash == 0) {
      // The value is lowercased before hashing and then XORed with the definition's hash. A zero
      // result is replaced by 1 so it stays distinct from the "not computed" marker.
      int hash = value != null ? value.toLowerCase().hashCode() : 0;
      hash ^= definition.hashCode();
      if (hash == 0) {
        hash = 1;
      }
      cachedHash = hash;
    }
    return cachedHash;
  }
}
