/*
 * A change kind that reports itself as a deletion. Its command passes the change range, items and
 * silent flag to a ChangeDeletion and records whether that deletion succeeded.
 */
package com.dallator.edf.changes;

import com.dallator.util.dom.Section;

public final class DeletionChangeKind extends ChangeType {

  @Override
  public boolean isDeletion() {
    return true;
  }

  @Override
  public ChangeCommand createOperation() {
    return new DeletionCommand();
  }

  final static class DeletionCommand extends ChangeCommand {

    private boolean deleted;

    @Override
    public boolean isDeleted() {
      return deleted;
    }

    @Override
    public void doEdit() {
      // Reset first, so a missing range or a failed deletion reports false.
      deleted = false;
      final Section range = getChangeRange();
      if (range != null) {
        final ChangeDeletion changeDeletion = new ChangeDeletion(getEditorKit());
        changeDeletion.setItems(getItems());
        changeDeletion.setSilent(isSilent());
        changeDeletion.setRange(range);
        changeDeletion.doEdit();
        deleted = changeDeletion.isSucceeded();
      }
    }
  }
}
