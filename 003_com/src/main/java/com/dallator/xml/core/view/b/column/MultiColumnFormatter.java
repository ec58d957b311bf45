/*
 * Lays out the ColumnBox children of a multi-column host as alternating runs: consecutive
 * non-spanning boxes sit side by side as columns, and spanning boxes stack across the full width.
 * setOffset drives a pass. It resets split state, derives the gap and column count, then hands
 * each run to layoutColumn or layoutSpanned, rebalancing a column run through layoutSpannerRun and
 * ColumnBalancer once a spanner ends it. When the host runs out of boxes, findNextColumnBox pulls
 * in the first box of the host's next twin, and insertBreak asks the FragmentBreaker to split when
 * content does not fit. The derived column width and count are kept in the host's ColumnStyle,
 * which layoutColumns, updatePositions and getClip read after layout.
 */
package com.dallator.xml.core.view.b.column;

import com.dallator.css.CssKeyword;
import com.dallator.util.ClassNames;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.BoxType;
import com.dallator.xml.core.view.layout.FlowBox;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.page.FlowType;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.SplitType;
import com.dallator.xml.core.view.adoption.BreakRequest;
import com.dallator.xml.core.view.adoption.FragmentBreaker;
import com.dallator.xml.core.view.pagefloat.PageFloatArea;
import com.dallator.xml.core.view.pagefloat.PageFloatPlacer;
import com.dallator.xml.core.view.table2.TableCell2;

import java.util.ArrayList;
import java.util.List;

/**
 * This <code>FlowBox</code> lays out multi-column text.
 */
public final class MultiColumnFormatter extends FlowBox {

  public static final int MIN_COLUMNS = 1;
  /**
   * Upper bound that computeColumnCount applies to the derived column count.
   */
  public static final int MAX_COLUMNS = 1000;

  /**
   * The gap between two neighbouring columns.
   */
  private float columnGap = 0.0f;
  private boolean  balanced   = false;
  private boolean  overflowing = false;
  private boolean enabled = true;

  /**
   * Constructor for the multi-column layout.
   *
   * @param host the non-<code>null</code> associated layout box
   */
  public MultiColumnFormatter(LayoutBox host) {
    super(host);
  }

