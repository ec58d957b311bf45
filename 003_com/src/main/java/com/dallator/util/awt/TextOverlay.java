/*
 * Collects text items, each placed in a box and aligned inside it, and paints them onto a
 * Graphics2D on demand. addText copies the overlay's current font and color into a new item and
 * computes padded culling bounds right away; paint skips items whose bounds miss the clip, sets
 * font, color and hints per item, draws, then restores the graphics' prior font, color and hints.
 * The exact drawing position is measured lazily, once, on the first paint of each item, using the
 * overlay's FontRenderContext rather than the graphics' own.
 */
package com.dallator.util.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Component to paint texts.
 */
public class TextOverlay implements ClipShape {

	// ************************************************************************
	// *                              Constants                               *
	// ************************************************************************

	public static final int LEFT = 0;
	/**
	 * CENTER serves both axes; TOP, BASELINE and BOTTOM are vertical and LEFT and RIGHT
	 * horizontal, and a value outside an axis's cases falls to that axis's default.
	 */
	public static final int CENTER = 1;
	public static final int BASELINE = 2;
	public static final int BOTTOM = 3;
	public static final int TOP = 4;
	public static final int RIGHT = 5;
	/**
	 * No transform, antialiased text and integer metrics; paint turns fractional metrics on or off
	 * to match whatever context is in use.
	 */
	public static final FontRenderContext DEFAULT_FONT_RENDER_CONTEXT
			= new FontRenderContext(null, true, false);

	// ************************************************************************
	// *                           Instance Fields                            *
	// ************************************************************************

	private Font font;
	FontRenderContext fontRenderContext = DEFAULT_FONT_RENDER_CONTEXT;
	private Color color;
	/**
	 * Created on the first addText and set back to null when cleared, so paint does nothing while
	 * it is null.
	 */
	private ArrayList items;

	// ************************************************************************
	// *                            Public Methods                            *
	// ************************************************************************

	public void setFont(Font font) {
		this.font = font;
	}

	public Font getFont() {
		return font;
	}

	public void setFontRenderContext(FontRenderContext fontRenderContext) {
		this.fontRenderContext = fontRenderContext;
	}

