package com.dallator.edf;

import com.dallator.xml.core.view.css.BlockBox;

/**
 * Listener informed about boxes entering, changing in or leaving the viewport.
 *
 */
public interface ViewportBoxListener {
    
    /**
     * Informs about addition of box view to list.
     */
    public void boxAdded(BlockBox box);
    
    /**
     * Informs about modification of box view that is in list.
     */
    public void boxChanged(BlockBox box);
    
    /**
     * Informs about removal of box view from list.
     */
    public void boxRemoved(BlockBox box);

}