  /**
   * Computes the positions of the rules between the columns.
   */
  public void layoutColumns() {
    LayoutBox   view        = getHost();
    ColumnStyle columnStyle = view.getMultiColumnData();

    // Rules are only computed when the host has children and the style asks for a visible rule;
    // otherwise the stored rule list is cleared to null.
    if (view.hasChildren() && columnStyle.hasVisibleRule()) {
      // The stored column width (read through the style's getColumnGap) and the gap field are
      // unscaled, so both are multiplied by the layout scale; step is the distance from one rule
      // to the next.
      float scale = view.getLayoutContext().getScale();
      float width = columnStyle.getColumnGap() * scale;
      float gap = columnGap * scale;
      float step = width + gap;

      // where centres a rule of the style's rule value inside the gap. Example: width 100, gap 20
      // and rule 2 give where 9 and step 120, so left-to-right rules start at contentX + 109, then
      // contentX + 229.
      float where           = (gap - columnStyle.getRule().value) / 2f;
      boolean directionLTR = view.isDirectionLtr();
      float delta           = 0f;

      // The first rule sits after the first column: counted from the left content edge for
      // left-to-right text, and back from the right content edge for right-to-left text, where
      // createColumnBoxes then steps leftward.
      if (directionLTR)
	delta = view.getContentX() + width + where;
      else
	delta = view.getContentX() + view.getContentWidth() - width - gap + where;

      FloatRect paddingRect  = view.getPaddingRectangle();
      // The padding rectangle inset by the paddings gives the vertical band the rules span: its y
      // is where the first row of rules starts, and its height is where the last row ends.
      FloatRect borderInset = paddingRect.inset(view.getPaddingTop(), view.getPaddingBottom(), view.getPaddingLeft(), view.getPaddingRight(), paddingRect);
      
      ArrayList<ColumnRule> ruleList = createColumnBoxes(delta, borderInset.y, step, borderInset.height, directionLTR);

      columnStyle.setColumnSpans(ruleList);
    } else {
      columnStyle.setColumnSpans((ArrayList<ColumnRule>)null);
    }
  }

  
  /**
   * Walks the host's children once and adds one ColumnRule for each gap between two neighbouring
   * non-spanning boxes of the same run. A run's rules share a y, either the band top or just below
   * the preceding spanner, and their shift is filled in when the run ends: at the next spanner, or
   * at fullHeight for the last run. Example: three non-spanning boxes, column count 3, no spanner.
   * The first two boxes each add a rule, at xPos and xPos + plusX. The third has no next box and
   * adds none, and both rules get shift fullHeight. The host must have at least one child.
   */
  private ArrayList<ColumnRule> createColumnBoxes(float xPos, float yPos, float plusX, float fullHeight, boolean directionLTR) {
    LayoutBox host = getHost();
    ArrayList<ColumnRule> columnBoxes = new ArrayList<ColumnRule>();
    float ruleX = xPos;
    float ruleY = yPos;
    int currentPlace = 0;
    int childCount = host.getChildCount();
    
    ColumnBox currentBox = (ColumnBox)host.getFirstChild();
    ColumnBox nextBox = currentBox.getNextSibling2();
    
    ColumnRule newColumnBox = null;
    int columnCounter = 0;
    int currentColumns = host.getMultiColumnData().getColumnCount();
    
    // afterSpanner records whether the last visited box was a spanner, and createdSpanBox whether
    // the current run has rules still waiting for their shift.
    boolean afterSpanner = false;
    boolean createdSpanBox = false;
    
    for (int boxCount = 0; boxCount < childCount; boxCount++) {
      if (currentBox == null) {
	break;
      }
      
      if (currentBox.isSpanning()) {
	if (createdSpanBox) {
	  createdSpanBox = false;
	  // the rules of the previous row end at the top of this spanner
	  float newShift = currentBox.getVerticalOffset() - (ruleY - yPos);
	  // Only the rules from currentPlace onward, where this run's first rule went, belong to the
	  // run. Because ruleY - yPos is the run's start within the band, the shift is the run's
	  // length: a run starting at 0 with a spanner at 250 gets 250.
	  for (int addedRules = currentPlace; addedRules < columnBoxes.size(); addedRules++) {
	    ColumnRule rule = columnBoxes.get(addedRules);
	    rule.setShift(newShift);
	  }
	}
	// the next row of rules starts below the spanner
	ruleY = yPos + currentBox.getVerticalOffset() + currentBox.getOuterHeight();
	// Clearing newColumnBox makes the next column box restart ruleX at xPos and record a new
	// currentPlace.
	newColumnBox = null;
	columnCounter = 0;
	afterSpanner = true;
      } else {	
	columnCounter++;
	// k is true for the last child when it fills fewer columns than the column count; it updates
	// ruleX but adds no rule, since no column follows to be separated.
	boolean k = (nextBox == null) && (columnCounter < currentColumns);
	// Apart from that case, a rule is added only when the next box is a non-spanning box of the
	// same run.
	if (((nextBox != null) && !nextBox.isSpanning()) || k) {
	  if (newColumnBox == null) {
	    currentPlace = columnBoxes.size();
	    // start with the top left corner
	    ruleX = xPos;
	  } else if (directionLTR) {
	    ruleX += plusX;
	  } else {
	    ruleX -= plusX;
	  }
	  if (!k) {
	    newColumnBox = new ColumnRule();
	    newColumnBox.setX(ruleX);
	    newColumnBox.setY(ruleY);
	    columnBoxes.add(newColumnBox);
	    createdSpanBox = true;
	  }
	}
	afterSpanner = false;
      }
      currentBox = nextBox;
      if (currentBox != null) {
	nextBox = currentBox.getNextSibling2();
      }
    }
    
    // A final spanner has already closed its run's rules; otherwise the last run's rules are still
    // open.
    if (!afterSpanner && createdSpanBox) {
      // the rules of the last row reach down to the bottom of the content
      float newShift = fullHeight - (ruleY - yPos);
      for (int addedRules = currentPlace; addedRules < columnBoxes.size(); addedRules++) {
	ColumnRule rule = columnBoxes.get(addedRules);
	rule.setShift(newShift);
      }
    }
      
    return columnBoxes;
  }

  
  /**
   * Runs one layout pass over the host's ColumnBox children, starting from the host's offset.
   * Split state is reset first, so that layoutColumn, layoutSpanned and checkBreakBefore start
   * from SPLIT_NONE. The gap and column count are derived before any run, because both feed the
   * column positions. layoutPosition is the y where the next run begins, and it grows by each
   * run's extent; the loop ends when no next box is found or a child has moved to another parent
   * or flow.
   */
  @Override
  public void setOffset(float offset) {
    LayoutBox host = getHost();
    host.setHasBeenSplit(false);
    setSplittable(true);
    setFinished(false);
    setSplitMode(SplitType.SPLIT_NONE);

    // With no children there is nothing to lay out, so the scroll offset is zeroed and the reset
    // split state stands.
    if (!host.hasChildren()) {
      host.setScrollOffsetY(0f);
      return;
    }

    float width = host.getComputedWidth();

    // When noSplit holds, no request may insert breaks; runs then keep laying out their boxes in
    // place, including columns beyond the column count.
    boolean    noSplit         = host.getRegionContainer().isContinuous() || getFragmentBreaker().hasBreakAfter(host);

    // columnGap must be set before computeColumnCount, which reads it in the count formula.
    columnGap = host.getGapBefore(width);
    computeColumnCount(width);

    float      layoutPosition            = 0f;
    ColumnBox box = (ColumnBox)host.getFirstChild();

    while (box != null) {
      // A child no longer parented by the host has been moved by a split, so the pass stops with
      // SPLIT_INSIDE; a host without container flow stops with SPLIT_BEFORE.
      if (box.getParent() != host) {
	setSplitMode(SplitType.SPLIT_INSIDE);
	break;
      }
      if (!host.hasContainerFlow()) {
	setSplitMode(SplitType.SPLIT_BEFORE);
	break;
      }

      // Spanning state is refreshed before each use, since it decides which of the two run methods
      // receives the box.
      box.updateSpanning();
      if (box.isSpanning()) {
	ColumnBox previousBox = box.getPreviousSibling();
	// a run of columns before this spanner is laid out again, as it now ends at the spanner
	if (null != previousBox && !previousBox.isSpanning()) {

	  // The run is laid out again from the start box returned by getLastSpanning, at its recorded
	  // offset and with its current height as the limit; the resulting height moves layoutPosition
	  // to just below the run.
	  ColumnBox lastColumnBox = previousBox.getLastSpanning();
	  float oldLayoutPosition = lastColumnBox.getVerticalOffset();
	  float newOldHeight = lastColumnBox.getBoxHeight();
	  
	  float heightWithoutSpanners = layoutSpannerRun(lastColumnBox, oldLayoutPosition, width, offset, newOldHeight, noSplit);
	  
	  layoutPosition = oldLayoutPosition + heightWithoutSpanners;
	  
	  // the height of the run changed, so the spanner has to be laid out again
	  if (FloatTolerance.isNotEqual(newOldHeight, heightWithoutSpanners)) {
	    // Invalidating the box after the spanner as well makes the content that follows it get
	    // positioned again.
	    box.invalidateLayoutSelf();
	    if (box.getNextSibling() != null) {
	      box.getNextSibling().invalidateLayoutSelf();
	    }
	  }
	  
	  // The pass resumes at the box after the run's last non-spanning box; with no such box the
	  // pass ends.
	  box = lastColumnBox.getLastNonSpanning().getNextSibling2();
	  if (null == box)
	    break;
	}
	// Spanner runs get the plain remaining space up to the next fragment boundary, while column
	// runs get that space clamped to the host's height.
	ColumnRequest request = new ColumnRequest(box, layoutPosition, width, remainingSpace(layoutPosition, offset));
	request.canSplit = !noSplit;
	request.flush = true;
	box = layoutSpanned(request, offset);
	// request.extent holds the run's height after the call, so adding it places the next run
	// directly below.
	layoutPosition += request.extent;
	continue;
      }
      ColumnRequest request = new ColumnRequest(box, layoutPosition, width, clampedRemaining(layoutPosition, offset));
      request.canSplit = !noSplit;
      request.flush = true;
      box = layoutColumn(request, offset);
      layoutPosition += request.extent;
      // Once the host's boxes are used up, content is pulled from the next twin.
      if (box == null && host.hasNextTwin()) {
        // With the flag false, only a spanning first box of the twin is accepted, and only while
        // the clamped space is above zero; otherwise null ends the loop.
        box = findNextColumnBox(clampedRemaining(layoutPosition, offset), false);
      }
    }

    // The host's extent is the last child's offset plus maxColumnHeight from that child.
    ColumnBox lastSpanBox = (ColumnBox)host.getLastChild();
    float maxExtent = 0;
    if (lastSpanBox != null) {
      maxExtent = lastSpanBox.getVerticalOffset() + maxColumnHeight(lastSpanBox); 
    }

    host.setScrollOffsetY(maxExtent);

    if (lastSpanBox != null) {
      // A trailing spanner takes the host's computed height below its offset.
      if (lastSpanBox.isSpanning()) {
        lastSpanBox.setBoxHeight(host.getComputedHeight() - lastSpanBox.getVerticalOffset() );
      } else {
        ColumnBox startBox = lastSpanBox.getLastSpanning();
        CssKeyword fillMode = host.getMultiColumnData().getColumnFill();
        
        // balance the last run of columns
        if (fillMode != CssKeyword.AUTO) {
          // The break loop below counts startBox as 1 and breaks before the first box whose count
          // would exceed deltaColumns. Example: deltaColumns 3 breaks before the fourth box.
          int deltaColumns = Math.max(getColumnCount(), countBoxes(startBox));
          float oldStartPosition = startBox.getVerticalOffset();
          maxExtent = layoutSpannerRun(startBox, oldStartPosition, width, offset, host.getComputedHeight() - oldStartPosition, noSplit);

          // check whether this run of columns has to be broken
          BreakRequest lastBreak = getFragmentBreaker().computeFloatBreak(host, ((ColumnBox)host.getLastChild()).getLastSpanning(), offset);
          
          // A float break found for the run's last box is redirected to the SECOND_NEXT container.
          // When trySplit accepts it, the host's extent ends at the run's start, and the pass
          // returns before the final height assignment and the rule update.
          if (lastBreak != null) {
            lastBreak = lastBreak.withContainer(FlowType.SECOND_NEXT);
          }
          if (trySplit(startBox, lastBreak)) {
            host.setScrollOffsetY(startBox.getVerticalOffset());
            return;
          }
          
          if (!noSplit) {
            
            ColumnBox box2 = startBox.getNextSibling2();
            int k = 1;
            // break before the first column beyond the column count
            while (box2 != null) {
              if (k >= deltaColumns) {
                insertBreak(box2);
                break;
              } else {
                k++;
              }
              box2 = box2.getNextSibling2();
            }
          }
          // After balancing, the extent is the run's start plus the height returned by
          // layoutSpannerRun.
          host.setScrollOffsetY(startBox.getVerticalOffset() + maxExtent);
        }
        
        // the last run of columns gets the remaining height
        setChainOffset(startBox, host.getComputedHeight() - lastSpanBox.getVerticalOffset(), false);
      }
    }

    // update column rule height
    host.getMultiColumnData().setRuleWidth(maxExtent);
  }

  
  /**
   * Returns the largest outer height among startBox and the boxes reached from it through
   * getPreviousNonSpanning, or 0 when startBox is null.
   */
  private float maxColumnHeight(ColumnBox startBox) {
    float height = 0f;
    ColumnBox box = startBox;
    while (box != null) {
      height = Math.max(height, box.getOuterHeight());
      box = box.getPreviousNonSpanning();
    }
    return height;
  }


