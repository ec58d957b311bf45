/*
 * Lays out a block's children as fragments stacked from top to bottom, placing floats, applying
 * clearance, moving in-flow boxes past floats and stopping where the fragment breaker asks for a
 * break. placeLine runs a loop over the filtered children; each pass lays out a fragment, places
 * it through placeCurrent for floats or placeFloat for in-flow boxes, turns its split mode into
 * the layout's through applySplitMode and asks tryBreakAt whether to stop. The fields hold the
 * loop's running state, and placeLine resets them before the loop, so the helpers are only
 * meaningful inside that loop. When the children run out, advanceToNextFragment either ends the
 * loop or pulls more content from a merge candidate.
 */
package com.dallator.xml.core.view.inline;

import com.dallator.css.CssKeyword;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.view.adoption.BreakRequest;
import com.dallator.xml.core.view.adoption.FragmentBreaker;
import com.dallator.xml.core.view.adoption.MergeAnchor;
import com.dallator.xml.core.view.floating.FloatBox;
import com.dallator.xml.core.view.floating.FloatFormatter;
import com.dallator.xml.core.view.floating.FloatMargins;
import com.dallator.xml.core.view.layout.BoxType;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.page.FlowType;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.SplitType;

import java.util.function.Predicate;

public final class BlockLayout extends AbstractInlineLayout
{

	/*
	 * Children that take part in block layout: no break pseudo elements,
	 * marker root blocks or absolutely positioned boxes.
	 */
	private static final Predicate<LayoutBox> fragmentFilter = box -> !box.hasBreakPseudoAt(false) && !box.isMarkerRootBlock() && !box.isAbsolutelyPositioned();

	/**
	 * Fragment handled in the previous pass; advanceToNextFragment compares it with the pulled
	 * child to see that the same fragment came back.
	 */
	private LayoutBox previousFragment;

	/**
	 * Fragment being placed; null when the children are used up, and set to null by
	 * applyFloatClear when the fragment ended up under another parent.
	 */
	private LayoutBox currentFragment;

	/**
	 * Width of the right-side float space by which placeFloat shifts the current fragment, less
	 * its non-auto left margin.
	 */
	private float floatWidth;

	/**
	 * Block offset at the start of the current pass; it is restored when a fragment is removed or
	 * pulled again, so its space is not counted twice.
	 */
	private float lastBlockY;

	/**
	 * Running vertical offset within the host where the next fragment starts.
	 */
	private float blockOffset;

	/**
	 * Vertical offset the current fragment had before this pass; placeFloat compares it with the
	 * new offset to detect an upward move.
	 */
	private float fragmentY;

	/**
	 * Split mode reported by the last placed fragment, which applySplitMode turns into the
	 * layout's split mode.
	 */
	private SplitType lastSplit;

	public BlockLayout(LayoutBox box)
	{
		super(box);
	}

	@Override
	public BoxType createLayout()
	{
		return BoxType.BLOCK;
	}

