/*
 * Decides where boxes of a laid-out box tree may or must break across pages, columns, region flow
 * content or continuous containers, and builds the fragments when a box is split. The
 * break-before, break-after and break-inside values are short codes read through the getEffective*
 * methods, which gate them by twin position, flex line and table section; resolveBreak turns them
 * into a BreakResult carrying the break type, forced and must-break flags and the box to break at.
 * findBreakContainer and computeSplitBreak walk siblings, previous twins and ancestors to move an
 * overflow break back to a point where breaking is allowed. createSplitAt, createFragment and
 * createFragmentFor return BreakTwins, and createBreakFragment runs a BreakStrategy chosen by the
 * kind of box. The only state is the ViewRoot given at construction, which supplies the
 * paged-media, region and initialization flags.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.util.FloatUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.PageContainerBox.BreakType;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.MarginUtil;
import com.dallator.xml.core.view.css.boxes.ColumnBox;
import com.dallator.xml.core.view.css.flex.FlexFlags;
import com.dallator.xml.core.view.css.flex.FlexItem;
import com.dallator.xml.core.view.css.flex.FlexLine;
import com.dallator.xml.core.view.css.flex.FlexFormatter;
import com.dallator.xml.core.view.css.regions.RegionFlowContent;
import com.dallator.xml.core.view.css.table.FastTableFormatter;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

import java.util.Objects;

public class PageBreakResolver {

	/**
	 * Root of the box tree; queried for isPagedMedia, hasRegions, isInitialized and the view
	 * factory, and never reassigned.
	 */
	private final ViewRoot viewRoot;
	
	
	public PageBreakResolver(ViewRoot viewRoot) {
		this.viewRoot = viewRoot;
	}

	
	/**
	 * Walks from the box itself up to the root and returns true at the first bubble or page float.
	 * A grid item counts only while no undividable container box has been met strictly above the
	 * box; e.g. box inside a column box inside a grid item gives false, unless a bubble sits
	 * further up.
	 */
	public static boolean hasBreakBarrier(BlockBox box) {
		boolean undividable = false;
		for (BlockBox barrier=box; barrier!=null; barrier=barrier.getParent()) {
			// The box itself is excluded, so a page container passed in does not disable the
			// grid-item test for its own ancestors.
			if (barrier.isUndividableContainerBox() && barrier != box)
				undividable = true;
			
			if (barrier.isBubble())
				return true;
			
			if (barrier.isPageFloat())
				return true;
			
			// The flag is set before this test at the same level, so an undividable container that
			// is itself a grid item does not count as a barrier.
			if (barrier.isGridItem() && !undividable)
				return true;
		}
		return false;
	}


	/**
	 * The generic break values (333, 334) apply wherever the box can be fragmented: on paged media,
	 * inside a column box or inside region flow content.
	 */
	public boolean isBreakApplicable(BlockBox box) {
		return viewRoot.isPagedMedia() || box.getColumnBox() != null || box.getRegionFlowContentBox() != null;
	}


	/**
	 * A replaced object can be sliced where its box may break inside normal flow.
	 */
	public boolean supportsObjectSlice(BlockBox box) {
		// Same test as isBreakAllowed: the box must be in normal flow or floated, outside page
		// margin content and not a grid item, and allowsBreakInside must pass.
		return isBreakAllowed(box);
	}


	/**
	 * A bubble, page float or grid item around the box keeps its object whole.
	 */
	public boolean suppressesObjectSlice(BlockBox box) {
		return hasBreakBarrier(box);
	}


	/**
	 * The margin after a break is kept when the break before the box is a forced one.
	 */
	public boolean preventsMarginTruncation(BlockBox box) {
		// a forced break before the box or a first child at the same page top
		for (BlockBox first = box; first != null; first = first.getFirstNormalFlowChild()) {
			// Walks down the chain of first normal-flow children, so a nested first child that
			// opens at the same page top also counts; the test uses the isBreakingType set of
			// break-before values.
			if (isBreakingType(first, true)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Both conditions must hold; isBreakableFlow only looks at the box itself, while
	 * allowsBreakInside looks at its ancestors and containers.
	 */
	public boolean isBreakAllowed(BlockBox box) {
		return isBreakableFlow(box) && allowsBreakInside(box);
	}
	

	private boolean isBreakableFlow(BlockBox box) {
		return (box.isNormalFlow() || box.isFloatedBox()) && !box.isPageMarginContent() && !box.isGridItem();
	}
	
	
	/**
	 * Works in two phases. First it walks from the box to the view root: a bubble, page float or
	 * non-body row group anywhere on that chain forbids breaking, and so does a restricted flex
	 * item or a grid item above the box, unless an undividable container was met first. Then the
	 * nearest undividable container decides, or the media type when there is none.
	 */
	public boolean allowsBreakInside(BlockBox box) {
		BlockBox ancestor = box;
		// child is true only for the first pass, so the box's own flex-item and grid-item status
		// is not checked here.
		boolean undividable = false, child = true;
		while (ancestor != null && !ancestor.isViewRoot()) {
			// Set before the check below, so an undividable container at this level already
			// shields itself from the flex and grid tests.
			if (ancestor.isUndividableContainerBox())
				undividable = true;

			if (!child && !undividable) {
				if (ancestor.isFlexItem() && (ancestor.getParent().getFlexData().hasUnbreakableItems() || ancestor.getParent().getFlexData().hasUnbreakableLines()))
					return false;
				else if (ancestor.isGridItem())
					return false;
			}
			
			if (ancestor.isBubble())
				return false;
				
			if (ancestor.isPageFloat())
				return false;
			
			// Only body row groups may break inside; header and footer groups stay whole.
			if (ancestor.isTableRowGroup() && !((RowGroupBox)ancestor).isBodyGroup())
				return false;
			
			ancestor = ancestor.getParent();
			child = false;
		}
		
		// Paged media without regions is decided by the ancestor walk alone.
		if (viewRoot.isPagedMedia() && !viewRoot.hasRegions())
			return true;
		
		PageContainerBox undividableContainer = box.getUndividableContainer(BreakType.NEXT);
		// A continuous container never allows the break, region flow content allows it in every
		// region but the first, and any other container type allows it.
		if (undividableContainer != null) {
			if (undividableContainer.isContinuousBox())
				return false;
			else if (undividableContainer.isRegionFlowContentBox())
				return !((RegionFlowContent)undividableContainer).isFirstRegion();
			else
				return true;
		}
		
		// Reached only when no container exists; since paged media without regions returned
		// earlier, this is true only for paged media with regions.
		return viewRoot.isPagedMedia();
	}

	
	final boolean isSplittableBox(BlockBox box) {
		return !box.isViewRoot() && !box.isUndividableContainerBox() && !box.isGridItem();
	}
	

	final boolean isOutOfFlow(BlockBox box) {
		return box.isFloatedBox() || box.isAbsolutelyPositioned();
	}
	

	/**
	 * Dispatches on before; the result's allowBreak flag is set to the same value, so breaks found
	 * after a box always have allowBreak false. Null means no break.
	 */
	public final BreakResult resolveBreak(BlockBox box, boolean before) {
		BreakResult breakResult = null;
		
		if (before)
			breakResult = findBreakBefore(box);
		else
			breakResult = findBreakAfter(box);

		if (breakResult != null)
			breakResult.setAllowBreak(before);

		return breakResult;
	}
	

	/**
	 * Checks in a fixed order: a page-name change (paged media only), then a column-span change
	 * for in-flow boxes in a column box, then the effective break-before value. The first one that
	 * yields a result wins.
	 */
	private final BreakResult findBreakBefore(BlockBox box) {
		BreakResult candidate;
		
		if (viewRoot.isPagedMedia() && box.isPageNameGiving()) {
			candidate = findNamedPageBreak(box);
			if (candidate!=null)
				return candidate;
		}
		
		candidate = null;
		if (!box.isFloatedBox() && !box.isAbsolutelyPositioned() && box.getColumnBox() != null) {
			candidate = findColumnBreak(box);
			if (candidate!=null)
				return candidate;
		}

		// Values 164, 166 and 409 always give a page break, 333 gives a page break on paged media
		// and a continuous break elsewhere, 444 a column break and 445 a region flow content
		// break; every other value, including the 334 group and 2, gives none.
		switch (getEffectiveBreakBefore(box)) {
		case 164:
		case 166:
		case 409:
			return buildBreak(box, BreakType.PAGE);

		case 333:
			return buildBreak(box, viewRoot.isPagedMedia() ? BreakType.PAGE : BreakType.CONTINUOUS);

		case 444:
			return buildBreak(box, BreakType.COLUMN);

		case 445:
			return buildBreak(box, BreakType.REGION_FLOW_CONTENT);
			
		default:
			return null;
		}
	}
	

	/**
	 * Yields a page break whose reason is the box's page name when that name differs from the
	 * current page box and isTopMostClassABox(PAGE) is false; a box with no page box never gets
	 * one.
	 */
	private final BreakResult findNamedPageBreak(BlockBox box) {
		PageBox nextPage = box.getPageBox();
		if (nextPage != null && PageBox.isPageNameChange(nextPage, box))
			if (!box.isTopMostClassABox(BreakType.PAGE)) {
				BreakResult breakResult = new BreakResult(box, BreakType.PAGE);
				breakResult.setBreakReason(box.getPageName());
				return breakResult;
			}
		return null;
	}


	/**
	 * resolveColumnSpan returning 0 means no column break. Any other value that differs from the
	 * current column's index breaks with that value as priority; e.g. resolved 3 in column 1 gives
	 * a COLUMN break with priority 3.
	 */
	private final BreakResult findColumnBreak(BlockBox box) {
		ColumnBox columnBox = box.getColumnBox();
		if (columnBox != null) {
			int columnIndex = resolveColumnSpan(box);
			if (columnIndex != 0 && columnIndex != columnBox.getColumnIndex()) {
				BreakResult breakResult = new BreakResult(box, BreakType.COLUMN);
				breakResult.setBreakPriority(columnIndex);
				return breakResult;
			}
		}
		return null;
	}
	
	
	/**
	 * Starts from the box's own span. Ancestors between the parent and the column box's first
	 * non-anonymous child may cancel it or, while it is 1, replace it; then the first-child chain
	 * below the box may also replace a value of 1. Without a column box or boundary the own span
	 * is returned unchanged.
	 */
	public final int resolveColumnSpan(BlockBox box) {
		short span = box.getMultiColumnSpan();

		ColumnBox columnContainer = box.getColumnBox();
		BlockBox spanableBoundary = columnContainer!=null ? columnContainer.getFirstNonAnonymousChild() : null;
		
		if (spanableBoundary != null) {
			BlockBox ancestors;
			for (ancestors=box.getParent(); ancestors!=null && ancestors!=spanableBoundary; ancestors=ancestors.getParent()) {
				// A block formatting context root on the way up, or a span already 0, ends the
				// resolution with 0; e.g. a parent block with span 2 over a box with span 1 yields
				// 2 if that parent is not such a root.
				if (ancestors.isBlockFormattingContextRoot() || span == 0)
					return 0;
				
				if (ancestors.isBlockBoxView() && span == 1) {
					short ancestorSpan = ancestors.getMultiColumnSpan();
					if (ancestorSpan != 0)
						span = ancestorSpan;
				}
			}
			
			// -1 is final and skips the descent into children.
			if (span == -1)
				return span;
			
			BlockBox child = box.getFirstNormalFlowChild();
			boolean bfcEncountered = box.isBlockFormattingContextRoot();
			// The descent follows getFirstChild, not the first normal-flow child, and stops after
			// the first formatting context root is examined, whose own span still applies.
			while (!bfcEncountered && child != null && span == 1) {
				if (child.isBlockFormattingContextRoot())
					bfcEncountered = true;
				
				if (child.isBlockBoxView()) {
					short childSpan = child.getMultiColumnSpan();
					if (childSpan != 0)
						span = childSpan;
				}
				
				child = child.getFirstChild();
			}
		}
		return span;
	}


	/**
	 * For page breaks, avoidPageBreak compares the page side with the same code as break value
	 * 166. Value 164 with a non-matching side, or 166 with a matching side, gives a forced break
	 * that must happen when the box is top-most; the other side gives a forced keep-with-next
	 * break when top-most and a plain break otherwise. 333 and 409 give a plain break that must
	 * happen when top-most. Any other value yields null, and non-page types break only when the
	 * box is not top-most.
	 */
	private final BreakResult buildBreak(BlockBox box, BreakType breakType) {
		BreakResult breakResult = null;

		boolean topMost = box.isTopMostClassABox(breakType);
		
		if (breakType == BreakType.PAGE) {
			// Requires the box to have a page box whenever a page break is built.
			boolean avoidPageBreak = box.getPageBox().matchesPageSide((short) 166);
				
			switch (getEffectiveBreakBefore(box)) {
			case 164:
				if (!avoidPageBreak) {
					breakResult = new BreakResult(box, breakType);
					breakResult.setForcedBreak(true);
					breakResult.setMustBreak(topMost);
				} else {
					if (topMost) {
						breakResult = new BreakResult(box, breakType);
						breakResult.setForcedBreak(true);
						breakResult.setKeepWithNext(true);
					} else {
						breakResult = new BreakResult(box, breakType);
					}
				}
				break;
			case 166:
				if (avoidPageBreak) {
					breakResult = new BreakResult(box, breakType);
					breakResult.setForcedBreak(true);
					breakResult.setMustBreak(topMost);
				} else {
					if (topMost) {
						breakResult = new BreakResult(box, breakType);
						breakResult.setForcedBreak(true);
						breakResult.setKeepWithNext(true);
					} else {
						breakResult = new BreakResult(box, breakType);
					}
				}
				break;
			case 333:
			case 409:
				breakResult = new BreakResult(box, breakType);
				breakResult.setMustBreak(topMost);
				break;
			}
		} else {
			if (!topMost) {
				breakResult = new BreakResult(box, breakType);
			}
		}

		// The first body group of a table with a header moves the break to the table, so the
		// header repeats with the body on the next page. Nothing is moved when no break was
		// created.
		if (box.isTableRowGroup() && breakResult != null) {
			RowGroupBox rowGroup = (RowGroupBox)box;
			TableBox table = rowGroup.getTable();
			if (rowGroup.isFirstBodyGroup() && table.getFirstHeader()!=null) {
				breakResult.setBreakBox(table);
				breakResult.setMustBreak(table.isTopMostClassABox(breakType));
			}
		}

		return breakResult;
	}


	/**
	 * Column and region flow content breaks after a box are built directly, without the top-most
	 * checks buildBreak applies; values outside the switch leave the result null.
	 */
	private final BreakResult findBreakAfter(BlockBox box) {
		BreakResult breakResult = null;
		
		short breakAfter = getEffectiveBreakAfter(box);
		switch (breakAfter ) {
		case 164:
		case 166:
		case 409:
			breakResult = findPageBreakAfter(box);
			break;
			
		case 333:
			// On non-paged media 333 goes through buildBreak, whose non-page branch only checks
			// isTopMostClassABox.
			if (!viewRoot.isPagedMedia())
				breakResult = buildBreak(box, BreakType.CONTINUOUS);
			else
				breakResult = findPageBreakAfter(box);
			break;
			
		case 444:
			breakResult = new BreakResult(box, BreakType.COLUMN);
			break;
			
		case 445:
			breakResult = new BreakResult(box, BreakType.REGION_FLOW_CONTENT);
			break;
		}
		
		return breakResult;
	}
	

	/**
	 * Recomputes the break-after value and then mirrors buildBreak with the side test reversed for
	 * 164: a matching side gives only a plain break there. Top-most status uses isOutMostBox(PAGE,
	 * false) rather than isTopMostClassABox.
	 */
	private final BreakResult findPageBreakAfter(BlockBox box) {
		BreakResult breakResult = null;
		
		boolean pageBreak;

		short breakAfter = getEffectiveBreakAfter(box);
		
		switch (breakAfter) {
		case 164:
		case 166:
		case 409:
			pageBreak = true;
			break;
			
		case 333:
			pageBreak = viewRoot.isPagedMedia();
			break;
			
		default:
			pageBreak = false;
			break;
		}
		
		
		if (pageBreak) {
			boolean topMost = box.isOutMostBox(BreakType.PAGE, false);
			
			PageBox pageBox = box.getPageBox();
			boolean avoidPageBreak = pageBox.matchesPageSide((short) 166);
				
			switch (breakAfter) {
			case 164:
				if (avoidPageBreak)
					breakResult = new BreakResult(box, BreakType.PAGE);
				else {
					breakResult = new BreakResult(box, BreakType.PAGE);
					breakResult.setForcedBreak(true);
					// A forced break from a top-most box does not have to happen when the next
					// page is a named page that already records a break source.
					if (topMost) {
						PageBox next = (PageBox) pageBox.getNextPage();
						if (PageBox.isInNamedPage(next) && next.getBreakSource() != null)
							topMost = false;
						
					}
					breakResult.setMustBreak(topMost);
				}
				break;
				
			case 166:
				if (avoidPageBreak) {
					breakResult = new BreakResult(box, BreakType.PAGE);
					breakResult.setForcedBreak(true);
					// For 166 the named-page check alone clears the must-break flag, without
					// looking at the break source.
					if (topMost && PageBox.isInNamedPage((PageBox) pageBox.getNextPage()))
						topMost = false;
					breakResult.setMustBreak(topMost);
				} else {
					breakResult = new BreakResult(box, BreakType.PAGE);
				}
				break;
				
			case 333:
			case 409:
				breakResult = new BreakResult(box, BreakType.PAGE);
				// Only a normal-flow box can force this break; a floated box gets a plain break.
				breakResult.setMustBreak(topMost && box.isNormalFlow());
				break;
			}
		}
		
		return breakResult;
	}


	/**
	 * Breaks at the container found by findBreakContainer unless it is top-most for the break
	 * type. A top-most one can still yield a break when its undividable container is a column box
	 * that starts a column set and is not its parent's first child; then the column box itself is
	 * the break box, with the break type of the next container outward. Otherwise the result is
	 * null.
	 */
	public final BreakResult createBreakFor(BlockBox sourceBox, BreakType breakType) {
		BlockBox valid = findBreakContainer(sourceBox, breakType);
		if (valid != null) {
			if (!valid.isTopMostClassABox(breakType))
				return new BreakResult(sourceBox, valid, breakType);

			PageContainerBox undividableContainer = valid.getUndividableContainer(breakType);
			if (undividableContainer!=null && undividableContainer.isColumnBox() && ((ColumnBox)undividableContainer).isColumnStart() && !undividableContainer.isFirstChild()) {
				PageContainerBox outerContainer = undividableContainer.getParent().getUndividableContainer(BreakType.NEXT);
				return new BreakResult(sourceBox, undividableContainer, outerContainer.getBreakType());
			}
		}
		
		if (valid != null && !valid.isTopMostClassABox(breakType))
			return new BreakResult(sourceBox, valid, breakType);

		return null;
	}

	
	/**
	 * Recursive search for the box before which a break can go. Each call first climbs past
	 * ancestors that have a previous twin, have break-inside value 2, are non-start column boxes
	 * or are top-most for NEXT, and recurses from the first ancestor that fails all four tests; so
	 * the rest runs only once every ancestor of the current box passes one of them.
	 */
	private final BlockBox findBreakContainer(BlockBox sourceBox, BreakType breakType) {
		BlockBox parent = sourceBox.getParent();
		while (parent!=null && (parent.hasPreviousTwin() || parent.getBreakInside() == 2 || (parent.isColumnBox() && !((ColumnBox)parent).isColumnStart()) || parent.isTopMostClassABox(BreakType.NEXT)))
			parent = parent.getParent();
			
		if (parent!=null)
			return findBreakContainer(parent, breakType);
			
		// The first body group of a table and a table cell never take the break themselves; the
		// search continues at their parent.
		if (sourceBox.isTableRowGroup() && ((RowGroupBox)sourceBox).isFirstBodyGroup()
				|| sourceBox.isTableCell())
			return findBreakContainer(sourceBox.getParent(), breakType);
			
		// A block boundary with a break-before value in the isBreakingType set, or a box with no
		// break opportunity, is the container itself, unless its previous sibling is a bubble
		// block box whose position code is 165.
		if ((isBreakBoundary(sourceBox) && isBreakingType(sourceBox, true))
				|| !hasBreakOpportunity(sourceBox, breakType)) {
			BlockBox previousSiblingBox = sourceBox.getPreviousSibling();
			if (previousSiblingBox!=null && sourceBox.isBlockBoxView() && previousSiblingBox.isBlockBoxView() && previousSiblingBox.isBubble() && previousSiblingBox.getBubbleData().getPosition()==165) 
				return previousSiblingBox;
				
			return sourceBox;
		}
		
		BlockBox previousBox = previousInFlow(sourceBox);
		parent = sourceBox.getParent();
			
		// A previous box without a forced break inside is searched from its nearest formatting
		// context at or below it on the path to its last descendant; the recursion continues there
		// when that is not previousBox itself.
		if (previousBox!=null && !hasForcedBreakInside(previousBox)) {
			BlockBox deepestChild = previousBox.getLastDescendant();
			while (deepestChild!=null && previousBox!=deepestChild && !deepestChild.isBlockFormattingContext())
				deepestChild = deepestChild.getParent();
				
			if (previousBox!=deepestChild)
				return findBreakContainer(deepestChild, breakType);
		}
			
		PageContainerBox undividableContainer;
		// With no previous sibling, the search moves to the last in-flow child of earlier twins of
		// the parent, but only while both twins sit in the same undividable container; a shared
		// null container ends the search with null.
		while (previousBox==null && parent.hasPreviousTwin() && (undividableContainer=parent.getUndividableContainer(breakType))==parent.getPreviousTwin().getUndividableContainer(breakType)) {
			parent = parent.getPreviousTwin();
			if (undividableContainer == null)
				return null;
			previousBox = lastInFlowChild(parent);
		}
			
		if (previousBox==null) {
			// Still nothing before the box: the parent is searched unless the parent is already
			// the container box of the requested break type, in which case no container exists.
			if ((breakType==BreakType.PAGE && !sourceBox.getParent().isPageBox()) || (breakType==BreakType.COLUMN && !sourceBox.getParent().isColumnBox()) || (breakType==BreakType.REGION_FLOW_CONTENT && !sourceBox.getParent().isRegionFlowContentBox()) ) {
				return findBreakContainer(sourceBox.getParent(), breakType);
			} else {
				return null;
			}
		} else {
			// Formatting-context boxes are entered through their last in-flow child until a plain
			// box is reached, and the search continues from there.
			while (previousBox!=null && previousBox.isBlockFormattingContext())
				previousBox = lastInFlowChild(previousBox);
			
			if (previousBox!=null) {
				return findBreakContainer(previousBox, breakType);
			} else {
				return null;
			}
		}
	}

	
	/**
	 * The container is taken from breakBox unless breakBox is itself a column or region flow
	 * content box, in which case sourceBox supplies it. The break is only produced when breakBox
	 * overflows that container and some ancestor chain allows breaking.
	 */
	public final BreakResult computeSplitBreak(BlockBox sourceBox, BlockBox breakBox, float y) {
		PageContainerBox container = !breakBox.isColumnBox() && !breakBox.isRegionFlowContentBox() ? breakBox.getUndividableContainer(BreakType.NEXT) : sourceBox.getUndividableContainer(BreakType.NEXT);
		if (container == null)
			return null;

		// Blocking ancestors are checked here only for containers other than column and region
		// flow content boxes.
		if (!container.isColumnBox() && !container.isRegionFlowContentBox()) {
			if (!breakBox.isColumnBox() && !breakBox.isRegionFlowContentBox()) {
				if (!breakBox.getParent().isUndividableContainerBox() && isBreakBlocked(breakBox.getParent()))
					return null;
			} else if (isBreakBlocked(sourceBox)) {
				return null;
			}
		}
			
		if (!overflowsContainer(sourceBox, breakBox, y, container))
			return null;

		BlockBox topBreakBox = breakBox;
		// A non-start column box skips createBreakFor and falls straight to getBreakTarget.
		if (!breakBox.isColumnBox() || ((ColumnBox)breakBox).isColumnStart()) {
			BreakResult breakResult = createBreakFor(breakBox, container.getBreakType());
			topBreakBox = breakResult!=null ? breakResult.getBreakBox() : null;
		}
				
		if (topBreakBox == null)
			topBreakBox = getBreakTarget(breakBox, container);
				
		if (topBreakBox == null)
			return null;

		if (!topBreakBox.getParent().isUndividableContainerBox() && isBreakBlocked(topBreakBox.getParent()))
			return null;

		// When the break lands on a column-start container, the break type comes from the next
		// container outward instead.
		if (container.isColumnBox() && ((ColumnBox)container).isColumnStart() && topBreakBox == container)
			container = topBreakBox.getParent().getUndividableContainer(BreakType.NEXT);
					
		return new BreakResult(breakBox, topBreakBox, container.getBreakType());
	}


	/**
	 * Overflow is the remaining height at y minus breakBox's margin-box bottom, raised by
	 * breakBox's positive bottom margin when it collapses and by the bottom break spacing when
	 * sourceBox continues in a next twin. E.g. remaining 500, offset 420, height 100 gives -20; a
	 * collapsible 30 margin makes it 10, so no overflow.
	 */
	private boolean overflowsContainer(BlockBox sourceBox, BlockBox breakBox, float y, PageContainerBox container) {
		// Only a box inside an already laid-out undividable container of that break type can
		// overflow it.
		if (!sourceBox.isInsideLayoutedUndividableContainer(container.getBreakType()))
			return false;

		float lowestPoint = sourceBox.getFormatter().getRemainingContainerHeight(y);

		float overflow = lowestPoint - (breakBox.getBoxOffsetY() + breakBox.getMarginBoxHeight());
		
		if (MarginUtil.isMarginCollapsible(sourceBox, breakBox, false))
			overflow += Math.max(breakBox.getMarginBottom(), 0);
		
		if (sourceBox.hasNextTwin())
			overflow += getBottomBreakSpacing(sourceBox);
		
		return FloatUtils.isSignificantlyLess(overflow, 0);
	}


	/**
	 * Sums the bottom decoration repeated at a break: a sliced non-formatting-context source adds
	 * its surrounding area bottom, and each sliced formatting-context ancestor below the
	 * undividable container adds padding plus border. E.g. padding 4 and border 1 give 5, or 6 in
	 * a table cell whose table has collapsed borders.
	 */
	public static float getBottomBreakSpacing(BlockBox sourceBox) {
		float breakSpacing = 0;
		BlockBox box = sourceBox;
		
		if (sourceBox.isDecorationBreakSlice() && !sourceBox.isBlockFormattingContext()) {
			breakSpacing += sourceBox.getSurroundingAreaBottom();
			box = sourceBox.getParent();
		}
		
		while (box != null && !box.isUndividableContainerBox()) {
			if (box.isDecorationBreakSlice() && box.isBlockFormattingContext()) {
				breakSpacing += box.getPaddingBottom() + box.getBorderBottomWidth();
				if (box.isTableCell() && ((TableCellBox)box).getTable().hasCollapsedBorders())
					breakSpacing += box.getBorderBottomWidth();
			}
			box = box.getParent();
		}
		return breakSpacing;
	}
	
	
	private BlockBox getBreakTarget(BlockBox box, PageContainerBox container) {
		if (!box.isTopMostClassABox(container.getBreakType())) {
			return box;
		} else {
			return null;
		}
	}

	
	/**
	 * True when the box or any ancestor below its undividable container blocks breaking. When none
	 * does and that container is region flow content, the break is blocked only in the first
	 * region; with no container at all it is not blocked.
	 */
	public final boolean isBreakBlocked(BlockBox sourceBox) {
		boolean canBreak = !blocksBreak(sourceBox);
		
		BlockBox ancestor = sourceBox.getParent();
		while (canBreak && ancestor!=null && !ancestor.isUndividableContainerBox()) {
			canBreak = canBreak && !blocksBreak(ancestor);
			ancestor = ancestor.getParent();
		}
		
		if (canBreak && ancestor!=null && ancestor.isRegionFlowContentBox())
			return ((RegionFlowContent)ancestor).isFirstRegion();
		else		
			return !canBreak;
	}


	/**
	 * The order of tests matters: a row never blocks, a row group only when it is a header or
	 * footer, and a block only when it clips overflow with a non-auto height, returning before the
	 * paged generated content test. Flex items that pass and other box kinds fall through to that
	 * final test.
	 */
	private final boolean blocksBreak(BlockBox sourceBox) {
		if (sourceBox.isTableRow()) {
			return false;
		} else if (sourceBox.isTableRowGroup()) {
			return ((RowGroupBox)sourceBox).isHeaderOrFooterGroup();
		} else if (sourceBox.isContinuationMarkerGeneratedContent()) {
			return true;
		} else if (sourceBox.isInline() && !sourceBox.isTextFormattingContext()) {
			return true;
		} else if (sourceBox.isBlock()) {
			return isFixedHeightClipped(sourceBox);
		} else if (sourceBox.isFlexItem()) {
			FlexFlags ffg = sourceBox.getParent().getFlexData();
			if (ffg.hasUnbreakableItems() || ffg.hasUnbreakableLines()) {
				return true;
			}
		} else if (sourceBox.isGridItem()) {
			return true;
		}
		
		if (sourceBox.isPagedGeneratedContent())
			return true;

		return false;
	}


	private final boolean isFixedHeightClipped(BlockBox boxView) {
		return boxView.clipOverflowLogical() && !boxView.getHeightLength().isAuto();
	}


	/**
	 * Recursive. A child of the view root has no opportunity. A forced break before the box, or
	 * before a following in-flow sibling reached only across empty subtrees, gives one; so does a
	 * caption, or a forced break after an earlier in-flow box reached across empty subtrees. A
	 * non-empty subtree in the way gives none, and when nothing decides, the parent is asked
	 * unless it is the container box of the break type.
	 */
	private final boolean hasBreakOpportunity(BlockBox sourceBox, BreakType breakType) {
		if (sourceBox.getParent().isViewRoot())
			return false;
		
		if (isBreakBoundary(sourceBox)) {
			if (isForcedBreakAt(sourceBox, true)) {
				return true;
			} else {
				BlockBox nextBox = nextInFlow(sourceBox);
				BlockBox prevNeighbor = sourceBox;
				while (nextBox!=null && MarginUtil.isEmptySubtree(prevNeighbor)) {
					if (nextBox.isBlockBoxView() && isForcedBreakAt(nextBox, true))
						return true;
					
					prevNeighbor = nextBox;
					nextBox = nextInFlow(nextBox);
				}
			}
		}
		
		if (!sourceBox.isTableCell()) {
			BlockBox parent = sourceBox.getParent();
			BlockBox previousBox = previousInFlow(sourceBox);
			// A first child looks back into the last in-flow child of the parent's previous twins,
			// so a break that ended the previous fragment still counts.
			while (previousBox==null && parent.hasPreviousTwin()) {
				parent = parent.getPreviousTwin();
				previousBox = lastInFlowChild(parent);
			}
			
			// Header or footer groups and continuation marker content are passed over, so they
			// never decide the opportunity.
			while (previousBox!=null && (previousBox.isTableRowGroup() && ((RowGroupBox)previousBox).isHeaderOrFooterGroup() || previousBox.isContinuationMarkerGeneratedContent(true)))
				previousBox = previousInFlow(previousBox);
			
			if (previousBox!=null) {
				
				if (sourceBox.isTableCaption() || previousBox.isTableCaption())
					return true;
				
				if (continuesBreak(previousBox))
					return true;
				
				BlockBox prevNeighbor = previousBox;
				previousBox = previousInFlow(prevNeighbor);
				
				while (previousBox!=null && MarginUtil.isEmptySubtree(prevNeighbor)) {
					if (continuesBreak(previousBox))
						return true;
					
					prevNeighbor = previousBox;
					previousBox = previousInFlow(prevNeighbor);
				}
				
				if (!MarginUtil.isEmptySubtree(prevNeighbor))
					return false;
			}
		}
		
		if (((breakType==BreakType.PAGE && !sourceBox.getParent().isPageBox()) || (breakType==BreakType.COLUMN && !sourceBox.getParent().isColumnBox()) || (breakType==BreakType.REGION_FLOW_CONTENT && !sourceBox.getParent().isRegionFlowContentBox())) && hasBreakOpportunity(sourceBox.getParent(), breakType)) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * True for a block boundary with a forced break after it, or recursively for its last in-flow
	 * child; tables are not entered.
	 */
	private boolean continuesBreak(BlockBox sourceBox) {
		if (isBreakBoundary(sourceBox) && isForcedBreakAt(sourceBox, false)) {
			return true;
		} else {
			if (!sourceBox.isTable()) {
				BlockBox firstChild = lastInFlowChild(sourceBox);
				if (firstChild!=null)
					return continuesBreak(firstChild);
			}

			return false;
		}
	}


	/**
	 * Uses the inherited break-inside value; only the codes 334, 446, 447 and 448 count as forced.
	 */
	public final boolean hasForcedBreakInside(BlockBox sourceBox) {
		switch (getEffectiveBreakInside(sourceBox)) {
		case 334:
		case 446:
		case 447:
		case 448:
			return true;
			
		default:
			return false;
		}
	}


	/**
	 * Uses the same four codes as hasForcedBreakInside; this set shares no value with
	 * isBreakingType's set.
	 */
	boolean isForcedBreakAt(BlockBox box, boolean before) {
		switch (before ? getEffectiveBreakBefore(box) : getEffectiveBreakAfter(box)) {
		case 334:
		case 446:
		case 447:
		case 448:
			return true;
			
		default:
			return false;
		}
	}	
	
	
	/**
	 * Lifts a fragment one level, out of its parent into its grandparent. A last child goes after
	 * the parent in DOM order, a first child before it, a middle child of an anonymous parent
	 * takes its following siblings along into a new anonymous wrapper, and any other middle child
	 * splits the parent with FraternalSplit and is placed between parent and copy. A box with no
	 * parent or grandparent is left alone.
	 */
	public final void repositionFragment(BlockBox fragment) {
		if (fragment.getParent() == null || fragment.getParent().getParent() == null)
			return;
		
		if (fragment.isLastChild()) {
			// Captured before the move, because the insertion changes fragment.getParent().
			BlockBox grandparent = fragment.getParent();
			fragment.getParent().getParent().insertInDomOrder(fragment, true);
			if (grandparent.isAnonymous() && grandparent.getFirstChild()==null)
				grandparent.detachSingle();
		} else if (fragment.isFirstChild()) {
			BlockBox current = fragment.getParent();
			BlockBox insertBefore = current;
			// Once the view is initialized, the scan walks back from the parent and keeps the
			// earliest earlier sibling whose node follows the fragment's node in document order,
			// so the fragment lands before all of them.
			if (fragment.getNode() != null && viewRoot.isInitialized())
				while (current != null) {
					if (current.getNode() != null && NodeUtils.isBefore(fragment.getNode(), current.getNode()))
						insertBefore = current;
					current = current.getPreviousSibling();
				}
			fragment.getParent().getParent().insertBefore(fragment, insertBefore);
		} else if (fragment.getParent().isAnonymous()) {
			BlockBox lastChild = fragment.getParent().getLastChild();
			fragment.getParent().getParent().insertChildren(fragment, lastChild, fragment.getParent().getNextSibling());
			viewRoot.getViewFactory().wrapInAnonymousBox(fragment.getNextSibling(), lastChild, null);
		} else {
			FraternalSplit fraternalSplit = new FraternalSplit(viewRoot);
			fraternalSplit.setSourceBox(fragment.getParent());
			fraternalSplit.setFraternal(true);
			fraternalSplit.execute();
			BlockBox splitCopy = fraternalSplit.getSplitCopy();
			fragment.getParent().getParent().insertBefore(splitCopy, fragment.getParent().getNextSibling());
			// The copy receives every sibling after the fragment, so the original parent keeps
			// only the content before it.
			splitCopy.appendChildren(fragment.getNextSibling(), fragment.getParent().getLastChild());
			fragment.getParent().getParent().insertBefore(fragment, splitCopy);
			splitCopy.updateStyle();
		}
		// Repeats while the fragment still sits in an anonymous block that is not a formatting
		// context, so it ends up directly under a real parent.
		if (fragment.isBlock() && fragment.getParent().isAnonymous() && fragment.getParent().isBlock() && !fragment.getParent().isBlockFormattingContext())
			repositionFragment(fragment);
	}


	/**
	 * Called after a box was inserted before other content: the content after it moves, so its
	 * parent is laid out again and the breaks that follow the box are resolved anew.
	 */
	public final void recheck(BlockBox box) {
		// Only the direct parent is invalidated; a box without a parent is ignored.
		BlockBox parent = box.getParent();
		if (parent != null)
			parent.invalidate(UpdateLevel.NEED_LAYOUT);
	}


	/**
	 * A box can get a twin unless it is the root, a page or column container, a grid item, a
	 * caption or a page float.
	 */
	public final boolean isSplittable(BlockBox box) {
		return !box.isViewRoot() && !box.isUndividableContainerBox() && !box.isGridItem()
				&& !box.isTableCaption() && !box.isPageFloat();
	}

	/**
	 * An out-of-flow box continues inside its parent's continuation, so its parent is split too.
	 */
	public final boolean requiresParentSplit(BlockBox box) {
		return box.isFloatedBox() || box.isPageFloat() || box.isAbsolutelyPositioned();
	}

	/**
	 * Refuses when the last normal-flow child already continues into a next twin that has
	 * children; otherwise the box only needs an undividable container.
	 */
	public final boolean allowsSplit(BlockBox sourceBox) {
		return canSplitChildren(sourceBox, false);
	}
	

	private boolean canSplitChildren(BlockBox sourceBox, boolean forceOverflow) {
		if (!forceOverflow) {
			BlockBox lastChild = sourceBox.getLastNormalFlowChild();
			if (lastChild != null && lastChild.hasNextTwin() && lastChild.getNextTwin().hasChildren())
				return false;
		}
		
		return sourceBox.getUndividableContainer(BreakType.NEXT) != null;
	}


	/**
	 * A fraternal fragment is empty when childless, preceded by a fraternal twin and not followed
	 * by one. Otherwise a childless box that is not replaced content or a fast table with a start
	 * row is empty only as the last of two or more twins, or for containers the last of two or
	 * more pages.
	 */
	public final boolean isEmptySplitFragment(BlockBox box, boolean fraternal) {
		if (fraternal)
			return !box.hasChildren() && box.hasPreviousFraternalTwin() && !box.hasNextFraternalTwin();
		else if (!box.hasChildren() && !box.isReplacedElement() && !(box.isFastTableFormattingContext() && ((FastTableFormatter)box.getFormatter()).getStartRow()!=null)) {
			if (box.isUndividableContainerBox())
				return ((PageContainerBox)box).getPreviousPage() != null && ((PageContainerBox)box).getNextPage() == null;

			return box.hasPreviousTwin() && !box.hasNextTwin();
		}
		return false;
	}


	/**
	 * True when the box has a twin and every child other than continuation marker content has a
	 * twin and, recursively, the same property; a box whose only children are markers, or none,
	 * returns true.
	 */
	public static boolean hasOnlyTwinChildren(BlockBox sourceBox) {
		if (!sourceBox.hasTwin())
			return false;
			
		BlockBox twinChild = sourceBox.getFirstChild();
		while (twinChild!=null && twinChild.isContinuationMarkerGeneratedContent())
			twinChild = twinChild.getNextSibling();
		
		if (twinChild == null)
			return true;
		
		while (twinChild!=null) {
			if (!twinChild.isContinuationMarkerGeneratedContent() && !twinChild.hasTwin())
				return false;
			
			twinChild = twinChild.getNextSibling();
		}
		twinChild = sourceBox.getFirstChild();
		while (twinChild!=null) {
			if (!twinChild.isContinuationMarkerGeneratedContent() && !hasOnlyTwinChildren(twinChild))
				return false;
			
			twinChild = twinChild.getNextSibling();
		}
		return true;
	}
	
	
	/**
	 * Absolutely positioned boxes and non-boundaries never allow a break; the start of a box uses
	 * the page, column and break-before rules, its end the break-after rule inside a laid-out
	 * container.
	 */
	public final boolean isBreakPossible(BlockBox currentBox, boolean beginOfBox) {
		if (isBreakBoundary(currentBox) && !currentBox.isAbsolutelyPositioned()) {
			if (beginOfBox)
				return isPageBreakAllowed(currentBox);
			else
				return isContainedInLayoutContainer(currentBox);
		}
		return false;
	}


	/**
	 * True when a breaking value opens this position: a break-before on the box or its first-child
	 * chain, on ancestors up to the container that have no previous twin, or a break-after at the
	 * end of the previous fragment. Only a first sibling or a table cell qualifies.
	 */
	public final boolean isLeadingBreak(BlockBox box) {
		if (box.getPreviousSibling() != null && !box.isTableCell())
			return false;
		
		BlockBox current = box;
		
		while (current != null && isBreakBoundary(current)) {
			if (!current.hasPreviousTwin() && isBreakingType(current, true))
				return true;

			current = current.getFirstChild();
		}
		
		BlockBox ancestor = box.getParent();
		while (ancestor != null && !ancestor.isUndividableContainerBox() && !ancestor.hasPreviousTwin()) {
			if (isBreakBoundary(ancestor) && isBreakingType(ancestor, true))
				return true;
			ancestor = ancestor.getParent();
		}

		if (ancestor == null)
			return false;

		// The climb stopped either at an undividable container, whose previous page is used, or at
		// an ancestor with a previous twin.
		BlockBox ancestorTwin = ancestor.isUndividableContainerBox() ? ((PageContainerBox)ancestor).getPreviousPage() : ancestor.getPreviousTwin();
		if (ancestorTwin == null)
			return false;

		BlockBox lastDescendant = ancestorTwin.getLastChild();
		while (lastDescendant != null && isBreakBoundary(lastDescendant)) {
			if (isBreakingType(lastDescendant, false))
				return true;
			
			lastDescendant = lastDescendant.getLastChild();
		}

		return false;
	}


	/**
	 * A named page always refuses, and only then are the page-name change, column change and
	 * break-before tests tried, the first true one winning.
	 */
	private final boolean isPageBreakAllowed(BlockBox currentBox) {
		if (PageBox.isInNamedPage(currentBox))
			return false;
			
		if (startsPageBox(currentBox))
			return true;
			
		if (!currentBox.isFloatedBox() && !currentBox.isAbsolutelyPositioned() && hasColumnBreak(currentBox))
			return true;
		
		return isBreakingType(currentBox, true);
	}


	/**
	 * The breaking set is 164, 166, 333, 409, 444 and 445; the 334 group is not part of it.
	 */
	private boolean isBreakingType(BlockBox currentBox, boolean before) {
		short breakBefore = before ? getEffectiveBreakBefore(currentBox) : getEffectiveBreakAfter(currentBox);
		switch (breakBefore) {
		case 164:
		case 166:
		case 333:
		case 409:
		case 444:
		case 445:
			return true;
		}
		return false;
	}


	/**
	 * For the outmost box on its page the comparison is made against the previous page, since the
	 * box itself opens the current one.
	 */
	private final boolean startsPageBox(BlockBox currentBox) {
		PageBox pageBox = currentBox.getPageBox();
		if (pageBox != null && currentBox.isOutMostBox(BreakType.PAGE, true))
			pageBox = (PageBox) currentBox.getPageBox().getPreviousPage();
		if (pageBox != null)
			return PageBox.isPageNameChange(pageBox, currentBox);
		else
			return false;
	}


	/**
	 * Breaks when the resolved span differs from the current column's index or, when equal, from
	 * the previous column's; e.g. resolved 2 in column 2 whose previous column has index 1 gives
	 * true. A resolved 0 never breaks.
	 */
	private final boolean hasColumnBreak(BlockBox currentBox) {
		ColumnBox columnBox = currentBox.getColumnBox();
		if (columnBox == null)
			return false;
			
		int columnIndex = resolveColumnSpan(currentBox);
		if (columnIndex == 0)
			return false;
		else if (columnIndex != columnBox.getColumnIndex())
			return true;

		columnBox = (ColumnBox)columnBox.getPreviousPage();
		return columnBox!=null && columnIndex != columnBox.getColumnIndex();
	}


	/**
	 * Requires a breaking break-after value and a laid-out undividable container of the page,
	 * column or region flow content type around the box.
	 */
	private final boolean isContainedInLayoutContainer(BlockBox currentBox) {
		if (isBreakingType(currentBox, false) && (currentBox.isInsideLayoutedUndividableContainer(BreakType.PAGE) || currentBox.isInsideLayoutedUndividableContainer(BreakType.COLUMN) || currentBox.isInsideLayoutedUndividableContainer(BreakType.REGION_FLOW_CONTENT)))
			return true;

		return false;
	}


	/**
	 * Only a significant shrink counts; e.g. width 100 against 120 gives true, while 140 against
	 * 120 with an unchanged height gives false.
	 */
	public final boolean hasSizeChange(float newWidth, float oldWidth, float newHeight, float oldHeight) {
		return FloatUtils.isSignificantlyLess(newWidth, oldWidth) || FloatUtils.isSignificantlyLess(newHeight, oldHeight);
	}


	/**
	 * Creates the break twins for a box with an overflowing child.
	 *
	 * @param fragment		The box enclosing the overflowing child
	 * @param overflowChild The child that exceeds the box extents
	 * @return The break twins, or null if no split is possible
	 */
	public BreakTwins createFragment(BlockBox fragment, BlockBox overflowChild) {
		// Forced overflow skips the check on the last child's next twin, so only an undividable
		// container is needed. A block child yields twins of the enclosing fragment, which must
		// have a next twin and not be a formatting context, table or row group; any other child
		// yields its own twins when it has a next twin.
		if (canSplitChildren(overflowChild, true)) {
			if (overflowChild.isBlockBoxView()) {
				if (fragment.hasNextTwin() && (!fragment.isBlockFormattingContext() && !fragment.isTable() && !fragment.isTableRowGroup())) {
					BreakTwins breakTwins = new BreakTwins(fragment);
					return breakTwins;
				}
			} else {
				if (overflowChild.hasNextTwin()) {
					BreakTwins breakTwins = new BreakTwins(overflowChild);
					return breakTwins;
				}
			}
		}
		return null;
	}


	/**
	 * Walks back over preceding siblings that are absolutely positioned, or are empty non-float,
	 * non-anchor subtrees when sameName holds or both share a page name with no break possible
	 * between them. True when the walk reaches the first sibling or stops at continuation marker
	 * content.
	 */
	public final static boolean hasPrecedingBreakContinuation(BlockBox sourceBox, boolean sameName) {
		BlockBox previous = sourceBox.getPreviousSibling();
		// The && operators bind tighter than ||, so an absolutely positioned sibling is always
		// passed over.
		while (previous != null && (previous.isAbsolutelyPositioned() || MarginUtil.isEmptySubtree(previous) && (!sourceBox.isFloatedBox() && !previous.isFloatedBox() && !previous.isPageFloatAnchor()) && (sameName || (Objects.equals(sourceBox.getPageName(), previous.getPageName()) && !sourceBox.getViewRoot().getPaginationToolkit().isBreakPossible(previous, false) && !sourceBox.getViewRoot().getPaginationToolkit().isBreakPossible(sourceBox, true)))) ) {
			sourceBox = sourceBox.getPreviousSibling();
			previous = sourceBox.getPreviousSibling();
		}
		return previous != null && previous.isContinuationMarkerGeneratedContent(true) ? true : previous == null;
	}
	

	/**
	 * Creates a split for the given box at the given y position.
	 *
	 * @param sourceBox		The box to split
	 * @param y				The y position where the split should occur
	 * @return Twins containing twin break boxes, or null if no split takes place
	 */
	public final BreakTwins createSplitAt(BlockBox sourceBox, float y, float height, float pagebottom) {
		if (allowsSplit(sourceBox)) {
			// A cell splits only when its row has not been split and at least one later twin of
			// the cell has children.
			if (sourceBox.isTableCell()) {
				if (sourceBox.getParent().hasBeenSplit())
					return null;
				
				boolean hasFollowingChildren = false;
				BlockBox followingTwin = sourceBox.getNextTwin();
				while (followingTwin!=null && !hasFollowingChildren) {
					if (followingTwin.hasChildren())
						hasFollowingChildren = true;

					followingTwin = followingTwin.getNextTwin();
				}
				if (!hasFollowingChildren)
					return null;
			}
			
			BlockBox nextTwin = null;
			if (needsSplitAdjustment(sourceBox, y, height, pagebottom)) {
				nextTwin = sourceBox.getNextTwin();
			} else if (isColumnOrRegion(sourceBox)) {
				nextTwin = ((PageContainerBox)sourceBox).getNextPage();
			}
			
			// A split happens only where no break is possible: neither at the end of the source
			// and the start of the next twin, nor at their edge children, continuation marker
			// content aside.
			if (nextTwin != null) {
				if (!isBreakPossible(sourceBox, false) && !isBreakPossible(nextTwin, true)) {
					final BlockBox sourceLeadingFragment = nextTwin.getFirstChildWithCondition(sb -> !sb.isContinuationMarkerGeneratedContent());
					final BlockBox leadingFragment = sourceBox.getLastChildWithCondition(sb -> !sb.isContinuationMarkerGeneratedContent());
					if (!(sourceLeadingFragment != null && isBreakPossible(sourceLeadingFragment, true)) && !(leadingFragment != null && isBreakPossible(leadingFragment, false))) {
						if (!isSplitBlocked(sourceBox, nextTwin, sourceLeadingFragment, leadingFragment, y))
							return new BreakTwins(sourceBox, nextTwin);
					}
				}
			}
		}
		return null;
	}


	private boolean isSplitBlocked(BlockBox origin, BlockBox fragment, BlockBox lowestChild, BlockBox previous, float y) {
		return false;
	}


	/**
	 * Applies only to an unsplit box with a next twin. E.g. y 100, height 200 and page bottom 400
	 * give 300 below 400, so the split goes ahead; so do a named next page, a column or region
	 * container, a redundant cell twin or a next twin awaiting layout.
	 */
	private boolean needsSplitAdjustment(BlockBox sourceBox, float y, float height, float pagebottom) {
		if (!sourceBox.hasBeenSplit() && sourceBox.hasNextTwin()) {
			if (PageBox.isInNamedPage(sourceBox.getNextTwin()))
				return true;
			
			if (FloatUtils.isSignificantlyLess(y + height, pagebottom) 
						|| sourceBox.getUndividableContainer(BreakType.COLUMN) != null 
						|| sourceBox.getUndividableContainer(BreakType.REGION_FLOW_CONTENT) != null 
						|| sourceBox.getNextTwin().isTableCell() && ((TableCellBox)sourceBox.getNextTwin()).isRedundantTwin() )
				return true;
			
			if (sourceBox.getNextTwin().getLayoutState() == UpdateLevel.NEED_LAYOUT)
				return true;
		}
		return false;
	}


	private boolean isColumnOrRegion(BlockBox sourceBox) {
		return sourceBox.isColumnBox() || sourceBox.isRegionFlowContentBox();
	}


	/**
	 * Creates the break twins for a box that has a next twin and no overflowing child.
	 *
	 * @param fragment		The box being split
	 * @param overflowChild The overflowing child; no twins are created unless it is null
	 * @param lineBox		The line box passed on to the twins
	 * @return The break twins, or null if no split is possible
	 */
	public BreakTwins createFragmentFor(BlockBox fragment, BlockBox overflowChild, LineBox lineBox) {
		if (overflowChild == null && fragment.hasNextTwin() && allowsSplit(fragment)) {
			BreakTwins breakTwins = new BreakTwins(fragment);
			breakTwins.setFormatter(lineBox);
			return breakTwins;
		}
		return null;
	}	
	
	
	/**
	 * Only the first twin or a float reports its own value; later twins get 2. A row flex item
	 * with a line takes the line's value, and the first row of a section or the top body group
	 * gets 2, leaving the break to the enclosing group or table.
	 */
	public final short getEffectiveBreakBefore(BlockBox box) {
		if (box.isFirstTwin() || box.isFloatedBox()) {
			if (box.isFlexItem()) {
				if (box.getParent().getFlexData().isRow()) {
					FlexLine line = ((FlexItem)box).getLine();
					if (line != null)
						return line.getBreakBefore();
				}
			} else if (box.isTableRow()) {
				if (((TableRowBox2)box).isFirstRowOfSection())
					return 2;
			} else if (box.isTableRowGroup() && ((RowGroupBox)box).isTopBodyGroup()) {
				return 2;
			}
			return box.getPropagatedBreakBefore();
		} else {
			return 2;
		}
	}


	/**
	 * Mirrors getEffectiveBreakBefore: only the last twin or a float reports a value, and the last
	 * row of a section or the bottom body group gets 2.
	 */
	public final short getEffectiveBreakAfter(BlockBox box) {
		if (box.isLastTwin() || box.isFloatedBox()) {
			if ( box.isFlexItem()) {
				if (box.getParent().getFlexData().isRow()) {
					FlexLine line = ((FlexItem)box).getLine();
					if (line != null)
						return line.getBreakAfter();
				}
			} else if ( box.isTableRow()) {
				if (((TableRowBox2)box).isLastRowOfSection())
					return 2;
			} else if ( box.isTableRowGroup() && ((RowGroupBox)box).isBottomBodyGroup()) {
				return 2;
			}
			return box.getPropagatedBreakAfter();
		} else {
			return 2;
		}
	}


	/**
	 * Takes the first value other than 2 on the chain from the box up to the root, or 2 when every
	 * box has 2.
	 */
	public final short getEffectiveBreakInside(BlockBox box) {
		short breakInside = 2;
		
		while (box!=null && breakInside == 2) {
			breakInside = box.getBreakInside();
			box = box.getParent();
		}
		return breakInside;
	}
	
	
	/**
	 * Ranks break codes from 5 down to 0, with -1 for any unlisted code; 176 and 177 rank with 164
	 * and 166.
	 */
	public final static short getBreakPriority(short breakProperty) {
		switch (breakProperty) {
		case 164:
		case 166:
		case 176:
		case 177:
			return 5;
		case 444:
			return 3;
		case 445:
			return 2;
		case 333:
		case 409:
			return 4;
		case 334:
		case 446:
		case 447:
		case 448:
			return 1;
		case 2:
			return 0;
		}
		return -1;
	}
	
	
	/**
	 * The highest rank wins and ties keep the earlier value; e.g. 444, 333 and 446 rank 3, 4 and
	 * 1, so 333 is returned. No arguments, or only codes ranked 0 or -1, give 2.
	 */
	public final static short selectStrongestBreak(final short... breakProperty) {
		short strongestBreak = 2, weight = 0;
		for (final short current : breakProperty) {
			final short currentPriority = getBreakPriority(current);
			if (currentPriority > weight) {
				strongestBreak = current;
				weight = currentPriority;
			}
		}
		return strongestBreak;
	}
	
	
	public static boolean isAlwaysBreak(short property) {
		switch (property) {
		case 334:
		case 446:
		case 447:
		case 448:
			return true;
		}
		return false;
	}

	
	/**
	 * The box kinds at which break values are read; inline boxes and row cells are not among them.
	 */
	private static boolean isBreakBoundary(BlockBox box) {
		return box.isBlockBoxView() || box.isTableRow() || box.isTableRowGroup() || box.isFlexItem() || box.isGridItem() || box.isFloatedBox();
	}
	
	
	/**
	 * Searches strict ancestors only and gives up at an undividable container, so a flex item
	 * outside the current page or column is never returned.
	 */
	public static FlexItem findEnclosingFlexItem(BlockBox child) {
		if (!child.getViewRoot().hasFlexItems())
			return null;
		
		do {
			child = child.getParent();
			if (child==null)
				return null;
			if (child.isUndividableContainerBox())
				return null;
		} while (!child.isFlexItem());
		
		return (FlexItem)child;
	}

	
	/**
	 * The order of tests matters: table row groups, rows and cells get their own strategies before
	 * the flex and float checks. A row group requires breakBox to be a row, and a row-flex source
	 * must be a FlexItem, as the casts show.
	 */
	public BlockBox createBreakFragment(BlockBox sourceBox, BlockBox breakBox, BreakType breakType, BreakResult breakResult) {
		BreakStrategy breakStrategy;
		
		if (sourceBox.isTableRowGroup()) {
			BoxBuilder tableBreaker = new BoxBuilder(sourceBox.getViewRoot());
			tableBreaker.setRowGroup((RowGroupBox)sourceBox);
			tableBreaker.setRow((TableRowBox2)breakBox);
			breakStrategy = tableBreaker;
		} else if (sourceBox.isTableRow()) {
			RowSplitOperation rowSplitter = new RowSplitOperation(sourceBox.getViewRoot());
			rowSplitter.setRow((TableRowBox2)sourceBox);
			breakStrategy = rowSplitter;
		} else if (sourceBox.isTableCell()) {
			TableCellBreaker tableCellBreaker = new TableCellBreaker(sourceBox.getViewRoot());
			tableCellBreaker.setCell((TableCellBox)sourceBox);
			tableCellBreaker.setSplitTarget(breakBox);
			breakStrategy = tableCellBreaker;
		} else if (FlexFormatter.isInRowFlexContainer(sourceBox)) {
			AnonymousWrapperOperation wrapperOperation = new AnonymousWrapperOperation(sourceBox.getViewRoot());
			wrapperOperation.setBlockContext((FlexItem)sourceBox);
			wrapperOperation.setAnchorBox(breakBox);
			breakStrategy = wrapperOperation;
		} else if (sourceBox.isFloatedBox()) {
			FloatContinuation floatContinuation = new FloatContinuation(sourceBox.getViewRoot());
			floatContinuation.setContainer(sourceBox);
			floatContinuation.setTrailingBox(breakBox);
			breakStrategy = floatContinuation;
		} else {
			ContinuationBuilder continuationBuilder = new ContinuationBuilder(sourceBox.getViewRoot());
			continuationBuilder.setContainer(sourceBox);
			continuationBuilder.setSplitPoint(breakBox);
			breakStrategy = continuationBuilder;
		}
		// The strategy is configured first and executed once; its result is the new fragment
		// returned to the caller.
		breakStrategy.setBreakType(breakType);
		breakStrategy.setAnalysisResult(breakResult);
		breakStrategy.execute();
		return breakStrategy.getResult();
	}
	
	
	/**
	 * Skips absolutely positioned boxes and page float anchors. A row flex item maps to the first
	 * item of its line, so the whole line counts as one box.
	 */
	private final static BlockBox previousInFlow(BlockBox box) {
		do {
			box = box.getPreviousSibling();
		} while (box!=null && (box.isAbsolutelyPositioned() || box.isPageFloatAnchor()));
		if (box!=null && box.isFlexItem() && box.getParent().getFlexData().isRow()) {
			FlexLine line = ((FlexItem)box).getLine();
			if (line != null)
				return line.getFirstItem();
		}
		return box;
	}
	
	
	private final static BlockBox nextInFlow(BlockBox box) {
		do {
			box = box.getNextSibling();
		} while (box!=null && (box.isAbsolutelyPositioned() || box.isPageFloatAnchor()));
		return box;
	}
	
	
	/**
	 * Like nextInFlow, skips absolutely positioned boxes and page float anchors, returning null
	 * when no such child remains.
	 */
	private final static BlockBox lastInFlowChild(BlockBox box) {
		box = box.getLastChild();
		while (box!=null && (box.isAbsolutelyPositioned() || box.isPageFloatAnchor()))
			box = box.getPreviousSibling();

		return box;
	}

}
