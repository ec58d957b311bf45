/*
 * Holds column-level data for one table: the column count, edge borders, column widths and
 * colours. The column count is the number of child elements in the first row that TableLayout
 * finds. Widths are collected in pendingWidths in document order and turned into an array on the
 * first getColumnWidths call, reversed in right-to-left contexts. colorAt mirrors the column index
 * in the same way when reading colours.
 */
package com.dallator.xml.core.view.table;

import java.awt.Color;
import java.util.ArrayList;

import org.w3c.dom.Element;

public class TableColumns {
    private final FastTableBox context;
    private final Element element;
    private final int columnCount;

    public enum TableSection { 
        BODY, 
        HEAD, 
        FOOT };

    CellBorders leftEdge = null;
    CellBorders rightEdge = null;
    CellBorders topEdge = null;


    ArrayList<Float> pendingWidths = null;
    float[] columnWidths = null;
    
    boolean rightToLeft = false;
    
    ArrayList<Color> colors = null;
    
    private boolean hidden = false;
    
    public TableColumns(FastTableBox context) {
        this.context = context;
        element = context.getTable();
        // Counted once, when the object is built, and stored in a final field.
        columnCount = countColumns(element);
    }
    
    private int countColumns(Element element) {
        Element firstRow = TableLayout.findRowElement(element, element, true, context.getLayoutContext());
        if (firstRow == null) {
            return 0;
        }
        // Each child element of the row counts as one column, whatever span it declares.
        int i = 0;
        for (Element cell = TableLayout.firstChildElement(firstRow); cell != null;
                cell = TableLayout.nextSiblingElement(cell)) {
            i++;
        }
        return i;
    }
    
    public void setHidden(boolean b) {
        hidden = b;
    }
    public boolean getHidden() {
        return hidden;
    }
    
    public Element getElement() {
        return element;
    }

    public float[] getColumnWidths() {
        if ((columnWidths == null) && (pendingWidths != null)) {
            columnWidths = new float[pendingWidths.size()];
            boolean rtl = context.isRtlContext();
            // Example: widths 10, 20, 30 in an RTL context are filled from index 2 downward,
            // giving the array 30, 20, 10.
            int index = rtl ? (pendingWidths.size() - 1) : 0;
            for (float width : pendingWidths) {
                columnWidths[index] = width;
                if (rtl) {
                    index--;
                } else {
                    index++;
                }
            }
            // Cleared so that later calls return the cached array instead of rebuilding it.
            pendingWidths = null;
        }
        return columnWidths;
    }


    public CellBorders getRightEdge() {
        return rightEdge;
    }


    public CellBorders getLeftEdge() {
        return leftEdge;
    }
    
    
    public CellBorders getTopEdge() {
        return topEdge;
    }
    
    Color colorAt(int index, int length, boolean rtl) {
        if (colors == null) {
            return null;
        }
        // With length 4 and rtl set, index 0 reads colour 3, and any index that falls outside the
        // list returns null instead of throwing.
        int realIndex = rtl ? (length - 1 - index) : index;
        return (realIndex < 0) || (realIndex >= colors.size()) ? null : colors.get(realIndex);
    }

    public int getColumnCount() {
        return columnCount;
    }

}
