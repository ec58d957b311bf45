package com.dallator.util.dom;

import com.dallator.util.Indexable;
import com.dallator.util.SystemToolkit;
import com.dallator.util.swing.AbstractListModel;
import com.dallator.util.swing.ListDataEventExt;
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
 * The SectionList class provides a central service for all functionality
 * involving sections.
 */
public class SectionList extends AbstractListModel implements Indexable {

  public static final String DOCUMENT_PROPERTY_NAME =       "document";
  public static final String SECTION_CONFIG_PROPERTY_NAME = "sectionConfig";

  /**
   * The Document used by this list.
   */
  private Document document;

  /**
   * The SectionConfig instance passed by our client upon initialization.
   */
  SectionConfig sectionConfig;

  /**
   * The element collection used to maintain the set of elements relevant to
   * this list.
   */
  final ElementCollection elements = new ElementCollection();

  /**
   * The map holding UID-indexed section entries.
   */
  private final HashMap entriesByUid = new HashMap();

  /**
   * The list of sections known to this object.
   */
  private final ArrayList sections = new ArrayList();

  /**
   * The listener to monitor DOM attribute changes.
   */
  final DOMAttrModifiedListener attrModifiedListener = new DOMAttrModifiedListener();

  /**
   * The List implementation used to support List.
   */
  private List listView;

  /**
   * The SortedSet implementation used to support SortedSet.
   */
  private SortedSet sortedView;

  //  Instance initializer
  {
    // Every element added to or removed from the collection is routed through registerNode and
    // unregisterNode, keeping the UID map in step.
    elements.addListDataListener(new CollectionListener());
  }

  /**
   * Create new SectionList instance.
   */
  public SectionList() {
  }


  // ---- document

  /**
   * Set the document to use. If the document is different from the current one
   * the "document" property change event will be fired.
   */
  public final void setDocument(Document document) {
    if (!SystemToolkit.objectEquals(document, this.document)) {

      Document oldValue = this.document;
      this.document = document;
      // The root changes before listeners hear the property change, so they already see the new
      // document's elements.
      elements.setRoot(document);

      firePropertyChange(DOCUMENT_PROPERTY_NAME, oldValue, document);

    }
  }

  /**
   * Get the Document used by the list.
   */
  public final Document getDocument() {
    return document;
  }


  // ---- sectionConfig

  /**
   * Set the SectionConfig instance. If the SectionConfig instance is different
   * from the current one the "sectionConfig" property change event will be
   * fired.
   */
  public void setSectionConfig(SectionConfig sectionConfig) {
    if (!SystemToolkit.objectEquals(sectionConfig, this.sectionConfig)) {

      SectionConfig oldValue = this.sectionConfig;
      this.sectionConfig = sectionConfig;
      // A null config clears the filter; getSection(Node) and node registration still call
      // sectionConfig directly and need it set.
      elements.setElementFilter((this.sectionConfig != null)
          ? this.sectionConfig.getSectionNodeHandler() : null);

      firePropertyChange(SECTION_CONFIG_PROPERTY_NAME, oldValue, sectionConfig);

    }
  }

  /**
   * Get the <code>SectionConfig</code> instance used by the list. Returns
   * <code>null</code> if not yet set.
   */
  public SectionConfig getSectionConfig() {
    return sectionConfig;
  }


  // ---- sizing

  /**
   * Returns the number of sections currently available.
   *
   * @return the number of sections
   */
  public final int getSize() {

    //  Return the number of sections available
    return sections.size();
  }

  /**
   * Return whether or not no sections are available in the current state. It
   * is functionally equivalent to <code>(getSize() == 0)</code>.
   *
   * @return true if <code>getSize() == 0</code>, otherwise false
   */
  public final boolean isEmpty() {
    return sections.isEmpty();
  }

  /**
   * Return whether or not at least one section is available in the current
   * state. It is functionally equivalent to <code>(getSize() &gt; 0)</code>.
   *
   * @return true if <code>getSize() &gt; 0</code>, otherwise false
   */
  public final boolean hasContent() {
    return !sections.isEmpty();
  }