  /**
   * Lays out a run of non-spanning column boxes side by side.
   *
   * @param request the run to lay out; its extent receives the height of the tallest column
   * @param offset  the offset of the host box
   * @return the spanning box that follows the run, or <code>null</code>
   */
  ColumnBox layoutColumn(ColumnRequest request, float offset) {
    LayoutBox      host        = getHost();
    ColumnBox box = request.box;
    ColumnBox startBox  = box;

    // Every box of the run first receives the request limit as its height; boxes whose height
    // changes are invalidated so they lay out again with it.
    setChainOffset(box, request.limit, true);
    registerBox(box);

    if (box.isSpanning())
      throw new IllegalStateException("Tried to layout a multi-column line but found a spanner box.");

    ColumnStyle columnStyle = host.getMultiColumnData();
    float columnWidth    = columnStyle.getColumnGap();
    int      columnCount  = columnStyle.getColumnCount();
    // toNext is the horizontal step between neighbouring columns. Example: width 100 and gap 20
    // place left-to-right columns at 0, 120 and 240; right-to-left with request width 340 they
    // start at 240, then 120 and 0.
    float toNext = columnWidth + columnGap;

    boolean   directionLTR       = host.isDirectionLtr();
    
    // bailout is measured from the run's start to the next fragment boundary, without the height
    // clamp, and is only consulted when the request may split.
    float bailout = remainingSpace(request.start, offset);
    
    float delta    = directionLTR ? 0f : request.width - columnWidth;
    int      columnPos    = 0;

    while (box != null) {

      if (box.getParent() != host) {
	setSplitMode(SplitType.SPLIT_INSIDE);
	return null;
      }
      if (!host.hasContainerFlow()) {
	setSplitMode(SplitType.SPLIT_BEFORE);
	return null;
      }

      // Plain boxes are detached without layout. Any other box is first checked for spanning, and
      // a spanner ends the run and is returned to the caller.
      if (!box.isPlain()) {
	box.updateSpanning();
	if (box.isSpanning())
	  return box;

	// A box beyond the column count overflows the run. With canSplit, a break is inserted before
	// it and the run stops; with flush and no split, it is laid out at the next column position
	// anyway; with neither, the run stops without a break. Example: count 3, canSplit false and
	// flush true lay out a fourth box at delta 3 * toNext.
	if (columnPos >= columnCount) {
	  boolean kill = !request.flush;
	  if (request.canSplit && box != null) {
	    insertBreak(box);
	    kill = true;
	  }

	  if (kill)
	    return null;
	}

	layoutBox(box, delta, request.start, columnWidth);

	// Only boxes that produced content take a column slot; the run's extent is the tallest content
	// height seen.
	if (box.hasContentChild()) {
	  if (box.getParent() != host) {
	    setSplitMode(SplitType.SPLIT_INSIDE);
	    return null;
	  }

	  if (directionLTR)
	    delta += toNext;
	  else
	    delta -= toNext;

	  request.extent = Math.max(box.getContentHeight(), request.extent);

	  columnPos++;
	  box = box.getNextSibling2();

	  // The break is only inserted when the run has a preceding sibling, and layout continues
	  // unless that break moved the start box out of the host or removed the container flow.
	  if (request.canSplit && request.extent > bailout) {
	    // the columns do not fit: break before the run
	    if (startBox.getPreviousSibling() != null) {
	      insertBreak(startBox);
	      if (startBox.getParent() != host || !host.hasContainerFlow())
		return null;
	    }
	  }

	} else { // empty box: remove it
	  // An empty box is unlinked; if it was the run's start, startBox moves to its successor so
	  // later breaks still target the first remaining box.
	  boolean first = box == startBox;
	  box = unlinkBox(box);
	  if (first)
	    startBox = box;
	}

	if (!getSplittable())
	  return null;
      } else {
	// Plain boxes are detached the same way, moving startBox on when the first one goes.
	ColumnBox temp = box.getNextSibling2();
	boolean   s    = box == startBox;
	box.detachFromParent();
	box = temp;
	if (s)
	  startBox = box;
      }
      
      if (box == null && columnPos < columnCount) {
        // continue with the first box of the next twin
        boolean allAuto = FloatTolerance.isNotLessThan(request.width, columnWidth + ( columnPos * toNext ));
	// allAuto holds when the columns placed so far plus one more still fit in the request width,
	// and it is passed as the flag that lets a non-spanning twin box continue this run. Example:
	// width 340, column width 100, gap 20, two columns placed: 100 + 240 = 340, so it holds.
	ColumnBox newBox = findNextColumnBox(0, allAuto);
	if (newBox != null) {
	  // the new box gets the height of the run
	  newBox.setBoxHeight(request.limit);
	}
	box = newBox;
      }
    }

    return null;
  }


