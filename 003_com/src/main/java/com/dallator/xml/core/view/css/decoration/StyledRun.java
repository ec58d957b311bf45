/*
 * Carries one run's text, fonts, colors, line styles and measured sizes for the decoration
 * painters, and works out the line metrics for each decoration font only on first request. Fields
 * are public and filled from outside; only the metric caches are private.
 */
package com.dallator.xml.core.view.css.decoration;

import com.dallator.util.font.TextFont;

import java.awt.Color;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

/**
 * Represents a run of text with a single set of attributes.
 * <p>
 * This type is only a storage container for the associated
 * information, with lazily cached line metrics.
 */
final class StyledRun {

	// formatting
	public String text;
	public Color backgroundColor;

	// base font
	public TextFont font;
	public TextFont fallbackFont;
	public String language;
	public Color decorationColor;

	// underlines
	public Color underlineColor;
	public LineStyle underlineStyle;
	public TextFont underlineFont;

	// overlines
	public Color overlineColor;
	public LineStyle overlineStyle;
	public LineStyle strikeStyle;
	public TextFont overlineFont;

	// strikethroughs
	public Color strikeColor;
	public LineStyle secondaryStyle;
	public TextFont strikeFont;

	// secondary underline
	public Color secondaryColor;

	// metrics measurements
	public boolean visible;
	public float ascent;
	public float descent;
	/**
	 * RunPainter adds this up when it merges runs of equal color into one segment.
	 */
	public float width;
	public float leading;

	// cached metrics
	private LineMetrics defaultMetrics;
	private LineMetrics fallbackMetrics;
	private LineMetrics underlineMetrics;
	private LineMetrics overlineMetrics;
	private LineMetrics strikeMetrics;

	/**
	 * Only the first context passed is measured. Later calls return the cached metrics whatever
	 * context they pass, and font must be set before the first call.
	 */
	public LineMetrics getMetrics(FontRenderContext context) {
		if (this.defaultMetrics == null) {
			this.defaultMetrics = this.font.getLineMetrics(this.text, context);
		}
		return this.defaultMetrics;
	}

	/**
	 * Passing null to resolveFont gives the metrics of fallbackFont, or of font when there is no
	 * fallback.
	 */
	public LineMetrics getFallbackMetrics(FontRenderContext context) {
		if (this.fallbackMetrics == null) {
			this.fallbackMetrics = resolveFont(null).getLineMetrics(this.text, context);
		}
		return this.fallbackMetrics;
	}

	public LineMetrics getUnderlineMetrics(FontRenderContext context) {
		if(this.underlineMetrics == null) {
			this.underlineMetrics = resolveFont(this.underlineFont).getLineMetrics(this.text, context);
		}
		return this.underlineMetrics;
	}

	public LineMetrics getOverlineMetrics(FontRenderContext context) {
		if (this.overlineMetrics == null) {
			this.overlineMetrics = resolveFont(this.overlineFont).getLineMetrics(this.text, context);
		}
		return this.overlineMetrics;
	}

	public LineMetrics getStrikeMetrics(FontRenderContext context) {
		if (this.strikeMetrics == null) {
			this.strikeMetrics = resolveFont(this.strikeFont).getLineMetrics(this.text, context);
		}
		return this.strikeMetrics;
	}

	/**
	 * Picks the decoration's own font when set, else fallbackFont, else the base font. With only
	 * font set, all five metric getters measure font.
	 */
	private TextFont resolveFont(TextFont override) {
		if (override != null) {
			return override;
		}
		else if (this.fallbackFont != null) {
			return this.fallbackFont;
		}
		else {
			return this.font;
		}
	}

}