  /**
   * Get the section item at the specified index. If the specified index is out
   * of the current bounds of this list, <code>null</code> is returned.
   *
   * @param index the index of the item to retrieve
   * @return the section item at the specified index or <code>null</code> if the
   *         specified index is out of the current list bounds
   */
  public final Object getElementAt(int index) {
    if ((index >= 0) && (index < sections.size())) {
      return sections.get(index);
    } else {
      return null;
    }
  }

  /**
   * Typesafe variant of getElementAt().
   *
   * @see #getElementAt(int)
   */
  public final Section getSection(int index) {
    return (Section)getElementAt(index);
  }

  /**
   * Get the Section instance selected in relation to the Section at the
   * specified index. The lookup wraps around at both ends of the list.
   *
   * @param index     the source index
   * @param backwards if true, the section preceding the section at the
   *                  specified index is returned, otherwise the section
   *                  following it is returned
   * @return the selected section, or <code>null</code> if the index is out of
   *         the current list bounds
   */
  public final Section getSection(int index, boolean backwards) {
    if ((index >= 0) && (index < sections.size())) {

      int size = sections.size();

      if (backwards) {
        if (index > 0) {
          return (Section)sections.get(index - 1);
        } else {
          // Wraps around: index 0 going backwards yields the last section, and a single-section
          // list returns that same section.
          return (Section)sections.get(size - 1);
        }
      } else {
        if (index < (size - 1)) {
          // The pre-increment only changes the local copy of index; it is the same as index + 1.
          return (Section)sections.get(++index);
        } else {
          return (Section)sections.get(0);
        }
      }
    } else {
      return null;
    }
  }

  /**
   * Get the raw index of the specified item. This method is implemented to
   * support the <code>Indexable</code> functionality.
   *
   * @param obj the indexed object (may not be <code>null</code>)
   * @return the raw index of the specified object, or -1 if not found
   */
  public final int indexOf(Object obj) {
    if (obj == null) {
      throw new NullPointerException();
    } else {
      // A non-Section argument fails with ClassCastException rather than returning -1.
      return indexOf((Section)obj);
    }
  }

  /**
   * Get the "raw" index of the specified item. This uses the same lookup as
   * indexOf().
   *
   * @param obj the indexed object (may not be <code>null</code>)
   * @return the raw index of the specified object, or -1 if not found
   * @see #indexOf(com.dallator.util.dom.Section)
   */
  public final int lastIndexOf(Object obj) {
    if (obj == null) {
      throw new NullPointerException();
    } else {
      // Start nodes are unique among the listed sections, so the last index equals the first and
      // the same lookup serves both.
      return indexOf((Section)obj);
    }
  }

  /**
   * Return the index of the specified section. If the specified section is
   * <code>null</code> or not part of the current list, this method returns -1.
   *
   * @param section the section to get the index of
   * @return the index of the specified section, or -1 if the specified section
   *         is <code>null</code> or not part of the list
   */
  public final int indexOf(Section section) {
    if (section != null) {
      return indexOfStartNode(section.getStartNode());
    } else {
      return -1;
    }
  }

  /**
   * Returns the index of the section whose start node is the specified node.
   *
   * @param startNode the node to match a relevant section's start node against
   * @return the index of the matching section, of -1 if no such section is
   *         found
   */
  private int indexOfStartNode(Node startNode) {

    int size = sections.size();

    // Below 10 sections a linear scan by identity is used; from 10 on, the binary search depends
    // on sections staying ordered by start node, which insertSection maintains.
    if (size < 10) {
      //  For a small number of sections simply do a linear lookup
      for (int i = 0; i < size; i++) {
        if (startNode == ((Section)sections.get(i)).getStartNode()) {
          return i;
        }
      }
      return -1;
    } else {
      //  For a lot of sections do an efficient binary lookup
      int index = findInsertionIndex(startNode, 0);
      // The binary search returns an insertion point on a miss, so the node at that index must
      // still be compared by identity before it counts as a match.
      if ((index >= 0) && (index < size)
          && (startNode == ((Section)sections.get(index)).getStartNode())) {

        return index;
      } else {

        return -1;
      }
    }
  }