  /**
   * Lays out a run of spanning boxes one below the other.
   *
   * @param request the run to lay out; its extent receives the height of the spanners
   * @param offset  the offset of the host box
   * @return the non-spanning box that follows the run, or <code>null</code>
   */
  private ColumnBox layoutSpanned(ColumnRequest request, float offset) {
    float      start = request.start;
    ColumnBox box      = request.box;

    if (!box.isSpanning()) {
      throw new IllegalStateException("Tried to layout a multi-column spanner box but found a non-spanner box.");
    }

    // tempBox holds the box each iteration started with. The loop continues while every iteration
    // advances box; reaching the throw means an iteration left box where it began.
    ColumnBox tempBox = null;

    while (tempBox != box) {

      // Out of boxes: the first box of the next twin is pulled in. It may be non-spanning, and
      // such a box is handed back to the caller.
      if (box == null) {
	box = findNextColumnBox(remainingSpace(start, offset), true);
	if (box == null) {
	  return null;
	}
      }
      tempBox = box;

      // Plain boxes are dropped and skipped.
      if (box.isPlain()) {
	ColumnBox nextSibling = box.getNextSibling2();
	box.detachFromParent();
	box = nextSibling;
	continue;
      }

      box.updateSpanning();

      // A non-spanning box ends the spanner run and is returned, so the caller starts a column run
      // with it.
      if (!box.isSpanning())
	return box;

      if (box.getParent() != getHost()) {
	setSplitMode(SplitType.SPLIT_INSIDE);
	return null;
      }
      if (!getHost().hasContainerFlow()) {
	setSplitMode(SplitType.SPLIT_BEFORE);
	return null;
      }

      // a spanner takes the full width of the host
      box.setBoxHeight(request.limit);
      // The spanner is laid out at x 0 across the whole request width, with the limit as its box
      // height; its resulting outer height replaces that limit afterwards.
      layoutBox(box, 0f, start, request.width);
      
      float expectedHeight = box.getOuterHeight();
      
      // checkBreakBefore also records a split mode. The run is abandoned only when a break was
      // found and the spanner has either left the host, or is the last box and has a previous
      // twin.
      if (checkBreakBefore(getHost(), box, offset) && (box.getParent() != getHost() || box.getNextSibling2() == null && box.getPrevTwin() != null)) {
	return null;
      }

      // A spanner with no content is unlinked, and the loop carries on with its successor.
      if (box != null && !box.hasContentChild()) {
        box = unlinkBox(box);
        continue;
      }

      box.setBoxHeight(expectedHeight);
      // start tracks the y below the spanners laid out so far, so the remaining space is measured
      // from there.
      start += expectedHeight; 
      request.extent += expectedHeight;
      // The first page float of the spanner is placed at its content height less its top inset.
      PageFloatArea area = box.getPageFloatArea();
      if (area != null) {
        PageFloatPlacer areaPlacer = (PageFloatPlacer)area.getLayoutNode();
        areaPlacer.setFirstFloatPosition(box.getContentHeight() - box.getTopInset());
      }
      box = box.getNextSibling2();
      
      float left = remainingSpace(start, offset);
      // Once no space is left, the same rule as in layoutColumn applies: break before the next box
      // when splitting is allowed, stop if flush is off, and otherwise go on.
      if (FloatTolerance.isNotGreaterThan(left, 0)) {
	boolean kill = !request.flush;
	if (request.canSplit && box != null) {
	  insertBreak(box);
	  kill = true;
	}

	if (kill)
	  return null;
      }

      // A SPLIT_INSIDE left by checkBreakBefore ends the run. With canSplit, the following box is
      // broken off and null is returned; otherwise that box is returned to the caller.
      if (getSplitMode() == SplitType.SPLIT_INSIDE) {
	if (null != box && request.canSplit) {
	  insertBreak(box);
	  box = null;
	}

	return box;
      }
    }

    throw new IllegalStateException("Possible infinite loop in multi-column layout. Scram activated.");
  }


