package com.dallator.util.dom;

import com.dallator.util.ObjectUtils;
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
* List of ranges spanned by the sections of a {@link SectionList}.<br><br>
*
* The range descriptor decides which nodes are used as range boundaries.
* Nodes inserted or removed at a section's boundaries mark the section
* dirty; its range is recomputed when the document reports a subtree
* modification.
*/
public class SectionRangeList extends AbstractListModel {
	SectionList sectionList;
	private DocumentChangeListener documentListener;
	private SectionListListener sectionListListener;

	/**
	* Range descriptor for the section ranges.
	* This field is immutable.
	*/
	private final DomFlags rangeDescriptor;

	/**
	* Stores references to ranges by their sections.
	*/
	private final ArrayList<RangeEntry> entries = new ArrayList<RangeEntry>();

	/**
	* The document of the observed section list.
	*/
	Document document;

	/**
	* List of dirty sections - sections which have been modified and
	* whose ranges have to be recomputed.
	*/
	final HashSet<Section> dirtySections = new HashSet<Section>();

	/**
	* Listener for subtree modifications anywhere in the document.
	*/
	private SubtreeChangeListener subtreeChangeListener;

	public SectionRangeList(DomFlags rangeDescriptor) {
		if (rangeDescriptor == null) {
			throw new IllegalArgumentException("rangeDescriptor may not be null");
		}

		this.rangeDescriptor = rangeDescriptor;
	}

	/**
	* Creates a new range list representing the extent
	* of the sections in the passed section list.
	*
	* Parameter: sectionList - The section list to derive the ranges for.
	* Parameter: rangeDescriptor - Describes which nodes exactly to use as range boundaries.
	*
	* Throws: IllegalArgumentException - if rangeDescriptor is null.
	*/
	public SectionRangeList(SectionList sectionList, DomFlags rangeDescriptor) {
		this(rangeDescriptor);

		setSectionList(sectionList);
	}

	/**
	* Updates the section list this range list refers to. The ranges of the old
	* list are removed, ranges for the sections of the new list are added, and
	* the matching list data and property change events are fired.
	*
	* Parameter: sectionList - The list of sections to map ranges for. May be <code>null</code>.
	*/
	public final void setSectionList(SectionList sectionList) {
		// The old list's listeners and ranges are removed before the new list is attached.
		// updateDocument runs in between, with sectionList null, so the old document's subtree
		// listener is always removed, even when both lists share a document.
		if (!ObjectUtils.isEqual(sectionList, this.sectionList)) {
			SectionList oldList = this.sectionList;

			// Cleanup
			if (this.sectionList != null) {
				this.sectionList.removePropertyChangeListener(SectionList.DOCUMENT_PROPERTY,
						documentListener);

				documentListener = null;

				this.sectionList.removeListDataListener(sectionListListener);

				sectionListListener = null;
				this.sectionList = null;
			}

			updateDocument();

			// removeRanges reads the sections from the entries, so it still works after the old
			// list has been detached.
			if (!entries.isEmpty()) {
				// Dispose old ranges
				removeRanges(0, entries.size() - 1);
			}

			// Initialize
			this.sectionList = sectionList;

			if (this.sectionList != null) {
				documentListener = new DocumentChangeListener();

				this.sectionList.addPropertyChangeListener(SectionList.DOCUMENT_PROPERTY,
						documentListener);

				sectionListListener = new SectionListListener();

				this.sectionList.addListDataListener(sectionListListener);
			}

			updateDocument();

			// Main population logic
			if ((this.sectionList != null) && (!this.sectionList.isEmpty())) {
				insertRanges(0, this.sectionList.getSize() - 1);
			}

			firePropertyChange("sectionList", oldList, sectionList);
		}
	}

	/**
	* Returns the section list observed by this range list or <code>null</code>.
	*/
	public final SectionList getSectionList() {
		return sectionList;
	}