  /**
   * Binary search over the section start nodes for the specified boundary
   * point. Returns the matching index, the insertion index if there is no
   * match, or -1 if the node is <code>null</code> or cannot be compared.
   */
  private int findInsertionIndex(Node node, int offset) {
    if (node != null) {

      int high = 0;
      // Inverted naming: "high" is the lower search bound and "low" the upper one, so the loop
      // runs while the window is non-empty. With 12 sections both start at 0 and 11.
      int low = sections.size() - 1;
      int mid = 0;
      //searching for index
      while (low >= high) {

        mid = (low + high) / 2;

        short compare = BoundaryPoint.compareBoundaryPoints(node, offset,
            ((Section)sections.get(mid)).getStartNode(), 0);
        if (compare < 0) {
          // -32768 (Short.MIN_VALUE) is treated as "not comparable" and ends the search with -1
          // instead of narrowing the window.
          if (compare == -32768) {
            return -1;
          }
          low = mid - 1;
        } else if (compare > 0) {
          high = mid + 1;
        } else {
          return mid;
        }
      }
      // On a miss, "high" has passed "low" and is the first index whose start node follows the
      // node, so it can equal sections.size() when the node sorts after every section.
      return high;
    }

    return -1;
  }

  /**
   * Get the Section at the previous or next index position, relative to a
   * specified source Section.
   *
   * @param sourceSection the source Section; if it is <code>null</code> or not
   *                      part of the list, <code>null</code> is returned
   * @param backwards     indicates whether the previous Section should be
   *                      retrieved (true), or the next Section (false)
   */
  public final Section getSection(Section sourceSection, boolean backwards) {
    return getSection(indexOf(sourceSection), backwards);
  }

  /**
   * Get a List view of this SectionList. That involves that every method called
   * to the List view directly affects this SectionList.
   */
  public final List toList() {
    if (listView == null) {
      listView = new ListModelList(this, this);
    }
    return listView;
  }

  /**
   * Get a SortedSet view of this SectionList. That involves that every method
   * called to the SortedSet view directly affects this SectionList.
   */
  public final SortedSet toSortedSet() {
    if (sortedView == null) {
      sortedView = new ListModelSortedSet(this, this, Section.START_NODE_COMPARATOR);
    }
    return sortedView;
  }

// ---- individual range lookup methods

  /**
   * Returns the first Section found that contains the specified boundary point.
   *
   * @param forwards whether to search from the first section (true) or from
   *                 the last one (false)
   * @return the first Section found that matches, or <code>null</code> if no such
   *         Section exists
   */
  private Section findSectionAt(BoundaryPoint point, boolean forwards) {
    if (point != null) {
      return findSectionContaining(point.getContainer(), point.getOffset(),
          forwards);
    } else {
      return null;
    }
  }

  /**
   * Returns the first Section whose Range contains the specified location.
   *
   * @param parentNode the parent node of the location to find
   * @param offset     the offset of the location to find
   * @param forwards   whether to search from the first section (true) or from
   *                   the last one (false)
   * @return the matching section, or <code>null</code> if no matching section
   *         can be found
   */
  private Section findSectionContaining(Node parentNode, int offset,
      boolean forwards) {
    if (parentNode != null) {

      int size = sections.size();

      if (size > 0) {

        int start = (forwards) ? 0 : size - 1;
        int end = (forwards) ? size : -1;
        int add = (forwards) ? 1 : -1;

        for (int i = start; i != end; i += add) {

          final Section section = (Section)sections.get(i);
          final Node startNode = section.getStartNode();
          final Node endNode = section.getEndNode();
          // The end offset is one past the end node's index, so a location inside the end node
          // still falls within the section.
          if (RangeToolkit.contains(
              startNode.getParentNode(), DOMToolkit.indexOf(startNode),
              endNode.getParentNode(), DOMToolkit.indexOf(endNode) + 1,
              parentNode, offset)) {

            return section;
          }
        }
      }
    }
    return null;
  }


