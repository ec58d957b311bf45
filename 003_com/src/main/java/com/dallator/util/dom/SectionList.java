package com.dallator.util.dom;

import com.dallator.util.IndexSearchable;
import com.dallator.util.SystemUtils;
import com.dallator.util.swing.AbstractListModel;
import com.dallator.util.swing.ListElementChangeEvent;
import com.dallator.util.swing.ListModelList;
import com.dallator.util.swing.ListModelSortedSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SortedSet;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.ranges.Range;

/**
 * <p>An ordered list of sections within a document. A section is
 * defined by a pair of an <em>init</em> node and an <em>end</em> node.
 *
 * @see SectionRangeList
 */
public class SectionList extends AbstractListModel implements IndexSearchable
{

    /**
     * Document property.
     */
    public static final String DOCUMENT_PROPERTY = "document";

    /**
     * SectionConfig property.
     */
    public static final String SECTION_CONFIG_PROPERTY = "sectionConfig";

    /**
     * The document (possibly null).
     */
    private Document document;

    /**
     * Structure configuration (may be null).
     */
    SectionConfig sectionConfig;

    /**
     * Collection that filters the nodes of the tree to retain only init and end
     * nodes.
     */
    final ElementCollection elements;

    /**
     * Range iterator for ranges in the section list.
     */
    private final SectionTracker rangeIterator;

    /**
     * Sections (ranges between init and end nodes of the same id). Kept sorted
     * in document order.
     */
    final ArrayList<NodeRange> sections;

    /**
     * Entries keyed by user ID value. An entry may hold only a start node, only an end node or
     * only candidates, and then it has no section.
     */
    private final HashMap<String,SectionEntry> entriesByUid;

    /**
     * List view of this list, lazily created.
     */
    private List listView;

    /**
     * Sorted set view of this list, lazily created.
     */
    private SortedSet sortedView;

    /**
     * Attribute modification event listener to use in <code>init</code> and
     * <code>end</code> elements.
     */
    final AttrModifiedListener attrListener;

    /**
     * Size at or below which indexOfNode compares start nodes one by one instead of binary
     * searching.
     */
    private static final int LINEAR_SEARCH_THRESHOLD = 32;

    /**
     * Creates a new <code>SectionList</code>.
     */
    public SectionList()
    {
        this.elements = new ElementCollection();
        this.rangeIterator = new SectionTracker(this);
        this.entriesByUid = new HashMap<String,SectionEntry>();
        this.attrListener = new AttrModifiedListener();
        this.sections = new ArrayList<NodeRange>();
        // Every node the filtered collection reports passes through this listener, which keeps
        // entriesByUid and sections in step with the document.
        elements.addListDataListener(new ElementListListener());
    }

    /**
     * Changes the document watched by this list.
     *
     * @param document <code>Document</code> instance, or <code>null</code>.
     */
    public final void setDocument(Document document)
    {
        // Equal documents are ignored, so no property change is fired for them.
        if (!SystemUtils.areEqual(document, this.document))
        {
            Document oldDocument = this.document;
            // The field is set before the property change fires, so listeners that read
            // getDocument, such as SectionRangeList, see the new document.
            this.document = document;
            elements.setRoot(document);
            firePropertyChange(DOCUMENT_PROPERTY, oldDocument, document);
        }
    }

    /**
     * Returns the document watched by this document list.
     *
     * @return A <code>Document</code> instance, or <code>null</code>.
     */
    public final Document getDocument()
    {
        return document;
    }

    /**
     * Changes the structure configuration.
     *
     * @param sectionConfig The new section structure configuration (may be
     *        <code>null</code>).
     */
    public void setSectionConfig(SectionConfig sectionConfig)
    {
        if (!SystemUtils.areEqual(sectionConfig, this.sectionConfig))
        {
            SectionConfig oldConfig = this.sectionConfig;
            this.sectionConfig = sectionConfig;
            // The element filter comes from the config's uid filter; with no config none is set.
            elements.setElementFilter(this.sectionConfig != null ? this.sectionConfig.getUidFilter() : null);
            firePropertyChange(SECTION_CONFIG_PROPERTY, oldConfig, sectionConfig);
        }
    }

