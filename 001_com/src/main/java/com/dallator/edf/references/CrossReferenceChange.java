/*
 * Changes an existing cross reference anchor in three steps run in fixed order: switching the
 * hyperlink type, applying an anchor format, and pointing the anchor at a different referenced
 * element. The hyperlink step and each formatting step may replace anchorElement, and every later
 * step works on the replacement. Restriction checks happen before each step touches the document,
 * unless read-only handling is ignored. The cutting, replacement and reference-formatting
 * sub-operations are created with read-only handling turned off, since this class checks
 * restrictions itself. Only the kit, IdManager and reference toolkit are cleared after a run; the
 * anchor, type, format and reference element stay set for later calls.
 */
package com.dallator.edf.references;

import com.dallator.edf.IdManager;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.dom.NodeCutting;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementFormatting;
import com.dallator.edf.editop.Replacement;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Implementation of the cross reference change process.
 * <p/>
 * Supported actions are changing the hyperlink type, applying a format to the anchor element
 * and changing the referenced element. The ID of the target element is generated
 * using the IdManager.
 * <p/>
 */
public class CrossReferenceChange extends EditOperation {

  /**
   * The element to convert (actual data).
   */
  private Node anchorElement;
  /**
   * Used only when ReferenceToolkit.isValidCrossRefHyperlinkType accepts it and it differs from
   * the anchor's current type.
   */
  private int hyperlinkType = 0;

  /**
   * The desired Format for the resulting anchor element.
   */
  private Format anchorFormat;

  /**
   * The desired reference element.
   */
  private Range referenceElement;

  // dynamically created sub-objects
  // Only one thread is allowed.
  //
  private XMLEditorKit activeKit;
  /**
   * Fetched from the active kit at the start of each run and cleared at its end.
   */
  private IdManager idManager;
  private ReferenceToolkit referenceToolkit;
  /**
   * Removes the old hyperlink node when the hyperlink type changes.
   */
  private NodeCutting nodeCutting;
  /**
   * Puts the newly created nodes in place of the old anchor.
   */
  private Replacement replacement;
  /**
   * Sets the new id format on the referenced element.
   */
  private ElementFormatting referenceFormatting;
  private ElementFormatting anchorFormatting;
  private ElementFormatting hyperlinkFormatting;

  /**
   * Shared by setCaretUpdate and createDefaultCaretUpdate; either one creates it on demand.
   */
  private CaretContextInfo caretContext;


  public CrossReferenceChange() {
    this(null);
  }

  public CrossReferenceChange(XMLEditorKit editorKit) {
    super(editorKit, "Cross Reference Change");
  }

  public void setAnchorElement(Node anchorElement) {
    this.anchorElement = anchorElement;
  }

  public Node getAnchorElement() {
    return anchorElement;
  }

  public void setHyperlinkType(int hyperlinkType) {
    this.hyperlinkType = hyperlinkType;
  }

  public int getHyperlinkType() {
    return hyperlinkType;
  }

  public void setAnchorFormat(Format anchorFormat) {
    this.anchorFormat = anchorFormat;
  }

  public Format getAnchorFormat() {
    return anchorFormat;
  }


  public void setReferenceElement(Range referenceElement) {
    this.referenceElement = referenceElement;
  }

  public Range getReferenceElement() {
    return referenceElement;
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);