  /**
   * The host's offset plus its accumulated length from FragmentBreaker is passed to
   * distanceToNext, and the position within the host is subtracted from the result.
   */
  float remainingSpace(float layoutPosition, float offset) {
    float length = offset + FragmentBreaker.accumulateLength(getHost(), null, false);
    
    return distanceToNext(length) - layoutPosition;
  }


  /**
   * Works like remainingSpace, but the distance is first capped by clampToHeight. Example:
   * distance 500, fixed height 300 and position 120 give 180.
   */
  float clampedRemaining(float layoutPosition, float offset) {
    float defaultValue = offset + FragmentBreaker.accumulateLength(getHost(), null, false);
    // get the full height, not the remaining space
    defaultValue = distanceToNext(defaultValue);
    
    float maxHeight = clampToHeight(defaultValue);
    return maxHeight - layoutPosition;
  }


  /**
   * Footnotes are laid out only for spanning boxes and boxes that report isLast.
   */
  private void registerBox(ColumnBox box) {
    if (box != null && (box.isSpanning() || box.isLast())) {
      getFootnoteLayout().layoutFootnote(box);
    }
  }


  /**
   * Returns the box after the removed one, so callers can continue their walk.
   */
  private ColumnBox unlinkBox(ColumnBox box) {
    ColumnBox newBox = box.getNextSibling2();
    box.detachFromParent();

    return newBox;
  }


  /**
   * Derives this formatter's split mode from the split mode of the box's next sibling.
   * SPLIT_BEFORE stays SPLIT_BEFORE if the box is still a child of strange or strange's chain is
   * not contained; otherwise it becomes SPLIT_INSIDE, as SPLIT_INSIDE and SPLIT_AFTER do. Any
   * other mode, or no sibling, gives SPLIT_NONE. Returns true for either split mode, or when a
   * float break for the box exists and trySplit accepts it.
   */
  private boolean checkBreakBefore(LayoutBox strange, ColumnBox box, float offset) {
    LayoutBox nextParent = box.getNextSibling();

    SplitType nextBreak = nextParent != null ? nextParent.getLayoutNode().getSplitMode() : SplitType.SPLIT_NONE;
    switch (nextBreak) {
	case SPLIT_BEFORE:
	  if (box.getParent() == strange) {
	    setSplitMode(SplitType.SPLIT_BEFORE);
	    break;
	  }
	  if (!getLayoutEngine().isChainContained(strange)) {
	    setSplitMode(SplitType.SPLIT_BEFORE);
	    break;
	  }
	  // fall through
	case SPLIT_INSIDE:
	case SPLIT_AFTER:
	  setSplitMode(SplitType.SPLIT_INSIDE);
	  break;
	default:
	  setSplitMode(SplitType.SPLIT_NONE);
    }

    if (getSplitMode() == SplitType.SPLIT_BEFORE || getSplitMode() == SplitType.SPLIT_INSIDE)
      return true;

    BreakRequest lastBreak = getFragmentBreaker().computeFloatBreak(strange, box, offset);
    if (null != lastBreak && trySplit(box, lastBreak))
      return true;

    return false;
  }