	/**
	 * Dirty marks belong to the old document and are dropped along with its listener. A single
	 * subtree listener is reused while a document is set.
	 */
	final void setDocumentInternal(Document newDocument) {
		if (!ObjectUtils.isEqual(newDocument, document)) {
			if (document != null) {
				// Cleanup
				if (!dirtySections.isEmpty()) {
					dirtySections.clear();
				}

				((EventTarget) document).removeEventListener("DOMSubtreeModified",
						subtreeChangeListener, false);
			}

			// Setup
			document = newDocument;

			if (document != null) {
				if (subtreeChangeListener == null) {
					subtreeChangeListener = new SubtreeChangeListener();
				}

				((EventTarget) document).addEventListener("DOMSubtreeModified",
						subtreeChangeListener, false);
			} else {
				subtreeChangeListener = null;
			}
		}
	}

	/**
	* Updates the observed document to the document of the current section list.
	*/
	final void updateDocument() {
		setDocumentInternal((sectionList != null ? sectionList.getDocument() : null));
	}

	/**
	* Returns the description of the ranges this list is displaying.
	* The description will never be <code>null</code>.
	*/
	public final DomFlags getRangeDescriptor() {
		return rangeDescriptor;
	}

	public final int getSize() {
		return entries.size();
	}

	public final Object getElementAt(int index) {
		return entries.get(index).range;
	}

	/**
	* Returns the range at the given index.
	*/
	public final Range getRange(int index) {
		return entries.get(index).range;
	}

	/**
	* Inserts ranges for the sections from start to end.
	*/
	final void insertRanges(int start, int end) {
		for (int i = start; i <= end; ++i) {
			addRangeAt(i);
		}

		fireIntervalAdded(start, end);
	}

	/**
	* Removes the ranges from start to end.
	*/
	final void removeRanges(int start, int end) {
		// Removed from the top index down so that lower indices stay valid during removal.
		for (int i = end; i >= start; --i) {
			removeRangeAt(i);
		}

		fireIntervalRemoved(start, end);
	}

	/**
	* Removes and re-inserts ranges for all indices in the start-end range
	* passed
	*/
	final void updateRanges(int start, int end) {
		// Each index is replaced in place, so its listeners are rebuilt for the section now at
		// that index.
		for (int i = start; i <= end; ++i) {
			removeRangeAt(i);
			addRangeAt(i);
		}

		fireContentsChanged(start, end);
	}

	private void addRangeAt(int index) {
		Section section = sectionList.getSection(index);

		RangeEntry entry = new RangeEntry();

		entry.section = section;
		entry.range = computeRange(section);

		// Add start/end mutation listeners
		Node startParent = nodeForRange(rangeDescriptor.getStartMode(), section.getStartNode());

		entry.startListener = new RangeNodeListener(startParent, section);

		addMutationListeners(startParent, entry.startListener);

		Node endParent = nodeForRange(rangeDescriptor.getEndMode(), section.getEndNode());

		entry.endListener = new RangeNodeListener(endParent, section);

		addMutationListeners(endParent, entry.endListener);

		entries.add(index, entry);
	}

	private void removeRangeAt(int index) {
		// Removes the range;
		RangeEntry entry = entries.remove(index);
		Section section = entry.section;

		// Listeners are removed from the nodes they were registered on. addRangeAt registered them
		// on the node that nodeForRange picked, which is the boundary node itself for modes 3 and
		// 4.
		Node startParent = entry.startListener.node;

		removeMutationListeners(startParent, entry.startListener);

		Node endParent = entry.endListener.node;

		removeMutationListeners(endParent, entry.endListener);
	}

	private Range computeRange(Section section) {
		return section.toRange(new CaretRange(), rangeDescriptor);
	}

	/**
	 * Modes 1 and 2 watch the parent of the boundary node; modes 3 and 4 watch the node itself.
	 * Any other mode gives null, and registering listeners on it would then throw.
	 */
	private Node nodeForRange(int mode, Node boundaryNode) {
		switch (mode) {
		case 1:
		case 2:
			return boundaryNode.getParentNode();

		case 3:
		case 4:
			return boundaryNode;

		default:
			return null;
		}
	}

