package com.dallator.xml.core.view.css.image;

/**
 * ImageLoadListener is given to a BoxView or any other controller
 * that want to react to read, failed or aborted image loads.
 * 
 */
public interface ImageLoadListener {
	
    /**
     * Called when the image update has succeeded.
     */
    public void changed();
    
    /**
     * Called when the image load has failed or was aborted.
     */
    public void aborted();
}
