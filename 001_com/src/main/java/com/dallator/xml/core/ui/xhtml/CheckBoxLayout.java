/*
 * Sizes and paints a checkbox drawn without Swing. layout() uses the preferred width and height
 * when they are set and the defaults otherwise. paint() fills the background inside the border and
 * draws a beveled border from four trapezoids. When checked, it also fills a check mark scaled
 * into the inner area. The size fields start at zero, so layout must run before paint, and callers
 * change the checked flag and repaint.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.css.Edge;
import com.dallator.xml.core.view.css.border.BorderFactory;
import com.dallator.xml.core.view.css.border.Colors;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

public class CheckBoxLayout {

    public static final int BORDER_WIDTH_DEFAULT_VALUE = 2;
    public static final int DEFAULT_WIDTH_DEFAULT_VALUE = 15;
    public static final int DEFAULT_HEIGHT_DEFAULT_VALUE = 15;

    private Color color;
    private Color backgroundColor;
    private Color borderColor;
    private Colors borderColors = new Colors();
    private int borderWidth = BORDER_WIDTH_DEFAULT_VALUE;
    private Edge borderEdge = new Edge((short) 0);
    /**
     * Fraction of width and height used as the check mark's inset; paint never lets the inset drop
     * below borderWidth + 1.
     */
    private float padding = 0.1f;
    private int preferredWidth = -1;
    private int preferredHeight = -1;
    private int defaultWidth = DEFAULT_WIDTH_DEFAULT_VALUE;
    private int defaultHeight = DEFAULT_HEIGHT_DEFAULT_VALUE;

    // Input
    private boolean checked;

    // Output
    private int width;
    private int height;

    private BorderFactory borderFactory;

    public CheckBoxLayout(FormElementFormatter formatter) {
        this.borderFactory = formatter.getBorderFactory();

        setColor(formatter.getBlack());
        setBackgroundColor(formatter.getSilver());
        setBorderColor(formatter.getWhite());
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
        borderColors.setColors(this.borderColor);
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        borderEdge.setPixel(this.borderWidth);
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    public void setPreferredWidth(int preferredWidth) {
        this.preferredWidth = preferredWidth;
    }

    public int getPreferredWidth() {
        return preferredWidth;
    }

    public void setPreferredHeight(int preferredHeight) {
        this.preferredHeight = preferredHeight;
    }

    public int getPreferredHeight() {
        return preferredHeight;
    }

    public void setDefaultWidth(int defaultWidth) {
        this.defaultWidth = defaultWidth;
    }

    public void setDefaultHeight(int defaultHeight) {
        this.defaultHeight = defaultHeight;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Created on first use and reset on each paint, so repeated paints reuse one path object.
     */
    private GeneralPath checkPath;

    public void layout() {
        width = preferredWidth != -1 ? preferredWidth : defaultWidth;
        height = preferredHeight != -1 ? preferredHeight : defaultHeight;
    }

    public void paint(Graphics2D g) {
        // Paint background
        if (backgroundColor != null) {
            g.setColor(backgroundColor);
            // At the 15 by 15 default with border 2, this fills the 11 by 11 square at (2, 2),
            // inside the border strips.
            g.fillRect(borderWidth, borderWidth, width - borderWidth * 2, height - borderWidth * 2);
        }
        // Paint border
        if (borderColor != null && borderWidth > 0) {
            // The top and left strips take the darker shade and the bottom and right strips the
            // brighter one. Each trapezoid meets its neighbours along the corner diagonals.
            g.setColor(borderFactory.getPainter().getDarkerColor(borderColor));
            g.fill(borderFactory.getShapeFactory().createHorizontalTrapezoid(0, width, borderWidth, width - borderWidth, 0, borderWidth));
            g.fill(borderFactory.getShapeFactory().createVerticalTrapezoid(0, borderWidth, 0, borderWidth, height, height - borderWidth));
            g.setColor(borderFactory.getPainter().getBrighterColor(borderColor));
            g.fill(borderFactory.getShapeFactory().createHorizontalTrapezoid(borderWidth, width - borderWidth, 0, width, height - borderWidth, height));
            g.fill(borderFactory.getShapeFactory().createVerticalTrapezoid(width - borderWidth, width, borderWidth, 0, height - borderWidth, height));
        }
        // Paint check mark
        if (color != null && checked) {
            g.setColor(color);
            // Example at the defaults: round(15 * 0.1) = 2 is below 2 + 1, so cx = cy = 3 and the
            // mark gets a 9 by 9 area.
            int cx = Math.max(borderWidth + 1, Math.round(width * padding));
            int cy = Math.max(borderWidth + 1, Math.round(height * padding));
            int cw = width - cx * 2;
            int ch = height - cy * 2;
            drawCheckmark(g, cx, cy, cw, ch);
        }
    }

    private void drawCheckmark(Graphics2D g, int x, int y, int w, int h) {
        // The mark is laid out on an 11 by 11 grid scaled to the given area. With w = 9, one grid
        // unit is about 0.82 pixels, so the lowest point, grid (4, 10), lands near (x + 3.3, y +
        // 8.2).
        float sx = w / 11f;
        float sy = h / 11f;
        if (checkPath == null) {
            checkPath = new GeneralPath();
        }
        checkPath.reset();
        checkPath.moveTo(x + 2 * sx, y + 4 * sy);
        checkPath.lineTo(x + 4 * sx, y + 6 * sy);
        checkPath.lineTo(x + 9 * sx, y + 1 * sy);
        checkPath.lineTo(x + 11 * sx, y + 3 * sy);
        checkPath.lineTo(x + 4 * sx, y + 10 * sy);
        checkPath.lineTo(x + 0 * sx, y + 6 * sy);
        checkPath.closePath();
        g.fill(checkPath);
    }

}
