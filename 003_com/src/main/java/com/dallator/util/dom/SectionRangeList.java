package com.dallator.util.dom;

import com.dallator.util.SystemUtils;
import com.dallator.util.swing.AbstractListModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.ranges.Range;

/**
 * A list of ranges computed from section positions of a <code>SectionList</code>
 * using a <code>RangeLocation</code>.
 *
 * @see SectionList
 * @see RangeLocation
 */
public class SectionRangeList extends AbstractListModel {

    /**
     * The underlying section list (may be null).
     */
    SectionList sectionList;

    /**
     * Document listener (initially null).
     * @see #sectionList
     */
    private DocumentChangeListener documentListener;

    /**
     * Section location descriptor.
     */
    private final RangeLocation rangeDescriptor;

    /**
     * Section list listener (initially null).
     * @see #sectionList
     */
    private SectionListChangeListener listListener;

    /**
     * The corresponding entries.
     */
    private final ArrayList<RangeEntry> entries;

    /**
     * The observed document.
     */
    Document document;

    /**
     * Sections whose ranges are recomputed on the next subtree modification of the document.
     */
    final HashSet<NodeRange> dirtySections;

    /**
     * Listener installed on the document, set to null when no document is
     * observed.
     */
    private SubtreeChangeListener subtreeListener;

    /**
     * Creates a new <code>SectionRangeList</code>.
     *
     * @param rangeDescriptor
     *            The range location descriptor for the ranges of this list
     * @see SectionRangeList#SectionRangeList(SectionList, RangeLocation)
     * @exception IllegalArgumentException
     *                if <code>rangeDescriptor</code> is <code>null</code>.
     */
    public SectionRangeList(RangeLocation rangeDescriptor) {
        this.entries = new ArrayList<RangeEntry>();
        this.dirtySections = new HashSet<NodeRange>();
        // A range descriptor is required; the section list is optional.
        if (rangeDescriptor != null) {
            this.rangeDescriptor = rangeDescriptor;
        } else {
            throw new IllegalArgumentException("rangeDescriptor may not be null");
        }
    }

    /**
     * Creates a new <code>SectionRangeList</code>.
     *
     * @param sectionList
     *            The section list to map to ranges (may be <code>null</code>)
     * @param rangeDescriptor
     *            The range location descriptor for the ranges of this list
     * @see SectionRangeList#SectionRangeList(RangeLocation)
     * @see #setSectionList(SectionList)
     * @exception IllegalArgumentException
     *                if <code>rangeDescriptor</code> is <code>null</code>.
     */
    public SectionRangeList(SectionList sectionList, RangeLocation rangeDescriptor) {
        this(rangeDescriptor);
        setSectionList(sectionList);
    }

    /**
     * Changes the section list to watch.
     *
     * @param sectionList An {@link SectionList} instance.
     * @see #getSectionList()
     */
    public final void setSectionList(SectionList sectionList) {
        // Teardown finishes before setup starts. The old list's listeners are removed, its
        // document is no longer observed, and all ranges are removed with one removal event. Then
        // the new list is observed, and a single addition event covers all its sections.
        if (!SystemUtils.areEqual(sectionList, this.sectionList)) {
            SectionList oldSectionList = this.sectionList;

            if (this.sectionList != null) {
                this.sectionList.removePropertyChangeListener(SectionList.DOCUMENT_PROPERTY, documentListener);
                documentListener = null;

                this.sectionList.removeListDataListener(listListener);
                listListener = null;

                // Cleared before refreshDocument, so the old document's listener is removed and
                // its pending dirty sections are dropped.
                this.sectionList = null;
            }

            refreshDocument();
            
            if (!entries.isEmpty())
                removeRanges(0, entries.size() - 1);

            this.sectionList = sectionList;

            if (this.sectionList != null) {
                documentListener = new DocumentChangeListener();
                this.sectionList.addPropertyChangeListener(SectionList.DOCUMENT_PROPERTY, documentListener);

                listListener = new SectionListChangeListener();
                this.sectionList.addListDataListener(listListener);
            }

            refreshDocument();

            if (this.sectionList != null && !this.sectionList.isEmpty()) {
                insertRanges(0, this.sectionList.getSize() - 1);
            }

            firePropertyChange("sectionList", oldSectionList, sectionList);
        }
    }

    /**
     * Returns the current sectionlist.
     *
     * @return A <code>SectionList</code> instance, or <code>null</code> if none have been
     *         set.
     */
    public final SectionList getSectionList() {
        return sectionList;
    }

