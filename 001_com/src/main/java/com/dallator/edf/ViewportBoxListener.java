package com.dallator.edf;

import com.dallator.xml.core.view.css.BoxViewNode;

/**
 * Listener informed about boxes entering, changing in or leaving the viewport.
 *
 */
public interface ViewportBoxListener {
    
    /**
     * Informs about addition of box view to list.
     */
    public void boxAdded(BoxViewNode box);
    
    /**
     * Informs about modification of box view that is in list.
     */
    public void boxChanged(BoxViewNode box);
    
    /**
     * Informs about removal of box view from list.
     */
    public void boxRemoved(BoxViewNode box);

}
