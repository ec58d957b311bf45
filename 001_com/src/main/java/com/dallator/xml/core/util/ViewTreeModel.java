/*
 * Exposes the box tree under a ViewRoot as a Swing tree model, so a tree component can show the
 * boxes. init attaches the model to a root and registers an inner listener for box modifications,
 * and release detaches it; init always releases first. Child queries delegate to BlockBox methods.
 * The listener turns each box addition, change or removal into a structure event for the parent's
 * path. Every node passed in, the root included, is cast to BlockBox.
 */
package com.dallator.xml.core.util;

import com.dallator.util.swing.AbstractTreeModel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.events.BoxModifiedListener;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

/**
 * Model for the view tree.
 */
public class ViewTreeModel extends AbstractTreeModel {
    
    private ViewRoot viewRoot = null;
    private ViewTreeListener listener = null;
    
    /**
     * Constructor for TreeModel.
     */
    public ViewTreeModel() {
        super();
    }

    /**
     * Attaches the model to the given view root and listens for box modifications.
     */
    public void init(ViewRoot viewRoot) {
        // The listener is created once and reused, so removeFrom in release receives the same
        // instance that addTo registered.
        if (listener == null) {
            listener = new ViewTreeListener();
        }

        // Releasing first detaches any earlier root, so a reattached model is never notified by
        // the old root; it also fires one event for the now empty model.
        release();

        if (viewRoot != null) {
            this.viewRoot = viewRoot;
            BoxModifiedListener.addTo(viewRoot, listener);
            // A null path tells tree listeners that the whole tree changed and must be reloaded
            // from getRoot.
            fireStructureEvent(new TreeModelEvent(this, (TreePath)null));
        }
    }

    /**
     * Clears the context and unregisters this class from any event listeners.
     */
    public void release() {
        if (viewRoot != null) {
            BoxModifiedListener.removeFrom(viewRoot, listener);
        }
        viewRoot = null;
        // Fired even when nothing was attached, so views drop any nodes they still show.
        fireStructureEvent(new TreeModelEvent(this, (TreePath)null));
    }
    
    /* (non-Javadoc)
     * @see javax.swing.tree.TreeModel#valueForPathChanged(javax.swing.tree.TreePath, java.lang.Object)
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
        // newValue is ignored; only a change notification for the path is sent.
        fireChangedEvent(new TreeModelEvent(this, path));
    }

    /* (non-Javadoc)
     * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
     */
    public Object getChild(Object parent, int index) {
        return ((BlockBox)parent).getChild(index);
    }

    /* (non-Javadoc)
     * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
     */
    public int getChildCount(Object parent) {
        return ((BlockBox)parent).getChildCount();
    }

    /* (non-Javadoc)
     * @see javax.swing.tree.TreeModel#getIndexOfChild(java.lang.Object, java.lang.Object)
     */
    public int getIndexOfChild(Object parent, Object child) {
        return ((BlockBox)parent).indexOf(((BlockBox)child));
    }

    /* (non-Javadoc)
     * @see javax.swing.tree.TreeModel#getRoot()
     */
    public Object getRoot() {
        return viewRoot;
    }

    /* (non-Javadoc)
     * @see javax.swing.tree.TreeModel#isLeaf(java.lang.Object)
     */
    public boolean isLeaf(Object node) {
        // A box without a first child is a leaf, so the tree shows no expander for it.
        return ((BlockBox)node).getFirstChild() == null;
    }

    private class ViewTreeListener implements BoxModifiedListener {

        /* (non-Javadoc)
         * @see com.dallator.xml.core.view.css.events.BoxModifiedListener#boxAdded(com.dallator.xml.core.view.css.BlockBox)
         */
        public void boxAdded(BlockBox node) {
            BlockBox parent = node.getParent();
    
            // A box without a parent has no parent path to report, so no event is fired for it.
            if (parent != null) {
                int index = parent.indexOf(node);
        
                // The event source here is the listener instance, not the model; the child index
                // is looked up in the parent when the notification arrives.
                TreeModelEvent event = new TreeModelEvent(
                        this,
                        parent.getPath(null),
                        new int[] { index },
                        new Object[] { node });
                fireStructureEvent(event);
            }
        }

        /* (non-Javadoc)
         * @see com.dallator.xml.core.view.css.events.BoxModifiedListener#boxChanged(com.dallator.xml.core.view.css.BlockBox)
         */
        public void boxChanged(BlockBox node) {
            BlockBox parent = node.getParent();
        
            if (parent != null) {
                int index = parent.indexOf(node);
        
                TreeModelEvent event = new TreeModelEvent(
                        this,
                        parent.getPath(null),
                        new int[] { index },
                        new Object[] { node });
                // Changes are reported through the same kind of structure event as additions and
                // removals, naming the parent path, index and box.
                fireStructureEvent(event);
            }
        }

        /* (non-Javadoc)
         * @see com.dallator.xml.core.view.css.events.BoxModifiedListener#boxRemoved(com.dallator.xml.core.view.css.BlockBox)
         */
        public void boxRemoved(BlockBox node) {
            BlockBox parent = node.getParent();
        
            if (parent != null) {
                int index = parent.indexOf(node);
        
                TreeModelEvent event = new TreeModelEvent(
                        this,
                        parent.getPath(null),
                        new int[] { index },
                        new Object[] { node });
                fireStructureEvent(event);
            }
        }
        
        /**
         * Batch boundaries need no handling here; an event goes out for each box as it is
         * reported.
         */
        public void modificationStart() {}

        /* (non-Javadoc)
         * @see com.dallator.xml.core.view.css.events.BoxModifiedListener#modificationEnd()
         */
        public void modificationEnd() {
        }
    }
}
