package com.dallator.xml.core.view.page;

import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LengthValue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Objects;

/**
 * A strip of color swatches placed at a corner outside the trim area of a {@link PageBox}.
 */
final class CornerGlyphs {

	private final static float oneThird = 1f / 3f;

	/**
	 * verticalFirst is true for top and bottom positions, whose strip runs horizontally. The
	 * others run vertically beside the trim area.
	 */
	enum CornerPosition {

		TOP_LEFT(true),
		TOP_RIGHT(true),
		BOTTOM_LEFT(true),
		BOTTOM_RIGHT(true),

		LEFT_TOP(false),
		LEFT_BOTTOM(false),
		RIGHT_TOP(false),
		RIGHT_BOTTOM(false);

		public final boolean verticalFirst;

		CornerPosition(boolean verticalFirst) {
			this.verticalFirst = verticalFirst;
		}

	}

	private final PageBox owner;
	private final CornerPosition position;
	private final float thickness;
	private final float gap;
	private final java.awt.Color color;
	private final java.awt.Color[] colors;
	private final LengthValue spacing;

	/**
	 * Creates a CornerGlyphs.
	 *
	 * @param owner     the outer {@link PageBox}.
	 * @param position  the {@link CornerPosition} of the glyph.
	 * @param thickness the thickness of the glyphs' outline.
	 * @param gap       the distance between outline and color swatch cells.
	 * @param color     the outline color.
	 * @param colors    the swatches' colors
	 * @param spacing   the {@link LengthValue} to offset the glyph from the trim area, may be <code>null</code>.
	 */
	public CornerGlyphs(PageBox owner, CornerPosition position, float thickness, float gap,
											 Color color, Color[] colors, LengthValue spacing) {
		this.owner = Objects.requireNonNull(owner);
		this.position = Objects.requireNonNull(position);
		this.thickness = thickness;
		this.gap = gap;
		this.color = Objects.requireNonNull(color);
		this.colors = Objects.requireNonNull(colors);
		this.spacing = spacing;
	}

	/**
	 * Needs a positive thickness, plus room above or below the trim area for horizontal strips, or
	 * beside it for vertical ones.
	 */
	public boolean isVisible() {
		if (!FloatTolerance.isGreaterThan(thickness, 0)) {
			return false;
		}
		FloatRect page = owner.getPageArea2();
		FloatRect trim = owner.getTrimArea();
		if (position.verticalFirst) {
			return FloatTolerance.isGreaterThan(page.height, trim.height);
		} else {
			return FloatTolerance.isGreaterThan(page.width, trim.width);
		}
	}

	/**
	 * Paints the corner mark on the <code>Graphics2D</code>.
	 *
	 * @param g the graphics
	 */
	public void paint(Graphics2D g) {
		if (!isVisible()) {
			return;
		}

		Color oldColor = g.getColor();

		Rectangle2D.Float rect = new Rectangle2D.Float();

		rect.x = getStartX();
		rect.y = getStartY();
		if (position.verticalFirst) {
			rect.width = getTotalLength();
			rect.height = thickness;
		} else {
			rect.width = thickness;
			rect.height = getTotalLength();
		}
		g.setColor(color);
		g.fill(rect);

		// Cells are square, inset by gap inside the outline, with side thickness minus twice the
		// gap.
		rect.x += gap;
		rect.y += gap;
		rect.width = getCellSize();
		rect.height = rect.width;
		for (Color cellColor : colors) {
			// A null color leaves its cell unfilled but still takes its slot.
			if (cellColor != null) {
				g.setColor(cellColor);
				g.fill(rect);
			}

			if (position.verticalFirst) {
				rect.x += rect.width + gap;
			} else {
				rect.y += rect.height + gap;
			}
		}

		g.setColor(oldColor);
	}

	private float getStartX() {
		switch (position) {
			default:
			case TOP_LEFT:
			case BOTTOM_LEFT:
				return owner.getTrimArea().x + getInitialGap();
			case TOP_RIGHT:
			case BOTTOM_RIGHT:
				// Right-aligned strips end one initial gap before the trim area's right edge.
				return owner.getTrimArea().getRight() - getTotalLength() - getInitialGap();
			case LEFT_BOTTOM:
			case LEFT_TOP:
				// Side strips sit fully outside the trim area, offset away from it.
				return owner.getTrimArea().x - thickness - getOffset(true, true);
			case RIGHT_BOTTOM:
			case RIGHT_TOP:
				return owner.getTrimArea().getRight() + getOffset(true, false);
		}
	}

	private float getStartY() {
		switch (position) {
			default:
			case TOP_LEFT:
			case TOP_RIGHT:
				return owner.getTrimArea().y - thickness - getOffset(false, true);
			case BOTTOM_LEFT:
			case BOTTOM_RIGHT:
				return owner.getTrimArea().getBottom() + getOffset(false, false);
			case LEFT_BOTTOM:
			case RIGHT_BOTTOM:
				return owner.getTrimArea().getBottom() - getTotalLength() - getInitialGap();
			case LEFT_TOP:
			case RIGHT_TOP:
				return owner.getTrimArea().y + getInitialGap();
		}
	}

	private float getTotalLength() {
		// Example: 11 colors, thickness 10, gap 1 gives cells of 8 and a length of 12 * 1 + 11 * 8
		// = 100.
		return (colors.length + 1) * gap + colors.length * getCellSize();
	}

	private float getCellSize() {
		return thickness - 2 * gap;
	}

	private float getOffset(boolean horizontal, boolean first) {
		float bleedGap = owner.getBleedGapX(horizontal, first);
		float value;
		if (spacing == null || !spacing.isPixel() && !spacing.isPercentLike()) {
			value = bleedGap;
		} else {
			value = spacing.resolve(bleedGap);
		}
		// Clamped to between 0 and the trim gap minus thickness, so the strip stays inside the
		// gap. Example: gap 20, thickness 10, spacing 15 gives 10.
		return Math.max(Math.min(value, Math.max(0, owner.getTrimGapX(horizontal, first) - thickness)), 0);
	}

	private float getInitialGap() {
		// Example: thickness 9 gives an initial gap of 3.
		return oneThird * thickness;
	}

}
