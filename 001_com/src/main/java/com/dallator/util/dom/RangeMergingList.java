package com.dallator.util.dom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.ranges.Range;

/**
 * This class manages <code>Range</code>s and merges <code>Range</code>s where possible. If a
 * <code>Range</code> is removed from the DOM-Tree, it will be removed from this list accordingly.
 * <p>
 * <b>NOTE:</b> This list accepts or returns <code>Range</code>s only. If you need to
 * maintain a set of other objects, you have to use another <code>List</code> and
 * synchronize it by yourself.
 * <p>
 * <b>NOTE:</b> All methods accepting <code>Object</code>s as parameters do accept
 * <code>Range</code>s only. Passing other objects to them throws an
 * <code>IllegalArgumentException</code>.
 * <p>
 * Remarks:
 * <ul>
 *  <li>If this class is no longer used, make sure that you call <code>release()</code>. Otherweise
 *      there will be some memory leaks because of the registered <code>DOMNodeRemovedListener</code>.</li>
 *  <li>If you want to contain other elements, use another class.</li>
 *  <li>If your Document gets modified, that is, nodes are inserted into or removed from the tree,
 *      you have to assure that the internal <code>Range</code>s and <code>BoundaryPoint</code>s
 *      were updated accordingly. As it is unlimited what 'inserting' or 'removing' means here
 *      (for instance inserting text into the <code>Document</code> may also lead to splits of
 *      <code>Range</code>s, but of course may left the start and end offsets unchanged),
 *      it totally has to be handled by the outer class.</li>
 *  <li>Beware that this class is not synchronized!</li>
 * </ul>
 *
 */
public class RangeMergingList implements Collection {
    
    /**
     * Constant false, not read anywhere in this class.
     */
    private static final boolean debug = false;

    /**
     * Ranges in insertion and merge order. Every element belongs to ownerDocument.
     */
    private final ArrayList ranges;

    /**
     * The owner document of the <code>Range</code>s in this list.
     */
    private Document ownerDocument = null;

    /**
     * This is a helper to cleanup internal <code>Range</code> elements.
     */
    private DOMEventListener eventListener = null;

    /**
     * Creates a new empty instance without elements. The owner document of the first
     * <code>Range</code> added is tracked for node removals which will then have an
     * influence onto this <code>Collection</code>.
     */
    public RangeMergingList() {
        ranges = new ArrayList();
        eventListener = new DOMEventListener();
    }

    /**
     * Call this method to complete using the <code>RangeMergingList</code> if you don't need it any longer.
     */
    public void release() {
        setListening(false);
    }

