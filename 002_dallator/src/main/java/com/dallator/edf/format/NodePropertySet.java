/*
 * Groups node properties under a name and tests, applies or removes them as a unit. Each
 * constructor splits its input into at most one name selector and an array of the remaining
 * properties. It also ORs the type of every property into flags. Matching requires the name
 * selector and each other property to match. Applying and removing touch only the non-name
 * properties, leaving the node's name alone.
 */
package com.dallator.edf.format;

import java.util.ArrayList;

import org.w3c.dom.Node;

import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;

/**
 * A named set of node properties, holding at most one node name property, that all need to match a node
 * for the set to match.
 */
public final class NodePropertySet
{
  final String name;
  final QualifiedNodeSelector nameProperty;
  /**
   * Null when the only property given was the name selector; otherwise it is never empty.
   */
  final NodeProperty[] properties;
  /**
   * Bitwise OR of getType over all properties, including the name selector.
   */
  private final int flags;

  private int cachedHash;

  public NodePropertySet(String name, NodeProperty nodeProperty)
  {
    if (nodeProperty == null) {
      // A set always holds at least one property, so a missing property fails at once.
      throw new RuntimeException("nodeProperty must be specified");
    }
    this.name = name;
    if (nodeProperty.isEmptyType()) {
      // A property reporting isEmptyType is cast to QualifiedNodeSelector, so any other class here
      // throws ClassCastException.
      this.nameProperty = (QualifiedNodeSelector) nodeProperty;
      properties = null;
    } else {
      nameProperty = null;
      properties = new NodeProperty[]{nodeProperty};
    }
    flags = nodeProperty.getType();
  }

  public NodePropertySet(String name, NodeProperty[] nodeProperties)
  {
    if (nodeProperties == null || nodeProperties.length == 0) {
      throw new RuntimeException("nodeProperties must be specified");
    }
    this.name = name;
    QualifiedNodeSelector nativePropertyCheck = null;
    // Collects non-name properties in input order and is copied to an array afterwards. It stays
    // null when the input holds only a name selector.
    ArrayList properties = null;
    int flags = 0;
    for (int i = 0, count = nodeProperties.length; i < count; i++) {
      NodeProperty property = nodeProperties[i];
      if (property.isEmptyType()) {
        if (nativePropertyCheck != null) {
          // Only one name selector may be given; a second one throws.
          throw new RuntimeException("Multiple node name properties are not allowed");
        }
        nativePropertyCheck = (QualifiedNodeSelector) property;
      } else {
        if (properties == null) {
          properties = new ArrayList();
        }
        properties.add(property);
      }
      flags |= property.getType();
    }
    nameProperty = nativePropertyCheck;
    if (properties != null) {
      int count = properties.size();
      this.properties = new NodeProperty[count];
      for (int i = 0; i < count; i++) {
        this.properties[i] = (NodeProperty) properties.get(i);
      }
    } else {
      this.properties = null;
    }
    this.flags = flags;
  }

  public String getName()
  {
    return name;
  }

  public QualifiedNodeSelector getNameProperty()
  {
    return nameProperty;
  }

  public int getPropertyCount()
  {
    if (properties != null) {
      return properties.length;
    } else {
      return 0;
    }
  }

  public NodeProperty getProperty(int index)
  {
    if (properties != null) {
      // An index outside the array throws ArrayIndexOutOfBoundsException.
      return properties[index];
    } else {
      return null;
    }
  }

  /**
   * Counts the name selector as one more property. When properties is null, the constructors
   * guarantee a name selector, hence 1. For example, a name selector plus two class properties
   * gives 3.
   */
  public int getPropertyCountWithName()
  {
    if (properties != null) {
      if (nameProperty != null) {
        return properties.length + 1;
      } else {
        return properties.length;
      }
    } else {
      return 1;
    }
  }

  public int getFlags()
  {
    return flags;
  }

  public boolean matchesNode(Node node)
  {
    // Does it match the name property, if any?
    if (nameProperty != null) {
      // Returns false at the first property that fails. A set holding only a name selector matches
      // any node that selector accepts.
      if (!nameProperty.matches(node)) {
        return false;
      }
    }
    // Does it contain all the other properties, e.g. class names or style properties?
    if (properties != null) {
      for (int i = 0, count = properties.length; i < count; i++) {
        if (!properties[i].matches(node)) {
          return false;
        }
      }
    }
    return true;
  }

  public void applyNode(Node node)
  {
    if (properties != null) {
      for (int i = 0; i < properties.length; i++) {
        properties[i].applyNode(node);
      }
    }
  }

  public void removeNode(Node node)
  {
    if (properties != null) {
      for (int i = 0; i < properties.length; i++) {
        properties[i].removeFrom(node);
      }
    }
  }

  @Override
  public boolean equals(Object object)
  {
    if (object == this) {
      return true;
    }
    if (!(object instanceof NodePropertySet)) {
      return false;
    }
    NodePropertySet otherSet = (NodePropertySet) object;
    // Equal sets need matching names, matching name selectors and matching property arrays.
    return StringUtils.stringsEqualOrSame(name, otherSet.name, true) &&
           GeneralUtils.isEqual(nameProperty, otherSet.nameProperty) &&
           GeneralUtils.arraysEqual(properties, otherSet.properties);
  }

  @Override
  public int hashCode()
  {
    if (cachedHash == 0) {
      int hash = 0;
      if (name != null) {
        // The name is lowercased, then each part is folded in with multiplier 2011. For example, a
        // name hash h and one property hash p give h*2011+p.
        hash = name.toLowerCase().hashCode();
      }
      if (nameProperty != null) {
        hash = hash * 2011 + nameProperty.hashCode();
      }
      if (properties != null) {
        for (int i = 0, count = properties.length; i < count; i++) {
          hash = hash * 2011 + properties[i].hashCode();
        }
      }
      if (cachedHash == 0) {
        cachedHash = 1;
      }
      cachedHash = hash;
    }
    return cachedHash;
  }

  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("[");
    buffer.append(name);
    buffer.append("=");
    if (nameProperty != null) {
      buffer.append(nameProperty);
    }
    if (properties != null) {
      if (nameProperty != null) {
        buffer.append(",");
      }
      int count = properties.length;
      // properties is never an empty array, so index 0 exists.
      buffer.append(properties[0]);
      for (int i = 1; i < count; i++) {
        buffer.append(",");
        buffer.append(properties[i]);
      }
    }
    buffer.append("]");
    return buffer.toString();
  }
}
