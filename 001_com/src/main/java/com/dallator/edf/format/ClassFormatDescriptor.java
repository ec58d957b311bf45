/*
 * Describes a family of class formats: an optional element name that nodes must have, plus an
 * optional list of allowed class names. It builds ClassFormat values from nodes, names or list
 * positions, tests nodes for a matching class, and strips the listed classes from nodes. When a
 * list is given, its order decides which class wins when a node carries several listed classes.
 * When there is no list, any class is accepted. An empty or missing list string and empty entries
 * are rejected in the constructors, so a non-null classNames always has at least one entry.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.ClassList;
import com.dallator.xml.core.model.dom.ElementDOMClass;

import org.w3c.dom.Node;

public class ClassFormatDescriptor extends FormatDescriptor {
  /**
   * When non-null, only elements with this local name, compared ignoring case, are read as
   * carrying the format.
   */
  final String nodeName;
  final boolean ignoreCase = true;
  /**
   * Either null, meaning any class is allowed, or a validated private copy of the caller's array.
   */
  final String classNames[];
  final boolean trimNames = true;
  final int nodePropertyTypes;

  public ClassFormatDescriptor(String[] names) {
    this(((String) (null)), names);
  }

  public ClassFormatDescriptor(String classNameList) {
    this(((String) (null)), tokenizeNames(classNameList));
  }

  public ClassFormatDescriptor(String nodeName, String classNameList) {
    this(nodeName, tokenizeNames(classNameList));
  }

  /**
   * Validation runs before the clone, so a bad array throws and no descriptor is built.
   */
  public ClassFormatDescriptor(String nodeName, String[] names) {
    this.nodeName = nodeName;
    if (names != null) {
      validateNames(names);
      classNames = names.clone();
    } else {
      classNames = null;
    }
    if (nodeName != null)
      nodePropertyTypes = 9;
    else
      nodePropertyTypes = 8;
  }

  public String getNodeName() {
    return nodeName;
  }

  public String[] getClassNameList() {
    return classNames;
  }

  public int getClassNameCount() {
    if (classNames != null)
      return classNames.length;
    else
      return 0;
  }

  public String getClassName(int index) {
    if (classNames != null)
      return classNames[index];
    else
      return null;
  }

  public String getFirstClassName() {
    if (classNames != null)
      return classNames[0];
    else
      return null;
  }

  public String getLastClassName() {
    if (classNames != null)
      return classNames[classNames.length - 1];
    else
      return null;
  }

  /**
   * Matches ignoring case and returns the first hit. A null list, a null name or no match gives
   * -1.
   */
  public int getClassNameIndex(String className) {
    if (classNames != null && className != null) {
      int n = classNames.length;
      for (int i = 0; i < n; i++)
        if (className.equalsIgnoreCase(classNames[i]))
          return i;
    }
    return -1;
  }

  /**
   * Resolves through getFormat, so the result is the list index of the class that
   * getClassFormat(Node) picks, or -1 for an empty or undefined format.
   */
  public int getClassNameIndex(Node node) {
    Format format = getFormat(node);
    if (format != null)
      return ((ClassFormat) format).getCurClassIndex();
    else
      return -1;
  }

  /**
   * With a list, the list order decides: for list [a, b] and a node with classes "b a", the result
   * is a, not b. With no list, the node's first class is used. Non-ElementDOMClass nodes, name
   * mismatches and nodes with no matching class all yield the empty (default) format.
   */
  public ClassFormat getClassFormat(Node node) {
    if (node instanceof ElementDOMClass) {
      if (nodeName == null || StringToolkit.stringEquals(DOMToolkit.getLocalName(node), nodeName, true)) {
        ClassList classList = ((ElementDOMClass) node).getClassList();
        if (classList.getSize() > 0)
          if (classNames == null) {
            String classNames2[] = classList.toArray();
            if (classNames2 != null && classNames2.length > 0)
              return getClassFormat(classNames2[0]);
          } else {
            int n = classNames.length;
            for (int i = 0; i < n; i++) {
              if (classList.hasClass(classNames[i]))
                return new ClassFormat(this, classNames[i]);
            }

          }
      } else {
        return (ClassFormat) getEmptyFormat();
      }
    }
    return (ClassFormat) getEmptyFormat();
  }

  /**
   * A listed match keeps the caller's spelling, not the list's. An unlisted name yields the empty
   * format. With no list any name is accepted, and a null name gives an undefined format.
   */
  public ClassFormat getClassFormat(String className) {
    if (classNames != null) {
      int n = classNames.length;
      for (int i = 0; i < n; i++) {
        if (StringToolkit.stringEquals(className, classNames[i], true))
          return new ClassFormat(this, className);
      }

      return (ClassFormat) getEmptyFormat();
    } else {
      return new ClassFormat(this, className);
    }
  }

  /**
   * Throws ArrayIndexOutOfBoundsException for an index outside the list, and returns null rather
   * than a format when there is no list.
   */
  public ClassFormat getClassFormat(int classNameIndex) {
    if (classNames != null)
      return new ClassFormat(this, classNames[classNameIndex]);
    else
      return null;
  }

  public ClassFormat getFirstClassFormat() {
    if (classNames != null)
      return new ClassFormat(this, classNames[0]);
    else
      return null;
  }

  public ClassFormat getLastClassFormat() {
    if (classNames != null)
      return new ClassFormat(this, classNames[classNames.length - 1]);
    else
      return null;
  }

  public int getNodePropertyTypes() {
    return nodePropertyTypes;
  }

  /**
   * The empty format is the "[Default]" class (type 1), and the undefined format is the null class
   * (type 0).
   */
  public Format getEmptyFormat() {
    return new ClassFormat(this);
  }

  public Format getUndefinedFormat() {
    return new ClassFormat(this, ((String) (null)));
  }

  public Format getFormat(Node node) {
    return getClassFormat(node);
  }

  public Format getFormat(String value) {
    return getClassFormat(value);
  }

  /**
   * Follows the same path as getClassFormat(Node) and returns true exactly where that method would
   * find a class.
   */
  public boolean isSameFormat(Node node) {
    if (node instanceof ElementDOMClass) {
      if (nodeName == null || StringToolkit.stringEquals(DOMToolkit.getLocalName(node), nodeName, true)) {
        ClassList classList = ((ElementDOMClass) node).getClassList();
        if (classList.getSize() > 0)
          if (classNames == null) {
            return true;
          } else {
            int n = classNames.length;
            for (int i = 0; i < n; i++) {
              if (classList.hasClass(classNames[i]))
                return true;
            }

          }
      } else {
        return false;
      }
    }
    return false;
  }

  /**
   * With a list, only the listed classes are removed, so the node's unrelated classes survive.
   * With no list, every class on the node is removed.
   */
  public void removeFormat(Node node) {
    if (classNames != null)
      DOMToolkit.removeAllClasses(node, classNames);
    else
      DOMToolkit.removeAllClasses(node);
  }

  private void validateNames(String names[]) {
    int n = names.length;
    if (n == 0)
      throw new RuntimeException("class name list may not be empty");
    for (int i = 0; i < n; i++)
      if (StringToolkit.isEmpty(names[i]))
        throw new RuntimeException("class name list may not have empty entries");
  }
  
  /**
   * The tokenizer's null result, which the message ties to an empty list string, is turned into an
   * exception, so an absent list can only come from a null array.
   */
  private static String[] tokenizeNames(String classNameList) {
    String[] classNames = StringToolkit.tokenize(classNameList, StringToolkit.STRING_SPACE);
    if (classNames == null)
      throw new RuntimeException("space separated class name list may not be empty");
    return classNames;
  }

  public boolean equals(Object obj) {
    return obj == this || (obj instanceof ClassFormatDescriptor) && equals((ClassFormatDescriptor) obj);
  }

  /**
   * Class names are compared with the flag set to true, while the node name follows ignoreCase.
   */
  public final boolean equals(ClassFormatDescriptor obj) {
    if (obj != this) {
      if (ignoreCase != obj.ignoreCase)
        return false;
      if (trimNames != obj.trimNames)
        return false;
      if (!StringToolkit.objectEquals(nodeName, obj.nodeName, ignoreCase))
        return false;
      if (!StringToolkit.arrayEquals(classNames, obj.classNames, true))
        return false;
    }
    return true;
  }

  /**
   * A descriptor for node p with classes a and b renders its tail as
   * [nodeName=p,classNameList=[a,b]]. A missing list renders as classNameList=[null].
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(SystemToolkit.getSimpleClassName(getClass()));
    buffer.append("[");
    if (nodeName != null) {
      buffer.append("nodeName=");
      buffer.append(nodeName);
      buffer.append(",");
    }
    buffer.append("classNameList=[");
    if (classNames != null) {
      int n = classNames.length;
      if (n > 0) {
        buffer.append(classNames[0]);
        for (int i = 1; i < n; i++) {
          buffer.append(",");
          buffer.append(classNames[i]);
        }

      }
    } else {
      buffer.append("null");
    }
    buffer.append("]]");
    return buffer.toString();
  }
}
