/*
 * Draws an L-shaped corner mark made of two axis-parallel lines onto a Graphics2D. setMark stores
 * the corner (start) and the end point, and classifies the mark by which side of the start the end
 * lies on. The offset setters then move where each line begins. paint draws with the stroke and
 * color set beforehand and restores the graphics state afterwards. Offsets must be set after
 * setMark, because setMark resets the shifted start back to the unshifted corner.
 */
package com.dallator.xml.core.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class AngledMarkPainter {
    public static final short TYPE_TOP_LEFT = 0;
    public static final short TYPE_TOP_RIGHT = 1;
    public static final short TYPE_BOTTOM_RIGHT = 2;
    public static final short TYPE_BOTTOM_LEFT = 3;

    private static final boolean enabledFlag = false;

    // drawing data
    private BasicStroke stroke = null;
    private Color color = null;
    private int startX, startY;
    private int endX, endY;
    private short type;
    private int horizontalOffset, verticalOffset;
    private int shiftedX, shiftedY;

    public AngledMarkPainter() {
    }

    /**
     * Classifies the mark by comparing start with end. Equal coordinates fall into the else
     * branches, so startX==endX counts as left and startY==endY as top. Example: start (10,20) and
     * end (50,5) give startX<endX and startY>=endY, so the type is TYPE_TOP_RIGHT.
     */
    public void setMark(int startX, int startY, int endX, int endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        shiftedX = startX;
        shiftedY = startY;

        if(startX<endX) {
            if(startY<endY) {
                type = TYPE_BOTTOM_RIGHT;
            }
            else {
                type = TYPE_TOP_RIGHT;
            }
        }
        else {
            if(startY<endY) {
                type = TYPE_BOTTOM_LEFT;
            }
            else {
                type = TYPE_TOP_LEFT;
            }
        }
    }

    /**
     * The int cast truncates toward zero, so 2.7 becomes 2 and -2.7 becomes -2. shiftedX, which is
     * startX plus the offset, is where the horizontal line begins.
     */
    public void setHorizontalOffset(float horizontalOffset) {
        this.horizontalOffset = ((int) horizontalOffset);
        shiftedX = startX+this.horizontalOffset;
    }

    /**
     * Uses the same truncation as the horizontal offset. shiftedY is where the vertical line
     * begins.
     */
    public void setVerticalOffset(float verticalOffset) {
        this.verticalOffset = (int) verticalOffset;
        shiftedY = startY+this.verticalOffset;
    }

    public void setStroke(BasicStroke stroke) {
        this.stroke = stroke;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public short getType() {
        return type;
    }

    /**
     * Draws nothing unless a color and a stroke with a positive width are set. For each type, the
     * vertical line runs at startX from shiftedY to endY, and the horizontal line runs at startY
     * from shiftedX to endX. An offset therefore moves a line's beginning away from the corner.
     */
    public void paint(Graphics2D g2d) {
        if(color!=null && stroke!=null && stroke.getLineWidth()>0f) {
            Color oldColor = g2d.getColor();
            Stroke oldStroke = null;
            if(stroke!=null) {
                oldStroke = g2d.getStroke();
                g2d.setStroke(stroke);
            }
            g2d.setColor(color);

            switch(type) {
                case TYPE_TOP_LEFT:
                    drawLine(g2d, startX, shiftedY, startX, endY);
                    drawLine(g2d, shiftedX, startY, endX, startY);
                    break;
                case TYPE_TOP_RIGHT:
                    drawLine(g2d, startX, shiftedY, startX, endY);
                    drawLine(g2d, shiftedX, startY, endX, startY);
                    break;
                case TYPE_BOTTOM_RIGHT:
                    drawLine(g2d, startX, shiftedY, startX, endY);
                    drawLine(g2d, shiftedX, startY, endX, startY);
                    break;
                case TYPE_BOTTOM_LEFT:
                    drawLine(g2d, startX, shiftedY, startX, endY);
                    drawLine(g2d, shiftedX, startY, endX, startY);
                    break;
            }

            // Restoring the previous stroke and color leaves the caller's Graphics2D as it was, so
            // later painting with the same context is unaffected.
            if(oldStroke!=null) {
                g2d.setStroke(oldStroke);
            }
            g2d.setColor(oldColor);
        }
    }

    private void drawLine(Graphics2D g2d, int x1, int y1, int x2, int y2) {
        if(stroke!=null) {
            g2d.drawLine(x1, y1, x2, y2);
        }
    }

    private void drawWhiteRect(Graphics2D g2d, int x1, int y1, int x2, int y2) {
        Color c = g2d.getColor();
        g2d.setColor(Color.WHITE);

        float strokeSize = stroke.getLineWidth();
        int x, y, w, h;
        if(x1<x2) {
            x = (int) (x1-strokeSize);
            w = (int) (x2-x1+2*strokeSize);
        }
        else {
            x = (int) (x2-strokeSize);
            w = (int) (x1-x2+2*strokeSize);
        }
        if(y1<y2) {
            y = (int) (y1-strokeSize);
            h = (int) (y2-y1+2*strokeSize);
        }
        else {
            y = (int) (y2-strokeSize);
            h = (int) (y1-y2+2*strokeSize);
        }
        g2d.drawRect(x, y, w, h);

        g2d.setColor(c);
    }
}
