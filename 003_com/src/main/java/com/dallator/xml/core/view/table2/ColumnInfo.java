package com.dallator.xml.core.view.table2;

import com.dallator.css.dom.declarations.CascadedStyle;

import org.w3c.dom.Element;

/**
 * Style information of one table column: its col element, its column group element and the range of
 * columns the group spans (-1 without a group). Built by {@link TableColumns}.
 */
public final class ColumnInfo {

    /** Shared by all tables without column elements. */
    public static final ColumnInfo[] EMPTY = new ColumnInfo[0];

    private final TableColumns owner;
    private final int index;
    private final int start;
    private final int end;
    private final Element colElement;
    private final Element groupElement;

    public ColumnInfo(TableColumns owner, int index, int start, int end, Element colElement, Element groupElement) {
        this.owner = owner;
        this.index = index;
        this.start = start;
        this.end = end;
        this.colElement = colElement;
        this.groupElement = groupElement;
    }

    public int getIndex() {
        return index;
    }

    /** @return first column of the column group, -1 without a group */
    public int getStart() {
        return start;
    }

    /** @return boundary after the column group (its first column plus its span), -1 without a group */
    public int getEnd() {
        return end;
    }

    public boolean hasColElement() {
        return colElement != null;
    }

    public boolean hasColGroupElement() {
        return groupElement != null;
    }

    /** @return style of the col element, or null */
    public CascadedStyle getColElement() {
        return colElement != null ? owner.getComputedStyle(colElement) : null;
    }

    /** @return style of the column group element, or null */
    public CascadedStyle getColGroupElement() {
        return groupElement != null ? owner.getComputedStyle(groupElement) : null;
    }

    @Override
    public String toString() {
        return "ColumnInfo[" + index + ", group " + start + "-" + end + "]";
    }
}
