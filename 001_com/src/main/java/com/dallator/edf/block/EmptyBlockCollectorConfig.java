/*
 * Holds the settings an EmptyBlockCollector reads on each call: element filters that exclude
 * elements, an optional format set to match, and a return type code. Filters and the format set
 * may be absent (null), which disables that check. setReturnType accepts only codes 0 to 4, and
 * UNDEFINED makes the collector use its default, NODE. equals, hashCode, clone and toString
 * compare, hash, copy and print these three settings.
 */
package com.dallator.edf.block;

import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.editop.ElementHandlerList;
import com.dallator.edf.format.FormatSet;
import com.dallator.util.SystemToolkit;

import org.w3c.dom.ranges.Range;

final class EmptyBlockCollectorConfig {

  /**
   * Tells the collector to use the default return type.
   */
  public static final int RETURN_TYPE_UNDEFINED = 0;

  
  /**
   * Collect the element's range itself.
   */
  public static final int RETURN_TYPE_FRAGMENT = 1;

  
  /**
   * Collect the single node that the element's range spans.
   */
  public static final int RETURN_TYPE_NODE = 2;

  
  /**
   * Collect each distinct matching Format once.
   */
  public static final int RETURN_TYPE_FORMAT = 3;

  
  /**
   * Collect each distinct value text of the matching formats once.
   */
  public static final int RETURN_TYPE_STRING = 4;

  /**
   * Created on the first added filter; null means no filters.
   */
  private ElementHandlerList elementFilters;
  
  /**
   * Null means elements are not matched against formats.
   */
  FormatSet formatSet;
  
  private int returnType = RETURN_TYPE_UNDEFINED;

  
  public EmptyBlockCollectorConfig() {
    super();
  }

  
  /**
   * Adds the other config's filters one by one into a new list, so later adds and removes on the
   * copy leave the original list alone. The filter objects and the format set are shared.
   */
  public EmptyBlockCollectorConfig(EmptyBlockCollectorConfig other) {
    int filterCount = other.getElementFilterCount();
    for (int i = 0; i < filterCount; ++i) {
      addElementFilter(other.getElementFilter(i));
    }
    setFormatSet(other.getFormatSet());
    setReturnType(other.getReturnType());
  }

  
  /**
   * Null filters are ignored and return false.
   */
  public final boolean addElementFilter(ElementHandler filter) {
    if (filter != null) {
      if (elementFilters == null) {
        elementFilters = new ElementHandlerList();
      }
      return elementFilters.add(filter);
    } else {
      return false;
    }
  }

  
  public final boolean removeElementFilter(ElementHandler filter) {
    if (elementFilters != null) {
      return elementFilters.remove(filter);
    } else {
      return false;
    }
  }

  
  public final boolean removeAllElementFilters() {
    if (elementFilters != null) {
      return elementFilters.removeAll();
    } else {
      return false;
    }
  }

  
  public final int getElementFilterCount() {
    if (elementFilters != null) {
      return elementFilters.getSize();
    } else {
      return 0;
    }
  }

  
  public final ElementHandler getElementFilter(int index) {
    if (elementFilters != null) {
      return elementFilters.get(index);
    } else {
      return null;
    }
  }

  
  /**
   * Returns the filter list's handleElement result for the range; with no filters it returns
   * false, so nothing is excluded.
   */
  public final boolean filterElement(Range range) {
    if (elementFilters != null) {
      return elementFilters.handleElement(range);
    } else {
      return false;
    }
  }

  
  public final void setFormatSet(FormatSet set) {
    formatSet = set;
  }

  
  public final FormatSet getFormatSet() {
    return formatSet;
  }

  
  /**
   * For example, 5 or -1 throws IllegalArgumentException; 0 to 4 are stored.
   */
  public final void setReturnType(int returnType) {
    if (returnType < RETURN_TYPE_UNDEFINED || returnType > RETURN_TYPE_STRING) {
      throw new IllegalArgumentException("Invalid return type: " + returnType);
    }
    this.returnType = returnType;
  }

  
  public final int getReturnType() {
    return returnType;
  }

  
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof EmptyBlockCollectorConfig) {
      EmptyBlockCollectorConfig other = (EmptyBlockCollectorConfig) obj;
      return (other.returnType == returnType
          && SystemToolkit.objectEquals(other.formatSet, formatSet)
          && SystemToolkit.objectEquals(other.elementFilters, elementFilters));
    } else {
      return false;
    }
  }

  
  public int hashCode() {
    // Combines the same three settings that equals compares, with an absent format set or filter
    // list contributing nothing.
    int hashCode = 858993503 * returnType;
    if (formatSet != null) {
      hashCode += formatSet.hashCode();
    }
    if (elementFilters != null) {
      hashCode += elementFilters.hashCode();
    }
    return hashCode;
  }

  
  public Object clone() {
    return new EmptyBlockCollectorConfig(this);
  }

  
  /**
   * An empty or absent filter list prints nothing after "elementFilter=", and the return type is
   * printed by name, for example "NODE".
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(SystemToolkit.getSimpleClassName(getClass()));
    buffer.append('[');
    buffer.append("returnType=\"");
    buffer.append(returnTypeName(returnType));
    buffer.append('\"');
    buffer.append(",formatSet=");
    buffer.append(formatSet);
    buffer.append(",elementFilter=");
    if (elementFilters != null && elementFilters.getSize() > 0) {
      buffer.append(elementFilters.toString());
    }
    buffer.append(']');
    return buffer.toString();
  }

  
  public static EmptyBlockCollectorConfig createDefaultConfig() {
    EmptyBlockCollectorConfig result = new EmptyBlockCollectorConfig();
    result.setReturnType(RETURN_TYPE_NODE);
    return result;
  }

  
  /**
   * Returns null for codes outside 0 to 4, which setReturnType never stores.
   */
  private final static String returnTypeName(int returnType) {
    switch (returnType) {
      case RETURN_TYPE_FRAGMENT:
        return "FRAGMENT";
      case RETURN_TYPE_FORMAT:
        return "FORMAT";
      case RETURN_TYPE_NODE:
        return "NODE";
      case RETURN_TYPE_STRING:
        return "STRING";
      case RETURN_TYPE_UNDEFINED:
        return "UNDEFINED";
      }
    return null;
  }
  
}
