package com.dallator.xml.core.view.image;

import java.awt.Graphics2D;

/**
 * Describes an imported image where parts may be rendered.
 * <p>
 * Example: PDFs having multiple pages correspond to a paged image. Look at {@link PdfPageSource}.
 *
 */
public interface PagedImage extends ImageContent {

    /**
     * Returns the width of a page.
     *
     * @param page the requested page (1-based)
     * @param sourceArea the page's source area (empty for the whole content)
     * @return the page width
     */
    float getPageWidth(int page, String sourceArea);

    /**
     * Returns the height of a page.
     *
     * @param page the requested page (1-based)
     * @param sourceArea the page's source area (empty for the whole content)
     * @return the page height
     */
    float getPageHeight(int page, String sourceArea);

    /**
     * Paint the named page of the image to the given Graphics object.
     *
     * The page is painted into the area defined by width and height.
     *
     * @param page the page to paint (1-based)
     * @param g the Graphics object to paint to
     * @param x the x position in the destination coordinate space to render the image
     * @param y the y position in the destination coordinate space to render the image
     * @param width the width of the rendered image
     * @param height the height of the rendered image
     * @param sourceArea the source area to display
     */
    void paintPage(int page, Graphics2D g, float x, float y, float width, float height, String sourceArea);

    /**
     * Total number of pages in the document.
     *
     * @return the number of pages
     */
    int getPageCount();

    /**
     * Orientation to apply for the specified page.
     * @param page the page (1-based)
     * @return the orientation, or null by default
     */
    default ImageOrientation getPageTransform(int page) { return null; }
}
