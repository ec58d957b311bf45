package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;

import org.w3c.dom.ranges.Range;

/**
 * {@link RangeDeletion} defines an edit operation
 * that deletes a {@link org.w3c.dom.ranges.Range}.
 */
public class RangeDeletion
  extends EditOperation
{

  // ********************************************************
  // Constructors
  // ********************************************************

  /**
   * Creates a new {@link RangeDeletion} without an editor kit.
   */
  public RangeDeletion()
  {
    this(null);
  }

  /**
   * Creates a new {@link RangeDeletion} with the given editor kit.
   * @param editorKit  the editor kit
   */
  public RangeDeletion(XMLEditorKit editorKit)
  {
    super(editorKit, "Range Deletion");
    deleter = new RangeOperation(editorKit);
    // Operation code 2 selects the range operation's deleting behavior.
    deleter.setOperation(2);
  }

  // ********************************************************
  // Instance Methods
  // ********************************************************

  /**
   * Sets the range for deletion.
   * @param range  the range to be deleted.
   */
  public void setRange(Range range)
  {
    deleter.setRange(range);
  }

  /**
   * Returns the range to be deleted.
   * @return  the range to be deleted
   */
  public Range getRange()
  {
    return deleter.getRange();
  }

  /**
   * Sets the editor kit for use with this deletion.
   * @param editorKit  the editor kit to use.
   */
  public void setEditorKit(XMLEditorKit editorKit)
  {
    // The inner deleter must share the kit, or it would keep checking restrictions against a stale
    // one.
    super.setEditorKit(editorKit);
    deleter.setEditorKit(editorKit);
  }

  /**
   * Executes this edit operations, deleting the set range.
   */
  public void doEdit()
  {
    // Items and the silent flag are forwarded on each run, because the deleter does the actual
    // work.
    deleter.setItems(getItems());
    deleter.setSilent(isSilent());
    deleter.doEdit();
  }

  // ********************************************************
  // Attributes
  // ********************************************************

  /**
   * Here, we utilize a range operation to extract the desired range.
   */
  private RangeOperation deleter;
}
