/*
 * Paints one vertical column rule by describing it as a bordered box and passing that box to the
 * layout context's border painter, which builds the shapes drawn on the given graphics. The
 * setters store thickness, style, color and length; paint draws only when all four make the rule
 * visible.
 */
package com.dallator.xml.core.view.b.column;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.background.BorderColors;
import com.dallator.xml.core.view.background.BorderStyles;
import com.dallator.xml.core.view.background.PaintShapes;
import com.dallator.xml.core.view.background.PaintStyle;

import java.awt.Color;
import java.awt.Graphics2D;

public class ColumnRulePainter {
	
	private float thickness;
	private CssKeyword ruleStyle = CssKeyword.NONE;
	private Color ruleColor;
	private float length;
	
	
	/**
	 * The rule box starts at (offsetX, offsetY), is as wide as the thickness and as tall as
	 * spanHeight; the stored length only decides visibility.
	 */
	public void paint( LayoutBox containerElement,
			float offsetX, float offsetY, float spanHeight, 
			Graphics2D g2 )
	{
		if ( isVisible() )
		{
			// The thickness serves as both the box width and its bottom offset.
			float currentGap = thickness;
			
			BorderStyles borderStyles = new BorderStyles();
			// Only the left side is given the rule style; the color is stored through
			// setBottomRightColor.
			borderStyles.setLeft( ruleStyle );
			
			BorderColors borderColors = new BorderColors();
			borderColors.setBottomRightColor(ruleColor);

			PaintStyle ruleBox = new PaintStyle();
			ruleBox.bounds = new FloatRect( offsetX, offsetY, currentGap, spanHeight );
			ruleBox.bottomOffset = currentGap;
			ruleBox.borders = borderStyles;
			ruleBox.outline = borderColors;
			ruleBox.transform = containerElement.getLayoutContext().getTransform2();
			
			PaintShapes ruleShapes = containerElement.getLayoutContext().getContextBorderPainter().buildBorder( ruleBox );
	
			// buildBorder may yield null, in which case nothing is drawn.
			if ( ruleShapes != null )
			{
				ruleShapes.paint( g2 );
			}
		}
	}

	public void setRuleColor(Color ruleColor) {
		this.ruleColor = ruleColor;
	}

	public void setRuleStyle( CssKeyword ruleStyle) {
		// A null style is stored as NONE, which makes isVisible false.
		if (ruleStyle == null)
		{
			this.ruleStyle = CssKeyword.NONE;
		} else {
			// Inset and outset rules are drawn as ridge and groove
			switch ( ruleStyle )
			{
				case INSET:
				{
					this.ruleStyle = CssKeyword.RIDGE;
					break;
				}
				case OUTSET:
				{
					this.ruleStyle = CssKeyword.GROOVE;
					break;
				}
				default:
				{
					this.ruleStyle = ruleStyle;
					break;
				}
			}
		}
	}

	public void setLength(float length) {
		this.length = length;
	}

	public void setThickness(float thickness) {
		this.thickness = thickness;
	}
	
	private boolean isVisible() {
		// All four must hold; with the defaults (NONE style, zero thickness and length, no color)
		// nothing is painted.
		return ruleColor != null && length>0 && thickness>0 && ruleStyle != CssKeyword.NONE;
	}

}
