/*
 * Paints a rectangular color swatch as a Swing icon, either filling the whole icon area or, once
 * an image has been set, as a strip along the bottom edge beneath that image. setImage stores the
 * image together with a grayed copy, setColor sets the fill, and paintIcon picks normal or grayed
 * drawing from the host component's enabled state. With no color set, only an outline is drawn.
 */
package com.dallator.util.swing;

import com.dallator.util.awt.Painter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icon that draws a color swatch, optionally below an image.
 */
public class ColorSwatchIcon implements Icon {
    /**
     * Default icon width.
     */
    public static final int DEFAULT_WIDTH = 16;

    /**
     * Default icon height.
     */
    public static final int DEFAULT_HEIGHT = 16;

    /**
     * Height of the swatch drawn below an image.
     */
    public static final int IMAGE_HEIGHT = 4;

    private int width = DEFAULT_WIDTH;
    private int height = DEFAULT_HEIGHT;
    private String name = null;
    private Color color = null;
    private ImageIcon image = null;
    private ImageIcon disabledImage = null;
    /**
     * Outline drawn around a filled swatch; null means a filled swatch gets no outline. Only the
     * three-argument constructor sets it.
     */
    private Color borderColor;

    public ColorSwatchIcon() {
        super();
    }

    public ColorSwatchIcon(int width, int height, Color border) {
        super();
        this.width = width;
        this.height = height;
        this.borderColor = border;
    }

    public int getIconWidth() {
        return width;
    }

    public int getIconHeight() {
        return height;
    }

    /**
     * Only ImageIcon instances are kept; any other Icon, or null, is ignored and the previous
     * image stays in place. The grayed copy is built here once, so paintIcon never filters while
     * painting.
     */
    public void setImage(Icon image) {
        if (image instanceof ImageIcon) {
            this.image = (ImageIcon) image;
            disabledImage = new ImageIcon(GrayFilter.createDisabledImage(this.image.getImage()));
        }
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    /**
     * The swatch always ends at the icon's bottom edge, with its top at y + height - swatchHeight.
     * Example: a 16x16 icon with an image draws the image at (x, y) and a 4-pixel strip starting
     * at y + 12, while without an image the strip starts at y and covers all 16 pixels. c must not
     * be null, because its enabled state picks the branch.
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Painter painter = Painter.getPainter();
        int swatchHeight = height;
        if (image != null) {
            swatchHeight = IMAGE_HEIGHT;
        }
        if (c.isEnabled()) {
            // paint swatch border or color
            if (image != null) {
                image.paintIcon(c, g, x, y);
            }
            if (color != null) {
                painter.fillRectangle(g, x, y + height - swatchHeight, width, swatchHeight, color);
                if (borderColor != null) {
                    painter.drawRectangle(g, x, y + height - swatchHeight, width, swatchHeight, 1, borderColor);
                }
            } else {
                // Without a color, a black outline marks the empty swatch, whatever borderColor
                // holds.
                painter.drawRectangle(g, x, y + height - swatchHeight, width, swatchHeight, 1, Color.BLACK);
            }
        } else {
            if (disabledImage != null) {
                disabledImage.paintIcon(c, g, x, y);
            }
            if (color != null) {
                // When disabled, colours are grayed (saturation 50) so the swatch looks dimmed.
                painter.fillRectangle(g, x, y + height - swatchHeight, width, swatchHeight, painter.getGrayColor(color, 50));
                if (borderColor != null) {
                    painter.drawRectangle(g, x, y + height - swatchHeight, width, swatchHeight, 1, painter.getGrayColor(borderColor, 50));
                }
            } else {
                painter.drawRectangle(g, x, y + height - swatchHeight, width, swatchHeight, 1, painter.getGrayColor(Color.BLACK, 50));
            }
        }
    }
}
