/*
 * A mutable value holder for one caret state: a dot, a mark, an optional array of selected ranges
 * and an integer selection type, any of which may be unset. equals compares dot and mark by
 * reference, the type by value, and the range arrays element by element. toString prints dot, mark
 * and ranges but leaves out the type.
 */
package com.dallator.edf.caret;

import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.CaretRange;
import com.dallator.xml.core.view.css.CaretPosition;

public class CaretSelection {

    private CaretPosition dot;

    private CaretPosition mark;

    private CaretRange[] rangeList;

    /**
     * Zero until setSelectionType is called.
     */
    private int selectionType = 0;

    /**
     * Constructs a new empty <code>CaretSelection</code> object.
     * 
     */
    public CaretSelection() {
    }

    public void setDot(CaretPosition dot) {
        this.dot = dot;
    }

    public CaretPosition getDot() {
        return dot;
    }

    public boolean hasDot() {
        return dot != null;
    }

    public void setMark(CaretPosition mark) {
        this.mark = mark;
    }

    public CaretPosition getMark() {
        return mark;
    }

    public boolean hasMark() {
        return mark != null;
    }

    public void setRangeList(CaretRange[] selections) {
        this.rangeList = selections;
    }

    public CaretRange[] getRangeList() {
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

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof CaretSelection) {
            CaretSelection sel = (CaretSelection) obj;
            // Dot and mark are compared by reference, so two selections whose positions are equal
            // in value but are distinct objects are not equal.
            if (dot == sel.dot && mark == sel.mark &&
                selectionType == sel.selectionType) {
                // A null range list matches only another null list, and two empty arrays are
                // equal.
                if (rangeList == null && sel.rangeList == null) {
                    return true;
                }
                if (rangeList != null && sel.rangeList != null) {
                    if (rangeList.length == sel.rangeList.length) {
                        int sz = rangeList.length; 
                        for (int i = 0; i < sz; i++) {
                            if (!GeneralUtils.isEqual(rangeList[i], sel.rangeList[i])) {
                                return false;
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(GeneralUtils.getClassSimpleName(this.getClass()));
        sb.append("[");
        sb.append("dot=");
        sb.append(dot);
        sb.append(",mark=");
        sb.append(mark);
        sb.append(",rangeList=");
        // For two ranges this prints "CaretSelection[dot=…,mark=…,rangeList=r1,r2]"; an empty
        // array prints nothing after "rangeList=".
        if (rangeList != null) {
            int sz = rangeList.length;
            if (sz > 0) {
                sb.append(rangeList[0]);
                for (int i = 1; i < sz; i++) {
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