  /**
   * Invalidates box and each following box up to, but not including, the next spanner. box itself
   * is invalidated even when spanning, and null does nothing.
   */
  public void clearChain(ColumnBox box) {
    if (box == null) {
      return;
    }
    do {
      box.invalidateLayoutRecursive();
      box = box.getNextSibling2();
    } while (box != null && !box.isSpanning());
  }


  /**
   * box must be non-null, since it is added and dereferenced before any check; the list follows
   * getNextNonSpanning to its end.
   */
  public List<ColumnBox> collectChain(ColumnBox box) {
    ArrayList<ColumnBox> boxes = new ArrayList<ColumnBox>();
    do {
      boxes.add(box);
      box = box.getNextNonSpanning();
    } while (box != null);

    return boxes;
  }


  /**
   * Counts box and the boxes reached through getNextNonSpanning; null gives 0.
   */
  int countBoxes(ColumnBox box) {
    int count = 0;

    while (box != null) {
      count++;
      box = box.getNextNonSpanning();
    }

    return count;
  }


  /**
   * Gives startBox and each following sibling up to the next spanner the same box height; startBox
   * is set even if it spans. With checkUniformity, boxes whose height differs by exact comparison,
   * with no tolerance, are invalidated first.
   */
  public void setChainOffset(ColumnBox startBox, float boxHeight, boolean checkUniformity) {
    if (startBox == null) {
      return;
    }

    do {
      if (checkUniformity) {
        if (startBox.getBoxHeight() != boxHeight) {
          startBox.invalidateLayoutRecursive();
        }
      }
      startBox.setBoxHeight(boxHeight);
      startBox = startBox.getNextSibling2();
    } while (startBox != null && !startBox.isSpanning());
  }
    
  
  /**
   * Places a box at (delta, y) and lays it out with the column width when it has no valid layout.
   * A move reported by setOffsets forces a relayout of the box's whole subtree. The column width
   * goes to setExtraWidth, and for a relayout also to setExtraHeight2.
   */
  private void layoutBox(ColumnBox box, float delta, float y, float columnWidth) {
    
    // a moved box has to be laid out again
    if (box.setOffsets(delta, y)) {
      box.invalidateLayoutRecursive();
    }

    box.setExtraWidth(columnWidth);

    if (!box.isLayouted()) {
      box.setExtraHeight2(columnWidth);
      getLayoutEngine().layoutBox(box, columnWidth, 0f);
    }
    
    // share the same restriction as the outer context
    LayoutBox nextSibling = box.getFirstChildBox();
    // Column content that cannot split makes this formatter unsplittable too, which ends
    // layoutColumn.
    if ((null != nextSibling) && !(nextSibling.getLayoutNode().getSplittable()) && (box.getParent() == getHost()) && !getHost().hasContainerFlow()) {
      setSplittable(false);
    }
  }


  /**
   * Asks the FragmentBreaker for a break before box toward the SECOND_NEXT container and applies
   * it at once.
   */
  private void insertBreak(ColumnBox box) {
    BreakRequest br = getFragmentBreaker().breakAt(box, FlowType.SECOND_NEXT);
    getFragmentBreaker().split(br);
  }


