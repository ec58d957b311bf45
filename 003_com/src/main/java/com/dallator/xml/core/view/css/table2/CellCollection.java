/*
 * Builds, lazily and again after each invalidation, an array of ColumnSpan entries from the
 * element children of a parent node, reading each child's computed display and span values through
 * the style context. A child with display value 241 adds as many entries as its span count, with
 * no group element. A child with display value 242 adds entries for each direct child of its own
 * with display 241, paired with the group; if it has none, it adds span-count entries holding only
 * the group. buildCells then numbers the entries and gives each entry that has a group the start
 * and end index of its run of entries sharing that group.
 */
package com.dallator.xml.core.view.css.table2;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CellCollection {

    private final ViewRoot styleContext;
    private final Node parentNode;
    /**
     * Null until first queried and again after invalidate. After ensureBuilt it is never null,
     * because an empty result becomes ColumnSpan.EMPTY.
     */
    private ColumnSpan[] cells;

    public CellCollection(ViewRoot styleContext, Node parentNode) {
        this.styleContext = styleContext;
        this.parentNode = parentNode;
    }

    public int getCellCount() {
        ensureBuilt();
        return cells.length;
    }

    public boolean isEmpty() {
        return getCellCount() == 0;
    }

    /**
     * Out-of-range indexes, negative ones included, yield null instead of throwing. getCellCount
     * triggers the build before the array is read.
     */
    public ColumnSpan getCell(int index) {
        return index >= 0 && index < getCellCount() ? cells[index] : null;
    }

    /**
     * Must be called when the children or their styles change; otherwise stale entries with old
     * start and end indexes keep being served.
     */
    public void invalidate() {
        cells = null;
    }

    private void ensureBuilt() {
        if (cells == null) {
            ArrayList<ElementPair> elements = collectElementPairs();
            cells = buildCells(elements);
        }
    }

    /**
     * Returns null rather than an empty list when the parent is null or nothing qualifies;
     * buildCells maps that to the empty array. Only direct children, and the direct children of
     * display-242 children, are examined. Non-element siblings are skipped.
     */
    private ArrayList<ElementPair> collectElementPairs() {
        ArrayList<ElementPair> elements = null;
        if (parentNode != null) {
            Node nd = parentNode.getFirstChild();
            for (; nd != null; nd = nd.getNextSibling()) {
                if (nd.getNodeType() == Node.ELEMENT_NODE) {
                    short display = getDisplayType(nd);
                    if (display == 241) {
                        // A span of 3 adds three entries that all reference the same element.
                        int spanCount = getSpanCount(nd);
                        for (int i = 0; i < spanCount; i++) {
                            elements = addElementPair(elements, (Element) nd, null);
                        }
                    } else if (display == 242) {
                        // a group without child columns contributes columns of its own
                        boolean empty = true;
                        Node cd = nd.getFirstChild();
                        for (; cd != null; cd = cd.getNextSibling()) {
                            // Non-element grandchildren reach this call too. getCssValue returns
                            // null for them, so they get the fallback display 230 and are ignored.
                            short columnDisplay = getDisplayType(cd);
                            if (columnDisplay == 241) {
                                empty = false;
                                int spanCount = getSpanCount(cd);
                                for (int i = 0; i < spanCount; i++) {
                                    elements = addElementPair(elements, (Element) cd, (Element) nd);
                                }
                            }
                        }
                        // For example, a group with span 2 and no qualifying children yields two
                        // entries whose column element is null.
                        if (empty) {
                            int spanCount = getSpanCount(nd);
                            for (int i = 0; i < spanCount; i++) {
                                elements = addElementPair(elements, null, (Element) nd);
                            }
                        }
                    }
                }
            }
        }
        return elements;
    }

    /**
     * Creates the list only on first use, so nothing is allocated when no entry is added; callers
     * must keep the returned reference.
     */
    private ArrayList<ElementPair> addElementPair(ArrayList<ElementPair> items, Element columnElement, Element columnGroupElement) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(new ElementPair(columnElement, columnGroupElement));
        return items;
    }

    /**
     * Walks the entries in order and takes the next pair of run boundaries whenever the group
     * element differs from the previous entry's. Example: groups [A,A,null,B] give boundaries
     * [0,2,3,4,0]. Entries 0 and 1 get start 0 and end 2. Entry 2 has no group, so it gets -1 and
     * -1. Entry 3 gets 3 and 4.
     */
    private ColumnSpan[] buildCells(ArrayList<ElementPair> elements) {
        if (elements == null || elements.isEmpty()) {
            return ColumnSpan.EMPTY;
        }
        int itemCount = elements.size();
        ColumnSpan[] tempCells = new ColumnSpan[itemCount];
        int[] columnGroupStartColumns = computeRowStarts(elements);
        int startColumnGroupIndex = 0;
        int startColumnIndex = -1;
        int endColumnIndex = -1;
        Element lastColumnGroupElement = null;
        for (int columnIndex = 0; columnIndex < itemCount; columnIndex++) {
            ElementPair elementPair = elements.get(columnIndex);
            Element columnElement = elementPair.cellElement;
            Element columnGroupElement = elementPair.rowElement;
            // Groups are compared by reference. An entry with no group still consumes a boundary
            // pair, which keeps the following group's pair aligned.
            if (columnIndex == 0 || columnGroupElement != lastColumnGroupElement) {
                startColumnIndex = columnGroupStartColumns[startColumnGroupIndex];
                startColumnGroupIndex++;
                endColumnIndex = columnGroupStartColumns[startColumnGroupIndex];
                if (columnGroupElement == null) {
                    startColumnIndex = -1;
                    endColumnIndex = -1;
                }
                lastColumnGroupElement = columnGroupElement;
            }
            tempCells[columnIndex] = new ColumnSpan(this, columnIndex, startColumnIndex, endColumnIndex, columnElement, columnGroupElement);
        }
        return tempCells;
    }

    /**
     * Slot 0 is 0, each change of group element adds its index, and the last used slot is the
     * entry count. The size+1 slots cover the case where every entry starts a run; unused tail
     * slots stay 0. The list must not be empty.
     */
    private int[] computeRowStarts(ArrayList<ElementPair> items) {
        int tc = items.size();
        int[] starts = new int[tc + 1];
        int count = 0;
        starts[count++] = 0;
        Element currentColumnGroupElement = items.get(0).rowElement;
        for (int i = 1; i < tc; i++) {
            Element cd = items.get(i).rowElement;
            if (cd != currentColumnGroupElement) {
                starts[count++] = i;
                currentColumnGroupElement = cd;
            }
        }
        starts[count++] = tc;
        return starts;
    }

    private short getDisplayType(Node node) {
        CSSValueImpl value = getCssValue(node, CssProperty.RO_DISPLAY);
        // Non-elements and missing values fall back to 230, which matches neither 241 nor 242.
        return value != null ? value.getNumericalStringValue() : (short) 230;
    }

    private int getSpanCount(Node node) {
        CSSValueImpl value = getCssValue(node, CssProperty.RO_SPAN);
        if (value != null) {
            // Clamps the span to 1..1000, so zero, negative or huge values still produce between
            // one and a thousand entries. The value 1 is passed as the default integer.
            return Math.min(Math.max(1, value.getIntegerValue(1)), 1000);
        }
        return 1;
    }

    private CSSValueImpl getCssValue(Node node, CssProperty property) {
        if (!(node instanceof Element)) {
            return null;
        }
        ComputedCSSStyleDeclaration style = getComputedStyle((Element) node);
        CSSValueImpl value = (CSSValueImpl) style.getPropertyCSSValue(property);
        return value;
    }

    final ComputedCSSStyleDeclaration getComputedStyle(Element element) {
        return (ComputedCSSStyleDeclaration) styleContext.getComputedStyle(element, null);
    }

    /**
     * Holds a column element and its group. Either field may be null, but collectElementPairs
     * never pairs two nulls.
     */
    static final class ElementPair {

        public final Element cellElement;
        public final Element rowElement;

        public ElementPair(Element cellElement, Element rowElement) {
            this.cellElement = cellElement;
            this.rowElement = rowElement;
        }
    }
}
