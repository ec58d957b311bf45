/*
 * Drives the layout of single boxes while tracking the fragmentainers they are laid out in: the
 * current page plus stacks of the open columns, regions and footnote areas. layoutBox pushes a
 * fragmentainer box on its stack for the length of doLayout, so isInCurrentContainer,
 * isChainContained and getFragmentainer can see which containers are open. doLayout validates the
 * box, lets its flow node create the layout, sets the flow offset, and calls finishBox once the
 * box and all its children are laid out. finishBox then places page floats, applies running
 * elements, invalidates reference boxes and fills in clip values. layoutRoot clears all tracking
 * state before and after laying out the root page.
 */
package com.dallator.xml.core.view.layout;


import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.b.column.MultiColumnFormatter;
import com.dallator.xml.core.view.flow.RegionBox;
import com.dallator.xml.core.view.layout.hover.HrefGroup;
import com.dallator.xml.core.view.inline.BlockBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.FootnoteArea;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.pagefloat.PageFloatArea;
import com.dallator.xml.core.view.pagefloat.PageFloatPlacer;
import com.dallator.xml.core.view.pseudocontent.ReferenceUtil;

import java.util.Collection;
import java.util.Stack;

public final class LayoutEngine extends BoxContextHolder {
	private Container2 currentPage;
	/**
	 * The top of each stack is the innermost open fragmentainer of that kind.
	 */
	private Stack<ColumnBox> columnStack;
	private Stack<RegionBox> regionStack;
	private Stack<FootnoteArea> footnoteStack;
	private boolean strictFragmentainers;

	public LayoutEngine(ViewRoot context) {
		super(context);
		resetState();
	}

	/**
	 * Replaces the stacks with fresh ones instead of clearing them, and forgets the current page.
	 */
	private void resetState() {
		currentPage = null;
		columnStack = new Stack<>();
		regionStack = new Stack<>();
		footnoteStack = new Stack<>();
	}

	public void setCurrent(Container2 page) {
		currentPage = page;
	}

	public Container2 getCurrent() {
		return currentPage;
	}

	/**
	 * The kind tests run in order: columns, regions, pages or continuous containers, footnote
	 * areas, then sidenote areas. A null container or any other kind gives false.
	 */
	public boolean isInCurrentContainer(Container2 container) {
		if (container != null) {
			if (container.isColumn()) {
				return columnStack.contains(container);
			}
			if (container.isRegionFlowContent()) {
				return regionStack.contains(container);
			}
			if (container.isPage2() || container.isContinuous()) {
				return currentPage == container;
			}
			if (container.isFootnoteArea()) {
				FootnoteArea footnote = (FootnoteArea) container;
				// Only fixed-height footnote areas count when they are on the stack; other
				// footnote areas count when they sit anywhere under the current page.
				if (footnote.isFixedHeight()) {
					return footnoteStack.contains(footnote);
				} else {
					return currentPage != null && currentPage.isAncestorOf(container);
				}
			}
			if (container.isSidenoteArea()) {
				return currentPage != null && currentPage.isAncestorOf(container);
			}
		}
		return false;
	}

	/**
	 * Walks up from the box's region container through each parent's region container. It is true
	 * only if every container on that chain is current, and false when the box has no region
	 * container at all.
	 */
	public boolean isChainContained(LayoutBox box) {
		Container2 container = box.getRegionContainer();
		if (container == null) {
			return false;
		}
		while (container != null) {
			if (!isInCurrentContainer(container)) {
				return false;
			}
			container = container.getParent().getRegionContainer();
		}
		return true;
	}

	/**
	 * Returns the innermost open fragmentainer of the given kind, or null when none is open or the
	 * kind is not listed.
	 */
	public Container2 getFragmentainer(Container2.ContainerKind containerKind) {
		switch (containerKind) {
			case REGION_FLOW_CONTENT:
				return !regionStack.isEmpty() ? regionStack.peek() : null;
			case COLUMN:
				return !columnStack.isEmpty() ? columnStack.peek() : null;
			case PAGE:
			case CONTINUOUS:
				return currentPage;
			case FOOTNOTE_AREA:
				return !footnoteStack.isEmpty() ? footnoteStack.peek() : null;
			default:
				return null;
		}
	}

	/**
	 * A box is pushed on at most one stack, tested as column, then region, then footnote area; the
	 * finally blocks keep the stacks balanced when doLayout throws, for example on abort.
	 */
	public void layoutBox(LayoutBox box, float width, float height) {
		if (box.isColumn()) {
			columnStack.push((ColumnBox) box);
			try {
				doLayout(box, width, height);
			} finally {
				columnStack.pop();
			}
		} else if (box.isRegionFlowContent()) {
			regionStack.push((RegionBox) box);
			try {
				doLayout(box, width, height);
			} finally {
				regionStack.pop();
			}
		} else if (box.isFootnoteArea()) {
			footnoteStack.push((FootnoteArea) box);
			try {
				doLayout(box, width, height);
			} finally {
				footnoteStack.pop();
			}
		} else {
			doLayout(box, width, height);
		}
	}