  /**
   * Returns the first box of the next twin of the host box, into which the content may move on.
   *
   * @param space    the space left for a spanning box
   * @param spanning whether a non-spanning first box may be returned
   * @return the first box of the next twin, or <code>null</code> if the content may not move on
   */
  private ColumnBox findNextColumnBox(float space, boolean spanning) {
    ColumnBox box      = null;
    LayoutBox host     = getHost();

    if (host.getNextTwin() != null) {
      box = (ColumnBox)host.getNextTwin().getFirstChild();

      if (box != null) {
        // A spanning first box needs positive space; a non-spanning one needs the spanning flag.
        if (box.isSpanning()) {
          if (FloatTolerance.isNotGreaterThan(space, 0.0f)) {
            return null;
          }
        } else if (!spanning) {
          return null;
        }

        // look for locked breaks at the end of the last child
        if (host.hasChildren() && host.getLastChild().hasChildren()) {
          // The walk descends through last children while each is breakable; a locked break
          // without its flag on any of them keeps the content in this host.
          LayoutBox checkBox = host.getLastChild().getLastChild();
          while (checkBox != null) {
            if (checkBox.isBreakable()) {
              BreakRequest request = getFragmentBreaker().getBreakFor(checkBox, false, false);
              if (request != null && request.isLocked() && !request.hasFlag()) {
                return null;
              }
              checkBox = checkBox.getLastChild();
            } else {
              break;
            }
          }
        }

        // Content moves between different page areas only when they share a page name.
        PageBox thisPageBox = host.getPageArea();
        PageBox otherPageBox = box.getPageArea();
        if (thisPageBox != otherPageBox && !thisPageBox.getPageName2().equals(otherPageBox.getPageName2())) {
          return null;
        }
        // look for locked breaks at the start of the first box of the twin
        for (LayoutBox newBox = box.getFirstChild(); newBox != null && newBox.isBreakable(); newBox = newBox.getFirstChild()) {
          BreakRequest request = getFragmentBreaker().getBreakFor(newBox, true, false);
          if (request != null && request.isLocked() && !request.hasFlag()) {
            return null;
          }
        }

        // The twin box's merge candidate is merged before the box is handed back.
        getFragmentBreaker().mergeMaster(getFragmentBreaker().getMergeCandidate(box));
        
        // a twin that holds nothing but plain boxes is removed
        if ((host.getNextTwin() != null) && (host.getNextTwin().getNextTwin() == null)) {
          // Only a next twin that is the last in the chain is checked; it is detached when all of
          // its boxes are plain.
          boolean empty = true;

          ColumnBox checkableBox = (ColumnBox)host.getNextTwin().getFirstChild();
          while (checkableBox != null) {
            if (!checkableBox.isPlain()) {
              empty = false;
              break;
            }
            checkableBox = checkableBox.getNextSibling2();
          }
          if (empty) {
            host.getNextTwin().detachFromParent();
          }
          return box;
        }
      }
    }

    return box;
  }

  
  /**
   * Balances a run of columns and lays it out with the resulting height.
   *
   * @return the height of the run
   */
  private float layoutSpannerRun(ColumnBox startBox, float layoutPosition, float contentWidth, float offset, float limit, boolean noSplit) {
    // A missing start box leaves the limit as the run's height.
    if (null == startBox) {
      return limit;
    }

    ColumnBalancer balanceBox = new ColumnBalancer(this, startBox, layoutPosition, offset, contentWidth, noSplit);

    float balancedHeight = balanceBox.balance();

    // When the balancer reports isBalanced, the run is reset to the full limit, invalidated and
    // laid out again without splitting, and its measured extent is returned in place of the
    // balancer's height.
    if (balanceBox.isBalanced()) {
      // lay out the whole run again using the full limit
      setChainOffset(startBox, limit, false);
      clearChain(startBox);

      ColumnRequest request = new ColumnRequest(startBox, layoutPosition, contentWidth, limit);
      request.canSplit = false;
      request.flush = true;
      layoutColumn(request, offset);

      return request.extent;
    } else {
      // all columns of the run get the balanced height
      setChainOffset(startBox, balancedHeight, false);

      // Otherwise the run keeps the balancer's height, and it is laid out only if its last column
      // has no layout yet.
      if (!startBox.getLastNonSpanning().isLayouted()) {
        ColumnRequest request = new ColumnRequest(startBox, layoutPosition, contentWidth, balancedHeight);
        request.canSplit = !noSplit;
        request.flush = true;
        layoutColumn(request, offset);
      }
    }

    return balancedHeight;
  }

  
  /**
   * Vertically aligns each column box within the height available to its run of columns
   * and places the page floats of the boxes.
   */
  public void updatePositions() {
    LayoutBox host = getHost();
    ColumnBox box = (ColumnBox)host.getFirstChild();
    ColumnBox chainStart = box;
    float availableSpace = 0f;

    while (box != null) {
      // chainStart marks the first box after the current run, so reaching it starts a new run;
      // spanners between runs are skipped and get no footnote or float placement here.
      if (box == chainStart) {
        // skip spanners until the next run of columns
        while (box.isSpanning()) {
          box = box.getNextSibling2();
          if (box == null) {
            return;
          }
        }

        chainStart = box.getLastNonSpanning().getNextSibling2();
        // the last run takes the remaining height of the whole container
        if (chainStart == null) {
          availableSpace = host.getContentHeight() - box.getVerticalOffset();
        } else {
          // A run's available height is the gap from its first box to the box after it. Example: a
          // run at 40 and the next spanner at 340 give 300, so each float starts at 300 minus the
          // box's top inset.
          availableSpace = chainStart.getVerticalOffset() - box.getVerticalOffset();
        }

      }

      if (box.hasFootnoteArea()) {
        getFootnoteLayout().applyFootnoteSize(box, availableSpace);
      }
      
      PageFloatArea area = box.getPageFloatArea();
      if (area != null) {
        PageFloatPlacer areaPlacer = (PageFloatPlacer)area.getLayoutNode();
        areaPlacer.setFirstFloatPosition(availableSpace - box.getTopInset());
      }

      box = box.getNextSibling2();
    }

  }


  /**
   * Caps height at the host's fixed height. Without one, an auto height leaves it unchanged, a
   * table cell uses its available height, and other hosts use their computed height.
   */
  private float clampToHeight(float height) {
    LayoutBox host = getHost();
    float maxHeight;
    if (host.hasFixedHeight()) {
      maxHeight = host.getFixedHeight();
    } else {
      if (host.getHeightStyle().isAuto()) {
        return height;
      }
      if (host.isTableCell()) {
        maxHeight = ((TableCell2)host).getAvailableHeight();
      } else {
        maxHeight = host.getComputedHeight();
      }
    }
    if (height > maxHeight) {
      return maxHeight;
    }
    return height;
  }

  
  /**
   * Derives the column count and the column width, which is stored through the style's
   * setColumnGap. A resolved column-width below 1 is raised to 1; without a column-width, the
   * width starts as the total width. A single-column host with no column-width returns early and
   * leaves the style untouched. Otherwise the width is recomputed so that the columns and gaps
   * fill the total exactly.
   */
  private void computeColumnCount(float totalWidth) {
    LayoutBox host = getHost();
    ColumnStyle columnStyle = host.getMultiColumnData();
    float columnWidth = 0f;
    LengthValue top = host.getColumnWidth();
    if (top != null) {
      columnWidth = top.resolve(totalWidth);
      if (columnWidth < 1) {
        columnWidth = 1;
      }
    } else {
      columnWidth = totalWidth;
    }

    boolean singleColumn = host.isSingleColumn();
    boolean autoWidth = top == null;

    if (singleColumn && autoWidth) {
      // nothing to compute
      return;
    }

    int columnCount = 1;
    if (autoWidth) {
      // stick with the explicit column count
      columnCount = host.getColumnCount();
    } else {
      if (singleColumn) {
        // width
        double perfectCount = Math.floor((totalWidth + columnGap) / (columnWidth + columnGap));
        columnCount = Math.max(1, (int)perfectCount);
      } else {
        // width && count
        double perfectCount = Math.floor((totalWidth + columnGap) / (columnWidth + columnGap));
        // Example: total 620, gap 20 and column-width 180 give floor(640 / 200) = 3 columns. A
        // host count of 2 lowers this to 2, and the width becomes 640 / 2 - 20 = 300.
        columnCount = Math.min(host.getColumnCount(), (int)Math.max(1.0, perfectCount));
      }
    }

    if (columnCount > MAX_COLUMNS) {
      columnCount = MAX_COLUMNS;
    }

    // reverse calculate the columnWidth and use this as actual width
    columnWidth = (totalWidth + columnGap) / columnCount - columnGap;

    // never go below zero
    columnWidth = Math.max(0f, columnWidth);

    columnStyle.setColumnCount(columnCount);
    columnStyle.setColumnGap(columnWidth);
  }
  
