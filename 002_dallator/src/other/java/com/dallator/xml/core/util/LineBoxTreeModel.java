/*
 * Presents the line layout of one box whose content is inline as a Swing tree. The root box's
 * children are its line boxes, a line's children are its items, and an inline delegate fragment
 * has its sub-fragment as its one child. getChild, getChildCount, getIndexOfChild and isLeaf
 * branch on the node's type in the same order and walk the same links: getPreviousLine between
 * lines and getParentBox between items. The four must be changed together. init registers a
 * BoxModifiedHandler on the box's view root, and its callbacks fire structure events keyed by the
 * Box hierarchy.
 */
package com.dallator.xml.core.util;

import com.dallator.util.swing.AbstractTreeModel;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxModel;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineDelegateFragment;
import com.dallator.xml.core.view.css.InlineTextFragment;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.dispatch.CssNodeListener;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

public class LineBoxTreeModel extends AbstractTreeModel {

    /**
     * Set only by init when the box has inline content and a view root; otherwise null, and the
     * tree is empty.
     */
    private BoxView rootBox = null;
    private BoxModifiedHandler boxListener = null;

    /**
     * A box that is null, not inline or without a view root is ignored, leaving only the
     * empty-tree event that release already fired.
     */
    public void init(BoxView rootBox) {
        if (boxListener == null) {
            boxListener = new BoxModifiedHandler();
        }
        release();
        if (rootBox != null) {
            if (rootBox.isContentInline()) {
                if (rootBox.getViewRoot() != null) {
                    this.rootBox = rootBox;
                    this.rootBox.getViewRoot().addBoxModifiedListener(boxListener);
                    fireStructureEvent(new TreeModelEvent(this, (TreePath)null));
                }
            }
        }
    }

    /**
     * Detaches through the same inline and view-root checks that init used, so the listener is
     * removed only if the box still meets them.
     */
    public void release() {
        if (rootBox != null) {
            if (rootBox.isContentInline()) {
                if (rootBox.getViewRoot() != null) {
                    rootBox.getViewRoot().removeBoxModifiedListener(boxListener);
                }
            }
        }
        rootBox = null;
        fireStructureEvent(new TreeModelEvent(this, (TreePath)null));
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        fireChangedEvent(new TreeModelEvent(this, path));
    }

    @Override
    public Object getChild(Object parent, int index) {
        // Index 0 is the first line, and each further index follows one more getPreviousLine link;
        // for example, index 2 is the line two links after getFirstLine. An index past the last
        // line ends the walk on null.
        if (parent instanceof BoxView && ((BoxView)parent).isContentInline()) {
            LineBox line = ((BoxView)parent).getInlineData().getFirstLine();
            for (int i = 0; i < index && line != null; ++i) {
                line = line.getPreviousLine();
            }
            return line;
        }
        else if (parent instanceof LineBox) {
            BoxModel line = ((LineBox)parent).getFirstItem();
            for (int i = 0; i < index && line != null; ++i) {
                line = line.getParentBox();
            }
            return line;
        }
        else if (parent instanceof BoxModel) {
            if (parent instanceof InlineBoxView) {
                return null;
            }
            else if (parent instanceof InlineDelegateFragment) {
                // A delegate fragment has at most one child, at index 0.
                return index == 0 ? ((InlineDelegateFragment)parent).getSubFragment() : null;
            }
            else if (parent instanceof InlineTextFragment) {
                return null;
            }
        }
        return null;
    }

    @Override
    public int getChildCount(Object parent) {
        if (parent instanceof BoxView && ((BoxView)parent).isContentInline()) {
            // Counts with the same walk as getChild, so the count equals the first index for which
            // getChild returns null; for example, three linked lines give 3.
            int lineCount = 0;
            LineBox line = ((BoxView)parent).getInlineData().getFirstLine();
            while (line != null) {
                line = line.getPreviousLine();
                lineCount++;
            }
            return lineCount;
        }
        else if (parent instanceof LineBox) {
            int itemCount = 0;
            BoxModel item = ((LineBox)parent).getFirstItem();
            while (item != null) {
                item = item.getParentBox();
                itemCount++;
            }
            return itemCount;
        }
        else if (parent instanceof BoxModel) {
            if (parent instanceof InlineBoxView) {
                return 0;
            }
            else if (parent instanceof InlineDelegateFragment) {
                return ((InlineDelegateFragment)parent).getSubFragment() != null ? 1 : 0;
            }
            else if (parent instanceof InlineTextFragment) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // Returns the position reached by the same walk, or -1 when the child is not on the chain.
        // Inline box views, text fragments and unmatched types all report 0.
        if (parent instanceof BoxView && ((BoxView)parent).isContentInline()) {
            int index = 0;
            LineBox line = ((BoxView)parent).getInlineData().getFirstLine();
            while (line != null) {
                if (line == child) {
                    return index;
                }
                line = line.getPreviousLine();
                index++;
            }
            return -1;
        }
        else if (parent instanceof LineBox) {
            int index = 0;
            BoxModel line = ((LineBox)parent).getFirstItem();
            while (line != null) {
                if (line == child) {
                    return index;
                }
                line = line.getParentBox();
                index++;
            }
            return -1;
        }
        else if (parent instanceof BoxModel) {
            if (parent instanceof InlineBoxView) {
                return 0;
            }
            else if (parent instanceof InlineDelegateFragment) {
                return child == ((InlineDelegateFragment)parent).getSubFragment() ? 0 : -1;
            }
            else if (parent instanceof InlineTextFragment) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public Object getRoot() {
        return rootBox;
    }

    @Override
    public boolean isLeaf(Object node) {
        // A delegate fragment is never a leaf here, even when getChildCount gives 0 because it has
        // no sub-fragment.
        if (node instanceof BoxView && ((BoxView)node).isContentInline()) {
            return ((BoxView)node).getInlineData().getFirstLine() == null;
        }
        else if (node instanceof LineBox) {
            return ((LineBox)node).getFirstItem() == null;
        }
        else if (node instanceof BoxModel) {
            if (node instanceof InlineBoxView) {
                return true;
            }
            else if (node instanceof InlineDelegateFragment) {
                return false;
            }
            else if (node instanceof InlineTextFragment) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns view-root notifications into tree events. Each event carries the parent's path from
     * getPath(null), the box's index in that parent and the box itself, and every callback fires
     * it as a structure event, onChange included.
     */
    private class BoxModifiedHandler implements CssNodeListener {

        @Override
        public void onInsert(Box box) {
            Box parent = box.getParent();
            int indexOf = parent.indexOf(box);
            TreeModelEvent event = new TreeModelEvent(this, parent.getPath(null), new int[]{indexOf}, new Object[]{box});
            fireStructureEvent(event);
        }

        @Override
        public void onRemove(Box box) {
            // A box without a parent yields no event.
            Box parent = box.getParent();
            if (parent != null) {
                int indexOf = parent.indexOf(box);
                TreeModelEvent event = new TreeModelEvent(this, parent.getPath(null), new int[]{indexOf}, new Object[]{box});
                fireStructureEvent(event);
            }
        }

        @Override
        public void onChange(Box box) {
            Box parent = box.getParent();
            if (parent != null) {
                int indexOf = parent.indexOf(box);
                TreeModelEvent event = new TreeModelEvent(this, parent.getPath(null), new int[]{indexOf}, new Object[]{box});
                fireStructureEvent(event);
            }
        }

        /**
         * The batch markers are ignored, so events go out one box at a time.
         */
        @Override
        public void onEnd() {
        }

        @Override
        public void onBegin() {
        }
    }

}
