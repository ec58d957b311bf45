/*
 * Paints a solid triangle arrow as a Swing Icon, centred in a fixed width by height box, in the
 * host component's foreground colour, grayed when the component is disabled. paintIcon picks a
 * start offset and a PaintHelper triangle call from the style value. The triangle's extent comes
 * from size alone, not from the box, and the four shared instances use an 8 by 16 box with size 4.
 */
package com.dallator.util.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

import com.dallator.util.awt.PaintHelper;

public class ArrowIcon
        implements Icon
{
    public static final int UP = 0;

    public static final int DOWN = 1;

    public static final int LEFT = 2;

    public static final int RIGHT = 3;

    public static final ArrowIcon UP_ICON = new ArrowIcon(8, 16, 4, UP);

    public static final ArrowIcon DOWN_ICON = new ArrowIcon(8, 16, 4, DOWN);

    public static final ArrowIcon LEFT_ICON = new ArrowIcon(8, 16, 4, LEFT);

    public static final ArrowIcon RIGHT_ICON = new ArrowIcon(8, 16, 4, RIGHT);

    private int width;

    private int height;

    private int size;

    /**
     * Must be one of UP, DOWN, LEFT or RIGHT; any other value makes paintIcon draw nothing, since
     * the switch has no default.
     */
    private int style;

    /**
     * Creates a new ArrowIcon object.
     */
    public ArrowIcon(int width, int height, int size, int style)
    {
        this.width = width;
        this.height = height;
        this.size = size;
        this.style = style;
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
     * g is cast to Graphics2D, so a plain Graphics throws ClassCastException.
     */
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        float ax = x;
        float ay = y;

        // Use the foregound of component to draw icon.
        Color color = c.getForeground();

        // If component is disabled then gray the color.
        if (!c.isEnabled())
            color = new Color(ScrollUtils.getGrayFilter().filterRGB(x, y, color.getRGB()));

        switch (style)
        {

            // For UP_ICON at x=0, y=0: ax = 8/2 - 4/2 - 0.5 = 1.5 and ay = 16/2 - 4 = 4, and the
            // shape is size wide and twice size tall from there; the int divisions truncate before
            // the 0.5 shift is applied.
            case UP:
                ax += width / 2 - size / 2 - 0.5f;
                ay += height / 2 - size;

                PaintHelper.getInstance().fillLeftTriangle((Graphics2D)g, ax, ay, size, size * 2f, color);

                break;

            case DOWN:
                ax += width / 2 - size / 2 - 0.5f;
                ay += height / 2 - size;

                PaintHelper.getInstance().fillRightTriangle((Graphics2D)g, ax, ay, size, size * 2f, color);

                break;

            // Horizontal arrows swap the roles: ax backs off a full size, ay carries the half-size
            // and 0.5 shift, and the helper receives 2*size then size.
            case LEFT:
                ax += width / 2 - size;
                ay += height / 2 - size / 2 - 0.5f;

                PaintHelper.getInstance().fillUpTriangle((Graphics2D)g, ax, ay, size * 2f, (float)size, color);

                break;

            case RIGHT:
                ax += width / 2 - size;
                ay += height / 2 - size / 2 - 0.5f;

                PaintHelper.getInstance().fillDownTriangle((Graphics2D)g, ax, ay, size * 2f, (float)size, color);

                break;
        }
    }
}