  public boolean getEnabled() {
    return enabled;
  }

  /**
   * Column count stored by computeColumnCount, or whatever the style held when it returned early.
   */
  public int getColumnCount() {
    return getHost().getMultiColumnData().getColumnCount();
  }


  /**
   * Reads the style's getColumnGap, which computeColumnCount fills with the derived column width.
   */
  public float getColumnWidth() {
    return getHost().getMultiColumnData().getColumnGap();
  }


  /**
   * Gap between columns, as derived by setOffset from the host's getGapBefore.
   */
  public float getColumnGap() {
    return columnGap;
  }

  
  public void setBalanced(boolean flag) {
    balanced = flag;
  }

  
  public boolean getBalanced() {
    return balanced;
  }


  public boolean getOverflowing() {
    return overflowing;
  }


  void setOverflowing(boolean value) {
    overflowing = value;
  }
  
  
  /**
   * Clips a child toward the neighbouring column: for left-to-right text the clip ends at pos, for
   * right-to-left it starts at pos, and the result is intersected with clip when one is given. A
   * non-spanning column reaches half the gap beyond its own width, a spanner stops at its content
   * edge, and the last sibling keeps clip as passed, even null. Example: a left-to-right column at
   * x 0 with width 100 and gap 20 gives pos 110.
   */
  public FloatRect getClip(FloatRect clip, ColumnBox child) throws IllegalArgumentException {
    LayoutBox host = getHost();
    if (child.getParent() == host) {
      ColumnStyle columnStyle = host.getMultiColumnData();
      
      float pos = 0f;
      float y = 0;
      
      if (host.isDirectionLtr()) {
        if (child.isLastSibling()) {
          return clip;
        } else {
          FloatRect contentRec = child.getContentRectangle();
          if (child.isSpanning()) {
            pos = contentRec.x + contentRec.width;
          } else {
            pos = contentRec.x + columnStyle.getColumnGap() + (columnGap / 2f);
          }
          FloatRect locClip = new FloatRect( 0 , 0, pos, Integer.MAX_VALUE);
          return clip == null ? locClip : locClip.intersectWith(clip);
        }
      } else {
        if (child.isLastSibling()) {
          return clip;
        } else {
          FloatRect contentRec = child.getContentRectangle();
          if (child.isSpanning()) {
            pos = contentRec.x;
          } else {
            pos = contentRec.x + contentRec.width - columnStyle.getColumnGap() - (columnGap / 2f);
          }
          FloatRect locClip = new FloatRect( pos , y, Integer.MAX_VALUE, Integer.MAX_VALUE);
          return clip == null ? locClip : locClip.intersectWith(clip);
          
        }
      }
      
    } else {
      throw new IllegalArgumentException("The entered ColumnBox to retreive the clip width for is not a child of this MultiColumnFormatter's BoxView.");
    }
  }
  
  
  @Override
  public BoxType createLayout() {
    return BoxType.MULTI_COLUMN;
  }

  /**
   * Position and height of a single column rule.
   */
  public static class ColumnRule {
    /**
     * x and y are where a rule starts; shift is set by createColumnBoxes to the rule's length down
     * from y.
     */
    private float x, y;
    private float shift;
      
    public float getX() {
      return x;
    }
    public void setX(float x) {
      this.x = x;
    }
    public float getY() {
      return y;
    }
    public void setY(float y) {
      this.y = y;
    }
    public float getShift() {
      return this.shift;
    }
    public void setShift(float shift) {
      this.shift = shift;
    }
    
  }
  
  /**
   * Input and result of one run. box is the run's first box, start its y inside the host, width
   * the width available to it, and limit the height given to its boxes. extent receives the run's
   * height. canSplit lets the run insert breaks, and flush keeps it laying out past the column
   * count or the boundary when it may not split.
   */
  static class ColumnRequest {
    public final float start;
    public final ColumnBox box;
    public final float width;

    public float limit;
    public float extent = 0f;
    public boolean flush = true;
    public boolean canSplit = true;

    public ColumnRequest(ColumnBox box, float start, float width, float limit) {
      this.box = box;
      this.start = start;
      this.width = width;
      this.limit = limit;
    }
  }

  /**
   * The column width line prints the style's getColumnGap, which holds the derived width.
   */
  @Override
  public String toString() {
    ColumnStyle columnStyle = getHost().getMultiColumnData();
    StringBuilder builder = new StringBuilder();
    builder.append(ClassNames.getShortName(getClass()));
    builder.append(" [");
    builder.append(hashCode());
    builder.append("]\n\tBoxView:\t");
    builder.append(getHost().hashCode());
    builder.append("\n\tcolumn count:\t");
    builder.append(columnStyle.getColumnCount());
    builder.append("\n\tcolumn width:\t");
    builder.append(columnStyle.getColumnGap());
    builder.append("\n\tcolumn fill:\t");
    builder.append(columnStyle.getColumnFill());
    builder.append("\n");
    return builder.toString();
  }

}
