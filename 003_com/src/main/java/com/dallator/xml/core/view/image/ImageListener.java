package com.dallator.xml.core.view.image;

/**
 * Gets notified about the loading of an image.
 *
 */
public interface ImageListener {

    /**
     * Will be called when the image has been loaded.
     */
    void onLoad();

    /**
     * To be called on image load errors.
     */
    void onError();
}
