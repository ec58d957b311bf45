package com.dallator.xml.core.view.layout;

/**
 * Listener that receives change notifications.
 */
public interface BoxListener {

    /**
     * Called once for each fired change. Every registered listener receives the same FlagBits
     * instance in turn.
     */
    void onChange(FlagBits changedValues);

    
}
