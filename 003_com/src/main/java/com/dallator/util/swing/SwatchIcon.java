/*
 * Paints a colour swatch as a Swing Icon: an optional image at the top left with a filled bar
 * along the bottom edge, or a full-height bar when there is no image. When the component is
 * disabled it swaps in the grayed copy of the image made in setImage and passes every colour
 * through PaintHelper.grayscale with 50. Without a fill colour only a black outline of the bar
 * area is drawn.
 */
package com.dallator.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import com.dallator.util.awt.PaintHelper;

public class SwatchIcon implements Icon
{
    public static final int DEFAULT_WIDTH = 16;

    public static final int DEFAULT_HEIGHT = 16;

    public static final int IMAGE_BAR_HEIGHT = 4;

    private int width = DEFAULT_WIDTH;

    private int height = DEFAULT_HEIGHT;

    private String label = null;

    private Color fillColor = null;

    /**
     * Left null by the no-argument constructor, so such a swatch draws its filled bar with no
     * frame.
     */
    private Color borderColor;

    private ImageIcon image = null;

    private ImageIcon disabledImage = null;


    public SwatchIcon()
    {
    }

    public SwatchIcon(int width, int height, Color borderColor)
    {
        this.width = width;
        this.height = height;
        this.borderColor = borderColor;
    }

    public int getIconWidth()
    {
        return width;
    }

    public int getIconHeight()
    {
        return height;
    }

    /**
     * Anything other than an ImageIcon is ignored, and the previous image and its disabled copy
     * stay in place.
     */
    public void setImage(Icon image)
    {

        if (image instanceof ImageIcon)
        {
            this.image = (ImageIcon) image;
            this.disabledImage = new ImageIcon(GrayFilter.createDisabledImage(this.image.getImage()));
        }
    }

    public void setFillColor(Color fillColor)
    {
        this.fillColor = fillColor;
    }

    public Color getFillColor()
    {
        return fillColor;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        PaintHelper helper = PaintHelper.getInstance();
        // With an image and height 16 the bar is 4 pixels tall starting at y + 12; without one it
        // starts at y and covers the whole icon.
        int barHeight = height;

        if (image != null)
            barHeight = IMAGE_BAR_HEIGHT;

        if (c.isEnabled())
        {
            // Paint image if there is one.
            if (image != null)
                image.paintIcon(c, g, x, y);

            // Paint bar if there is one.
            if (fillColor != null)
            {
                helper.fillRectArea(g, x, y + (height - barHeight), width, barHeight, fillColor);

                if (borderColor != null)
                    helper.drawFrameArea(g, x, y + (height - barHeight), width, barHeight, 1, borderColor);
            }
            else
            {
                helper.drawFrameArea(g, x, y + (height - barHeight), width, barHeight, 1, Color.BLACK);
            }
        }
        else
        {
            if (disabledImage != null)
                disabledImage.paintIcon(c, g, x, y);

            if (fillColor != null)
            {
                helper.fillRectArea(g, x, y + (height - barHeight), width, barHeight, helper.grayscale(fillColor, 50));

                if (borderColor != null)
                    helper.drawFrameArea(g, x, y + (height - barHeight), width, barHeight, 1, helper.grayscale(borderColor, 50));
            }
            else
            {
                helper.drawFrameArea(g, x, y + (height - barHeight), width, barHeight, 1, helper.grayscale(Color.BLACK, 50));
            }
        }
    }
}
