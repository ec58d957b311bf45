package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ranges.Range;

/**
 * This class performs a range movement operation from the text transfer
 * toolkit.
 */
public class RangeMovement extends EditOperation {

  /**
   * Defines defines the range that shall be (extracted and finally) inserted at
   * the position.
   */
  private Range range = null;

  /**
   * Defines the position to where to insert the extract.
   */
  private BoundaryPoint position = null;

// construction ---------------------------------------------------------------  
  /**
   * Constructs a new <code>RangeMovement</code> object.
   * 
   * @param editorKit the editor kit to be applied to this object.
   */
  public RangeMovement(XMLEditorKit editorKit) {
    super(editorKit, "Range Movement");
  }

// accessing ------------------------------------------------------------------  

  /**
   * Set the range of the operation.
   *
   * @param range the range to extract.
   */
  public void setRange(Range range) {
    this.range = range;
  }

  /**
   * Returns the range of the operation. Please not that extraction will change
   * the position and boundaries of the range due to the backend nature.
   * 
   * @return the range chosen for extraction.
   */
  public Range getRange() {
    return this.range;
  }

  /**
   * Sets the position for the insertion.
   * 
   * @param thePosition the position for the insertion.
   */
  public void setPosition(BoundaryPoint thePosition) {
    this.position = thePosition;
  }

  /**
   * Returns the position to insert the extraction to.
   * 
   * @return the position to insert the extraction to.
   */
  public BoundaryPoint getPosition() {
    return this.position;
  }

  /**
   * Just performes extraction and inserts the extraction to the new position.
   */
  public void performEditOperation() {
    // A target inside the range is skipped, because the content cannot be moved into itself.
    if ((range != null) && (position != null) && !RangeToolkit.contains(range, position)) {
      Node startContainer = range.getStartContainer();
      int startOffset = range.getStartOffset();
      Node endContainer = range.getEndContainer();
      int endOffset = range.getEndOffset();
      
      Node insertContainer = position.getContainer();
      int insertOffset = position.getOffset();
      
      // correcting values when text has to be transferred ...
      if ((insertContainer == endContainer) && (insertOffset >= endOffset)) {
        // The target shifts left by the amount that extraction removes in front of it. Example:
        // range 2 to 5 and target 8 in the same container gives 8 - 3 = 5.
        if (startContainer == insertContainer) {
          insertOffset -= (endOffset - startOffset);
        } else {
          // The range ends in the target container but starts elsewhere, so everything before
          // endOffset goes. Example: end offset 4 and target 6 gives 2.
          insertOffset -= endOffset;
        }
      }
       
      // Taken before extraction, because extracting collapses the range and the ancestor may then
      // be emptied.
      Node oldContainer = range.getCommonAncestorContainer();
      
      // move boundary containers inside the range's common ancestor to the range start
      updateBoundaryContainers();
      
      // insert as fragment
      ChildInsertion childInsertion = new ChildInsertion(getEditorKit());
      childInsertion.setPosition(insertContainer, insertOffset);
      // Extraction collapses the range in place, so the range boundaries change for the caller.
      childInsertion.setNode(range.extractContents());
      childInsertion.setBoundaryContainerList(getBoundaryContainerList());
      childInsertion.performEditOperation();
      
      // get the lists back
      setBoundaryContainerList(childInsertion.getBoundaryContainerList());
      
      // deleting completely empty containers
      if (isContentEmpty(oldContainer)) {
        // A container left without elements or non-empty text is deleted; other child types such
        // as comments count as empty.
        ChildDeletion childDeletion = new ChildDeletion(getEditorKit());
        childDeletion.setNode(oldContainer);
        childDeletion.setBoundaryContainerList(getBoundaryContainerList());
        childDeletion.performEditOperation();
      }
    }
  }
  
  /**
   * Moves every boundary container that touches the range's common ancestor to the range start.
   */
  private void updateBoundaryContainers() {
    List boundaryList = getBoundaryContainerList();
    
    if (boundaryList != null) {
      int listCount = boundaryList.size();
    
      for (int i = 0; i < listCount; i++) {
        adjustContainer((BoundaryContainer)boundaryList.get(i));
      }
    }
  }
  
  private void adjustContainer(BoundaryContainer theContainer) {
    if (theContainer != null) {
      // Read per container; this gives the same node each time as long as the range is not
      // changed.
      Node oldContainer = range.getCommonAncestorContainer();      
      Node startContainer = theContainer.getStartContainer();

      // The start and end are checked apart, so one end may move while the other stays.
      if ((oldContainer != null)
        && ((oldContainer == startContainer)
        || DOMToolkit.hasAncestorNode(startContainer, oldContainer))) {
        theContainer.setStartContainer(range.getStartContainer());
        theContainer.setStartOffset(range.getStartOffset());
      }

      Node endContainer = theContainer.getEndContainer();

      if ((oldContainer != null)
        && ((oldContainer == endContainer)
        || DOMToolkit.hasAncestorNode(endContainer, oldContainer))) {
        // Both ends go to the range start, the place where the range collapses after extraction.
        theContainer.setEndContainer(range.getStartContainer());
        theContainer.setEndOffset(range.getStartOffset());
      }
    }    
  }
  
  /**
   * A null container counts as empty.
   */
  private boolean isContentEmpty(Node theContainer) {
    if (theContainer != null) {
      NodeList childList = theContainer.getChildNodes();
      int childCount = childList.getLength();
      
      for (int i = 0; i < childCount; i++) {
        Node child = childList.item(i);
        short childType = child.getNodeType();
      
        // no child elements any more
        // no data in text or cdata sections any more
        if ((childType == Node.ELEMENT_NODE)
          || ((childType == Node.TEXT_NODE)
          || (childType == Node.CDATA_SECTION_NODE))
          && (((CharacterData)child).getData().length() != 0)) {
          return false;
        }
      }
    }
    
    // empty
    return true;
  }
}
