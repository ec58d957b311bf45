/*
 * Inserts and removes document markers, which are processing instructions placed inside text, by
 * running the editor kit's split, insertion, deletion and merge operations on the DOM. To add a
 * marker, the text node at a point is split, the split-off half is placed after the original, and
 * the instruction goes between the two halves. To remove one, the instruction is deleted and the
 * text nodes on either side are merged again. Each operation gets a list holding the caret
 * selection, which is applied again at the end. Listeners hear of each add and remove; subclasses
 * supply the instruction name, the marker lookup and each marker's length.
 */
package com.dallator.edf.marker;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.dom.TextMerge;
import com.dallator.edf.dom.TextSplit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.marker.MarkerChangeEvent;
import com.dallator.xml.core.view.css.marker.MarkerChangeListener;
import com.dallator.xml.core.view.css.marker.MarkerData;
import com.dallator.xml.core.view.css.marker.MarkerHandler;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.ranges.Range;

public abstract class AbstractDocumentMarkerHandler implements MarkerHandler {
  private XMLEditorKit editorKit;
  /**
   * Stays null until the first listener is added, so fireMarkerChange checks for null before
   * iterating.
   */
  private ArrayList markerChangeListeners = null;
  private Annotator annotator = null;

  public AbstractDocumentMarkerHandler(XMLEditorKit editorKit, Annotator annotator) {
    super();
    this.annotator = annotator;
    this.editorKit = editorKit;
  }

  public void setAnnotator(Annotator annotator) {
    this.annotator = annotator;
  }
  // MarkerHandler interface

  public void addMarker(BoundaryPoint insertPosition, String value) {
    // The selection goes into the list given to every edit operation so its boundaries can follow
    // the node changes; selectRange then applies it to the caret again.
    BoundaryContainer selection = editorKit.getComponent().getCaret().getSelection();
    BoundaryPoint result = null;
    ArrayList boundaryContainerList = new ArrayList();
    boundaryContainerList.add(selection);
    // Only a point inside a text or CDATA node gets a marker; any other point leaves the document
    // unchanged.
    if (DOMToolkit.isTextOrCDATANode(insertPosition.getContainer())) {
      ProcessingInstruction marker = createMarkerInstruction(value);
      if (marker != null) {
        result = splitTextForMarker(insertPosition, boundaryContainerList, selection);
        insertMarkerInstruction(result, marker, boundaryContainerList, selection);
      }
    }
  }

  /**
   * Splits the text node at insertPosition into two text nodes and moves insertPosition
   * between them in the parent node.
   * @return the position for the new marker.
   */
  private BoundaryPoint splitTextForMarker(BoundaryPoint insertPosition, ArrayList boundaryContainerList, BoundaryContainer selection) {
    BoundaryPoint result;
    TextSplit split = new TextSplit(editorKit);
    split.setPosition(insertPosition.getContainer(), insertPosition.getOffset());
    split.setBoundaryContainerList(boundaryContainerList);
    split.performEditOperation();
    Node newNode = split.getNewNode();
    Node formerNode = insertPosition.getContainer();
    // The caller's point is changed in place: if the split node is child 3 of its parent, the
    // point becomes (parent, 4), the slot just after it.
    insertPosition.setOffset(DOMToolkit.indexOf(formerNode) + 1);
    insertPosition.setContainer(formerNode.getParentNode());
    // Operation to insert the split-off text after the former node
    ChildInsertion childOp = new ChildInsertion(editorKit);
    childOp.setNode(newNode);
    childOp.setPosition(insertPosition);
    childOp.setBoundaryContainerList(boundaryContainerList);
    childOp.performEditOperation();
    // Once the split-off text is inserted at index 4, the point sits between the two halves, which
    // is where the instruction goes.
    result = insertPosition;
    selectRange(selection);
    return result;
  }

  private ProcessingInstruction createMarkerInstruction(String value) {
    ProcessingInstruction result = null;
    if (editorKit != null) {
      // The subclass gives the instruction's target, and value becomes its data.
      result = editorKit.getDocument().createProcessingInstruction(getDocumentMarkerName(), value);
    }
    return result;
  }