	/**
	 * Lays out the host's fragments starting at left and top, then sets the host's bottom and
	 * handles any pending float and list marker.
	 */
	@Override
	void placeLine(final float left, float top)
	{
	    getContinuationSearch().findPrevious(getHost());

		// A pending float found for the host is laid out first at the top; if it is in normal
		// flow, the following content starts below it.
		LayoutBox floatBox = getContinuationSearch().findNext(getHost());
		if(floatBox != null)
		{
			if(floatBox.getParent() != getHost())
			{
				/*
				 * The pending float belongs to another parent: move it here.
				 */
				floatBox.detachFromParent();
				getLayoutUpdater().insertBefore(getHost(), floatBox, false);
				// Marked for layout again so the layoutBox call below works on it within its new
				// parent.
				floatBox.invalidateLayoutSelf();
			}
			getLayoutEngine().layoutBox(floatBox, left, top);
			if(floatBox.isNormalFlow())
			{
				top += floatBox.getOuterHeight();
			}
		}

		// The marker is placed before the line state is reset; it may be null and is used after
		// the loop for the bottom and its alignment.
		final BlockBox markerBlock = getListItemLayout().placeMarker(getHost(), left);
		startLine(getHost(), left);
		// Every per-run flag and offset is reset, so a repeated layout of the same host starts
		// again from the first filtered child at offset 0.
		getHost().setHasBeenSplit(false);
		setSplittable(true);
		setFinished(false);
		setSplitMode(SplitType.SPLIT_NONE);
		getHost().setScrollOffsetX(left);
		previousFragment = null;
		currentFragment = getHost().findFirstChild(fragmentFilter);
		floatWidth = 0;
		lastBlockY = 0;
		blockOffset = 0;
		fragmentY = 0;
		lastSplit = SplitType.SPLIT_NONE;
		final FloatFormatter floats = getHost().getOrCreateFloatFormatter();
		// When the breaker already has a break after the host, the extra break attempts in
		// applyFloatClear and tryBreakAt are skipped.
		boolean breakBefore = getFragmentBreaker().hasBreakAfter(getHost());

		// Besides a detached host, the loop ends through a break: children used up, clearance, a
		// SPLIT_BEFORE or a successful break.
		while(!getHost().isDetached())
		{
			getFormatContext().checkAborted();
			// With no fragment left, advanceToNextFragment either ends the loop or supplies a new
			// current fragment.
			if(currentFragment == null && advanceToNextFragment())
			{
				break;
			}
			// The offset before this fragment is saved so it can be restored if the fragment is
			// removed or comes back.
			lastBlockY = blockOffset;
			fragmentY = currentFragment.getVerticalOffset();
	   		if(!currentFragment.isFloated())
	   		{
		   		// In-flow fragments get their own layout first, then the spacing between host and
		   		// fragment is added to the offset.
		   		getFlowLayout().layoutBox(currentFragment);
		   		currentFragment.resetBoxDecorations();
		   		blockOffset += BreakSpacing.getSpacingBetween(getHost(), currentFragment);
	   		}
	   		if(!currentFragment.isAbsolutelyPositioned())
	   		{
		   		if(currentFragment.setOffsets(0.0F, blockOffset))
		   		{
		   			currentFragment.invalidateLayoutSelf();
		   		}
		   		else if(currentFragment.checkFloatPlacement(blockOffset, floats))
		   		{
		   			currentFragment.invalidateLayoutSelf();
		   		}
	   		}
	   		// Clearance applies only to normal-flow fragments; a true result means a split stopped
	   		// layout or the fragment left the host.
	   		if(currentFragment.isNormalFlow() && applyFloatClear(breakBefore, floats))
	   		{
	   			break;
	   		}
			// Each fragment first gets containing block start 0 and reference width -1; placeFloat
			// may set them again with the float shift and left.
			positionFragment(currentFragment, 0.0F, -1.0F);
 		  	if(currentFragment.isFloated())
			{
				placeCurrent(floats, left, top);
			}
			else if(!currentFragment.isAbsolutelyPositioned())
			{
				/*
				 * Place fragment, possibly shifted to right
				 */
				placeFloat(floats, left, top);
			}
			// lastSplit from placeCurrent or placeFloat becomes the layout's split mode;
			// SPLIT_BEFORE stops before anything further is placed.
			applySplitMode(lastSplit);
			if(getSplitMode() == SplitType.SPLIT_BEFORE)
			{
				break;
			}
			else if(currentFragment.isDetached())
			{
				/*
				 * Detached fragments are skipped
				 */
			}
			else if(tryBreakAt(breakBefore, top))
			{
				break;
			}
			else
			{
				if(currentFragment.hasSidenoteCallPseudoElement())
				{
					registerFloat(currentFragment);
				}
				currentFragment.resetBoxDecorations();
			}
			// The next sibling is looked up before the fragment may be detached below.
			previousFragment = currentFragment;
			LayoutBox next = currentFragment.findNextSibling(fragmentFilter);
			// A movable fragment is removed after placement and its space is given back by
			// restoring the offset saved at the start of the pass.
			if(isMovable())
			{
				/*
				 * Remove current fragment from tree
				 */
				currentFragment.detachFromParent();
				blockOffset = lastBlockY;
			}
			currentFragment = next;
		}
		// A host detached during the loop gets no bottom, pending float or marker updates.
		if(getHost().isDetached())
		{
			return;
		}
		// The host's vertical scroll offset records the content bottom computed from the last
		// child, split floats and the marker.
		getHost().setScrollOffsetY(computeBottom(markerBlock, top));
		if(floatBox != null)
		{
			// With a next twin, the pending float goes below the content and adds its height;
			// otherwise it is removed from this box.
			if(getHost().hasNextTwin())
			{
				floatBox.setOffsets(floatBox.getHorizontalOffset(), getHost().getContentHeight());
				if(floatBox.isNormalFlow())
				{
					blockOffset += floatBox.getOuterHeight();
					getHost().setScrollOffsetY(getHost().getContentHeight() + floatBox.getOuterHeight());
				}
			}
			else
			{
				floatBox.detachFromParent();
				if(floatBox.isNormalFlow())
				{
					float bottom = top - floatBox.getOuterHeight();
				}
			}
		}
		if(markerBlock != null)
		{
		    getListItemLayout().alignMarker(markerBlock, getHost());
		}
	}

