/*
 * Keeps a live, document-ordered list of the nodes under a root that pass the element filter, and
 * updates it from DOM mutation events. Attaching needs a root and both filters. It registers a
 * capture-phase insert listener on the root and scans the existing subtree. Each tracked node then
 * gets its own removal listener. Changing the root or a filter detaches everything and attaches
 * again. A lookup from id value to nodes is built only on the first named lookup. From then on,
 * attribute listeners keep it current. Each change fires list data events, and each setter fires a
 * property change.
 */
package com.dallator.util.dom;

import com.dallator.util.IndexLookup;
import com.dallator.util.ObjectUtils;
import com.dallator.util.swing.AbstractListModel;
import com.dallator.util.swing.ListDataValueEvent;
import com.dallator.util.swing.ListModelList;
import com.dallator.util.swing.SortedListModelSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;

import javax.swing.event.ListDataEvent;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.traversal.NodeFilter;

/**
 * List-based implementation of the HTMLCollection interface.
 * This implementation is not associated with a document but
 * with a root node. In addition to HTMLCollection, the interface
 * <code>NodeList</code> is implemented, which is the list of all
 * nodes accepted by the element filter within the subtree of the
 * root node, in document order.
 * The id attributes are found by a configurable IdAttrFilter.
 */
public class ElementCollection extends AbstractListModel implements NodeList, HTMLCollection, IndexLookup {
	
	public static final String ROOT_PROPERTY = "root";
	public static final String ELEMENT_FILTER_PROPERTY = "elementFilter";
	public static final String ID_ATTR_FILTER_PROPERTY = "idAttrFilter";
	
	public static final NodeFilter DEFAULT_FILTER = DomUtil.ID_ATTR_FILTER;

	private Node root;
	
	/**
	 * Null by default, and attach does nothing while it is null, so the collection stays empty
	 * until a filter is set.
	 */
	NodeFilter elementFilter;
	
	NodeFilter idAttrFilter = DEFAULT_FILTER;
	
	/**
	 * Always in document order; insertion positions come from boundary-point comparisons, not from
	 * arrival order.
	 */
	private final SortedNodeList nodes = new SortedNodeList();
	
	/**
	 * Null until namedItem or namedItemAll finds a non-empty list. A value is a single Node, or a
	 * SortedNodeList once two or more nodes share an id value.
	 */
	private HashMap<String, Object> nameIndex;
	
	/**
	 * Non-null exactly while attached, so detach uses it as the attached flag.
	 */
	private InsertListener insertListener;
	
	/**
	 * One shared instance is registered on every tracked node.
	 */
	private final RemoveListener removeListener = new RemoveListener();
	
	/**
	 * Created together with nameIndex. While it is non-null, every newly attached node also gets
	 * it.
	 */
	private AttrChangeListener attrListener;
	
	/**
	 * Created on first request and cached, so repeated calls return the same view.
	 */
	private List listView;
	
	private SortedSet sortedView;
	
	public ElementCollection() {
	}
	
	/**
	 * detach must run before the field changes, because it removes the insert listener from the
	 * current root. attach then rescans the new root. Both filters follow the same order.
	 */
	public final void setRoot(Node root) {
		if (!ObjectUtils.isEqual(root, this.root)) {
			detach();
			Node old = this.root;
			this.root = root;
			attach();
			firePropertyChange(ROOT_PROPERTY, old, root);
		}
	}
	
	public final Node getRoot() {
		return root;
	}
	
	public final void setElementFilter(NodeFilter e) {
		if (!ObjectUtils.isEqual(e, this.elementFilter)) {
			detach();
			NodeFilter old = this.elementFilter;
			this.elementFilter = e;
			attach();
			firePropertyChange(ELEMENT_FILTER_PROPERTY, old, e);
		}
	}
	
	public final NodeFilter getElementFilter() {
		return elementFilter;
	}

	public final void setIdAttrFilter(NodeFilter a) {
		if (!ObjectUtils.isEqual(a, this.idAttrFilter)) {
			detach();
			NodeFilter old = this.idAttrFilter;
			this.idAttrFilter = a;
			attach();
			firePropertyChange(ID_ATTR_FILTER_PROPERTY, old, a);
		}
	}
	
