/*
 * Renders the text-shadow of one text run as a filtered paint group. The paint cache lives on the
 * content element, and paint draws the run through the view root's tree painter at the content box
 * origin. getFilterEffects builds a shadow list from the line's text-shadow value and passes no
 * ShadowSpec, unlike BoxShadowPainter. The bounds are the content box clipped to the page bleed
 * area or the margin box, then widened by a fixed extra margin.
 */
package com.dallator.xml.core.view.css.paint;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.CssProperty;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.awt.ClipShape;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.paint.PaintGroupRenderer.DropShadow;
import com.dallator.xml.core.view.css.paint.PaintGroupRenderer.Effect;
import com.dallator.xml.core.view.css.paint.PaintGroupRenderer.ShadowList;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Collections;
import java.util.List;

public class TextShadowPainter extends PaintGroup {
	private final BoxLayoutInfo contentElement;

	public TextShadowPainter(final BoxLayoutInfo contentElement, final BlockBox view) {
		super(view);
		this.contentElement = contentElement;
	}

	@Override
	public ClipShape getCachedPaint() {
		return this.contentElement.getPaintInfo();
	}

	@Override
	public void setCachedPaint(final ClipShape paintInfo) {
		this.contentElement.setPaintInfo(paintInfo);
	}

	@Override
	public void clearCachedPaint() {
		this.contentElement.setPaintInfo((ClipShape)null);
	}

	@Override
	public float getOpacity() {
		return 1;
	}

	@Override
	public void paint(final Graphics g2) {
		final Graphics2D g = (Graphics2D) g2;
		// Draws at the top-left corner of the content box.
		this.contentElement.getInlineInfo().getViewRoot().getTreePainter().paintTextRun(this.view, g, this.contentElement, this.contentElement.getContentBox().x, this.contentElement.getContentBox().y, true);
	}

	@Override
	public boolean hasFilter() {
		return true;
	}

	@Override
	public List<Effect> getFilterEffects() {
		// text-shadow is read from getLineInfo(), not from the view. A null effect yields an empty
		// list.
		final CSSValueImpl shadows = this.contentElement.getLineInfo().getCSSValue(CssProperty.TEXT_SHADOW);
		final ShadowList effect = this.createShadowList(shadows, this.view, this.getBlurPixelMargin(), 0.5f, null);
		if (effect == null) return Collections.emptyList();
		return Collections.singletonList(effect);
	}

	@Override
	public BoxRect getPaintGroupBounds() {
		final BoxRect contentBounds = this.contentElement.getContentBox();
		BoxRect boundsToIntersect;
		if (this.view.getViewRoot().isPagedMedia()) {
			boundsToIntersect = this.view.getPageBox().getBleedBounds();
		} else {
			boundsToIntersect = this.view.getContinuousBox().getMarginBox();
		}
		final BoxRect res = contentBounds.intersection(boundsToIntersect);
		if (!res.isEmpty()) {
			// Widened by the filter margin plus 6, times the device scale: a margin of 4 at scale
			// 2 inflates by 20. Empty results are not widened.
			AwtUtils.inflateRectangle(res, (this.getFilterMargin() + 6) * this.getDeviceScale());
		}
		return res;
	}
}
