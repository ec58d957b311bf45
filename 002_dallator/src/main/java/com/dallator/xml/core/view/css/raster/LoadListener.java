/*
 * Notified by PaintWrapper once its load ends, whether decoded or failed.
 */
package com.dallator.xml.core.view.css.raster;

public interface LoadListener {
    
    void onLoaded();
    
    void onFailed();
}
