package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.LengthProperty;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * This class holds the drawing data and methods for the visual representation of colors within the page view, i.e.
 * it draws a colorbar. The position and orientation of the bar are handled here as well (to keep
 * that stuff together and thereby improve the readability of the code).
 */
public class ColorBarPainter {

    /**
     * Both lengths are fixed; preCalculate converts them to pixels for the current dpi and scale.
     */
    private static final CSSValueImpl defaultBorderWidth = new CSSValueImpl("0.5cm");
    private static final CSSValueImpl defaultLineWidth = new CSSValueImpl("0.75pt");

    public static final String[] COLORBAR_PROPERTY_NAMES = {
        "-ro-colorbar-top-left",
        "-ro-colorbar-top-right",
        "-ro-colorbar-bottom-left",
        "-ro-colorbar-bottom-right",
        "-ro-colorbar-left-top",
        "-ro-colorbar-left-bottom",
        "-ro-colorbar-right-top",
        "-ro-colorbar-right-bottom"
    };

    /**
     * The values index COLORBAR_PROPERTY_NAMES; the first word names the side of the view, the
     * second the end of the selection the bar aligns to.
     */
    public static final short POSITION_TOP_LEFT = 0x0;
    public static final short POSITION_TOP_RIGHT = 0x1;
    public static final short POSITION_BOTTOM_LEFT = 0x2;
    public static final short POSITION_BOTTOM_RIGHT = 0x3;
    public static final short POSITION_LEFT_TOP = 0x4;
    public static final short POSITION_LEFT_BOTTOM = 0x5;
    public static final short POSITION_RIGHT_TOP = 0x6;
    public static final short POSITION_RIGHT_BOTTOM = 0x7;

    private LengthProperty sizeProperty;
    private LengthProperty lineWidthProperty;

    private short position;
    private java.awt.Color[] colors;     // actual colors of the colorbar cells (without frame and tiny line between frame and cells)

    private float gapSize;               // width of the lines around and between the cells
    private float barHeight;             // computed value according to orientation and number of cells in the bar
    private float barWidth;              // computed value according to orientation and number of cells in the bar

    private Rectangle2D.Float cellRect;   // a square of the cell size used for drawing the color cells
    private Rectangle2D.Float borderRect; // handy rectangle to reflect the entire colorbar; used also for the location of the bar

    private float cellSize;
    private float originX;
    private float originY;

    private int dpi;
    private float scale;              // additional scale factor
    private boolean horizontal;
    private ColorBarPainterData data;


    public ColorBarPainter(ColorBarPainterData data) {
        this.data = data;
    }

    public void setPosition(short position) {
        this.position = position;
    }

    public void setColors(java.awt.Color[] colors) {
        this.colors = colors;
    }

    public void setResolutionData(int dpi, float scale) {
        this.dpi = dpi;
        this.scale = scale;
    }

    /**
     * setColors and setResolutionData must be called first; colors must not be null. Example of a
     * horizontal bar of 11 cells with gap 1 and size 20: cell 18, width 12*1 + 11*18 = 210.
     */
    public void preCalculate() {
        // calculate size of an individual cell, then calculate the total size of the colorbar
        if(sizeProperty==null) sizeProperty = new LengthProperty();
        sizeProperty.setFromCSSValue(defaultBorderWidth, dpi, scale);

        // determine the orientation of the colorbar
        switch(position) {
            case POSITION_LEFT_TOP:
            case POSITION_LEFT_BOTTOM:
            case POSITION_RIGHT_TOP:
            case POSITION_RIGHT_BOTTOM:
                horizontal = false;
                break;
            default:
                // The top and bottom positions, and any unknown value, give a horizontal bar.
                horizontal = true;
        }

        // width of the lines around and between the cells
        if(lineWidthProperty==null) { lineWidthProperty = new LengthProperty(); }
        lineWidthProperty.setFromCSSValue(defaultLineWidth, dpi, scale);
        gapSize = lineWidthProperty.getPixel();

        // take the main border off
        cellSize = sizeProperty.getPixel()-2*gapSize;
        if(horizontal) {
            // from left to right: <gapSize> + (<cellSize> + <gapSize>)* = <barWidth>
            barWidth = (colors.length+1)*gapSize + colors.length*cellSize;
            barHeight = cellSize+2*gapSize;
        }
        else {
            barWidth = cellSize+2*gapSize;
            // from top to bottom: <gapSize> + (<cellSize> + <gapSize>)* = <barHeight>
            barHeight = (colors.length+1)*gapSize + colors.length*cellSize;
        }

        // a drawing cell
        cellRect = new Rectangle2D.Float(0, 0, cellSize, cellSize);

        // this rectangle covers the whole colorbar; its location is set in determinePosition()
        borderRect = new Rectangle2D.Float(0, 0, barWidth, barHeight);
    }

