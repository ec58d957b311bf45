package com.dallator.xml.core.view.css.dom;

import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.TextFormatter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.events.TreeStructureListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The NodeMap class manages the assignment between DOM {@link Node}s and the
 * {@link BoxView}s displaying their content. The {@link BoxView}s can be looked
 * up by node.
 *
 * @see BoxView
 * @see BoxViewNode
 */
public final class NodeMap {

    /** Indicates that no particular twin is requested. */
    public static final int TYPE_UNDEFINED = 0;

    /**
     * Indicates that this box view was the first twin of its node.
     */
    public static final int TYPE_FIRST_TWIN = 1;

    /**
     * Indicates that this box view was the last twin of its node.
     */
    public static final int TYPE_LAST_TWIN = 2;

    /** The current viewRoot to which the map is bound. */
    private final ViewRoot viewRoot;

    /** The hash map for fast lookup of the node against a BoxView list. */
    final HashMap nodeToBoxViews = new HashMap();

    /**
     * The default constructor which registers a listener at the tree structure
     * manager of the incoming ViewRoot to invalidate the node map.
     *
     * @param viewRoot
     *            This is the root BoxView of the CSS2 view tree.
     */
    public NodeMap(final ViewRoot viewRoot) {
        // The listener throws away the whole map on any box added or removed. The map is rebuilt
        // lazily on the next lookup.
        this.viewRoot = viewRoot;
        viewRoot.getTreeStructureManager().addTreeStructureListener(new ViewTreeListener());
    }

    /**
     * {@link Node}s of the DOM will be mapped to one or many {@link BoxView}s.
     * Will return <code>null</code> if no mapping could be found.
     *
     * @param node
     *            The DOM {@link Node} for which the {@link BoxView}s should be
     *            returned.
     * @return The {@link List} of {@link BoxView}s that correspond the given
     *         {@link Node}.
     */
    public List getBoxViews(final Node node) {
        if (node != null) {
            // An empty map counts as stale, so the whole view tree is indexed from the root. If no
            // node gets indexed, this rescan repeats on every call.
            if (nodeToBoxViews.isEmpty()) {
                indexBoxViewNode(viewRoot);
            }
            final Object boxViews = nodeToBoxViews.get(node);
            if (boxViews != null) {
                return (List) boxViews;
            }

            // Text nodes without their own boxes fall back to their parent's boxes, keeping only
            // those whose text formatter reads this very text node.
            if (DOMToolkit.isTextOrCDATANode(node)) {
                final Node parentNode = node.getParentNode();
                if (parentNode != null) {
                    final List parentBoxViews = (List) nodeToBoxViews.get(parentNode);
                    return filterTextBoxViews(parentBoxViews, node);
                }
            }
        }
        return null;
    }

    /**
     * TextViews can just consume text contents from their own text node,
     * not from text subtrees. Therefore we have to filter child nodes out
     * that do not contribute to this text
     *
     * @param boxViews
     * @param node
     * @return
     */
    final List filterTextBoxViews(final List boxViews, final Node node) {
        if ((boxViews != null) && (node != null)) {
            // Filtering works on a copy so the list cached in the map stays intact.
            final List filteredBoxViews = new ArrayList(boxViews);
            Iterator iterator = filteredBoxViews.iterator();
            while (iterator.hasNext()) {
                final BoxView boxView = (BoxView) iterator.next();
                TextFormatter formatter = boxView.getFormatter().isTextFormatter() ? (TextFormatter) boxView.getFormatter() : null;
                if ((formatter == null) || (formatter.getTextNode() != node)) {
                    iterator.remove();
                }
            }
            // An empty result is returned as null, matching the "no mapping" result of
            // getBoxViews().
            if (filteredBoxViews.size() > 0) {
                return filteredBoxViews;
            }
        }
        return null;
    }

