/*
 * Holds one run of text in one of three drawable forms: a string with its font, an attributed
 * character iterator, or a glyph vector. Each constructor fills one form and nulls the other two.
 * Paint draws whichever form is non-null, and the getters report a box built from the origin,
 * offset and size.
 */
package com.dallator.xml.core.view.css.text;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.text.AttributedCharacterIterator;

public class StringElement implements ShadowPaintable {

	final float x;

	final float y;

	final Font font;

	final Paint paint;

	final String text;

	final AttributedCharacterIterator iterator;

	final GlyphVector glyphs;

	final float offsetX;

	final float offsetY;

	final float width;

	final float height;

	public StringElement(float x, float y, String text, Font font, Paint paint, float offsetX, float offsetY, float width, float height) {
		this.x = x;
		this.y = y;
		this.text = text;
		this.font = font;
		this.paint = paint;
		this.iterator = null;
		this.glyphs = null;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.width = width;
		this.height = height;
	}

	public StringElement(float x, float y, AttributedCharacterIterator iterator, Paint paint, float offsetX, float offsetY, float width,
			float height) {
		this.x = x;
		this.y = y;
		this.iterator = iterator;
		this.paint = paint;

		this.font = null;
		this.text = null;
		this.glyphs = null;

		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.width = width;
		this.height = height;
	}

	public StringElement(float x, float y, GlyphVector glyphs, Paint paint, float offsetX, float offsetY, float width, float height) {
		this.x = x;
		this.y = y;
		this.glyphs = glyphs;
		this.paint = paint;

		this.text = null;
		this.font = null;
		this.iterator = null;

		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.width = width;
		this.height = height;
	}

	/**
	 * Draws at the stored origin with the stored paint, adding a zero shift.
	 */
	public void paint(Graphics g) {
		paint(g, 0, 0, paint);
	}

	/**
	 * The caller's shift is added to the stored origin and the given paint replaces the stored
	 * one; g must be a Graphics2D, or the cast throws ClassCastException.
	 */
	public void paint(Graphics g, float x, float y, Paint paint) {
		Graphics2D g2 = (Graphics2D) g;

		// Saves the current antialiasing hint so it can be put back after drawing with
		// antialiasing off.
		final Object aa = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

		g2.setPaint(paint);

		// The forms are checked in the order text, iterator, glyphs; if all three are null,
		// nothing is drawn.
		if (text != null) {
			g2.setFont(font);
			g2.drawString(text, this.x + x, this.y + y);
		} else if (iterator != null)
			g2.drawString(iterator, this.x + x, this.y + y);
		else if (glyphs != null)
			g2.drawGlyphVector(glyphs, this.x + x, this.y + y);

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
	}

	/**
	 * The bounds ignore any shift passed to paint; for example, x=10, offsetX=-2 and width=30 give
	 * X1=8 and X2=38.
	 */
	public float getBoundsX1() {
		return x + offsetX;
	}

	public float getBoundsY1() {
		return y + offsetY;
	}

	public float getBoundsX2() {
		return x + offsetX + width;
	}

	public float getBoundsY2() {
		return y + offsetY + height;
	}
}