    if (nodeCutting != null) {
      nodeCutting.setEditorKit(editorKit);
    }
    if (replacement != null) {
      replacement.setEditorKit(editorKit);
    }
    if (referenceFormatting != null) {
      referenceFormatting.setEditorKit(editorKit);
    }
    if (anchorFormatting != null) {
      anchorFormatting.setEditorKit(editorKit);
    }
    if (hyperlinkFormatting != null) {
      hyperlinkFormatting.setEditorKit(editorKit);
    }
  }

  public void performEditOperation() {

    beginOperation();
    try {

      // Without an anchor nothing is done, and the kit-derived helpers are not even fetched.
      if (anchorElement != null) {

        activeKit = getEditorKit();
        idManager = activeKit.getIdManager();
        referenceToolkit = activeKit.getReferenceToolkit();

        // The order matters: updateHyperlinkTarget may replace anchorElement with a new anchor,
        // and the later steps must act on that node.
        updateHyperlinkTarget();
        applyAnchorFormat();
        updateReferenceId();
      }
    } finally {
      endOperation();
    }
  }

  /**
   * Checks if the hyperlink has to be updated and deletes the old hyperlink target node
   * and inserts the new hyperlink target node.
   */
  private void updateHyperlinkTarget() {

    // An unsupported type skips only this step; the format and reference steps still run.
    if (!ReferenceToolkit.isValidCrossRefHyperlinkType(hyperlinkType)) {

      return;
    }

    int currentType = referenceToolkit.getCrossRefHyperlinkType(anchorElement);
    if (hyperlinkType != currentType) {

      // The new nodes are built from the current anchor id, so the anchor keeps its id under the
      // new hyperlink type.
      CrossReferenceContainer newlyCreatedNodes = referenceToolkit.createCrossReferenceContainer(hyperlinkType, referenceToolkit.getCrossRefAnchorId(anchorElement), anchorElement);
      Node currentHyperlink = referenceToolkit.findMatchingHyperlink(anchorElement);
      if (newlyCreatedNodes != null) {

        Element newAnchor = newlyCreatedNodes.getAnchorNode();

        // The format is set on the new anchor before it is inserted; applyAnchorFormat applies it
        // again later through ElementFormatting.
        if (anchorFormat != null) {
          anchorFormat.apply(newAnchor);
        }

        // Both checks come before any document change, so a restricted hyperlink or anchor leaves
        // the document as it was.
        if (currentHyperlink != null &&
                !getIgnoreReadOnly() &&
                activeKit.isRestrictedNode(currentHyperlink, false, RestrictionSet.NO_FORMATTING)) {
          return;
        }

        if (!getIgnoreReadOnly() &&
                (activeKit.isRestrictedNode(anchorElement, false, RestrictionSet.NO_DELETION) || activeKit.isRestrictedNode(anchorElement.getParentNode(), true, RestrictionSet.NO_INSERTION))) {

          return;
        }

        // The old hyperlink is cut first; then the anchor is replaced by the insertion node, which
        // is the new hyperlink if one was created, otherwise the new anchor.
        ensureNodeCutting();
        nodeCutting.setBoundaryContainerList(getBoundaryContainerList());
        nodeCutting.setNode(currentHyperlink);
        nodeCutting.performEditOperation();

        ensureReplacement();
        replacement.setRecorder(getRecorder());
        replacement.setIgnoreReadOnly(getIgnoreReadOnly());
        replacement.setBoundaryContainerList(getBoundaryContainerList());
        replacement.setRange(new BoundaryContainer(anchorElement));
        replacement.setNode(newlyCreatedNodes.getInsertionNode());
        replacement.performEditOperation();

        // From here on the operation works on the newly created anchor.
        anchorElement = newAnchor;
      }
    }
  }

  /**
   * Applies the anchor format to the anchor element.
   */
  private void applyAnchorFormat() {

    // Only element anchors can be formatted; other node types skip this step.
    if (anchorFormat != null && DOMToolkit.isElementNode(anchorElement)) {

      ensureAnchorFormatting();

      anchorFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
      anchorFormatting.setBoundaryContainerList(getBoundaryContainerList());
      anchorFormatting.setElement((Element)anchorElement);
      anchorFormatting.setFormat(anchorFormat);
      anchorFormatting.performEditOperation();
      // Formatting may yield a different element, so the field is refreshed for updateReferenceId.
      anchorElement = anchorFormatting.getElement();
    }
  }


  /**
   * Updates the reference id of the current anchor to the Id of the new linked element
   * changes the ref id of the anchor tag, the id of the anchor tag
   * and the id format of the reference element.
   */
  private void updateReferenceId() {

    // Runs only when a reference element is set and the anchor is recognized as a cross reference
    // anchor.
    if (referenceElement != null && referenceToolkit.isCrossRefAnchor(anchorElement)) {

      Object currentReferenced = referenceToolkit.getCrossRefElement(anchorElement);

      // If the anchor already points at this element, nothing is changed.
      if (!SystemToolkit.objectEquals(referenceElement, currentReferenced)) {

        // Create new id and id format
        String newId = idManager.createIdForElement(referenceElement);
        // A null id from the IdManager leaves everything unchanged.
        if (newId != null) {

          Format newReferenceFormat = idManager.createIdFormat(newId);
          Format newAnchorFormat = referenceToolkit.getCrossRefFormat(anchorElement, newId);

          Node currentHyperlink = referenceToolkit.findMatchingHyperlink(anchorElement);
          Format newHyperlinkFormat = createHyperlinkFormat(currentHyperlink, newId);

          // All restrictions are checked before any formatting, so the three changes are applied
          // together or not at all; the referenced element is formatted with read-only handling
          // off.
          if (!getIgnoreReadOnly() &&
                  (activeKit.isRestrictedNode(anchorElement, false, RestrictionSet.NO_FORMATTING) ||
                     (currentHyperlink != null && activeKit.isRestrictedNode(currentHyperlink, false, RestrictionSet.NO_FORMATTING)))) {

            return;
          }

          // Change

          // Referenced element
          ensureReferenceFormatting();
          referenceFormatting.setBoundaryContainerList(getBoundaryContainerList());
          referenceFormatting.setElement(referenceElement);
          referenceFormatting.setFormat(newReferenceFormat);
          referenceFormatting.performEditOperation();

          // Anchor tag
          ensureAnchorFormatting();
          anchorFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
          anchorFormatting.setBoundaryContainerList(getBoundaryContainerList());
          anchorFormatting.setElement((Element)anchorElement);
          anchorFormatting.setFormat(newAnchorFormat);
          anchorFormatting.performEditOperation();
          anchorElement = anchorFormatting.getElement();

          // Target mark
          ensureHyperlinkFormatting();
          hyperlinkFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
          hyperlinkFormatting.setBoundaryContainerList(getBoundaryContainerList());
          // When there is no hyperlink, both the element and the format passed here are null.
          hyperlinkFormatting.setElement((Element)currentHyperlink);
          hyperlinkFormatting.setFormat(newHyperlinkFormat);
          hyperlinkFormatting.performEditOperation();
        }
      }
    }
  }



  /**
   * Returns null when there is no hyperlink or no hyperlink anchor id descriptor; otherwise a
   * format holding the fragment id form of the new id.
   */
  private Format createHyperlinkFormat(Node hyperlinkElement, String id) {

    if (hyperlinkElement != null) {

      FormatDescriptor hyperlinkAnchorIdDescriptor = referenceToolkit.getHyperlinkAnchorIdDescriptor();
      if (hyperlinkAnchorIdDescriptor != null) {

        return hyperlinkAnchorIdDescriptor.getFormat(referenceToolkit.toFragmentId(id));
      }
    }

    return null;
  }



  /**
   * Sets the caret update mode.
   * @see CaretContextInfo
   */
  public void setCaretUpdate(int offset) {

    if (caretContext == null) {
      caretContext = new CaretContextInfo();
    }

    caretContext.setCaretUpdate(offset);
  }


  /**
   * Returns 1 until a CaretContextInfo has been created.
   */
  public int getCaretUpdate() {

    if (caretContext != null) {
      return caretContext.getCaretUpdate();
    } else {
      return 1;
    }
  }

  /**
   * Returns the same object that setCaretUpdate configured, so the chosen mode takes effect.
   */
  protected CaretUpdate createDefaultCaretUpdate() {

    if (caretContext == null) {
      caretContext = new CaretContextInfo();
    }

    return caretContext;
  }

  private void beginOperation() {
    // Do nothing
  }

  /**
   * Only the kit-derived helpers are cleared; the inputs stay set for the next call.
   */
  private void endOperation() {

    activeKit = null;
    idManager = null;
    referenceToolkit = null;
  }


  private void ensureNodeCutting() {

    if (nodeCutting == null) {

      nodeCutting = new NodeCutting(activeKit);
      // Read-only handling is off because updateHyperlinkTarget checks the restrictions before
      // cutting.
      nodeCutting.setIgnoreReadOnly(true);
    }
  }

  private void ensureReplacement() {

    if (replacement == null) {

      replacement = new Replacement(activeKit);
      replacement.setIgnoreReadOnly(true);
    }
  }

  private void ensureReferenceFormatting() {

    if (referenceFormatting == null) {

      referenceFormatting = new ElementFormatting(activeKit);
      referenceFormatting.setIgnoreReadOnly(true);
    }
  }

  private void ensureAnchorFormatting() {

    if (anchorFormatting == null) {

      // Unlike the other sub-operations, this one gets the caller's read-only flag before every
      // run.
      anchorFormatting = new ElementFormatting(activeKit);
    }
  }

  private void ensureHyperlinkFormatting() {

    if (hyperlinkFormatting == null) {

      hyperlinkFormatting = new ElementFormatting(activeKit);
    }
  }
}
