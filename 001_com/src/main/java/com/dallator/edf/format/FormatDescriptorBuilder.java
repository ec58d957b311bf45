/*
 * Collects node properties into groups, one group per format value, and turns the collected groups
 * into a FormatDescriptor. Callers add name, attribute, style or class properties, which wait in
 * pendingProperties until newFormatValue or createDescriptor flushes them as one NodePropertyTuple
 * into tuples. createDescriptor then asks four cached inspectors in turn whether every tuple fits
 * one simple pattern and returns the first specialized descriptor built; otherwise it wraps all
 * tuples in a GenericFormatDescriptor. The inspectors read the outer tuples list directly and keep
 * their own value sets, which are emptied around each attempt.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class FormatDescriptorBuilder {
  /**
   * Flushed groups in the order they were flushed. The list is created lazily and emptied by
   * clearAll, so it may be null or empty; either makes createDescriptor return null.
   */
  ArrayList tuples;
  /**
   * Properties of the format value currently being built; emptied on every flush, whether or not
   * the flush adds a tuple.
   */
  ArrayList pendingProperties;
  /**
   * Name given to the next flushed tuple. newFormatValue(String) sets it and clearNodeProperties
   * resets it to null, so it applies only to properties added after it is set.
   */
  String formatValueName;

  private NameInspector nameInspector;
  private AttributeInspector attributeInspector;
  private StyleInspector styleInspector;
  private ClassInspector classInspector;

  /**
   * Base for the pattern checks: a subclass walks the tuples, collects one value per tuple into a
   * set and gives up with null as soon as a tuple breaks the pattern.
   */
  abstract static class ValueListInspector {
    private HashSet values;

    /**
     * Values without content are not stored, so a tuple with an empty value leaves the count
     * unchanged.
     */
    public final void putValue(String value) {
      if (StringToolkit.hasContent(value)) {
        if (values == null)
          values = new HashSet();
        values.add(value);
      }
    }

    public final int getValueCount() {
      return values != null ? values.size() : 0;
    }

    /**
     * Returns null rather than an empty array when nothing was stored; element order follows
     * HashSet iteration, not insertion order.
     */
    public final String[] getValues() {
      String[] result = null;

      if (values != null) {
        int cnt = values.size();
        if (cnt > 0) {
          result = new String[cnt];
          Iterator iter = values.iterator();
          for (int i = 0; i < cnt; i++)
            result[i] = (String) iter.next();
        }
      }

      return result;
    }

    /**
     * Checks the count after one more putValue, which forces the values to be either all without
     * content or all distinct with content. With a first value of "b", oldLen is 1 and a second
     * "i" brings the count to 2, which passes, while a second "b" or an empty value leaves it at 1
     * and fails. With an empty first value, oldLen is 0 and only another empty value keeps the
     * count at 0.
     */
    public final boolean isValidValueChange(int oldLen) {
      if (oldLen == 0) {
        if (getValueCount() == 0)
          return true;
      }
      else {
        if (getValueCount() == oldLen + 1)
          return true;
      }

      return false;
    }

    public void reset() {
      if (values != null)
        values.clear();
    }

    /**
     * The builder caches and reuses its inspectors, so the set is cleared before the attempt and
     * again in finally, leaving it empty even after an early null return or an exception.
     */
    public final FormatDescriptor createDescriptor() {
      reset();
      try {
        return createDescriptorImpl();
      }
      finally {
        reset();
      }
    }

    public abstract FormatDescriptor createDescriptorImpl();
  }


  /**
   * Closes the current group; the next group gets no name, since the flush resets formatValueName.
   */
  public void newFormatValue() {
    flushPendingProperties();
  }

  /**
   * Flushes the previous group under the old name first, then sets the name for the properties
   * added next.
   */
  public void newFormatValue(String valueName) {
    flushPendingProperties();
    formatValueName = valueName;
  }

  public void addNameProperty(String name) {
    addNodeProperty(new NameProperty(name));
  }

  public void addNameProperty(String name, boolean ignoreCase) {
    addNodeProperty(new NameProperty(name, ignoreCase));
  }

  public void addAttributeProperty(String name, String value) {
    addNodeProperty(new AttributeProperty(name, value));
  }

  public void addAttributeProperty(String name, String value,
                                   boolean ignoreNameCase, boolean ignoreValueCase) {
    addNodeProperty(new AttributeProperty(name, value, ignoreNameCase, ignoreValueCase));
  }

  public void addStyleProperty(String name, String value) {
    addNodeProperty(new StyleProperty(name, value));
  }

  public void addStyleProperty(String name, String value,
                               boolean ignoreCase) {
    addNodeProperty(new StyleProperty(name, value, ignoreCase));
  }

  public void addStyleProperty(String name, String value,
                               boolean tokenize, boolean ignoreCase) {
    addNodeProperty(new StyleProperty(name, value, tokenize, ignoreCase));
  }

  public void addClassProperty(String value) {
    addNodeProperty(new ClassProperty(value));
  }

  public void addClassProperty(String value, boolean ignoreCase) {
    addNodeProperty(new ClassProperty(value, ignoreCase));
  }

  /**
   * Null properties are ignored.
   */
  public void addNodeProperty(NodeProperty nodeProp) {
    if (nodeProp != null) {
      ensurePendingProperties();
      pendingProperties.add(nodeProp);
    }
  }

  public int getNodePropertyCount() {
    if (pendingProperties != null)
      return pendingProperties.size();
    else
      return 0;
  }

  public NodeProperty getNodeProperty(int idx) {
    if (pendingProperties != null)
      return (NodeProperty) pendingProperties.get(idx);
    else
      return null;
  }


  /**
   * Also runs at the end of every flush, which is how the pending properties and the name are
   * dropped once they have become a tuple.
   */
  public final void clearNodeProperties() {
    formatValueName = null;
    if (pendingProperties != null)
      pendingProperties.clear();
  }


  /**
   * The finally block discards the pending properties and the name even if building the tuple
   * fails. With no pending properties nothing is added, so two newFormatValue calls in a row
   * create no empty tuple.
   */
  private final void flushPendingProperties() {
    try {
      if (pendingProperties != null) {
        int cnt = pendingProperties.size();
        // A single property uses the single-property tuple constructor; more than one are copied
        // into an array in the order they were added.
        if (cnt == 1) {
          ensureTuples();
          tuples.add(new NodePropertyTuple(formatValueName, (NodeProperty) pendingProperties.get(0)));
        }
        else if (cnt > 1) {
          NodeProperty[] nodeProps = new NodeProperty[cnt];
          for (int i = 0; i < cnt; i++)
            nodeProps[i] = (NodeProperty) pendingProperties.get(i);
          ensureTuples();
          tuples.add(new NodePropertyTuple(formatValueName, nodeProps));
        }
      }
    }
    finally {
      clearNodeProperties();
    }
  }


  public FormatDescriptor createDescriptor() {
    return createDescriptor(true);
  }

  /**
   * With clear set to false the tuples remain after the call, so more groups can be added and a
   * later call sees them all; pending properties are flushed either way.
   */
  public FormatDescriptor createDescriptor(boolean clear) {
    FormatDescriptor result;

    try {
      flushPendingProperties();
      // No flushed groups gives null before any inspector is created.
      if (tuples == null)
        return null;
      int cnt = tuples.size();
      if (cnt <= 0)
        return null;

      // Each inspector returns null unless every tuple fits its pattern, so the first one that
      // matches decides the descriptor type.
      ensureNameInspector();
      result = nameInspector.createDescriptor();
      if (result != null)
        return result;
      ensureAttributeInspector();
      result = attributeInspector.createDescriptor();
      if (result != null)
        return result;
      ensureStyleInspector();
      result = styleInspector.createDescriptor();
      if (result != null)
        return result;
      ensureClassInspector();
      result = classInspector.createDescriptor();
      if (result != null)
        return result;

      // No simple pattern fits, so every tuple is kept, in flushing order.
      NodePropertyTuple[] props = new NodePropertyTuple[cnt];
      for (int i = 0; i < cnt; i++)
        props[i] = (NodePropertyTuple) tuples.get(i);
      return new GenericFormatDescriptor(props);
    }
    finally {
      // Runs on every exit, including the early null returns.
      if (clear)
        clearAll();
    }
  }

  public final void clearAll() {
    clearNodeProperties();
    if (tuples != null)
      tuples.clear();
  }

  private final void ensureTuples() {
    if (tuples == null)
      tuples = new ArrayList();
  }

  private final void ensurePendingProperties() {
    if (pendingProperties == null)
      pendingProperties = new ArrayList();
  }

  private final void ensureNameInspector() {
    if (nameInspector == null)
      nameInspector = new NameInspector();
  }

  private final void ensureAttributeInspector() {
    if (attributeInspector == null)
      attributeInspector = new AttributeInspector();
  }

  private final void ensureStyleInspector() {
    if (styleInspector == null)
      styleInspector = new StyleInspector();
  }

  private final void ensureClassInspector() {
    if (classInspector == null)
      classInspector = new ClassInspector();
  }

  final class NameInspector extends ValueListInspector {
    /**
     * Matches when every tuple has no identifier, no attribute-based property and a
     * case-insensitive name property; the distinct names become the values of a
     * NameFormatDescriptor.
     */
    public FormatDescriptor createDescriptorImpl() {
      int cnt = tuples.size();

      for (int i = 0; i < cnt; i++) {
        NodePropertyTuple tuple = (NodePropertyTuple) tuples.get(i);
        if (tuple.getIdentifier() != null || tuple.getAttrBasedPropertyCount() != 0)
          return null;
        NameProperty nameProp = tuple.getNameProperty();
        if (!nameProp.isIgnoreCase())
          return null;

        // The first tuple has no earlier count to compare against, so its name is only stored.
        if (i == 0)
          putValue(nameProp.getName());
        else {
          int oldLen = getValueCount();
          putValue(nameProp.getName());
          if (!isValidValueChange(oldLen))
            return null;
        }
      }

      return new NameFormatDescriptor(getValues());
    }
  }


  final class AttributeInspector extends ValueListInspector {
    /**
     * Matches when every tuple has no identifier and exactly one attribute-based property, an
     * AttributeProperty that ignores both name and value case, and all tuples share the first
     * tuple's node name and attribute name; the attribute values must pass isValidValueChange.
     */
    public FormatDescriptor createDescriptorImpl() {
      int cnt = tuples.size();
      String name = null, attrName = null;

      for (int i = 0; i < cnt; i++) {
        NodePropertyTuple tuple = (NodePropertyTuple) tuples.get(i);
        if (tuple.getIdentifier() != null || tuple.getAttrBasedPropertyCount() != 1)
          return null;
        NodeProperty prop = tuple.getAttrBasedProperty(0);
        if (!prop.isAttributeProperty())
          return null;
        AttributeProperty attrProp = (AttributeProperty) prop;
        if (!attrProp.isIgnoreNameCase() || !attrProp.isIgnoreValueCase())
          return null;

        String nodeName = nameOf(tuple.getNameProperty());

        // The first tuple fixes the node name and attribute name that later tuples are compared
        // with; the node name is null when the tuple has no name property.
        if (i == 0) {
          name = nodeName;
          attrName = attrProp.getAttributeName();
          putValue(attrProp.getAttributeValue());
        }
        else {
          // Both comparisons call StringToolkit.objectEquals with its flag set, and any mismatch
          // rejects the whole set of tuples.
          if (!StringToolkit.objectEquals(name, nodeName, true)
              || !StringToolkit.objectEquals(attrName, attrProp.getAttributeName(), true))
            return null;

          int oldLen = getValueCount();
          putValue(attrProp.getAttributeValue());
          if (!isValidValueChange(oldLen))
            return null;
        }
      }

      return new AttributeFormatDescriptor(name, attrName, getValues());
    }
  }


  final class StyleInspector extends ValueListInspector {
    /**
     * Works like the attribute check, except that the single property must be a StyleProperty that
     * ignores value case and all tuples must also agree on the first tuple's tokenize flag.
     */
    public FormatDescriptor createDescriptorImpl() {
      int cnt = tuples.size();
      String name = null, styleName = null;
      boolean tokenize = false;

      for (int i = 0; i < cnt; i++) {
        NodePropertyTuple tuple = (NodePropertyTuple) tuples.get(i);
        if (tuple.getIdentifier() != null || tuple.getAttrBasedPropertyCount() != 1)
          return null;
        NodeProperty prop = tuple.getAttrBasedProperty(0);
        if (!prop.isStyleProperty())
          return null;
        StyleProperty styleProp = (StyleProperty) prop;
        if (!styleProp.isIgnoreValueCase())
          return null;

        String nodeName = nameOf(tuple.getNameProperty());

        if (i == 0) {
          name = nodeName;
          styleName = styleProp.getPropertyName();
          tokenize = styleProp.getTokenize();
          putValue(styleProp.getPropertyValue());
        }
        else {
          if (!StringToolkit.objectEquals(name, nodeName, true)
              || !StringToolkit.objectEquals(styleName, styleProp.getPropertyName(), true)
              || tokenize != styleProp.getTokenize())
            return null;

          int oldLen = getValueCount();
          putValue(styleProp.getPropertyValue());
          if (!isValidValueChange(oldLen))
            return null;
        }
      }

      return new StyleFormatDescriptor(name, styleName, getValues(), tokenize);
    }
  }


  final class ClassInspector extends ValueListInspector {
    /**
     * Works like the attribute check with a case-insensitive ClassProperty; only the node name has
     * to match across tuples, and the class values are collected.
     */
    public FormatDescriptor createDescriptorImpl() {
      int cnt = tuples.size();
      String name = null;

      for (int i = 0; i < cnt; i++) {
        NodePropertyTuple tuple = (NodePropertyTuple) tuples.get(i);
        if (tuple.getIdentifier() != null || tuple.getAttrBasedPropertyCount() != 1)
          return null;
        NodeProperty prop = tuple.getAttrBasedProperty(0);
        if (!prop.isClassProperty())
          return null;
        ClassProperty clsProp = (ClassProperty) prop;
        if (!clsProp.isIgnoreCase())
          return null;

        String nodeName = nameOf(tuple.getNameProperty());
        if (i == 0) {
          name = nodeName;

          putValue(clsProp.getValue());
        }
        else {
          if (!StringToolkit.objectEquals(name, nodeName, true))
            return null;
          int oldLen = getValueCount();
          putValue(clsProp.getValue());
          if (!isValidValueChange(oldLen))
            return null;
        }
      }

      return new ClassFormatDescriptor(name, getValues());
    }
  }

  /**
   * Null-safe accessor: a tuple without a name property yields a null node name.
   */
  static final String nameOf(NameProperty nameProp) {
    if (nameProp != null)
      return nameProp.getName();
    else
      return null;
  }
}
