/*
 * Represents one class name as a node property. Matching, adding and removing go through DomUtil's
 * class helpers. Equality and hashing combine the name with the case-sensitivity flag, so
 * instances can act as keys in hashed collections.
 */
package com.dallator.edf.format;

import org.w3c.dom.Node;

import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;

public final class ClassNameProperty extends NodeProperty
{
  private final String className;
  private final boolean caseSensitive;

  /**
   * Lazily computed hash, where zero means not yet computed. hashCode therefore maps a computed
   * zero to 1, so a result of zero is never cached.
   */
  private int cachedHash;

  public ClassNameProperty(String className)
  {
    this(className, true);
  }

  public ClassNameProperty(String className, boolean caseSensitive)
  {
    super(8);
    this.className = className;
    this.caseSensitive = caseSensitive;
  }

  public String getClassName()
  {
    return className;
  }

  public boolean isCaseSensitive()
  {
    return caseSensitive;
  }

  @Override
  public boolean matches(Node node)
  {
    // A null class name matches every node, so such a property behaves as a wildcard.
    return className == null || DomUtil.hasClass(node, className);
  }

  @Override
  public void applyTo(Node node)
  {
    DomUtil.addClass(node, className);
  }

  @Override
  public void removeFrom(Node node)
  {
    DomUtil.removeClass(node, className);
  }

  @Override
  public boolean equals(Object object)
  {
    if (object == this) {
      return true;
    }
    if (!(object instanceof ClassNameProperty)) {
      return false;
    }
    ClassNameProperty otherProperty = (ClassNameProperty) object;
    // The flags must agree before the names are compared. The same name with a different
    // case-sensitivity setting is never equal.
    return otherProperty.caseSensitive == caseSensitive &&
           StringUtils.stringsEqualOrSame(className, otherProperty.className, caseSensitive);
  }

  @Override
  public int hashCode()
  {
    if (cachedHash == 0) {
      int hash = 0;
      if (className != null) {
        if (caseSensitive) {
          hash = className.toLowerCase().hashCode();
        } else {
          hash = className.hashCode();
        }
      }
      if (hash == 0) {
        hash = 1;
      }
      cachedHash = hash;
    }
    return cachedHash;
  }

  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("[class=\"");
    buffer.append(className);
    buffer.append("\",");
    buffer.append(caseSensitive);
    buffer.append("]");
    return buffer.toString();
  }
}
