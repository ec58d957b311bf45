/*
 * Receives ChangeDispatcher events. The constants are the priority slots, and the first argument
 * of onEvent tells which slot fired.
 */
package com.dallator.xml.core.view.css.events;

import com.dallator.xml.core.view.css.BlockBox;

public interface PhasedListener {
    public static final int PRIORITY_ADDED = 0;
    public static final int PRIORITY_CHANGED = 1;
    public static final int PRIORITY_REMOVED = 2;
    public static final int PRIORITY_AFTER_LAYOUT = 3;
    public static final int PRIORITY_BEFORE_LAYOUT = 4;
    
    void onEvent(int priority, BlockBox layoutBox);
}
