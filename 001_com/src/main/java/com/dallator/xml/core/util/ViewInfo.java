package com.dallator.xml.core.util;

import com.dallator.util.SystemToolkit;

import java.awt.Rectangle;

/**
 * Structure that makes all boundaries available for a box - border
 * edges, padding edges and margin edge. In addition, it has access to
 * the width and height of the content of the box. And it provides
 * the number of the page, on which the corresponding box is located.
 */
public class ViewInfo {
    public static final short PADDING_RECT = 0;
    public static final short CONTENT_RECT = 1;
    public static final short BORDER_RECT = 2;
    public static final short MARGIN_RECT = 3;
    public static final short LINE_RECT = 4;

    /**
     * The array is indexed by the *_RECT constants and must hold at least five entries.
     */
    private Rectangle[] rects;
    private int pageNumber;

    public ViewInfo(Rectangle[] rects, int pageNumber) {
        this.rects = rects;
        this.pageNumber = pageNumber;
    }

    public Rectangle getPaddingRect() {
        return rects[PADDING_RECT];
    }

    public Rectangle getMarginRect() {
        return rects[MARGIN_RECT];
    }

    public Rectangle getBorderRect() {
        return rects[BORDER_RECT];
    }

    public Rectangle getContent() {
        return rects[CONTENT_RECT];
    }

    public Rectangle getLineRect() {
        return rects[LINE_RECT];
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public boolean equals(Object compared) {
    
        // Object.equals, so this is an identity check.
        if (super.equals(compared)) {
            return true;
        }
    
        // only instances of exactly this class are compared
        if (compared != null && (compared.getClass() == ViewInfo.class)) {
            ViewInfo compareInfo = (ViewInfo)compared;
        
            // All five rectangles and the page number must match.
            if (compareInfo.getPageNumber() == pageNumber)
                // SystemToolkit.objectEquals handles null rectangles
                return (SystemToolkit.objectEquals(getBorderRect(), compareInfo.getBorderRect()) &&
                        SystemToolkit.objectEquals(getPaddingRect(), compareInfo.getPaddingRect()) &&
                        SystemToolkit.objectEquals(getMarginRect(), compareInfo.getMarginRect()) &&
                        SystemToolkit.objectEquals(getContent(), compareInfo.getContent()) &&
                        SystemToolkit.objectEquals(getLineRect(), compareInfo.getLineRect()));
        }
    
        return false;
    }
}
