/*
 * Keeps a list model of the nodes under a root that the element filter accepts, sorted in document
 * order and kept current from DOM mutation events. Binding needs both a root and a filter:
 * bindRoot registers capturing insertion and removal listeners on the root and loads the accepted
 * subtree, and unbindRoot reverses this. Inserted subtrees arrive through the root's insertion
 * listener, but each stored node leaves only through its own detach listener, which removeNode
 * handles. Every change to the store fires a list interval event when listeners exist, and
 * NodeStore keeps the order by binary search over DomPosition comparisons.
 */
package com.dallator.util.dom;

import com.dallator.util.IndexSearchable;
import com.dallator.util.SystemUtils;
import com.dallator.util.swing.AbstractListModel;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.traversal.NodeFilter;

public class ElementCollection extends AbstractListModel implements IndexSearchable {

  public static final String ROOT_PROPERTY = "root";
  public static final String ELEMENT_FILTER_PROPERTY = "elementFilter";

  private Node root;
  private NodeFilter elementFilter;

  /**
   * Optional listeners that receive each insertion or removal event from the root after the
   * collection has handled it.
   */
  EventListener insertionListener;
  EventListener removalListener;

  private final NodeStore nodeStore = new NodeStore();

  /**
   * A non-null insertionHandler marks the collection as bound; bindRoot and unbindRoot test it to
   * avoid registering or removing twice.
   */
  private InsertionListener insertionHandler;
  private RemovalListener removalHandler;
  /**
   * One shared instance is registered on every stored node, so removing a node must unregister
   * this same object.
   */
  private final DetachListener detachHandler = new DetachListener();

  /**
   * Views wrapping this model, created on first request and then reused.
   */
  private List listView;
  private SortedSet sortedView;

  public final void setRoot(Node root) {
    if (!SystemUtils.areEqual(root, this.root)) {
      // Unbinding must happen while this.root still names the old root, because it removes the
      // listeners from that node.
      unbindRoot();
      Node oldValue = this.root;
      this.root = root;
      bindRoot();
      firePropertyChange(ROOT_PROPERTY, oldValue, root);
    }
  }

  public final Node getRoot() {
    return root;
  }

  public final void setElementFilter(NodeFilter elementFilter) {
    if (!SystemUtils.areEqual(elementFilter, this.elementFilter)) {
      // Rebinding rebuilds the store from scratch, so the new filter applies to every node under
      // the root.
      unbindRoot();
      NodeFilter oldValue = this.elementFilter;
      this.elementFilter = elementFilter;
      bindRoot();
      firePropertyChange(ELEMENT_FILTER_PROPERTY, oldValue, elementFilter);
    }
  }

  public final NodeFilter getElementFilter() {
    return elementFilter;
  }

  @Override
  public final int getSize() {
    return nodeStore.count();
  }

  public final boolean isEmpty() {
    return nodeStore.count() == 0;
  }

  public final boolean hasContent() {
    return nodeStore.count() != 0;
  }

  public final Node item(int index) {
    return nodeStore.nodeAt(index);
  }

  @Override
  public final Object getElementAt(int index) {
    return nodeStore.nodeAt(index);
  }

  @Override
  public final int indexOf(Object item) {
    return indexOf((Node)item);
  }

  @Override
  public final int lastIndexOf(Object item) {
    return indexOf((Node)item);
  }

  public final int indexOf(Node element) {
    // A null element gives -1 without searching the store.
    return element != null ? nodeStore.indexOf(element) : -1;
  }

  public final boolean contains(Node node) {
    return indexOf(node) != -1;
  }

  @Override
  public final Object[] toArray() {
    return SystemUtils.toArray(this);
  }

  @Override
  public final Object[] toArray(Object[] target) {
    return SystemUtils.toArray(this, target);
  }

  public final List toList() {
    if(listView == null) {
      listView = new com.dallator.util.swing.ListModelList(this, this);
    }
    return listView;
  }

  public final SortedSet toSortedSet() {
    if(sortedView == null) {
      sortedView = new com.dallator.util.swing.ListModelSortedSet<>(this, this, NodeUtils.DOCUMENT_ORDER_COMPARATOR);
    }
    return sortedView;
  }

  // *** Utilities ***

