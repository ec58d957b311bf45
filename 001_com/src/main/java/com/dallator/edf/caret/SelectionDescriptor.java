/*
 * Holds a caret selection as a mutable value: a dot and mark boundary, an optional array of range
 * containers and an integer type that starts at 0. Navigation code builds these values and
 * compares them. equals compares dot and mark by reference and the ranges element by element, and
 * toString prints dot, mark and ranges.
 */
package com.dallator.edf.caret;

import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.xml.core.view.css.BoxViewBoundary;

/**
 * This class describes the current selection state of the caret.
 */
public class SelectionDescriptor {
  //**************************************************************************************************
  // instance variables
  //**************************************************************************************************

  private BoxViewBoundary dot;
  private BoxViewBoundary mark;
  /**
   * Null means no range selection, which hasRangeList reports; the setter stores the array
   * reference it is given.
   */
  private BoundaryContainer[] rangeList;
  /**
   * Takes part in equals but is not printed by toString; its values are set only through
   * setSelectionType.
   */
  private int selectionType = 0;


//**************************************************************************************************
// methods
//**************************************************************************************************

  public void setDot(final BoxViewBoundary dot) {
    this.dot = dot;
  }

  public BoxViewBoundary getDot() {
    return dot;
  }

  public boolean hasDot() {
    return dot != null;
  }


  public void setMark(final BoxViewBoundary mark) {
    this.mark = mark;
  }

  public BoxViewBoundary getMark() {
    return mark;
  }

  public boolean hasMark() {
    return mark != null;
  }


  public void setRangeList(BoundaryContainer[] rangeList) {
    this.rangeList = rangeList;
  }

  public BoundaryContainer[] getRangeList() {
    return rangeList;
  }

  public boolean hasRangeList() {
    return rangeList != null;
  }


  public void setSelectionType(int selectionType) {
    this.selectionType = selectionType;
  }

  public int getSelectionType() {
    return selectionType;
  }


  /**
   * Dot and mark must be the same instances and the types equal. The range lists are then equal
   * when both are null, or when they have the same length and SystemToolkit.objectEquals holds
   * pairwise. Lists of lengths 2 and 3, or null against an empty array, give false.
   */
  public boolean equals(Object otherObject) {
    if (otherObject == this) {
      return true;
    } else if (otherObject instanceof SelectionDescriptor) {
      SelectionDescriptor otherSelection = (SelectionDescriptor) otherObject;
      if (this.dot == otherSelection.dot && this.mark == otherSelection.mark && this.selectionType == otherSelection.selectionType) {
        if (this.rangeList == null && otherSelection.rangeList == null) {
          return true;
        } else if (this.rangeList != null && otherSelection.rangeList != null && this.rangeList.length == otherSelection.rangeList.length) {
          for (int i = 0, len = this.rangeList.length; i < len; i++) {
            if (!SystemToolkit.objectEquals(this.rangeList[i], otherSelection.rangeList[i])) {
              return false;
            }
          }
          return true;
        }
      }
    }

    return false;
  }


  /**
   * Prints the simple class name, then dot, mark and the ranges separated by commas, or null for
   * no list; selectionType is left out.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(SystemToolkit.getSimpleClassName(getClass()));
    sb.append("[");
    sb.append("dot=");
    sb.append(dot);
    sb.append(",mark=");
    sb.append(mark);
    sb.append(",rangeList=");
    if (rangeList != null) {
      for (int i = 0, len = rangeList.length; i < len; i++) {
        if (i == 0) {
          sb.append(rangeList[i]);
        } else {
          sb.append(",");
          sb.append(rangeList[i]);
        }
      }
    } else {
      sb.append("null");
    }
    sb.append("]");
    return sb.toString();
  }

}
