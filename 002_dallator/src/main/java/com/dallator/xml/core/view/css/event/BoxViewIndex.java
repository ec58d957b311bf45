package com.dallator.xml.core.view.css.event;

import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.dispatch.CssRuleListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Indexes all the Boxes in a viewed document by their associated DOM Node.
 * Allows finding a Box by DOM Node, its first twin and its last twin.
 */
public final class BoxViewIndex {
    /** Neither first nor last twin
     */
    public static final int NONE = 0; 
    /** First twin
     */
    public static final int FIRST = 1;
    /** Last twin
     */
    public static final int LAST = 2;

    private final ViewRoot viewRoot;

    final Map<Node, BoxList> boxesByNode = new HashMap<Node, BoxList>();
    private boolean indexed = false;
    private TreeChangeListener listener;

    public BoxViewIndex(ViewRoot viewRoot) {
        this.viewRoot = viewRoot;
        listener = new TreeChangeListener();
        viewRoot.getTreeStructureManager().addListener(listener);
    }
    
    /**
     * Indexes the root box of the view.
     */
    public void reindexView(ViewRoot view) {
        indexBox(view, false, false);
    }

    /**
     * Indexes a single Box, or clears the whole index if clearAll
     * is set. If recursive is set, the box and all of its
     * descendants are indexed.
     */
    public void indexBox(Box b, boolean clearAll, boolean recursive) {
        // clearAll empties the whole index and ignores b; the listener passes its updating flag
        // here.
        if (clearAll) {
            clear();
        } else {
            boolean updated = true;
            
            Node node = b.getNode();
            // Generated content is indexed only when it is DOMRO generated content.
            if (node != null && !(b.isGeneratedContent() && !b.isDOMROGeneratedContent())) {
                BoxList list = boxesByNode.get(node);
                if (list == null) {
                    list = new BoxList(1);
                    list.add((BoxView) b);
                    boxesByNode.put(node,  list);
                } else if (list.isEmpty()) {
                    list.add((BoxView) b);
                } else if (!list.contains(b)) {
                    // During updates boxes go straight to their sorted position; otherwise they
                    // are appended and sorted lazily by getBoxes.
                    if (listener.isUpdating()) {
                        int index = findInsertIndex(list, (BoxView) b);
                            list.add(index, (BoxView) b);
                    } else {
                        list.add((BoxView) b);
                    }
                } else {
                    // A box already indexed is treated as unchanged, and its children are not
                    // walked again.
                    updated = false;
                }
            }
            if (updated && recursive) {
                Box child = b.getFirstChild();
                while (child != null) {
                    indexBox(child, clearAll, recursive);        
                    child = child.getNextSibling();
                }
            }
        }
    }

