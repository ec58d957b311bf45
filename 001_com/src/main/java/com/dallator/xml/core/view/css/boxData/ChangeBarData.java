/*
 * Stores a view's change-bar borders, an array of per-line change flags and a computed flag, and
 * paints every stored border onto a Graphics2D. Callers fill the list through
 * getChangeBarBorderList and then mark the data computed; invalidate clears only that flag and
 * leaves the borders and line flags in place.
 */
package com.dallator.xml.core.view.css.boxData;

import com.dallator.xml.core.view.css.border.Border;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds change bar data of a view.
 *
 */
public class ChangeBarData {
    private boolean computed = false;
    private ArrayList<Border> changeBarBorders;
    private boolean[] linesWithChanges;

    public ChangeBarData() {
    }

    /**
     * Creates the list lazily on first request, so isEmpty and paint treat a never-requested list
     * as empty.
     */
    public ArrayList<Border> getChangeBarBorderList() {
        if (changeBarBorders == null) {
            changeBarBorders = new ArrayList<Border>();
        }
        return changeBarBorders;
    }

    public boolean isEmpty() {
        return changeBarBorders == null || changeBarBorders.size() == 0;
    }

    /**
     * The array is kept by reference, so later changes made by the caller show through.
     */
    public void setLinesWithChanges(boolean[] linesWithChanges) {
        this.linesWithChanges = linesWithChanges;
    }

    public boolean[] getLinesWithChanges() {
        return linesWithChanges;
    }

    public void setIsComputed(boolean b) {
        computed = b;
    }

    public boolean isComputed() { return computed; }

    public void invalidate() {
        setIsComputed(false);
    }

    /**
     * Borders are painted in the order they were added to the list.
     */
    public void paint(Graphics2D g) {
        if (changeBarBorders != null) {
            Iterator it = changeBarBorders.iterator();
            while (it.hasNext()) {
                Border changeBarBorder = (Border)it.next();
                changeBarBorder.paint(g);
            }
        }
    }
}
