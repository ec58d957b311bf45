/*
 * Decides whether and where a laid-out CSS box tree may be split across fragmentation containers,
 * and performs the tree changes those splits need. Break requests start in findBreak, which reads
 * a block's style break value before or after it, checks named pages and column-span changes, and
 * produces PageBreakInfo objects that carry a break type, flags and a position. Overflow handling
 * in tryBreakBox, splitUndividable and findTableBreakpoint compares a box's bottom with the
 * formatter's available height. It then walks backwards through the tree with findPreviousBreakBox
 * to find a box before which a break may occur. The remaining methods move boxes back into DOM
 * order and merge or clear the children of twin fragments; the class keeps no state of its own.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.TableRowGroupBox;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.ColumnBox;
import com.dallator.xml.core.view.css.FlowRegionBox;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ContainerBox;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.FloatBox;
import com.dallator.xml.core.view.css.floating.Formatter2;
import com.dallator.xml.core.view.css.layout.MarginCollapsing;
import com.dallator.xml.core.view.css.tablelayout.TableLayout;

public class PaginationToolkit {

  /**
   * A box that continues a previous twin reports value 2 instead of its own break-before style.
   * None of the value switches in this class list 2, so a later fragment never produces a style
   * break before it.
   */
  final short getBreakValueBefore(com.dallator.xml.core.view.css.BlockBox box) {
    if (box.hasPreviousAnyTwin())
      return 2;
    else
      return box.getBeforeCaption();
  }

  /**
   * Mirror of getBreakValueBefore: a box that has a following twin reports 2 instead of its
   * break-after style, so only the last fragment can carry a break after it.
   */
  final short getBreakValueAfter(com.dallator.xml.core.view.css.BlockBox box) {
    if (box.hasNextAnyTwin())
      return 2;
    else
      return box.getAfterCaption();
  }

  final short getBreakInsideValue(com.dallator.xml.core.view.css.BoxView box) {
    return box.getBreakInside();
  }

  final boolean isOutOfFlow(com.dallator.xml.core.view.css.Box box) {
    return box.getFloatType(true) != 0 || box.isAbsolutePositioned();
  }

  /**
   * The walk starts with the box itself, so a bubble box counts as its own ancestor. It stops at a
   * null parent or at the view root, and casts every box it visits to BoxView.
   */
  public static boolean hasBubbleAncestor(com.dallator.xml.core.view.css.Box box) {
    Box parent = box;
    while (parent != null && !parent.isViewRoot()) {
      if (((BoxView) parent).isBubble())
        return true;
      parent = parent.getParent();
    }
    return false;
  }

  /**
   * A box is splittable only when it is normal-flow or floating content outside the page margins
   * and canBreakInside also allows it.
   */
  public boolean isSplittable(com.dallator.xml.core.view.css.Box box) {
    return isFlowBox(box) && canBreakInside(box);
  }

  private boolean isFlowBox(com.dallator.xml.core.view.css.Box box) {
    return !box.isPageMarginContent() && (box.isNormalFlow() || box.getFloatType(true) != 0);
  }

  /**
   * A bubble ancestor vetoes breaking before the media type is considered. Outside paged media,
   * the box needs an enclosing undividable container that is not continuous; if that container is
   * region flow content, it must also not be regionless.
   */
  public boolean canBreakInside(com.dallator.xml.core.view.css.Box box) {
    if (hasBubbleAncestor(box))
      return false;
    if (box.getViewRoot().isPagedMedia())
      return true; // paged media always allows breaks within every box
    ContainerBox undividableContainer = box.getUndividableContainer((short) 0);
    if (undividableContainer != null && !undividableContainer.isContinuousBox()
        && (!undividableContainer.isRegionFlowContentBox() || !((FlowRegionBox) undividableContainer).isRegionless()))
      return true;
    return false;
  }

  /**
   * Checks whether the given box is neither the view root nor an undividable
   * container box. In that case the box can be split.
   */
  final boolean isDividable(com.dallator.xml.core.view.css.Box box) {
    if (!box.isViewRoot() && !box.isUndividableContainerBox()) {
      return true;
    }
    return false;
  }

  /**
   * A forced request reads the break-before side through the style path, and an unforced one reads
   * the break-after side. The allowed flag of the result is set to the value of forced, so breaks
   * computed from break-after values come back marked as not allowed. Returns null when no break
   * applies.
   */
  public final PageBreakInfo findBreak(BlockBox box, boolean forced) {
    PageBreakInfo pageBreak = null;
    if (forced) {
      pageBreak = findBreakFromStyle(box);
    } else {
      pageBreak = createComputedBreak(box);
    }
    if (pageBreak != null)
      pageBreak.setAllowed(forced);
    return pageBreak;
  }

  private final PageBreakInfo findBreakFromStyle(BlockBox box) {
    // Named-page breaks are looked at only in paged media, and they take priority over column-span
    // and style breaks.
    if (box.getViewRoot().isPagedMedia()) {
      // check for named page
      if (box.isPageNameGiving()) {
        PageBreakInfo pageNameBreak = createNamedPageBreak(box);
        if (pageNameBreak != null)
          return pageNameBreak;
      }
    }
    PageBreakInfo pageBreak = null;
    // Column-span changes are checked only for boxes that are neither floating nor absolutely
    // positioned and that sit inside a column box.
    if (!box.isFloat() && !box.isAbsolutePositioned()) {
      if (box.getColumnBox() != null) {
        pageBreak = createColumnBreak(box);
        if (pageBreak != null)
          return pageBreak;
      }
    }
    // The break-before value picks the break type. Values 160, 162 and 377 give type 2, and 306
    // gives type 2 in paged media and type 1 otherwise. Value 408 gives type 3 and 409 gives type
    // 4; any other value yields null.
    switch (getBreakValueBefore(box)) {
      case 160:
      case 162:
      case 377:
        pageBreak = createStyleBreak(box, (short) 2);
        break;
      case 306:
        pageBreak = createStyleBreak(box, box.getViewRoot().isPagedMedia() ? (short) 2 : (short) 1);
        break;
      case 408:
        pageBreak = createStyleBreak(box, (short) 3);
        break;
      case 409:
        pageBreak = createStyleBreak(box, (short) 4);
        break;
	    default:
    	  break;
    }
    return pageBreak;
  }

  /**
   * Creates a type-2 break only when the resolved page name differs from the current page box's
   * name and the box is not outermost for type 2. The resolved name is stored as the break's
   * reason, so a box resolving to "index" on a page named "toc" yields a break whose reason is
   * "index". Returns null when the box has no page box.
   */
  private final PageBreakInfo createNamedPageBreak(BlockBox box) {
    PageBreakInfo pageNameBreak = null;
    PageBox pageBox = box.getPageBox();
    if (pageBox != null) {
      String pageName = resolvePageName(box);
      if (!StringUtils.stringsEqual(pageBox.getPageName2(), pageName, true)
          && !box.isOutMostBox((short) 2, true)) {
        pageNameBreak = new PageBreakInfo(box, (short) 2);
        pageNameBreak.setReason(pageName);
      }
    }
    return pageNameBreak;
  }

  /**
   * The box's own page name is used unless it is "auto". In that case the search goes down the
   * first-child chain and takes the name of the first block view there that gives one. For
   * example, an unnamed box whose first child names "toc" resolves to "toc". Without a page box
   * the result is "auto".
   */
  private final String resolvePageName(BlockBox box) {
    if (box.getPageBox() != null) {
      String pageName = box.isPageNameGiving() ? box.getPageName() : "auto";//$NON-NLS-1$
      if (pageName.equals("auto")) {//$NON-NLS-1$
        // no name given by the box itself, search down its first children
        BoxView child = (BoxView) box.getFirstNormalFlowChild();
        while (child != null && pageName.equals("auto")) {//$NON-NLS-1$
          if (child.isBlockBoxView() && child.isPageNameGiving()) {
            pageName = child.getPageName();
          }
          // Only the first step uses the first normal-flow child; deeper steps follow
          // getFirstChild.
          child = (BoxView) child.getFirstChild();
        }
      }
      return pageName;
    }
    return "auto";//$NON-NLS-1$
  }

  /**
   * A span of 0 means no column break. Any other span that differs from the column box's column
   * number produces a type-3 break, with the span stored as its keep count. For example, span 1 in
   * a 3-column box gives a break with keep count 1, while span 3 there gives null.
   */
  private final PageBreakInfo createColumnBreak(BlockBox box) {
    ColumnBox columnBox = box.getColumnBox();
    if (columnBox != null) {
      int span = computeColumnSpan(box);
      if (span == 0)
        return null;
      if (span != columnBox.getColumnNumber()) {
        PageBreakInfo columnBreak = new PageBreakInfo(box, (short) 3);
        columnBreak.setKeepCount(span);
        return columnBreak;
      }
    }
    return null;
  }

  /**
   * Starts from the box's own span. Going up to the column box, a block-formatting-context
   * ancestor or a span of 0 makes the result 0, and while the span is 1 each block ancestor's span
   * replaces it. A span of -1 is returned at once. If the span is still 1, the first-child chain
   * below the box is searched for the first non-zero block span. Example: span 1 with a plain
   * block parent of span 3 directly inside the column box gives 3. Without a column box the box's
   * own span is returned unchanged.
   */
  public final int computeColumnSpan(BlockBox box) {
    short span = box.getMultiColumnSpan();
    ColumnBox columnBox = box.getColumnBox();
    if (columnBox != null) {
      Box parent = box.getParent();
      short parentSpan = 0;
      while (parent != null && parent != columnBox) {
        if (((BoxView) parent).isBlockFormattingContext()
            || span == 0)
          return 0;

        if (parent.isBlockBoxView() && span == 1) {
          parentSpan = span = ((BoxView) parent).getMultiColumnSpan();
          if (parentSpan != 0)
            span = parentSpan;
        }
        parent = parent.getParent();
      }
      if (span == -1)
        return span;

      Box child = box.getFirstNormalFlowChild();
      boolean newBfc = false;
      short childSpan = 0;
      // The descent stops after the first child that opens a block formatting context, but that
      // child's own span is still read because newBfc is checked only on the next pass.
      while (!newBfc && child != null && span == 1) {
        if (((BoxView) child).isBlockFormattingContext())
          newBfc = true;
        if (child.isBlockBoxView()) {
          childSpan = ((BlockBox) child).getMultiColumnSpan();
          if (childSpan != 0)
            span = childSpan;
        }
        child = child.getFirstChild();
      }
    }
    return span;
  }

  /**
   * For type 2, the outcome depends on the break-before value and on whether the page box matches
   * side 162. Values 160 and 162 use that match result in opposite ways: one case gives a forced
   * break that is flagged when the box is outermost, and the other gives a plain break, or a
   * forced overflowing break when outermost. The box must have a page box here, since getPageBox()
   * is dereferenced without a check.
   */
  private final PageBreakInfo createStyleBreak(BlockBox box, short breakType) {
    PageBreakInfo pbi = null;
    boolean outer = box.isOutMostBox(breakType, true);
    if (breakType == 2) {
      boolean leftSide = box.getPageBox().matchesSide((short) 162);
      switch (getBreakValueBefore(box)) {
        case 160:
          if (leftSide) {
            if (outer) {
              pbi = new PageBreakInfo(box, breakType);
              pbi.setForced(true);
              pbi.setOverflowing(true);
            } else
              pbi = new PageBreakInfo(box, breakType);
          } else {
            pbi = new PageBreakInfo(box, breakType);
            pbi.setForced(true);
            pbi.setFlagged(outer);
          }
          break;
        case 162:
          if (leftSide) {
            pbi = new PageBreakInfo(box, breakType);
            pbi.setForced(true);
            pbi.setFlagged(outer);
          } else {
            if (outer) {
              pbi = new PageBreakInfo(box, breakType);
              pbi.setForced(true);
              pbi.setOverflowing(true);
            } else
              pbi = new PageBreakInfo(box, breakType);
          }
          break;
        // Values 306 and 377 ignore the page side and flag the break only when the box is
        // outermost.
        case 306:
        case 377:
          pbi = new PageBreakInfo(box, breakType);
          pbi.setFlagged(outer);
          break;
        default:
              break;
      }
    } else { // column or region break
      // For every other break type, a box that is outermost for that type gets no break at all.
      if (!outer)
        pbi = new PageBreakInfo(box, breakType);
    }
    return pbi;
  }

  /**
   * Reads the break-after value. Value 306 outside paged media becomes a type-1 style break, and
   * in paged media it joins 160, 162 and 377 in the search through the last descendants. Value 408
   * gives a forced type-3 break, and 409 gives an unforced type-4 break.
   */
  private final PageBreakInfo createComputedBreak(BlockBox box) {
    short breakValue = getBreakValueAfter(box);
    PageBreakInfo pbi = null;
    switch (breakValue) {
      case 306:
        if (!box.getViewRoot().isPagedMedia()) {
          pbi = createStyleBreak(box, (short) 1);
          break;
        }
        // fall-through intended in paged media
      case 160:
      case 162:
      case 377:
        pbi = findBreakInDescendants(box);
        break;
      case 408:
        pbi = new PageBreakInfo(box, (short) 3);
        pbi.setForced(true);
        break;
      case 409:
        pbi = new PageBreakInfo(box, (short) 4);
        pbi.setForced(false);
        break;
      default:
            break;
    }
    return pbi;
  }

  /**
   * Walks down the chain of last children while they are block boxes and reads each break-after
   * value. The walk stops at the first 160, 162 or 377, or at 306 in paged media, and that value
   * decides the break. The break is always attached to the starting box, not to the descendant
   * that carried the value.
   */
  private final PageBreakInfo findBreakInDescendants(BlockBox box) {
    PageBreakInfo pbi = null;
    boolean breakBefore = false;
    BlockBox parent = box;
    short breakProperty = 1;
    boolean pagedMedia = parent.getViewRoot().isPagedMedia();
    while (!breakBefore && parent != null) {
      breakProperty = getBreakValueAfter(parent);
      switch (breakProperty) {
        case 160:
        case 162:
        case 377:
          breakBefore = true;
          break;
        case 306:
          breakBefore = pagedMedia;
          break;
	     default:
	        break;
      }
      Box child = parent.getLastChild();
      parent = child != null && child.isBlockBoxView() ? (BlockBox) child : null;
    }
    if (breakBefore) {
      // Outermost here is tested with false as the second argument, unlike the style path, which
      // passes true.
      boolean outer = box.isOutMostBox((short) 2, false);
      boolean leftSide = box.getPageBox().matchesSide((short) 162);
      switch (breakProperty) {
        case 160:
          if (leftSide) {
            pbi = new PageBreakInfo(box, (short) 2);
          } else {
            pbi = new PageBreakInfo(box, (short) 2);
            pbi.setForced(true);
            pbi.setFlagged(outer);
          }
          break;
        case 162:
          if (leftSide) {
            pbi = new PageBreakInfo(box, (short) 2);
            pbi.setForced(true);
            pbi.setFlagged(outer);
          } else {
            pbi = new PageBreakInfo(box, (short) 2);
          }
          break;
        case 306:
        case 377:
          pbi = new PageBreakInfo(box, (short) 2);
          // For values 306 and 377, the break is flagged only when the box is outermost and also
          // in normal flow.
          pbi.setFlagged(outer && box.isNormalFlow());
          break;
          default:
        	    break;
      }
    }
    return pbi;
  }

  /**
   * An explicit break-before style is tried first. Otherwise, when the box's bottom in its
   * container passes the available height, the box is laid out again and measured once more, and a
   * break is searched for only if it still overflows. For example, top 700 with height 150 against
   * 800 available overflows; if the relayout shrinks the height to 90, then 790 fits and no break
   * is made. The box must have an undividable container, because its type is read before any
   * check.
   */
  public final PageBreakInfo splitUndividable(BlockBox box, BoxView marker, int topInContainer, int topInFlow, int available) {
    short breakType = box.getUndividableContainer((short) 0).getContainerType();
    PageBreakInfo pageBreak = null;
    if (isBreakingStyle(box, true)) {
      pageBreak = findBreakBefore(box, breakType);
    }
    if (pageBreak == null) {
      if (topInContainer + box.getHeight() > marker.getFormatter().getAvailableHeight(available)
          && !hasBreakingAncestor(box)
          && box.isInsideLayoutedUndividableContainer(breakType)) {
        // The subtree is reset to layout state 1 and laid out at topInFlow, with the available
        // space extended by topInContainer.
        box.setLayoutStateInSubtree((short) 1);
        box.getViewRoot().getCSSLayouter().layoutBox(box, topInFlow, available + topInContainer);
        if (topInContainer + box.getHeight() > marker.getFormatter().getAvailableHeight(available)
            && box.isInsideLayoutedUndividableContainer(breakType)) {
          pageBreak = findBreakBefore(box, breakType);
        }
      }
    }
    // A break whose break box is outermost for this container type would not move anything, so it
    // is dropped.
    return pageBreak != null && !pageBreak.getBreakBox().isOutMostBox(breakType, true) ? pageBreak : null;
  }

  /**
   * When the box is itself a column or region flow content box, the container and the
   * breaking-ancestor test come from the marker instead. A breaking ancestor blocks the break only
   * when the container is neither a column box nor region flow content.
   */
  public final PageBreakInfo tryBreakBox(Box ignoredMarker, BoxView box, int top) { // "box" is the one that would be broken
    ContainerBox container = null;
    if (box.isColumnBox() || box.isRegionFlowContentBox())
      container = ignoredMarker.getUndividableContainer((short) 0);
    else
      container = box.getUndividableContainer((short) 0);

    if (container != null) {
      if (!container.isColumnBox() && !container.isRegionFlowContentBox()) {
        if (box.isColumnBox() || box.isRegionFlowContentBox()) { // the breaking box is the ColumnBox -> test the marker instead
          if (hasBreakingAncestor(ignoredMarker))
            return null;
        } else { // test the box itself
          if (hasBreakingAncestor(box))
            return null;
        }
      }
      if (overflowsContainer(ignoredMarker, box, top, container)) {
        // Markers that are not table row groups use findBreakpointIn. If that finds nothing, they
        // fall back to the box itself provided it is not outermost, and the resulting break
        // records top as its position.
        if (!ignoredMarker.isTableRowGroupBoxView()) {
          Box breakBox = findBreakpointIn(box, container);
          if (breakBox == null) {
            breakBox = nonOutermostBox(box, container);
          }
          if (breakBox != null) {
            // breaking at a multicol container itself uses the container enclosing it
            if (container.isColumnBox() && ((ColumnBox) container).isMultiColumn() && breakBox == container) {
              container = breakBox.getParent().getUndividableContainer((short) 0);
            }
            PageBreakInfo pageBreak = new PageBreakInfo(box, breakBox, container.getContainerType());
            pageBreak.setPosition(top);
            return pageBreak;
          }
        } else {
          short breakType = container.getContainerType();
          // Table row-group markers look for a break through the view root's toolkit, without the
          // column-box shortcut used by findBreakpointIn.
          PageBreakInfo pb = box.getViewRoot().getPaginationToolkit().findBreakBefore(box, breakType);
          if (pb != null) {
            BoxView breakBox = (BoxView) pb.getBreakBox();
            if (breakBox == box) {
              return pb;
            }
            // The found box is accepted when its bottom lies no more than the container's
            // getChildCount() above the box's bottom, both measured relative to the container. For
            // example, bottoms 500 and 497 against a count of 4 give 3, which is at most 4.
            if (box.getBottomRelativeTo(container) - breakBox.getBottomRelativeTo(container) <= container.getChildCount())
            {
              pb.setBreakBox(breakBox);
              return pb;
            }
          }
          // Otherwise the search result is returned as it is, possibly null, but only when the box
          // is not outermost.
          if (!box.isOutMostBox(breakType, true)) {
            return pb;
          }
        }
      }
    }
    //no breakpoint found -> don't break
    return null;
  }

  /**
   * The marker must be inside a laid-out container of that type. The box's bottom is compared with
   * the available height at top, after removing the box's bottom margin when it can collapse with
   * the marker. For example, available 600 against bottom 610 with a collapsible margin of 20
   * gives 590, which does not overflow.
   */
  private final boolean overflowsContainer(Box ignoredMarker, Box box, int top, ContainerBox containerBox) {
    return ignoredMarker.isInsideLayoutedUndividableContainer(containerBox.getContainerType()) && ignoredMarker.getFormatter().getAvailableHeight(top) < ((BoxView) box).getBottom()
        - (MarginCollapsing.canCollapseWith(ignoredMarker, box, false) ? box.getMarginEdge().bottom.intValue() : 0);
  }

  /**
   * A single-column column box is its own breakpoint. Otherwise the box found by findBreakBefore
   * is used when it is the box itself, when it lies within the child-count distance used in
   * tryBreakBox, or when it is a multicolumn column box. Returns null in all other cases, and the
   * caller then falls back to the box itself.
   */
  private final Box findBreakpointIn(BoxView first, ContainerBox containerBox) {
    if (first.isColumnBox() && !((ColumnBox) first).isMultiColumn()) {
      return first;
    }
    PageBreakInfo pb = first.getViewRoot().getPaginationToolkit().findBreakBefore(first, containerBox.getContainerType());
    if (pb != null) {
      BoxView breakBox = (BoxView) pb.getBreakBox();
      if (breakBox == first)
        return first;
      if (first.getBottomRelativeTo(containerBox) - breakBox.getBottomRelativeTo(containerBox) <= containerBox.getChildCount())
        return breakBox;
      if (breakBox.isColumnBox() && ((ColumnBox)breakBox).isMultiColumn())
        return breakBox;
    }
    return null;
  }

  private BoxView nonOutermostBox(BoxView first, ContainerBox container) {
    return !first.isOutMostBox(container.getContainerType(), true) ? first : null;
  }

  /**
   * Tests the box and then its ancestors, returning at the first breaking one. The walk stops at
   * the first undividable container box, and that container itself is not tested.
   */
  public final boolean hasBreakingAncestor(Box box) {
    boolean breaks = isBreakingBox(box);
    Box current = box.getParent();
    while (!breaks && current != null && !current.isUndividableContainerBox()) {
      breaks = breaks || isBreakingBox(current);
      current = current.getParent();
    }
    return breaks;
  }

  /**
   * FloatBox is checked first, so a float is judged only by its clear side being above 1 or by its
   * parent forcing breaks. Table rows break only when spanning, and row groups only when they are
   * header or footer groups. Blocks break when their overflow is clipped and their height is not
   * auto, and paged generated content always breaks.
   */
  private final boolean isBreakingBox(Box box) {
    if (box instanceof FloatBox) {
      FloatBox floatBox = (FloatBox) box;
      return floatBox.getClearSide() > 1 || isInsideForcedBreak(floatBox);
    } else if (box.isTableRow()) { // non-spanning rows can break internally
      return ((TableRowBoxView) box).isSpanning();
    } else if (box.isTableRowGroup()) {
      return ((TableRowGroupBox) box).isTableHeaderGroup() || ((TableRowGroupBox) box).isTableFooterGroup();
    } else if (box.isBlock()) {
      return hasFixedClippedHeight((BlockBox)box);
    } else if (box.isPagedGeneratedContent()) {
      return true;
    } else return false; // we consider every container and other boxes as not breaking
  }

  private final boolean hasFixedClippedHeight(BlockBox box) {
    return box.clipOverflow() && !box.getHeightComputedValue().isAuto();
  }

  /**
   * True when the box itself carries a value from isBreakValue's set, or when the nearest
   * preceding normal-flow content ends with such a value. If no preceding sibling exists, the
   * search uses the last children of the parent's previous twins. Only when no sibling is found at
   * all does it recurse to the parent, and it stops with false at children of the view root. Table
   * cells skip the sibling check entirely.
   */
  private final boolean hasBreakBeforeInFlow(Box box) {
    if (box.getParent().isViewRoot())
      return false;
    boolean hasBreakBefore = false;
    if (box.isBlockBoxView())
      hasBreakBefore = isBreakValue((BlockBox) box, true);
    if (!hasBreakBefore) {
      if (!box.isTableCell()) { // break-before on first row or cell has no effect
        Box sibling = box.getPreviousNormalFlowSibling();
        Box parent = box.getParent();
        while (sibling == null && parent.hasPreviousTwin()) {
          parent = parent.getPreviousTwin();
          sibling = parent.getLastNormalFlowChild();
        }
        if (sibling != null) {
          return endsWithBreak((BoxView) sibling);
        }
      }
      return hasBreakBeforeInFlow(box.getParent());
    }
    return hasBreakBefore;
  }

  /**
   * Follows the last normal-flow children downward and returns true at the first block whose
   * break-after value is in isBreakValue's set. The descent stops at table-semantic boxes.
   */
  private boolean endsWithBreak(BoxView box) {
    if (box.isBlockBoxView() && isBreakValue((BlockBox) box, false)) {
      return true;
    } else {
      if (!box.isTableBoxSemantic()) { // break-after has no effect in table context
        Box child = box.getLastNormalFlowChild();
        if (child != null) {
          return endsWithBreak((BoxView) child);
        }
      }
    }
    return false;
  }

  /**
   * Uses the set 307, 410, 411 and 412, which is separate from the set in isBreakingStyle. Both
   * sides go through the twin substitution, so fragments with twins never match.
   */
  boolean isBreakValue(BlockBox box, boolean before) {
    short breakValue = before ? getBreakValueBefore(box) : getBreakValueAfter(box);
    switch (breakValue) {
      case 307:
      case 410:
      case 411:
      case 412:
        return true;
    }
    return false;
  }

  /**
   * Returns null unless the table can break inside, has no breaking ancestor, and sits in the
   * layouter's currently active container of its type. The table height excludes the vertical
   * margins, and row groups are examined only when that height exceeds the space available at
   * offset. The method returns the first group whose layout reports completion, or null.
   */
  public final TableRowGroupBox findTableBreakpoint(BoxView box, int offset) {
    if (!canBreakInside(box) || hasBreakingAncestor(box))
      return null;
    ContainerBox container = box.getUndividableContainer((short) 0);
    short containerType = container.getContainerType();
    if (container != box.getViewRoot().getCSSLayouter().getActiveContainer(containerType)) {
      return null;
    }
    Formatter2 formatter = (Formatter2) box.getFormatter();
    TableLayout tableData = box.getTableData();
    int tableHeight = box.getHeight() - box.getMarginEdge().top.value - box.getMarginEdge().bottom.value;
    TableRowGroupBox next = null;
    boolean complete = false;
    if (tableHeight > formatter.getAvailableHeight(offset)) {
      int heightSpecialCells = formatter.getAvailableHeight(tableData.findFirstSpecialCell());
      // Because && binds tighter than ||, the spacer-plus-special-cells test and the child-count
      // test together form a single alternative. The other alternatives are a break-inside value
      // other than 307, or the table being outermost.
      if (box.getPageBreakInside() != 307
          || box.isOutMostBox(containerType, true)
          || formatter.getAvailableHeight(tableData.findFirstSpacer()) + heightSpecialCells < formatter.getAvailableHeight(offset)
              && container.getChildCount() <= tableHeight) {
        next = tableData.getFirstCell();
        while (next != null && !complete) {
          assert next.getUndividableContainer((short) 0) == container;
          // The group's edge is offset minus the table's bottom margin, the group's top, and its
          // surrounding area height.
          int edge = offset - box.getMarginEdge().bottom.value - next.getTop() - next.getSurroundingAreaHeight();
          complete = layoutTableGroup(next, container, edge, heightSpecialCells);
          if (!complete) {
            next = next.findNextGroup();
          }
        }
      }
    }
    return next;
  }

  /**
   * Acts only when the group's height, without its margins, plus the spacer height exceeds the
   * space available at the edge. Rows are handled one by one until a row completes, and the
   * siblings of the first row are all cast to TableRowBoxView. Afterwards the group's content and
   * margin heights are recomputed from its last child, so that the group's size reflects any rows
   * moved by a break.
   */
  private boolean layoutTableGroup(TableRowGroupBox groupBox, ContainerBox container, int rowEdge, int heightSpacer) {
    int groupHeight = groupBox.getHeight() - groupBox.getMarginEdge().top.value - groupBox.getMarginEdge().bottom.value;

    boolean complete = false;
    if (groupHeight + heightSpacer > groupBox.getFormatter().getAvailableHeight(rowEdge)) {
      TableRowBoxView row = groupBox.getFirstRow();
      while (row != null && !complete) {
        assert row.getUndividableContainer((short) 0) == container;
        int rowTop = rowEdge + row.getTop() + row.getSurroundingAreaHeight();
        complete = layoutTableRow(row, container, rowTop, heightSpacer);
        row = (TableRowBoxView) row.getNextSibling();
      }
      BoxView lastChild = (BoxView) groupBox.getLastChild();
      if (lastChild != null)
        groupBox.getContent().height = lastChild.getTop() + lastChild.getHeight();
      groupBox.getMarginBounds().height = groupBox.getBoxData().getContentHeight() + groupBox.getSurroundingAreaHeight();
    }
    return complete;
  }

  /**
   * Acts only on a row that overflows while the container's layout state is at most 1. If the row
   * plus spacer fits within the container's child count and the row is not outermost, a break
   * before the row is carried out at once through a PageBreakAction. Otherwise the row's subtree
   * is reset to layout state 1. Either way the row reports completion, so the caller stops at the
   * first overflowing row.
   */
  private boolean layoutTableRow(TableRowBoxView row, ContainerBox container, int rowEdge, int heightSpacer) {
    int rowHeight = row.getHeight() - row.getMarginEdge().top.value - row.getMarginEdge().bottom.value;
    boolean complete = false;
    if (rowHeight + heightSpacer > row.getFormatter().getAvailableHeight(rowEdge)
        && container.getLayoutState() <= 1) {
      int remainingHeight = container.getChildCount();
      if (rowHeight + heightSpacer <= remainingHeight && !row.isOutMostBox((short) 2, true)) {
        short containerType = container.getContainerType();
        PageBreakInfo info = findBreakBefore(row, containerType);
        if (info != null) {
          assert info.getBreakType() == containerType;
          PageBreakAction action = new PageBreakAction(row.getViewRoot());
          action.setContext(info);
          action.execute();
        }
      } else {
        row.setLayoutStateInSubtree((short) 1);
      }
      complete = true;
    }
    return complete;
  }

  /**
   * Breaks before the box found by findPreviousBreakBox when that box is not outermost for
   * breakType. When it is outermost, and its container of that type is a multicolumn column box
   * that is not a first child, the break goes before the whole multicolumn container. That break
   * uses the type of the container enclosing it.
   */
  public final PageBreakInfo findBreakBefore(BoxView box, short breakType) {
    //find closest break
    Box breakBox = findPreviousBreakBox(box);
    if (breakBox != null) {
      if (!breakBox.isOutMostBox(breakType, true)) {
        return new PageBreakInfo(box, breakBox, breakType);
      } else {
        // we break before multicol containers only if not the 1st child of its parent
        ContainerBox container = breakBox.getUndividableContainer(breakType);
        if (container != null && container.isColumnBox() && ((ColumnBox) container).isMultiColumn() && !container.isFirstChild())
        {
          ContainerBox outerContainer = container.getParent().getUndividableContainer((short) 0);
          return new PageBreakInfo(box, container, outerContainer.getContainerType());
        }
      }
    }
    if (breakBox != null) {
      if (!breakBox.isOutMostBox(breakType, true))
        return new PageBreakInfo(box, breakBox, breakType);
    }
    return null;
  }

  /**
   * Recursive search for the box to break before. A parent that forces breaks sends the search up
   * to that parent. A box without any break-before in its flow is itself the answer, except that a
   * preceding block bubble of type 161 is returned in its place. Otherwise the search moves to
   * earlier content: the previous sibling, narrowed to its deepest content-block descendant or
   * reached across the parent's previous twins, or else the parent. The box must have a parent,
   * since its parent is cast and read without a null check.
   */
  private final Box findPreviousBreakBox(BoxView box) {
    if (isInsideForcedBreak(box)) {
      return findPreviousBreakBox((BoxView) box.getParent());
    } else {
      if (!hasBreakBeforeInFlow(box)) {
        BoxView previousSibling = (BoxView) box.getPreviousSibling();
        if (previousSibling != null && box.isBlockBoxView() && previousSibling.isBlockBoxView()) {
          if (((BlockBox) previousSibling).isBubble() && previousSibling.getBubbleData().getBubbleType() == 161)
            return previousSibling;
        }
        return box;
      } else {
        BoxView previousSibling = (BoxView) box.getPreviousNormalFlowSibling();
        BoxView parent = (BoxView) box.getParent();
        if (previousSibling != null && !isForcedBreak(previousSibling)) {
          BoxView descendant = (BoxView) previousSibling.getLastDescendant();
          // Climbs from the last descendant of the previous sibling to its nearest ancestor that
          // is a content block, stopping at the sibling itself.
          while (descendant != null && previousSibling != descendant && !(descendant.isContentBlock())) {
            descendant = (BoxView) descendant.getParent();
          }
          if (previousSibling != descendant) {
            return findPreviousBreakBox(descendant);
          }
        }
        while (previousSibling == null && parent.hasPreviousTwin()) {
          parent = (BoxView) parent.getPreviousTwin();
          previousSibling = (BoxView) parent.getLastNormalFlowChild();
        }
        if (previousSibling == null) {
          return findPreviousBreakBox((BoxView) box.getParent());
        }
        // Descends through content blocks to their last normal-flow child. If it runs out of
        // children the result is null, and the recursion stops.
        while (previousSibling != null && previousSibling.isContentBlock())
          previousSibling = (BoxView) previousSibling.getLastNormalFlowChild();
        return previousSibling != null ? findPreviousBreakBox(previousSibling) : null;
      }
    }
  }

  /**
   * Uses the box's break-inside value, compared against the same set of values as isBreakValue.
   */
  public final boolean isForcedBreak(BoxView box) {
    short breakValue = getBreakInsideValue(box);
    switch (breakValue) {
      case 307:
      case 410:
      case 411:
      case 412:
        return true;
    }
    return false;
  }

  /**
   * Children of the view root and of single-column column boxes never count as being inside a
   * forced break.
   */
  private final boolean isInsideForcedBreak(BoxView box) {
    BoxView parent = (BoxView) box.getParent();
    if (parent.isViewRoot() || (parent.isColumnBox() && !((ColumnBox) parent).isMultiColumn()))
      return false;
    return isForcedBreak(parent);
  }

  /**
   * The box needs a grandparent. As the last child, it is handed to the grandparent's
   * insertInDomOrder. As the first child, it is inserted before the earliest of its parent's
   * preceding siblings whose DOM node it precedes, or before its own parent by default. As a
   * middle child, the parent is split: for a parent P with children A, R, B and C, the result is
   * P[A], R, P'[B, C], where P' is a clone that keeps the fraternal twin link.
   */
  public final void repositionInDomOrder(Box restartBox) {
    if (restartBox.getParent() == null || restartBox.getParent().getParent() == null)
      return;
    if (restartBox.isLastChild()) { // we simply can put the box behind the parent
      restartBox.getParent().getParent().insertInDomOrder(restartBox, true);
    } else if (restartBox.isFirstChild()) { // we can put the box before the earliest sibling it precedes in the DOM
      Box sibling = restartBox.getParent();
      Box prevSibling = sibling;
      // The DOM comparison is done only when the box has a node and the view root is initialized;
      // otherwise the box is placed before its own parent.
      if (restartBox.getNode() != null && restartBox.getViewRoot().isInitialized()) {
        while (sibling != null) {
          if (sibling.getNode() != null) {
            assert (restartBox.compareBoxDomOrder(sibling) == -1) == DomUtil.precedes(restartBox.getNode(), sibling.getNode());
            if (DomUtil.precedes(restartBox.getNode(), sibling.getNode()))
              prevSibling = sibling;
          }
          sibling = sibling.getPreviousSibling();
        }
      }
      restartBox.getParent().getParent().insertBefore(restartBox, prevSibling);
    } else {
      BoxCloneAction cloner = new BoxCloneAction(restartBox.getViewRoot());
      cloner.setSource(restartBox.getParent());
      cloner.setKeepFraternalTwin(true);
      cloner.execute();
      Box twin = cloner.getClone();
      restartBox.getParent().getParent().insertBefore(twin, restartBox.getParent().getNextSibling());
      twin.appendChildren(restartBox.getNextSibling(), restartBox.getParent().getLastChild());
      restartBox.getParent().getParent().insertBefore(restartBox, twin);
    }
  }

  public final boolean hasSplittableContent(Box box) {
    return canSplitChildren(box, false);
  }

  /**
   * False when the box has no undividable container. When hasNextTwin is false and the box is not
   * a table row, it is also false if the last normal-flow child already continues in a next twin
   * that holds children.
   */
  private final boolean canSplitChildren(Box box, boolean hasNextTwin) {
    Box child = box.getLastNormalFlowChild();
    if (!box.isTableRowBoxView() && !hasNextTwin) {
      if (child != null && child.hasNextTwin() && child.getNextTwin().hasChildren()) {
        return false;
      }
    }
    if (box.getUndividableContainer((short) 0) == null)
      return false;
    return true;
  }

  /**
   * True for a childless box that is the last fragment of a chain: it has a previous twin but no
   * next twin. treeLevel switches the test to the fraternal twin links.
   */
  public final boolean isEmptyLeaf(Box box, boolean treeLevel) {
    if (treeLevel) {
      return !box.hasChildren() && box.hasPreviousFraternalTwin() && !box.hasNextFraternalTwin();
    }
    return !box.hasChildren() && box.hasPreviousTwin() && !box.hasNextTwin();
  }

  /**
   * A box with a previous twin and unlocked table data is emptied before any merge takes place.
   */
  public final void rebalanceTwins(Formatter2 formatter) {
    // Splittability is worked out before clearing, because canSplitChildren inspects the last
    // child's next twin, which clearing would remove.
    boolean splittable = hasSplittableContent((Box) formatter.getBox());
    clearPreviousChildren(formatter);
    if (splittable) {
      mergeNextTwin(formatter);
    }
  }

  /**
   * Moves every child of the next twin into this box, but only when the box's table data is
   * unlocked. The box is cleared first when it has a previous twin, so that it holds only the
   * moved content.
   */
  private final void mergeNextTwin(Formatter2 formatter) {
    BoxView box = formatter.getBox();
    if (!box.getTableData().isLocked() && box.hasNextTwin()) {
      clearPreviousChildren(formatter); // to avoid content duplicates
      Box nextTwin = box.getNextTwin();
      if (nextTwin.hasChildren()) {
        box.appendChildren(nextTwin.getFirstChild(), nextTwin.getLastChild());
      }
    }
  }

  /**
   * Detaches the children one at a time, and only for a later fragment whose table data is
   * unlocked.
   */
  private final void clearPreviousChildren(Formatter2 formatter) {
    BoxView box = formatter.getBox();
    if (box.hasPreviousTwin() && !box.getTableData().isLocked()) {
      while (box.hasChildren())
        box.getFirstChild().detachSingle();
    }
  }

  /**
   * Only block boxes can need a break. At the beginning, the box is checked for a page-name
   * change, a column-span change or a break-before style. At the end, it is checked for a
   * break-after style in its last-child chain while it is inside a laid-out container.
   */
  public final boolean needsPageBreak(Box box, boolean breakAtBeginning) {
    boolean needsBreak = false;
    if (box.isBlockBoxView()) {
      if (breakAtBeginning) {
        needsBreak = hasBreakAtEdge((BlockBox)box);
      } else {
        needsBreak = isInsideLayoutedBox((BlockBox)box);
      }
    }
    return needsBreak;
  }

  private final boolean hasBreakAtEdge(BlockBox box) {
    boolean needsBreak = hasPageNameChange(box);
    if (!needsBreak) {
      if (!box.isFloat() && !box.isAbsolutePositioned()) // check if columnspan changed
        needsBreak = hasColumnChange(box, true);
    }
    if (!needsBreak) { // lastly check for forced breaks
      needsBreak = isBreakingStyle(box, true);
    }
    return needsBreak;
  }

  /**
   * Tests for the values 160, 162, 306, 377, 408 and 409, the same set that findBreakFromStyle
   * maps to break types.
   */
  boolean isBreakingStyle(BlockBox box, boolean top) {
    short breakStyle = top ? getBreakValueBefore(box) : getBreakValueAfter(box);
    switch (breakStyle) {
      case 160:
      case 162:
      case 306:
      case 377:
      case 408:
      case 409:
        return true;
    }
    return false;
  }

  /**
   * When the box is outermost for type 2, it is compared against the page box's first child box
   * instead of the page box itself. Names are compared case-insensitively, so "TOC" and "toc" do
   * not cause a break.
   */
  private final boolean hasPageNameChange(BlockBox box) {
    boolean needsBreak = false;
    PageBox pb = box.getPageBox();
    if (pb != null && box.isOutMostBox((short) 2, true))
      pb = (PageBox) box.getPageBox().getFirstChildBox();
    if (pb != null) {
      String nextPageName = resolvePageName(box);
      needsBreak = !(nextPageName.equalsIgnoreCase(pb.getPageName2()));
    }
    return needsBreak;
  }

  /**
   * With direct set, only a box that is outermost for type 3 is tested, and it is tested against
   * the column box's first child box. A span of 0 never counts as a change. For example, span 2
   * against a column number of 1 returns true.
   */
  private final boolean hasColumnChange(BlockBox box, boolean direct) {
    ColumnBox columnBox = box.getColumnBox();
    if (columnBox == null) {
      return false;
    }
    if (direct) {
      if (!box.isOutMostBox((short) 3, true)) {
        return false;
      } else {
        columnBox = (ColumnBox) columnBox.getFirstChildBox();
        if (columnBox == null) {
          return false;
        }
      }
    }
    int span = computeColumnSpan(box);
    if (span == 0)
      return false;
    if (span != columnBox.getColumnNumber()) {
      return true;
    }
    return false;
  }

  /**
   * Searches the chain of last block children for any break-after style. A match counts only when
   * the box is inside a laid-out undividable container of type 2, 3 or 4.
   */
  private final boolean isInsideLayoutedBox(BlockBox box) {
    BlockBox current = box;
    boolean breaks = false;
    while (!breaks && current != null) {
      breaks = isBreakingStyle(current, false);
      Box child = current.getLastChild();
      current = child != null && child.isBlockBoxView() ? (BlockBox) child : null;
    }
    if (breaks) { // break after found, check the layouting state of the containers we may break in
      if (box.isInsideLayoutedUndividableContainer((short) 2)
          || box.isInsideLayoutedUndividableContainer((short) 3)
          || box.isInsideLayoutedUndividableContainer((short) 4))
        return true;
    }
    return false;
  }

  /**
   * True when either pair has its first value below its second; for example, (3, 5, 9, 2) is true
   * because of the first pair.
   */
  public final boolean exceedsLimits(int i1a, int i1b, int i2a, int i2b) {
    return (i1a < i1b || i2a < i2b);
  }

  /**
   * Passing true skips the twin check, so only an undividable container is required. A block
   * parent wraps the child when the child continues in a next twin and is neither a content block
   * nor made of table row groups or rows. Any other parent wraps itself when it has a next twin.
   */
  public ColumnBoxContext createSplit(Box child, Box box) {
    if (canSplitChildren(box, true)) {
      if (box.isBlockBoxView()) {
        if (child.hasNextTwin() && !child.isContentBlock() && !child.isContentTableRowGroups() && !child.isContentTableRows())
          return new ColumnBoxContext(child);
      } else if (box.hasNextTwin()) {
        return new ColumnBoxContext(box);
      }
    }
    return null;
  }

  private boolean isLayoutBlocked(BoxView column, BoxView region, BoxView firstApplyColumn, BoxView firstApplyRegion, int ih) {
    return false;
  }

  /**
   * Requires splittable content. A table cell never splits once its row has been split, and splits
   * only when some later twin holds children. The target is the next twin when hasSplitRoom allows
   * it, or else the last child box of a column or region flow content box. No split is made when a
   * page break is needed at the end of the parent or its last child, or at the start of the target
   * or its first child.
   */
  public final ColumnBoxContext createSplitIfAllowed(Box parent, int prevBottom, int prevAdvance, int ih) {
    if (hasSplittableContent(parent)) {
      if (parent.isTableCellBoxView()) { // table cells only split if a later twin has content
        if (parent.getParent().hasBeenSplitted()) {
          return null;
        }
        Box twin = parent.getNextTwin();
        boolean hasChildren = false;
        while (twin != null && !hasChildren) {
          if (twin.hasChildren()) {
            hasChildren = true;
          }
          twin = twin.getNextTwin();
        }
        if (!hasChildren)
          return null;
      }
      Box secondContainerCaller = null;
      if (hasSplitRoom(parent, prevBottom, prevAdvance, ih)) {
        secondContainerCaller = parent.getNextTwin();
      } else if (isColumnOrRegion(parent)) {
        secondContainerCaller = ((ContainerBox)parent).getLastChildBox();
      }
      if (secondContainerCaller != null) {
        if (!needsPageBreak(parent, false) && !needsPageBreak(secondContainerCaller, true)) {
          Box firstApply = secondContainerCaller.getFirstChild();
          Box lastApply = parent.getLastChild();
          if ((firstApply != null && needsPageBreak(firstApply, true)) || (lastApply != null && needsPageBreak(lastApply, false))) {
            return null;
          }
          if (!isLayoutBlocked((BoxView)parent, (BoxView)secondContainerCaller, (BoxView)firstApply, (BoxView)lastApply, prevBottom))
            return new ColumnBoxContext(parent, secondContainerCaller);
        }
      }
    }
    return null;
  }

  /**
   * The parent must not have been split yet and must have a next twin. Beyond that, room exists
   * when prevBottom plus prevAdvance is below ih, for example 400 plus 50 against 500. It also
   * exists when the parent sits in a type-3 or type-4 container, when the next twin is a hidden
   * span part of a table cell, or when the next twin has layout state 1.
   */
  private boolean hasSplitRoom(Box parent, int prevBottom, int prevAdvance, int ih) {
    return !parent.hasBeenSplitted() && parent.hasNextTwin()
        && (prevBottom + prevAdvance < ih || parent.getUndividableContainer((short) 3) != null || parent.getUndividableContainer((short) 4) != null || (parent.getNextTwin().isTableCellBoxView() && ((TableCellBox) parent.getNextTwin()).isHiddenSpanPart())
            || parent.getNextTwin().getLayoutState() == 1);
  }

  private boolean isColumnOrRegion(Box parent) {
    return parent.isColumnBox() || parent.isRegionFlowContentBox();
  }

  /**
   * Applies only without a region, and only when the column has a next twin and splittable
   * content. The first container's line box is recorded in the context as its container info.
   */
  public ColumnBoxContext createSplitWithBreak(Box column, Box region, LineBox firstContainer) {
    if (region == null && column.hasNextTwin() && hasSplittableContent(column)) {
      ColumnBoxContext result = new ColumnBoxContext(column);
      result.setContainerInfo(firstContainer);
      return result;
    }
    return null;
  }
}
