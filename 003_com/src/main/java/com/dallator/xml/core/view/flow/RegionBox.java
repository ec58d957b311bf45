/*
 * Sizes a region flow content box from its parent's `RegionLayout` and from the chain of regions
 * given by the context's flow region resolver, and keeps its children sorted by area. The width is
 * the parent's computed extent, and the maximum width subtracts footnote and float space from it.
 * The minimum width looks ahead to the next region's owner, or else to the next region piece
 * itself. `addChild` uses `areaOrdinal`, so a child that is none of the three area kinds makes
 * `classifyArea` throw.
 */
package com.dallator.xml.core.view.flow;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.layout.BoxType2;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.Container2;

/**
 * Region flow content box. Its children are ordered as content container, page float area and footnote area.
 */

public final class RegionBox extends Container2
{

	/**
	 * The declaration order is the child order, since `addChild` sorts by these ordinals: 0, 1, 2.
	 */
	public enum AreaKind
	{
		CONTENT_CONTAINER,

		PAGE_FLOAT_AREA,

		FOOTNOTE_AREA;
	}

	public RegionBox(ViewRoot renderContext, PseudoClassCombination pseudo) {
		super(renderContext, pseudo);
	}

	@Override
	public BoxType2 getBoxType()
	{
		return BoxType2.REGION_FLOW_CONTENT;
	}

	/**
	 * Returns the extent computed by the {@link RegionLayout} of the parent box.
	 */

	@Override
	public final float getWidth()
	{
		// The parent's layout node must be a `RegionLayout`, or the cast fails. The value is the
		// extent left by its last `setOffset`.
		return ((RegionLayout) getParent().getLayoutNode()).getExtent();
	}

	@Override
	public float getMaxWidth2()
	{
		return getWidth() - getFootnoteAndFloatSpace();
	}

	@Override
	public float getMinWidth2()
	{
		RegionBox nextRegion = getNextContainer();

		if (nextRegion != null)
		{
			return nextRegion.getMaxWidth2();
		}

		// This is reached when there is no next region, or when the next region has no flow owner.
		LayoutBox piece = getContextFlowRegionResolver().getNextRegion(this);
		if (piece != null)
		{
			// The piece's max height, or else its computed height, is returned capped at this
			// value. For example, a max height of 300 returns 300. An auto height with no max
			// height returns the cap itself.
			float maxHeight = 2.1474836E9F;
			float limit;
			if (piece.hasMaxHeight())
			{
				limit = piece.getMaxHeight();
			}
			else if (piece.getHeightLength().isAuto())
			{
				return maxHeight;
			}
			else
			{
				limit = piece.getComputedHeight();
			}
			return maxHeight > limit ? limit : maxHeight;
		}
		// No next region piece at all gives 0.
		return 0;
	}

	@Override
	public ContainerKind getKind()
	{
		return ContainerKind.REGION_FLOW_CONTENT;
	}

	@Override
	public RegionBox getNextContainer()
	{
		LayoutBox piece = getContextFlowRegionResolver().getNextRegion(this);
		return piece != null ? getContextFlowRegionResolver().getFlowOwner(piece) : null;
	}

	@Override
	public RegionBox getPreviousContainer()
	{
		LayoutBox piece = getContextFlowRegionResolver().getPreviousRegion(this);
		return piece != null ? getContextFlowRegionResolver().getFlowOwner(piece) : null;
	}

	public boolean isFirstRegion()
	{
		// Returns true exactly when the resolver reports no next region.
		return (getContextFlowRegionResolver().getNextRegion(this) == null);
	}

	public float getContentHeight2()
	{
		LayoutBox nextSibling = getNextVisibleSibling();
		// The content height ends where the next visible sibling starts. Without one, it is the
		// parent's content height.
		if (nextSibling != null)
		{
			return nextSibling.getVerticalOffset();
		}

		return getParent().getContentHeight();
	}

	@Override
	public void addChild(LayoutBox child)
	{
		insertChildOrdered(child, AreaKind.CONTENT_CONTAINER.ordinal(), RegionBox::areaOrdinal);
	}
	
	public static int areaOrdinal(LayoutBox child)
	{
		return classifyArea(child).ordinal();
	}
	
	public static AreaKind classifyArea(LayoutBox child)
	{
		// A box that reports more than one kind gets the first matching area, in this order.
		if (child.isContentContainer())
		{
			return AreaKind.CONTENT_CONTAINER;
		}
		else if (child.isPageFloatArea())
		{
			return AreaKind.PAGE_FLOAT_AREA;
		}
		else if (child.isFootnoteArea())
		{
			return AreaKind.FOOTNOTE_AREA;
		}
		else
		{
			throw new IllegalArgumentException("invalid child box");
		}
	}

}
