/*
 * Supplies a table configuration in which every element and attribute getter returns null, so no
 * element name is offered for tables, row groups, rows, cells or captions, and no span attribute
 * is named; only the two unit getters return a value, 5 each.
 */
package com.dallator.edf.tables;

/**
 * Simple <CODE>TableConfig</CODE> implementation that does not indicate any elements
 * as table elements.
 */
public class DefaultTableConfig implements TableConfig {

    public String getDefaultTableElement() {
        return null;
    }

    /**
     * Returns null, not an empty array; each array getter below does the same.
     */
    public String[] getTableElements() {
        return null;
    }

    public String getDefaultTableHeaderGroupElement() {
        return null;
    }

    public String[] getTableHeaderGroupElements() {
        return null;
    }

    public String getDefaultTableRowGroupElement() {
        return null;
    }

    public String[] getTableRowGroupElements() {
        return null;
    }

    public String getDefaultTableFooterGroupElement() {
        return null;
    }

    public String[] getTableFooterGroupElements() {
        return null;
    }

    public String getDefaultTableRowElement() {
        return null;
    }

    public String[] getTableRowElements() {
        return null;
    }

    public String getDefaultTableCellElement() {
        return null;
    }

    public String[] getTableCellElements() {
        return null;
    }

    public String getDefaultTableCaptionElement() {
        return null;
    }

    public String[] getTableCaptionElements() {
        return null;
    }

    public String getDefaultColumnSpanAttribute() {
        return null;
    }

    public String getDefaultRowSpanAttribute() {
        return null;
    }

    /**
     * Returns the fixed value 5, matching the height unit below.
     */
    public short getDefaultWidthUnit() {
        return 5;
    }

    public short getDefaultHeightUnit() {
        return 5;
    }

}
