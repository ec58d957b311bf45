/*
 * Paints the CSS box-shadow of a block box, or of a chain of inline fragments, as a filtered paint
 * group. paint() draws nothing and only records the current Graphics2D transform into the
 * ShadowSpec. getFilterEffects() then builds a shadow list from the box-shadow value together with
 * that spec, and ImageFilters.drawShadows uses the spec's painting area, transform and border
 * shape to render the masks. The group bounds are the painting area clipped to the page bleed area
 * or the continuous margin box, then widened for the filter. ShadowSpec holds the box, the choice
 * of padding or border box, the blur margin and the shared transform.
 */
package com.dallator.xml.core.view.css.paint;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.CssProperty;
import com.dallator.util.awt.AwtUtils;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BaseFragment;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.border.BackgroundLayer;
import com.dallator.xml.core.view.css.border.BackgroundPainter2;
import com.dallator.xml.core.view.css.border.BorderPainter;
import com.dallator.xml.core.view.css.paint.PaintGroupRenderer.DropShadow;
import com.dallator.xml.core.view.css.paint.PaintGroupRenderer.Effect;
import com.dallator.xml.core.view.css.paint.PaintGroupRenderer.ShadowList;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.Collections;
import java.util.List;

public class BoxShadowPainter extends PaintGroup {
	/**
	 * Shared with the shadow masks: paint() writes the current transform into it, and ImageFilters
	 * reads it when it draws the masks.
	 */
	private final ShadowSpec shadowSpec;

	/**
	 * Shadow for a single box. The blur pixel margin goes to ShadowSpec as its zLevel, and
	 * ImageFilters.toCorePixels later divides distances by it.
	 */
	public BoxShadowPainter(final BlockBox view, final boolean usePadding) {
		super(view);
		this.shadowSpec = new ShadowSpec(view, this.getBlurPixelMargin(), usePadding);
	}

	/**
	 * Shadow for a fragment chain. The spec takes its box from boxChain.getInlineInfo() and builds
	 * its area from the fragments that share one line box.
	 */
	public BoxShadowPainter(final BlockBox view, final BaseFragment boxChain, final boolean usePadding) {
		super(view);
		this.shadowSpec = new ShadowSpec(boxChain, this.getBlurPixelMargin(), usePadding);
	}

	@Override
	public float getOpacity() {
		return 1;
	}

	@Override
	public void paint(final Graphics g) {
		// Remember the current transform for rendering the shadow mask
		final Graphics2D g2 = (Graphics2D) g;
		// Only the transform is captured here. Masks rendered before this runs use the identity
		// transform that the spec starts with.
		this.shadowSpec.getTransform3().setTransform(g2.getTransform());
	}

	@Override
	public boolean hasFilter() {
		return true;
	}

	@Override
	public BoxRect getPaintGroupBounds() {
		final BoxRect contentBounds = this.shadowSpec.getPaintingArea();
		BoxRect boundsToIntersect;
		// Paged output is clipped to the page's bleed bounds, and continuous output to the view's
		// margin box.
		if (this.shadowSpec.getViewRoot().isPagedMedia()) {
			boundsToIntersect = this.view.getPageBox().getBleedBounds();
		} else {
			boundsToIntersect = this.view.getContinuousBox().getMarginBox();
		}
		final BoxRect res = contentBounds.intersection(boundsToIntersect);
		// An empty intersection is returned as it is, without widening for the filter.
		if (res.isEmpty()) {
			return res;
		}
		return this.expandBoundsByFilter(res);
	}

	@Override
	public List<Effect> getFilterEffects() {
		final CSSValueImpl shadows = this.view.getCSSValue(CssProperty.BOX_SHADOW);
		// When createShadowList yields null, the group has no effects.
		final ShadowList effect = this.createShadowList(shadows, this.view, this.getBlurPixelMargin(), 0.5f, this.shadowSpec);
		if (effect != null) {
			return Collections.<Effect>singletonList(effect);
		}
		return Collections.emptyList();
	}

	/**
	 * Provides the information needed for rendering the box-shadow.
	 */
	public static final class ShadowSpec {
		private final AffineTransform transform = new AffineTransform();
		private final int zLevel;
		private final boolean usePadding;
		private final BlockBox box;
		private final BaseFragment boxChain;
		private final boolean chained;

		public ShadowSpec(final BlockBox box, final int zLevel, final boolean usePadding) {
			this.zLevel = zLevel;
			this.usePadding = usePadding;
			this.box = box;
			this.boxChain = null;
			this.chained = false;
		}

		public ShadowSpec(final BaseFragment boxChram, final int zLevel, final boolean usePadding) {
			this.zLevel = zLevel;
			this.usePadding = usePadding;
			this.boxChain = boxChram;
			this.box = boxChram.getInlineInfo();
			this.chained = true;
		}

		/**
		 * Chained: starts at boxChain and walks up through the parent boxes while each shares the
		 * first fragment's getFloatInfo() line box, adding each non-empty padding or border box to
		 * the union; a null parent ends the walk. Unchained: returns the box's own padding or
		 * border box.
		 */
		public BoxRect getPaintingArea() {
			if (this.chained) {
				BaseFragment chain = this.boxChain;
				final LineBox lineBox = this.boxChain.getFloatInfo();
				final BoxRect res = new BoxRect();
				while (chain != null && chain.getFloatInfo() == lineBox) {
					if (this.usePadding) {
						AwtUtils.addNonEmptyRectangle(res, chain.getPaddingBox());
					} else {
						AwtUtils.addNonEmptyRectangle(res, chain.getBorderBox());
					}
					chain = chain.getParentBox();
				}
				return res;
			} else {
				return (this.usePadding ? this.box.getPaddingBox() : this.box.getBorderBox());
			}
		}

		public BorderPainter getBorder() {
			return this.box.getBorder();
		}

		public ViewRoot getViewRoot() {
			return this.box.getViewRoot();
		}

		/**
		 * Tests whether the box has an opaque background color, in which case
		 * no hole needs to be cut out of an outset shadow.
		 */
		public boolean hasOpaqueBackground() {
			// Padding-based (inset) specs and canvas elements never report opaque, so drawShadows
			// always cuts the hole for them.
			if (this.isUsePadding()) {
				return false;
			}
			if (this.box.isCanvasElement()) {
				return false;
			}
			final BackgroundPainter2 backgroundLayerList = this.box.getBackgroundLayerList();
			if (backgroundLayerList == null) {
				return false;
			}
			final BackgroundLayer layer = backgroundLayerList.getCurrentLayer();
			if (layer != null) {
				// Only a current layer whose paint box equals 185 and whose color has alpha 255
				// counts as opaque; a missing layer or a null color means not opaque.
				if (layer.getPaintBox() == 185) {
					if (layer.getBackgroundColor() != null && layer.getBackgroundColor().getAlpha() >= 255) {
						return true;
					}
				}
			}
			return false;
		}

		public AffineTransform getTransform3() {
			return this.transform;
		}

		public int getStackLevel() {
			return this.zLevel;
		}

		public boolean isUsePadding() {
			return this.usePadding;
		}

		/**
		 * Smallest of the four border widths, e.g. widths 1, 3, 2, 4 give 1; ImageFilters halves
		 * this value to shrink the hole.
		 */
		public float getMinBorderWidth() {
			return Math.min(Math.min(this.box.getBorderLeftWidth(), this.box.getBorderRightWidth()), Math.min(this.box.getBorderTopWidth(), this.box.getBorderBottomWidth()));
		}
	}
}