    /**
     * Never returns false: anything that is not a Range throws instead.
     */
    private boolean checkRangeType(Object r) {
        if (r instanceof Range) {
            return true;
        } else {
            throw new IllegalArgumentException("Argument is not an object of "+Range.class+" or descendants."); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Returns false only for a null range. Throws if range belongs to a document other than the
     * one already attached.
     */
    private boolean attachDocument(Range range) {
        boolean result = false;
        if (range != null) {
            if (ownerDocument == null) {
                // First range fixes the document and starts listening to its DOMNodeRemoved
                // events.
                ownerDocument = range.getStartContainer().getOwnerDocument();
                setListening(true);
            } else if (ownerDocument != range.getStartContainer().getOwnerDocument()) {
                throw new IllegalArgumentException("Owner document of provided Range does not correspond that of other elements in this RangeList."); //$NON-NLS-1$
            }
            result = true;
        }
        return result;
    }

    /**
     * Registers or unregisters the event listener on the owner document so that it is possible to track <code>Range</code>s.
     */
    private void setListening(boolean enable) {
        // With no attached document there is nothing to register on or remove from.
        if (ownerDocument == null) {
            return;
        }
        if (enable) {
            // add the listener to the new document...
            if ((eventListener.document != null) && (eventListener.document != ownerDocument)) {
                ((EventTarget)eventListener.document).removeEventListener("DOMNodeRemoved", eventListener, false); //$NON-NLS-1$
            }
            ((EventTarget)ownerDocument).addEventListener("DOMNodeRemoved", eventListener, false); //$NON-NLS-1$
            eventListener.document = ownerDocument;
        } else {
            // remove from old document...
            ((EventTarget)ownerDocument).removeEventListener("DOMNodeRemoved", eventListener, false); //$NON-NLS-1$
            eventListener.document = null;
        }
    }

    /**
     * Adds a <code>Range</code> to the list if it does not contain it and tries to
     * merge this <code>Range</code> with adjacent or overlapping (with the same common
     * container) <code>Range</code>s currently maintained by this list.
     * @param element The <code>Range</code> to add, ignored if <code>null</code>.
     *
     * @see java.util.Collection#add(java.lang.Object)
     */
    public boolean add(Object element) {
        if (checkRangeType(element)) {
            return add((Range)element);
        } else {
            return false;
        }
    }

    /**
     * Adds a <code>Range</code> to the list if it does not contain it and tries to
     * merge this <code>Range</code> with adjacent or overlapping (with the same common
     * container) <code>Range</code>s currently maintained by this list.
     * @param range The <code>Range</code> to add, ignored if <code>null</code>.
     */
    public boolean add(Range range) {
        // An empty list takes the range unmerged, because there is nothing to merge with.
        if (range == null) {
            return false;
        } else if (ranges.isEmpty()) {
            attachDocument(range);
            return ranges.add(range);
        } else {
            if (attachDocument(range)) {
                // The new range merges with the first range it can merge with. The result is then
                // tried against only the following entry, so at most two existing ranges are
                // combined in one call.
                for (int i=0; i<ranges.size(); i++) {
                    Range r1 = (Range)ranges.get(i);
                    if (r1 != null) {
                        Range r2 = RangeToolkit.mergeRanges(r1, range);
                        if (r2 != null) {
                            // merged elements here...
                            ranges.remove(i);
                            // After removal, index i holds the old right neighbour, if there is
                            // one.
                            if (!ranges.isEmpty() && (ranges.size() != i)) {
                                Range r3 = (Range)ranges.get(i);
                                if (r3 != null) {
                                    Range r4 = RangeToolkit.mergeRanges(r2, r3);
                                    if (r4 != null) {
                                        // Both merge partners are replaced by one combined range
                                        // at the same position.
                                        ranges.remove(i);
                                        ranges.add(i, r4);
                                        return true;
                                    }
                                }
                                ranges.add(i, r2);
                            } else {
                                // The merged range was last in the list, so it is appended.
                                return ranges.add(r2);
                            }
                            return true;
                        }
                    }
                }
                // No range could merge, so the new range is appended unchanged.
                return ranges.add(range);
            }
        }
        return false;
    }

    /**
     * Adding a whole <code>Collection</code> is not supported, so this method
     * returns <code>false</code> all the time.
     *
     * @see java.util.Collection#addAll(java.util.Collection)
     */
    public boolean addAll(Collection coll) {
        // Not implemented: the collection is left unchanged whatever coll holds.
        return false;
    }

    /**
     * Removes all <code>Range</code>s being maintained by this list and detaches from the
     * corresponding <code>Document</code> thus cleaning up history.
     * @see java.util.Collection#clear()
     */
    public void clear() {
        ranges.clear();
        // Listener is removed before ownerDocument is cleared, because setListening uses
        // ownerDocument to reach the EventTarget.
        setListening(false);
        ownerDocument = null;
    }

    /**
     * Removes the <code>Range</code> element from this list.
     * @param object The <code>Range</code> to remove, ignored if
     *  <code>null</code>.
     *
     * @see java.util.Collection#remove(java.lang.Object)
     */
    public boolean remove(Object object) {
        if (checkRangeType(object)) {
            return removeRange((Range)object);
        } else {
            return false;
        }
    }

    /**
     * Removes the <code>Range</code> element from this list. Whenever the
     * removal results in a void list, the <code>ownerDocument</code> will
     * be removed from this list.
     * @param range The <code>Range</code> to remove, ignored if <code>null</code>.
     */
    public boolean removeRange(Range range) {
        // Matching uses the Range's equals, via ArrayList.remove.
        boolean result = ranges.remove(range);
        if (result && ranges.isEmpty()) {
            setListening(false);
            ownerDocument = null;
        }
        return result;
    }

    /**
     * Removes all <code>Range</code> elements from this list that lie within parameter <code>range</code>.
     * This is more than simple use of <code>removeRange()</code>, because it will be checked by each
     * <code>Range</code> in this list, if it has to be modified, splitted, or not to be touched
     * because it is outside <code>range</code>.
     * @param range The <code>Range</code> to cut from each <code>Range</code> in this list.
     */
    public void cut(Range range) {
        if ((range == null) || ranges.isEmpty()) {
            return;
        } else {
            // splitRange is expected to return three slots: the part before range, the cut middle,
            // and the part after. If the middle is present, the current range is replaced by the
            // surviving outer parts at the same index.
            for (int i=0; i<ranges.size(); i++) {
                Range currentRange = (Range)ranges.get(i);
                if (currentRange != null) {
                    Range[] splitRanges = RangeToolkit.splitRange(currentRange, range);
                    int addIndex = 0;
                    if (splitRanges[1] != null) {
                        ranges.remove(i);
                        addIndex -= 1;
                    }
                    if ((splitRanges[2] != null) && !ranges.contains(splitRanges[2])) {
                        // The after part is inserted first, then the before part at the same
                        // index, so the final order is before then after.
                        ranges.add(i, splitRanges[2]);
                        addIndex += 1;
                    }
                    if ((splitRanges[0] != null) && !ranges.contains(splitRanges[0])) {
                        ranges.add(i, splitRanges[0]);
                        addIndex += 1;
                    }
                    // Skips past the inserted parts so they are not split again. Example: middle
                    // removed and both parts added gives i+1, then the loop's i++ moves past both.
                    i += addIndex;
                }
            }
        }
        if (ranges.isEmpty()) {
            setListening(false);
            ownerDocument = null;
        }
    }

    /**
     * If possible removes all <code>Range</code>s passed by parameter <code>collection</code>.
     * @return Whether there was a modification or not.
     *
     * @see java.util.Collection#removeAll(java.util.Collection)
     */
    public boolean removeAll(Collection c) {
        return filterRanges(c, true);
    }

    /**
     * Retains only those <code>Range</code>s in this <code>Collection</code> that are within
     * the <code>Collection</code> provided by the parameter.
     * @return Whether there was a modification or not.
     *
     * @see java.util.Collection#retainAll(java.util.Collection)
     */
    public boolean retainAll(Collection c) {
        return filterRanges(c, false);
    }

    private boolean filterRanges(Collection c, boolean removeInside) {
        boolean updated = false;
        for (int i=ranges.size()-1; i>=0; i--) {
            Range range = get(i);
            // For retainAll a null collection throws NullPointerException, because c.contains is
            // called without a null check.
            if ((removeInside && c != null && c.contains(range)) || (!removeInside && !c.contains(range))) {
                // Runs from the end, so removals do not shift indices that are still to be
                // visited.
                updated = removeRange(range) || updated;
            }
        }
        return updated;
    }

    /**
     * Checks the existing of a <code>Range</code> in this <code>Collection</code>.
     * @param object The <code>Range</code> to search.
     * @return Whether the <code>Range</code> exists in this <code>Collection</code>
     *  or not.
     *
     * @see java.util.Collection#contains(java.lang.Object)
     */
    public boolean contains(Object object) {
        if (checkRangeType(object)) {
            return containsRange((Range)object);
        } else {
            return false;
        }
    }

    /**
     * Checks the existing of a <code>Range</code> in this <code>Collection</code>.
     * @param range The <code>Range</code> to search.
     * @return Whether the <code>Range</code> exists in this <code>Collection</code>
     *  or not.
     */
    public boolean containsRange(Range range) {
        return ranges.contains(range);
    }

    /**
     * Check for a set of <code>Range</code>s if they are maintained by this <code>Collection</code>.
     * @return Whether all <code>Object</code>s in <code>collection</code> are
     *  of type <code>Range</code> and within this <code>Collection</code>.
     *
     * @see java.util.Collection#containsAll(java.util.Collection)
     */
    public boolean containsAll(Collection collection) {
        boolean all = true;
        if (collection != null) {
            // Stops at the first element that is not a Range or not in the list. An empty or null
            // collection gives true.
            for (Iterator iter = collection.iterator(); iter.hasNext() && all; ) {
                Object object = iter.next();
                all = object instanceof Range && containsRange((Range)object);
            }
        }
        return all;
    }

    /**
     * Does this <code>Collection</code> contain at least one <code>Range</code>?
     *
     * @see java.util.Collection#isEmpty()
     */
    public boolean isEmpty() {
        return ranges.isEmpty();
    }

    /**
     * An iterator over <code>Range</code>s. The contract for extracting elements,
     * etc. rely on the underlying <code>java.util.List</code>.
     *
     * @see java.util.Collection#iterator()
     */
    public Iterator iterator() {
        // Removing through this iterator skips the empty-list detach done by remove and
        // removeRange.
        return ranges.iterator();
    }

    /**
     * The number of elements contained.
     *
     * @see java.util.Collection#size()
     */
    public int size() {
        return ranges.size();
    }

    /**
     * Converts the elements of this <code>Collection</code> to an <code>Array</code>.
     *
     * @see java.util.Collection#toArray()
     */
    public Object[] toArray() {
        return ranges.toArray();
    }

    /**
     * Converts the elements of this <code>Collection</code> to an <code>Array</code>.
     *
     * @see java.util.Collection#toArray(java.lang.Object[])
     */
    public Object[] toArray(Object[] a) {
        return ranges.toArray(a);
    }


    //---List methods

    /**
     * Adds the Range at the specified position. It will not check the neighbouring Ranges
     * in the list!
     */
    protected void add(int location, Range range) {
        // Takes the document of range or throws on a mismatch, but does not merge with
        // neighbouring ranges.
        attachDocument(range);
        ranges.add(location, range);
    }

    /**
     * Removes the Range at the specified position and returns it.
     */
    public Range remove(int location) {
        Range range = (Range)ranges.remove(location);
        // Removing the last range detaches from the document, as removeRange does.
        if (range != null && ranges.isEmpty()) {
            setListening(false);
            ownerDocument = null;
        }
        return range;
    }

    /**
     * Returns the Range at the specified position.
     */
    public Range get(int location) {
        return (Range)ranges.get(location);
    }

    /**
     * Checks if the given Node is inside any Range contained in the list.
     *
     * @param node the Node to check.
     */
    public boolean containsNode(Node node) {
        if (!ranges.isEmpty()) {
            boolean isInRange = false;
            for (int i=0; i<ranges.size() && !isInRange; i++) {
                // Checks the node by its position in its parent: the parent as container and the
                // child index as offset.
                isInRange = RangeToolkit.inside((Range)ranges.get(i), node.getParentNode(), DOMToolkit.indexOf(node));
            }
            return isInRange;
        } else {
            return false;
        }
    }

    /**
     * Prints a representation of this <code>RangeList</code> in a formatting that is
     * suitable for logging.
     * @return A <code>String</code> that represents this <code>RangeList</code>
     *  object.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("["); //$NON-NLS-1$
        Iterator iter = iterator();
        boolean hasNext = iter.hasNext();

        while(hasNext) {
            Object o = iter.next();
            result.append(o == this ? "(this Collection)" : String.valueOf(o)); //$NON-NLS-1$
            hasNext = iter.hasNext();
            if(hasNext) {
                result.append(", "); //$NON-NLS-1$
            }
        }
        result.append("]"); //$NON-NLS-1$
        return result.toString();
    }

    //---Inner Classes---------------------------------------------------------

    /**
     * This inner class is the implementation of a <code>DOMNodeRemovedListener</code>.
     * If the <code>Document</code> is modified, it will cleanup such <code>Range</code>
     * elements that are damaged because some parts have been corrupted by the removal
     * of nodes from the DOM-Tree.
     */
    private class DOMEventListener implements EventListener {

        private Document document;

        public void setDocument(Document document) {
            this.document = document;
        }

        /**
         * @see org.w3c.dom.events.EventListener#handleEvent(org.w3c.dom.events.Event)
         */
        public void handleEvent(Event evt) {
            // Events on an empty list are ignored.
            if (!ranges.isEmpty()) {
                Node removedNode = (Node)evt.getTarget();
                if (evt.getType().equals("DOMNodeRemoved")) { //$NON-NLS-1$
                    removeNode(removedNode);
                }
            }
        }

        /**
         * Removes or cuts the <code>Range</code>s affected by the removal of <code>removedNode</code>.
         */
        private void removeNode(Node removedNode) {
            BoundaryContainer nodeUnit = new BoundaryContainer(removedNode);
            // A range exactly covering the removed node is dropped. Otherwise that node's extent
            // is cut out of every stored range.
            if (!removeRange(nodeUnit)) {
                cut(nodeUnit);
            }
        }

    }
}
