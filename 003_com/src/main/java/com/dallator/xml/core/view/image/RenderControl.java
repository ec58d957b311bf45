package com.dallator.xml.core.view.image;

/**
 * Content that is rendered through settings taken from the painting box's style (rasterization,
 * supersampling, size limit, text rendering); see ImageRenderingHints.
 */
public interface RenderControl {

    void setScale(int scale);

    void setMaxPixels(long maxPixels);

    void setAvoidMode(String mode);

    void setVectorizeMode(String mode);

    /**
     * @return true when the content paints unclipped
     */
    boolean isForced();

    void setForced(boolean forced);
}
