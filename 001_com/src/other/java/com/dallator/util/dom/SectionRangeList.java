package com.dallator.util.dom;

import com.dallator.util.SystemToolkit;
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
 * The SectionRangeList class maps the Section instances managed by a SectionList
 * to the Range instances derived from these Sections, using a specified
 * <code>RangeDescriptor</code>.
 * <p>This class implements the <code>ListModel</code> interface, making its
 * elements available to e.g. Swing components. The set of Range instances
 * shrinks, grows and keeps the model updated as the set of Sections is
 * changing.
 */
public class SectionRangeList extends AbstractListModel {

  /**
   * Stores the SectionList to listen to. This may be <code>null</code>.
   */
  SectionList sectionList;

  /**
   * The listener for changes of the Document used by the SectionList.
   */
  private DocumentListener documentListener;

  /**
   * The listener for changes of the set of SectionList elements used by the
   * SectionRangeList.
   */
  private SectionListListener sectionListListener;

  /**
   * Stores the RangeDescriptor to use. This must not be <code>null</code>.
   */
  private final RangeDescriptor descriptor;

  /**
   * Stores the SectionData instances.
   */
  private final ArrayList sectionDataList = new ArrayList();

  /**
   * Stores the Document this list is currently attached to.
   */
  Document document;

  /**
   * Collects sections containing elements whose contents have changed. This
   * collection is cleared when the changed ranges are refreshed.
   */
  final HashSet changedSections = new HashSet();

  /**
   * Stores the listener for changes of the Document's subtree.
   */
  private SubtreeModifiedListener subtreeListener;

  /**
   * Create a SectionRangeList with the specified RangeDescriptor instance.
   *
   * @param descriptor the RangeDescriptor to use; may not be <code>null</code>
   * @throws IllegalArgumentException if the specified RangeDescriptor is
   *                                  <code>null</code>
   */
  public SectionRangeList(RangeDescriptor descriptor) {
    super();

    //  Check the descriptor
    if (descriptor == null) {
      throw new IllegalArgumentException("rangeDescriptor may not be null");
    }
    //  Set the current mode
    this.descriptor = descriptor;
  }

  /**
   * Create a SectionRangeList with the specified SectionList instance and
   * RangeDescriptor.
   *
   * @param sectionList the SectionList to listen to; may be <code>null</code>
   * @param descriptor  the RangeDescriptor to use; may not be <code>null</code>
   * @throws IllegalArgumentException if the specified RangeDescriptor is
   *                                  <code>null</code>
   */
  public SectionRangeList(SectionList sectionList, RangeDescriptor descriptor) {
    this(descriptor);

    setSectionList(sectionList);
  }


  // ---- sectionList

  /**
   * Set the SectionList to use. If the SectionList is different from the
   * current one the "sectionList" property change event will be fired.
   *
   * @param sectionList the SectionList to use; may be <code>null</code>
   */
  public final void setSectionList(final SectionList sectionList) {
    if (!SystemToolkit.objectEquals(sectionList, this.sectionList)) {

      //  Remember the current list
      SectionList oldList = this.sectionList;

      if (this.sectionList != null) {
        // Listeners are removed from the old list before it is replaced, so no event from it
        // reaches this list after the switch.
        this.sectionList.removePropertyChangeListener(SectionList.DOCUMENT_PROPERTY_NAME, documentListener);
        documentListener = null;
        this.sectionList.removeListDataListener(sectionListListener);
        sectionListListener = null;
        this.sectionList = null;
      }

      //  Detach from current document
      syncDocument();

      //  Remove all current entries
      if (!sectionDataList.isEmpty()) {
        // Removal runs while this.sectionList is null; disposeSectionData only touches the stored
        // data, so that is fine.
        removeIntervals(0, sectionDataList.size() - 1);
      }

      //  Set the list to use
      this.sectionList = sectionList;

      if (this.sectionList != null) {
        //  Listen for changes of the Document used by the SectionList
        documentListener = new DocumentListener();
        this.sectionList.addPropertyChangeListener(SectionList.DOCUMENT_PROPERTY_NAME, documentListener);
        //  Listen for changes of the SectionList's elements
        sectionListListener = new SectionListListener();
        this.sectionList.addListDataListener(sectionListListener);
      }

      //  Sync to current document
      syncDocument();

      //  Sync with the new backend
      if ((this.sectionList != null) && !this.sectionList.isEmpty()) {
        // The ranges are created before the property change fires, so listeners see the filled
        // model.
        addIntervals(0, this.sectionList.getSize() - 1);
      }

      //  Fire property change
      firePropertyChange("sectionList", oldList, sectionList);
    }
  }

