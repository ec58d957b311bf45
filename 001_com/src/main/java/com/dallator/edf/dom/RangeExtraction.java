package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.ranges.Range;

/**
 * Extracts the contents of a range into a document fragment.
 */
public class RangeExtraction extends EditOperation {

  /**
   * The backend implementation of the range extract operation.
   */
  private RangeOperation rangeOperation;

  /**
   * Constructs a <code>RangeExtraction</code> object.
   */
  public RangeExtraction() {
    this(null);
  }

  /**
   * Constructs a <code>RangeExtraction</code> object.
   *
   * @param editorKit the editor kit used for this operation
   */
  public RangeExtraction(XMLEditorKit editorKit) {
    super(editorKit, "Range Extraction");
    // The backend is made once per extraction; setting type 0 makes it an extraction.
    this.rangeOperation = new RangeOperation(editorKit);
    // extraction type
    this.rangeOperation.setType(0);
  }

// range ----------------------------------------------------------------------
  /**
   * Set the range of the operation.
   *
   * @param range The new range value
   */
  public void setRange(Range range) {
    this.rangeOperation.setRange(range);
  }

  /**
   * Get the range of the operation.
   *
   * @return The edited range
   */
  public Range getRange() {
    return this.rangeOperation.getRange();
  }

// collapse transfer ----------------------------------------------------------
  /**
   * Controls the node collapse behaviour of the extraction.
   *
   * @param newCollapseTransfer The new collapseTransfer value
   */
  public void setCollapseTransfer(int newCollapseTransfer) {
    // Forwarded unchanged to the backend, which holds this setting.
    this.rangeOperation.setCollapseTransfer(newCollapseTransfer);
  }

  /**
   * Gets the collapseTransfer.
   *
   * @return The collapseTransfer value
   */
  public int getCollapseTransfer() {
    return this.rangeOperation.getCollapseTransfer();
  }

// editorKit ------------------------------------------------------------------
  /**
   * Overwritten to set the range operation's editor kit too.
   *
   * @param theKit the xml editor kit for the operation.
   */
  public void setEditorKit(XMLEditorKit theKit) {
    super.setEditorKit(theKit);
    this.rangeOperation.setEditorKit(theKit);
  }

// extraction -----------------------------------------------------------------
  /**
   * Returns the documentfragment which was extracted.
   *
   * @return the documentfragment which was extracted
   */
  public DocumentFragment getExtraction() {
    // Valid only after performEditOperation; the backend holds the fragment.
    return this.rangeOperation.getDocumentFragment();
  }

// EditOperation implementation -----------------------------------------------
  /**
   * performes the extraction.
   */
  public void performEditOperation() {
    // Forwarded at each run, so changes made after construction take effect.
    this.rangeOperation.setBoundaryContainerList(getBoundaryContainerList());
    this.rangeOperation.setIgnoreReadOnly(getIgnoreReadOnly());
    this.rangeOperation.performEditOperation();
  }
}