    /**
     * Changes the document this list is listening to.
     *
     * @param document The document to listen to (may be <code>null</code>).
     */
    final void setDocumentInternal(Document document) {
        if (!SystemUtils.areEqual(document, this.document)) {
            // Unregister ourselves from this document
            if (this.document != null) {
                // Dirty sections belong to the old document and are dropped with it.
                if (!dirtySections.isEmpty()) {
                    dirtySections.clear();
                }

                ((EventTarget)this.document).removeEventListener("DOMSubtreeModified", subtreeListener, false);
            }

            // Register with the changed document if any
            this.document = document;
            if (this.document != null) {
                // The same subtree listener is reused across documents and released when no
                // document is observed.
                if (subtreeListener == null) {
                    subtreeListener = new SubtreeChangeListener();
                }

                ((EventTarget)this.document).addEventListener("DOMSubtreeModified", subtreeListener, false);
            } else {
                subtreeListener = null;
            }
        }
    }

    /**
     * Observes the document of the current section list, if any.
     */
    final void refreshDocument() {
        setDocumentInternal(sectionList != null? sectionList.getDocument() : null);
    }

    /**
     * Returns the range descriptor for the ranges of this list.
     *
     * @return A {@link RangeLocation} instance.
     */
    public final RangeLocation getRangeDescriptor() {
        return rangeDescriptor;
    }

    // implementation of ListModel methods

    /**
     * Returns the number of ranges in this list.
     *
     * @return An <code>int</code>, <code>0</code> if the list is empty.
     * @see ListModel#getSize()
     */
    @Override
    public final int getSize() {
        return entries.size();
    }

    /**
     * Returns the object at the specified index.
     *
     * @param index The index of the object to return.
     * @return The <code>Range</code> at the specified index.
     */
    @Override
    public final Range getElementAt(int index) {
        return entries.get(index).range;
    }

    /**
     * Returns the range at the specified index within the list.
     *
     * @param index An index within the list.
     * @return A {@link Range} instance.
     * @throws IndexOutOfBoundsException if <code>index</code> is outside the
     *         list's range.
     * @see #getSize()
     */
    public final Range getRange(int index) {
        return entries.get(index).range;
    }

    /**
     * Inserts ranges for the section insertion indicated
     *
     * @param start
     *            Start of the range of indexes to insert ranges for
     * @param end
     *            End of range of entries to insert
     * @see SectionListChangeListener#intervalAdded(ListDataEvent)
     */
    final void insertRanges(int start, int end) {
        // Ascending order inserts each entry at its own index and pushes later ones back, so
        // entries stay aligned with the section list.
        for (int i = start; i <= end; ++i) {
            createEntry(i);
        }
        fireIntervalAdded(start, end);
    }

    /**
     * Removes ranges or the sections removed.
     * 
     * @param start
     *            Start of the range of entries to delete
     * @param end
     *            End of the range of entry indexes to delete
     * @see SectionListChangeListener#intervalRemoved(ListDataEvent)
     */
    final void removeRanges(int start, int end) {
        // Descending order keeps the lower indexes valid while entries are removed.
        for (int i = end; i >= start; --i) {
            removeEntry(i);
        }
        fireIntervalRemoved(start, end);
    }

    /**
     * Updates the ranges for the given range of entries.
     *
     * @param start
     *            Start of the index interval to update
     * @param end
     *            End of the index interval to update
     * @see SectionListChangeListener#contentsChanged(ListDataEvent)
     */
    final void updateRanges(int start, int end) {
        for (int i = start; i <= end; ++i) {
            // Removing and recreating at the same index makes the range and its node listeners
            // follow the section now at that index.
            removeEntry(i);
            createEntry(i);
        }
        fireContentsChanged(start, end);
    }

    private void createEntry(int index) {
        NodeRange section = sectionList.getSection(index);
                
        RangeEntry entry = new RangeEntry();
        entry.section = section;

        entry.range = computeRange(section);
        
        // Listeners go where the boundary depends on child nodes. For BEFORE and AFTER (1, 2) the
        // boundary is an offset in the parent; for FIRST and LAST (3, 4) it lies inside the node.
        Node startNode = selectNodeForLocation(rangeDescriptor.getStartLocation(), section.getStart());
        entry.startListener = new NodeChangeListener(startNode, section);
        addNodeListeners(startNode, entry.startListener);

        Node endNode = selectNodeForLocation(rangeDescriptor.getEndLocation(), section.getEnd());
        entry.endListener = new NodeChangeListener(endNode, section);
        addNodeListeners(endNode, entry.endListener);

        entries.add(index, entry);
    }
    