  /**
   * Get the SectionList used by this list. Returns <code>null</code> if not yet
   * set.
   */
  public final SectionList getSectionList() {
    return sectionList;
  }


  // ---- document attachment

  final void attachDocument(Document document) {
    if (!SystemToolkit.objectEquals(document, this.document)) {
      if (this.document != null) {
        if (!changedSections.isEmpty()) {
          // Pending changes belong to the old document and would refer to sections that are no
          // longer tracked.
          changedSections.clear();
        }
        ((EventTarget)this.document).removeEventListener("DOMSubtreeModified", subtreeListener, false);
      }

      //  Set the current document
      this.document = document;

      if (this.document != null) {
        if (subtreeListener == null) {
          subtreeListener = new SubtreeModifiedListener();
        }
        ((EventTarget)this.document).addEventListener("DOMSubtreeModified", subtreeListener, false);
      } else {
        // Dropped on detach; a later attach creates a fresh listener.
        subtreeListener = null;
      }
    }
  }

  private void syncDocument() {
    attachDocument((sectionList != null) ? sectionList.getDocument() : null);
  }


  // ---- descriptor

  /**
   * Return the RangeDescriptor instance used by this list. The value returned
   * has been passed to the constructor before.
   *
   * @return the RangeDescriptor instance used by this list
   */
  public final RangeDescriptor getRangeDescriptor() {
    return descriptor;
  }


  // ---- ListModel support

  /**
   * Get the current number of elements.
   */
  public int getSize() {
    return sectionDataList.size();
  }

  /**
   * Get the element in the list at the specified index.
   */
  public Object getElementAt(final int index) {
    return ((SectionData)sectionDataList.get(index)).range;
  }


  // ---- update handling

  /**
   * Add one or more Range intervals, starting at the specified index.
   *
   * @param startIndex the start index (including)
   * @param endIndex   the end index (including)
   */
  final void addIntervals(final int startIndex, final int endIndex) {

    //  Add all entries to the list
    for (int i = startIndex; i <= endIndex; i++) {
      // Each index is read from the section list as it is now, so this must run after the section
      // list has changed and in ascending order, because each add shifts the data list.
      createSectionData(i);
    }

    //  The interval has been added
    fireIntervalAdded(startIndex, endIndex);
  }

  /**
   * Remove one or more Range intervals.
   *
   * @param startIndex the start index (including)
   * @param endIndex   the end index (including)
   */
  final void removeIntervals(final int startIndex, final int endIndex) {

    //  Remove the entries
    for (int i = startIndex; i <= endIndex; i++) {
      // Each removal shifts the rest down, so the entry at startIndex is removed on every pass.
      disposeSectionData(startIndex);
    }

    //  Fire event

    fireIntervalRemoved(startIndex, endIndex);
  }

  /**
   * Update one or more Range intervals.
   *
   * @param startIndex the start index (including)
   * @param endIndex   the end index (including)
   */
  final void updateIntervals(final int startIndex, final int endIndex) {

    //  Replace the old entries
    for (int i = startIndex; i <= endIndex; i++) {
      // Disposal removes the old listeners before the new data object attaches fresh ones at the
      // same index.
      disposeSectionData(i);
      createSectionData(i);
    }

    //  The interval has been changed
    fireContentsChanged(startIndex, endIndex);
  }


// ---- helper methods

  /**
   * Create the SectionData instance to be associated with the specified index
   * and add it to the internal list.
   *
   * @param index the index to create the SectionData for
   */
  private void createSectionData(int index) {

    //  Retrieve the section
    Section section = sectionList.getSection(index);

    //  Create the new data object
    SectionData data = new SectionData();
    data.section = section;
    data.range = computeRange(section);

    //  Add the keep-in-sync listener
    Node node = getLocationNode(descriptor.getStartLocation(), section.getStartNode());
    data.startNodeListener = new NodeContentListener(node, section);
    addContentListeners(node, data.startNodeListener);
    node = getLocationNode(descriptor.getEndLocation(), section.getEndNode());
    data.endNodeListener = new NodeContentListener(node, section);
    addContentListeners(node, data.endNodeListener);

    //  Add the range at the appropriate location
    sectionDataList.add(index, data);
  }

  /**
   * Dispose the SectionData instance currently associated with the specified
   * index.
   *
   * @param index the index to dispose the SectionData for
   */
  private void disposeSectionData(int index) {

    //  Retrieve the existing object
    SectionData data = (SectionData)sectionDataList.remove(index);

    //  Remove the keep-in-sync listener from the nodes it was added to
    removeContentListeners(data.startNodeListener.node, data.startNodeListener);
    removeContentListeners(data.endNodeListener.node, data.endNodeListener);

  }

