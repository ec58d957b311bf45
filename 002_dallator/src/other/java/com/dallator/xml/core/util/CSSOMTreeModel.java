/*
 * Adapts a CSS object model to a Swing tree model. The root is a style sheet list, and every node
 * below it is an AbstractCSSNode whose children come straight from that node's getChild,
 * getChildCount and indexOf. init attaches one reused StyleChangeHandler to the list, which turns
 * style mutations into tree events; release detaches it and empties the model. init calls release
 * first, so only one list is watched at a time. The static getDistance and getPath build the node
 * array from the list down to a node, and the handler uses that array as the event path.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.events.StyleChangeListener;
import com.dallator.util.swing.AbstractTreeModel;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

public class CSSOMTreeModel extends AbstractTreeModel {

    /**
     * The list shown as the root; null while the model is empty, in which case getRoot returns
     * null.
     */
    private CSSStyleSheetListImpl styleSheetList = null;
    /**
     * Created once and kept, so that release removes the very instance that init added to the
     * list.
     */
    private StyleChangeHandler styleChangeHandler = null;

    /**
     * Both release and the last line fire a whole-tree structure event, so listeners see two
     * refreshes; passing null leaves the model empty.
     */
    public void init(CSSStyleSheetListImpl styleSheetList) {
        if (styleChangeHandler == null) {
            styleChangeHandler = new StyleChangeHandler();
        }
        release();
        if (styleSheetList != null) {
            this.styleSheetList = styleSheetList;
            styleSheetList.addStyleChangeListener(styleChangeHandler);
        }
        fireStructureEvent(new TreeModelEvent(this, (TreePath)null));
    }

    public void release() {
        if (styleSheetList != null) {
            styleSheetList.removeStyleChangeListener(styleChangeHandler);
        }
        styleSheetList = null;
        fireStructureEvent(new TreeModelEvent(this, (TreePath)null));
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        fireChangedEvent(new TreeModelEvent(this, path));
    }

    @Override
    public Object getChild(Object parent, int index) {
        return ((AbstractCSSNode)parent).getChild(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return ((AbstractCSSNode)parent).getChildCount();
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        return ((AbstractCSSNode)parent).indexOf((AbstractCSSNode)child);
    }

    @Override
    public Object getRoot() {
        return styleSheetList;
    }

    @Override
    public boolean isLeaf(Object node) {
        return ((AbstractCSSNode)node).getFirstChild() == null;
    }

    /**
     * Example: for a rule whose parent is a sheet held in the list, getDistance gives 3, so the
     * array has three slots. The loop puts the rule in slot 2 and the sheet in slot 1, then finds
     * the sheet's parent null and puts the list in slot 0. Returns null for a null node or for one
     * that getDistance reports as detached.
     */
    public static AbstractCSSNode[] getPath(CSSStyleSheetListImpl sheetList, AbstractCSSNode node) {
        if (node != null) {
            int distance = getDistance(sheetList, node);
            if (distance != -1) {
                AbstractCSSNode[] nodes = new AbstractCSSNode[distance];
                AbstractCSSNode current = node;
                for (int index = distance - 1; index >= 0; --index) {
                    if (current == null) {
                        nodes[index] = sheetList;
                        break;
                    }
                    nodes[index] = current;
                    current = current.getParent();
                }
                return nodes;
            }
        }
        return null;
    }

    /**
     * Returns the number of nodes from the list down to the given node,
     * or -1 if the node is not attached to the list.
     */
    public static int getDistance(CSSStyleSheetListImpl sheetList, AbstractCSSNode node) {
        // Counts the node itself, then adds one for each parent link climbed; node must be
        // non-null, which getPath checks before calling.
        int distance = 1;
        while (node.getParent() != null) {
            node = node.getParent();
            distance++;
        }
        // The list is counted only when the topmost ancestor is a sheet found by identity among
        // the list's children; a sheet outside the list falls through to -1.
        if (node instanceof CSSStyleSheetImpl) {
            for (int childIndex = 0; childIndex < sheetList.getChildCount(); childIndex++) {
                if (sheetList.getChild(childIndex) == node) {
                    distance++;
                    return distance;
                }
            }
        }
        // When the node is the list itself, the loop never climbs and the distance stays 1.
        if (node instanceof CSSStyleSheetListImpl) {
            return distance;
        }
        return -1;
    }

    private class StyleChangeHandler implements StyleChangeListener {

        @Override
        public void styleChanged(StyleChangeEvent event) {
            // Invalid events are dropped, and codes not listed reach the default case and raise
            // nothing.
            if (event.isValidEvent()) {
                // mutation type codes
                switch (event.getMutationType()) {
                    // Each handled code picks one event kind: a structure or changed event on the
                    // target's path, a changed event on the related node's path, or an inserted or
                    // removed event carrying the target's index under its parent.
                    case 1:
                        fireStructureEvent(createPathEvent(event));
                        break;
                    case 16:
                    case 19:
                        fireChangedEvent(createPathEvent(event));
                        break;
                    case 22:
                        fireChangedEvent(createRelatedPathEvent(event));
                        break;
                    case 10:
                        System.out.println("2");
                        break;
                    case 13:
                        System.out.println("3");
                        break;
                    case 4:
                        fireInsertedEvent(createIndexedEvent(event));
                        break;
                    case 8:
                        fireRemovedEvent(createIndexedEvent(event));
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * The related node acts as the parent, and the event is built from its index of the target
         * and its path from getPath. With no related node, a sheet is looked up directly in the
         * list and reported under a one-element path holding the list. A sheet absent from the
         * list yields null instead of an event.
         */
        private TreeModelEvent createIndexedEvent(StyleChangeEvent event) {
            AbstractCSSNode targetNode = event.getTargetNode();
            AbstractCSSNode relatedNode = event.getRelatedNode();
            int indexOf;
            if (relatedNode == null && targetNode instanceof CSSStyleSheetImpl) {
                indexOf = styleSheetList.indexOf(targetNode);
                if (indexOf < 0) {
                    return null;
                }
            }
            else {
                indexOf = relatedNode.indexOf(targetNode);
            }
            AbstractCSSNode[] path = relatedNode == null
                    ? new AbstractCSSNode[]{styleSheetList}
                    : getPath((CSSStyleSheetListImpl)getRoot(), relatedNode);
            return new TreeModelEvent(this, path, new int[]{indexOf}, new Object[]{targetNode});
        }

        private TreeModelEvent createPathEvent(StyleChangeEvent event) {
            return new TreeModelEvent(this, getPath((CSSStyleSheetListImpl)getRoot(), event.getTargetNode()));
        }

        private TreeModelEvent createRelatedPathEvent(StyleChangeEvent event) {
            return new TreeModelEvent(this, getPath((CSSStyleSheetListImpl)getRoot(), event.getRelatedNode()));
        }

    }
}
