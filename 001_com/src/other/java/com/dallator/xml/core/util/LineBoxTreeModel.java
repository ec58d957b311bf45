/*
 * Presents the line layout of an inline formatter as a Swing tree. The formatter is the root, its
 * line boxes are its children, each line box's fragments are theirs, and a delegate fragment's
 * sub-fragment forms one more level. Line boxes and fragments are singly linked, so child lookup,
 * counting and index search each walk the list from its first element. init registers an inner
 * listener on the formatter's view root and release removes it. Any added, changed or removed box
 * that has a parent makes the whole tree be reported as changed.
 */
package com.dallator.xml.core.util;

import com.dallator.util.swing.AbstractTreeModel;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineDelegateFragment;
import com.dallator.xml.core.view.css.InlineFormatter;
import com.dallator.xml.core.view.css.InlineTextFragment;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.LineFragment;
import com.dallator.xml.core.view.css.events.BoxModifiedListener;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

/**
 * Model for the LineBoxTree tree.
 */
public class LineBoxTreeModel extends AbstractTreeModel {
    private InlineFormatter inlineFormatter = null;
    private ViewTreeListener viewTreeListener = null;
    
    /**
     * Constructor for TreeModel.
     */
    public LineBoxTreeModel() {
        super();
    }

    /**
     * Attaches the model to the given inline formatter and listens for box modifications.
     */
    public void init(InlineFormatter inlineFormatter) {
        // Created once and reused, so release removes the same listener instance that init added.
        if (viewTreeListener == null) {
            viewTreeListener = new ViewTreeListener();
        }

        // Detaches any earlier formatter before the new one is stored, so only one view root
        // notifies this model.
        release();

        if (inlineFormatter != null) {
            this.inlineFormatter = inlineFormatter;
            // The formatter's view and its view root must be non-null. release reaches the view
            // root through the same chain, so the formatter must still belong to that root when
            // the model is released.
            inlineFormatter.getView().getViewRoot().addBoxModifiedListener(viewTreeListener);
            fireStructureEvent(new TreeModelEvent(this, (TreePath)null));
        }
    }

    /**
     * Clears the context and unregisters this class from any event listeners.
     */
    public void release() {
        if (inlineFormatter != null) {
            inlineFormatter.getView().getViewRoot().removeBoxModifiedListener(viewTreeListener);
        }
        inlineFormatter = null;
        // A null path reports that the whole tree, now without a root, has changed.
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
        // The parent's type picks the level: formatter, then line box, then fragment. The branches
        // are tested in this order and the first match wins.
        if (parent instanceof InlineFormatter) {
            LineBox child = ((InlineFormatter)parent).getFirstLineBox();
            int count = 0;
            // Takes index steps along the linked line boxes; index 2 moves from the first box to
            // the second and then the third. An index past the end stops at null, which is
            // returned.
            while ((count < index) && (child != null)) {
                child = child.getNextLineBox();
                count++;
            }
            return child;
        } else {
            if (parent instanceof LineBox) {
                LineFragment child = ((LineBox)parent).getFirstLineFragment();
                int count = 0;
                while ((count < index) && (child != null)) {
                    child = child.getNextLineFragment();
                    count++;
                }
                return child;
            } else {
                if (parent instanceof LineFragment) {
                    if (parent instanceof InlineBoxView) {
                        // Not implemented by now.
                    } else if (parent instanceof InlineDelegateFragment) {
                        // A delegate fragment has a single child, its sub-fragment, at index 0;
                        // any other index returns null.
                        if (index == 0) {
                            return ((InlineDelegateFragment)parent).getSubFragment();
                        }
                    } else if (parent instanceof InlineTextFragment) {
                        // Not implemented by now.
                    }
                }
            }
        }
        
        // Inline box views, text fragments and any other node type yield no child here.
        return null;
    }

    /* (non-Javadoc)
     * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
     */
    public int getChildCount(Object parent) {
        if (parent instanceof InlineFormatter) {
            int count = 0;
            LineBox child = ((InlineFormatter)parent).getFirstLineBox();
            // Counts by walking the whole list, so three linked line boxes give 3 and a formatter
            // without line boxes gives 0.
            while (child != null) {
                child = child.getNextLineBox();
                count++;
            }
            return count;
        } else {
            if (parent instanceof LineBox) {
                int count = 0;
                LineFragment child = ((LineBox)parent).getFirstLineFragment();
                while (child != null) {
                    child = child.getNextLineFragment();
                    count++;
                }
                return count;
            } else {
                if (parent instanceof LineFragment) {
                    if (parent instanceof InlineBoxView) {
                        // Not implemented by now.
                    } else if (parent instanceof InlineDelegateFragment) {
                        // Matches getChild: one child when a sub-fragment exists, none otherwise.
                        return ((InlineDelegateFragment)parent).getSubFragment() != null ? 1 : 0;
                    } else if (parent instanceof InlineTextFragment) {
                        // Not implemented by now.
                    }
                }
            }
        }
        
        return 0;
    }

