/*
 * Represents one class chosen from a ClassFormatDescriptor's name list and applies it to, or tests
 * it against, DOM nodes. Every constructor funnels the requested class through applyValue, which
 * classifies it into type 0 (undefined), 1 (default) or 2 (a class actually usable on nodes). Only
 * type 2 formats test or add classes on nodes; the other types leave nodes alone. The descriptor
 * is shared and final, while curClass, type and the lazily computed classIndex change together in
 * setState.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * Holds one chosen class out of the descriptor's list. type is 0 when undefined (null), 1 for the
 * "[Default]" value and 2 only when curClass matched a listed name, or is any class where the
 * descriptor has no list.
 */
public class ClassFormat extends Format {
  final ClassFormatDescriptor descriptor;
  String curClass;
  int type;
  // -2 means the index has not been looked up yet
  int classIndex;

  /**
   * Starts at the default value, so with a non-null descriptor the new format is type 1 until
   * setValueText changes it.
   */
  public ClassFormat(ClassFormatDescriptor formatDescriptor) {
    this(formatDescriptor, "[Default]");
  }

  /**
   * The fields start at type 0 with a null class, so a null curClass leaves the state untouched;
   * applyValue runs with notify false, so construction never fires a change event.
   */
  public ClassFormat(ClassFormatDescriptor formatDescriptor, String curClass) {
    type = 0;
    classIndex = -2;
    if (formatDescriptor == null) {
      throw new RuntimeException("format descriptor must be specified");
    } else {
      descriptor = formatDescriptor;
      applyValue(curClass, false);
    }
  }

  public ClassFormat(String nameList) {
    this(nameList, "[Default]");
  }

  public ClassFormat(String nameList, String curClass) {
    type = 0;
    classIndex = -2;
    descriptor = new ClassFormatDescriptor(nameList);
    applyValue(curClass, false);
  }

  public ClassFormat(String[] names) {
    this(names, "[Default]");
  }

  public ClassFormat(String[] names, String curClass) {
    this(new ClassFormatDescriptor(names), curClass);
  }

  public ClassFormat(String[] names, String curClass, String nodeName) {
    type = 0;
    classIndex = -2;
    descriptor = new ClassFormatDescriptor(nodeName, names);
    applyValue(curClass, false);
  }

  public FormatDescriptor getFormatDescriptor() {
    return descriptor;
  }

  public ClassFormatDescriptor getDescriptor() {
    return descriptor;
  }

  public int getClassCount() {
    return descriptor.classNames.length;
  }

  public String getClassName(int index) {
    return descriptor.classNames[index];
  }

  public String[] getClassNames() {
    return descriptor.classNames;
  }

  public String getNodeName() {
    return descriptor.nodeName;
  }

  public int getType() {
    return type;
  }

  /**
   * True only for a type 2 format whose class is on the node and, when the descriptor names a
   * node, whose local name matches it ignoring case.
   */
  public boolean isFormatted(Node node) {
    if (type == 2) {
      if (DOMToolkit.hasClass(node, curClass)) {
        if (descriptor.nodeName != null) {
          String nodeName = DOMToolkit.getLocalName(node);
          if (!StringToolkit.stringEquals(nodeName, descriptor.nodeName, true)) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Removes every other listed class before adding curClass, so the listed classes stay mutually
   * exclusive on the node. Types 0 and 1 leave the node unchanged.
   */
  public void addFormat(Node node) {
    if (type == 2) {
      String classNames[] = descriptor.classNames;
      int n = classNames != null ? classNames.length : 0;
      for (int i = 0; i < n; i++) {
        if (!classNames[i].equals(curClass)) {
          DOMToolkit.removeClass(node, classNames[i]);
        }
      }

      DOMToolkit.addClass(node, curClass);
    }
  }

  public void setValueText(String curClass) {
    applyValue(curClass, true);
  }

  /**
   * Classification rules: null gives type 0; "[Default]" or an empty string gives type 1; a name
   * matching a listed entry gives type 2 and keeps the caller's spelling. Any unmatched name falls
   * back to type 1 instead of failing.
   */
  private void applyValue(String curClass, boolean notify) {
    if (curClass == null)
      setState(0, null, notify);
    else if (curClass.equals("[Default]") || curClass.length() == 0) {
      setState(1, "[Default]", notify);
    } else {
      String names[] = descriptor.classNames;
      // A descriptor without a list accepts any class.
      if (names == null) {
        setState(2, curClass, notify);
        return;
      }
      int n = names.length;
      for (int i = 0; i < n; i++) {
        if (!StringToolkit.stringEquals(curClass, names[i], descriptor.ignoreCase))
          continue;
        setState(2, curClass, notify);
        return;
      }
      setState(1, "[Default]", notify);
    }
  }

  /**
   * Acts only when the type or class actually differs, so repeated equal values fire no event. The
   * -2 reset forces getCurClassIndex to look the index up again for the new class.
   */
  private void setState(int newType, String newClass, boolean notify) {
    if (newType != type || !StringToolkit.objectEquals(newClass, curClass, true)) {
      type = newType;
      curClass = newClass;
      classIndex = -2;
      if (notify)
        fireChangeEvent(new FormatChangeEvent());
    }
  }

  public String getValueText() {
    return curClass;
  }

  public String getCurClass() {
    return curClass;
  }

  /**
   * Lazily caches the descriptor's case-insensitive index lookup; it is -1 when there is no list
   * or when curClass is not a listed name, for example "[Default]".
   */
  public int getCurClassIndex() {
    if (classIndex == -2)
      classIndex = descriptor.getClassNameIndex(curClass);
    return classIndex;
  }

  public String getPresentationName() {
    if (isValid())
      return formatPresentationName("Added Class");
    if (isEmpty())
      return formatPresentationName("Removed Class");
    else
      return super.getPresentationName();
  }

  /**
   * Quotes the class after the base name when curClass has content: "Added Class" with curClass
   * "note" gives Added Class "note".
   */
  private String formatPresentationName(String baseName) {
    if (StringToolkit.hasContent(curClass)) {
      StringBuffer buffer = new StringBuffer(baseName);
      buffer.append(" \"");
      buffer.append(curClass);
      buffer.append("\"");
      baseName = buffer.toString();
    }
    return baseName;
  }

  public boolean equals(Object obj) {
    return obj == this || (obj instanceof ClassFormat) && equals((ClassFormat) obj);
  }

  /**
   * Compares the classes using the descriptor's ignoreCase flag, so "Note" and "note" are equal
   * when the descriptors are also equal.
   */
  public final boolean equals(ClassFormat obj) {
    if (obj != this) {
      if (!StringToolkit.objectEquals(curClass, obj.curClass, descriptor.ignoreCase))
        return false;
      if (!SystemToolkit.objectEquals(descriptor, obj.descriptor))
        return false;
    }
    return true;
  }
}
