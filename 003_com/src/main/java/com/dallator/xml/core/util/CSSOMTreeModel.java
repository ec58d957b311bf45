/*
 * Exposes a CSS style sheet list as a Swing tree model: the list is the root, and each node's
 * children come from AbstractCSSNode. init attaches one StyleListener to the list, and that
 * listener turns style change events into structure, insert, remove or change events for the tree.
 * Their paths are built by getPath. getPath and getDistance walk from a node up through its
 * parents and put the list on top when the chain ends at one of its style sheets.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.util.swing.AbstractTreeModel;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

public class CSSOMTreeModel extends AbstractTreeModel
{
    private CSSStyleSheetListImpl styleSheetList = null;
    private StyleListener styleListener = null;


    /**
     * Calls release before attaching, so the listener is detached from any earlier list first; a
     * null list leaves the model with no root.
     */
    public void init(CSSStyleSheetListImpl l)
    {
        // The listener is created once and reused for every list this model is given.
        if (styleListener == null) styleListener = new StyleListener();
        release();

        if (l != null) {
            styleSheetList = l;
            l.addStyleChangeListener(styleListener);
        }
        // A structure event with a null path tells views to reload the whole tree.
        fireStructureEvent(new TreeModelEvent(this, (TreePath)null));
    }

    public void release()
    {
        if (styleSheetList != null) styleSheetList.removeStyleChangeListener(styleListener);
        styleSheetList = null;
        // Fires even when no list was attached, so views always drop whatever root they showed.
        fireStructureEvent(new TreeModelEvent(this, (TreePath)null));
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue)
    {
        fireChangedEvent(new TreeModelEvent(this, path));
    }

    @Override
    public Object getChild(Object parent, int index)
    {
        return ((AbstractCSSNode)parent).getChild(index);
    }

    @Override
    public int getChildCount(Object parent)
    {
        return ((AbstractCSSNode)parent).getChildCount();
    }

    @Override
    public int getIndexOfChild(Object parent, Object child)
    {
        return ((AbstractCSSNode)parent).indexOf((AbstractCSSNode)child);
    }

    @Override
    public Object getRoot()
    {
        return styleSheetList;
    }

    @Override
    public boolean isLeaf(Object node)
    {
        return ((AbstractCSSNode)node).getFirstChild() == null;
    }

    /**
     * Returns a root-to-node array sized by getDistance, or null for a null node or a node whose
     * chain does not reach the root. Example: a rule inside sheet S, where S is a child of root,
     * has distance 3. The loop puts the rule at index 2 and S at index 1. S's parent is null, so
     * index 0 gets root and the loop stops.
     */
    public static AbstractCSSNode[] getPath(CSSStyleSheetListImpl root, AbstractCSSNode node)
    {
        if (node != null) {
            int distance = getDistance(root, node);
            if (distance != -1) {
                AbstractCSSNode[] path = new AbstractCSSNode[distance];
                AbstractCSSNode n = node;
                for (int i = distance-1; i >= 0; i--) {
                    if (n == null) {
                        path[i] = root;
                        break;
                    } else {
                        path[i] = n;
                        n = n.getParent();
                    }
                }
                return path;
            }
        }
        return null;
    }

    /**
     * Counts the node and its ancestors, starting at 1. One more is added when the topmost
     * ancestor is a CSSStyleSheetImpl held by root. The count is returned unchanged when the top
     * is a list itself, and -1 otherwise. The node must be non-null, since its parent is read at
     * once.
     */
    public static int getDistance(CSSStyleSheetListImpl root, AbstractCSSNode node)
    {
        int ret = 1;
        AbstractCSSNode r = node;
        while (r.getParent() != null) {
            r = r.getParent();
            ret++;
        }
        if (r instanceof CSSStyleSheetImpl) {
            for (int i = 0; i < root.getChildCount(); i++) {
                if (root.getChild(i) == r) {
                    // one more step for the style sheet list itself
                    return ret + 1;
                }
            }
        }
        return (r instanceof CSSStyleSheetListImpl) ? ret : -1;

    }

    private class StyleListener implements com.dallator.css.dom.event.StyleChangeListener
    {
        @Override
        public void styleChanged(StyleChangeEvent e)
        {
            // Only change events are mapped. Types 1, 16 and 19 use the node's own path, 22 uses
            // the related node's path, 4 and 8 build a child event, and any other type is dropped
            // by the default branch.
            if (e.isChange()) {
                switch (e.getType()) {
                case 1:
                    fireStructureEvent(createNodeEvent(e));
                    break;
                case 4:
                    fireInsertedEvent(createChildEvent(e));
                    break;
                case 8:
                    fireRemovedEvent(createChildEvent(e));
                    break;
                case 10:
                    System.out.println("2");
                    break;
                case 13:
                    System.out.println("3");
                    break;
                case 16:
                case 19:
                    fireChangedEvent(createNodeEvent(e));
                    break;
                case 22:
                    fireChangedEvent(createParentEvent(e));
                    break;
                default:
                    break;
                }
            }
        }

        private TreeModelEvent createChildEvent(StyleChangeEvent e)
        {
            AbstractCSSNode r = e.getNode();
            AbstractCSSNode n = e.getRelatedNode();
            int index;
            // A style sheet with no related node is located in the attached list, and the event is
            // null when it is not there. Otherwise the related node is treated as the parent, and
            // the node is indexed among its children.
            if (n == null && r instanceof CSSStyleSheetImpl) {
                index = styleSheetList.indexOf(r);
                if (index < 0) return null;
            } else {
                index = n.indexOf(r);
            }
            AbstractCSSNode[] path = getPath((CSSStyleSheetListImpl)getRoot(), n);
            return new TreeModelEvent(this, path, new int[] {index}, new Object[] {r});
        }

        private TreeModelEvent createNodeEvent(StyleChangeEvent e)
        {
            AbstractCSSNode n = e.getNode();
            AbstractCSSNode r = (AbstractCSSNode)getRoot();
            return new TreeModelEvent(this, (Object[])getPath((CSSStyleSheetListImpl)r, n));
        }

        private TreeModelEvent createParentEvent(StyleChangeEvent e)
        {
            AbstractCSSNode n = e.getRelatedNode();
            AbstractCSSNode r = (AbstractCSSNode)getRoot();
            return new TreeModelEvent(this, (Object[])getPath((CSSStyleSheetListImpl)r, n));
        }
    }
}