    /**
     * Must follow preCalculate, since it uses barWidth, barHeight and cellRect; an unknown
     * position leaves the origin unchanged.
     */
    public void determinePosition(Rectangle selectionRect, Rectangle visibleRect) {
        // A third of the bar size separates the bar from the visible area and from the selection
        // edge.
        float gap = getHeight();

        // determine the Y location first
        switch(position) {
            case POSITION_TOP_LEFT:
            case POSITION_TOP_RIGHT:
                originY = visibleRect.y-barHeight-gap/3;
                break;
            case POSITION_BOTTOM_LEFT:
            case POSITION_BOTTOM_RIGHT:
                originY = visibleRect.y+visibleRect.height+gap/3;
                break;
            case POSITION_LEFT_TOP:
            case POSITION_RIGHT_TOP:
                originY = selectionRect.y+gap/3;
                break;
            case POSITION_LEFT_BOTTOM:
            case POSITION_RIGHT_BOTTOM:
                originY = selectionRect.y+selectionRect.height-barHeight-gap/3;
                break;
        }

        // now, determine the X location
        switch(position) {
            case POSITION_TOP_LEFT:
            case POSITION_BOTTOM_LEFT:
                originX = selectionRect.x+gap/3;
                break;
            case POSITION_TOP_RIGHT:
            case POSITION_BOTTOM_RIGHT:
                originX = selectionRect.x+selectionRect.width-barWidth-gap/3;
                break;
            case POSITION_LEFT_TOP:
            case POSITION_LEFT_BOTTOM:
                originX = visibleRect.x-barWidth-gap/3;
                break;
            case POSITION_RIGHT_TOP:
            case POSITION_RIGHT_BOTTOM:
                originX = visibleRect.x+visibleRect.width+gap/3;
                break;
        }

        // set initial origin of cell bar
        if(horizontal) cellRect.y = originY+gapSize;
        else cellRect.x = originX+gapSize;

        // set origin of bar border
        borderRect.x = originX;
        borderRect.y = originY;
    }

    /**
     * Returns the configured size of the colorbar in pixels, or 0 before {@link #preCalculate()} was called.
     */
    public float getHeight() {
        return sizeProperty!=null ? sizeProperty.getPixel() : 0;
    }

    /**
     * Returns the width of the colorbar.
     */
    public float getWidth() {
        return barWidth;
    }

    /**
     * The frame is filled first and the cells painted over it, leaving the gaps in the border
     * color; null cells show the frame color.
     */
    public void paint(Graphics2D g2D) {
        if(this.data!=null && this.data.isColorsAvailable()) {
            java.awt.Color col = g2D.getColor();        // backup original color
            g2D.setColor(this.data.getBorderColor()); // XXX handle error source (color is null)
            g2D.fill(borderRect);

            float move;
            if(horizontal) {
                move = originX+gapSize;
                for(int i=0; i<colors.length; i++) {
                    cellRect.x = move;

                    java.awt.Color cellColor = colors[i];
                    if(cellColor!=null) {
                        g2D.setColor(cellColor);
                        g2D.fill(cellRect);
                    }

                    move += cellSize+gapSize;
                }
            }
            else {
                move = originY+gapSize;
                for(int i=0; i<colors.length; i++) {
                    cellRect.y = move;

                    java.awt.Color cellColor = colors[i];
                    if(cellColor!=null) {
                        g2D.setColor(cellColor);
                        g2D.fill(cellRect);
                    }

                    move += cellSize+gapSize;
                }
            }

            g2D.setColor(col);                          // restore graphics color
        }
    }

}