    private void removeEntry(int index) {
        RangeEntry entry = entries.remove(index);
        // The listeners are removed from the nodes createEntry registered them on.
        removeNodeListeners(entry.startListener.node, entry.startListener);
        removeNodeListeners(entry.endListener.node, entry.endListener);
    }

    private Range computeRange(NodeRange section) {
        return section.applyToRangeWith(new LazyRange(), rangeDescriptor);
    }

    private Node selectNodeForLocation(int location, Node startOrEndNode) {
        // locations 1 and 2 are watched on the parent, 3 and 4 on the node itself
        switch (location) {
        case 1:
        case 2:
            return startOrEndNode.getParentNode();
        case 3:
        case 4:
            return startOrEndNode;
        default:
            return null;
        }
    }

    private void addNodeListeners(Node node, EventListener listener) {
        ((EventTarget) node).addEventListener("DOMNodeInserted", listener, false);
        ((EventTarget) node).addEventListener("DOMNodeRemoved", listener, false);
    }

    private void removeNodeListeners(Node node, EventListener listener) {
        ((EventTarget) node).removeEventListener("DOMNodeInserted", listener, false);
        ((EventTarget) node).removeEventListener("DOMNodeRemoved", listener, false);
    }

    /**
     * Recomputes one contiguous span, from the lowest to the highest index of the dirty sections
     * still listed, including clean sections between them, and fires a single contents change.
     * Example: dirty sections at 2 and 5 recompute indexes 2 to 5. Sections no longer in the list
     * are skipped.
     */
    final void refreshDirtyRanges() {
        if (!dirtySections.isEmpty()) {
            int firstIndex = Integer.MAX_VALUE;
            int lastIndex = Integer.MIN_VALUE;
            for (Iterator i = dirtySections.iterator(); i.hasNext(); ) {
                NodeRange section = (NodeRange)i.next();
                int index = sectionList.indexOf(section);
                if (index != -1) {
                    if (index < firstIndex) {
                        firstIndex = index;
                    }
                    if (index > lastIndex) {
                        lastIndex = index;
                    }
                }
            }
            // Cleared before listeners are notified, so changes they cause start a fresh set.
            dirtySections.clear();
            if (lastIndex != Integer.MIN_VALUE) {
                for (int i = firstIndex; i <= lastIndex; ++i) {
                    RangeEntry entry = entries.get(i);
                    entry.range = computeRange(entry.section);
                }
                fireContentsChanged(firstIndex, lastIndex);
            }
        }
    }

    /**
     * Returns a <code>Range[]</code> copy of the content of this list.
     *
     * @return A <code>Range</code> array.
     */
    public final Range[] toRangeArray()
    {
        return (Range[]) toArray(new Range[getSize()]);
    }


    // ---------------------------------------------------------------------
    // internal classes

    static final class RangeEntry {
        /**
         * The listeners are kept so that removeEntry can unregister exactly these instances.
         */
        public NodeRange section;
        public Range range;
        public NodeChangeListener startListener;
        public NodeChangeListener endListener;
    }

    final class DocumentChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Follows the section list when it switches documents.
            refreshDocument();
        }
    }

    final class SectionListChangeListener implements ListDataListener {
        @Override
        public void intervalAdded(ListDataEvent e) {
            insertRanges(e.getIndex0(), e.getIndex1());
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            removeRanges(e.getIndex0(), e.getIndex1());
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            updateRanges(e.getIndex0(), e.getIndex1());
        }
    }

    final class NodeChangeListener implements EventListener {
        private final Node node;
        private final NodeRange section;

        public NodeChangeListener(Node node, NodeRange section) {
            this.node = node;
            this.section = section;
        }

        @Override
        public void handleEvent(Event event) {
            // Insertion and removal only mark the section. The range is recomputed on the next
            // DOMSubtreeModified, which follows the completed change, whereas DOMNodeRemoved fires
            // while the child is still in place.
            if (document != null && isMatchingChange((MutationEvent) event)) {
                // take note of dirty section
                dirtySections.add(section);
            }
        }

        private boolean isMatchingChange(MutationEvent mutation) {
            // DOMNodeInserted is fired on the nodes parent, so it matches when mutation.getRelatedNode() == node as well
            if (mutation.getRelatedNode() == node) {
                String type = mutation.getType();
                return type.equals("DOMNodeInserted") || type.equals("DOMNodeRemoved");
            } else {
                return false;
            }
        }
    }

    /**
     * Listener that is installed on the observed document.
     */
    final class SubtreeChangeListener implements EventListener {
        @Override
        public void handleEvent(Event mutation) {
            refreshDirtyRanges();
        }
    }
}
