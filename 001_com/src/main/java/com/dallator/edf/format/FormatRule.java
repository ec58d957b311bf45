/*
 * Pairs a FormatDescriptor with an optional FormatIterator and offers static factories for the
 * common name, attribute, style and class rules. Most factories leave the iterator null. The
 * three-argument forName and two-argument forAttribute attach a DefaultIterator, and the removal
 * variants attach the shared BREAK_ITERATOR, which steps a valid format to its empty format.
 */
package com.dallator.edf.format;

public class FormatRule {

  private FormatDescriptor descriptor;
  private FormatIterator iterator;

  public FormatRule() {
  }

  public FormatRule(FormatDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  public FormatRule(FormatDescriptor descriptor, FormatIterator iterator) {
    this.descriptor = descriptor;
    this.iterator = iterator;
  }

  public void setDescriptor(FormatDescriptor descriptor) {
    this.descriptor = descriptor;
  }

  public FormatDescriptor getDescriptor() {
    return descriptor;
  }

  public void setIterator(FormatIterator iterator) {
    this.iterator = iterator;
  }

  public FormatIterator getIterator() {
    return iterator;
  }

  public static FormatRule forName(String name) {
    return new FormatRule(new NameFormatDescriptor(name));
  }

  public static FormatRule forName(String[] name) {
    return new FormatRule(new NameFormatDescriptor(name));
  }


  /**
   * The iterator starts from the first name format of a descriptor built from iteratorName alone,
   * while the rule's descriptor holds all the given names.
   */
  public static FormatRule forName(String[] name, String iteratorName) {
    return new FormatRule(new NameFormatDescriptor(name),
        new DefaultIterator((new NameFormatDescriptor(iteratorName).getFirstNameFormat())));
  }


  public static FormatRule forAttribute(String attrName) {
    return new FormatRule(new AttributeFormatDescriptor(attrName));
  }

  public static FormatRule forAttribute(String attrName, String attrName2) {
    // The second attribute name only configures the iterator; the rule's descriptor uses the
    // first.
    return new FormatRule(new AttributeFormatDescriptor(attrName),
        new DefaultIterator(new AttributeFormatDescriptor(attrName2)));
  }


  public static FormatRule forAttributeAndName(String name, String attrName) {
    return new FormatRule(new AttributeFormatDescriptor(name, attrName));
  }

  public static FormatRule forAttributeAndName(String name, String attrName, String[] attrValues) {
    return new FormatRule(new AttributeFormatDescriptor(name, attrName, attrValues));
  }

  public static FormatRule forAttributeRemoval(String attrName) {
    // Uses the same descriptor as forAttribute(String) and differs only in the iterator.
    return new FormatRule(new AttributeFormatDescriptor(attrName), FormatIterator.BREAK_ITERATOR);
  }

  public static FormatRule forStyle(String styleName) {
    return new FormatRule(new StyleFormatDescriptor(styleName));
  }

  public static FormatRule forStyle(String styleName, String[] attrValues, boolean tokenize) {
    // Passes null as the node name, where forStyleAndName passes its first argument.
    return new FormatRule(new StyleFormatDescriptor(null, styleName, attrValues, tokenize));
  }

  public static FormatRule forStyleAndName(String name, String styleName) {
    return new FormatRule(new StyleFormatDescriptor(name, styleName));
  }

  public static FormatRule forStyleAndName(String name, String styleName, String[] values, boolean tokenize) {
    return new FormatRule(new StyleFormatDescriptor(name, styleName, values, tokenize));
  }

  public static FormatRule forStyleRemoval(String styleName) {
    // Uses the same descriptor as forStyle(String) and differs only in the iterator.
    return new FormatRule(new StyleFormatDescriptor(styleName), FormatIterator.BREAK_ITERATOR);
  }

  public static FormatRule forClass(String clsName) {
    return new FormatRule(new ClassFormatDescriptor(clsName));
  }

  public static FormatRule forClassAndName(String name, String clsName) {
    return new FormatRule(new ClassFormatDescriptor(name, clsName));
  }

}
