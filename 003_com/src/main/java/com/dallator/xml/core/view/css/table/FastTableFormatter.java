/*
 * Lays out one fragment of a fast table whose body rows all share one height. It reserves the head
 * and foot heights, fits as many body rows as the remaining container height allows, and records
 * the row range it placed. Each fragment resumes at the end row stored by its previous twin's
 * formatter and adds its own row count to that formatter's running total. A fragment with rows
 * left over runs a text splitter and reports an inside split, and one with no room runs a column
 * splitter. The static findRow walk is shared with the painter, so both visit the same rows.
 */
package com.dallator.xml.core.view.css.table;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.BaseFormatter;
import com.dallator.xml.core.view.css.block.BreakPosition;
import com.dallator.xml.core.view.css.block.FormatterFactory;
import com.dallator.xml.core.view.css.pagination.AbstractBreakOperation;
import com.dallator.xml.core.view.css.pagination.ColumnSplitter;
import com.dallator.xml.core.view.css.pagination.TextSplitter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FastTableFormatter extends BaseFormatter {

    /**
     * First row element placed in this fragment; the painter draws from here up to, but not
     * including, endRow.
     */
    private Element startRow = null;
    /**
     * First row not placed in this fragment, or null once the walk has passed the last row; the
     * next twin starts from it.
     */
    private Element endRow = null;
    private int fragmentRows = 0;
    /**
     * Running count of body rows placed in this fragment and all earlier twins; the painter reads
     * the previous twin's value for background parity.
     */
    private int rowsBefore = 0;

    public FastTableFormatter(final FastTableBox box) {
        super(box);
    }

    @Override
    public FormatterFactory.FormatterType getType() {
        return FormatterFactory.FormatterType.FAST_TABLE;
    }

    public Element getStartRow() {
        return startRow;
    }

    public Element getEndRow() {
        return endRow;
    }

    public int getFragmentRows() {
        return fragmentRows;
    }

    public int getRowsBefore() {
        return rowsBefore;
    }

    /**
     * Must run after the previous twin has been laid out, since it reads that formatter's endRow
     * and rowsBefore; flags are reset first so a repeated layout starts unsplit.
     */
    @Override
    public void layout(float containerHeight) {
        try {
            setHasBeenSplit(false);
            setSplitEnabled(true);
            setBreakPosition(BreakPosition.SPLIT_NONE);

            BlockBox block = getBox();
            float width = block.getWidth();
            Element element = block.getElementNode();
            TableSectionLayout layout = block.getFastTableData();
            // Section heights are computed for the box width here, before any of them is read
            // below.
            layout.layout(width);

            float remainingHeight = getRemainingContainerHeight(containerHeight);

            // The painter draws head and foot in every fragment, so their heights are reserved
            // before any body row.
            float requiredHeight = 0f;
            if (layout.getHeadSection() != null) {
                requiredHeight += layout.getHeadSection().getHeight();
            }
            if (layout.getFootSection() != null) {
                requiredHeight += layout.getFootSection().getHeight();
            }

            FastTableFormatter previousFormatter = null;
            BlockBox previousTwin = block.getPreviousTwin();
            if (previousTwin != null) {
                previousFormatter = (FastTableFormatter)previousTwin.getFormatter();
                startRow = previousFormatter.getEndRow();
            }
            else {
                startRow = findRow(element, element, true, block.getViewRoot());
            }
            endRow = startRow;
            fragmentRows = 0;
            rowsBefore = previousFormatter != null ? previousFormatter.getRowsBefore() : 0;

            // Without a body section the row range stays empty and the content size is left
            // unchanged.
            if (layout.getBodySection(false) == null) {
                return;
            }
            float rowHeight = layout.getBodySection(false).getHeight();
            // Example: remaining 500, head 30, foot 20 and row height 45 give floor(450 / 45) = 10
            // rows. A zero row height with space left yields infinity, which the int cast turns
            // into Integer.MAX_VALUE.
            int maxRows = (int)Math.floor((remainingHeight - requiredHeight) / rowHeight);
            // Not even one row fits, so a column splitter runs with the break type of the next
            // undividable container, splitting is switched off and the break is reported before
            // this box.
            if (maxRows <= 0) {
                ColumnSplitter splitter = new ColumnSplitter(block.getViewRoot());
                splitter.setBox(block);
                ((AbstractBreakOperation)splitter).setBreakType(getBox().getNextUndividableContainer().getBreakType());
                splitter.execute();
                setSplitEnabled(false);
                setBreakPosition(BreakPosition.SPLIT_BEFORE);
                return;
            }

            int rows = maxRows;
            // Each step moves endRow one row on, so afterwards it points at the first row left for
            // the next fragment, or is null if every row was placed.
            while (endRow != null && rows > 0) {
                requiredHeight += rowHeight;
                endRow = findRow(endRow, element, false, block.getViewRoot());
                fragmentRows++;
                rows--;
            }
            rowsBefore += fragmentRows;
            float remaining = remainingHeight - requiredHeight;
            block.updateContentWidth(width);
            // Content height is head + foot + fragmentRows * rowHeight, for example 30 + 20 + 10 *
            // 45 = 500.
            block.updateContentHeight(requiredHeight);
            if (endRow != null) {
                // Rows remain for a following fragment
                TextSplitter textSplitter = new TextSplitter(getBox().getViewRoot(), true);
                textSplitter.setSourceText(getBox());
                textSplitter.execute();
                setHasBeenSplit(true);
                setBreakPosition(BreakPosition.SPLIT_INSIDE);
            }
        }
        catch (Exception e) {
            // Failures are logged and not rethrown, so the fields keep whatever values were set
            // before the exception.
            getBox().getViewRoot().getLog().throwable(e, "Unable to layout fast table");
        }
    }

    static Element getFirstChildElement(final Element element) {
        return getChildElement(element, false);
    }

    /**
     * true returns the last child element and false the first; the painter passes its RTL flag
     * here to start a row from its end.
     */
    static Element getChildElement(final Element element, boolean firstOrLast) {
        return firstOrLast ? (Element)NodeUtils.findLastChildOfType(element, Node.ELEMENT_NODE) : (Element)NodeUtils.findFirstChildOfType(element, Node.ELEMENT_NODE);
    }

    static Element getNextSiblingElement(final Element element) {
        return getSiblingElement(element, false);
    }

    /**
     * true steps to the previous sibling element and false to the next one, skipping non-element
     * nodes.
     */
    static Element getSiblingElement(final Element element, boolean nextOrPrevious) {
        return nextOrPrevious ? (Element)DomUtil.previousOfType(element.getPreviousSibling(), Node.ELEMENT_NODE) : (Element)DomUtil.nextOfType(element.getNextSibling(), Node.ELEMENT_NODE);
    }

    /**
     * With firstOrNext true it returns the first row at or after element, descending into groups;
     * with false it returns the row after element, climbing to the parent when siblings run out.
     * The display code decides: 239 and 1 stop the walk, though an element with 1 is never
     * returned itself; 237, 238, 241, 242 and 244 are stepped over; 240 is searched inside only in
     * first mode; any other code ends the walk with null.
     */
    static Element findRow(final Element element, final Element tableElement, boolean firstOrNext, final ViewRoot view) {
        if (element == null) {
            return null;
        }
        // Reaching the table in next mode, including by climbing out of its last child, means no
        // row follows.
        if (element == tableElement) {
            return firstOrNext ? findRow(getFirstChildElement(element), tableElement, true, view) : null;
        }
        
        short display;
        // Elements inside a child of the table that have a preceding sibling element are treated as rows
        if (element.getParentNode().getParentNode() == tableElement && getSiblingElement(element, true) != null) {
            // Such elements get code 239 without a computed-style lookup.
            display = 239;
        }
        else {
            ComputedCSSStyleDeclaration style = (ComputedCSSStyleDeclaration)view.getComputedStyle(element, null);
            CSSValueImpl displayValue = (CSSValueImpl)style.getPropertyCSSValue(CssProperty.RO_DISPLAY);
            display = displayValue.getNumericalStringValue();
        }
        switch (display) {
            case 1:
                firstOrNext = false;
                break;
            case 237:
                // fall through
            case 238:
                // fall through
            case 241:
                // fall through
            case 242:
                return findRow(getNextSiblingElement(element), tableElement, true, view);
            case 239:
                break;
            case 240:
                if (firstOrNext) {
                    Element row = findRow(getFirstChildElement(element), tableElement, true, view);
                    if (row != null) {
                        return row;
                    }
                }
                return findRow(getNextSiblingElement(element), tableElement, true, view);
            case 244:
                return findRow(getNextSiblingElement(element), tableElement, firstOrNext, view);
            default:
                return null;
        }
        if (firstOrNext) {
            return element;
        }
        // Example for table > group > r1, r2: next from r1 returns r2 at once; next from r2 finds
        // no sibling, climbs to group and continues after it.
        Element next = getNextSiblingElement(element);
        if (next == null) {
            return findRow((Element)element.getParentNode(), tableElement, false, view);
        }
        // A sibling directly under the table is searched in first mode so its display code is
        // checked; any other sibling is returned as it is.
        if (next.getParentNode() == tableElement) {
            return findRow(next, tableElement, true, view);
        }
        return next;
    }
}
