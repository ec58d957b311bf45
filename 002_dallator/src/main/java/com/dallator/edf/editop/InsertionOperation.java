/*
 * Defines the insertion change type and its two operations. InsertionApply removes only the change
 * record over the change range. InsertionInverse first deletes the inserted content, then removes
 * the change record. Each resets its flag first and leaves it false when no range is set;
 * otherwise the flag takes the change deletion's success.
 */
package com.dallator.edf.editop;

import com.dallator.edf.changes.ChangeDeletion;
import com.dallator.edf.changes.ChangeOperation;
import com.dallator.edf.changes.ChangeOperation2;
import com.dallator.edf.changes.ChangeType;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.Section;

/**
 * The change type of insertions.
 */
public class InsertionOperation
  extends ChangeType {

  @Override
  public ChangeOperation2 createOperation() {

    return new InsertionApply();
  }

  @Override
  public ChangeOperation getOperation() {

    return new InsertionInverse();
  }

  @Override
  public String getDescription() {

    return "Insertion";
  }

  @Override
  public boolean isDeletion() {

    return true;
  }

  @Override
  public boolean isCollapsible() {
    return true;
  }

  static final class InsertionApply
    extends ChangeOperation2 {

    /**
     * The result value for changes.
     */
    private boolean applied;

    @Override
    public boolean isApplied() {

      return applied;
    }

    @Override
    public void doEdit() {
      // Reset first so a reused instance reports false when there is no change range.
      applied = false;
      Section range = getChangeRange();
      if (range != null) {
        ChangeDeletion op = new ChangeDeletion(getEditorKit());
        op.setItemList(getItems());
        op.setSilent(isSilent());
        op.setRange(range);
        op.doEdit();
        // Success reflects only the change-record deletion; no content is touched here.
        applied = op.isSucceeded();
      }
    }
  }

  static final class InsertionInverse
    extends ChangeOperation {

    /**
     * The result value for changes.
     */
    private boolean applied;

    @Override
    public boolean isApplicable() {

      return applied;
    }

    @Override
    public void doEdit() {

      applied = false;
      Section range = getRange();
      if (range != null) {

        // Delete the inserted content.
        DeletionOperation deletion = new DeletionOperation(getEditorKit());
        deletion.setItemList(getItems());
        // Only the content deletion gets the change recorder; the change-record deletion below is
        // given none.
        deletion.setChangeRecorder(getChangeRecorder());
        deletion.setSilent(isSilent());
        // The section is converted into a new caret range, because the content deletion takes a
        // caret range, not a section.
        deletion.setRange(range.toCaretRange(new CaretRange(), true, true));
        deletion.doEdit();

        // Remove the insertion change.
        ChangeDeletion op = new ChangeDeletion(getEditorKit());
        op.setItemList(getItems());
        op.setSilent(isSilent());
        op.setRange(range);
        op.doEdit();
        applied = op.isSucceeded();
      }
    }
  }
}
