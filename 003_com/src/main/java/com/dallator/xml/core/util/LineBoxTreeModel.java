/*
 * Presents the line layout of one inline layout box as a Swing tree. The root is that box, and its
 * children come from its inline formatting data. Each line box's children are the inline boxes
 * chained by getNextBox, and each inline box has at most one child, its sub-fragment. init and
 * release bind the model to a box and register a listener on the box's layout context; the
 * listener reloads or refreshes the root on every change.
 */
package com.dallator.xml.core.util;

import com.dallator.util.swing.AbstractTreeModel;
import com.dallator.xml.core.view.layout.BoxListener;
import com.dallator.xml.core.view.layout.FlagBits;
import com.dallator.xml.core.view.layout.LayoutBox;

import javax.swing.tree.TreePath;

public class LineBoxTreeModel extends AbstractTreeModel
{
    private LayoutBox lineBox;
    private LineBoxChangeListener listener;


    public void init(LayoutBox b)
    {
        release();
        // A box that is not inline or is detached is refused, so the model stays empty after the
        // release above.
        if (b != null && b.isInline2() && !b.isDetached()) {
            lineBox = b;
            // release always clears the listener, so each accepted box gets a new listener
            // registered on its own layout context.
            if (listener == null) {
                listener = new LineBoxChangeListener();
                lineBox.getLayoutContext().getContextBoxListenerList().addListener(listener);
            }
            fireRootStructureEvent();
        }
    }

    public void release()
    {
        if (lineBox != null) {
            // The listener is removed from the context of the box it was registered with, before
            // lineBox is cleared; with no box held, nothing is removed or fired.
            if (listener != null) {
                lineBox.getLayoutContext().getContextBoxListenerList().removeListener(listener);
                listener = null;
            }
            lineBox = null;
            fireRootStructureEvent();
        }
    }

    /**
     * The tree is read-only; edits coming from views are ignored.
     */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {}

    @Override
    public Object getChild(Object parent, int index)
    {
        // The layout-package LayoutBox check runs first; a layout box that is not inline falls
        // through every branch and gets null. The root's children are picked through skipBoxes
        // rather than by walking lines.
        if (parent instanceof LayoutBox && ((LayoutBox)parent).isInline2()) {
            return ((LayoutBox)parent).getInlineFormattingData().skipBoxes(index, true);
        }
        if (parent instanceof com.dallator.xml.core.view.inline.LineBox) {
            com.dallator.xml.core.view.inline.LayoutBox b = ((com.dallator.xml.core.view.inline.LineBox)parent).getFirstBox();
            int i = 0;
            // Walks getNextBox starting at getFirstBox and returns null past the end.
            // getChildCount and getIndexOfChild use the same walk, so counts and indexes agree.
            while ((i < index) && (b != null)) {
                b = b.getNextBox();
                i++;
            }
            return b;
        }
        if (parent instanceof com.dallator.xml.core.view.inline.LayoutBox) {
            // Only index 0 maps to the sub-fragment; any other index gives null.
            return (index == 0) ? ((com.dallator.xml.core.view.inline.LayoutBox)parent).getSubFragment() : null;
        }
        return null;
    }

    @Override
    public int getChildCount(Object parent)
    {
        if (parent instanceof LayoutBox && ((LayoutBox)parent).isInline2()) {
            return ((LayoutBox)parent).getInlineFormattingData().countBoxes();
        }
        // Walks the same chain as getChild; for example, three chained boxes give a count of 3.
        if (parent instanceof com.dallator.xml.core.view.inline.LineBox) {
            int count = 0;
            com.dallator.xml.core.view.inline.LayoutBox b = ((com.dallator.xml.core.view.inline.LineBox)parent).getFirstBox();
            while (b != null) {
                b = b.getNextBox();
                count++;
            }
            return count;
        }
        if (parent instanceof com.dallator.xml.core.view.inline.LayoutBox) {
            return (((com.dallator.xml.core.view.inline.LayoutBox)parent).getSubFragment() != null) ? 1 : 0;
        }
        return 0;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child)
    {
        if (parent != null && child != null) {
            if (parent instanceof LayoutBox && ((LayoutBox)parent).isInline2()) {
                // The root's children are found by walking lines from getFirstBox through
                // getNextLine; the result is the position of the first line identical to the
                // child.
                com.dallator.xml.core.view.inline.LineBox line = ((LayoutBox)parent).getInlineFormattingData().getFirstBox();
                int count = 0;
                while (line != null) {
                    if (line == child) return count;
                    line = line.getNextLine();
                    count++;
                }
            } else if (parent instanceof com.dallator.xml.core.view.inline.LineBox) {
                int count = 0;
                com.dallator.xml.core.view.inline.LayoutBox b = ((com.dallator.xml.core.view.inline.LineBox)parent).getFirstBox();
                while (b != null) {
                    if (b == child) return count;
                    b = b.getNextBox();
                    count++;
                }
            } else if (parent instanceof com.dallator.xml.core.view.inline.LayoutBox) {
                 return (child == ((com.dallator.xml.core.view.inline.LayoutBox)parent).getSubFragment()) ? 0 : -1;
            }
        }
        // Reached for a null or unknown parent or child; -1 means not found.
        return -1;
    }

    @Override
    public Object getRoot()
    {
        return lineBox;
    }

    @Override
    public boolean isLeaf(Object node)
    {
        if (node instanceof LayoutBox && ((LayoutBox)node).isInline2()) {
            return ((LayoutBox)node).getInlineFormattingData().getFirstBox() == null;
        }
        if (node instanceof com.dallator.xml.core.view.inline.LineBox) {
            return ((com.dallator.xml.core.view.inline.LineBox)node).getFirstBox() == null;
        }
        if (node instanceof com.dallator.xml.core.view.inline.LayoutBox) {
            return ((com.dallator.xml.core.view.inline.LayoutBox)node).getSubFragment() == null;
        }
        // Unknown node types are reported as non-leaves.
        return false;
    }

    // Layout listener implementation
    ////////////////////////////////////////////////////////////////////////////
    final class LineBoxChangeListener implements BoxListener {
        @Override
        public void onChange(FlagBits flags){
            // Any set flag bit reloads the whole tree from the root; otherwise only the root is
            // reported as changed.
            if (flags.hasBits()){
                fireRootStructureEvent();
            }
            else{
                 fireRootChangeEvent();
            }
        }
    }
}
