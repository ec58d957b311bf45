package com.dallator.edf.changes;

/**
 * A <CODE>DefaultFinalizer</CODE> represents a default <CODE>FinalizationHandler</CODE> which allows
 * changes of its dedicated change type to be accepted.
 */
public final class DefaultFinalizer extends FinalizationHandler {

    /**
     * Only acceptance is allowed; any other finalization depends on the base class.
     */
    public boolean getCanBeAccepted() {
        return true;
    }

}