    /**
     * Returns the current section structure configuration.
     *
     * @return A <code>SectionConfig</code> instance, or <code>null</code>.
     */
    public SectionConfig getSectionConfig()
    {
        return sectionConfig;
    }


    // implementation of ListModel methods ---------------------------------

    /**
     * Returns the number of sections in this list.
     *
     * @return An <code>int</code>, <code>0</code> if the list is empty.
     * @see ListModel#getSize()
     */
    @Override
    public final int getSize()
    {
        return sections.size();
    }

    /**
     * Tells wether there are sections in this list, or not.
     *
     * @return <code>true</code> if there are no sections in this list, or
     *         <code>false</code> otherwise.
     * @see #hasContent()
     * @see #getSize()
     */
    public final boolean isEmpty()
    {
        return sections.isEmpty();
    }

    /**
     * Tells wether there are sections in this list, or not.
     *
     * @return <code>true</code> if there are any sections in this list, or
     *         <code>false</code> otherwise.
     * @see #isEmpty()
     * @see #getSize()
     */
    public final boolean hasContent()
    {
        return !sections.isEmpty();
    }

    /**
     * Returns the object at the specified index.
     *
     * @param index The index of the object to return.
     * @return The <code>Object</code> at the specified index.
     */
    @Override
    public final Object getElementAt(int index)
    {
        return getSection(index);
    }


    // ---------------------------------------------------------------------

    /**
     * <p>Returns the section at the specified index within the list.
     *
     * @param index An index within the list.
     * @return A {@link NodeRange} instance, or <code>null</code> if
     *         <code>index</code> is outside the list's range.
     */
    public final NodeRange getSection(int index)
    {
        if ((index >= 0) && (index < sections.size()))
        {
            return sections.get(index);
        }
        else
        {
            return null;
        }
    }

    /**
     * <p>Returns the section following (if <code>isPrevious</code> is
     * <code>false</code>) or preceding (if <code>isPrevious</code> is
     * <code>true</code>) the one at the specified index, wrapping around at
     * the ends of the list.
     *
     * @param start The index of the section of which to return the previous
     *        or the next one.
     * @param isPrevious <code>false</code> to return the section following the
     *        specified one, <code>true</code> to return the previous.
     * @return A {@link NodeRange} instance, or <code>null</code> if
     *         <code>start</code> is outside the list's range.
     */
    public final NodeRange getSection(int start, boolean isPrevious)
    {
        // Wraps at both ends. With 3 sections, start 2 going forward returns index 0, and start 0
        // going back returns index 2. With a single section, that section itself is returned.
        if (start >= 0)
        {
            int size = sections.size();
            if (start < size)
            {
                if (isPrevious)
                {
                    if (start > 0)
                    {
                        return sections.get(start - 1);
                    }
                    else
                    {
                        return sections.get(size - 1);
                    }
                }
                else
                {
                    if (++start < size)
                    {
                        return sections.get(start);
                    }
                    else
                    {
                        return sections.get(0);
                    }
                }
            }
        }
        return null;
    }


    // implementation of ListModel methods

    /**
     * Returns the index of the specified section in the list.
     *
     * @param section An element (<code>NodeRange</code> instance) to search for.
     * @return The position of the first occurrence of <code>section</code>, or
     *         <code>-1</code> if not found.
     * @see #getSection(int)
     */
    @Override
    public final int indexOf(Object section)
    {
        if (section == null)
        {
            throw new NullPointerException();
        }
        return indexOf((NodeRange)section);
    }

