/*
 * Describes the deletion change type and hands out two edits that carry it out. createOperation
 * gives an edit that first removes content with DeletionOperation over the section and then
 * records the change through ChangeDeletion. getOperation gives an edit that runs ChangeDeletion
 * alone on its range. In both, success is whatever ChangeDeletion reports, and a null section
 * leaves the edit marked as failed.
 */
package com.dallator.edf.editop;

import com.dallator.edf.changes.ChangeDeletion;
import com.dallator.edf.changes.ChangeOperation;
import com.dallator.edf.changes.ChangeOperation2;
import com.dallator.edf.changes.ChangeType;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.Section;

public class DeletionChange extends ChangeType {

    /** Creates a DeletionChange instance. */
    public DeletionChange() {
    }

    @Override
    public String getDescription() {
        return "Deletion";
    }

    @Override
    public boolean isDeletion() {
        return true;
    }

    @Override
    public ChangeOperation2 createOperation() {
        return new ContentDeletionEdit();
    }

    @Override
    public boolean isCollapsible() {
        return true;
    }

    @Override
    public ChangeOperation getOperation() {
        return new ElementDeletionEdit();
    }

    static final class ContentDeletionEdit extends ChangeOperation2 {
        private boolean succeeded;

        @Override
        public boolean isSucceeded() {
            return succeeded;
        }

        @Override
        public void doEdit() {
            // Reset first, so a run without a section reports failure instead of the previous
            // run's result.
            succeeded = false;

            final Section section = getSection();
            if (section != null) {
                final DeletionOperation delete = new DeletionOperation(getEditorKit());
                delete.setItems(getItems());
                delete.setContext(getContext());
                delete.setSilent(isSilent());
                // DeletionOperation receives a new CaretRange filled from the section rather than
                // the section object itself; the section is then given to ChangeDeletion.
                delete.setRange(section.copyToRange(new CaretRange(), true, true));
                delete.doEdit();

                final ChangeDeletion change = new ChangeDeletion(getEditorKit());
                change.setItems(getItems());
                change.setSilent(isSilent());
                change.setRange(section);
                change.doEdit();

                // Only the ChangeDeletion outcome is kept; the outcome of the DeletionOperation
                // step is not read.
                succeeded = change.isSucceeded();
            }
        }
    }

    static final class ElementDeletionEdit extends ChangeOperation {
        private boolean succeeded;

        @Override
        public boolean isApplicable() {
            // Reports the outcome of the last doEdit, so it is false until the edit has run
            // successfully.
            return succeeded;
        }

        @Override
        public void doEdit() {
            succeeded = false;

            final Section section = getRange();
            if (section != null) {
                final ChangeDeletion change = new ChangeDeletion(getEditorKit());
                change.setItems(getItems());
                change.setSilent(isSilent());
                change.setRange(section);
                change.doEdit();

                succeeded = change.isSucceeded();
            }
        }
    }
}
