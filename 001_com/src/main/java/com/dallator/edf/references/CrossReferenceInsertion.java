package com.dallator.edf.references;

import com.dallator.edf.IdManager;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.ElementFormatting;
import com.dallator.edf.editop.Insertion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Edit operation that gives the reference element an id and inserts, at the given position or the
 * caret, a node from the reference toolkit whose anchor points to that id.
 */
public class CrossReferenceInsertion extends AbstractInsertion {

  private int hyperlinkType = 1;
  private Format anchorFormat;
  private Range referenceElement;
  private boolean applyInlineFormats = false;

  private Element newAnchorElement;
  private BoundaryContainer nodeRange;
  private BoundaryContainer insertionRange;
  private XMLEditorKit currentEditorKit;
  private IdManager idManager;
  private ReferenceToolkit referenceToolkit;
  private ElementFormatting elementFormatting;
  private Insertion insertion;
  private ArrayList boundaryContainerLists;

  /**
   * Constructs a new CrossReferenceInsertion.
   */
  public CrossReferenceInsertion() {
    this(null);
  }

  /**
   * Constructs a new CrossReferenceInsertion.
   */
  public CrossReferenceInsertion(XMLEditorKit editorKit) {
    super(editorKit, "Cross Reference Insertion");
  }

  // *******************************************************************************************
  // * SETUP PARAMETERS
  // *******************************************************************************************

  /**
   * Sets the hyperlink type.
   *
   * @param hyperlinkType the hyperlink type to set.
   * @see com.dallator.edf.references.ReferenceToolkit
   */
  public void setHyperlinkType(int hyperlinkType) {
    this.hyperlinkType = hyperlinkType;
  }

  /**
   * Returns the hyperlink type.
   *
   * @return the hyperlink type.
   */
  public int getHyperlinkType() {
    return hyperlinkType;
  }

  /**
   * Sets the format for the anchor containing the link's text.
   *
   * @param anchorFormat the anchor format to set.
   */
  public void setAnchorFormat(Format anchorFormat) {
    this.anchorFormat = anchorFormat;
  }

  /**
   * Returns the format for the anchor containing the link's text.
   *
   * @return the anchor format.
   */
  public Format getAnchorFormat() {
    return anchorFormat;
  }

  /**
   * Sets the reference element.
   *
   * @param referenceElement the reference element to set.
   */
  public void setReferenceElement(Range referenceElement) {
    this.referenceElement = referenceElement;
  }

  /**
   * Returns the reference element.
   *
   * @return the reference element.
   */
  public Range getReferenceElement() {
    return referenceElement;
  }

  // *******************************************************************************************
  // * CONFIGURATION
  // *******************************************************************************************

  public void setApplyInlineFormats(boolean applyInlineFormats) {
    this.applyInlineFormats = applyInlineFormats;
  }

  public boolean getApplyInlineFormats() {
    return applyInlineFormats;
  }

  /**
   * @see com.dallator.edf.editop.EditOperation#setEditorKit(com.dallator.edf.XMLEditorKit)
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);

    if (elementFormatting != null) {
      elementFormatting.setEditorKit(editorKit);
    }
    if (insertion != null) {
      insertion.setEditorKit(editorKit);
    }
  }

  // *******************************************************************************************
  // * RETURN VALUES
  // *******************************************************************************************

  /**
   * Returns the anchor element added by this modification.
   *
   * @return the anchor element.
   */
  public Node getNewAnchorElement() {
    return newAnchorElement;
  }

  /**
   * Returns the range of the node insertion.
   *
   * @return the node insertion range.
   */
  public BoundaryContainer getNodeRange() {
    // Hands out a clone so callers cannot move the stored result range; null until an insertion
    // has succeeded.
    return (nodeRange != null) ? (BoundaryContainer) nodeRange.cloneRange() : null;
  }

  /**
   * Returns the range of the insertion node's text.
   *
   * @return the insertion node's text range.
   */
  public BoundaryContainer getInsertionRange() {
    return (insertionRange != null) ? (BoundaryContainer) insertionRange.cloneRange() : null;
  }

  // *******************************************************************************************
  // * EDIT OPERATION
  // *******************************************************************************************