	private void addMutationListeners(Node node, EventListener eventListener) {
		((EventTarget) node).addEventListener("DOMNodeInserted", eventListener, false);
		((EventTarget) node).addEventListener("DOMNodeRemoved", eventListener, false);
	}

	private void removeMutationListeners(Node node, EventListener eventListener) {
		((EventTarget) node).removeEventListener("DOMNodeInserted", eventListener,
				false);
		((EventTarget) node).removeEventListener("DOMNodeRemoved", eventListener, false);
	}

	/**
	* Recomputes the ranges between the lowest and highest index of the
	* dirty sections still in the section list, clears the dirty marks and
	* fires a "contentsChanged" event for that interval.
	*/
	final void refreshDirtyRanges() {
		// Range recomputation is deferred until the document reports a subtree change. Dirty
		// sections that are no longer listed are skipped. Every index between min and max is
		// recomputed, including clean ones. For example, dirty indices 2 and 5 refresh indices 2
		// through 5 and fire a single event.
		if (!dirtySections.isEmpty()) {
			int min = Integer.MAX_VALUE;
			int max = Integer.MIN_VALUE;

			for (Iterator<Section> iterator = dirtySections.iterator(); iterator.hasNext();) {
				Section element = iterator.next();

				int index = sectionList.indexOf(element);

				if (index != -1) {
					if (index < min) {
						min = index;
					}

					if (index > max) {
						max = index;
					}
				}
			}

			dirtySections.clear();

			// max still holding MIN_VALUE means none of the dirty sections is in the list, so
			// nothing is fired.
			if (max != Integer.MIN_VALUE) {
				for (int i = min; i <= max; ++i) {
					RangeEntry entry = entries.get(i);

					entry.range = computeRange(entry.section);
				}

				fireContentsChanged(min, max);
			}
		}
	}

	/**
	* Returns the ranges of this list as an array.
	*/
	public final Range[] toRangeArray() {
		return (Range[]) toArray(new Range[getSize()]);
	}

	/**
	* The range of a section and the listeners registered at its boundaries.
	*/
	static final class RangeEntry {
		public Section section;
		public Range range;
		public RangeNodeListener startListener;
		public RangeNodeListener endListener;
	} // end class RangeEntry

	final class DocumentChangeListener implements PropertyChangeListener {
		// Source Property: SectionList.DOCUMENT_PROPERTY

		// Source:  SectionList
		public void propertyChange(PropertyChangeEvent event) {
			updateDocument();
		}
	} // end class DocumentChangeListener

	final class SectionListListener implements ListDataListener {
		// Source:  SectionList (as ListDataListener)
		public void intervalAdded(ListDataEvent event) {
			insertRanges(event.getIndex0(), event.getIndex1());
		}

		// Source:  SectionList (as ListDataListener)
		public void intervalRemoved(ListDataEvent event) {
			removeRanges(event.getIndex0(), event.getIndex1());
		}

		// Source:  SectionList (as ListDataListener)
		public void contentsChanged(ListDataEvent event) {
			updateRanges(event.getIndex0(), event.getIndex1());
		}
	} // end class SectionListListener

	final class RangeNodeListener implements EventListener {
		private final Node node;
		private final Section section;

		public RangeNodeListener(Node node, Section section) {
			this.node = node;
			this.section = section;
		}

		// Source: Node element
		public void handleEvent(Event event) {
			if (document != null) {
				if (isNodeChange((MutationEvent) event)) {
					// Mark for deferred update
					dirtySections.add(section);
				}
			}
		}

		/**
		 * Only insertions or removals whose related node, the parent, is the watched node mark the
		 * section; events for deeper descendants arriving by bubbling are ignored.
		 */
		private boolean isNodeChange(MutationEvent event) {
			if (event.getRelatedNode() == node) {
				String type = event.getType();

				return type.equals("DOMNodeInserted") || type.equals("DOMNodeRemoved");
			}

			return false;
		}
	} // end class RangeNodeListener

	final class SubtreeChangeListener implements EventListener {
		// Source: Document
		public void handleEvent(Event event) {
			refreshDirtyRanges();
		}
	} // end class SubtreeChangeListener
}
