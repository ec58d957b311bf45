package com.dallator.util.dom;

import com.dallator.util.IndexLookup;
import com.dallator.util.ObjectUtils;
import com.dallator.util.swing.AbstractListModel;
import com.dallator.util.swing.ListDataValueEvent;
import com.dallator.util.swing.ListModelList;
import com.dallator.util.swing.SortedListModelSet;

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
* An in-memory list of sections in a document.<br><br>
*
* <h3>Section Configuration:</h3>
*
* The section list is configured by setting a {@link SectionConfig}
* object on the list. This object characterizes its sections
* by the nodes representing the section's start and end:
* <ul>
* <li>Start and end nodes.</li>
* <li>The attribute containing the uid which relates
*    the two section nodes. This uid may be used to retrieve the
*    section from the section list.</li>
* </ul><br><br>
*
* <h3>Uid Values:</h3>
*
* A section is formed by the first start node and the first end node
* registered with the same uid. Further nodes with that uid are kept
* pending and take over when one of the section's nodes goes away.
* The sections are kept in document order of their start nodes.
*/
public class SectionList extends AbstractListModel implements IndexLookup {
	public static final String DOCUMENT_PROPERTY = "document";
	public static final String SECTION_CONFIG_PROPERTY = "sectionConfig";

	/**
	* The document whose sections are tracked.
	*/
	private Document document;

	/**
	* Describing start- and end-elements.
	*/
	SectionConfig sectionConfig;

	/**
	* List of all section nodes in the document.
	*/
	final ElementCollection elements = new ElementCollection();

	/**
	* Map uids to sections
	*/
	private final HashMap<String, SectionEntry> sectionsByUid = new HashMap<String, SectionEntry>();

	/**
	* Listens for attribute changes on section nodes.
	*/
	final AttrChangeListener attrChangeListener = new AttrChangeListener();

	private final ArrayList<Section> sections = new ArrayList<Section>();

	private List listView;
	private SortedSet sortedView;

	public SectionList() {
		elements.addListDataListener(new ElementChangeListener());
	}

	/**
	* Sets the document whose sections this list tracks and fires
	* a property change event for {@link #DOCUMENT_PROPERTY}.
	*/
	public final void setDocument(Document document) {
		if (!ObjectUtils.isEqual(document, this.document)) {
			Document oldDocument = this.document;

			this.document = document;

			elements.setRoot(document);

			firePropertyChange(DOCUMENT_PROPERTY, oldDocument, document);
		}
	}

	/**
	* Returns the current document observed by this list or <code>null</code> if no document
	* is tracked.
	*/
	public final Document getDocument() {
		return document;
	}

	/**
	* Sets the section configuration which describes the section nodes
	* and their uid attribute.
	*/
	public void setSectionConfig(SectionConfig sectionConfig) {
		if (!ObjectUtils.isEqual(sectionConfig, this.sectionConfig)) {
			SectionConfig oldConfig = this.sectionConfig;

			this.sectionConfig = sectionConfig;

			elements.setElementFilter(this.sectionConfig != null ? this.sectionConfig.getBothFilter() : null);

			firePropertyChange(SECTION_CONFIG_PROPERTY, oldConfig, sectionConfig);
		}
	}

	/**
	* Returns the section configuration which describes the section nodes
	* and their uid attribute.
	*/
	public SectionConfig getSectionConfig() {
		return sectionConfig;
	}

	public final int getSize() {
		return sections.size();
	}

	public final boolean isEmpty() {
		return sections.isEmpty();
	}

	public final boolean hasContent() {
		return !sections.isEmpty();
	}

	public final Object getElementAt(int index) {
		return getSection(index);
	}

	public final Section getSection(int index) {
		if ((index < 0) || (index >= sections.size())) {
			return null;
		} else {
			return sections.get(index);
		}
	}

	public final Section getSection(int referenceIndex, boolean previous) {
		if ((referenceIndex >= 0) && (referenceIndex < sections.size())) {
			return getSection(referenceIndex, previous, sections.size());
		} else {
			return null;
		}
	}

	/**
	 * Wraps around: before index 0 comes the last section, and after the last comes the first. The
	 * caller has already checked that referenceIndex is in range.
	 */
	private Section getSection(int referenceIndex, boolean previous, int size) {
		if (previous) {
			if (referenceIndex > 0) {
				return sections.get(referenceIndex - 1);
			} else {
				return sections.get(size - 1);
			}
		} else {
			if (++referenceIndex < size) {
				return sections.get(referenceIndex);
			} else {
				return sections.get(0);
			}
		}
	}

