/*
 * Plain holder of a text run's font, text, colors, shadow, metrics and per-side border colors and
 * styles, with line metrics computed lazily.
 */
package com.dallator.xml.core.view.css.decoration;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

final class TextRun {
	public Font font;
	public String text;
	public boolean underline;
	public Color textColor;
	public Color decorationColor;
	public TextShadow shadow;
	public float ascent;
	public float descent;
	public float leading;
	public float spacing;
	public Color topColor;
	public Color bottomColor;
	public Color leftColor;
	public Color rightColor;
	public BorderLineStyle topStyle;
	public BorderLineStyle bottomStyle;
	public BorderLineStyle leftStyle;
	public BorderLineStyle rightStyle;
	public String textContent;

	private LineMetrics lineMetrics;

	public LineMetrics getLineMetrics(FontRenderContext fontRenderContext) {
		// Metrics are computed once from the font and text with the first context given; later
		// calls return them even if those values change.
		if (lineMetrics == null) {
			lineMetrics = font.getLineMetrics(text, fontRenderContext);
		}
		return lineMetrics;
	}
}
