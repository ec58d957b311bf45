package com.dallator.editor;

/**
 * Handles event contexts.
 */
public interface ChangeHandler {

    /**
     * Handles the given event context.
     * @param context The event context.
     */
    public void handle(EventContext context);
    
}