  // ---- visit sections

  /**
   * Visiting sections from a boundary point; this currently does nothing.
   */
  private void visitSections(Node parentNode, int offset,
      SectionHandler handler, boolean forwardToRoot) {
  }


  // ---- individual range handling

  /**
   * Process Ranges using the ranges contained in this list. The method accepts
   * an individual range and a <code>SectionHandler</code> implementation which
   * may perform some operations on the passed section. The handler may decide
   * whether the iteration should continue or end after the current section.
   *
   * @param range      the Range to iterate over; may not be <code>null</code>
   * @param handler    the handler to use; may not be <code>null</code>
   * @param backwards  whether the iteration should run backwards
   * @param descriptor the range descriptor to use for each section found
   * @param relation   the relation a section must have to the range to be
   *                   handled; may not be <code>null</code>
   * @return whether the operation was exited prematurely
   */
  public final boolean iterate(
      final Range range,
      SectionHandler handler,
      boolean backwards,
      RangeDescriptor descriptor,
      RangeRelation relation) {

    //  Consistency check
    if ((range != null) && (handler != null) && (relation != null)) {

      int size = sections.size();

      if (size > 0) {

        //  Define index boundaries
        int start;
        int end;
        int add;
        if (backwards) {
          start = size - 1;
          end = -1;
          add = -1;
        } else {
          start = 0;
          end = size;
          add = 1;
        }

        for (int i = start; i != end; i += add) {

          final Section section = (Section)sections.get(i);
          if (relation.appliesTo(section, descriptor, range)) {

            //  The section matches the specified range and relation.
            //  Handle it
            if (handler.handleSection(section)) {
              return true;
            }
          }
        }

      }
    }

    return false;
  }

  /**
   * Iterate over all Sections matching the specified ranges array, using the
   * specified parameters for each range.
   *
   * @param ranges      the ranges array to be checked against
   * @param handler     the handler to use
   * @param backwards   whether to iterate downwards or upwards
   * @param descriptor  the range descriptor to be applied
   * @param relation the relationship mode
   * @return <code>true</code> if the iteration was stopped prematurely
   */
  public final boolean iterate(
      Range[] ranges,
      SectionHandler handler,
      boolean backwards,
      RangeDescriptor descriptor,
      RangeRelation relation) {

    if (ranges != null) {

      int start;
      int end;
      int add;

      if (backwards) {
        start = ranges.length - 1;
        end = -1;
        add = -1;
      } else {
        start = 0;
        end = ranges.length;
        add = 1;
      }

      for (int i = start; i != end; i += add) {

        if (iterate(ranges[i], handler, backwards, descriptor, relation)) {
          return true;
        }
      }
    }

    return false;
  }


  // ---- ranges handling

  /**
   * Process the nodes of the specified Range using the NodeHandler passed.
   * This delegates to the element collection of this list.
   */
  public boolean iterate(Range range, NodeHandler handler,
      boolean backwards) {
    return elements.iterate(range, handler, backwards);
  }

  /**
   * Process the nodes of the specified Ranges using the NodeHandler passed.
   * This delegates to the element collection of this list.
   */
  public boolean iterate(Range[] ranges, NodeHandler handler,
      boolean backwards) {
    return elements.iterate(ranges, handler, backwards);
  }


  // ---- individual section lookup methods

  /**
   * Returns the first section having the specified UID, or <code>null</code> if
   * no such section can be found.
   */
  public final Section getSection(String uid) {
    if (uid != null) {

      SectionEntry entry = (SectionEntry)entriesByUid.get(uid);

      return (entry != null) ? entry.section : null;

    } else {
      return null;
    }
  }

