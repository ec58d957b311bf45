package com.dallator.edf.editop;

import com.dallator.edf.changes.AbstractRejection;
import com.dallator.edf.changes.FinalizationHandler;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.NodeRange;

/**
 * Accept and reject handler for recorded insertion changes. Both actions are always allowed.
 */
public class InsertionFinalizer
    extends
      FinalizationHandler
{
  /**
   * Returns presentable name for type of change being formatted.
   */
  public String getPresentableName()
  {
    return "Insertion";
  }


  /**
   * Returns "true" if changes created with this formatter can be accepted.
   */
  public boolean getCanBeAccepted()
  {
    return true;
  }


  /**
   * Returns "true" if changes created with this formatter can be rejected.
   */
  public boolean getCanBeRejected()
  {
    return true;
  }

  /**
   * Returns AbstractRejection object to be used for rejection of the change.
   */
  public AbstractRejection getRejection()
  {
    // A new rejection object is returned on every call, so no state is shared between rejections.
    return new InsertionRejection();
  }


  /**
   * Implementation of AbstractRejection
   */
  static final class InsertionRejection
      extends
        AbstractRejection
  {
    /**
     * Rejects insertion recorded in "change" section.
     */
    public void performEditOperation()
    {
      NodeRange change = this.getChange();
      if (change != null)
      {
        // Rejecting an insertion deletes the whole range of the change section, carrying over this
        // operation's boundary list, case and read-only settings.
        Deletion deletion = new Deletion(this.getEditorKit());
        deletion.setBoundaryContainerList(this.getBoundaryContainerList());
        deletion.setIgnoreCase(this.isIgnoreCase());
        deletion.setIgnoreReadOnly(this.getIgnoreReadOnly());
        deletion.setRange(change.applyToRange(new BoundaryContainer(), true, true));

        deletion.performEditOperation();
      }
    }
  }
}
