/*
 * Lays out a region host's children top to bottom in three runs. The first run holds the children
 * before the first region flow content. The second is that flow content, placed until one child
 * splits. The third is every child after the flow content run. `setOffset` also resets split state
 * and computes `extent`, the clamped space to the next break, which `RegionBox.getWidth` reads.
 * When the content is taller than the extent, the flow content and the later children are laid out
 * again, shifted. `extent` then becomes the overflow.
 */
package com.dallator.xml.core.view.flow;

import com.dallator.xml.core.view.layout.BoxType;
import com.dallator.xml.core.view.layout.FlowBox;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.page.SplitType;
import com.dallator.xml.core.view.adoption.FragmentBreaker;

/**
 * Layout of a region: places the children before, within and after the region flow content one below the other.
 */

public final class RegionLayout extends FlowBox {
	/**
	 * Holds the clamped break distance after the first pass. It is replaced by content height
	 * minus that distance when the second pass runs.
	 */
	private float extent;

	public RegionLayout(LayoutBox host) {
		super(host);
	}

	@Override
	public BoxType createLayout() {
		return BoxType.REGION;
	}

	@Override
	public void setOffset(float offset) {
		// Split state is reset on each call so a split from an earlier layout does not carry over.
		getHost().setHasBeenSplit(false);
		setSplittable(true);
		setFinished(false);
		setSplitMode(SplitType.SPLIT_NONE);

		float width = getHost().getComputedWidth();

		// The distance to the next break is measured from `offset` plus the host's accumulated
		// length, then clamped to the host's height limit.
		extent = distanceToNext(offset + FragmentBreaker.accumulateLength(getHost(), null, false));
		extent = clampHeight(extent);

		float left = 0;
		float top = left;

		top = layoutForward(top, width, left);
		float forwardMaxY = top;

		top = placeSplitChildren(top, width, left, false);
		float inlineMaxY = top;

		// A split-before stops here: later children are not placed and the scroll offset is left
		// unchanged.
		if (getSplitMode() == SplitType.SPLIT_BEFORE) {
			return;
		}

		top = placeRemaining(top, width, left, false);
		float remainMaxY = top;

		LayoutBox host = getHost();
		host.setScrollOffsetY(top);

		// Example: `forwardMaxY` 20, `inlineMaxY` 120, `remainMaxY` 150 gives shift 30. The flow
		// content is laid out again from 20.
		if (extent < host.getContentHeight() && inlineMaxY < remainMaxY) {
			float shift = (top - inlineMaxY);
			top = placeSplitChildren(forwardMaxY, width, left + shift, true);
			if (getSplitMode() == SplitType.SPLIT_BEFORE) {
				return;
			}

			top = placeRemaining(top, width, left, true);

			// With content height 150 and extent 100, `extent` becomes 50.
			extent = host.getContentHeight() - extent;
			host.setScrollOffsetY(top);
		}
	}

	private float layoutForward(float top, float width, float left) {
		LayoutBox child = getHost().getFirstChild();

		// Stops at the first region flow content. Children after it are placed by the later
		// passes.
		while (child != null && !child.isRegionFlowContent()) {
			child.setVerticalOffset(top);
			getLayoutEngine().layoutBox(child, width, left + top);
			top = child.getVerticalOffset() + child.getOuterHeight();
			child = child.getNextSibling();
		}

		return top;
	}

	private float placeSplitChildren(float top, float width, float left, boolean termove) {
		LayoutBox child = getHost().getFirstChild();
		while (child != null && !child.isRegionFlowContent()) {
			child = child.getNextSibling();
		}

		if (child != null) {
			boolean result = false;

			// Stops after the first flow content child whose layout split. Any flow content after
			// it in the same run is not laid out, because `placeRemaining` skips the whole run.
			while (!result && child != null && child.isRegionFlowContent()) {
				if (termove) {
					// On the second pass, flow content is invalidated recursively, while later
					// children are only invalidated themselves.
					child.invalidateLayoutRecursive();
				}
				child.setVerticalOffset(top);
				getLayoutEngine().layoutBox(child, width, left + top);

				result = (child.getLayoutNode().getSplitMode() != SplitType.SPLIT_NONE);

				top = child.getVerticalOffset() + child.getOuterHeight();

				child = child.getNextSibling();
			}
		}

		return top;
	}

	private float placeRemaining(float top, float width, float left, boolean termove) {
		LayoutBox child = getHost().getFirstChild();
		while (child != null && !child.isRegionFlowContent()) {
			child = child.getNextSibling();
		}
		// Skips the whole flow content run. Every child after it is laid out, whatever its kind.
		while (child != null && child.isRegionFlowContent()) {
			child = child.getNextSibling();
		}

		if (child != null) {
			while (child != null) {
				if (termove) {
					child.invalidateLayoutSelf();
				}
				child.setVerticalOffset(top);
				getLayoutEngine().layoutBox(child, width, left + top);
				top = child.getVerticalOffset() + child.getOuterHeight();
				child = child.getNextSibling();
			}
		}

		return top;
	}

	public float getExtent() {
		return extent;
	}

	private float clampHeight(float remainY) {
		LayoutBox host = getHost();

		// Example: `remainY` 500 with max height 400 gives 400. An auto height without a max
		// height leaves `remainY` unclamped.
		float heightMax = host.hasMaxHeight() ? host.getMaxHeight() : (host.getHeightLength().isAuto() ? remainY
				: host.getComputedHeight());

		if (remainY > heightMax) {
			remainY = heightMax;
		}

		return remainY;
	}
}
