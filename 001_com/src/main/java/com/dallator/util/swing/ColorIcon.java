/*
 * Paints a colored bar as an icon, optionally beneath an image icon. Without an image the bar
 * fills the whole icon area; once an image is set it is drawn at the origin and the bar shrinks to
 * a strip along the bottom edge. For a disabled component, a grayed image and grayed colors from
 * Painter are used instead, and a missing color is drawn as an outline only.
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
 * An icon that paints a color shape (currently a bar). Also manages a standard
 * icon that can be set.
 */
public class ColorIcon implements Icon {
	/**
	 * Default size used by the no-argument constructor, which also leaves borderColor null.
	 */
	public static final int ICON_WIDTH  = 16;
	public static final int ICON_HEIGHT = 16;
	/**
	 * Bar height used when an image is set; otherwise the bar takes the full icon height.
	 */
	public static final int BAR_HEIGHT  = 4;
	
	private int       width         = ICON_WIDTH;
	private int       height        = ICON_HEIGHT;

	private String    caption       = null;
	private Color     colorValue    = null;
	private ImageIcon icon          = null;
	private ImageIcon disabledIcon  = null;
        /**
         * When null, a filled bar gets no outline.
         */
        private Color     borderColor;
	
        public ColorIcon() {
		super();
	}

	public ColorIcon(int width, int height, Color borderColor) {
		super();

		this.width = width;
		this.height = height;
		this.borderColor = borderColor;
	}

	public int getIconWidth() {
		return(width);
	}

	public int getIconHeight() {
          return(height);
	}
	
	/**
	 * Only ImageIcon values are accepted; any other Icon, or null, is ignored and the previous
	 * image kept. The grayed copy is built once here rather than on every paint.
	 */
	public void setIcon(Icon value) {
		if (value instanceof ImageIcon) {
			icon         = (ImageIcon)value;
			disabledIcon = new ImageIcon(GrayFilter.createDisabledImage(icon.getImage()));
		}
	}
	
	public void setColorValue(Color value) {
		colorValue = value;
	}
	
	public Color getColorValue() {
          return(colorValue);
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Painter painter = Painter.getPainter();
		
		// The bar's top is at y + (height - barHeight): at 16x16 with an image, the bar is 4
		// pixels tall starting at y+12; without an image the offset is 0 and the bar covers all 16
		// rows.
		int barWidth  = width;
		int barHeight = height;
		
		if (icon != null) {
			barHeight = BAR_HEIGHT;
		}
		
		if (c.isEnabled()) {
			if (icon != null) {
				icon.paintIcon(c, g, x, y);
			}
			
			if (colorValue != null) {
                                painter.fillRectangle(g, x, y + (height - barHeight), barWidth, barHeight, colorValue);
                                if (borderColor != null) {
                                  painter.drawRectangle(g, x, y + (height - barHeight), barWidth, barHeight, 1, borderColor);
                                }
			}
			else {
				// With no color value only a black outline is drawn, so an unset color still shows
				// as an empty box.
				painter.drawRectangle(g, x, y + (height - barHeight), barWidth, barHeight, 1, Color.BLACK);
			}
	   }
	   else {
			if (disabledIcon != null) {
				disabledIcon.paintIcon(c, g, x, y);
			}
			
			if (colorValue != null) {
				// Disabled painting mirrors the enabled branch but passes every color through
				// Painter.getGrayColor.
				painter.fillRectangle(g, x, y + (height - barHeight), barWidth, barHeight, painter.getGrayColor(colorValue, 50));
                                if (borderColor != null) {
                                  painter.drawRectangle(g, x, y + (height - barHeight), barWidth, barHeight, 1, painter.getGrayColor(borderColor, 50));
                                }

			}
			else {
				painter.drawRectangle(g, x, y + (height - barHeight), barWidth, barHeight, 1, painter.getGrayColor(Color.BLACK, 50));
			}
	   }
  }
}
