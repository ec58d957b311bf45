/*
 * Holds the width, style, color and length of the rule drawn between columns and paints it through
 * the view root's border factory. The rule is drawn as the left border of a rectangle ruleWidth
 * wide and ruleHeight tall, placed at the given point; the stored length only decides whether
 * anything is drawn.
 */
package com.dallator.xml.core.view.css.boxes;

import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderParams;
import com.dallator.xml.core.view.css.border.BorderPainter;
import com.dallator.xml.core.view.css.border.BorderStyles;

import java.awt.Color;
import java.awt.Graphics2D;

public class ColumnRule {

	private float ruleWidth;
	private short ruleStyle;
	private Color ruleColor;
	private float ruleLength;

	/**
	 * Paints nothing unless isRuleVisible passes, and nothing when the border factory returns no
	 * painter; the view root's transform is applied to the drawing.
	 */
	public void paintRule(BlockBox originator, float ruleX1, float ruleY1, float ruleHeight, Graphics2D g) {
		if (isRuleVisible()) {
			float ruleThickness = ruleWidth;

			BorderStyles bs = new BorderStyles();
			bs.setLeft(ruleStyle);

			BorderColors bc = new BorderColors();
			bc.setBottomColor(ruleColor);

			BorderParams bp = new BorderParams();
			bp.borderBox = new BoxRect(ruleX1, ruleY1, ruleThickness, ruleHeight);
			bp.borderLeft = ruleThickness;

			bp.styles = bs;
			bp.colors = bc;
			bp.transform = originator.getViewRoot().getTransform();

			BorderPainter bpainter = originator.getViewRoot().getBorderFactory().render(bp);
			if (bpainter != null) {
				bpainter.paint(g);
			}
		}
	}

	public void setRuleColor(Color ruleColor) {
		this.ruleColor = ruleColor;
	}

	public void setRuleStyle(short ruleStyle) {
		// two style codes are replaced by substitute styles for column rules
		if (ruleStyle == 198) {
			this.ruleStyle = 197;
		} else if (ruleStyle == 199) {
			this.ruleStyle = 196;
		} else {
			this.ruleStyle = ruleStyle;
		}
	}

	public void setRuleLength(float ruleLength) {
		this.ruleLength = ruleLength;
	}

	public void setRuleWidth(float ruleWidth) {
		this.ruleWidth = ruleWidth;
	}
	
	private boolean isRuleVisible() {
		// All four settings must be usable: a color, a positive length and width, and a style
		// other than 1.
		return ruleColor != null && ruleLength > 0 && ruleWidth > 0 && ruleStyle != 1;
	}

}
