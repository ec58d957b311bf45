/*
 * Measures and paints one line of centred text inside a filled box with an optional border, for
 * form controls drawn without Swing. Callers set text, font, render context, colours and sizes.
 * They then call measure, which stores the content and outer sizes and the text origin, and then
 * paint, which draws from those stored results. Calling paint before measure draws with zero sizes
 * and origin. The constructor takes its default text, background and border colours from the
 * formatter.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.util.StringUtils;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderPainter;
import com.dallator.xml.core.view.css.border.BorderParams;
import com.dallator.xml.core.view.css.border.BorderRenderer;
import com.dallator.xml.core.view.css.border.BorderStyles;
import com.dallator.xml.core.view.css.decoration.CssTextKeys;
import com.dallator.xml.core.view.css.decoration.TextRun;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;

public class FormElementLabel {

	private String text;
	private Color textColor;
	private TextFont font;
	private FontRenderContext fontRenderContext;
	private Color backgroundColor;
	private Color borderColor;
	private BorderColors borderStyle = new BorderColors();
	private int padding;
	private BorderStyles borderSpec = new BorderStyles((short) 199);
	private int borderTop = 1;
	private int borderRight = 1;
	private int borderBottom = 1;
	private int borderLeft = 1;
	/**
	 * -1 means no fixed size, so measure uses the text bounds instead.
	 */
	private float fixedWidth = -1;
	private float fixedHeight = -1;
	private float contentWidth;
	private float contentHeight;
	private float outerWidth;
	private float outerHeight;
	private float textX;
	private float textY;

	final CssTextKeys textToolkit;
	final BorderRenderer borderFactory;

	public FormElementLabel(FormElementFormatter formatter) {
		textToolkit = formatter.getBoxView().getViewRoot().getTextToolkit();

		borderFactory = formatter.getBorderFactory();

		setTextColor(formatter.getBlack());
		setBackgroundColor(formatter.getSilver());
		setBorderColor(formatter.getWhite());
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setTextColor(Color value) {
		this.textColor = value;
	}

	public void setBackgroundColor(Color value) {
		this.backgroundColor = value;
	}

	/**
	 * Keeps borderStyle in step with borderColor, because paint passes borderStyle as the border
	 * colours.
	 */
	public void setBorderColor(Color value) {
		this.borderColor = value;
		borderStyle.setAll(value);
	}

	public void setPadding(int value) {
		this.padding = value;
	}

	public void setFont(TextFont value) {
		this.font = value;
	}

	public void setFontRenderContext(FontRenderContext value) {
		this.fontRenderContext = value;
	}

	public void setBorderTop(int value) {
		this.borderTop = value;
	}

	public void setBorderRight(int value) {
		this.borderRight = value;
	}

	public void setBorderBottom(int value) {
		this.borderBottom = value;
	}

	public void setBorderLeft(int value) {
		this.borderLeft = value;
	}

	public void setFixedWidth(float value) {
		this.fixedWidth = value;
	}

	public float getFixedWidth() {
		return fixedWidth;
	}

	public void setFixedHeight(float value) {
		this.fixedHeight = value;
	}

	public float getFixedHeight() {
		return fixedHeight;
	}

	public float getContentWidth() {
		return contentWidth;
	}

	public float getContentHeight() {
		return contentHeight;
	}

	public float getOuterWidth() {
		return outerWidth;
	}

	public float getOuterHeight() {
		return outerHeight;
	}

	/**
	 * Example: text bounds 40.3 wide, no fixed width, padding 0, and left and right borders of 3
	 * give contentWidth 41 and outerWidth 47.
	 */
	public void measure() {
		Rectangle2D bounds = font.getStringBounds(text, fontRenderContext);
		LineMetrics metrics = font.getLineMetrics(text, fontRenderContext);

		if (fixedWidth != -1) {
			contentWidth = fixedWidth;
		} else {
			// Width is rounded up to a whole number; the height below stays an unrounded float.
			contentWidth = (int) Math.ceil(bounds.getWidth());
		}
		outerWidth = contentWidth + padding * 2 + borderLeft + borderRight;

		if (fixedHeight != -1) {
			contentHeight = fixedHeight;
		} else {
			contentHeight = (float) bounds.getHeight();
		}
		outerHeight = contentHeight + padding * 2 + borderTop + borderBottom;

		// Centres the text between the side borders using its unrounded width; with the numbers
		// above, 3 + (47 - 6 - 40.3) / 2 = 3.35.
		textX = borderLeft + (outerWidth - borderLeft - borderRight - (float) bounds.getWidth()) / 2;
		// Centres the line height vertically, then moves down by the ascent to reach the baseline,
		// e.g. outer height 18, borders 1 and 2, line height 15 and ascent 12 give 1 + 0 + 12 =
		// 13.
		textY = borderTop + (outerHeight - borderTop - borderBottom - metrics.getHeight()) / 2 + metrics.getAscent();
	}

	public void paint(Graphics2D g) {
		// Paints on a copy so colour changes stay local; the copy is disposed at the end.
		g = (Graphics2D) g.create();

		// Background
		if (backgroundColor != null) {
			g.setColor(backgroundColor);
			g.fill(new BoxRect(0, 0, outerWidth, outerHeight));
		}

		// Border
		if (borderColor != null && padding > 0) {
			BorderParams params = new BorderParams();
			params.borderBox = new BoxRect(0, 0, outerWidth, outerHeight);
			params.borderTop = padding;
			params.borderBottom = padding;
			params.borderLeft = padding;
			params.borderRight = padding;
			params.styles = borderSpec;
			params.colors = borderStyle;
			params.transform = g.getTransform();

			BorderPainter shape = borderFactory.render(params);
			// render may return null, and then no border is drawn.
			if (shape != null) {
				shape.paint(g);
			}
		}

		// Text
		if (font != null && textColor != null && !StringUtils.isEmpty((CharSequence) text)) {
			AttributedString atext = new AttributedString(text);
			atext.addAttribute(TextAttribute.FONT, font);
			atext.addAttribute(TextAttribute.FOREGROUND, textColor);

			// The run receives the textX and textY found by measure through setFontSize and
			// setBaseSize.
			TextRun state = textToolkit.createState();
			state.setText(atext);
			state.setRenderingState(g.getFontRenderContext(), g.getTransform());
			state.setFontSize(textX);
			state.setBaseSize(textY);
			state.paint(g);
		}

		g.dispose();
	}
}