	/**
	 * Starts the line state of a block that is laid out as block-level fragments: lines left from
	 * an earlier inline layout of the block are dropped, so that nothing paints or measures them,
	 * and the line state records where the layout started (as the inline layout does).
	 */
	private static void startLine(final LayoutBox block, final float start)
	{
		// Blocks without inline formatting data have no lines to drop.
		if(block.hasInlineFormatting())
		{
			final LineContext lines = block.getInlineFormattingData();
			lines.invalidateLines();
			lines.setTop(start);
		}
	}

	/*
	 * Place an in-flow fragment, shifting it past floats if needed
	 */
	private void placeFloat(final FloatFormatter floats, float left, float top)
	{
		// mergeOffset is the float space, right plus bottom margins, taken off the width available
		// to the fragment; it stays 0 when no float narrows it.
		float mergeOffset = 0.0F;
		floatWidth = 0.0F;
		// Only table wrappers, boxes that avoid floats, replaced elements and in-flow boxes with
		// their own formatting context are moved past floats, and only while the formatting
		// context is enabled.
		if(getFormatContext().isEnabled() && (currentFragment.isTableWrapper() || currentFragment.avoidsFloats() || currentFragment.isReplacedElement() || currentFragment.isNormalFlow() && currentFragment.establishesFormattingContext()))
		{
	   		// y is the position below the fragment's top margin, where float clearance is
	   		// measured.
	   		float y = blockOffset + currentFragment.getMarginTopValue();
	    	FloatMargins margins = floats.getClearance(getHost(), y);
			if(margins.hasRight() || margins.hasBottom())
	    	{
				float marginWidth = getContentWidthCalculator().getMinWidthWithinBox(currentFragment, left, LayoutBox.BoxArea.MARGIN_BOX);
				// While the float margins at y plus the fragment's minimum margin-box width exceed
				// left, y moves down to the next float edge; it stops when adjustForFloats moves y
				// no further. Example: left 400, right 150, bottom 0, min width 300 gives 450 >
				// 400, so y moves on.
				while(FloatTolerance.isGreaterThan(margins.getRight() + margins.getBottom() + marginWidth, left))
				{
					float offset;
					if(getHost() == floats.getRoot())
					{
						offset = 0.0F;
					}
					else
					{
						// The host's spacing to the float root is passed as offset, or 0 when the
						// host is that root.
						offset = getHost().getSpacingTo(floats.getRoot(), true);
					}
					float newY = floats.adjustForFloats(y, offset);
					if(FloatTolerance.isNotGreaterThan(newY, y))
					{
						break;
					}
					y = Math.max(y, newY);
					margins = floats.getClearance(getHost(), y);
				}
				// The found y becomes a block offset again by taking the top margin back out.
				blockOffset = y - currentFragment.getMarginTopValue();
				if(margins.hasRight() || margins.hasBottom())
				{
					if(margins.hasRight())
					{
						floatWidth = margins.getRight();
						// A non-auto left margin already covers part of the float space, so only
						// the rest shifts the fragment, never below 0. Example: float 120 and
						// margin 20 give 100.
						if(!currentFragment.getMarginLeft().isAuto())
						{
							floatWidth = Math.max(0.0F, floatWidth - currentFragment.getMarginLeftValue());
						}
					}
					mergeOffset = floatWidth + margins.getBottom();
					positionFragment(currentFragment, floatWidth, left);
				}
	    	}
		}
	    // The fragment now sits above its earlier position. It merges with an earlier split piece
	    // if one is found; otherwise a fragment with a next twin is laid out again in full.
	    if(FloatTolerance.isLessThan(blockOffset, fragmentY))
	    {
	    	final MergeAnchor mergeAnchor = getFragmentBreaker().findFloatMergeCandidate(getHost(), currentFragment);
	    	if(mergeAnchor != null)
	    	{
	    		getFragmentBreaker().mergeMaster(mergeAnchor);
	    	}
	    	else if(currentFragment.hasNextTwin())
	    	{
	    		currentFragment.invalidateLayoutRecursive();
	    	}
	    }
	    // filled is the length used by earlier content; a fragment ending past distanceToNext of
	    // top plus that length is laid out again in full.
	    float filled = FragmentBreaker.accumulateLength(getHost(), currentFragment, false);
	    if(FloatTolerance.isGreaterThan(currentFragment.getVerticalOffset() + currentFragment.getOuterHeight(), distanceToNext(top + filled)))
	    {
	    	currentFragment.invalidateLayoutRecursive();
	    }
		// Breakable fragments are cast to BlockBox and keep mergeOffset as their float offset.
		if(currentFragment.isBreakable())
		{
			((BlockBox)currentFragment).setFloatOffset(mergeOffset);
		}
		if(currentFragment.setOffsets(floatWidth, blockOffset))
		{
			currentFragment.invalidateLayoutSelf();
		}
		// The fragment is laid out with its width reduced by mergeOffset, at top plus the block
		// offset, and its resulting split mode is kept in lastSplit.
		getLayoutEngine().layoutBox(currentFragment, left - mergeOffset, top + blockOffset);
		lastSplit = currentFragment.getLayoutNode().getSplitMode();
	}