    /**
     * Returns the same value as {@link #indexOf(Object)}.
     *
     * @param section An element (<code>NodeRange</code> instance) to search for.
     * @return The position of the first occurrence of <code>section</code>, or
     *         <code>-1</code> if not found.
     * @see #indexOf(Object)
     */
    @Override
    public final int lastIndexOf(Object section)
    {
        if (section == null)
        {
            throw new NullPointerException();
        }
        // Sections are located by their start node, so this always gives the same index as
        // indexOf.
        return indexOf((NodeRange)section);
    }

    /**
     * Returns the index of the specified section in the list.
     *
     * @param section An element (<code>NodeRange</code> instance) to search for.
     * @return The position of the first occurrence of <code>section</code>, or
     *         <code>-1</code> if not found.
     * @see #getSection(int)
     * @see #indexOf(Object)
     */
    public final int indexOf(NodeRange section)
    {
        if (section != null)
        {
            // Sections are located by their start node, so a match is accepted only if its end
            // node is the same object too.
            int index = indexOfNode(section.getStart());
            if (index >= 0)
            {
                // The section found by its start node must also have the same
                // end node.
                if (sections.get(index).getEnd() == section.getEnd())
                    return index;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the element of the list having the specified
     * node as start point.
     *
     * @param node The node to search for as start point.
     * @return The index of the element with the specified start node, or
     *         <code>-1</code> if none is found.
     * @see #indexOf(NodeRange)
     * @see #binarySearchNode(Node,int)
     */
    private int indexOfNode(Node node)
    {
        int size = sections.size();
        // Lists of up to 32 sections are scanned by identity. Larger lists use the binary search,
        // whose result can be an insertion point and is therefore confirmed by an identity check.
        if (size <= LINEAR_SEARCH_THRESHOLD)
        {
            for (int i = 0; i < size; ++i)
            {
                if (node == sections.get(i).getStart())
                    return i;
            }
            return -1;
        }
        else
        {
            int index = binarySearchNode(node, 0);
            if (index >= 0 && index < size && node == sections.get(index).getStart())
                return index;
            else
                return -1;
        }
    }

    /**
     * Tells wether the element list contains the specified section.
     *
     * @param section The section to search for.
     * @return <code>true</code> iff the specified element is present in the
     *         list.
     */
    public final boolean contains(Object section)
    {
        if (section == null)
        {
            throw new NullPointerException();
        }
        return contains((NodeRange)section);
    }

    /**
     * Tells wether the element list contains the specified section.
     *
     * @param section The section to search for.
     * @return <code>true</code> iff the specified element is present in the
     *         list.
     */
    public final boolean contains(NodeRange section)
    {
        return indexOf(section) != -1;
    }

    /**
     * Created on first use; the same instance is returned afterwards.
     */
    public final List toList()
    {
        if (listView == null)
        {
            listView = new ListModelList(this, this);
        }
        return listView;
    }

    /**
     * Created once like toList, ordered by NodeRange.startOrder.
     */
    public final SortedSet toSortedSet()
    {
        if (sortedView == null)
        {
            sortedView = new ListModelSortedSet(this, this, NodeRange.startOrder);
        }
        return sortedView;
    }

    /**
     * Searches the position at which a section starting at the given node
     * is, or would be inserted, in document order.
     *
     * @return The index, or <code>-1</code> if the node cannot be ordered.
     */
    private int binarySearchNode(Node node, int nodeOffset)
    {
        if (node != null)
        {
            int low = 0;
            int high = sections.size() - 1;

            while (low <= high)
            {
                // Each section's start is compared at offset 0. When no start matches, low ends at
                // the insertion point. Example: with starts ordered A, C, E and node D, low ends
                // at 2.
                int mid = (low + high) / 2;
                short compared = DomPosition.compare(node, nodeOffset,
                        sections.get(mid).getStart(), 0);
                if (compared < 0)
                {
                    // special result code: the positions cannot be ordered
                    if (compared == -32768)
                        return -1;
                    else
                        high = mid - 1;
                }
                else if (compared > 0)
                {
                    low = mid + 1;
                }
                else
                {
                    return mid;
                }
            }
            return low;
        }
        return -1;
    }

    /**
     * Returns the next or the previous section with respect to the
     * specified one.
     *
     * @param section A section in the list.
     * @param isPrevious <code>false</code> to return the section following the
     *        specified one, <code>true</code> to return the previous.
     * @return A {@link NodeRange} instance, or <code>null</code> if
     *         <code>section</code> is not part of the list.
     */
    public final NodeRange getSection(NodeRange section, boolean isPrevious)
    {
        return getSection(indexOf(section), isPrevious);
    }


    // -------------------------------------------------------------------

    public final boolean iterate(Range range, MarkMatcher matcher, boolean backward,
            RangeLocation descriptor, BoundaryRelation rangeRelation)
    {
        // Without a matcher or a boundary relation nothing is searched and false is returned.
        if (matcher != null && rangeRelation != null)
        {
            return rangeIterator.findInRange(range, matcher, backward, descriptor, rangeRelation);
        }
        else
        {
            return false;
        }
    }

    public final boolean iterate(Range[] ranges, MarkMatcher matcher, boolean backward,
            RangeLocation descriptor, BoundaryRelation rangeRelation)
    {
        if (ranges != null && matcher != null && rangeRelation != null)
        {
            // Backward searches visit the ranges from last to first, and each range is itself
            // searched backward. The first range with a match ends the loop. For 3 ranges searched
            // backward, i runs 2, 1, 0.
            for (int i = backward? ranges.length - 1 : 0, end = backward? -1 : ranges.length,
                            dir = backward? -1 : 1; i != end; i += dir)
            {
                if (rangeIterator.findInRange(ranges[i], matcher, backward, descriptor, rangeRelation))
                    return true;
            }
        }
        return false;
    }

    public boolean iterate(Range range, NodeMatcher elementMatcher, boolean backward)
    {
        return elements.iterate(range, elementMatcher, backward);
    }

    public boolean iterate(Range[] ranges, NodeMatcher elementMatcher, boolean backward)
    {
        return elements.iterate(ranges, elementMatcher, backward);
    }

    // -------------------------------------------------------------

    /**
     * Returns the section with the specified user ID.
     *
     * @param uid A user ID value.
     * @return A {@link NodeRange} instance iff it belongs to this list.
     */
    public final NodeRange getSection(String uid)
    {
        if (uid != null)
        {
            SectionEntry entry = entriesByUid.get(uid);
            if (entry != null)
            {
                return entry.section;
            }
        }
        return null;
    }

    /**
     * Tells wether a user ID is already used in an existing section.
     *
     * @param uid A user ID value.
     * @return <code>true</code> iff the user ID is already used.
     */
    public final boolean isUIDInUse(String uid)
    {
        return uid != null && entriesByUid.containsKey(uid);
    }

    /**
     * Tells wether a user ID is <em>not</em> already used in an existing
     * section.
     *
     * @param uid A user ID value.
     * @return <code>true</code> iff the user ID is available.
     */
    public final boolean isUIDAvailable(String uid)
    {
        return uid != null && !entriesByUid.containsKey(uid);
    }

    /**
     * Returns the section this node belongs to.
     *
     * @param node A <code>Node</code> instance.
     * @return A <code>NodeRange</code> instance, or <code>null</code>.
     */
    public final NodeRange getSection(Node node)
    {
        // Only a node that is the current start or end of the section registered under its ID
        // yields that section; candidate nodes yield null. Requires a section config.
        if (sectionConfig.isStartOrEndNode(node))
        {
            NodeRange section = getSection(sectionConfig.getUidValueOf(node));
            if (section != null && (node == section.getStart() || node == section.getEnd()))
            {
                return section;
            }
        }
        return null;
    }


    // ------------------------------------------------------------------------------------------

    /**
     * Registers the given start or end node under its user ID; a section is
     * inserted once both its start and end node are known.
     *
     * @param node The node to register.
     * @param uid The user ID (as a text value).
     */
    final void registerNode(Node node, String uid)
    {
        // Nodes with a null or empty user ID never take part in a section. A section is inserted
        // only when the second of its two nodes arrives. A start or end node arriving while that
        // slot is taken is queued as a candidate and does not replace the current one. Requires a
        // section config.
        if (uid != null && uid.length() > 0)
        {
            if (sectionConfig.isStartNode(node))
            {
                SectionEntry entry = entriesByUid.get(uid);
                if (entry == null)
                {
                    entry = new SectionEntry();
                    entriesByUid.put(uid, entry);
                }

                if (entry.startNode == null)
                {
                    entry.startNode = node;
                    if (entry.endNode != null)
                    {
                        entry.section = new NodeRange(entry.startNode, entry.endNode);
                        insertSection(entry.section);
                    }
                }
                else
                {
                    // Stores the surplus start node in startCandidates, from which
                    // pollStartCandidate later promotes it.
                    entry.addEndCandidate(node);
                }
            }
            else if (sectionConfig.isEndNode(node))
            {
                SectionEntry entry = entriesByUid.get(uid);
                if (entry == null)
                {
                    entry = new SectionEntry();
                    entriesByUid.put(uid, entry);
                }

                if (entry.endNode == null)
                {
                    entry.endNode = node;
                    if (entry.startNode != null)
                    {
                        entry.section = new NodeRange(entry.startNode, entry.endNode);
                        insertSection(entry.section);
                    }
                }
                else
                {
                    // Stores the surplus end node in endCandidates, from which pollEndCandidate
                    // later promotes it.
                    entry.addStartCandidate(node);
                }
            }
        }
    }

    /**
     * Removes the given node from the section list.
     *
     * @param node The node to remove.
     * @param uid The user ID (as a text value). If <code>null</code> or empty,
     *        nothing is done.
     */
    final void unregisterNode(Node node, String uid)
    {
        // When the current start or end node leaves, the oldest candidate of the same kind takes
        // its place. The old section is removed before the new one is inserted, so listeners see a
        // removal followed by an addition, and the new section lands at its sorted position.
        if (uid != null && uid.length() > 0)
        {
            SectionEntry entry = entriesByUid.get(uid);

            if (node == entry.startNode)
            {
                entry.startNode = null;
                Node candidateNode = entry.pollStartCandidate();
                if (candidateNode != null)
                {
                    if (entry.endNode != null)
                    {
                        entry.section = null;
                        // The section is looked up by its old start node, which is still at its
                        // index, because entry.startNode was already cleared.
                        removeSection(node);

                        entry.startNode = candidateNode;
                        entry.section = new NodeRange(entry.startNode, entry.endNode);
                        insertSection(entry.section);
                    }
                    else
                    {
                        entry.startNode = candidateNode;
                    }
                }
                else
                {
                    if (entry.endNode != null)
                    {
                        entry.section = null;
                        removeSection(node);
                    }
                    else
                    {
                        // No end node and no candidate are left, so the entry is dropped and the
                        // ID becomes available again.
                        entriesByUid.remove(uid);
                    }
                }
            }
            else if (node == entry.endNode)
            {
                entry.endNode = null;
                Node candidateNode = entry.pollEndCandidate();
                if (candidateNode != null)
                {
                    if (entry.startNode != null)
                    {
                        entry.section = null;
                        // The start node is unchanged here, so it still finds the section being
                        // replaced.
                        removeSection(entry.startNode);

                        entry.endNode = candidateNode;
                        entry.section = new NodeRange(entry.startNode, entry.endNode);
                        insertSection(entry.section);
                    }
                    else
                    {
                        entry.endNode = candidateNode;
                    }
                }
                else
                {
                    if (entry.startNode != null)
                    {
                        entry.section = null;
                        removeSection(entry.startNode);
                    }
                    else
                    {
                        entriesByUid.remove(uid);
                    }
                }
            }
            else
            {
                // Losing a candidate changes no section. The entry goes only once nothing at all
                // is left in it.
                entry.removeCandidate(node);

                if (entry.isEmpty2())
                {
                    entriesByUid.remove(uid);
                }
            }
        }
    }

    /**
     * Inserts the given section into the section list and fires a list data
     * event.
     *
     * @param section The section to insert.
     */
    private void insertSection(NodeRange section)
    {
        // The insertion point keeps sections sorted by start node in document order, which the
        // binary search in indexOfNode relies on.
        int index = binarySearchNode(section.getStart(), 0);
        sections.add(index, section);
        rangeIterator.markBefore(section);
        fireIntervalAdded(new ListElementChangeEvent(this, ListDataEvent.INTERVAL_ADDED, index));
    }

    /**
     * Removes the section starting at the given node from the section
     * list and fires a list data event.
     *
     * @param startNode The start node of the section to remove.
     */
    private void removeSection(Node startNode)
    {
        // Requires a section starting at startNode to be in the list.
        int index = indexOfNode(startNode);
        NodeRange section = sections.remove(index);
        rangeIterator.markAfter(section);
        fireIntervalRemoved(new ListElementChangeEvent(this, ListDataEvent.INTERVAL_REMOVED, index, section));
    }

    // -------------------------------------------------------------------------
    // event propagation ----------------------------------------------

    final void fireSectionChanged(NodeRange section)
    {
        int index = indexOf(section);
        fireContentsChanged(new ListElementChangeEvent(this, ListDataEvent.CONTENTS_CHANGED,
                            index, section));
    }


    // ---------------------------------------------------------------------
    // internal classes

    /**
     * Keeps the registered nodes in sync with the filtered element collection.
     */
    final class ElementListListener implements ListDataListener
    {
        ElementListListener()
        {
        }

        @Override
        public void intervalAdded(ListDataEvent event)
        {
            ListElementChangeEvent e = (ListElementChangeEvent)event;
            for (int i = e.getIndex0(), end = e.getIndex1(); i <= end; ++i)
            {
                attachNode(elements.item(i));
            }
        }

        @Override
        public void contentsChanged(ListDataEvent event)
        {
            ListElementChangeEvent e = (ListElementChangeEvent)event;
            int start = e.getIndex0();
            int end = e.getIndex1();
            // The old nodes have left the collection, so they are read from the event. All of them
            // are detached, from last to first, before any current item is attached, so entries
            // are emptied before they are refilled.
            for (int i = end; i >= start; --i)
            {
                detachNode((Node)e.getValueAt(i));
            }
            for (int i = start; i <= end; ++i)
            {
                attachNode(elements.item(i));
            }
        }

        @Override
        public void intervalRemoved(ListDataEvent event)
        {
            ListElementChangeEvent e = (ListElementChangeEvent)event;
            // Removed nodes are taken from the event, because they are no longer in the
            // collection. They are detached from last to first.
            for (int start = e.getIndex0(), i = e.getIndex1(); i >= start; --i)
            {
                detachNode((Node)e.getValueAt(i));
            }
        }

        /**
         * The DOMAttrModified listener lets a later change of the node's user ID re-register it.
         * Requires a section config.
         */
        private void attachNode(Node node)
        {
            ((EventTarget)node).addEventListener("DOMAttrModified", attrListener, false);
            registerNode(node, sectionConfig.getUidValueOf(node));
        }

        private void detachNode(Node node)
        {
            ((EventTarget)node).removeEventListener("DOMAttrModified", attrListener, false);
            unregisterNode(node, sectionConfig.getUidValueOf(node));
        }
    }

    final class AttrModifiedListener implements EventListener
    {

        AttrModifiedListener()
        {
        }

        /**
         * This method is called whenever an event occurs of the type for which
         * the <code>EventListener</code> interface was registered.
         *
         * @param event The <code>Event</code> contains contextual information
         *        about the event. It also contains a <code>stopPropagation</code>
         *        flag which can be used to prevent further propagation of the
         *        event.
         */
        @Override
        public void handleEvent(Event event)
        {
            try
            {
                // Only events targeted at the node itself count. Attribute changes on descendants
                // also reach this listener while bubbling, and they are ignored here.
                if (event.getEventPhase() == Event.AT_TARGET)
                {
                    Node node = (Node)event.getTarget();
                    if (sectionConfig.isStartOrEndNode(node))
                    {
                        MutationEvent mutation = (MutationEvent)event;
                        Attr attribute = (Attr)mutation.getRelatedNode();
                        if (sectionConfig.isUidAttr(attribute))
                        {
                            switch (mutation.getAttrChange())
                            {

                            case MutationEvent.ADDITION:
                                registerNode((Node)mutation.getTarget(),
                                        attribute.getValue());
                                break;

                            // The node is unregistered under its previous ID before it is
                            // registered under the new one, because entries are keyed by ID.
                            case MutationEvent.MODIFICATION:
                                Node targetnode = (Node)mutation.getTarget();
                                unregisterNode(targetnode, mutation.getPrevValue());
                                registerNode(targetnode, mutation.getNewValue());
                                break;

                            case MutationEvent.REMOVAL:
                                // On removal the removed attribute still holds the value the node
                                // was registered under.
                                unregisterNode((Node)mutation.getTarget(),
                                        attribute.getValue());
                                break;
                            }
                        }
                        else
                        {
                            // A change to any other attribute of a start or end node is reported
                            // as a contents change of its section.
                            NodeRange section = getSection(node);
                            if (section != null)
                            {
                                fireSectionChanged(section);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Exceptions are printed and swallowed, so none escapes into DOM event dispatch.
                e.printStackTrace();
            }
        }
    }

    /**
     * Bookkeeping for one user ID. startNode and endNode are the pair that currently forms the
     * section. Further nodes with the same ID wait as candidates in insertion order. section is
     * non-null only while both ends are set.
     */
    static final class SectionEntry
    {

        public Node startNode;
        private LinkedHashSet<Node> startCandidates;

        public Node endNode;
        private LinkedHashSet<Node> endCandidates;

        public NodeRange section;

        SectionEntry()
        {
        }

        /**
         * Stores the node in startCandidates. registerNode calls this for a surplus start node.
         */
        public void addEndCandidate(Node endNode)
        {
            if (startCandidates == null)
            {
                startCandidates = new LinkedHashSet<Node>();
            }
            startCandidates.add(endNode);
        }

        /**
         * Stores the node in endCandidates. registerNode calls this for a surplus end node.
         */
        public void addStartCandidate(Node startNode)
        {
            if (endCandidates == null)
            {
                endCandidates = new LinkedHashSet<Node>();
            }
            endCandidates.add(startNode);
        }

        /**
         * Removes and returns the oldest start candidate, or null if there is none. LinkedHashSet
         * keeps insertion order.
         */
        public Node pollStartCandidate()
        {
            if (startCandidates != null && !startCandidates.isEmpty())
            {
                for (Iterator<Node> i = startCandidates.iterator(); i.hasNext();)
                {
                    Node node = i.next();
                    i.remove();
                    return node;
                }
            }
            return null;
        }

        public Node pollEndCandidate()
        {
            if (endCandidates != null && !endCandidates.isEmpty())
            {
                for (Iterator<Node> i = endCandidates.iterator(); i.hasNext();)
                {
                    Node node = i.next();
                    i.remove();
                    return node;
                }
            }
            return null;
        }

        /**
         * Tries the start candidates first, then the end candidates.
         */
        public boolean removeCandidate(Node node)
        {
            if (startCandidates != null && startCandidates.remove(node))
            {
                return true;
            }
            else
            {
                return endCandidates != null && endCandidates.remove(node);
            }
        }

        /**
         * True when the entry holds no node at all, so it can be dropped from entriesByUid.
         */
        public boolean isEmpty2()
        {
            return startNode == null && endNode == null
                    && (startCandidates == null || startCandidates.isEmpty())
                    && (endCandidates == null || endCandidates.isEmpty());
        }
    }

}
