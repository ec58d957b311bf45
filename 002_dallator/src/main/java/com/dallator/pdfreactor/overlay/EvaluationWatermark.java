/*
 * Draws one line of evaluation text along the area's diagonal, scaled so its width equals the
 * diagonal, at a slightly randomized angle and in a random translucent color. The transform
 * changes are made on the passed graphics and are not undone, so later drawing on it is affected.
 */
package com.dallator.pdfreactor.overlay;

import com.dallator.pdfreactor.conversion.AbstractConverter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Draws the evaluation watermark diagonally across the given area.
 */
public class EvaluationWatermark implements Overlay {

	/**
	 * The padding spaces add to the measured width, which shrinks the glyphs and leaves room at
	 * the corners.
	 */
	private String watermarkText = "     PDFreactor " + AbstractConverter.BUILD_INFO + " Raster Image Output Evaluation Version     ";

	private Graphics2D graphics;

	private float scale = 1.0f;

	private Font font;

	private Rectangle area;

	public EvaluationWatermark(final Graphics2D graphics, final float scale, final Rectangle area, final Font font) {
		this.area = area;
		this.graphics = graphics;
		this.scale = scale;
		this.font = font;
	}

	@Override
	public void draw() {
		if ((area != null) && (graphics != null)) {
			final FontMetrics fontMetrics = graphics.getFontMetrics(font);

			final double pageWidth = area.getWidth() / scale;
			final double pageHeight = area.getHeight() / scale;
			final double pageDiagonal = Math.sqrt(pageWidth * pageWidth + pageHeight * pageHeight);
			// For example, a 300 by 400 area gives a diagonal of 500, and a text width of 1000
			// gives a scaling of 0.5.
			final double scaling = pageDiagonal / fontMetrics.getStringBounds(watermarkText, graphics).getWidth();

			graphics.translate(0, pageHeight);
			graphics.scale(scaling, scaling);
			// The angle is the diagonal's slope, up to 1 percent off at random; for 300 by 400
			// that is about 53 degrees.
			graphics.rotate(-Math.atan(pageHeight / pageWidth) * (0.99 + 0.02 * Math.random()));
			// Shifting by half the ascent centers the glyphs on the diagonal instead of resting
			// them on it.
			graphics.translate(0, fontMetrics.getAscent() / 2);

			graphics.setFont(font);

			// random color components in 64..128, alpha in 128..192
			final int red = (int) Math.round(64.0 + 64.0 * Math.random());
			final int green = (int) Math.round(64.0 + 64.0 * Math.random());
			final int blue = (int) Math.round(64.0 + 64.0 * Math.random());
			final int alpha = (int) Math.round(128.0 + 64.0 * Math.random());

			graphics.setColor(new Color(red, green, blue, alpha));
			graphics.drawString(watermarkText, 0, 0);

		}

	}

}