  private Range computeRange(Section section) {
    //  Create the range
    return section.getRange(new BoundaryContainer(), descriptor);
  }

  /**
   * Returns the node to listen to for the specified descriptor location:
   * the parent of the section node for locations 1 and 2, the section node
   * itself for locations 3 and 4, otherwise <code>null</code>.
   */
  private Node getLocationNode(int location, Node node) {
    switch (location) {
      case 1:
      case 2:
        // The parent is watched, so inserting or removing siblings around the section node marks
        // the section as changed.
        return node.getParentNode();
      case 3:
      case 4:
        return node;
    }
    // An unlisted location returns null, and addContentListeners would then fail on the cast.
    return null;
  }

  private void addContentListeners(Node node, EventListener listener) {
    ((EventTarget)node).addEventListener("DOMNodeInserted", listener, false);
    ((EventTarget)node).addEventListener("DOMNodeRemoved", listener, false);
  }

  private void removeContentListeners(Node node, EventListener listener) {
    ((EventTarget)node).removeEventListener("DOMNodeInserted", listener, false);
    ((EventTarget)node).removeEventListener("DOMNodeRemoved", listener, false);
  }

  final void refreshChangedRanges() {
    if (!changedSections.isEmpty()) {
      //  Get the indexes to be refreshed and fire a ListDataEvent
      int lowestIndex = Integer.MAX_VALUE;
      int highestIndex = Integer.MIN_VALUE;
      for (Iterator i = changedSections.iterator(); i.hasNext();) {
        //  Get the section
        final Section section = (Section)i.next();
        int index = sectionList.indexOf(section);
        if (index != -1) {
          //  Remember the range
          if (index < lowestIndex) {
            lowestIndex = index;
          }
          if (index > highestIndex) {
            highestIndex = index;
          }
        }
      }
      changedSections.clear();

      // Still MIN_VALUE means none of the changed sections is in the list any more, so nothing
      // fires.
      if (highestIndex != Integer.MIN_VALUE) {
        //  Recompute the ranges
        for (int i = lowestIndex; i <= highestIndex; i++) {
          //  Retrieve the existing object
          SectionData data = (SectionData)sectionDataList.get(i);
          data.range = computeRange(data.section);
        }

        fireContentsChanged(lowestIndex, highestIndex);
      }
    }
  }

  /**
   * Return an array of the currently available Range instances.
   */
  public Range[] toRangeArray() {
    return (Range[])toArray(new Range[getSize()]);
  }

  // ---- inner classes

  static final class SectionData {
    public Section section;
    public Range range;
    public NodeContentListener startNodeListener;
    public NodeContentListener endNodeListener;
  }

  final class SectionListListener implements ListDataListener {
    public void intervalAdded(ListDataEvent event) {
      SectionRangeList.this.addIntervals(event.getIndex0(), event.getIndex1());
    }

    public void intervalRemoved(ListDataEvent event) {
      SectionRangeList.this.removeIntervals(event.getIndex0(), event.getIndex1());
    }

    public void contentsChanged(ListDataEvent event) {
      SectionRangeList.this.updateIntervals(event.getIndex0(), event.getIndex1());
    }
  }

  final class DocumentListener implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent event) {
      SectionRangeList.this.syncDocument();
    }
  }


  // ---- DOM event listeners

  final class NodeContentListener implements EventListener {
    private final Node node;
    private final Section section;

    public NodeContentListener(Node node, Section section) {
      this.node = node;
      this.section = section;
    }

    public void handleEvent(Event event) {
      // Events only matter for a mutation under the watched node and while a document is attached;
      // they are recorded here and handled on the subtree-modified event.
      if ((SectionRangeList.this.document != null) && isRelevantMutation((MutationEvent)event)) {
        SectionRangeList.this.changedSections.add(section);
      }
    }

    private boolean isRelevantMutation(MutationEvent event) {
      // Events bubbling up from deeper descendants have a different related node and are ignored.
      if (event.getRelatedNode() == node) {
        String type = event.getType();
        return type.equals("DOMNodeInserted") || type.equals("DOMNodeRemoved");
      } else {
        return false;
      }
    }
  }

  final class SubtreeModifiedListener implements EventListener {
    public void handleEvent(Event event) {
      // DOMSubtreeModified follows the finer mutation events, so all changes collected from one
      // mutation are handled together here.
      SectionRangeList.this.refreshChangedRanges();
    }
  }
}
