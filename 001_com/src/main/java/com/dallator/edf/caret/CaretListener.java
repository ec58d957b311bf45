package com.dallator.edf.caret;

/**
 * Listener for caret events.
 *
 */
public interface CaretListener {

    /**
     * Called on caret update.
     */
    public void caretUpdate(CaretEvent pEvent);

}
