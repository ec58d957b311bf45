/*
 * Turns colored segments of styled runs into filled rectangles that span the line box vertically,
 * adding each one as a ShapeRun to the owner's glyph list. RunPainter splits the runs into
 * segments and calls drawSegment, and each subclass picks the color and whether the first and last
 * segments are stretched. When the owner is superscripted, every edge is rounded through device
 * space so the rectangle sits on whole pixels.
 */
package com.dallator.xml.core.view.css.decoration;

import com.dallator.util.awt.PixelAligner;

import java.awt.Color;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

/**
 * Adds filled rectangles spanning the line height of runs, optionally
 * aligned to device pixels.
 */
abstract class LinePainter extends RunPainter {

	public LinePainter(CssTextKeys owner) {
		super(owner);
	}

	protected abstract boolean extendsLeft();
	protected abstract boolean extendsRight();

	@Override
	protected void drawSegment(float x, float y, float width, Color color, boolean left, boolean right, StyledRun run) {

		LineMetrics metrics = run.getMetrics(this.owner.fontRenderContext);
		// The right edge is saved before x can move, so a stretched left edge keeps the old right
		// edge: x=4 and width=6 give end=10, and if x becomes 1 then width becomes 9.
		float end = x + width;
		if (left && extendsLeft()) {
			x = this.owner.state.letterSpacing;
		}
		boolean rightExtended = extendsRight();
		if (right && rightExtended) {
			// Here the right edge comes from the owner's wordSpacing value rather than the run's
			// own end.
			width = this.owner.state.wordSpacing - x;
		}
		else {
			width = end - x;
		}

		float topOverride = this.owner.state.ascentOverride;
		float bottomOverride = this.owner.state.descentOverride;
		// The geometry is the same as in the plain branch, but each edge goes to device space and
		// back. NEAREST is used for the horizontal edges and the top override, and SNAP for the
		// metric-based heights and the bottom override.
		if (this.owner.getSuperscripted()) {
			x = this.owner.geomHelper.toUserCoordinate(this.owner.geomHelper.toDeviceCoordinate(x, PixelAligner.NEAREST, false, false, this.owner.transform), false, false, this.owner.transform);
			if (right && rightExtended) {
				width = this.owner.geomHelper.toUserCoordinate(this.owner.geomHelper.toDeviceCoordinate(this.owner.state.wordSpacing, PixelAligner.NEAREST, false, false, this.owner.transform), false, false, this.owner.transform) - x;
			}
			else {
				width = this.owner.geomHelper.toUserCoordinate(this.owner.geomHelper.toDeviceCoordinate(end, PixelAligner.NEAREST, false, false, this.owner.transform), false, false, this.owner.transform) - x;
			}
			float top;
			if (Float.isNaN(topOverride)) {
				top = y - this.owner.geomHelper.toUserCoordinate(this.owner.geomHelper.toDeviceCoordinate(metrics.getAscent(), PixelAligner.SNAP, true, false, this.owner.transform), true, false, this.owner.transform);
			}
			else {
				top = this.owner.geomHelper.toUserCoordinate(this.owner.geomHelper.toDeviceCoordinate(topOverride, PixelAligner.NEAREST, true, false, this.owner.transform), true, false, this.owner.transform);
			}
			float height;
			if (Float.isNaN(bottomOverride)) {
				height = y + this.owner.geomHelper.toUserCoordinate(this.owner.geomHelper.toDeviceCoordinate(metrics.getDescent() + metrics.getLeading(), PixelAligner.SNAP, true, false, this.owner.transform), true, false, this.owner.transform) - top;
			}
			else {
				height = this.owner.geomHelper.toUserCoordinate(this.owner.geomHelper.toDeviceCoordinate(bottomOverride + 1, PixelAligner.SNAP, true, false, this.owner.transform), true, false, this.owner.transform) - top;
			}
			this.owner.glyphs.add(new ShapeRun(new Rectangle2D.Float(x, top, width, height), color));
		}
		else {
			// A NaN override means the font metrics are used. With y=10, ascent 8, descent 2 and
			// leading 1, top is 2 and height is 11. A descent override of 12 with top 2 also gives
			// height 11.
			float top = Float.isNaN(topOverride) ? y - metrics.getAscent() : topOverride;
			float height = Float.isNaN(bottomOverride) ? y + metrics.getDescent() + metrics.getLeading() - top : bottomOverride - top + 1;
			this.owner.glyphs.add(new ShapeRun(new Rectangle2D.Float(x, top, width, height), color));
		}
	}


	/**
	 * Paints with the run's decorationColor. The left stretch follows the owner's underline flag
	 * and the right stretch follows its overline flag.
	 */
	static class PlainLinePainter extends LinePainter {
		public PlainLinePainter(CssTextKeys owner) {
			super(owner);
		}

		@Override
		protected Color colorOf(StyledRun run) {
			return run.decorationColor;
		}

		@Override
		protected boolean extendsLeft() {
			return this.owner.state.underline;
		}

		@Override
		protected boolean extendsRight() {
			return this.owner.state.overline;
		}

	}

}