    /**
     * Returns the {@link BoxView} displaying the given node which is
     * characterized by <code>type</code>.
     *
     * @param node
     *            The DOM {@link Node} for which the {@link BoxView} should be
     *            returned.
     * @param type
     *            This parameter should be one of the following:
     *            <ul>
     *            <li>{@link NodeMap#TYPE_FIRST_TWIN}</li>
     *            <li>{@link NodeMap#TYPE_LAST_TWIN}</li>
     *            </ul>
     *            Whenever a node a {@link Node} was splitted into several
     *            boxes, you can specify to return the first or the last twin.
     * @return The found {@link BoxView} for the given {@link Node}.
     */
    public BoxView getBoxView(final Node node, final int type) {
        return getBoxView(getBoxViews(node), type);
    }

    /**
     * Returns the {@link BoxView} displaying the given list which is
    * characterized by <code>type</code>.
    *
    * @param boxViews
    *            The {@link List} of {@link BoxView}s from which to return the first or the last.
    * @param type
    *            This parameter should be one of the following:
    *            <ul>
    *            <li>{@link NodeMap#TYPE_FIRST_TWIN}</li>
    *            <li>{@link NodeMap#TYPE_LAST_TWIN}</li>
    *            </ul>
    * @return The found {@link BoxView} for the given {@link Node}.
    */
    public BoxView getBoxView(final List boxViews, final int type) {
        if (boxViews != null) {
            int size = boxViews.size();
            // Boxes are tried in index order. Pseudo-element boxes are skipped. Any type other
            // than the two twin constants, including TYPE_UNDEFINED, matches nothing and returns
            // null.
            for (int i = 0; i < size; i++) {
                BoxView boxView = (BoxView) boxViews.get(i);

                // check for PseudoElementBoxViews and other non-body boxViews
                if (boxView.getPseudoElement() == null) {
                    switch (type) {
                    case TYPE_FIRST_TWIN:
                        if (!boxView.hasPreviousTwin()) {
                            return boxView;
                        }
                        break;
                    case TYPE_LAST_TWIN:
                        if (!boxView.hasNextTwin()) {
                            return boxView;
                        }
                        break;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Clears all references in the hash map.
     */
    public void clear() {
        // Emptying the map is also the signal for getBoxViews() to rebuild it.
        if (!nodeToBoxViews.isEmpty()) {
            nodeToBoxViews.clear();
        }
    }

    /**
     * Recursively builds the mapping table for the given node and its
     * descendants.
     * <p>
     * A BoxViewNode might have a document node or can be a generated content node, what is indicated by the "generateContent" flag
     * <p>
     * A {@link Node} can be assigned to any number of {@link BoxView}s.
     *
     * @param boxViewNode
     */
    private void indexBoxViewNode(final BoxViewNode boxViewNode) {
        if (boxViewNode != null) {
            final Node node = boxViewNode.getNode();
            // Generated-content boxes are left out, so lookups never return them even though they
            // hang off a document node.
            if ((node != null) && !boxViewNode.isGeneratedContent()) {
                List boxViews = (List) nodeToBoxViews.get(node);
                if (boxViews == null) {
                    // Lists start with room for one box and grow when a node is split across
                    // several boxes.
                    boxViews = new ArrayList(1);
                    nodeToBoxViews.put(node, boxViews);
                }
                boxViews.add(boxViewNode);
            }

            // Pre-order walk: a node's list follows the order of its boxes in the view tree.
            // Recursion depth equals view tree depth.
            BoxViewNode child = boxViewNode.getFirstChild();
            while (child != null) {
                indexBoxViewNode(child);
                child = child.getNextSibling();
            }
        }
    }

    /**
     * Implements the {@link TreeStructureListener} and is assigned to the
     * actual ViewRoot provided to the constructor.
     */
    final class ViewTreeListener implements TreeStructureListener {

        public void boxAdded(final BoxView boxView) {
            clear();
        }

        public void boxRemoved(final BoxView boxView) {
            clear();
        }
    }

}
