/*
 * Callbacks that report whether an image loaded or failed.
 */
package com.dallator.xml.core.view.css.image;

public interface ImageListener {
   void onImageLoaded();
   void onImageFailed();
}