  /**
   * Return whether the specified UID is already in use for at least one section.
   * Returns false if the specified UID is free or <code>null</code>.
   *
   * @param uid the UID to check
   * @return true if another section already uses the specified UID
   */
  public final boolean containsUID(String uid) {
    if (uid != null) {
      return entriesByUid.containsKey(uid);
    } else {
      return false;
    }
  }

  /**
   * Check whether the specified UID is available. Return true if the UID is
   * available, i.e. it is not <code>null</code> and not already in use for
   * another section.
   */
  public final boolean isUIDAvailable(String uid) {
    if (uid != null) {
      return !entriesByUid.containsKey(uid);
    } else {
      return false;
    }
  }

  /**
   * Check whether the specified node is either the start or the end node of an
   * existing section, and if yes return that section.
   *
   * @param node the node to check
   * @return the section starting or ending with the specified node, or
   *         <code>null</code> if no such section exists
   */
  public final Section getSection(Node node) {

    //  Check whether the specified node is a section node
    if (sectionConfig.isSectionNode(node)) {

      //  Use the UID to get the section
      Section section = getSection(sectionConfig.getUID(node));

      //  Check whether the node matches the section
      if ((section != null)
          && ((node == section.getStartNode())
          || (node == section.getEndNode()))) {

        return section;
      } else {
        return null;
      }

    } else {

      return null;
    }
  }


  // ---- node registry

  /**
   * Register the passed node with the specified UID.
   *
   * @param node the node to register
   * @param uid  the UID to register it with
   */
  final void registerNode(Node node, String uid) {
    // Empty and null UIDs are ignored, so nodes without a UID never create an entry.
    if ((uid != null) && (uid.length() > 0)) {

      if (sectionConfig.isSectionStartNode(node)) {

        //  Check whether we already handled this UID
        SectionEntry entry = (SectionEntry)entriesByUid.get(uid);

        if (entry == null) {

          //  Create new entry
          entry = new SectionEntry();
          entriesByUid.put(uid, entry);

        }

        // Only the first start node seen for a UID forms the section; later ones wait in order in
        // the entry until the current one is unregistered.
        if (entry.startNode == null) {

          //  Add node
          entry.startNode = node;

          //  If the corresponding end node already is available add it
          if (entry.endNode != null) {

            // A section exists only once both a start and an end node are known, so register order
            // between start and end does not matter.
            entry.section = new Section(
                entry.startNode, entry.endNode);
            insertSection(entry.section);

          }
        } else {

          //  Add the node as an additional node
          entry.pushStartNode(node);
        }

      } else if (sectionConfig.isSectionEndNode(node)) {

        //  Check whether we already handled this UID
        SectionEntry entry = (SectionEntry)entriesByUid.get(uid);

        if (entry == null) {

          //  Create new entry
          entry = new SectionEntry();
          entriesByUid.put(uid, entry);

        }

        if (entry.endNode == null) {

          //  Add node
          entry.endNode = node;

          //  If the corresponding start node already is available add it
          if (entry.startNode != null) {

            entry.section = new Section(
                entry.startNode, entry.endNode);
            insertSection(entry.section);
          }
        } else {

          //  Add the node as an additional node
          entry.pushEndNode(node);
        }
      }
    }
  }

