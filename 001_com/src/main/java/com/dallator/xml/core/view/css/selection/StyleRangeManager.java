/*
 * Keeps an ordered list of StyleRange objects for one ViewRoot and passes each update, annotation
 * and paint request on to them. A range's position in the list is also the index it was attached
 * with. That index picks its slot in each node's cached relation and range arrays, so every insert
 * or removal re-attaches the ranges after it. Paint and annotation calls visit ranges from first
 * to last, while color lookups walk from last to first. A range is removed from its previous
 * ViewRoot's manager before it is inserted here.
 */
package com.dallator.xml.core.view.css.selection;

import com.dallator.xml.core.view.css.AttributedText;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.text.AttributedString;
import java.util.ArrayList;

/**
 * A StyleRangeManager manages a list of style ranges associated with a ViewRoot.
 * A StyleRangeManager serves a visual representation of a block container or its
 * descendant boxes within the selected ranges with an individual visual styling.
 */
public class StyleRangeManager {
    private final ViewRoot viewRoot;
    /**
     * Invariant: the StyleRange at position i was attached with index i, which removeStyleRange
     * relies on to find its entry.
     */
    private final ArrayList styleRanges = new ArrayList();

    /**
     * Creates a new StyleRangeManager
     * 
     * @param viewRoot
     *            the ViewRoot to manage style ranges for.
     */
    public StyleRangeManager(ViewRoot viewRoot) {
        this.viewRoot = viewRoot;
    }

    public ViewRoot getViewRoot() {
        return viewRoot;
    }

    // properties
    public void addFirstStyleRange(StyleRange range) {
        insertRange(range, true);
    }

    public void addLastStyleRange(StyleRange range) {
        insertRange(range, false);
    }

    private void insertRange(StyleRange range, boolean start) {
        final ViewRoot root = range.getViewRoot();
        // A range already attached to this ViewRoot is left where it is, so addFirst or addLast
        // does not reorder it.
        if (root != viewRoot) {
            if (root != null) {
                root.getStyleRangeManager().removeStyleRange(range);
            }

            if (start) { // insert at start
                styleRanges.add(0, range);
                range.attach(viewRoot, 0);

                // update indexes
                final int count = styleRanges.size();
                // Each later range shifts up one slot. For example [A, B] becomes [C, A, B], and A
                // and B are re-attached at 1 and 2, so attach refreshes their boxes.
                for (int i = 1; i < count; i++) {
                    ((StyleRange)styleRanges.get(i)).attach(viewRoot, i);
                }
            } else { // append
                styleRanges.add(range);
                range.attach(viewRoot, styleRanges.size() - 1);
            }
        }
    }

    public void removeStyleRange(StyleRange range) {
        // The range must be attached to this manager. A detached range has index -1, and remove
        // would throw.
        final int startIndex = range.getIndex();
        styleRanges.remove(startIndex);
        range.attach(null, -1);

        // update indexes
        final int count = styleRanges.size();
        // Ranges after the removed one move down one slot and are re-attached so their indexes
        // match the list again.
        for (int i = startIndex; i < count; i++) {
            ((StyleRange)styleRanges.get(i)).attach(viewRoot, i);
        }
    }

    public int getStyleRangeCount() {
        return styleRanges.size();
    }

    public StyleRange getStyleRange(int index) {
        return (StyleRange)styleRanges.get(index);
    }

    public StyleRange getFirstStyleRange() {
        return !styleRanges.isEmpty() ? (StyleRange)styleRanges.get(0) : null;
    }

    public StyleRange getLastStyleRange() {
        return !styleRanges.isEmpty() ? (StyleRange)styleRanges.get(styleRanges.size() - 1) : null;
    }

    /**
     * Update the style range relation entries and invalidate the style range
     * affected nodes.
     */
    public void updateBoxView(BoxView boxView) {
        final int count = styleRanges.size();
        // updateNode recomputes and caches this box's relation for each range, then re-annotates
        // its text formatter.
        for (int i = 0; i < count; i++) {
            ((StyleRange)styleRanges.get(i)).updateNode(boxView);
        }
    }

    public void updateFormatter(BoxView boxView) {
        final int count = styleRanges.size();
        for (int i = 0; i < count; i++) {
            ((StyleRange)styleRanges.get(i)).updateFormatter(boxView.getFormatter());
        }
    }

    public void annotate(AttributedString styleString, BoxView boxView) {
        final int count = styleRanges.size();
        for (int i = 0; i < count; i++) {
            ((StyleRange)styleRanges.get(i)).annotateString(styleString, boxView);
        }
    }

    public void annotate(AttributedText styleText, BoxView boxView) {
        final int count = styleRanges.size();
        for (int i = 0; i < count; i++) {
            ((StyleRange)styleRanges.get(i)).annotateText(styleText, boxView);
        }
    }

    public Color getColor(BoxView boxView) {
        // Walks backwards, so a color from a later range overrides an earlier one. Returns null
        // when no range supplies a color.
        for (int i = styleRanges.size() - 1; i >= 0; i--) {
            final Color color = ((StyleRange)styleRanges.get(i)).getColor(boxView);
            if (color != null) {
                return color;
            }
        }
        return null;
    }

    public Color getBackgroundColor(BoxView boxView, short[] relations) {
        for (int i = styleRanges.size() - 1; i >= 0; i--) {
            // Yields null unless the color is visible and the box's nonzero relation is in
            // relations; a null array matches any nonzero relation.
            final Color color = ((StyleRange)styleRanges.get(i)).resolveBackgroundColor(boxView, relations);
            if (color != null) {
                return color;
            }
        }
        return null;
    }

    public void paintEmptyBlock(BoxView boxView, Graphics2D graphics2D) {
        final int count = styleRanges.size();
        // Ranges paint in list order, so a later range's overlay is drawn on top.
        for (int i = 0; i < count; i++) {
            ((StyleRange)styleRanges.get(i)).paintEmptyBlock(graphics2D, boxView);
        }
    }

    public void paintReplacedElement(BoxView boxView, Graphics2D graphics2D) {
        final int count = styleRanges.size();
        for (int i = 0; i < count; i++) {
            ((StyleRange)styleRanges.get(i)).paintReplacedElement(graphics2D, boxView);
        }
    }
}
