/*
 * Collects positioned strings, each with its own alignment, font and color, and draws them in one
 * pass. Each addText call copies the current font and color into a run and computes a generous
 * bounding box, which paint uses to skip runs outside the clip. Exact draw coordinates are
 * measured lazily, once, the first time a run is drawn. paint saves the Graphics font, color and
 * two text rendering hints, applies its own, draws each visible run, then restores them.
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

public class TextLayer implements Painter {

	public static final FontRenderContext DEFAULT_RENDER_CONTEXT = new FontRenderContext(null, true, false);

	private Font font;

	/**
	 * Used both to measure text and, at paint time, to choose the fractional-metrics hint.
	 */
	FontRenderContext renderContext = DEFAULT_RENDER_CONTEXT;

	private Color color;

	private ArrayList runs;

	public TextLayer() {
	}

	public void setFont2(Font font) {
		this.font = font;
	}

	public Font getFont2() {
		return font;
	}

	public void setRenderContext(FontRenderContext renderContext) {
		this.renderContext = renderContext;
	}

	public FontRenderContext getRenderContext() {
		return renderContext;
	}

	public void setColor(Color color) {

		this.color = color;

	}

	public Color getColor() {
		return color;
	}

	public void clearRuns() {
		if (runs != null) {
			runs.clear();
			runs = null;
		}
	}

	public void reset() {
		clearRuns();
		font = null;
		renderContext = DEFAULT_RENDER_CONTEXT;
		color = null;
	}

	public void addText(float x, float y, float width, float height, String text) {
		addText(x, y, width, height, text, ALIGN_CENTER, ALIGN_MIDDLE);
	}

	public void addText(float x, float y, float width, float height, String text, int horizontalAlign, int verticalAlign) {

		TextRun run = new TextRun();
		run.x = x;
		run.y = y;
		run.width = width;
		run.height = height;
		run.horizontalAlign = horizontalAlign;
		run.verticalAlign = verticalAlign;
		// Font and color are captured here, so changing them later affects only runs added
		// afterwards.
		run.color = color;
		run.text = text;
		run.font = font;
		run.measure();

		if (runs == null) {
			runs = new ArrayList();
		}

		runs.add(run);

	}

	@Override
	public void paint(Graphics graphics) {

		if (runs != null) {

			Graphics2D g2d = (Graphics2D) graphics;
			Rectangle clipBounds = graphics.getClipBounds();

			Font f = graphics.getFont();
			Color color = graphics.getColor();

			Object hint = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, AwtUtils.textAntialiasHint);

			Object hint2 = g2d.getRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS);
			g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, renderContext.usesFractionalMetrics()
				? RenderingHints.VALUE_FRACTIONALMETRICS_ON : RenderingHints.VALUE_FRACTIONALMETRICS_OFF);

			int size = runs.size();

			for (int i = 0; i < size; i++) {

				TextRun run = (TextRun) runs.get(i);

				// A null clip means no culling; otherwise a run is drawn only if its padded bounds
				// touch the clip.
				if ((clipBounds == null) || clipBounds.intersects(run.boundsX, run.boundsY, run.boundsWidth, run.boundsHeight)) {

					Font font = run.font;

					if (font != null) {
						g2d.setFont(font);
					} else {
						// A run added without a font is measured against the current Graphics
						// font; because measuring happens only once, later paints reuse those
						// coordinates.
						run.measureText(g2d.getFont());
					}

					// colorAt lets subclasses vary the color by index; a null result falls back to
					// the color the Graphics had on entry.
					Color c = colorAt(i, run.color);

					if (c != null) {
						g2d.setColor(c);
					} else {
						g2d.setColor(color);
					}

					g2d.drawString(run.text, run.getDrawX(), run.getDrawY());

				}

			}

			// Restores the caller's font, color and hints so this layer leaves the Graphics as it
			// found it.
			g2d.setFont(f);
			g2d.setColor(color);

			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, hint);
			g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, hint2);

		}
	}

	/**
	 * Returns the color used for the run at the given index; subclasses may override.
	 */
	protected Color colorAt(int index, Color color) {
		return color;
	}

	public static final int ALIGN_DEFAULT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_BASELINE = 2;

	public static final int ALIGN_BOTTOM = 3;
	public static final int ALIGN_MIDDLE = 4;
	public static final int ALIGN_RIGHT = 5;

	final class TextRun {

		public float x;
		public float y;

		public float width;
		public float height;

		public float boundsX;
		public float boundsY;

		public float boundsWidth;
		public float boundsHeight;

		public String text;

		public int horizontalAlign;
		public int verticalAlign;

		public Font font;

		public Color color;

		private boolean measured;

		private float drawX;
		private float drawY;

		public void measure() {

			if ((text != null) && (font != null) && (renderContext != null)) {

				// conservative bounds used for clip tests
				Rectangle2D maxBounds = font.getMaxCharBounds(renderContext);
				LineMetrics lm = font.getLineMetrics(text, renderContext);

				// The box is padded by one maximum character width on each side: a max width of 10
				// and 3 chars gives a 50-wide box starting 10 left of where a 30-wide string would
				// align.
				boundsX = alignX((float) maxBounds.getWidth() * text.length()) - (float) maxBounds.getWidth();
				// Vertically the box reaches one maximum character height above and below the line
				// height.
				boundsY = (alignY(lm) - lm.getAscent()) - (lm.getLeading() / 2) - (float) maxBounds.getHeight();
				boundsWidth = (float) maxBounds.getWidth() * (text.length() + 2);
				boundsHeight = lm.getHeight() + ((float) maxBounds.getHeight() * 2);

			}

		}

		private void measureText() {
			measureText(font);
		}

		private void measureText(Font font) {

			// The measured flag makes this run only once; with null text, drawX and drawY stay at
			// zero.
			if (!measured && (text != null)) {

				measured = true;

				// This needs a non-null font even though measure() tolerates a null one; a run
				// added with no font set is measured with the Graphics font when painted.
				Rectangle2D textBounds = font.getStringBounds(text, renderContext);
				LineMetrics lm = font.getLineMetrics(text, renderContext);

				drawX = alignX((float) textBounds.getWidth());
				drawY = alignY(lm);

			}

		}

		public float getDrawX() {
			measureText();
			return drawX;
		}

		public float getDrawY() {
			measureText();
			return drawY;
		}

		private float alignX(float w) {
			switch (horizontalAlign) {
				case ALIGN_CENTER:
					// Center example: width 100 and text width 37 give x + ceil(31.5) = x + 32.
					return x + (float) Math.ceil((width - w) / 2);
				case ALIGN_RIGHT:
					return x + width - w;
				default:
					return x;
			}
		}

		private float alignY(LineMetrics lm) {
			switch (verticalAlign) {
				case ALIGN_BASELINE:
					// Puts the line's top at y: the baseline sits one ascent plus half the leading
					// below it.
					return y + lm.getAscent() + (lm.getLeading() / 2);
				case ALIGN_BOTTOM:
					// Aligns the line's full height to end at y + height.
					return y + height - lm.getHeight() + lm.getAscent() + (lm.getLeading() / 2);
				default:
					// The default, which includes ALIGN_MIDDLE, centers the ascent-minus-descent
					// span: height 20, ascent 12 and descent 4 give a baseline at y + ceil(14) = y
					// + 14.
					return y + (float) Math.ceil((height + lm.getAscent() - lm.getDescent()) / 2);
			}
		}

	}

}
