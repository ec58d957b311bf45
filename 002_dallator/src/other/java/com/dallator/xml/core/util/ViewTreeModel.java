/*
 * Shows a whole view tree as a Swing tree model rooted at a ViewRoot, with each Box's children
 * taken straight from that box's getChild, getChildCount and indexOf. init attaches one reused
 * ViewBoxListener to the root, which turns box inserts, removals and changes into structure events
 * on the parent's path. release detaches the listener and empties the model, and init calls
 * release first so only one root is watched.
 */
package com.dallator.xml.core.util;

import com.dallator.util.swing.AbstractTreeModel;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.dispatch.CssNodeListener;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

public class ViewTreeModel extends AbstractTreeModel {

    private ViewRoot viewRoot = null;
    private ViewBoxListener boxListener = null;

    /**
     * Passing null leaves the model empty after the event fired by release; otherwise a second
     * whole-tree event follows.
     */
    public void init(ViewRoot viewRoot) {
        if (boxListener == null) {
            boxListener = new ViewBoxListener();
        }
        release();
        if (viewRoot != null) {
            this.viewRoot = viewRoot;
            viewRoot.addBoxModifiedListener(boxListener);
            fireStructureEvent(new TreeModelEvent(this, (TreePath)null));
        }
    }

    public void release() {
        if (viewRoot != null) {
            viewRoot.removeBoxModifiedListener(boxListener);
        }
        viewRoot = null;
        fireStructureEvent(new TreeModelEvent(this, (TreePath)null));
    }

    /**
     * Edits made through a tree editor are ignored and fire no event.
     */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override
    public Object getChild(Object parent, int index) {
        return ((Box)parent).getChild(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return ((Box)parent).getChildCount();
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        return ((Box)parent).indexOf((Box)child);
    }

    @Override
    public Object getRoot() {
        return viewRoot;
    }

    @Override
    public boolean isLeaf(Object node) {
        // Leaf status comes from hasChildren rather than from a zero child count.
        return !((Box)node).hasChildren();
    }

    /**
     * Every callback fires a structure event with the parent's path, the box's index in that
     * parent and the box itself. Boxes without a parent are dropped, and onBegin and onEnd do
     * nothing.
     */
    private class ViewBoxListener implements CssNodeListener {

        @Override
        public void onInsert(Box box) {
            Box parent = box.getParent();
            if (parent != null) {
                int indexOf = parent.indexOf(box);
                TreeModelEvent event = new TreeModelEvent(this, parent.getPath(null), new int[]{indexOf}, new Object[]{box});
                fireStructureEvent(event);
            }
        }

        @Override
        public void onRemove(Box box) {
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

        @Override
        public void onEnd() {
        }

        @Override
        public void onBegin() {
        }
    }

}
