/*
 * Places CSS floats for one box view and measures how much room earlier floats take from its
 * content. A float list drawn from the view root's float cache is built lazily and dropped
 * whenever the cache reports a change. Backward or forward iterators over that list feed the
 * geometry helpers, which compute widths, clearance and bottoms. The layout calls come in order:
 * layoutFloats lays out the floated children and marks them, then positionFloat places each one
 * using the shared floatX/floatY cursor. Placing a float can also trigger a page or column break
 * through the pagination toolkit.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.util.SortedList;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.FloatedBoxView;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.UndividableContainerBox;
import com.dallator.xml.core.view.css.floats.FloatCache;
import com.dallator.xml.core.view.css.floats.FloatFilterFactory;
import com.dallator.xml.core.view.css.iterator.IteratorIterator;
import com.dallator.xml.core.view.css.iterator.ViewFilter;
import com.dallator.xml.core.view.css.iterator.ViewTreeIterator;
import com.dallator.xml.core.view.css.pagination.BreakAnalysisResult;
import com.dallator.xml.core.view.css.pagination.MasterBreakOperation;
import com.dallator.xml.core.view.css.pagination.PaginationToolkit;

import java.util.Iterator;
import java.util.ListIterator;

public class FloatFormatter
{
	/**
	 * Shared zero result, returned by getWidthConsumedByFloats when the view root has no floats.
	 */
	static final FloatedWidths EMPTY_WIDTHS = new FloatedWidths(0,0);

  private BoxView rootView;
  /**
   * Cached slice of the float cache's set for this root view; null means not built yet or
   * invalidated by FloatCacheListener, and initFloatEntries rebuilds it on next use.
   */
  SortedList floatEntries;
  /**
   * Registered on the float cache at most once, the first time entries are built; unregister
   * detaches it.
   */
  private FloatCacheListener cacheListener;
  /**
   * Running vertical cursor shared by successive positionFloat calls; layoutFloats resets it and
   * floatX to 0 when floats exist.
   */
  private int floatY;

  private int floatX;
  /**
   * Set by layoutFloats when laying out a float returned layout result 1 or 2; reset at the start
   * of each layoutFloats call.
   */
  private boolean preLayoutSplit = false;

  public FloatFormatter(final BoxView rootView)
  {
    this.rootView = rootView;
  }

  /**
   * Direction 1 walks forward through the floats after curNode; any other value walks backward
   * from curNode. The filter is applied by the wrapping IteratorIterator.
   */
  ViewTreeIterator createFloatIterator(final BoxViewNode curNode, final short direction, final ViewFilter filter)
  {
    initFloatEntries();
   
    // initFloatEntries may leave the list null (no node after the root, or no float set yet), so
    // both null and empty give the null iterator.
    if (floatEntries == null || floatEntries.isEmpty())
    {
      return ViewTreeIterator.NULL_ITERATOR;
    }

    final ListIterator iterator;

	final boolean inverse = (direction == 1) ? false : true;
    if(inverse)
    {
      iterator = floatEntries.listIterator(curNode);
    }
    else
    {
    	// act as if this was a tree iterator - skip the argument node
    	BoxViewNode nextSubtree = curNode.iterateNextBoxViewNode();
    	if (nextSubtree == null) return ViewTreeIterator.NULL_ITERATOR;
    	else iterator = floatEntries.listIterator(nextSubtree);
    }

	// The list iterator may already sit at the end of its direction; an empty iterator is replaced
	// by the shared null iterator rather than wrapped.
	if (inverse)
	{
	if(!iterator.hasPrevious())
	{
	  return ViewTreeIterator.NULL_ITERATOR;
	}
	}
	else
	{
	    if(!iterator.hasNext())
	    {
	      return ViewTreeIterator.NULL_ITERATOR;
	    }
	}
		

	// ListIterator only walks forward through the Iterator interface, so the backward case is
	// wrapped in InverseIterator to make next() return previous().
	return new IteratorIterator((inverse) ? (Iterator)new InverseIterator(iterator) : iterator, filter);
  }

  /**
   * Skips entries whose layout state is 1 or more and whose block formatting context differs from
   * context's. It returns the first float that is either laid out (state below 1) or shares the
   * context, or null once the iterator is exhausted.
   */
  static BoxView nextFloatOutsideContext(final ViewTreeIterator iter, final BoxView context)
  {
	BoxView fc = context.getBlockFormattingContext();
	BoxView f;
	
	while ((f = (BoxView)iter.getNext()) != null && f.getLayoutState()>=1 && f.getBlockFormattingContext() != fc );

	return f;
  }

  /**
   * The slice runs from the node after rootView to the first node past rootView's subtree. If no
   * such end node exists, it takes the tail from start.
   */
  private void initFloatEntries()
  {
    if (floatEntries == null)
    {
    	BoxViewNode start = rootView.iterateNextBoxViewNode();
    	if (start == null) return; 	// nothing to look at; floatEntries stays null

      final FloatCache floatCache = rootView.getViewRoot().getFloatCache();
      final SortedList allFloats = floatCache.getFloatSet();

      // Returning before registering the listener means a later call will retry once the cache has
      // a float set.
      if (allFloats == null) return; // we store nothing and look again next time

      if (cacheListener == null)
      {
         cacheListener = new FloatCacheListener();
         floatCache.addListener(cacheListener);
      }

      BoxViewNode end = rootView.iterateNextBoxViewNodeSkipSubtree();
      if (end == null)
      {
      	floatEntries = (SortedList)allFloats.tailSet(start);
      }
      else
      {
        floatEntries = (SortedList)allFloats.subSet(start, end);
      }
    }
  }

  /**
   * Only direct children of containingBlock are visited, and only those with float type 1. Each
   * one is laid out when its state is 2 or it needs layout at availableWidth. Every visited float
   * leaves with state 1, which is the state positionFloat acts on.
   */
  void layoutFloats(final BoxView containingBlock, final int availableWidth, final int availableHeight)
  {
    preLayoutSplit = false;

    // Without floats the cursor is not reset here; preLayoutSplit has already been cleared.
    if (!containingBlock.getViewRoot().hasFloats()) return;

    floatX = 0;
    floatY = 0;

    for (BoxViewNode node = containingBlock.getFirstChild(); node != null; node = node.getNextSibling())
    {
			if (node.isFloatedBoxView())
			{
			FloatedBoxView floatedBox = (FloatedBoxView)node;
      if (floatedBox.getFloatType(true) != 1) continue;

      final int floatState = floatedBox.getFloatState();

      if (floatState == 2 || floatedBox.needsLayout(availableWidth))
      {
        if(floatedBox.isDescendantOf(containingBlock))
        {
          // State 2 is set before layout, so a float that is still at 2 is laid out again on the
          // next pass.
          floatedBox.setFloatState((short) 2);
  		        floatedBox.getViewRoot().getCSSLayouter().layout(floatedBox, availableWidth, availableHeight);
          if(floatedBox.getFormatter().getLayoutResult() == 1 ||
                 floatedBox.getFormatter().getLayoutResult() == 2)
          {
            preLayoutSplit = true;
          }
        }
      }

      floatedBox.setFloatState((short) 1);
			}
    }
  }

  /**
   * Returns the horizontal space left beside the placed float, or the given floatOffsetX unchanged
   * when the float is null or not in state 1. For example, with fullFloatOffsetX 500, width 100,
   * left floats 150 and right floats 50, the float fits. It returns 200, a left float gets x 150,
   * and a right float gets x 150+200 = 350, so its right edge lands at 450, beside the right
   * floats.
   */
  public int positionFloat(final FloatedBoxView floatBox, final int floatOffsetY, int floatOffsetX, final int fullFloatOffsetX, final int containerHeight)
  {
    if(floatBox == null)
    {
      return floatOffsetX;
    }
    
    // floatY only grows here, so a float is never placed above the line requested by the caller or
    // above an earlier float.
    if(floatOffsetY>floatY)
    {
      floatY = floatOffsetY;
    }

  	// A layout state of 2 or more means the float is laid out again at the full width before it is
  	// measured.
  	if (floatBox.getLayoutState() >= 2)
    {
      // earlier completely layouted
      // layout again
	  floatBox.getViewRoot().getCSSLayouter().layout(floatBox, fullFloatOffsetX);
    }

    // Only floats marked by layoutFloats (state 1) are placed; at the end they are set to state 0,
    // so a float is positioned once per layout pass.
    if (floatBox.getFloatState() == 1)
    {
    	if (floatBox.getLineBox() != null)
      {
    		// re-positioning, no longer the first part of a fragmented float.
    		floatY = floatBox.getLineBox().getYPos();
      }

      // Widths taken by earlier floats are measured at the current floatY inside the float's
      // containing block.
      final FloatedWidths floatedWidths = getFloatWidths(floatBox.getContainingBlockBox(), floatBox, floatY);
  	  final int leftFloatedWidth = floatedWidths.getLeftWidth();
  	  final int rightFloatedWidth = floatedWidths.getRightWidth();

    	if (floatBox.isCleared())
    	{
        final short clear = floatBox.getClearValue();
        if(floatBox.isLeftFloat(true))
        {
          floatX  = 0;
        }
        else if(floatBox.isRightFloat(true))
        {
          floatX = fullFloatOffsetX - floatBox.getWidth();
        }
        // 157, 159 and 181 select the right, left and both filters in getFloatsHeight; other clear
        // values leave floatY as set above.
        switch(clear)
        {
          case 157:
          case 159:
          case 181:
          	floatY = Math.max(floatY, getFloatsHeight(floatBox, clear)); break;
        }
        if(floatOffsetY>floatY)
        {
          floatY = floatOffsetY;
        }
    	}
    	else
    	{
        // The float fits beside the existing floats when the full width minus its own width and
        // both consumed widths is not negative.
        if(fullFloatOffsetX  - floatBox.getWidth() -  leftFloatedWidth - rightFloatedWidth >= 0) // No lineBreak neccessary
        {
          floatOffsetX =  fullFloatOffsetX  - floatBox.getWidth() -  leftFloatedWidth - rightFloatedWidth;
          floatX = leftFloatedWidth;
          if(floatBox.isRightFloat(true))
          {
            floatX += floatOffsetX;
          }
          else
          {
            assert(floatBox.isLeftFloat(true));
          }
        }
        else // LineBreak neccessary
        {
          assert(rootView.getViewRoot().hasFloats());
          // When the float does not fit, it is placed next to the earlier float with the greatest
          // bottom, unless that float is the first one found walking backward, in which case it
          // goes to the outer edge.
          final BoxView nearestBox = getLowestFloat(floatBox);
          ViewTreeIterator iter = null;
          if (nearestBox != null)
          {
            iter = createFloatIterator(floatBox, (short) -1, FloatFilterFactory.BOTH_FLOATS_FILTER);
          }

          if(floatBox.isLeftFloat(true))
          {
            if((nearestBox == null) ||
               (nearestBox == nextFloatOutsideContext(iter, floatBox)))
            {
              floatX = 0;
            }
            else
            {
              floatX = nearestBox.getBoxOffset().x + nearestBox.getWidth();
              // A left float that would overflow the containing block width beside nearestBox
              // falls back to x 0.
              if(floatX + floatBox.getWidth() > floatBox.getContainingBlock().width)
              {
                floatX = 0;
              }
            }
          }
          else if (floatBox.isRightFloat(true))
          {

            if((nearestBox == null) ||
            (nearestBox == nextFloatOutsideContext(iter, floatBox)))
            {
              floatX = fullFloatOffsetX - floatBox.getWidth();
            }
            else
            {
              floatX = nearestBox.getBoxOffset().x - floatBox.getWidth();
            }

          }
          // After a break the returned space counts only this float's width, ignoring the earlier
          // floats.
          floatOffsetX =  fullFloatOffsetX  - floatBox.getWidth();
        }
    	}

      // Passing floatBox as the reference box pushes floatY below any earlier float that overlaps
      // the band starting at floatX and spanning the float's width.
      floatY = Math.max(floatY, getClearanceHeight(floatX, floatBox));

      floatBox.getBoxOffset().x = floatX;
      floatBox.getBoxOffset().y = floatY;
			
      // A continuation fragment keeps the x of its previous twin, so all parts of a split float
      // line up horizontally.
      if (floatBox.hasPreviousTwin())
      {
      	assert(floatBox.getViewRoot().isPagedMedia() || floatBox.getColumnBox() != null);
      	BoxView start = (BoxView) floatBox.getPreviousTwin();
      	floatBox.getBoxOffset().x = start.getBoxOffset().x;
      }

      floatBox.setFloatState((short) 0);
      floatBox.invalidateComputedPosition();
      floatBox.decreaseLayoutState((short) 0);
      
      // for each float check if it might be in an UC and if a break should be there

      final UndividableContainerBox uc = floatBox.getUndividableContainer((short) 0);
      if (uc != null)
      {
        final short ucType = uc.getContainerType();
        final PaginationToolkit paginationToolkit = rootView.getViewRoot().getPaginationToolkit();

        BreakAnalysisResult cancelledBreak = null;

        // A break demanded by break properties is taken directly as a break before the float.
        if (paginationToolkit.isBreakRequiredByBreakProperties(floatBox,ucType,(short) 0))
        {
          cancelledBreak = paginationToolkit.getBreakBeforePosition(floatBox,ucType);
        }

        // Overflow only counts when no break is pending, the float's bottom passes the remaining
        // content height, break-inside is not avoided, and the float sits in a laid-out
        // undividable container.
        boolean bottomNotFitting = cancelledBreak == null &&
                     (floatY + floatBox.getHeight()) > 
                     (rootView.getFormatter().getRemainingContentHeight(containerHeight)) &&
                     !paginationToolkit.isBreakInsideAvoidInLayout(floatBox) &&
                     (floatBox.isInsideLayoutedUndividableContainer(ucType));

        // The float is first laid out again with the extra height floatY. A break before it is
        // requested only if it still overflows afterwards.
        if (cancelledBreak == null && bottomNotFitting)
        {
          floatBox.setLayoutStateInSubtree((short) 1);
          floatBox.getViewRoot().getCSSLayouter().layout(floatBox, fullFloatOffsetX, containerHeight + floatY);
          bottomNotFitting =
                  (floatY + floatBox.getHeight()) >
                  (rootView.getFormatter().getRemainingContentHeight(containerHeight)) &&
                  (floatBox.isInsideLayoutedUndividableContainer(ucType));
          if (bottomNotFitting)
          {
            cancelledBreak = paginationToolkit.getBreakBeforePosition(floatBox,ucType);
          }
        }

        if (cancelledBreak != null)
        {
          final BoxViewNode breakBoxView = cancelledBreak.getBreakBox();
          
          // A break whose box is already the outermost box of the container is dropped, since
          // breaking before it gains nothing.
          if (!breakBoxView.isOutMostBox(ucType,true))
          {
            assert(cancelledBreak.isBeforeBreak());
            final MasterBreakOperation operation = new MasterBreakOperation(breakBoxView.getViewRoot());
            operation.setAnalysisResult(cancelledBreak);
            operation.perform();
          }
        }
      }
    }

    return floatOffsetX;
  }

  /**
   * Returns how far below containingBlock's top the lowest earlier float reaches within the
   * horizontal band starting at floatX, or 0 if none overlaps. For example, with the top at 100
   * and an overlapping float bottom at 180 relative to rootView, it returns 80.
   */
  private int getClearanceHeight(final int floatX, final BoxView containingBlock)
  {
    if (!rootView.getViewRoot().hasFloats()) return 0;

    final ViewTreeIterator iter = createFloatIterator(containingBlock, (short) -1, FloatFilterFactory.BOTH_FLOATS_FILTER);
    
    final int containingBlockUpperBorder = containingBlock.getYDistanceTo(rootView);
    int floatHeight = containingBlockUpperBorder;
    // All borders are measured relative to rootView so floats from different parents can be
    // compared.
    final int leftBorder = containingBlock.getXDistanceTo(rootView) + floatX;
    final int rightBorder = leftBorder + containingBlock.getWidth();

    BoxView floatBox = nextFloatOutsideContext(iter, containingBlock);
    while(floatBox != null)
    {
      final int floatBoxLeftBorder  = floatBox.getXDistanceTo(rootView) + floatBox.getBoxOffset().x;
      final int floatBoxRightBorder  = floatBoxLeftBorder + floatBox.getBoxSize().width;
      // Floats that are not laid out are only logged and ignored, since their offsets are not
      // reliable.
      if (floatBox.getLayoutState() >= 1)
      {
  		rootView.getViewRoot().getLog().finer("Float Formatter: Invalid layout state for float: " + floatBox);
      }
      else if((floatBoxLeftBorder < rightBorder) && (floatBoxRightBorder > leftBorder))
      {
        floatHeight = Math.max(floatHeight, floatBox.getYDistanceTo(rootView) + floatBox.getBoxOffset().y +  floatBox.getBoxSize().height);
      }
      floatBox = nextFloatOutsideContext(iter, containingBlock);
    }
    return floatHeight - containingBlockUpperBorder;
  }

  /**
   * Walks every float after rootView and returns the greatest bottom, including its collapsed
   * bottom margin, measured relative to box; 0 if there are none. Floats not yet laid out are laid
   * out first so their height is valid.
   */
  public int getMaxYPos(final BoxView box)
  {
    if (!rootView.getViewRoot().hasFloats()) return 0;

    final ViewTreeIterator iter = createFloatIterator(rootView, (short) 1, FloatFilterFactory.BOTH_FLOATS_FILTER);
     
    int maxYPos = 0;

    FloatedBoxView floatedBox = (FloatedBoxView) nextFloatOutsideContext(iter, rootView);
    while(floatedBox != null)
    {
      if (floatedBox.getLayoutState() >= 1)
      {
        rootView.getViewRoot().getLog().finer("FloatFormatter trying to operate on floated box, which not has been laid out yet: " + floatedBox);
				floatedBox.getViewRoot().getCSSLayouter().layout(floatedBox);
      }
      int yPos = floatedBox.getYOffsetRelativeTo(box, true) + floatedBox.getHeight() + MarginCollapseToolkit.collapseMarginBottomForHeight(rootView,floatedBox);

      if(yPos > maxYPos)
      {
        maxYPos = yPos;
      }
      floatedBox = (FloatedBoxView) nextFloatOutsideContext(iter, rootView);
    }
    return maxYPos;
  }


  /**
   * Picks the earlier float with the greatest boxOffset.y plus height. The strict comparison keeps
   * the first one found on ties and returns null when no float has a positive bottom.
   */
  private BoxView getLowestFloat(final BoxView floatBox)
  {
    if (!rootView.getViewRoot().hasFloats()) return null;

    final ViewTreeIterator iter = createFloatIterator(floatBox, (short) -1, FloatFilterFactory.BOTH_FLOATS_FILTER);
     
    BoxView bestFloat = null;
    int maxYPos = 0;

    BoxView floatedBox =  nextFloatOutsideContext(iter, floatBox);
    while(floatedBox != null)
    {
      if(maxYPos < floatedBox.getBoxOffset().y + floatedBox.getHeight())
      {
        maxYPos = floatedBox.getBoxOffset().y + floatedBox.getHeight();
        bestFloat = floatedBox;
      }
      floatedBox = nextFloatOutsideContext(iter, floatBox);
    }
    return bestFloat;
  }

  /**
   * Returns the left (intrusion) and right (extrusion) widths that earlier floats take from ab
   * over the band yOffset to yOffset+yExtent. For example, with abX 20, a 159 float at x 20 that
   * is 100 wide gives an intrusion of 100.
   */
  public FloatedWidths getWidthConsumedByFloats(final BoxView ab, final BoxView floatContext, final int yOffset, final int yExtent)
  {
    if (!rootView.getViewRoot().hasFloats()) return EMPTY_WIDTHS;

    int intrusionWidth = 0;
    int extrusionWidth = 0;

    // 181 makes the filter accept floats of any horizontal value.
    final ViewTreeIterator iter = createFloatIterator(floatContext, (short) -1, new BackWardFloatFilter(ab, (short) 181));
    
    int baseX;
    final int abY, abX;

    FloatedBoxView floatedBox = (FloatedBoxView) nextFloatOutsideContext(iter, floatContext);
    if (floatedBox != null)
    {
      abY = yOffset + ab.getYOffsetRelativeTo(null, true); 
      abX = ab.getXOffsetRelativeTo(null) + ab.getSurroundingAreaLeft();

      do
      {
      	assert(abY == yOffset + ab.getYOffsetRelativeTo(null, true));

        // Only floats that positionFloat has already placed (state 0) and that are laid out count.
        if (floatedBox.getLayoutState() <= 1 && floatedBox.getFloatState() == 0)
        {
          // we want the absolute box (incl. positioning)
          int floatY = floatedBox.getYOffsetRelativeTo(null, false);
          
          // A float overlaps when its bottom is below the band's top and its top is not below the
          // band's bottom; with yExtent 0 that is the single line at abY.
          if (floatY + floatedBox.getHeight() > abY && floatY <= abY + yExtent)
          {
			assert(abX == ab.getXOffsetRelativeTo(null) + ab.getSurroundingAreaLeft());
			 final int floatX  = floatedBox.getXOffsetRelativeTo(null);
            switch(floatedBox.getHorizontalFloatValue(true))
            {
              case 159:
              {
			 	baseX = floatX + floatedBox.getWidth();
                if(intrusionWidth <  baseX - abX)
                {
                  intrusionWidth = baseX - abX;
                }
                break;
              }
              // Extrusion is measured from the float's left edge to ab's right edge minus its
              // surrounding area.
              case 157:
              {
                final int floatRightMostBorder  = abX + ab.getWidth() - ab.getSurroundingAreaWidth();              		
                baseX = floatRightMostBorder - floatX;
                if(extrusionWidth <  baseX )
                {
                  extrusionWidth = baseX;
                }
                break;
              }
            }
          }
        }
        floatedBox = (FloatedBoxView) nextFloatOutsideContext(iter, floatContext);
      }
	  while(floatedBox != null);
    }

    return new FloatedWidths(intrusionWidth, extrusionWidth);
  }

  /**
   * A zero extent measures the single line at yPos.
   */
  final FloatedWidths getFloatWidths(final BoxView container, final BoxView context, final int yPos)
  {
    return getWidthConsumedByFloats(container, context, yPos, 0);
  }

  /**
   * Returns the greatest depth, below ab's parent top, reached by earlier floats that pass filter
   * and share ab's block formatting context; 0 if none. All offsets are taken relative to the
   * common block formatter box.
   */
  private int getFloatMarginHeight(final BoxView ab, final boolean logicalView, final ViewFilter filter)
  {
    if (!ab.getViewRoot().hasFloats()) return 0;

    int floatHeight = 0;

    final ViewTreeIterator iter = createFloatIterator(ab, (short) -1, filter);
     
    FloatedBoxView fb = (FloatedBoxView) nextFloatOutsideContext(iter, ab);

    final BoxView ownFormatter = ab.getBlockFormattingContext();
    
    while(fb != null)
    {
      if(ownFormatter == fb.getBlockFormattingContext())
      {
		final BoxView commonBox = ab.getCommonBlockFormatterBox(fb);
		final int floatHeightRelativeToC = fb.getYOffsetRelativeTo(commonBox, logicalView) + fb.getMarginBoxHeight();

        // only consider floats that overlap with this view
		if (ab.getLayoutState()==0 || ab.getYOffsetRelativeTo(commonBox, logicalView) <= floatHeightRelativeToC + 1)
        {
          // The +1 above lets a float that ends just above ab still count; an ab not yet laid out
          // (state 0) counts every matching float.
          floatHeight = Math.max(floatHeight, floatHeightRelativeToC - ((BoxView)ab.getParent()).getYOffsetRelativeTo(commonBox, logicalView));
        }
      }      

      fb = (FloatedBoxView) nextFloatOutsideContext(iter, ab);
    }

    return floatHeight;
  }

	final int getBothFloatsHeight(final BoxView parent, final boolean outer)
	{
		return getFloatMarginHeight(parent, outer, FloatFilterFactory.BOTH_FLOATS_FILTER);
	}

	private final int getLeftFloatsHeight(final BoxView parent, final boolean outer)
	{
		return getFloatMarginHeight(parent, outer, FloatFilterFactory.LEFT_FLOATS_FILTER);
	}

	private final int getRightFloatsHeight(final BoxView parent, final boolean outer)
	{
		return getFloatMarginHeight(parent, outer, FloatFilterFactory.RIGHT_FLOATS_FILTER);
	}

	/**
	 * Unknown float values give 0, so clearing with them never moves a box.
	 */
	final int getFloatsHeight(final BoxView parent, final short hFloatType)
  {
    switch(hFloatType)
    {
      case 157:
      {
        return getRightFloatsHeight(parent, false);
      }
      case 159:
      {
        return getLeftFloatsHeight(parent, false);
      }
      case 181:
      {
        return getBothFloatsHeight(parent, false);
      }
    }

    return 0;
  }



  public boolean isPreLayoutSplit()
  {
    return preLayoutSplit;
  }


  /**
   * Absolute and non-inline boxes report false. For inline content, any line box narrower than the
   * formatter's full width already proves float influence.
   */
  public boolean isInfluencedByFloat(final BoxView ab, final int availableWidth, final int  yPos)
  {
    if(ab.isAbsolutePositioned())
    {
      return false; // cancel out early
    }
    if(ab.isContentInline()) // check extrusion
    {
      final InlineFormatter fmt = (InlineFormatter)ab.getFormatter();

      for (LineBox currLine = ab.getInlineData().getFirstLineBox(); currLine != null;	currLine = currLine.getNextLineBox())
      {
        if(currLine.getWidth() < fmt.getFullWidth())
        {
          return true;
        }
      }

      final BoxView floatContext = ab.getContainingBlockBox();

      // The view root as containing block is not measured; the check spans ab's whole margin box
      // height from yPos.
      if(floatContext.isBoxView() && !floatContext.isViewRoot())
      {
        final FloatedWidths floatedWidths = getWidthConsumedByFloats(floatContext, ab, yPos, ab.getMarginBoxHeight());
  
        return floatedWidths.getLeftWidth() + floatedWidths.getRightWidth() > 0;
      }
    }

    return false;
  }

  /**
   * After this, a later initFloatEntries call with null entries registers a new listener.
   */
  public void unregister()
	{
    if (cacheListener != null)
		{
    	rootView.getViewRoot().getFloatCache().removeListener(cacheListener);
    	cacheListener = null;
		}
	}

  /**
   * Clearing floatEntries on every cache change forces the next iterator request to rebuild the
   * slice.
   */
  final class FloatCacheListener implements FloatCache.InvalidationListener
	{
    public void cacheChanged()
    {
      floatEntries = null;
    }
  }

  /**
   * Adapts a ListIterator to walk backward through the Iterator interface; remove deletes the
   * element last returned by previous().
   */
  static final class InverseIterator implements Iterator
  {
    final ListIterator listIterator;

    InverseIterator(final ListIterator ls)
    {
      listIterator = ls;
    }

    public boolean hasNext()
    {
      return listIterator.hasPrevious();
    }

    public Object next()
    {
      return listIterator.previous();
    }

    public void remove()
    {
      listIterator.remove();
    }

  }

  /**
   * Immutable pair of left and right consumed widths.
   */
  public final static class FloatedWidths
  {
    private final int leftWidth;
    private final int rightWidth;

    public FloatedWidths(final int left, final int right)
    {
		leftWidth = left;
		rightWidth = right;
    }

    public int getLeftWidth()
    {
      return leftWidth;
    }

    public int getRightWidth()
    {
      return rightWidth;
    }
  }

  /**
   * For backward float scans, a candidate returns 0 when it is a type-1 float with a matching
   * horizontal value (181 matches any) and the same float ancestor as target. It must also not be
   * an ancestor of target, share target's column box and have a common block formatter box. Every
   * other candidate returns 1, and one outside floatAncestor returns 2.
   */
  static final class BackWardFloatFilter implements ViewFilter
  {
    private final BoxView target;
    private final FloatedBoxView floatAncestor;
    private final short floatValue;

    BackWardFloatFilter(final BoxView pTarget, short floatVal)
    {
      target = pTarget;
      floatValue = floatVal;
		// The ancestor is target itself when target is a type-1 float, otherwise its nearest
		// type-1 float ancestor, possibly null.
		floatAncestor = (target.getFloatType(true) == 1) ?
			(FloatedBoxView)target :
			target.getFloatAncestor((short) 1);
    }

    public short accept(final BoxViewNode candidate)
    {
      if (floatAncestor != null && !candidate.isDescendantOf(floatAncestor)) return (short) 2;
        // The negation applies to the whole condition, so matching candidates yield 0, not 1.
        return !(
        (candidate.getFloatType(true) == 1) &&
        (floatValue == 181 || ((FloatedBoxView)candidate).getHorizontalFloatValue(true) == floatValue) &&
 	    ((BoxView)candidate).getFloatAncestor((short) 1) == floatAncestor &&
        !target.isDescendantOf(candidate)  &&
        target.getColumnBox() == candidate.getColumnBox() &&
        target.getCommonBlockFormatterBox(candidate) != null)  ? (short) 1 : (short) 0;
    }
  }
  
  public String toString()
  {
  	return "FloatFormatter ["+rootView+"]";
  }
}