    /**
     * Binary search by BoxView.compareTo. On an equal element the index after it is returned, so
     * equal boxes keep insertion order. Example: for keys [1,3,5] and a new 3, mid=1 matches and 2
     * is returned.
     */
    private int findInsertIndex(List<BoxView> list, BoxView b) {
        // Binary search for the insertion point
        int lo = 0, hi = list.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) / 2;
            int comp = b.compareTo(list.get(mid));
            if (comp < 0) {
                hi = mid - 1;
            } else if (comp > 0) {
                lo = mid + 1;
            } else {
                return mid + 1;
            }
        }
        return lo;
    }

    public void onViewChanged(ViewRoot view) {
        clear();
    }

    /**
     * Unindexes a single Box, or clears the whole index if clearAll
     * is set. If recursive is set, the box and all of its
     * descendants are unindexed.
     */
    private void unindexBox(Box b, boolean clearAll, boolean recursive) {
        if (clearAll) {
            clear();
        } else {
            Node node = b.getNode();
            if (node != null && !(b.isGeneratedContent() && !b.isDOMROGeneratedContent())) {
                BoxList list = boxesByNode.get(node);
                if (list == null) {
                    return;
                }
                list.remove(b);
                // Empty lists are dropped so the map holds only nodes with boxes.
                if (list.isEmpty()) {
                    boxesByNode.remove(node);
                }
            }
            if (recursive) {
                // Children are walked from last to first, and the previous sibling is read before
                // the recursive call in case unindexing changes the sibling links.
                Box child = b.getLastChild();
                while (child != null) {
                    Box previous = child.getPreviousSibling();
                    unindexBox(child, clearAll, recursive);        
                    child = previous;
                }
            }
        }
    }

    /**
     * Clears the index completely. All references to Boxes and DOM nodes
     * are removed.
     */
    public void clear() {
        // An empty index is rebuilt from the root on the next getBoxes call.
        if (!boxesByNode.isEmpty()) {
            boxesByNode.clear();
        }
        indexed = false;
    }

    /**
     * Indexes the entire tree starting at the root box.
     */
    private void indexTree() {
        indexBox(viewRoot, false, true);
        indexed = true;
    }

    /**
     * Returns a list of all boxes associated with the node.
     */
    public List<BoxView> getBoxes(Node node) {
        if (node == null) {
            return null;
        }
        // A cleared index triggers a full reindex, so getBoxes also works after clear or
        // onViewChanged.
        if (!indexed) {
            indexTree();
        }
        BoxList boxes = boxesByNode.get(node);
        if (boxes != null) {
            if (!listener.isUpdating()) {
                // While updating, boxes are inserted in sorted order; otherwise the list is sorted here.
                boxes.rebuildSorted();
            }
            return boxes;
        } else if (!DomUtil.isTextNode(node)) {
            return null;
        } else {
            // For text nodes, return the boxes of the parent node that hold
            // this text node's content.
            BoxList parentList = findBoxesForParent(node);
            if (parentList != null && !listener.isUpdating()) {
                parentList.rebuildSorted();
            }
            return parentList;
        }
    }
    
    private BoxList findBoxesForParent(Node node) {
        Node p = node.getParentNode();
        if (p != null) {
            BoxList boxes = boxesByNode.get(p);
            return filterTextBoxes(boxes, node);
        }
        return null;
    }
    
    /**
     * Returns null rather than an empty list when no box holds this text node's content.
     */
    public final BoxList filterTextBoxes(List list, Node node) {
        if (list != null && node != null) {
            BoxList filtered = new BoxList(list);
            for (Iterator i = filtered.iterator(); i.hasNext(); ) {
                BoxView b = (BoxView) i.next();
                if (!(b.isContentText() && b.getTextData().getTextNode() == node)) {
                    i.remove();
                }
            }
            if (filtered.size() > 0) {
                return filtered;
            }
        }
        return null;
    }

    /**
     * Finds the first or last twin box for a DOM Node.
     */
    public BoxView findBoxByIndex(Node node, int index) {
        return findBoxInList(getBoxes(node), index);
    }
    
    /**
     * Find a box from a list that satisfies the twin index.
     * @param list The list in which to look for the box.
     * @param index FIRST or LAST. If index is neither, the return value is always null.
     * @return The first matching Box, or null if none is found.
     */
    public BoxView findBoxInList(List list, int index) {
        return findBoxInList(list, index, false);
    }
    
    public BoxView findBoxInList(List list, int index, boolean acceptDOMROCSS) {
        if (list != null) {
            int count = list.size();
            for (int i = 0; i < count; i++) {
                BoxView anyBox = (BoxView) list.get(i);
                // Pseudo-element boxes are skipped unless acceptDOMROCSS is set and the box is
                // DOMRO generated content.
                if (anyBox.getPseudoElement() != null && !(acceptDOMROCSS && anyBox.isDOMROGeneratedContent())) {
                    continue; // Skip CSS generated content.
                }
                switch (index) {
                    case FIRST :
                        if (!anyBox.hasPreviousTwin()) {
                            return anyBox;
                        }
                        break;
                    case LAST :
                        if (!anyBox.hasNextTwin()) {
                            return anyBox;
                        }
                        break;
                }
            }
        }
        return null;
    }

    /**
     * Listens to tree changes and updates boxesByNode accordingly.
     */
    final class TreeChangeListener implements CssRuleListener {
        /**
         * Never set in this class, so the listener indexes and unindexes box by box rather than
         * clearing.
         */
        private boolean updating = false;
        
        @Override
        public void onAdded(BoxView box) {
            indexBox(box, updating, true);
        }
        
        @Override
        public void onRemoved(BoxView box) {
            unindexBox(box, updating, true);
        }
        
        public boolean isUpdating() {
            return updating;
        }
    }
    
    /**
     * ArrayList holding the Boxes of one node. rebuildSorted() reorders
     * the Boxes when the list is flagged as not sorted.
     */
    private class BoxList extends ArrayList<BoxView> {
        /**
         * The flag is named sorted but is set to true after any change that leaves more than one
         * element, which is exactly when rebuildSorted must reorder; for one or zero elements it
         * is false and rebuildSorted does nothing.
         */
        private boolean sorted = true;
        
        public BoxList(int initialCapacity) {
            super(initialCapacity);
        }
        
        public BoxList(List<BoxView> boxes) {
            super(boxes);
        }
        
        @Override
        public boolean add(BoxView b) {
            boolean modified = super.add(b);
            sorted = modified && size() > 1;
            return modified;
        }
        
        @Override
        public void add(int index, BoxView b) {
            super.add(index, b);
            sorted = size() > 1;
        }
        
        @Override
        public boolean addAll(Collection<? extends BoxView> c) {
            boolean modified = super.addAll(c);
            sorted = modified && size() > 1;
            return modified;
        }
        
        @Override
        public boolean addAll(int index, Collection<? extends BoxView> c) {
            boolean modified = super.addAll(index, c);
            sorted = modified && size() > 1;
            return modified;
        }
        
        @Override
        public BoxView remove(int index) {
            Object removed = super.remove(index);
            sorted = removed != null && size() > 1;
            return (BoxView) removed;
        }
        
        @Override
        public boolean remove(Object o) {
            boolean modified = super.remove(o);
            sorted = modified && size() > 1;
            return modified;
        }
        
        @Override
        public boolean removeAll(Collection<?> c) {
            boolean modified = super.removeAll(c);
            sorted = modified && size() > 1;
            return modified;
        }
        
        @Override
        protected void removeRange(int fromIndex, int toIndex) {
            super.removeRange(fromIndex, toIndex);
            sorted = size() > 1;
        }
        
        void rebuildSorted() {
            if (sorted) {
                // Insertion sort using findInsertIndex; addAll then leaves the flag set, so it is
                // reset to false afterwards.
                List sortedList = new ArrayList(size());
                for (BoxView b : this) {
                    int index = findInsertIndex(sortedList, b);
                    sortedList.add(index, b);
                }
                clear();
                addAll(sortedList);
                sorted = false;
            }
        }
    }
}
