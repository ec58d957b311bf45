/*
 * Represents a single class name as a node property that can be tested, added to or removed from a
 * DOM node through DOMToolkit. Equality and hashing honour the ignoreCase flag.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

public final class ClassProperty extends NodeProperty {
  private final String value;
  private final boolean ignoreCase;
  private int cachedHash;

  public ClassProperty(String value) {
    this(value, true);
  }

  public ClassProperty(String value, boolean ignoreCase) {
    super(8);
    this.value = value;
    this.ignoreCase = ignoreCase;
  }

  public String getValue() {
    return value;
  }

  public boolean isIgnoreCase() {
    return ignoreCase;
  }

  /**
   * A null value matches every node.
   */
  public boolean isFormatted(Node node) {
    return value == null || DOMToolkit.hasClass(node, value);
  }

  public void addFormat(Node node) {
    DOMToolkit.addClass(node, value);
  }

  public void removeFormat(Node node) {
    DOMToolkit.removeClass(node, value);
  }

  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (obj instanceof ClassProperty) {
      ClassProperty other = (ClassProperty) obj;
      return other.ignoreCase == ignoreCase && StringToolkit.objectEquals(value, other.value, ignoreCase);
    } else {
      return false;
    }
  }

  /**
   * Lazily cached, with 0 meaning not yet computed, so a real hash of 0 is recomputed on every
   * call. Lowercasing first keeps the hash consistent with case-insensitive equals: "Note" and
   * "note" hash alike.
   */
  public int hashCode() {
    if (cachedHash == 0)
      if (value != null) {
        if (ignoreCase)
          cachedHash = value.toLowerCase().hashCode() ^ 1;
        else
          cachedHash = value.hashCode();
      } else {
        cachedHash = super.hashCode();
      }
    return cachedHash;
  }

  /**
   * Value "x" with ignoreCase true gives [class="x",true].
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("[class=\"");
    buffer.append(value);
    buffer.append("\",");
    buffer.append(ignoreCase);
    buffer.append("]");
    return buffer.toString();
  }
}