  /**
   * Unregister the specified node with the specified UID.
   *
   * @param node the node to unregister
   * @param uid  the UID to unregister it with
   */
  final void unregisterNode(Node node, String uid) {
    if ((uid != null) && (uid.length() > 0)) {

      //  Check whether we already handled this UID
      SectionEntry entry = (SectionEntry)entriesByUid.get(uid);

      // This dereferences the entry without a null check, so the UID must have been registered
      // before it is unregistered.
      if (node == entry.startNode) {

        //  Remove the start node
        entry.startNode = null;

        //  Check for secondary start nodes
        Node nextNode = entry.popStartNode();
        if (nextNode != null) {

          if (entry.endNode != null) {

            //  Had a defined section. Throw existing start node and
            //  create new section
            entry.section = null;
            // The section is looked up by its old start node, so removal must happen before
            // entry.startNode is replaced.
            removeSection(node);
            entry.startNode = nextNode;
            entry.section = new Section(entry.startNode, entry.endNode);
            // Re-inserted through the binary search because the promoted start node can sit at a
            // different position in the list.
            insertSection(entry.section);

          } else {

            //  Set secondary start node as first one
            entry.startNode = nextNode;

          }
        } else {

          //  No secondary start node available

          //  Check whether the corresponding end nodes exists
          if (entry.endNode != null) {

            //  Need to remove the section that had been present
            entry.section = null;
            removeSection(node);

          } else {

            //  Entry not used anymore. Throw.
            entriesByUid.remove(uid);

          }
        }

      } else if (node == entry.endNode) {

        //  Remove the end node
        entry.endNode = null;

        //  Check for secondary end nodes
        Node nextNode = entry.popEndNode();
        if (nextNode != null) {

          if (entry.startNode != null) {

            //  Had a defined section. Throw existing end node and
            //  create new section
            entry.section = null;
            // Only the end node changes here, so the section is still found through its unchanged
            // start node.
            removeSection(entry.startNode);
            entry.endNode = nextNode;
            entry.section = new Section(entry.startNode, entry.endNode);
            insertSection(entry.section);

          } else {

            //  Set secondary end node as first one
            entry.endNode = nextNode;

          }
        } else {

          // no secondary end node available

          //  Check whether the corresponding start nodes exists
          if (entry.startNode != null) {

            //  Need to remove the section that had been present
            entry.section = null;
            removeSection(entry.startNode);

          } else {

            //  Entry not used anymore. Throw.
            entriesByUid.remove(uid);
          }
        }

      } else {

        //  Remove as an additional node
        entry.removeAdditionalNode(node);

        // The entry is dropped only after its primary and queued nodes are all gone, so a later
        // node with the same UID starts afresh.
        if (entry.isEmpty()) {
          entriesByUid.remove(uid);
        }
      }
    }
  }


  // ---- section handling

  /**
   * Insert the specified section into the section list.
   *
   * @param section the section to insert
   */
  private void insertSection(Section section) {

    int index = findInsertionIndex(section.getStartNode(), 0);

    // Adding at the insertion index keeps sections in document order by start node; the event
    // reports just that single index.
    sections.add(index, section);
    fireIntervalAdded(new ListDataEventExt(this,
        ListDataEvent.INTERVAL_ADDED, index));
  }

  /**
   * Remove the section having the specified start node.
   *
   * @param startNode the start node of the section to remove
   */
  private void removeSection(Node startNode) {

    int index = indexOfStartNode(startNode);

    // Assumes the section is present; an index of -1 would make remove throw.
    Section oldSection = (Section)sections.remove(index);

    fireIntervalRemoved(new ListDataEventExt(this,
        ListDataEvent.INTERVAL_REMOVED, index, oldSection));
  }


  // ---- elements collection listener

  final class CollectionListener implements ListDataListener {
    public void intervalAdded(ListDataEvent event) {
      final ListDataEventExt extEvent = (ListDataEventExt)event;
      final int high = extEvent.getIndex1();
      //  Handle the added intervals starting at the lowest index
      for (int i = extEvent.getIndex0(); i <= high; i++) {
        attachListeners(elements.item(i));
      }
    }

    public void contentsChanged(ListDataEvent event) {
      final ListDataEventExt extEvent = (ListDataEventExt)event;
      int low = extEvent.getIndex0();
      int high = extEvent.getIndex1();
      //  Handle the old values
      for (int i = high; i >= low; i--) {
        detachListeners((Node) extEvent.getOldValue(i));
      }
      //  Handle the new values
      for (int i = low; i <= high; i++) {
        attachListeners(elements.item(i));
      }
    }

