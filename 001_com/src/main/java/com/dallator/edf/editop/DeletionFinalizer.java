/*
 * Declares deletion changes both acceptable and rejectable, and accepts one by running a Deletion
 * over the change's section.
 */
package com.dallator.edf.editop;

import com.dallator.edf.changes.AbstractAcception;
import com.dallator.edf.changes.FinalizationHandler;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.NodeRange;

public class DeletionFinalizer extends FinalizationHandler {

    public String getPresentableName() {
        return "Deletion";
    }

    public boolean getCanBeAccepted() {
        return true;
    }

    public AbstractAcception getAcception() {
        return new DeletionAcception();
    }

    public boolean getCanBeRejected() {
        return true;
    }

    final static class DeletionAcception extends AbstractAcception {

        /**
         * Does nothing when there is no change; otherwise the new Deletion gets this acception's
         * boundary list, ignore-case and read-only flags, and a range built from the section by
         * applyToRange.
         */
        public void performEditOperation() {
            NodeRange section = getChange();
            if (section != null) {
                Deletion deletion = new Deletion(getEditorKit());
                deletion.setBoundaryContainerList(getBoundaryContainerList());
                deletion.setIgnoreCase(isIgnoreCase());
                deletion.setIgnoreReadOnly(getIgnoreReadOnly());
                deletion.setRange(section.applyToRange(new BoundaryContainer(), true, true));
                deletion.performEditOperation();
            }
        }

    }

}