	public final int indexOf(Object o) {
		if (o == null)
			throw new NullPointerException();

		return indexOf((Section) o);
	}

	/**
	 * Sections are unique by start node, so the last index is the same as the first.
	 */
	public final int lastIndexOf(Object o) {
		if (o == null)
			throw new NullPointerException();

		return indexOf((Section) o);
	}

	/**
	* Returns the index of the passed section in this list or -1.
	*/
	public final int indexOf(Section section) {
		if (section != null) {
			int index = indexOfNode(section.getStartNode());

			// The start node alone is not enough: the section at that index must also have the
			// same end node, otherwise the passed section counts as absent.
			if ((index >= 0) && (sections.get(index).getEndNode() == section.getEndNode())) {
				return index;
			}
		}

		return -1;
	}
	
	/**
	 * Looks up a section by its start node only; the caller checks the end node if it matters.
	 */
	private int indexOfNode(Node node) {
		final int size = sections.size();
		
		// Up to 32 sections a linear scan is used; beyond that a binary search by document
		// position, which relies on the list being in start-node order.
		if (size <= 32) {
			// Linear search for few sections
			for (int i=0; i<size; ++i) {
				if (node == sections.get(i).getStartNode()) {
					return i;
				}
			}
			
			return -1;
		} else {
			int index = findInsertIndex(node, 0);

			if ((index >= 0) && (index < size) && (node == sections.get(index).getStartNode())) {
				return index;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Binary search over the sections by the document position of their start nodes. Returns the
	 * index of a section starting at node, otherwise the index where such a section would be
	 * inserted (0 to size), or -1 when node is null or not comparable with a start node.
	 */
	private int findInsertIndex(Node node, int offset) {
		if (node != null) {
			int lo = 0;
			int hi = sections.size() - 1;

			while (lo <= hi) {
				// Key is in a[lo..hi] or not present.
				int mid = (lo + hi) / 2;
				final Section midSection = sections.get(mid);

				final short c = BoundaryPoint.before(node, offset, midSection.getStartNode(), /* Start */ 0);

				if (c < 0) {
					// The value -32768 from BoundaryPoint.before is handled here as the "unrelated
					// nodes" result, so the search gives up instead of choosing a side.
					if (c == -32768) {
						// Unrelated nodes detected.
						return -1;
					} else {
						hi = mid - 1; // Continue search in lower sub-range
					}
				} else if (c > 0) {
					// node>offset > midSection start
					lo = mid + 1; // Continue search in upper sub-range.
				} else {
					// node == midSection start
					return mid; // Match: Return node-index itself
				}
			}

			// Didn't find 'node', return insertion index.
			return lo;
		}

		return -1;
	}

	public final Section getSection(Section section, boolean previous) {
		return getSection(indexOf(section), previous);
	}

	public final boolean contains(Object o) {
		if (o == null)
			throw new NullPointerException();

		return contains((Section) o);
	}

	/**
	* Returns <code>true</code> iff this list contains the section instance passed.
	*/
	public final boolean contains(Section section) {
		return (indexOf(section) != -1);
	}

	/**
	* Returns a view of this list as a java.util.List; the view is created
	* once and reused.
	*/
	public final List toList() {
		if (listView == null) {
			listView = new ListModelList(this, this);
		}

		return listView;
	}

	/**
	* Returns a view of this list as a java.util.SortedSet; the view is created
	* once and reused.
	*/
	public final SortedSet toSortedSet() {
		if (sortedView == null) {
			sortedView = new SortedListModelSet(this, this, Section.COMPARATOR);
		}

		return sortedView;
	}

	/**
	* Passes the sections matched by <code>types</code> for the range to the acceptor.
	*
	* Parameter: range - The range to get the sections for.
	* Parameter: acceptor - An acceptor which is called for each section found.
	* Parameter: backwards - When <code>true</code> the sections are visited in reverse order.
	*
	* Returns: true - If the acceptor returned <code>true</code> and terminated the iteration.
	* Returns: false - If either no section was iterated or the acceptor never returned <code>true</code>.
	*/
	public final boolean iterate(Range range, NodeAcceptor acceptor, boolean backwards,
			DomFlags flags, DomNodeTypes types) {
		if ((range != null) && (acceptor != null) && (types != null)) {
			int size = sections.size();

			if (size > 0) {
				int start;
				int end;
				int delta;

				if (backwards) {
					start = size - 1;
					end = -1;
					delta = -1;
				} else {
					start = 0;
					end = size;
					delta = 1;
				}

				for (int i = start; i != end; i += delta) {
					Section section = sections.get(i);

					if (types.matches(section, flags, range) &&
							acceptor.accept(section)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	* Iterates over the sections for each of the ranges passed, in reverse order
	* of the ranges when <code>backwards</code> is <code>true</code>.
	*
	* Returns: true - If the acceptor returned <code>true</code> and terminated the iteration.
	*/
	public final boolean iterate(Range[] ranges, NodeAcceptor acceptor, boolean backwards,
			DomFlags flags, DomNodeTypes types) {
		if (ranges != null) {
			int start;
			int end;
			int delta;

			if (backwards) {
				start = ranges.length - 1;
				end = -1;
				delta = -1;
			} else {
				start = 0;
				end = ranges.length;
				delta = 1;
			}

			for (int range = start; range != end; range += delta) {
				if (iterate(ranges[range], acceptor, backwards, flags, types)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	* Passes the tracked section nodes contained in the range to the acceptor.
	*
	* Parameter: range - The range to match against tracked nodes.
	* Parameter: acceptor - An acceptor which is called for each node contained in the range.
	* Parameter: backwards - When <code>true</code> the nodes are visited in reverse order.
	*
	* Returns: true - If the acceptor returned <code>true</code> and terminated the iteration.
	*/
	public boolean iterate(Range range, NodeMatcher acceptor, boolean backwards) {
		return elements.iterate(range, acceptor, backwards);
	}

	/**
	* Passes the tracked section nodes contained in the ranges to the acceptor.
	*
	* Parameter: ranges - The array of ranges to match against tracked nodes.
	* Parameter: acceptor - An acceptor which is called for each node contained in the ranges.
	* Parameter: backwards - When <code>true</code> the nodes are visited in reverse order.
	*
	* Returns: true - If the acceptor returned <code>true</code> and terminated the iteration.
	*/
	public boolean iterate(Range[] ranges, NodeMatcher acceptor, boolean backwards) {
		return elements.iterate(ranges, acceptor, backwards);
	}

	/**
	* Returns the section with the given uid or <code>null</code> if no section is found.
	*
	* Parameter: sectionUid - The uid of the section or <code>null</code>.
	*/
	public final Section getSection(String sectionUid) {
		if (sectionUid != null) {
			SectionEntry entry = sectionsByUid.get(sectionUid);

			if (entry != null) {
				return entry.section;
			}
		}

		return null;
	}

	/**
	* Identifies whether the uid passed is used by a node in this list.
	*
	* Parameter: uid - The uid to test.
	* Return boolean - <code>true</code> iff the uid is in use.
	*/
	public final boolean isUIDInUse(String uid) {
		return (uid != null) && (sectionsByUid.containsKey(uid));
	}

	/**
	* Identifies whether the uid passed is still free for a new section.
	*
	* Parameter: uid - The uid to test.
	* Return boolean - <code>true</code> iff this uid is available.
	*/
	public final boolean isUIDAvailable(String uid) {
		return (uid != null) && (!sectionsByUid.containsKey(uid));
	}

	/**
	* Returns the section whose start or end node is the node passed.
	*
	* Parameter: node - The node to get the section for.
	* Return Section - The section or <code>null</code>.
	*/
	public final Section getSection(Node node) {
		// Throws if no section config is set. A node only maps to a section if it is that
		// section's current start or end node; pending nodes with the same uid give null.
		if (sectionConfig.isSectionNode(node)) {
			Section section = getSection(sectionConfig.getUid(node));

			if ((section != null) && ((node == section.getStartNode()) || (node == section.getEndNode()))) {
				return section;
			}
		}

		return null;
	}

	/**
	 * Called for each section node that is attached or given a uid. The first start node and first
	 * end node registered for a uid form the section; any later ones are queued in arrival order.
	 * Null or empty uids are ignored.
	 */
	final void registerNode(Node node, String uid) {
		if ((uid != null) && (uid.length() > 0)) {
			if (sectionConfig.isStartNode(node)) {
				SectionEntry entry = sectionsByUid.get(uid);

				if (entry == null) {
					entry = new SectionEntry();

					sectionsByUid.put(uid, entry);
				}

				if (entry.firstNode == null) {
					entry.firstNode = node;

					// The section only comes into being once both ends are known, and is inserted
					// in start-node order.
					if (entry.secondNode != null) {
						// Create new Section and notify all
						entry.section = new Section(entry.firstNode, entry.secondNode);

						insertSection(entry.section);
					}
				} else {
					// Store for later...
					entry.addPendingFirst(node);
				}
			} else if (sectionConfig.isEndNode(node)) {
				SectionEntry entry = sectionsByUid.get(uid);

				if (entry == null) {
					entry = new SectionEntry();

					sectionsByUid.put(uid, entry);
				}

				if (entry.secondNode == null) {
					entry.secondNode = node;

					if (entry.firstNode != null) {
						entry.section = new Section(entry.firstNode, entry.secondNode);

						insertSection(entry.section);
					}
				} else {
					// Store for later...
					entry.addPendingSecond(node);
				}
			}
		}
	}

	/**
	 * Reverses registerNode. When an active end goes away, the oldest pending node of the same
	 * kind takes its place and the section is rebuilt. The entry is dropped from the map once no
	 * node, active or pending, remains. Expects an entry to exist for the uid.
	 */
	final void unregisterNode(Node node, String uid) {
		if ((uid != null) && (uid.length() > 0)) {
			SectionEntry entry = sectionsByUid.get(uid);

			if (node == entry.firstNode) {
				entry.firstNode = null;

				Node pendingNode = entry.pollPendingFirst();

				if (pendingNode != null) {
					// Replace one
					if (entry.secondNode != null) {
						// Replace first element (remove-add)
						entry.section = null;

						// removeSection looks up by start node; the old start node is still in the
						// list, so it is passed here rather than the new one.
						removeSection(node);

						entry.firstNode = pendingNode;
						entry.section = new Section(entry.firstNode, entry.secondNode);

						insertSection(entry.section);
					} else {
						// Only replace node reference
						entry.firstNode = pendingNode;
					}
				} else if (entry.secondNode != null) {
					// Remove section
					entry.section = null;

					removeSection(node);
				} else {
					// No more nodes pending, unregister
					sectionsByUid.remove(uid);
				}
			} else if (node == entry.secondNode) {
				entry.secondNode = null;

				Node pendingNode = entry.pollPendingSecond();

				if (pendingNode != null) {
					// Replace one
					if (entry.firstNode != null) {
						// Replace second element (remove-add)
						entry.section = null;

						// The start node stays the same, but the section object is replaced, so
						// the list entry is swapped so that listeners see a remove followed by an
						// add.
						removeSection(entry.firstNode);

						entry.secondNode = pendingNode;
						entry.section = new Section(entry.firstNode, entry.secondNode);

						insertSection(entry.section);
					} else {
						// Only replace node reference
						entry.secondNode = pendingNode;
					}
				} else if (entry.firstNode != null) {
					// Remove section
					entry.section = null;

					removeSection(entry.firstNode);
				} else {
					// No more nodes pending, unregister
					sectionsByUid.remove(uid);
				}
			} else {
				// Remove pending
				entry.removePending(node);

				if (entry.isUnused()) {
					sectionsByUid.remove(uid);
				}
			}
		}
	}

	/**
	 * Keeps the list sorted by start node. Listeners are told of a single added index.
	 */
	private void insertSection(Section section) {
		// Insert section
		final int index = findInsertIndex(section.getStartNode(), 0);
		sections.add(index, section);
		fireIntervalAdded(new ListDataValueEvent(this, ListDataValueEvent.INTERVAL_ADDED,
				index));
	}

	/**
	 * Assumes a section with this start node exists; an index of -1 would throw.
	 */
	private void removeSection(Node node) {
		final int index = indexOfNode(node);
		Section section = sections.remove(index);
		fireIntervalRemoved(new ListDataValueEvent(this, ListDataValueEvent.INTERVAL_REMOVED,
				index, section));
	}

	/**
	 * If the section is no longer in the list, the event carries index -1.
	 */
	final void fireSectionChanged(Section section) {
		int index = indexOf(section);

		fireContentsChanged(new ListDataValueEvent(this, ListDataValueEvent.CONTENTS_CHANGED,
				index, section));
	}

	final class ElementChangeListener implements ListDataListener {
		public void intervalAdded(ListDataEvent event) {
			ListDataValueEvent listEvent = (ListDataValueEvent) event;

			for (int index = listEvent.getIndex0(), index1 = listEvent.getIndex1(); index <= index1; ++index) {
				attachNode(elements.item(index));
			}
		}

		/**
		 * A content change is handled as detaching the old nodes, which the event carries as
		 * values, and then attaching the new ones at the same indices.
		 */
		public void contentsChanged(ListDataEvent event) {
			ListDataValueEvent listEvent = (ListDataValueEvent) event;

			// Detach the old nodes in reverse order
			for (int index = listEvent.getIndex1(), start = listEvent.getIndex0();
					index >= start; --index) {
				detachNode((Node) listEvent.getValue(index));
			}

			// Attach new nodes
			for (int index = listEvent.getIndex0(), end = listEvent
					.getIndex1(); index <= end; ++index) {
				attachNode(elements.item(index));
			}
		}

		public void intervalRemoved(ListDataEvent event) {
			ListDataValueEvent listEvent = (ListDataValueEvent) event;

			for (int index = listEvent.getIndex1(), index0 = listEvent.getIndex0(); index >= index0; --index) {
				detachNode((Node) listEvent.getValue(index));
			}
		}

		/**
		 * The uid listener is added before registering so that later uid edits on this node are
		 * picked up.
		 */
		private void attachNode(Node node) {
			((EventTarget) node).addEventListener("DOMAttrModified", attrChangeListener,
					false);

			registerNode(node, sectionConfig.getUid(node));
		}

		private void detachNode(Node node) {
			((EventTarget) node).removeEventListener("DOMAttrModified",
					attrChangeListener, false);

			unregisterNode(node, sectionConfig.getUid(node));
		}
	}

	final class AttrChangeListener implements EventListener {
		public void handleEvent(Event event) {
			try {
				// Only events targeted at the section node itself count; attribute changes on
				// descendants, which reach this node while bubbling, are ignored.
				if (event.getEventPhase() == Event.AT_TARGET) {
					final Node element = (Node) event.getTarget();

					if (sectionConfig.isSectionNode(element)) {
						// Getting the changed attribute
						MutationEvent mevent = (MutationEvent) event;
						Attr attr = (Attr) mevent.getRelatedNode();

						if (sectionConfig.isUidAttr(attr)) {
							// Uid changes re-register the node
							switch (mevent.getAttrChange()) {
							case MutationEvent.ADDITION: // ADD
								registerNode((Node) mevent.getTarget(), attr.getValue());
								break;

							case MutationEvent.MODIFICATION: // MOD
								Node target = (Node) mevent.getTarget();

								// A changed uid moves the node from the old uid's entry to the new
								// one, which may create or dissolve sections on both sides.
								unregisterNode(target, mevent.getPrevValue());
								registerNode(target, mevent.getNewValue());
								break;

							case MutationEvent.REMOVAL: // REM
								unregisterNode((Node) mevent.getTarget(), attr.getValue());
								break;
							}
						} else {
							// Simple update - only fire changed event.
							Section section = getSection(element);

							if (section != null) {
								fireSectionChanged(section);
							}
						}
					}
				}
			} catch (java.lang.Exception e) {
				// Exceptions are printed rather than thrown, so a faulty event does not break the
				// DOM mutation that dispatched it.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Per-uid bookkeeping: the active start and end nodes, FIFO queues of extra ones
	 * (LinkedHashSet keeps insertion order and ignores duplicates), and the section built from the
	 * active pair.
	 */
	static final class SectionEntry {
		public Node firstNode;
		private LinkedHashSet<Node> pendingFirstNodes;

		public Node secondNode;
		private LinkedHashSet<Node> pendingSecondNodes;

		/**
		* Section represented by this section entry.
		* Section will be created when there are first- and secondNode available.
		*/
		public Section section;

		public void addPendingFirst(Node node) {
			if (pendingFirstNodes == null) {
				pendingFirstNodes = new LinkedHashSet<Node>();
			}

			pendingFirstNodes.add(node);
		}

		public void addPendingSecond(Node node) {
			if (pendingSecondNodes == null) {
				pendingSecondNodes = new LinkedHashSet<Node>();
			}

			pendingSecondNodes.add(node);
		}

		public Node pollPendingFirst() {
			if ((pendingFirstNodes != null) && (!pendingFirstNodes.isEmpty())) {
				Iterator<Node> iterator = pendingFirstNodes.iterator();
				Node result = iterator.next();
				iterator.remove();

				return result;
			}

			return null;
		}

		public Node pollPendingSecond() {
			if ((pendingSecondNodes != null) && (!pendingSecondNodes.isEmpty())) {
				Iterator<Node> iterator = pendingSecondNodes.iterator();
				Node result = iterator.next();
				iterator.remove();

				return result;
			}

			return null;
		}

		public boolean removePending(Node node) {
			if ((pendingFirstNodes != null) && (pendingFirstNodes.remove(node))) {
				return true;
			}

			return (pendingSecondNodes != null) && (pendingSecondNodes.remove(node));
		}

		/**
		 * True when nothing refers to this uid anymore, so the map entry can be removed.
		 */
		public boolean isUnused() {
			return (firstNode == null) && (secondNode == null)
					&& ((pendingFirstNodes == null) || (pendingFirstNodes.isEmpty()))
					&& ((pendingSecondNodes == null) || (pendingSecondNodes.isEmpty()));
		}
	} // end class SectionEntry
} // end class SectionList