	/**
	 * SPLIT_BEFORE stays before only for a direct child or when the host's chain is not contained;
	 * otherwise it, SPLIT_INSIDE and SPLIT_AFTER all become SPLIT_INSIDE, and any other value
	 * gives SPLIT_NONE.
	 */
	private void applySplitMode(SplitType splitType)
	{
		switch(splitType)
		{
			case SPLIT_BEFORE:
				if(currentFragment.getParent() == getHost())
				{
					setSplitMode(SplitType.SPLIT_BEFORE);
					break;
				}
				else if(!getLayoutEngine().isChainContained(getHost()))
				{
					setSplitMode(SplitType.SPLIT_BEFORE);
					break;
				}
				/* flow through */
			case SPLIT_INSIDE:
			case SPLIT_AFTER:
				setSplitMode(SplitType.SPLIT_INSIDE);
				break;
			default:
				setSplitMode(SplitType.SPLIT_NONE);
				break;
		}
	}

	/**
	 * Test fragment for breakability and try to break after it.
	 */
	private boolean tryBreakAt(boolean breakBefore, float offset)
	{
		// A stop from checkForcedBreak has already set the split mode.
		if(checkForcedBreak(offset))
		{
			return true;
		}
		if(currentFragment.isNormalFlow())
		{
			// For in-flow fragments the offset moves to the fragment's bottom edge, offset plus
			// outer height, so the next one starts below it.
			blockOffset = currentFragment.getVerticalOffset() + currentFragment.getOuterHeight();
		}
		if(!breakBefore && getFragmentBreaker().allowsBreakBefore(currentFragment))
		{
			BreakRequest breakRequest = getFragmentBreaker().getBreakFor(currentFragment, false, true);
			// Locked requests and breaks that forcesBreak reports are not split here.
			if(breakRequest != null && !breakRequest.isLocked() && !FragmentBreaker.forcesBreak(breakRequest.getBox(), breakRequest.getContainer()))
			{
				getFragmentBreaker().split(breakRequest);
				setSplitMode(SplitType.SPLIT_INSIDE);
				return true;
			}
		}
		return false;
	}

