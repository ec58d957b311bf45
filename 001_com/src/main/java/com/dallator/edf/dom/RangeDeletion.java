package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;

import org.w3c.dom.ranges.Range;

/**
 * Deletes the contents of a range.
 */
public class RangeDeletion extends EditOperation {

  /**
   * The backend implementation of the range delete operation.
   */
  private RangeOperation rangeOperation;

  /**
   * Constructs a <code>RangeDeletion</code> object.
   */
  public RangeDeletion() {
    // A null editor kit must be set later through setEditorKit, which passes it on to the range
    // operation.
    this(null);
  }

  /**
   * Constructs a <code>RangeDeletion</code> object.
   *
   * @param editorKit the editor kit used for this operation
   */
  public RangeDeletion(XMLEditorKit editorKit) {
    super(editorKit, "Range Deletion");
    // The backend is made once per deletion and receives the same kit.
    this.rangeOperation = new RangeOperation(editorKit);
    // deletion type
    this.rangeOperation.setType(2);
  }

// range ----------------------------------------------------------------------
  /**
   * Sets the range of the operation.
   *
   * @param range The new range value
   */
  public void setRange(Range range) {
    this.rangeOperation.setRange(range);
  }

  /**
   * Gets the range .
   *
   * @return The edited range
   */
  public Range getRange() {
    return this.rangeOperation.getRange();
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

// EditOperation implementation -----------------------------------------------
  /**
   * performs the deletion.
   */
  public void performEditOperation() {
    // The list and the read-only flag are passed on at each run, since they may change between
    // runs.
    this.rangeOperation.setBoundaryContainerList(getBoundaryContainerList());
    this.rangeOperation.setIgnoreReadOnly(getIgnoreReadOnly());
    this.rangeOperation.performEditOperation();
  }
}
