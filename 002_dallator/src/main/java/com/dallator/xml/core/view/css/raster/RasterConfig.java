/*
 * Declares setters for a text string and an integer index.
 */
package com.dallator.xml.core.view.css.raster;

public interface RasterConfig {

    void setText(String text);

    void setIndex(int index);
}