	/**
	 * Decides whether layout has to stop at the current fragment and sets the
	 * split mode accordingly.
	 */
	private boolean checkForcedBreak(float offset)
	{
		// A detached host cannot be split further; layout stops before this fragment.
		if(getHost().isDetached())
		{
			setSplittable(false);
			setSplitMode(SplitType.SPLIT_BEFORE);
			return true;
		}
		// An unsplittable fragment always stops layout: a direct child sets SPLIT_BEFORE unless
		// the host has container flow, which leaves the mode as it was, and a deeper one sets
		// SPLIT_INSIDE.
		if(!currentFragment.getLayoutNode().getSplittable())
		{
			if (currentFragment.getParent() == getHost())
			{
				if (!getHost().hasContainerFlow())
				{
					setSplitMode(SplitType.SPLIT_BEFORE);
				}
			}
			else
			{
				setSplitMode(SplitType.SPLIT_INSIDE);
			}
			return true;
		}
		boolean allowFloatSplit = getLayoutEngine().isChainContained(getHost());
		if(currentFragment.isFloated())
		{
			// A float in a host with a region container whose chain is not contained cannot be
			// split and stops layout before it.
			if(getHost().getRegionContainer() != null && !allowFloatSplit)
			{
				setSplittable(false);
				setSplitMode(SplitType.SPLIT_BEFORE);
				return true;
			}
		}
		else if(currentFragment.getLayoutNode().getFinished())
		{
			// A non-float fragment whose layout has finished stops layout with SPLIT_INSIDE.
			setSplitMode(SplitType.SPLIT_INSIDE);
			return true;
		}
		final FragmentBreaker breaker = getFragmentBreaker();
		// With no break after the host and a break allowed before the fragment, an uncontained
		// chain stops before it, a fragment of another parent stops inside, and otherwise a float
		// break is tried.
		if(!breaker.hasBreakAfter(getHost()) && breaker.allowsBreakBefore(currentFragment))
		{
			if(!allowFloatSplit)
			{
				setSplitMode(SplitType.SPLIT_BEFORE);
				return true;
			}
			if(currentFragment.getParent() != getHost())
			{
				setSplitMode(SplitType.SPLIT_INSIDE);
				return true;
			}
			// A float split at the page end (it has a later part) is not broken before again.
			BreakRequest breakRequest = currentFragment.isFloated() && currentFragment.hasContinuation() ? null : breaker.computeFloatBreak(getHost(), currentFragment, offset);
			if(trySplit(currentFragment, breakRequest))
			{
				return true;
			}
		}
		setSplitMode(SplitType.SPLIT_NONE);
		return false;
	}

	private boolean isMovable()
	{
		// Only childless fragments with a twin are removed after placement, and never replaced
		// elements, grids or fast tables with rows.
		if(currentFragment.hasChildren() || !currentFragment.hasTwin())
		{
			return false;
		}
		return(!currentFragment.isReplacedElement() && !currentFragment.isGrid() && !currentFragment.hasFirstRow());
	}