    /* (non-Javadoc)
     * @see javax.swing.tree.TreeModel#getIndexOfChild(java.lang.Object, java.lang.Object)
     */
    public int getIndexOfChild(Object parent, Object childToFind) {
        if (parent instanceof InlineFormatter) {
            LineBox child = ((InlineFormatter)parent).getFirstLineBox();
            int count = 0;
            while ((child != null)) {
                // Children are matched by identity, not equals, so only the very object found in
                // the list yields its position.
                if (child == childToFind) {
                    return count;
                }
                child = child.getNextLineBox();
                count++;
            }
            // -1 tells the tree that childToFind is not among the parent's line boxes.
            return -1;
        } else {
            if (parent instanceof LineBox) {
                LineFragment child = ((LineBox)parent).getFirstLineFragment();
                int count = 0;
                while ((child != null)) {
                    if (child == childToFind) {
                        return count;
                    }
                    child = child.getNextLineFragment();
                    count++;
                }
                return -1;
            } else {
                if (parent instanceof LineFragment) {
                    if (parent instanceof InlineBoxView) {
                        // Not implemented by now.
                    } else if (parent instanceof InlineDelegateFragment) {
                        // Position 0 is the only position a delegate's sub-fragment can have.
                        if (childToFind == ((InlineDelegateFragment)parent).getSubFragment()) {
                            return 0;
                        }
                        return -1;
                    } else if (parent instanceof InlineTextFragment) {
                        // Not implemented by now.
                    }
                }
            }
        }
        
        return 0;
    }

    /* (non-Javadoc)
     * @see javax.swing.tree.TreeModel#getRoot()
     */
    public Object getRoot() {
        return inlineFormatter;
    }

    /* (non-Javadoc)
     * @see javax.swing.tree.TreeModel#isLeaf(java.lang.Object)
     */
    public boolean isLeaf(Object node) {
        if (node instanceof InlineFormatter) {
            // A formatter is a leaf when it has no line boxes, and a line box when it has no
            // fragments.
            return ((InlineFormatter)node).getFirstLineBox() == null;
        } else {
            if (node instanceof LineBox) {
                return ((LineBox)node).getFirstLineFragment() == null;
            } else {
                if (node instanceof LineFragment) {
                    // Fragment kinds answer fixed values. Inline box views and text fragments are
                    // leaves, while delegate fragments are always shown as expandable and their
                    // real number of children comes from getChildCount.
                    if (node instanceof InlineBoxView) {
                        // Not implemented by now.
                        return true;
                    } else if (node instanceof InlineDelegateFragment) {
                        // Not implemented by now.
                        return false;
                    } else if (node instanceof InlineTextFragment) {
                        // Not implemented by now.
                        return true;
                    }
                }
            }
        }
        
        // Any other node type is reported as non-leaf.
        return false;
    }

    /**
     * Registered on the whole view root, so modifications anywhere under that root, not only in
     * this formatter's view, refresh the tree.
     */
    private class ViewTreeListener implements BoxModifiedListener {

            /* (non-Javadoc)
             * @see com.dallator.xml.core.view.css.events.BoxModifiedListener#boxAdded(com.dallator.xml.core.view.css.BoxViewNode)
             */
            public void boxAdded(BoxViewNode node) {
                BoxViewNode parent = node.getParent();

                // Only boxes that have a parent cause an event.
                if (parent != null) {
                    // View-tree positions do not map to line boxes, so the whole tree is reported changed.
                    int index = parent.indexOf(node);
        
                    // The outer model is named as source, because a plain this inside the listener
                    // would be the listener; the null path asks views to reload from the root.
                    TreeModelEvent event = new TreeModelEvent(LineBoxTreeModel.this, (TreePath)null);
                    fireStructureEvent(event);
                }
            }
    
            /* (non-Javadoc)
             * @see com.dallator.xml.core.view.css.events.BoxModifiedListener#boxChanged(com.dallator.xml.core.view.css.BoxViewNode)
             */
            public void boxChanged(BoxViewNode node) {
                BoxViewNode parent = node.getParent();
            
                if (parent != null) {
                    int index = parent.indexOf(node);
            
                    // Changes trigger the same whole-tree event as additions.
                    TreeModelEvent event = new TreeModelEvent(LineBoxTreeModel.this, (TreePath)null);
                    fireStructureEvent(event);
                }
            }
    
            /* (non-Javadoc)
             * @see com.dallator.xml.core.view.css.events.BoxModifiedListener#boxRemoved(com.dallator.xml.core.view.css.BoxViewNode)
             */
            public void boxRemoved(BoxViewNode node) {
                BoxViewNode parent = node.getParent();
            
                if (parent != null) {
                    int index = parent.indexOf(node);
            
                    // Removals likewise report the whole tree as changed.
                    TreeModelEvent event = new TreeModelEvent(LineBoxTreeModel.this, (TreePath)null);
                    fireStructureEvent(event);
                }
            }
            
            /**
             * Batch boundaries are ignored; each addition, change or removal fires its own event.
             */
            public void modificationStart() {}
            
        /* (non-Javadoc)
         * @see com.dallator.xml.core.view.css.events.BoxModifiedListener#modificationEnd()
         */
        public void modificationEnd() {
        }
    }
}
