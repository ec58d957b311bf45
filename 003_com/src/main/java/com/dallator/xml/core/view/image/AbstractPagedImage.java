package com.dallator.xml.core.view.image;

import java.awt.Graphics2D;

/**
 * Paged image metric implementation.
 *
 */
public abstract class AbstractPagedImage implements PagedImage {

    /** Current rendering page index. */
    private int currentPage = 1;

    @Override
    public float getWidth() {
        // Size and paint use the current page, which is 1 until setPage.
        return getPageWidth(this.currentPage, "");
    }

    @Override
    public float getHeight() {
        return getPageHeight(this.currentPage, "");
    }

    @Override
    public void paint(Graphics2D g, float x, float y, float width, float height) {
        paintPage(this.currentPage, g, x, y, width, height, "");
    }

    public void setPage(int page) {
        this.currentPage = clampPage(page);
    }

    /**
     * @param page the selected page, 1-based; negative values count from the end
     * @return the clamped page index
     */
    protected int clampPage(int page) {
        // Negative pages count from the end: with 5 pages -1 gives 5 and -5 gives 1, 0 gives 1 and
        // 9 gives 5; zero pages yields 0.
        final int pageCount = getPageCount();
        if (page < 0) {
            page += pageCount + 1;
        }
        return Math.min(Math.max(page, 1), pageCount);
    }
}