	private void doLayout(LayoutBox box, float width, float height) {
		BoxType type;
		// In strict mode a box is refused when its region container is not in flow.
		if (strictFragmentainers && box.getRegionContainer() != null && !box.getRegionContainer().isInFlow2()) {
			throw new IllegalStateException("layout inside non-current fragmentainer");
		}
		// The abort check comes before the counter and any work, so an aborted run stops without
		// touching the box.
		getContext().checkAborted();
		getContext().layoutStats.layoutCount++;
		if (box.hasNoStyle()) {
			throw new IllegalStateException("box without style detected: " + box);
		}
		box.setExtraWidth(width);
		// Table rows, row groups, and inline boxes that can place a float at their vertical offset
		// are invalidated here, so they are laid out again on every call.
		if (box.isTableRow2() || box.isTableRowGroup2() || (box.isInline2() && box.canPlaceFloat(box.getVerticalOffset()))) {
			box.invalidateLayoutSelf();
		}
		// A box that is already laid out only gets its extra width updated.
		if (!box.isLayouted()) {
			box.setExtraHeight(height);
			box.setContentOffsetY(0.0f);
			getLayoutObserver().boxLayoutStarted(box);
			FlowBox flow = box.getLayoutNode();
			type = flow.createLayout();
			if (FormatterFactory.isLeaf(type) && box.hasChildren()) {
				throw new IllegalStateException("Formatter \"" + type + "\" may not have child boxes.");
			}
			// The flow offset is the given height plus the box size; for a height of 100 and an
			// outer height of 20 it is 120.
			flow.setOffset(height + getBoxSize(box));
			// Finishing waits until the box is attached, splittable and styled, and no child is
			// left unlaid.
			if (!box.isDetached() && flow.getSplittable() && !box.hasNoStyle() && allDescendantsDone(box)) {
				finishBox(box);
			}
		}
	}

	/**
	 * Generated boxes measure their full outer height, other boxes only their starting outer
	 * height.
	 */
	private float getBoxSize(LayoutBox box) {
		if (box.isGenerated()) {
			return box.getOuterHeight2();
		} else {
			return box.getOuterHeightStart();
		}
	}

	private void finishBox(LayoutBox box) {
		// Table cells keep their box decorations; every other box has them reset.
		if (!box.isTableCell()) {
			box.resetBoxDecorations();
		}
		getLayoutObserver().boxLayoutFinished(box);
		box.markLayouted();
		HrefGroup hrefGroup = getContext().getContextHrefGroup();
		// When the context href group matches this box, each box found for its keys is passed to
		// ReferenceUtil.invalidate.
		if (hrefGroup.matches(box)) {
			Collection collection = getCounterReferenceResolver().boxesForKeys(hrefGroup.keysOf(box));
			if (collection != null) {
				for (LayoutBox i : (Collection<LayoutBox>) collection) {
					ReferenceUtil.invalidate(i);
				}
			}
		}
		// Only generated boxes are treated as containers here. If the page float area holds
		// floats, the first float goes at content height minus footnote bottom space, so 700 and
		// 50 give 650. An empty area is detached instead.
		if (box.isGenerated()) {
			Container2 container = (Container2) box;
			PageFloatArea floatArea = container.getPageFloatArea();
			if (floatArea != null) {
				if (floatArea.hasChildren()) {
					((PageFloatPlacer) floatArea.getLayoutNode()).setFirstFloatPosition(container.getContentHeight() - container.getFootnoteBottomSpace());
				} else {
					floatArea.detachFromParent();
				}
			}
			if (box.isPage2()) {
				getRunningElementResolver().applyRunning((PageBox) box);
			}
		}
		if (box.isMultiColumn()) {
			((MultiColumnFormatter) box.getLayoutNode()).updatePositions();
		}
		// The flow owner of a region is also reported as finished, and its float area is
		// positioned the same way; an empty area is not detached here.
		if (box.isRegion()) {
			RegionBox regionBox = getFlowRegionResolver().getFlowOwner(box);
			if (regionBox != null) {
				getLayoutObserver().boxLayoutFinished(regionBox);
				PageFloatArea floatArea = regionBox.getPageFloatArea();
				if (floatArea != null) {
					((PageFloatPlacer) floatArea.getLayoutNode()).setFirstFloatPosition(regionBox.getContentHeight2() - regionBox.getFootnoteBottomSpace());
				}
			}
		}
		// Breakable boxes are cast to BlockBox for the positioned and clip steps.
		if (box.isBreakable()) {
			finishPositioned((BlockBox) box);
		}
		// Clears the encoding of the generated text once the box is finished.
		if (box.hasGeneratedText()) {
			box.getGeneratedTextData().setEncoding(null);
		}
	}

	private void finishPositioned(BlockBox block) {
		// The clip edges are filled in only when a top clip exists; an auto right or bottom edge
		// becomes the margin box width or height.
		if (block.hasClipTop()) {
			if (block.getClipRight().isAuto()) {
				block.setClipRight(block.getMarginBoxWidth());
			}
			if (block.getClipBottom().isAuto()) {
				block.setClipBottom(block.getMarginBoxHeight());
			}
		}
		if (block.isInline2()) {
			getLayoutUpdater().inlineLaidOut(block);
		}
		// A block box without a break pseudo-element whose children match the break-pseudo test
		// loses all of its children.
		if (block.isBlock2() && !block.hasBreakPseudo() && block.matchesChildren((c) -> c.hasBreakPseudo(), true)) {
			// The loop always takes the current first child, because each detach moves the next
			// child to the front.
			while (block.getFirstChild() != null) {
				block.getFirstChild().detachFromParent();
			}
		}
	}

	private boolean allDescendantsDone(LayoutBox box) {
		// True when findFirstChild finds no child that is still unlaid, which includes a box with
		// no children.
		return box.findFirstChild((c) -> !c.isLayouted()) == null;
	}

	/**
	 * Does nothing when the root layout node is null. Otherwise the state is reset before the root
	 * offset is set, and again in finally, so stacks and the page never carry over between runs,
	 * even after an exception.
	 */
	void layoutRoot() {
		PageLayout page = (PageLayout) getContext().getLayoutNode();
		if (page != null) {
			resetState();
			try {
				page.setOffset(0.0f);
			} finally {
				resetState();
			}
		}
	}
}
