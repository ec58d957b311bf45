package com.dallator.xml.core.util;

import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.events.StyleChangeListener;
import com.dallator.util.swing.AbstractTreeModel;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

/**
 * Implementation of a tree model to display the internal object model of a CSS stylesheet as a tree.
 */
public class CSSOMTreeModel extends AbstractTreeModel {
    /**
     * Top level container of the tree's data.
     */
    private CSSStyleSheetListImpl styleSheets = null;

    /**
     * Listener to handle model updates.
     */
    private TreeStyleChangeListener styleChangeListener = null;

    /**
     * Empty constructor.
     */
    public CSSOMTreeModel() {
    }

    /**
     * Sets the tree's data.
     *
     * @param styleSheets list of stylesheets to store into the tree.
     */
    public void init(CSSStyleSheetListImpl styleSheets) {
        // create the listener lazily on first need
        if(styleChangeListener==null) styleChangeListener = new TreeStyleChangeListener();

        // Detaches from any previous stylesheet list before attaching, so the listener is never
        // registered twice.
        release();

        // init with new data
        if(styleSheets!=null) {
            // set the new stylesheet collection
            this.styleSheets = styleSheets;

            // register for updates
            styleSheets.addStyleChangeListener(styleChangeListener);
        }

        // re-structure & tell the listeners so they can update themselves
        fireStructureEvent(new TreeModelEvent(this, (TreePath) null));
    }

    /**
     * Also fires a structure event, so init ends up sending two: one for the emptied model and one
     * for the new data.
     */
    public void release() {
        if(styleSheets!=null) styleSheets.removeStyleChangeListener(styleChangeListener);
        styleSheets = null;

        // re-structure & tell the listeners so they can update themselves
        fireStructureEvent(new TreeModelEvent(this, (TreePath) null));
    }

    /**
     * {@inheritDoc}
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
        // update the location
        fireChangedEvent(new TreeModelEvent(this, path));
    }

    /**
     * {@inheritDoc}
     */
    public Object getChild(Object parent, int index) {
        // All nodes handed in, including the root list, must be AbstractCSSNode instances or these
        // casts fail.
        return ((AbstractCSSNode) parent).getChild(index);
    }

    /**
     * {@inheritDoc}
     */
    public int getChildCount(Object parent) {
        return ((AbstractCSSNode) parent).getChildCount();
    }

    /**
     * {@inheritDoc}
     */
    public int getIndexOfChild(Object parent, Object child) {
        return ((AbstractCSSNode) parent).indexOf((AbstractCSSNode) child);
    }

    /**
     * {@inheritDoc}
     */
    public Object getRoot() {
        return styleSheets;
    }

    /**
     * Determines whether a node is a leaf node.
     *
     * @param object node to determine.
     *
     * @return True iff node is a leaf node (i.e. no children).
     */
    public boolean isLeaf(Object object) {
        return ((AbstractCSSNode) object).getFirstChild() == null;
    }

    /**
     * This is a private inner implementation that transposes DOM tree update events to tree model update events.
     */
    private class TreeStyleChangeListener implements StyleChangeListener {

        /**
         * {@inheritDoc}
         */
        public void styleChanged(StyleChangeEvent styleEvent) {
            // Mutation types other than 1, 4 and 8 are ignored.
            if(styleEvent.isValidEvent()) {
                // determine the type of the change
                switch(styleEvent.getMutationType()) {
                    case 1:
                        // structure changed
                        fireStructureEvent(createStructureEvent(styleEvent));
                        break;
                    case 4:
                        // some node added
                        fireInsertedEvent(createChildEvent(styleEvent));
                        break;
                    case 8:
                        // some node removed
                        fireRemovedEvent(createChildEvent(styleEvent));
                        break;
                }
            }
        }