  /**
   * Target name of the processing instructions this handler creates.
   */
  protected abstract String getDocumentMarkerName();

  private void insertMarkerInstruction(BoundaryPoint insertPosition, ProcessingInstruction node, ArrayList boundaryContainerList, BoundaryContainer selection) {
    // Operation to insert PI
    ChildInsertion childOp = new ChildInsertion(editorKit);
    childOp.setNode(node);
    childOp.setPosition(insertPosition);
    childOp.setBoundaryContainerList(boundaryContainerList);
    childOp.performEditOperation();
    // This runs after the insertion, so the child at offset + 1 is the split-off text that follows
    // the new instruction.
    notifyListenerForAdd(insertPosition, node);
    selectRange(selection);
  }

  public void removeMarker(BoundaryPoint point) {
    BoundaryContainer selection = editorKit.getComponent().getCaret().getSelection();
    ArrayList boundaryContainerList = new ArrayList();
    boundaryContainerList.add(selection);
    if (DOMToolkit.isTextOrCDATANode(point.getContainer())) {
      ProcessingInstruction marker = getDocumentMarker(point);
      if (marker == null) {
        return;
      }
      // The point moves from the text to the marker's slot in its parent. After deletion, that
      // offset refers to the node that followed the marker; with a marker at index 4, the texts
      // end up at 3 and 4 and are merged there.
      point.setOffset(DOMToolkit.indexOf(marker));
      point.setContainer(marker.getParentNode());
      deleteMarkerInstruction(marker, boundaryContainerList);
      mergeAdjacentText(point, boundaryContainerList);
      selectRange(selection);
    }
  }

  /**
   * Same steps as the point-based removal, but without the lookup, so the marker must already have
   * a parent node.
   */
  public void removeMarker(ProcessingInstruction marker) {
    BoundaryContainer selection = editorKit.getComponent().getCaret().getSelection();
    ArrayList boundaryContainerList = new ArrayList();
    boundaryContainerList.add(selection);
    BoundaryPoint point = new BoundaryPoint();
    point.setOffset(DOMToolkit.indexOf(marker));
    point.setContainer(marker.getParentNode());
    deleteMarkerInstruction(marker, boundaryContainerList);
    mergeAdjacentText(point, boundaryContainerList);
    selectRange(selection);
  }

  /**
   * Get the marker instruction belonging to the point, returns <code>null</code> if no
   * marker is associated.
   */
  protected abstract ProcessingInstruction getDocumentMarker(BoundaryPoint point);

  private void deleteMarkerInstruction(ProcessingInstruction marker, ArrayList boundaryContainerList) {
    // Listeners are told before deletion because notifyListenerForRemove reads the marker's next
    // sibling, which a removed node no longer has.
    notifyListenerForRemove(marker);
    ChildDeletion childDeletion = new ChildDeletion(editorKit);
    childDeletion.setNode(marker);
    childDeletion.setBoundaryContainerList(boundaryContainerList);
    childDeletion.performEditOperation();
  }

  /**
   * Merges the text nodes on both sides of insertPosition into one, so that removing a marker
   * does not leave the text fragmented.
   */
  private void mergeAdjacentText(BoundaryPoint insertPosition, ArrayList boundaryContainerList) {
    Node parent = insertPosition.getContainer();
    int offset = insertPosition.getOffset();
    // Offset 0 has no node before the point, so no merge is tried; offsets past getMaxOffset are
    // skipped the same way.
    if (offset < 1 || offset > BoundaryPoint.getMaxOffset(parent)) {
      return;
    }
    Node prevSibl = DOMToolkit.getChild(parent, offset - 1);
    Node nextSibl = DOMToolkit.getChild(parent, offset);
    // Merging happens only when both neighbours are text or CDATA; a marker next to an element
    // leaves the text as it is.
    if (DOMToolkit.isTextOrCDATANode(prevSibl) && DOMToolkit.isTextOrCDATANode(nextSibl)) {
      TextMerge merge = new TextMerge(editorKit);
      merge.setFirstNode((CharacterData) prevSibl);
      merge.setSecondNode((CharacterData) nextSibl);
      merge.setBoundaryContainerList(boundaryContainerList);
      merge.performEditOperation();
    }
  }

