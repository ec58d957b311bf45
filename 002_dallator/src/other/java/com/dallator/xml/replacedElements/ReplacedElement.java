package com.dallator.xml.replacedElements;

import java.awt.Graphics2D;

/**
 * API for replaced elements (e.g. svg or embedded images)
 *
 */
public interface ReplacedElement {

    /**
     * Possible values of getOrigin(), naming the box edge that content is placed against.
     */
    public static final int ORIGIN_CONTENT = 0;
    public static final int ORIGIN_PADDING = 1;
    public static final int ORIGIN_BORDER = 2;

    /**
     * Called when the replaced element is created
     *
     */
    void init();
    
    /**
     * Called when the replaced element is removed from the document
     */
    void release();

    /**
     * Sets the referencing replaced element view
     * @param rev the box representing this element
     */
    void setReplacedElementView(ReplacedElementBox rev);
    
    /**
     * Returns one of the ORIGIN_* constants.
     */
    int getOrigin();

    /**
     * Returns this replaced elements baseline (needed for vertical alignment). Returns -1 indicates no baseline.
     * @return the baseline
     */
    int getBaseline();

    /**
     * Returns true if {@link #getIntrinsicWidth()} returns a valid value
     * @return true if the replaced element has an intrinsic size
     */
    boolean hasIntrinsicWidth();  // e.g. grid has no size, image does

    /**
     * Returns true if {@link #getIntrinsicHeight()} returns a valid value
     * @return true if the replaced element has an intrinsic size
     */
    boolean hasIntrinsicHeight();

    /**
     * Returns this replaced elements intrinsic width prior adjustment to containing box
     * @return the intrinsic width
     */
    int getIntrinsicWidth();

    /**
     * Returns this replaced elements intrinsic height prior adjustment to containing box
     * @return the intrinsic height
     */
    int getIntrinsicHeight();
    
    /**
     * Update internal style
     */
    void updateStyle();

    /**
     * Perform computations of absolute position and sizes, e.g. -ro-size relative to dpi
     */
    void computeAbsolute();

    /**
     * Perform final layouting steps, like resizing content etc.
     * @param availableWidth the available width
     * @param availableHeight the available height
     */
    void layout(int availableWidth, int availableHeight);  // available width and height
    
    /**
     * Paints the content of this box.
     * @param g the {@link Graphics2D} to paint to
     */
    void paintContent(Graphics2D g);

    boolean supportsPreview();

    /**
     * x, y, w and h give the target rectangle in the given graphics; scale is applied to the
     * element's content.
     */
    void paintPreview(Graphics2D g, int x, int y, int w, int h, float scale);

}