	public final NodeFilter getIdAttrFilter() {
		return idAttrFilter;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final int getLength() {
		return nodes.getLength();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final int getSize() {
		return nodes.getLength();
	}

	/**
	 * Convenience method equivalent to <code>length == 0</code>.
	 */
	public final boolean isEmpty() {
		return nodes.isEmpty();
	}

	/**
	 * Convenience method equivalent to <code>length > 0</code>.
	 */
	public final boolean hasContent() {
		return !nodes.isEmpty();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final Node item(int index) {
		return nodes.item(index);
	}

	/**
	 * {@inheritDoc}
	 */
	public final Object getElementAt(int index) {
		return nodes.item(index);
	}

	/**
	 * {@inheritDoc}
	 */
	public final Node namedItem(String name) {
		// For an id shared by several nodes, the first in document order is returned. If the list
		// is empty when the index is first needed, no index is built and null is returned.
		buildNameIndex();
		if (nameIndex == null) {
			return null;
		} else {
			Object namedItem = nameIndex.get(name);
			if (namedItem instanceof SortedNodeList) {
				return ((SortedNodeList)namedItem).item(0);
			} else {
				return (Node)namedItem;
			}
		}
	}

	/**
	 * @return If a single node is assigned to the key then that node
	 * is returned; for more than one, an object implementing
	 * HTMLCollection is returned; otherwise <code>null</code>.
	 */
	public final Object namedItemAll(String name) {
		buildNameIndex();
		if (nameIndex == null) {
			return null;
		} else {
			Object namedItem = nameIndex.get(name);
			if (namedItem instanceof SortedNodeList) {
				SortedNodeList nodes = (SortedNodeList)namedItem;
				// A list entry can drop to one node after removals, because removeFromNameIndex
				// keeps the list until it is empty, so a single remaining node is unwrapped here.
				return nodes.getLength() > 1 ? nodes : nodes.item(0);
			} else {
				return namedItem;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final int indexOf(Object node) {
		return indexOf((Node)node);
	}

	/**
	 * {@inheritDoc}
	 */
	public final int lastIndexOf(Object node) {
		// Delegates to indexOf, so it returns the same position as indexOf.
		return indexOf((Node)node);
	}

	/**
	 * Index lookup: linear on small lists, binary search otherwise.
	 */
	public final int indexOf(Node node) {
		return (node == null) ? -1 : nodes.indexOfNode(node);
	}

	/**
	 * Tells whether the list contains a node.
	 */
	public final boolean contains(Node node) {
		return indexOf(node) != -1;
	}
	
	/**
	 * Returns an array with the items of the list.
	 */
	public final Object[] toArray() {
		return ObjectUtils.toObjectArray(this);
	}
	
	/**
	 * Copies the items of the list into an array.
	 */
	public final Object[] toArray(Object[] array) {
		return ObjectUtils.copyToArray(this, array);
	}
	
	/**
	 * The returned list implements the standard
	 * interface <code>java.util.List</code>.
	 */
	public final List toList() {
		if (listView == null) {
			listView = new ListModelList(this, this);
		}
		return listView;
	}
	
	/**
	 * The returned set is backed by this collection
	 * and implements the standard interface <code>java.util.SortedSet</code>.
	 */
	public final SortedSet toSortedSet() {
		if (sortedView == null) {
			sortedView = new SortedListModelSet(this, this, DomUtil.DOCUMENT_ORDER);
		}
		return sortedView;
	}
	
	/**
	 * Locates the range's start and end boundary points as positions in the list. It tests nodes
	 * in the half-open span [lead, trail), forward, or from trail-1 down to lead when backward. It
	 * returns true at the first match. For example, with the start before node 2 and the end
	 * before node 5, a forward pass tests 2, 3 and 4. A -1 from either search gives false.
	 */
	public final boolean iterate(Range range, NodeMatcher matcher, boolean backward) {
		if (range == null || matcher == null) {
			return false;
		}
		if (backward) {
			int trailIndex = nodes.binarySearch(range.getEndContainer(), range.getEndOffset());
			if (trailIndex != -1) {
				int leadIndex = nodes.binarySearch(range.getStartContainer(), range.getStartOffset());
				if (leadIndex != -1) {
					for (int i = trailIndex - 1; i >= leadIndex; i--) {
						if (matcher.matches(nodes.item(i))) {
							return true;
						}
					}
				}
			}
		} else {
			int leadIndex = nodes.binarySearch(range.getStartContainer(), range.getStartOffset());
			if (leadIndex != -1) {
				int trailIndex = nodes.binarySearch(range.getEndContainer(), range.getEndOffset());
				if (trailIndex != -1) {
					for (int i = leadIndex; i < trailIndex; i++) {
						if (matcher.matches(nodes.item(i))) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Walks the array from first to last, or from last to first when backward, passing the same
	 * direction to each single-range search. A null range or matcher makes that step return false,
	 * so the walk moves on.
	 */
	public final boolean iterate(Range[] ranges, NodeMatcher matcher, boolean backward) {
		if (ranges == null) {
			return false;
		}
		int i;
		int limit;
		int inc;
		if (backward) {
			i = ranges.length - 1;
			limit = -1;
			inc = -1;
		} else {
			i = 0;
			limit = ranges.length;
			inc = 1;
		}
		while (i != limit) {
			if (iterate(ranges[i], matcher, backward)) {
				return true;
			}
			i += inc;
		}
		return false;
	}

	/**
	 * Capture phase on the root means insertions anywhere below it reach the listener. The
	 * existing subtree is scanned afterwards, so nodes already present are listed too.
	 */
	private void attach() {
		if (insertListener == null) {
			if (root != null && elementFilter != null && idAttrFilter != null) {
				insertListener = new InsertListener();
				((EventTarget)root).addEventListener("DOMNodeInserted", insertListener, true);
				insertSubtree(root);
			}
		}
	}
	
	private void detach() {
		if (insertListener != null) {
			((EventTarget)root).removeEventListener("DOMNodeInserted", insertListener, true);
			insertListener = null;
			// Remove the nodes one by one, from last to first,
			// so that the name index is maintained.
			int length = nodes.getLength();
			if (length > 0) {
				// The removed nodes are copied only when someone listens, so that one event
				// covering indices 0 to length-1 can carry them.
				boolean hasListeners = getHasListeners();
				Node[] removed = hasListeners ? nodes.toArray(new Node[0]) : null;
				for (int i = length - 1; i >= 0; i--) {
					removeNodeAt(i);
				}
				if (hasListeners) {
					fireIntervalRemoved(new ListDataValueEvent(this, ListDataEvent.INTERVAL_REMOVED, 0, length - 1, removed));
				}
			}
		}
	}
	
	/**
	 * The matching nodes arrive in preorder, which is document order. Each later node sorts after
	 * the earlier ones, so inserting it does not shift the first index. For example, three nodes
	 * inserted at 4, 5 and 6 fire one event for 4 to 6.
	 */
	final void insertSubtree(Node subtree) {
		ArrayList added = collectMatches(subtree, null);
		// collectMatches returns null rather than an empty list when nothing matches, so no event
		// fires then.
		if (added != null) {
			int first;
			int last;
			int length = added.size();
			if (length == 1) {
				first = attachNode((Node)added.get(0));
				last = first;
			} else {
				first = attachNode((Node)added.get(0));
				for (int i = 1; i < length - 1; i++) {
					attachNode((Node)added.get(i));
				}
				last = attachNode((Node)added.get(length - 1));
			}
			if (getHasListeners()) {
				fireIntervalAdded(new ListDataValueEvent(
					this,
					ListDataEvent.INTERVAL_ADDED,
					first,
					last
				));
			}
		}
	}

	/**
	 * Returns the node's sorted position for the interval event. It indexes the node's id only if
	 * the name index already exists. Otherwise a later buildNameIndex picks the node up.
	 */
	private int attachNode(Node node) {
		int index = nodes.insertSorted(node);
		if (nameIndex != null) {
			addToNameIndex(getIdValue(node), node);
		}
		((EventTarget)node).addEventListener("DOMNodeRemovedFromDocument", removeListener, false);
		if (attrListener != null) {
			((EventTarget)node).addEventListener("DOMAttrModified", attrListener, false);
		}
		return index;
	}

	/**
	 * Mirrors attachNode. The id is read from the node's current attributes, so it must match the
	 * key under which the node was indexed.
	 */
	private void removeNodeAt(int index) {
		Node node = nodes.remove(index);
		if (nameIndex != null) {
			removeFromNameIndex(getIdValue(node), node);
		}
		((EventTarget)node).removeEventListener("DOMNodeRemovedFromDocument", removeListener, false);
		if (attrListener != null) {
			((EventTarget)node).removeEventListener("DOMAttrModified", attrListener, false);
		}
	}

	/**
	 * Called once for each removed tracked node. The event carries the single index and the node.
	 */
	final void removeSubtree(Node subtree) {
		int index = nodes.indexOfNode(subtree);
		removeNodeAt(index);
		if (getHasListeners()) {
			fireIntervalRemoved(new ListDataValueEvent(this, ListDataEvent.INTERVAL_REMOVED, index, subtree));
		}
	}

	/**
	 * Only the first successful call builds the index and starts attribute listening on every
	 * current node. Later calls return at once.
	 */
	private void buildNameIndex() {
		if (nameIndex == null) {
			int length = nodes.getLength();
			if (length > 0) {
				nameIndex = new HashMap<String,Object>();
				attrListener = new AttrChangeListener();
				for (int i = 0; i < length; i++) {
					Node node = nodes.item(i);
					((EventTarget)node).addEventListener("DOMAttrModified", attrListener, false);
					addToNameIndex(getIdValue(node), node);
				}
			}
		}
	}
	
	/**
	 * Null or empty ids are not indexed. For example, the first node with id "a" is stored
	 * directly. A second is merged with it into a SortedNodeList in document order. A third is
	 * inserted into that list.
	 */
	final void addToNameIndex(String id, Node node) {
		if (id != null && id.length() > 0) {
			Object namedItem = nameIndex.get(id);
			if (namedItem == null) {
				nameIndex.put(id, node);
			} else if (namedItem instanceof Node) {
				SortedNodeList nodes = new SortedNodeList();
				nodes.insertSorted((Node)namedItem);
				nodes.insertSorted(node);
				nameIndex.put(id, nodes);
			} else {
				((SortedNodeList)namedItem).insertSorted(node);
			}
		}
	}

	/**
	 * A single-node entry is dropped whole. A list entry loses the node and is dropped only when
	 * it empties.
	 */
	final void removeFromNameIndex(String id, Node node) {
		if (id != null && id.length() > 0) {
			Object namedItem = nameIndex.get(id);
			if (namedItem instanceof Node) {
				nameIndex.remove(id);
			} else if (namedItem instanceof SortedNodeList) {
				SortedNodeList nodes = (SortedNodeList)namedItem;
				nodes.removeNode(node);
				if (nodes.isEmpty()) {
					nameIndex.remove(id);
				}
			}
		}
	}

	/**
	 * Returns the value of the first attribute, in NamedNodeMap order, that the id filter accepts,
	 * or null if the element has no such attribute.
	 */
	private String getIdValue(Node element) {
		if (element.hasAttributes()) {
			NamedNodeMap attrs = element.getAttributes();
			int num = attrs.getLength();
			for (int i = 0; i < num; i++) {
				Attr attr = (Attr)attrs.item(i);
				if (idAttrFilter.acceptNode(attr) == NodeFilter.FILTER_ACCEPT) {
					return attr.getValue();
				}
			}
		}
		return null;
	}
	
	/**
	 * Recurses into the children of rejected nodes as well, so matches nested under non-matching
	 * elements are found. Recursion depth equals the subtree depth. The list is allocated only on
	 * the first match.
	 */
	private ArrayList<Node> collectMatches(Node n, ArrayList<Node> matches) {
		if (elementFilter.acceptNode(n) == NodeFilter.FILTER_ACCEPT) {
			if (matches == null) {
				matches = new ArrayList<Node>(4);
			}
			matches.add(n);
		}
		for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling()) {
			matches = collectMatches(child, matches);
		}
		return matches;
	}
	
	/**
	 * An ArrayList kept in document order. It serves as the main node list, as a name-index
	 * bucket, and as the HTMLCollection that namedItemAll returns.
	 */
	static final class SortedNodeList extends ArrayList<Node> implements HTMLCollection {
	
		/**
		 * {@inheritDoc}
		 */
		public int getLength() {
			return size();
		}

		/**
		 * {@inheritDoc}
		 */
		public Node item(int index) {
			return (index < 0 || index >= size()) ? null : get(index);
		}

		/**
		 * {@inheritDoc}
		 */
		public Node namedItem(String name) {
			// Ignores the name and returns the first node, because each bucket already holds one
			// id's nodes.
			return size() >= 1 ? get(0) : null;
		}

		/*
		 * Returns the only node, null for an empty list, else this list.
		 */
		public Object resolve(String key) {
			int length = size();
			if (length == 1) {
				return get(0);
			} else if (length == 0) {
				return null;
			} else {
				return this;
			}
		}
		
		public int insertSorted(Node node) {
			// Compares the boundary point before the new node with the point before each entry, so
			// the node goes before the first entry that follows it.
			int index = binarySearch(node, 0);
			add(index, node);
			return index;
		}
		
		public void removeNode(Node node) {
			remove(indexOfNode(node));
		}
		
		/**
		 * Matching is by identity. Up to 32 entries are scanned linearly. Above that, the
		 * binary-search position is accepted only if the node there is the same node.
		 */
		public int indexOfNode(Node node) {
			int length = size();
			if (length <= 32) {
				for (int i = 0; i < length; i++) {
					if (node == get(i)) {
						return i;
					}
				}
				return -1;
			} else {
				int i = binarySearch(node, 0);
				return (i >= 0 && i < length && node == get(i)) ? i : -1;
			}
		}
		
		/**
		 * Searches the insert position of a boundary point by binary search;
		 * returns -1 if there is none.
		 */
		public int binarySearch(Node container, int offset) {
			if (container == null) {
				return -1;
			}
			int lo = 0;
			int hi = size() - 1;
			while (lo <= hi) {
				int mid = (lo + hi) / 2;
				short dir = BoundaryPoint.before(container, offset, get(mid), 0);
				if (dir < 0) {
					if (dir == Short.MIN_VALUE) {
						return -1;
					}
					hi = mid - 1;
				} else if (dir > 0) {
					lo = mid + 1;
				} else {
					return mid;
				}
			}
			return lo;
		}
		
	}

	/**
	 * The event target is the inserted node, whose whole subtree is scanned. Exceptions are
	 * printed rather than passed back to the code that dispatched the mutation.
	 */
	final class InsertListener implements EventListener {
		
		public InsertListener() {
		}

		public void handleEvent(Event e) {
			try {
				insertSubtree((Node)e.getTarget());
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		
	}
	
	final class RemoveListener implements EventListener {
		
		public RemoveListener() {
		}

		public void handleEvent(Event e) {
			try {
				removeSubtree((Node)e.getTarget());
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Registered on each tracked node, so only the AT_TARGET phase is handled. Attribute events
	 * from descendants reaching the node by bubbling are ignored.
	 */
	final class AttrChangeListener implements EventListener {
		
		public AttrChangeListener() {
		}

		public void handleEvent(Event e) {
			try {
				if (e.getEventPhase() == Event.AT_TARGET) {
					Node target = (Node)e.getTarget();
					if (elementFilter.acceptNode(target) == NodeFilter.FILTER_ACCEPT) {
						MutationEvent me = (MutationEvent)e;
						// relatedNode means "the Attr that is being modified"
						Attr relatedAttr = (Attr)me.getRelatedNode();
						if (idAttrFilter.acceptNode(relatedAttr) == NodeFilter.FILTER_ACCEPT) {
							switch (me.getAttrChange()) {
								case MutationEvent.ADDITION:
								{
									addToNameIndex(relatedAttr.getValue(), (Node)me.getTarget());
									break;
								}
								case MutationEvent.REMOVAL:
									{
									removeFromNameIndex(relatedAttr.getValue(), (Node)me.getTarget());
									break;
								}
								// A changed id value moves the node from the old key to the new
								// one; either step does nothing for an empty value.
								case MutationEvent.MODIFICATION:
								{
									Node node = (Node)me.getTarget();
									removeFromNameIndex(me.getPrevValue(), node);
									addToNameIndex(me.getNewValue(), node);
									break;
								}
							}
						}
					}
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		
	}
	
}