	public FontRenderContext getFontRenderContext() {
		return fontRenderContext;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public Color getColor() {
		return color;
	}

	public void clearItems() {
		if (items != null) {
			items.clear();
			items = null;
		}
	}

	public void reset() {
		clearItems();
		font = null;
		fontRenderContext = DEFAULT_FONT_RENDER_CONTEXT;
		color = null;
	}

	/**
	 * TOP is not a horizontal case, so alignX treats it as LEFT: text starts at x and is centred
	 * vertically.
	 */
	public void addText(float x, float y, float width, float height, String text) {
		addText(x, y, width, height, text, TOP, CENTER);
	}

	/**
	 * Font and color are copied from the overlay now; later setFont or setColor calls affect only
	 * items added afterwards.
	 */
	public void addText(float x, float y, float width, float height, String text,
			int horizontalAlign, int verticalAlign) {
		TextItem item = new TextItem();
		item.x = x;
		item.y = y;
		item.width = width;
		item.height = height;
		item.horizontalAlign = horizontalAlign;
		item.verticalAlign = verticalAlign;
		item.color = color;
		item.text = text;
		item.font = font;
		item.measureBounds();
		if (items == null) {
			items = new ArrayList();
		}
		items.add(item);
	}

	// ************************************************************************
	// *                     ClipShape interface methods                      *
	// ************************************************************************

	/**
	 * {@inheritDoc}
	 */
	public void paint(Graphics graphics) {
		if (items != null) {
			final Graphics2D g = (Graphics2D) graphics;
			final Rectangle clipBounds = graphics.getClipBounds();
			final Font font = graphics.getFont();
			final Color color = graphics.getColor();
			final Object aaHint = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, AwtUtils.textAntialiasHint);
			final Object fmHint = g.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
					fontRenderContext.usesFractionalMetrics()
							? RenderingHints.VALUE_FRACTIONALMETRICS_ON
							: RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
			for (int i = 0, size = items.size(); i < size; ++i) {
				TextItem item = (TextItem) items.get(i);
				// With no clip every item is drawn; otherwise the padded bounds from measureBounds
				// decide.
				if (clipBounds == null
						|| clipBounds.intersects(item.boundsX, item.boundsY,
								item.boundsWidth, item.boundsHeight)) {
					Font itemFont = item.font;
					if (itemFont != null) {
						g.setFont(itemFont);
					} else {
						// Stores the graphics' current font in the item, so measure, which reads
						// item.font, has a font when getTextX runs below and later paints reuse
						// it.
						item.font = g.getFont();
					}
					Color itemColor = getItemColor(i, item.color);
					if (itemColor != null) {
						g.setColor(itemColor);
					} else {
						// Falls back to the color the graphics had on entry.
						g.setColor(color);
					}
					g.drawString(item.text, item.getTextX(), item.getTextY());
				}
			}
			// Restores font, color and both hints captured at entry so callers see the graphics
			// unchanged.
			g.setFont(font);
			g.setColor(color);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, aaHint);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, fmHint);
		}
	}

	/**
	 * Returns the color to use for the given item. If <code>null</code> the
	 * color of the graphics is used. Subclasses can override this method to
	 * choose colors dynamically.
	 * @param itemIndex a 0 based item index.
	 * @param effectiveColor the item color.
	 * @return the color to use for the given item or <code>null</code> if the
	 * color of the graphics should be used.
	 */
	protected Color getItemColor(int itemIndex, Color effectiveColor) {
		return effectiveColor;
	}

	final class TextItem {
		public float x;
		public float y;
		public float width;
		public float height;
		public String text;
		public int horizontalAlign;
		public int verticalAlign;
		public Font font;
		public Color color;
		public float boundsX;
		public float boundsY;
		public float boundsWidth;
		public float boundsHeight;
		private boolean measured;
		private float textX;
		private float textY;

		public void measureBounds() {
			if (text != null && font != null && fontRenderContext != null) {
				Rectangle2D rect = font.getMaxCharBounds(fontRenderContext);
				LineMetrics lm = font.getLineMetrics(text, fontRenderContext);
				// Pads by one maximum character width on each side: 3 characters, max width 10,
				// LEFT at x 100 give boundsX 90 and boundsWidth 50. The vertical padding is one
				// maximum character height above and below.
				boundsX = alignX(text.length() * (float) rect.getWidth()) - (float) rect.getWidth();
				boundsY = alignY(lm) - lm.getAscent() - lm.getLeading() / 2f - (float) rect.getHeight();
				boundsWidth = (text.length() + 2) * (float) rect.getWidth();
				boundsHeight = lm.getHeight() + 2 * (float) rect.getHeight();
			}
		}

		private void measure() {
			// The measured flag makes this run once, so later changes to the item's fields or to
			// fontRenderContext do not move text already measured.
			if (!measured && text != null) {
				measured = true;
				Rectangle2D rect = AwtUtils.getSafeStringBounds(font, text, fontRenderContext);
				LineMetrics lm = font.getLineMetrics(text, fontRenderContext);
				textX = alignX((float) rect.getWidth());
				textY = alignY(lm);
			}
		}

		public float getTextX() {
			measure();
			return textX;
		}

		public float getTextY() {
			measure();
			return textY;
		}

		private float alignX(float w) {
			switch (horizontalAlign) {
				case LEFT:
				default:
					return x;

				case CENTER:
					// Centres with rounding up: box width 100 and text width 31 give x +
					// ceil(34.5) = x + 35.
					return x + (float) Math.ceil((width - w) / 2);

				case RIGHT:
					return x + width - w;
			}
		}

		private float alignY(LineMetrics lm) {
			switch (verticalAlign) {
				case BASELINE:
					return y + lm.getAscent() + lm.getLeading() / 2;

				case BOTTOM:
					return y + height - lm.getHeight() + lm.getAscent()
							+ lm.getLeading() / 2;

				case CENTER:
				default:
					// Returns the baseline; height 20, ascent 12, descent 4 give y + ceil(28 / 2)
					// = y + 14. TOP also lands here.
					return y + (float) Math.ceil((height + lm.getAscent()
							- lm.getDescent()) / 2);
			}
		}
	}
}