	/**
	 * Bottom of the host's content: the last visible child's bottom with trailing spacing, raised
	 * to cover split floats and the list marker.
	 */
	private float computeBottom(final LayoutBox markerBlock, final float top)
    {
		float bottom = 0.0F;
		LayoutBox lastChild = getHost().getLastVisibleChild();
        // A trailing break pseudo element does not count; its previous sibling is used.
        if(lastChild != null && lastChild.hasBreakPseudoAt(false))
        {
        	lastChild = lastChild.getPrevSibling();
        }
		if(lastChild != null)
		{
			float spacing = lastChild.getMarginBottomValue() + BreakSpacing.getTrailingOffset(getHost(), lastChild);
			// When the host goes on in a next twin, the trailing spacing is cut to the space left,
			// if that space is not negative. Example: spacing 20 with 8 left gives 8.
			if(getHost().hasNextTwin() && spacing > 0.0F)
			{
				if(!getHost().isGridItemWithPvb())
				{
					float spaceLeft = distanceToNext(FragmentBreaker.computeSpan(getHost(), lastChild, top));
					if(FloatTolerance.isNotLessThan(spaceLeft, 0.0F))
					{
						if(spacing > spaceLeft)
						{
							spacing = spaceLeft;
						}
					}
				}
			}
			bottom = lastChild.getVerticalOffset() + lastChild.getOuterHeightStart() + lastChild.getContentHeight() + lastChild.getPaddingBottom() + lastChild.getEndMargin() + spacing;
		}
		// a box that goes on in flow in a later part (a cleared block after its float) holds its
		// floats' parts on this page
		if(getHost().continuesInFlow())
		{
			for(LayoutBox child = getHost().getFirstChild(); child != null; child = child.getNextSibling())
			{
				if(child.isFloated() && child.hasContinuation())
				{
					bottom = Math.max(bottom, child.getVerticalOffset() + child.getOuterHeight());
				}
			}
		}
        if(markerBlock != null)
        {
        	bottom = Math.max(bottom, getListItemLayout().computeExtent(getHost(), markerBlock, lastChild == null));
        }
        return bottom;
    }

	/**
	 * Places the float at the current block offset and derives lastSplit: SPLIT_INSIDE if it was
	 * split, SPLIT_BEFORE without container flow, else SPLIT_NONE.
	 */
	private void placeCurrent(final FloatFormatter floats, float left, float top)
	{
		floats.placeFloat((FloatBox)currentFragment, blockOffset, left, top);
		if(currentFragment.hasBeenSplit())
		{
			lastSplit = SplitType.SPLIT_INSIDE;
		}
		else if(!currentFragment.hasContainerFlow())
		{
			lastSplit = SplitType.SPLIT_BEFORE;
		}
		else
		{
			lastSplit = SplitType.SPLIT_NONE;
		}
	}

	/**
	 * Handle "clear" request for normal flow containers.
	 *
	 * @param breakBefore
	 * @param floats
	 */
	private boolean applyFloatClear(boolean breakBefore, final FloatFormatter floats)
	{
		// Without a float formatter no clearance or split is applied.
		if(floats == null)
		{
			return false;
		}
		final CssKeyword clear = ((BlockBox)currentFragment).getClearing();
		if(!breakBefore)
		{
			if(getFragmentBreaker().allowsBreakBefore(currentFragment))
			{
				BreakRequest request = getFragmentBreaker().getBreakFor(currentFragment, true, false);
				if(request != null && !request.isLocked() && !FragmentBreaker.forcesBreak(request.getBox(), request.getContainer()))
				{
					getFragmentBreaker().split(request);
					// A split at a later child of a contained chain stops layout with the split
					// mode unchanged; otherwise the layout becomes unsplittable and stops before
					// the fragment.
					if(currentFragment != getHost().getFirstChild())
					{
						if(getLayoutEngine().isChainContained(getHost()))
						{
							return true;
						}
					}
					setSplittable(false);
					setSplitMode(SplitType.SPLIT_BEFORE);
					return true;
				}
				// Without a break request, a float on the cleared side before the fragment can
				// still cause a break to the next flow.
				BreakRequest breakCandidate = findFloatBreak(currentFragment, clear, floats);
				if(breakCandidate != null)
				{
					getFragmentBreaker().split(breakCandidate);
				}
			}
		}
		switch(clear)
		{
			case LEFT:
			case RIGHT:
			case BOTH:
				float clearance = floats.getFloatEdgeForSide(currentFragment, clear);
				// Clearance moves the fragment down to the float edge less its top margin, never
				// upward. Example: edge 50 and margin 10 add 40; margin 60 adds 0.
				blockOffset += Math.max(0.0F, clearance - currentFragment.getMarginTopValue());
				break;
			default:
				break;
		}
		// A split may have moved the fragment under another parent; the loop then stops with
		// SPLIT_INSIDE.
		if(currentFragment.getParent() != getHost())
		{
			currentFragment = null;
			setSplitMode(SplitType.SPLIT_INSIDE);
			return true;
		}
		return false;
	}

