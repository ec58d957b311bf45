/*
 * Shows, inside a table cell, the total of the integers found in the same column of every row that
 * follows the cell's row. init climbs from the box to the enclosing table, registers a
 * DOMSubtreeModified listener on the table's element and builds the text renderer. layout, the
 * intrinsic-size getters and the listener all call work, which recomputes only while the dirty
 * flag is set. The sum is laid out as text, and its width and height are multiplied by the
 * resolution scale to give the intrinsic size.
 */
package com.dallator.xml.replacedElements;

import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.ui.xhtml.FormElementFormatter;
import com.dallator.xml.core.ui.xhtml.ListBoxRenderer;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * ReplacedElement to render the sum of a column from each row
 */
public class SumReplacedElement extends AbstractReplacedElement {

    /**
     * Stays null if init fails, which makes paintContent draw nothing.
     */
    private ListBoxRenderer sumFormatter = null;
    private EventTarget eventTarget = null;
    /**
     * Starts true so the first layout or size query computes the sum; the listener sets it again
     * on every table change.
     */
    private boolean dirty = true;
    /**
     * Ratio of the CSS pixel resolution to the output device resolution, applied both to the
     * intrinsic size and when painting.
     */
    private double scale = 1;
    private int intrinsicWidth = 1;
    private int intrinsicHeight = 1;
    /**
     * Text size reported by the renderer before scaling; the intrinsic fields hold the same size
     * after scaling.
     */
    private int contentWidth = 1;
    private int contentHeight = 1;
    private final MyEventListener subtreeListener = new MyEventListener();

    /**
     * {@inheritDoc}
     */
    @Override
    public void init() {
        // Any failure here, including a box with no table ancestor, is swallowed and leaves the
        // element without a listener or renderer.
        try {
            Box box = getBoxView();
            // The first climb stops at the nearest table cell, row or row group above the box.
            while (!(box instanceof TableCellBox) && !(box instanceof TableRowBoxView) && !(box instanceof TableRowGroupBox)) {
                box = box.getParent();
            }
            // The second climb passes over all nested cell, row and row-group boxes, so box ends
            // at the first ancestor of another kind, the table.
            while (box instanceof TableCellBox || box instanceof TableRowBoxView || box instanceof TableRowGroupBox) {
                box = box.getParent();
            }
            eventTarget = (EventTarget) box.getElementNode(); // we want to add the listener to the table
            eventTarget.addEventListener("DOMSubtreeModified", subtreeListener, false);
            updateScale();
            final FormElementFormatter fef = new FormElementFormatter();
            fef.setReplacedElementView(getReplacedElementView());
            fef.init();
            sumFormatter = new ListBoxRenderer(fef);
        } catch (Exception ex) { }
    }

    @Override
    public void layout(int availableWidth, int availableHeight) {
        work();
    }

    public void work() {
        if (dirty) {
            try {
                // Cleared before the work so that an exception in the try does not make every
                // later call retry; only the next table change sets it again.
                dirty = false;
                Box box = getBoxView();
                while (!(box instanceof TableCellBox)) {
                   box = box.getParent();
                }
                final Box row = (TableRowBoxView) box.getParent();

                // column is the zero-based position of the cell among its row's children, e.g. the
                // third cell gives 2.
                int column = 0;
                Box cell = row.getFirstChild();
                while (cell != null && !cell.equals(box)) {
                    column++;
                    cell = cell.getNextSibling();
                }
                // we have to count the column number

                TableRowBoxView tableRowBoxView = ((TableRowBoxView) row).getNextRow(true);
                // Rows are walked starting after the cell's own row, so a sum cell in a header row
                // totals everything below it; an exception while fetching the next row just ends
                // the walk.
                long sum = 0;
                while (tableRowBoxView != null) {
                    final List<?> cells = tableRowBoxView.getCells();
                    final TableCellBox theCell = (TableCellBox) cells.get(column);
                    sum += sumNodeValues(theCell.getElementNode());
                    try {
                        tableRowBoxView = tableRowBoxView.getNextRow(true);
                    } catch (Exception ex) {
                        break;
                    }
                }
                // The text is the plain decimal total; font and colors follow the box, margins are
                // zero, and auto sizing lets computeLayout measure the text.
                sumFormatter.setText("" + sum);
                sumFormatter.setFont(getFont());
                sumFormatter.setTextColor(getBoxView().getColor());
                sumFormatter.setBackgroundColor(getBoxView().getBackgroundColor());
                sumFormatter.setFontRenderContext(box.getViewRoot().getFontRenderContext());
                sumFormatter.setMargin(new Insets(0, 0, 0, 0));
                sumFormatter.setAutoHeight(true);
                sumFormatter.setAutoWidth(true);
                sumFormatter.computeLayout();
                contentWidth = sumFormatter.getTextWidth();
                contentHeight = sumFormatter.getTextHeight();
                updateIntrinsicSize();
            } catch (Exception ex) { }
        }
    }

    /**
     * Adds up every text node below n, depth first; each trimmed text that parses as an int
     * counts, while text such as "1.5" or "abc", or numbers outside the int range, is skipped.
     * E.g. a cell holding "12" and a span with " 3 " gives 15.
     */
    private long sumNodeValues(Node n) {
        long result = 0;
        Node k = null;
        final NodeList nl = n.getChildNodes();
        if (nl != null) {
            for (int i1 = 0; i1 < nl.getLength(); i1++) {
                k = nl.item(i1);
                if (DomUtil.isTextNode(k)) {
                    final String val = k.getNodeValue();
                    if (val != null) {
                        final String trimmed = val.trim();
                        if (trimmed.length() > 0) {
                            try {
                                result += (long)Integer.parseInt(trimmed);
                            } catch (Exception ex) {
                            }
                        }
                    }
                } else result += sumNodeValues(k);
            }
        }
        return result;
    }

    @Override
    public void paintContent(Graphics2D g2) {
        if (sumFormatter == null) {
            return;
        }
        // Scaling a copy keeps the scale from changing the caller's graphics.
        Graphics2D g0 = (Graphics2D)g2.create();
        g0.scale(scale, scale);
        sumFormatter.paint(g0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIntrinsicWidth() {
        work();
        return intrinsicWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIntrinsicHeight() {
        work();
        return intrinsicHeight;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        // eventTarget is set only in init() and stays null if it did not find the table.
        if (eventTarget != null) {
            eventTarget.removeEventListener("DOMSubtreeModified", subtreeListener, false);
        }
        super.release();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateStyle() {
        updateScale();
    }

    private void updateScale() {
        ViewRoot vr = getBoxView().getViewRoot();
        // E.g. a ratio of 1.5 turns a text width of 25 into ceil(37.5) = 38 in
        // updateIntrinsicSize.
        scale = (double)vr.getCssPixelResolution() / (double)vr.getOutputDeviceResolution();
        updateIntrinsicSize();
    }

    private void updateIntrinsicSize() {
        intrinsicWidth = (int)Math.ceil(contentWidth * scale);
        intrinsicHeight = (int)Math.ceil(contentHeight * scale);
    }

    /**
     * Recomputes immediately on any subtree change of the table, so the total follows edits to
     * other cells.
     */
    private class MyEventListener implements EventListener {
        // implementation of interface EventListener
        @Override
        public void handleEvent(Event evt) {
            // we assume that we got a "DOMSubtreeModified" event
            dirty = true;
            work();
        }
    }

}
