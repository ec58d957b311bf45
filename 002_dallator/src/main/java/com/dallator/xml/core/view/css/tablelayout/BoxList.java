/*
 * Keeps a lazily created list of BorderRenderer objects, a dirty flag and a caller-supplied flag
 * array, and paints every renderer in list order. A list that was never created counts as empty
 * for isEmpty and paint. reset only clears the dirty flag and leaves the list and the flags in
 * place.
 */
package com.dallator.xml.core.view.css.tablelayout;

import com.dallator.xml.core.view.css.border.BorderRenderer;

import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * Caches a list of {@link BorderRenderer} BorderRenderers.
 */
public class BoxList {

    //===========================================================================================
    // Members
    //===========================================================================================

    private boolean dirty = false;

    private ArrayList<BorderRenderer> boxes;

    /** A helper array with status flags for the boxes. */
    private boolean[] flags;

    //===========================================================================================
    // Methods
    //===========================================================================================

    public BoxList() {
    }

    /**
     * Callers add renderers through the returned list itself, so the same instance is handed out
     * on every later call.
     */
    public ArrayList<BorderRenderer> getBoxes() {
        if (boxes == null) {
            boxes = new ArrayList<BorderRenderer>();
        }
        return boxes;
    }

    public boolean isEmpty() {
        return (boxes == null) || (boxes.size() == 0);
    }

    public void setFlags(boolean[] aFlags) {
        flags = aFlags;
    }

    public boolean[] getFlags() {
        return flags;
    }

    public void setDirty(boolean aFlag) {
        dirty = aFlag;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void reset() {
        setDirty(false);
    }

    public void paint(Graphics2D aGraphics) {
        if (boxes != null) {
            for (BorderRenderer border : boxes) {
                border.paint(aGraphics);
            }
        }
    }

}