  public final boolean iterate(Range range, NodeMatcher matcher, boolean reverse) {
    if(range != null && matcher != null) {
      if(reverse) {
        int from = nodeStore.binarySearch(range.getEndContainer(), range.getEndOffset());
        if(from != -1) {
          int to = nodeStore.binarySearch(range.getStartContainer(), range.getStartOffset());
          if(to != -1) {
            for(int i = from - 1; i >= to; --i) {
              if(matcher.matches(nodeStore.nodeAt(i))) {
                return true;
              }
            }
          }
        }
      } else {
        int from = nodeStore.binarySearch(range.getStartContainer(), range.getStartOffset());
        if(from != -1) {
          int to = nodeStore.binarySearch(range.getEndContainer(), range.getEndOffset());
          if(to != -1) {
            for(int i = from; i < to; ++i) {
              if(matcher.matches(nodeStore.nodeAt(i))) {
                return true;
              }
            }
          }
        }
      }
    }
    return false;
  }

  public final boolean iterate(Range[] ranges, NodeMatcher matcher, boolean reverse) {
    if(ranges != null) {
      int start;
      int end;
      int step;
      if(reverse) {
        // Walking the array back to front when reversing keeps the overall visit order reversed,
        // not just the order within each range.
        start = ranges.length - 1;
        end = -1;
        step = -1;
      } else {
        start = 0;
        end = ranges.length;
        step = 1;
      }

      for(int i = start; i != end; i += step) {
        if(iterate(ranges[i], matcher, reverse)) {
          return true;
        }
      }
    }
    return false;
  }

  // *** Helpers ***

  private void bindRoot() {
    if(insertionHandler == null) {
      // Capturing listeners on the root also see events whose targets are its descendants.
      if(root != null && elementFilter != null) {
        insertionHandler = new InsertionListener();
        ((EventTarget)root).addEventListener("DOMNodeInserted", insertionHandler, true);
        removalHandler = new RemovalListener();
        ((EventTarget)root).addEventListener("DOMNodeRemoved", removalHandler, true);
        addSubtree(root);
      }
    }
  }

  private void unbindRoot() {
    if(insertionHandler != null) {
      ((EventTarget)root).removeEventListener("DOMNodeInserted", insertionHandler, true);
      insertionHandler = null;
      ((EventTarget)root).removeEventListener("DOMNodeRemoved", removalHandler, true);
      removalHandler = null;
      int count = nodeStore.count();
      if(count > 0) {
        boolean hasListeners = getHasListeners();
        // The snapshot is taken before detaching, because the event must carry the removed nodes,
        // and only when someone listens.
        Node[] nodes = hasListeners ? nodeStore.toArray() : null;
        // Detaching from the highest index down keeps the remaining indices valid as removeAt
        // shifts the list.
        for(int i = count - 1; i >= 0; --i) {
          detachAt(i);
        }
        if(hasListeners) {
          // 2: interval removed
          fireIntervalRemoved(new com.dallator.util.swing.ListElementChangeEvent(this, 2, 0, count - 1, nodes));
        }
      }
    }
  }

  final class InsertionListener implements EventListener {