	/**
	 * Returns a break to the next flow when the formatting context is enabled and a float on the
	 * cleared side comes before the container; otherwise null.
	 */
	private BreakRequest findFloatBreak(LayoutBox container, CssKeyword clear, final FloatFormatter floats)
	{
		if(!getFormatContext().isEnabled())
		{
			return null;
		}
		if(floats.findFloatBefore(container, clear) != null)
		{
			return getFragmentBreaker().breakAt(container, FlowType.NEXT);
		}
		return null;
	}

	/**
	 * Set the containing block start and the percentage reference width of a
	 * fragment (of its table grid for table wrappers).
	 *
	 * @param container
	 *            Cannot be <code>null</code>.
	 * @param start
	 *            Containing block start.
	 * @param refWidth
	 *            Width for percentage calculations.
	 */
	private void positionFragment(final LayoutBox container, final float start,
			final float refWidth)
	{
		container.setContainingBlockStart(start);
		// Table wrappers take the percentage width on their table grid; a missing grid is skipped.
		LayoutBox target = container.isTableWrapper() ? container.getTableGrid() : container;
		if(target != null)
		{
			target.setPercentageReferenceWidth(refWidth);
		}
	}

	/**
	 * Hands the content to the sidenote float handler for the page box found by the ancestor
	 * search; nothing happens when no page box is found.
	 */
	private void registerFloat(LayoutBox content)
	{
		LayoutBox sidenoteArea =
			getHost().findAncestorBefore(
				(Predicate<LayoutBox>) box -> box.isPageBox(),
				false,
				box -> box.isSidenoteArea()
			);
		if(sidenoteArea != null && sidenoteArea.isPageBox())
		{
			getSidenoteFloatHandler().moveToPage((PageBox)sidenoteArea, content);
		}
	}

	/**
	 * Steps to the next fragment when the current one is exhausted.
	 *
	 * @return <code>true</code> if the layout loop has to stop.
	 */
	private boolean advanceToNextFragment()
	{
		// A split by the last fragment or an already set split mode ends the loop instead of
		// pulling more content.
		if(lastSplit != SplitType.SPLIT_NONE)
		{
			setSplitMode(SplitType.SPLIT_INSIDE);
			return true;
		}
		else if(getSplitMode() != SplitType.SPLIT_NONE)
		{
			return true;
		}
		// After a split float no child is pulled, and the loop ends with SPLIT_INSIDE.
		boolean splitPreviousFloat = previousFragment != null && previousFragment.isFloated() && previousFragment.getLayoutNode().getSplitMode() != SplitType.SPLIT_NONE;
		if(!splitPreviousFloat)
		{
			// Otherwise a child is pulled from the merge candidate; when none comes, the loop ends
			// with SPLIT_NONE.
			currentFragment = getFragmentBreaker().pullChild(getFragmentBreaker().getMergeCandidate(getHost()));
		}
		if(currentFragment == null)
		{
			setSplitMode(splitPreviousFloat ? SplitType.SPLIT_INSIDE : SplitType.SPLIT_NONE);
			return true;
		}
		else if(currentFragment == previousFragment)
		{
			// The same fragment coming back is laid out again from the offset saved before it.
			blockOffset = lastBlockY;
		}
		else if(currentFragment.isFloated() && currentFragment.hasNextSibling())
		{
			/*
			 * Restart layout from the first child
			 */
			currentFragment = getHost().findFirstChild(fragmentFilter);
			// A pulled float with following siblings restarts layout from the first child, with
			// zero offsets and fresh float layout at the host's computed width.
			previousFragment = null;
			floatWidth = 0.0F;
			blockOffset = 0.0F;
			FloatFormatter floats = getHost().getOrCreateFloatFormatter();
			if(floats != null)
			{
				floats.beginLayout(getHost(), getHost().getComputedWidth());
			}
		}
		return false;
	}

}