        /**
         * Creates the tree model event for a child node change.
         *
         * @param styleEvent DOM event telling what node changed &amp; how.
         *
         * @return Tree model event for that change.
         */
        private TreeModelEvent createChildEvent(StyleChangeEvent styleEvent) {
            // Can return null for a stylesheet not found in the list; the fire methods then
            // receive a null event.
            AbstractCSSNode changedNode = (AbstractCSSNode) styleEvent.getTargetNode();
            AbstractCSSNode parent = (AbstractCSSNode) styleEvent.getRelatedNode();
            int index;

            // determine the index of the node in the parent's children like the DOM event generator
            if(parent==null && changedNode instanceof CSSStyleSheetImpl) {
                // model stylesheets directly below tree root (no dummy root node)
                index = styleSheets.indexOf(changedNode);

                // if the event is bogus, we just skip it
                if(index<0) return null;
            }
            else {
                // When the parent is null but the node is not a stylesheet, this throws a
                // NullPointerException.
                index = parent.indexOf(changedNode);
            }

            // create the event
            return new TreeModelEvent(this, getTreePath(parent), new int[]{index}, new Object[]{changedNode});
        }

        /**
         * Creates tree model event telling that the underlying data structure changed.
         *
         * @param styleEvent DOM event telling what node changed &amp; how.
         *
         * @return Tree model event for that change.
         */
        private TreeModelEvent createStructureEvent(StyleChangeEvent styleEvent) {
            // The path runs from the tree root down to the target node.
            return new TreeModelEvent(this, getTreePath((AbstractCSSNode) styleEvent.getTargetNode()));
        }

        /**
         * Returns the tree path from the root stylesheet list down to the given node.
         *
         * @param node node to get the path for; null stands for the root list.
         *
         * @return Array starting with the root list, followed by the top-down path to the node.
         */
        private Object[] getTreePath(AbstractCSSNode node) {
            AbstractCSSNode[] below = getPathToNode(node);
            if(below==null || node==(Object) styleSheets) return new Object[]{styleSheets};
            Object[] path = new Object[below.length+1];
            path[0] = styleSheets;
            System.arraycopy(below, 0, path, 1, below.length);
            return path;
        }

        /**
         * Returns the path from the top to the desired node.
         *
         * @param node node to get the path from the DOM tree root.
         *
         * @return Array containing the top-down path of nodes from the tree down to the desired one.
         */
        private AbstractCSSNode[] getPathToNode(AbstractCSSNode node) {
            // With from null the walk climbs to the top, so the path runs from the outermost
            // ancestor down to the node.
            return buildPath(null, node);
        }

        /**
         * Builds the path of nodes from the top of the DOM tree to the target node in a top-down manner. The returned node array does
         * *not* contain above nodes in the hierarchy starting at the "from" node.
         *
         * @param from the node to start building the path from (only going below this node, i.e. in down-tree direction). Note that the
         *        "from" node must be a transitive parent of or be the same as the "to" node in order to get a non-null return value.
         * @param to node to determine the path from the "from" node down to it.
         *
         * @return Array containing the top-down path of nodes from the tree down to the desired one.
         */
        private AbstractCSSNode[] buildPath(AbstractCSSNode from, AbstractCSSNode to) {
            // check that there is a target node at all
            if(to==null) return null;

            // determine the path depth below the "from" node
            int depth = getDepthBelow(to, from);
            // Unreachable for a null "from", since climbing always ends at null; kept for other
            // starting nodes.
            if(depth==-1) return null;

            // build the path
            AbstractCSSNode[] path = new AbstractCSSNode[depth];
            // Filled back to front so the array runs top-down; with depth 3 the node lands at
            // index 2 and its grandparent at 0.
            for(int i=depth-1; i>=0; --i) {
                // take current node
                path[i] = to;

                // goto parent node
                to = (AbstractCSSNode) to.getParent();
            }

            // The "from" node itself is excluded because the depth counts only the steps below it.
            return path;
        }

        /**
         * Returns the depth of the path from high to low, i.e. the number of parents to traverse when going from the low node up to the
         * high one.
         *
         * @param low  low node to get the depth for.
         * @param high high node to determine the end of the path.
         *
         * @return The depth from low to high if the path could be determined, -1 otherwise.
         */
        private int getDepthBelow(AbstractCSSNode low, AbstractCSSNode high) {
            // determine the path length from low to high node
            int depth = 0;
            // Counts parent steps until the high node or the top is reached; when high is null
            // this is the number of ancestors plus one.
            while(low!=null && low!=high) {
                // up to parent
                low = (AbstractCSSNode) low.getParent();

                depth++;
            }

            // check if we reached the high node, i.e. whether we took the correct path
            if(low==high) return depth;

            // otherwise we haven't travelled the desired path
            return -1;
        }
    }
}