    @Override
    public void handleEvent(Event evt) {
      try {
        // The event target is the inserted node, so its whole subtree is filtered and added.
        ElementCollection.this.addSubtree((Node)evt.getTarget());
        if(insertionListener != null) {
          insertionListener.handleEvent(evt);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  final class RemovalListener implements EventListener {

    @Override
    public void handleEvent(Event evt) {
      try {
        if(removalListener != null) {
          removalListener.handleEvent(evt);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  final class DetachListener implements EventListener {

    @Override
    public void handleEvent(Event evt) {
      try {
        // Each stored node carries this listener, so removing it from the document removes it
        // here.
        ElementCollection.this.removeNode((Node)evt.getTarget());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  final void addSubtree(Node node) {
    // A null result means the filter accepted nothing in the subtree, so nothing is added and no
    // event fires.
    ArrayList props = collectElements(node, null);
    if(props != null) {
      int size = props.size();
      int rangeMin;
      int rangeMax;
      if(size == 1) {
        rangeMin = addNode((Node)props.get(0));
        rangeMax = rangeMin;
      } else {
        rangeMin = addNode((Node)props.get(0));
        for(int i = 1; i < size - 1; ++i) {
          addNode((Node)props.get(i));
        }
        // The event spans the index returned for the first and the last collected node. Three
        // nodes landing at 5, 6 and 7 give an event for 5 through 7.
        rangeMax = addNode((Node)props.get(size - 1));
      }
      if(getHasListeners()) {
        // 1: interval added
        fireIntervalAdded(new com.dallator.util.swing.ListElementChangeEvent(this, 1, rangeMin, rangeMax));
      }
    }
  }

  private int addNode(Node node) {
    int index = nodeStore.insert(node);
    ((EventTarget)node).addEventListener("DOMNodeRemovedFromDocument", detachHandler, false);
    return index;
  }

  private void detachAt(int index) {
    ((EventTarget)nodeStore.removeAt(index)).removeEventListener("DOMNodeRemovedFromDocument", detachHandler, false);
  }

  final void removeNode(Node node) {
    int index = nodeStore.indexOf(node);
    // The index is read before detaching so the event can report where the node was.
    detachAt(index);
    if(getHasListeners()) {
      // 2: interval removed
      fireIntervalRemoved(new com.dallator.util.swing.ListElementChangeEvent(this, 2, index, node));
    }
  }

  private ArrayList<Node> collectElements(Node node, ArrayList<Node> list) {
    // Only FILTER_ACCEPT adds the node, but children are visited whatever the verdict, so accepted
    // descendants of a rejected node are still collected in preorder.
    if(elementFilter.acceptNode(node) == NodeFilter.FILTER_ACCEPT) {
      if(list == null) {
        // The list is created lazily, so it stays null when nothing is accepted.
        list = new ArrayList<Node>();
      }
      list.add(node);
    }
    for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      list = collectElements(child, list);
    }
    return list;
  }

  /**
   * Keeps the collected nodes sorted in document order.
   */
  static final class NodeStore {

    /**
     * Kept sorted by DomPosition.compare, which is what lets the binary search work.
     */
    private final ArrayList<Node> nodes = new ArrayList<Node>();

    /**
     * Returns the current number of elements in the store.
     * 
     * @return The element count.
     */
    public int count() {
      return nodes.size();
    }

    public Node nodeAt(int offset) {
      // An out-of-range offset gives null instead of an exception.
      return (offset >= 0 && offset < nodes.size()) ? nodes.get(offset) : null;
    }

    public int insert(Node node) {
      // The search returns the insertion point, or the index of an equal position, in which case
      // the new node goes before it.
      int index = binarySearch(node, 0);
      nodes.add(index, node);
      return index;
    }

    public void removeNode(Node node) {
      nodes.remove(indexOf(node));
    }

    /**
     * Returns the removed node so the caller can unregister its listener.
     */
    public Node removeAt(int offset) {
      return nodes.remove(offset);
    }

    public int indexOf(Node node) {
      int size = nodes.size();
      // Stores of up to 32 nodes are scanned linearly by identity. Larger stores use the binary
      // search and then confirm identity at the index it found.
      if(size <= 32) {
        for(int i = 0; i < size; ++i) {
          if(node == nodes.get(i)) {
            return i;
          }
        }
        return -1;
      } else {
        int index = binarySearch(node, 0);
        if(index >= 0 && index < size && node == nodes.get(index)) {
          return index;
        } else {
          return -1;
        }
      }
    }

    /**
     * Returns the index of an equal position, or otherwise low as the insertion point. With three
     * nodes and a target between the first two, low ends at 1. It returns -1 for a null node or
     * when the comparison yields Short.MIN_VALUE, which is checked only on the negative branch.
     */
    public int binarySearch(Node node, int offset) {
      if(node != null) {
        int low = 0;
        int high = nodes.size() - 1;
        while(low <= high) {
          int mid = (low + high) / 2;
          short cmp = DomPosition.compare(node, offset, nodes.get(mid), 0);
          if(cmp < 0) {
            if(cmp == Short.MIN_VALUE) {
              return -1;
            } else {
              high = mid - 1;
            }
          } else if(cmp > 0) {
            low = mid + 1;
          } else {
            return mid;
          }
        }
        return low;
      } else {
        return -1;
      }
    }

    public Node[] toArray() {
      return nodes.toArray(new Node[0]);
    }
  }
}