    public void intervalRemoved(ListDataEvent event) {
      final ListDataEventExt extEvent = (ListDataEventExt)event;
      //  Handle the removed intervals
      int low = extEvent.getIndex0();
      for (int i = extEvent.getIndex1(); i >= low; i--) {
        detachListeners((Node) extEvent.getOldValue(i));
      }
    }

    private void attachListeners(final Node node) {
      //  Add listeners
      ((EventTarget)node).addEventListener(
          "DOMAttrModified", attrModifiedListener, false);
      //  Register the node
      registerNode(node,
          sectionConfig.getUID(node));
    }

    private void detachListeners(final Node node) {
      //  Remove listeners
      ((EventTarget)node).removeEventListener(
          "DOMAttrModified", attrModifiedListener, false);
      //  Unregister the node
      unregisterNode(node,
          sectionConfig.getUID(node));
    }
  }


  // ---- DOM attribute listener

  final class DOMAttrModifiedListener implements EventListener {
    public void handleEvent(Event event) {
      try {
        MutationEvent mutationEvent = (MutationEvent)event;
        Attr relatedAttr = (Attr)mutationEvent.getRelatedNode();

        // Only changes to the UID attribute are handled; on MODIFICATION the node leaves its old
        // UID before joining the new one.
        if ((mutationEvent.getEventPhase() == Event.AT_TARGET)
            && sectionConfig.isUIDAttr(relatedAttr)) {

          switch (mutationEvent.getAttrChange()) {

            case MutationEvent.ADDITION:
              registerNode((Node)mutationEvent.getTarget(),
                  relatedAttr.getValue());
              break;
            case MutationEvent.MODIFICATION:
              Node target = (Node)mutationEvent.getTarget();
              unregisterNode(target, mutationEvent.getPrevValue());
              registerNode(target, mutationEvent.getNewValue());
              break;
            case MutationEvent.REMOVAL:
              unregisterNode((Node)mutationEvent.getTarget(),
                  relatedAttr.getValue());
              break;
          }
        }

      } catch (Throwable t) {
        //  Don't trouble events with exceptions
        t.printStackTrace();
      }
    }
  }

  // ---- SectionEntry

  static final class SectionEntry {
    public Node startNode;
    private LinkedHashSet startNodes;
    public Node endNode;
    private LinkedHashSet endNodes;
    public Section section;

    //  Constructor
    public SectionEntry() {

    }

    //  Add an additional start node
    public void pushStartNode(final Node node) {
      if (startNodes == null) {
        // LinkedHashSet keeps insertion order for the oldest-first pops and ignores a node pushed
        // twice.
        startNodes = new LinkedHashSet();
      }
      startNodes.add(node);
    }

    //  Add an additional end node
    public void pushEndNode(final Node node) {
      if (endNodes == null) {
        endNodes = new LinkedHashSet();
      }
      endNodes.add(node);
    }

    //  Take the oldest additional start node
    public Node popStartNode() {
      if ((startNodes != null) && (!startNodes.isEmpty())) {
        Iterator iterator = startNodes.iterator();
        Node node = (Node)iterator.next();
        iterator.remove();
        return node;
      } else {
        return null;
      }
    }

    //  Take the oldest additional end node
    public Node popEndNode() {
      if ((endNodes != null) && (!endNodes.isEmpty())) {
        Iterator iterator = endNodes.iterator();
        Node node = (Node)iterator.next();
        iterator.remove();
        return node;
      } else {
        return null;
      }
    }

    //  Remove an additional start or end node
    public boolean removeAdditionalNode(final Node node) {
      // Start nodes are tried first; the same node is not expected in both queues.
      if ((startNodes != null) && startNodes.remove(node)) {
        return true;
      } else if ((endNodes != null) && endNodes.remove(node)) {
        return true;
      } else {
        return false;
      }
    }

    //  Check empty
    public boolean isEmpty() {
      return ((startNode == null) && (endNode == null)
          && ((startNodes == null) || startNodes.isEmpty())
          && ((endNodes == null) || endNodes.isEmpty()));
    }
  }
}