  public boolean hasMarkerData() {
    return true;
  }

  /**
   * Returns true if and only if the given BoundaryPoint has a marker.
   * @param point BoundaryPoint to be checked.
   * @return <code>true</code> if point has a marker, otherwise <code>false</code>.
   */
  public boolean isMarked(BoundaryPoint point) {
    // Depends entirely on the subclass lookup returning null for unmarked points.
    return getDocumentMarker(point) != null;
  }

  public void addMarkerChangeListener(MarkerChangeListener listener) {
    if (markerChangeListeners == null) {
      markerChangeListeners = new ArrayList();
    }
    markerChangeListeners.add(listener);
  }

  public void removeMarkerChangeListener(MarkerChangeListener listener) {
    if (markerChangeListeners != null) {
      markerChangeListeners.remove(listener);
    }
  }

  public Annotator getAnnotator() {
    return annotator;
  }

  /**
   * Returns null unless the node is text or CDATA with a previous sibling. Otherwise it builds one
   * entry for each marker the subclass finds starting from that sibling, sized by getLength.
   */
  public MarkerData[] getMarkerData(Node node) {
    MarkerData[] result = null;
    if (DOMToolkit.isTextOrCDATANode(node) && node.getPreviousSibling() != null) {
      ProcessingInstruction[] markers = getDocumentMarker(node.getPreviousSibling());
      result = new DocumentMarkerData[markers.length];
      for (int mark = 0; mark < markers.length; mark++) {
        ProcessingInstruction marker = markers[mark];
        int length = getLength(marker);
        result[mark] = new DocumentMarkerData(length);
      }
    }
    return result;
  }

  /**
   * Subclass lookup of all marker instructions starting from the given node.
   */
  protected abstract ProcessingInstruction[] getDocumentMarker(Node start);

  /**
   * Length that a marker reports to listeners and in its marker data.
   */
  protected abstract int getLength(ProcessingInstruction marker);

  /**
   * A fixed record: start offsets are always 0, the former length equals the length, and
   * hasChanged is always false.
   */
  private static class DocumentMarkerData implements MarkerData {
    private int length;

    public DocumentMarkerData(int length) {
      this.length = length;
    }

    public int getFormerLength() {
      return getLength();
    }

    public int getFormerStartOffset() {
      return 0;
    }

    public int getLength() {
      return length;
    }

    public int getStartOffset() {
      return 0;
    }

    public boolean hasChanged() {
      return false;
    }
  }

  protected void notifyListenerForAdd(BoundaryPoint insertPosition, ProcessingInstruction node) {
    // Expects the node after the instruction to be character data, which is how addMarker arranges
    // the children.
    CharacterData text = (CharacterData) DOMToolkit.getChild(insertPosition.getContainer(), insertPosition.getOffset() + 1);
    // Change code 1 stands for an addition here, and 2 for a removal below.
    fireMarkerChange(text, new DocumentMarkerData(getLength(node)), (short) 1);
  }

  protected void notifyListenerForRemove(ProcessingInstruction marker) {
    // The cast assumes the marker is directly followed by a text or CDATA node.
    CharacterData text = (CharacterData) marker.getNextSibling();
    fireMarkerChange(text, new DocumentMarkerData(getLength(marker)), (short) 2);
  }

  private void fireMarkerChange(CharacterData text, MarkerData data, short change) {
    if (markerChangeListeners != null && !markerChangeListeners.isEmpty()) {
      for (Iterator iterator = markerChangeListeners.iterator(); iterator.hasNext(); ) {
        MarkerChangeListener l = (MarkerChangeListener) iterator.next();
        // Each listener gets its own event, built from the same text, data and change code.
        l.handleMarkerChange(new MarkerChangeEvent(text, data, this, change));
      }
    }
  }

  /**
   * Calls select only when the caret's current selection differs from the range, as judged by
   * equals.
   */
  void selectRange(Range range) {
    Caret caret = editorKit.getCaret();
    if (!caret.getSelection().equals(range)) {
      caret.select(range);
    }
  }
}
