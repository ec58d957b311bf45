package com.dallator.xml.core.view.css.columns;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.Edge;
import com.dallator.xml.core.view.css.border.BorderBoxSpec;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderRenderer;
import com.dallator.xml.core.view.css.border.BorderStyles;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Paints a border bar using the border factory of the view root
 */
public class BorderPainter {
    private CssLength border;
    private short style;
    private Color color;
    private int width;

	public BorderPainter() {
	}

	/**
	 * Paints a bar with the configured border style and color
	 * @param context           Context of the column box
	 * @param x                 X origin of the bar
	 * @param y                 Y origin of the bar
	 * @param sumColumnWidths   Height of the bar
	 * @param graphics          Top level graphics context to paint onto
	 */
	public void paintBorder(BoxView context, int x, int y, int sumColumnWidths, Graphics2D graphics) {
		if (isVisible()) {
			// The bar width comes from the border length; the width field only gates visibility.
			int width = border.getValue();
			Edge border = new Edge((short) 0);
			border.left.setValue(width);
			BorderStyles style = new BorderStyles();
			style.setStyle(this.style);
			BorderColors color = new BorderColors();
			color.setColor(this.color);
			BorderRenderer renderer =
				context.getViewRoot().getBorderFactory().createRenderer(
					new BorderBoxSpec(
						new Rectangle(x, y, width, sumColumnWidths),
						border,
						null,
						style,
						color,
						null,
						null, false));
			// The factory may return no renderer, in which case nothing is painted.
			if (renderer != null) {
				renderer.paint(graphics);
			}
		}

	}

	public void setColor(Color color) {
		this.color = color;
	}

	/** 
	 * Maps style 179 to 178 and style 180 to 177
	 */
	public void setStyle(short style) {
		switch (style) {
			case 179 :
				{
					this.style = 178;
					break;
				}
			case 180 :
				{
					this.style = 177;
					break;
				}
			default :
				{
					this.style = style;
					break;
				}
		}
	}

	public void setWidth(int borderWidth) {
		this.width = borderWidth;
	}

	public void setBorder(CssLength totalMarginSpan) {
		this.border = totalMarginSpan;
	}

    public CssLength getBorder() {
        return border;
    }

    private boolean isVisible() {
        // Style 1 is never painted, and neither is a missing color or border, or a zero width.
        return border != null && color != null && width > 0 && border.getValue() > 0 && style != 1;
    }
}