  /**
   * Performs the edit operation; inserts the hyperlink element at the
   * given position or, if none is set, at the caret position.
   */
  public void performEditOperation() {
    // Results are cleared first, so a run that stops at any check below leaves all three getters
    // returning null instead of the previous run's values.
    clearResults();
    try {
      // Nothing happens unless the hyperlink type is valid for cross references and a reference
      // element is set; the operation then ends silently with empty results.
      if (ReferenceToolkit.isValidCrossRefHyperlinkType(hyperlinkType) && referenceElement != null) {
        currentEditorKit = getEditorKit();
        idManager = currentEditorKit.getIdManager();
        referenceToolkit = currentEditorKit.getReferenceToolkit();

        BoundaryPoint insertionPoint = resolvePosition();
        if (insertionPoint != null) {
          Node anchorInsertionNode = insertionPoint.getContainer();
          if (anchorInsertionNode != null) {
            // A null id aborts before any node is created, so the document stays unchanged.
            String anchorIdValue = idManager.createIdForElement(referenceElement);
            if (anchorIdValue != null) {
              CrossReferenceContainer container = referenceToolkit.createCrossReferenceContainer(
                      hyperlinkType, anchorIdValue, anchorInsertionNode);
              if (container != null) {
                Element anchorNode = container.getAnchorNode();

                if (anchorFormat != null) {
                  anchorFormat.apply(anchorNode);
                }
                // The list is created once and shared by reference with the sub-operations set up
                // later, so it must exist before they are first built.
                if (boundaryContainerLists == null) {
                  boundaryContainerLists = new ArrayList();
                }
                List boundaryContainers = getBoundaryContainerList();
                if (boundaryContainers != null) {
                  boundaryContainerLists.add(boundaryContainers);
                }
                // The insertion point is registered as well, presumably so it stays tracked while
                // the id formatting changes the document.
                BoundaryPoint trackedPoint = new BoundaryPoint(insertionPoint);
                boundaryContainerLists.add(trackedPoint);
                // A copy of the point is registered and passed, so the insertion works with the
                // tracked point and the original point is left alone.
                insertAnchorAndLink(anchorIdValue, container.getInsertionNode(), anchorNode, trackedPoint);
              }
            }
          }
        }
      }
    } finally {
      // Runs even on an exception: drops the per-run references and empties the shared list, so
      // stale containers never carry over to the next run.
      releaseResources();
    }
  }

  /**
   * @see com.dallator.edf.editop.EditOperation#canBePerformed()
   */
  public boolean canBePerformed() {
    return true;
  }

  /**
   * Returns the position to be used for inserting the text. If <CODE>position</CODE>
   * is null, the caret position will be used.
   *
   * @return the position to use for text insertion.
   */
  private BoundaryPoint resolvePosition() {
    BoundaryPoint pos = getPosition();
    if (pos != null) {
      return pos;
    } else {
      Caret caret = getCaret();
      return (caret != null) ? caret.getDot() : null;
    }
  }

  /**
   * Assigns the anchor id to the reference element and inserts the given node
   * at the given position. The insertion is processed using the
   * <CODE>Insertion</CODE> edit operation. If the insertion is not possible,
   * the new anchor element remains null.
   *
   * @param anchorId       the anchor Id of the anchor to be inserted.
   * @param insertionNode  the anchor node to be inserted.
   * @param anchorNode     the anchor containing the link.
   * @param insertionPoint the point where the anchor should be inserted
   */
  private void insertAnchorAndLink(String anchorId,
                                   Element insertionNode,
                                   Element anchorNode,
                                   BoundaryPoint insertionPoint) {
    // The restriction check is skipped only when read-only restrictions are ignored; otherwise a
    // restricted container means nothing is changed and the results stay null.
    if (anchorId != null && insertionNode != null && anchorNode != null && insertionPoint != null
            && (getIgnoreReadOnly() || !currentEditorKit.isRestrictedNode(
            insertionPoint.getContainer(), true, RestrictionSet.NO_INSERTION))) {
      // The id is applied to the reference element before the insertion, so the target already
      // carries the id once the link exists.
      ensureElementFormatting();
      elementFormatting.setElement(referenceElement);
      elementFormatting.setFormat(idManager.createIdFormat(anchorId));
      elementFormatting.performEditOperation();

      ensureInsertion();

      // Recorder and read-only flag are copied each run because the insertion object is reused
      // across runs.
      insertion.setRecorder(getRecorder());
      insertion.setIgnoreReadOnly(getIgnoreReadOnly());
      insertion.setPosition(insertionPoint);
      insertion.setNode(insertionNode);
      insertion.setApplyInlineFormats(applyInlineFormats);
      insertion.performEditOperation();

      // update resulting values.
      newAnchorElement = anchorNode;
      nodeRange = insertion.getNodeRange();
      insertionRange = insertion.getInsertionRange();
    }
  }

  /**
   * Clears the result values.
   */
  private void clearResults() {
    newAnchorElement = null;
    nodeRange = null;
    insertionRange = null;
  }

  /**
   * Releases all resources not needed anymore.
   */
  private void releaseResources() {
    currentEditorKit = null;
    idManager = null;
    referenceToolkit = null;
    if (boundaryContainerLists != null) {
      boundaryContainerLists.clear();
    }
  }

  /**
   * Ensures that the elementFormatting object is set up correctly.
   */
  private void ensureElementFormatting() {
    if (elementFormatting == null) {
      elementFormatting = new ElementFormatting(currentEditorKit);
      elementFormatting.setBoundaryContainerList(boundaryContainerLists);
      // Id formatting always ignores read-only restrictions; it changes the referenced element,
      // not the insertion point checked above.
      elementFormatting.setIgnoreReadOnly(true);
    }
  }

  /**
   * Ensures that the text insertion object is set up correctly.
   */
  private void ensureInsertion() {
    if (insertion == null) {
      insertion = new Insertion(currentEditorKit);
      // Receives the shared list by reference; releaseResources clears the list but never replaces
      // it.
      insertion.setBoundaryContainerList(boundaryContainerLists);
    }
  }
}
