/*
 * Decides where layout boxes may, must or should not break across pages, columns and regions, and
 * runs the split and merge steps that rebuild the fragments of the box tree. The query methods
 * walk parent, sibling and twin links (the fragments of one box) and read break-before,
 * break-after and break-inside values, mostly stopping at the nearest generated container.
 * computeBreakBefore, computeFloatBreak and getBreakFor turn those answers into BreakRequest
 * objects, and getMergeCandidate and findMergeCandidate return MergeAnchor objects. Each split or
 * merge entry point runs one step object between beginOperation and endOperation, and the shared
 * currentOperation field refuses a second step while one is running. Static helpers measure the
 * trailing spacing below a box and rank break keywords.
 */
package com.dallator.xml.core.view.adoption;

import com.dallator.css.CssKeyword;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.b.column.MultiColumnFormatter;
import com.dallator.xml.core.view.table.FastTableBox;
import com.dallator.xml.core.view.flex.FlexItem;
import com.dallator.xml.core.view.floating.FloatBox;
import com.dallator.xml.core.view.inline.BlockBox;
import com.dallator.xml.core.view.inline.BreakSpacing;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.inline.TextWrapper;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.FlowType;
import com.dallator.xml.core.view.page.FootnoteArea;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.flow.RegionBox;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Holds the ViewRoot through BoxContextHolder; the operation fields below live on the instance, so
 * one instance runs one split or merge at a time.
 */
public final class FragmentBreaker extends BoxContextHolder {
  /**
   * Kinds of top-level re-fragmentation step; splitting is true for the six kinds that divide a
   * box and false for the six that merge fragments or pull children back.
   */
  enum Operation {
    LINE_FRAGMENT_SPLIT(true),
    LEAF_SPLIT(true),
    FLOAT_SPLIT(true),
    SPLIT(true),
    GRID_SPLIT(true),
    INITIAL_LAYOUT_PAGE_BARRIER_SPLIT(true),
    TEXT_MERGE(false),
    FLEX_MERGE(false),
    MASTER_MERGE(false),
    INLINE_MERGE(false),
    CHILD_PULL(false),
    TABLE_MERGE(false);

    private final boolean splitting;

    public boolean isSplitting() {
      return splitting;
    }

    Operation(boolean splitting) {
      this.splitting = splitting;
    }
  }

  /**
   * Operation now running, or null between operations; beginOperation throws while it is set, so
   * no split or merge entry point may be reached from inside another.
   */
  private FragmentBreaker.Operation currentOperation;
  /**
   * Raised by each beginOperation and zeroed only by reset, so it counts the operations started
   * since the last reset.
   */
  private int operationDepth;

  public FragmentBreaker(ViewRoot context) {
    super(context);
  }

  public FragmentBreaker.Operation getCurrentOperation() {
    return currentOperation;
  }

  public int getOperationDepth() {
    return operationDepth;
  }

  /**
   * Whether an avoided break is only a suggestion, so a box that may not break is still split when
   * it does not fit (none sets it: breaks stay strict).
   */
  private boolean suggestMode;

  /**
   * The box argument is not read; every box gets the same instance-wide flag.
   */
  public boolean isSuggestMode(LayoutBox box) {
    return suggestMode;
  }

  /**
   * endOperation already clears currentOperation, so this mainly zeroes the operation count.
   */
  public void reset() {
    currentOperation = null;
    operationDepth = 0;
  }

  /**
   * True when el or an ancestor has layout content or a marker, or when, before a non-page
   * generated ancestor has been passed, one of them is a grid item, a caption or a float. On
   * screen, the first generated ancestor turns SECOND_NEXT into NEXT. Footnote containers count
   * only until a container matching kind has been seen. Every generated ancestor must be a
   * Container2.
   */
  public static boolean forcesBreak(LayoutBox el, FlowType kind) {
    boolean inside = false;
    boolean headerSeen = false;
    boolean screenMedia = el.getLayoutContext().isScreenMedia();
    for (var b = el; b != null; b = b.getParent()) {
      // Layout content and markers force a break at any level; grid items, captions, page floats
      // and out-of-flow boxes force it only while inside is still false.
      if (b.hasMarkerPseudoElement() || b.hasLayoutContent() || !inside &&
        (b.isGridItemBox() || b.isGridAreaItem() || b.isTableCaption()
        || b.isPageFloat() || b.isOutOfFlow(false))) {
        return true;
      } else if (b.isGenerated() && b != el) {
        if (screenMedia && !headerSeen) {
          // SECOND_NEXT is lowered to NEXT once without setting headerSeen, so the footnote check
          // reaches one more generated ancestor than it does for NEXT.
          if (kind == FlowType.SECOND_NEXT) {
            kind = FlowType.NEXT;
          } else if (kind == null || kind == FlowType.NEXT || kind == ((Container2) b).getBoxKind()) {
            headerSeen = true;
          }
          if (((Container2) b).isFootnoteContainer()) {
            return true;
          }
        }
        // inside stays false for PAGE, so for page breaks the grid, caption and float tests run
        // all the way to the root.
        inside |= kind != FlowType.PAGE;
      }
    }
    return false;
  }

  /**
   * True when current, or an ancestor up to and including the nearest generated box above it, is
   * out of flow; ancestors past that generated box are still walked but no longer tested.
   */
  public boolean canBreakAcrossNodes(LayoutBox current) {
    boolean hasGenerated = false;
    for (var b = current; b != null; b = b.getParent()) {
      if (!hasGenerated && b.isOutOfFlow(false)) {
        return true;
      }
      if (b.isGenerated() && b != current) {
        hasGenerated = true;
      }
    }
    return false;
  }

  /**
   * A break before a box needs both that the box itself may be split and that nothing on its
   * ancestor chain forbids a break.
   */
  public boolean allowsBreakBefore(LayoutBox box) {
    return isSplitCandidate(box) && allowsBreakAfter(box);
  }

  /**
   * Only normal-flow or floated boxes qualify, and none that are page-margin content, grid or
   * grid-area items, captions, marker hosts or out of flow.
   */
  private boolean isSplitCandidate(LayoutBox el) {
    return (el.isNormalFlow() || el.isFloated()) && !el.isPageMarginContent()
      && !el.isGridItemBox() && !el.isGridAreaItem() && !el.isTableCaption()
      && !el.hasMarkerPseudoElement() && !el.isOutOfFlow(false);
  }

  /**
   * Walks from box up to the view root; layout content, marker hosts and row groups other than
   * body groups veto the break at any level.
   */
  public boolean allowsBreakAfter(LayoutBox box) {
    boolean hasFooter = false;
    boolean first = true;
    for (var b = box; b != null && !b.isViewRoot(); b = b.getParent()) {
      // box itself skips this test (first), and so does every ancestor above the first generated
      // box; only the ancestors between them can veto through a wrapping or reversed flex parent,
      // a grid item, a caption, a page float or out-of-flow placement.
      if (!first && !hasFooter && (
        (b.isFlexItemBox() && (b.getParent().getFlexData().isWrap() || b.getParent().getFlexData().isLayoutReversed()))
          || b.isGridItemBox() || b.isGridAreaItem() || b.isTableCaption()
          || b.isPageFloat() || b.isOutOfFlow(false))) {
        return false;
      }
      if (b.hasLayoutContent() || (b.isTableRowGroup2() && ! ((RowGroupBox) b).isBodyGroup()) || b.hasMarkerPseudoElement()) {
        return false;
      }
      // Set after the tests, so the generated box itself is still tested and only its ancestors
      // skip the flex, grid and float veto.
      hasFooter = b.isGenerated() ? true : hasFooter;
      first = false;
    }
    // Paged media that is not screen media allows the break without consulting any region
    // container.
    if (getContext().isPaged() && ! getContext().isScreenMedia()) {
      return true;
    }
    // Otherwise the region container decides: a continuous one refuses, region-flow content allows
    // it except in the first region, and any other kind allows it; with no container the answer
    // depends only on whether the context is paged.
    Container2 cg = box.getRegionContainer();
    if (cg != null) {
      if (cg.isContinuous()) {
        return false;
      } else if (cg.isRegionFlowContent()) {
        return ! ((RegionBox) cg).isFirstRegion();
      }
      return true;
    }
    return ((getContext().isPaged() ? true : false));
  }

  /**
   * insertBoxOf uses this test as its gate, so generated containers, grid and grid-area items,
   * captions, marker hosts and page floats never receive a new fragment from it.
   */
  public boolean isLeafContent(LayoutBox el) {
    return !el.isViewRoot() && !el.isGenerated() && !el.isGridItemBox() && !el.isGridAreaItem()
      && !el.isTableCaption() && !el.hasMarkerPseudoElement() && !el.isPageFloat();
  }

  boolean isOutOfFlow(LayoutBox box) {
    return box.isFloated() || box.isPageFloat() || box.isAbsolutelyPositioned();
  }


  /**
   * Yields null for boxes that are not in-flow blocks, or when a formatting context lies between
   * el and its column's content root; yields true when a spanning multi-column box is found on the
   * ancestor path or down the first-child path, and false otherwise, including when el has no
   * column ancestor. hasParityMismatch and breakFromParity compare this against the spanning state
   * of the column ancestor.
   */
  public Boolean resolveBreakParity(LayoutBox el) {
    if (! el.isInFlowBlock()) {
      return null;
    }
    boolean isMcAncestor = el.isMultiColumnSpan();
    ColumnBox ca = el.getColumnAncestor();
    var end = ca != null ? ca.getContentRoot() : null;
    if (end != null) {
      for (var a = el.getParent(); a != null && a != end; a = a.getParent()) {
        if (a.establishesFormattingContext()) {
          return null;
        }
        // Only breakable ancestors are read, and once a spanning one is found the flag stays true
        // for the rest of the climb.
        if (! isMcAncestor && a.isBreakable()) {
          isMcAncestor = a.isMultiColumnSpan();
        }
      }
      if (isMcAncestor) {
        return true;
      }
      // Descends through first children that are in normal flow and carry no marker; the child
      // that establishes a formatting context is still tested, but nothing below it is.
      Predicate<LayoutBox> filter = f -> ! f.hasMarkerPseudoElement() && f.isNormalFlow();
      var b = el.findFirstChild(filter);
      boolean up = el.establishesFormattingContext();
      while (!up && b != null) {
        if (b.establishesFormattingContext()) {
          up = true;
        }
        if (b.isBreakable() && b.isMultiColumnSpan()) {
          return true;
        }
        b = b.findFirstChild(filter);
      }
    }
    return false;
  }

  /**
   * Bottom edge of box measured from y, including the trailing spacing of its ancestors. Example:
   * y 100, vertical offset 0, getOuterHeightStart 5, content height 40, bottom padding 5 and end
   * margin 10 give 160 plus accumulateLength.
   */
  public static float computeSpan(LayoutBox br, LayoutBox box, float y) {
    return y + (box.getVerticalOffset() + box.getOuterHeightStart() + box.getContentHeight()
      + box.getPaddingBottom() + box.getEndMargin()) + accumulateLength(br, box, false);
  }

  /**
   * Adds up the spacing that follows box on its way out through non-generated layout parents: each
   * level's end margin and bottom padding, the largest qualifying bottom margin of each run of
   * levels closed by a forced break, and the outer heights of table siblings after a table
   * wrapper. Once hasFloatConflict turns noOutspace on it stays on for every outer level, which
   * drops both the margin runs and the table-sibling heights.
   */
  public static float accumulateLength(LayoutBox el, LayoutBox box, boolean noOutspace) {
    float height = 0;
    // anchor is the innermost box of the current margin run and moves to el whenever a forced
    // break closes a run.
    var anchor = box != null ? box : el;
    TableRow te = null;
    while (el != null && !el.isGenerated()) {
      if (! noOutspace) {
        noOutspace |= hasFloatConflict(el, box);
      }
      // te keeps the last table row passed, so a table grid further out can measure to that row's
      // cell centre.
      if (box != null && box.isTableRow2()) {
        te = (TableRow) box;
      }
      height += contentLength(el, box, te, noOutspace);
      if (! noOutspace && anchor != el && BreakSpacing.isBreakForced(el, box, false)) {
        height += maxLength(box, anchor, false);
        anchor = el;
      }
      // For a table wrapper, the wrapper sibling of its twin tail and each caption sibling after
      // it add their full outer height.
      if (! noOutspace && el.isTableWrapper()) {
        var c = el.getTwinTail().findWrapperSibling(false);
        while (c != null) {
          height += c.getOuterHeight();
          c = c.findCaptionSibling(false);
        }
      }
      box = el;
      el = el.getLayoutParent2();
    }
    // The last open run is closed here; passing true as dontIgnoreCaption, unless anchor is
    // absolutely positioned, limits maxLength to negative margins.
    if (! noOutspace && anchor != el) {
      height += maxLength(box, anchor, anchor == null || ! anchor.isAbsolutelyPositioned());
    }
    return height;
  }

  /**
   * Without noOutspace, or for a box whose decoration is suppressed, the level gives its end
   * margin; under noOutspace a table grid gives its end margin when it has footer rows, else its
   * cell centre offset for row te, and any other box gives 0. h flags the first two cases, which
   * also add bottom padding unless the inner box is absolutely positioned. Example: end margin 8,
   * bottom padding 4, inner box in flow gives 12.
   */
  private static float contentLength(LayoutBox el, LayoutBox box, TableRow te, boolean noOutspace) {
    float len = 0;
    int h = 0;
    if (! noOutspace || el.isSuppressedDecoration()) {
      len = el.getEndMargin();
      h = 1;
    } else if (el.isTableGrid()) {
      len = ((TableBox) el).hasFooterRows() ? el.getEndMargin() : ((TableBox) el).getCellCenterOffset(te, true);
      h = 1;
    }
    if (h == 1 && (box == null || ! box.isAbsolutelyPositioned())) {
      len += el.getPaddingBottom();
    }
    return len;
  }

  /**
   * Climbs layout parents from ref and stops only on reaching box, keeping the largest finite
   * bottom margin; with dontIgnoreCaption set only negative margins take part. Example: margins 6,
   * -3 and 10 give 10 with the flag clear and -3 with it set. When nothing qualifies the result is
   * 0.
   */
  private static float maxLength(LayoutBox box, LayoutBox ref, boolean dontIgnoreCaption) {
    if (box == null || ref == null) {
      return 0f;
    }
    var f = Float.NaN;
    var b = ref;
    while (true) {
      var z = b.getMarginBottomValue();
      if (Float.isFinite(z) && (! dontIgnoreCaption || FloatTolerance.isLessThan(z, 0))) {
        if (Float.isNaN(f)) {
          f = z;
        } else {
          f = Math.max(f, z);
        }
      }
      if (b == box) {
        break;
      }
      b = b.getLayoutParent2();
    }
    return Float.isFinite(f) ? f : 0f;
  }

  /**
   * Picks the cases in which the trailing spacing is no longer added: anonymous normal-flow boxes
   * that are not tables or captions when followed by a visible sibling or when el's next twin has
   * a neighbour, rows without a break-before and body groups other than the bottom one when el has
   * no next twin or has a neighbour, and tables with a next twin that has a neighbour.
   */
  private static boolean hasFloatConflict(LayoutBox el, LayoutBox box) {
    if (box == null) {
      return false;
    }
    if (box.isAnonymous() && box.isNormalFlow() && !box.isTable() && !box.isTableCaption()) {
      return box.getNextVisibleSibling() != null || hasFloatNeighbour(el);
    } else if (box.isTableRow2()) {
      return ! ((TableRow) box).hasBreakBefore2() && (! el.hasNextTwin() || hasFloatNeighbour(el));
    } else if (box.isTableRowGroup2()) {
      return ! ((RowGroupBox) box).isBottomBodyGroup() && (! el.hasNextTwin() || hasFloatNeighbour(el));
    } else if (box.isTable()) {
      return box.hasNextTwin() && hasFloatNeighbour(box);
    }
    return false;
  }

  /**
   * Follows the chain of first normal-flow children, skipping generated content, inside el's next
   * twin; true at the first box that passes isPositionedOrFloat or has a later sibling matching
   * the same filter.
   */
  private static boolean hasFloatNeighbour(LayoutBox el) {
    var n = el.getNextTwin();
    if (n != null) {
      Predicate<LayoutBox> f = e -> e.isNormalFlow() && ! e.isGeneratedContent();
      var h = n.findFirstChild(f);
      while (h != null) {
        if (isPositionedOrFloat(h)) {
          return true;
        }
        if (h.findNextSibling(f) != null) {
          return true;
        }
        h = h.findFirstChild(f);
      }
    }
    return false;
  }

  /**
   * True for a first twin, an inline block, a replaced element or an empty box.
   */
  private static boolean isPositionedOrFloat(LayoutBox el) {
    return el.isFirstTwin() || el.isInlineBlock() || el.isReplacedElement()
      || el.isEmpty();
  }

  /**
   * Returns null when box is already first in the container's flow kind, so computeFloatBreak asks
   * for no break at the very start of a container.
   */
  private LayoutBox filterByBreak(LayoutBox box, Container2 kind) {
    if (! box.isFirstIn(kind.getBoxKind())) {
      return box;
    }
    return null;
  }

  /**
   * ORs breaksAfterNode from box up to, but not including, the first generated ancestor; floatd
   * accumulates, so inline ancestors of a float do not count. When nothing hits and a generated
   * ancestor is reached, the first region and sidenote areas still report true; reaching the root
   * reports false.
   */
  public boolean hasBreakAfter(LayoutBox box) {
    var floatd = box.isFloated();
    var has = breaksAfterNode(box, floatd);
    var b = box.getParent();
    while (! has && b != null && ! b.isGenerated()) {
      floatd = floatd || b.isFloated();
      has = has || breaksAfterNode(b, floatd);
      b = b.getParent();
    }
    if (! has && b != null) {
      if (b.isRegionFlowContent()) {
        return ((RegionBox) b).isFirstRegion();
      } else if (b.isSidenoteArea()) {
        return true;
      }
    }
    return has;
  }

  /**
   * The order of the tests matters: a table row answers false even with a break pseudo or marker,
   * and any anonymous box left at that point is read as a BlockBox.
   */
  private boolean breaksAfterNode(LayoutBox b, boolean isFloat) {
    if (b.isTableRow2()) {
      return false;
    } else if (b.isTableRowGroup2()) {
      return ((RowGroupBox) b).isSpecialGroup();
    } else if (b.hasBreakPseudo() || b.hasMarkerPseudoElement()) {
      return true;
    } else if (b.isInline() && ! b.isInlineBlock()) {
      return ! isFloat;
    } else if (b.isAnonymous()) {
      return ((BlockBox) b).isInFloatFlow();
    } else if (b.isFlexItemBox()) {
      var f = b.getParent().getFlexData();
      return f.isWrap() || f.isLayoutReversed();
    } else if (b.isGridItemBox() || b.isGridAreaItem() || b.isTableCaption() || b.isPageFloatArea()) {
      return true;
    } else if (b.isFootnoteArea()) {
      return ! ((FootnoteArea) b).isFixedHeight();
    } else {
      return b.isPageMarginContent() || b.isSidenoteArea();
    }
  }

  /**
   * Reports whether a break between box and the content before it is avoided for kind, in three
   * stages: box's own break-before (extended across following adjoining-empty siblings), then the
   * break-after of the content before it (descending into last children), then the same question
   * for the parent. Children of the view root answer false.
   */
  private boolean requiresBreakFrom(LayoutBox box, FlowType kind) {
    if (box.getParent().isViewRoot()) {
      return false;
    }
    if (isBreakCandidate(box)) {
      if (breaksAtBoundary(box, true, kind)) {
        return true;
      }
      // An adjoining-empty box lets the next sibling's break-before govern the same gap, so the
      // walk goes on while the box just passed is adjoining-empty.
      var b = nextEligibleSibling(box);
      var c = box;
      while (b != null && BreakSpacing.isAdjoiningEmpty(c)) {
        if (b.isBreakable() && breaksAtBoundary(b, true, kind)) {
          return true;
        }
        c = b;
        b = nextEligibleSibling(b);
      }
    }
    if (! box.isTableCell()) {
      var parent = box.getParent();
      var next = previousBreakable(box);
      // With no earlier sibling, the last eligible child of the parent's previous fragments stands
      // for the preceding content.
      while (next == null && parent.hasPrevTwin()) {
        parent = parent.getPrevTwin2();
        next = lastEligibleChild(parent);
      }
      // Special row groups and boxes whose break pseudo sits at the before side are stepped over
      // to reach the real preceding content.
      while (next != null &&
        ((next.isTableRowGroup2() && ((RowGroupBox) next).isSpecialGroup())
          || next.hasBreakPseudoAt(true))) {
        next = previousBreakable(next);
      }
      if (next != null) {
        // A caption or marker on either side of the gap always counts as an avoided break.
        if (box.isTableCaption() || next.isTableCaption()
          || box.hasMarkerPseudoElement() || next.hasMarkerPseudoElement()) {
          return true;
        } else if (breaksInSubtree(next, kind)) {
          return true;
        }
        var c = next;
        var kid = previousBreakable(c);
        while (kid != null && BreakSpacing.isAdjoiningEmpty(c)) {
          if (breaksInSubtree(kid, kind)) {
            return true;
          }
          c = kid;
          kid = previousBreakable(kid);
        }
        // A non-empty preceding box ends the search with false; the parent is asked only when no
        // earlier box was found or every one passed was adjoining-empty.
        if (! BreakSpacing.isAdjoiningEmpty(c)) {
          return false;
        }
      }
    }
    // The climb stops at the container of the kind asked: a page for PAGE, a column for COLUMN,
    // region-flow content for REGION_FLOW_CONTENT; other kinds never climb.
    if ((kind == FlowType.PAGE && ! box.getParent().isPage2()
      || kind == FlowType.COLUMN && ! box.getParent().isColumn()
      || kind == FlowType.REGION_FLOW_CONTENT && ! box.getParent().isRegionFlowContent())
      && requiresBreakFrom(box.getParent(), kind)) {
      return true;
    }
    return false;
  }

  /**
   * Checks el's break-after and then that of its last eligible child, recursively, without
   * entering tables; an avoid value on any box that ends the subtree therefore applies.
   */
  private boolean breaksInSubtree(LayoutBox el, FlowType owner) {
    if (isBreakCandidate(el)) {
      if (breaksAtBoundary(el, false, owner)) {
        return true;
      }
    }
    if (! el.isTable()) {
      var child = lastEligibleChild(el);
      if (child != null) {
        return breaksInSubtree(child, owner);
      }
    }
    return false;
  }

  /**
   * With no owner any avoid value counts. NEXT is first resolved through el's region container,
   * which must then exist. AVOID matches every kind, the specific avoid values only their own
   * kind.
   */
  boolean breaksAtBoundary(LayoutBox el, boolean isBefore, FlowType owner) {
    var value = isBefore ? this.getBreakBefore(el) : getBreakAfter(el);
    if (owner == null) {
      return isAvoidValue(value);
    }
    if (owner == FlowType.NEXT) {
      owner = el.getRegionContainer().getBoxKind();
    }
    switch (value) {
      case AVOID:
        return true;
      case AVOID_COLUMN:
        return owner == FlowType.COLUMN;
      case AVOID_PAGE:
        return owner == FlowType.PAGE;
      case AVOID_REGION:
        return owner == FlowType.REGION_FLOW_CONTENT;
      default:
        return false;
    }
  }

  /**
   * Same mapping as breaksAtBoundary, keyed by ContainerKind instead of FlowType.
   */
  private boolean matchesBreakKind(CssKeyword value, Container2.ContainerKind hc) {
    switch (value) {
      case AVOID:
        return true;
      case AVOID_COLUMN:
        return hc == Container2.ContainerKind.COLUMN;
      case AVOID_PAGE:
        return hc == Container2.ContainerKind.PAGE;
      case AVOID_REGION:
        return hc == Container2.ContainerKind.REGION_FLOW_CONTENT;
      default:
        return false;
    }
  }

  /**
   * Any avoid value of break-inside, taken from the nearest ancestor that sets one, avoids the
   * break.
   */
  public boolean avoidsBreak(LayoutBox el) {
    var value = resolveBreakValue(el);
    switch (value) {
      case AVOID:
      case AVOID_COLUMN:
      case AVOID_PAGE:
      case AVOID_REGION:
        return true;
      default:
        return false;
    }
  }

  /**
   * Skips absolute boxes, page-float anchors, marker hosts and columns that are neither spanning
   * nor last; a flex item in a row layout is replaced by the first item of its flex line, so a
   * whole line is judged as one unit.
   */
  private static LayoutBox previousBreakable(LayoutBox box) {
    do {
      box = box.getPrevSibling();
    } while (box != null && (box.isAbsolutelyPositioned()
      || box.isPageFloatAnchor() || box.hasMarkerPseudoElement()
      || box.isColumn() && ! ((ColumnBox) box).isSpanning() && ! ((ColumnBox) box).isLast()));
    if (box != null && box.isFlexItemBox() && ! box.getParent().getFlexData().isColumn()) {
      var fil = ((FlexItem) box).getLine();
      if (fil != null) {
        box = fil.getFirstItem();
      }
    }
    return box;
  }

  /**
   * Skips the same kinds of boxes as previousBreakable except columns, and does no flex-line
   * mapping.
   */
  private static LayoutBox nextEligibleSibling(LayoutBox box) {
    do {
      box = box.getNextSibling();
    } while (box != null && (box.isAbsolutelyPositioned()
      || box.isPageFloatAnchor() || box.hasMarkerPseudoElement()));
    return box;
  }

  /**
   * Starts at the last child and steps back past absolute boxes, page-float anchors and marker
   * hosts; null when only such children exist.
   */
  private static LayoutBox lastEligibleChild(LayoutBox box) {
    var b = box.getLastChild();
    while (b != null && (b.isAbsolutelyPositioned()
      || b.isPageFloatAnchor() || b.hasMarkerPseudoElement())) {
      b = b.getPrevSibling();
    }
    return b;
  }

  /**
   * Lifts the run of anonymous siblings around box out of its parent. box needs a parent and a
   * grandparent, or IllegalArgumentException is thrown. A stacking-context parent has the start of
   * the run placed beside the grandparent and the siblings after the run wrapped by the builder; a
   * parent with the box flag gets a new fragment after it, into which the run is moved. finish
   * lays out the new box at once.
   */
  public void collapseBlockBox(BlockBox box, boolean finish) {
    if (box.getParent() == null || box.getParent().getParent() == null) {
      throw new IllegalArgumentException("invalid box");
    } else if (box.getParent().isStackingContext()) {
      var lc = box.getParent().getLastChild();
      var first = findOuterWrapper(box, false);
      var end = findOuterWrapper(box, true);
      first.insertAdjacentToGrandparent(false);
      var ds = end.getNextSibling();
      if (ds != null) {
        var w = getBoxTreeBuilder().createWrapperBox(ds, lc, null);
        if (finish) {
          w.layout();
        }
      }
    } else if (! box.getParent().hasBoxFlag()) {
      throw new IllegalArgumentException("unsupported block box");
    } else {
      // The new fragment goes right after the parent in the grandparent, so the moved run keeps
      // its place in document order.
      var b = insertBoxOf(box.getParent(), true);
      box.getParent().getParent().insertChild(b, box.getParent().getNextSibling());
      var first = findOuterWrapper(box, false);
      var end = findOuterWrapper(box, true);
      var ds = end.getNextSibling();
      if (ds != null) {
        ds.insertAdjacent(false, b);
      }
      box.getParent().getParent().moveRange(first, end, b);
      if (finish) {
        b.layout();
      }
      var p = box.getParent();
      // If box has ended up under a stacking context it is collapsed again through the
      // stacking-context branch.
      if (p != null && p.isStackingContext()) {
        collapseBlockBox(box, finish);
      }
    }
  }

  /**
   * Matches the two parent kinds collapseBlockBox accepts; other parents make it throw.
   */
  public boolean hasWrapperParent(BlockBox br) {
    var p = br.getParent();
    return p != null && (p.hasBoxFlag() || p.isStackingContext());
  }

  /**
   * Steps through siblings in one direction while they are anonymous and returns the last
   * anonymous one reached, or box itself when box is not anonymous.
   */
  private LayoutBox findOuterWrapper(LayoutBox box, boolean reverse) {
    var last = box;
    while (last != null && last.isAnonymous()) {
      box = last;
      last = last.getSibling(reverse);
    }
    return box;
  }

  public boolean canBreakBefore(LayoutBox box) {
    return checkBreakEligibility(box, false);
  }

  /**
   * For the before check (after false) the box's last visible child must not have a next fragment
   * with children; both checks need a region container and a false canBreakAcrossNodes. The
   * assignment inside the condition runs only when after is false.
   */
  private boolean checkBreakEligibility(LayoutBox box, boolean after) {
    final LayoutBox lastChild;
    return (after || (lastChild = box.getLastVisibleChild()) == null || ! lastChild.hasNextTwin()
      || ! lastChild.getNextTwin().hasChildren())
      && box.getRegionContainer() != null
      && !canBreakAcrossNodes(box);
  }

  /**
   * Only childless, non-replaced boxes qualify, and not a fast table with a first row. A generated
   * container qualifies when it is the last of a chain with a predecessor; any other box when it
   * is the last fragment with an earlier one.
   */
  public boolean isBreakSuppressed(LayoutBox box) {
    if (box.hasChildren() || box.isReplacedElement()) {
      return false;
    } else if (box.isFastTable() && ((FastTableBox) box).getFirstRow() != null) {
      return false;
    } else if (box.isGenerated()) {
      return ((Container2)box).getPreviousContainer() != null
        && ((Container2)box).getNextContainer() == null;
    }
    return box.hasPrevTwin() && ! box.hasNextTwin();
  }

  /**
   * Boxes without twins are never counted as empty here, and break-pseudo children are ignored.
   * The first pass over the children rules out any child without a twin before the second pass
   * recurses, so the costly recursion runs only when every child could still be empty.
   */
  public static boolean isEmptyRecursive(LayoutBox box) {
    if (! box.hasTwin()) {
      return false;
    }
    LayoutBox child = box.getFirstChild();
    while (child != null && child.hasBreakPseudo()) {
      child = child.getNextSibling();
    }
    if (child == null) {
      return true;
    }
    while (child != null) {
      if (! child.hasBreakPseudo() && ! child.hasTwin()) {
        return false;
      }
      child = child.getNextSibling();
    }
    child = box.getFirstChild();
    while (child != null) {
      if (! child.hasBreakPseudo() && ! isEmptyRecursive(child)) {
        return false;
      }
      child = child.getNextSibling();
    }
    return true;
  }


  /**
   * Absolute boxes and non-candidates answer false. With paging the test is for a page start
   * (page-name change, column parity, forced break-before); without it, a forced break-after while
   * an enclosing page, column or region container still has layout pending.
   */
  public boolean needsBreak(LayoutBox box, boolean paging) {
    if (isBreakCandidate(box) && ! box.isAbsolutelyPositioned()) {
      if (paging) {
        return requiresPageBreak(box);
      }
      return hasPendingBreak(box);
    }
    return false;
  }

  /**
   * Only boxes without a previous sibling are examined, except table cells. It looks for a forced
   * break-before down the first-child chain and up the ancestors that start their fragment chain,
   * then for a forced break-after down the last-child chain of the previous container or previous
   * fragment.
   */
  public boolean hasAdjacentBreak(LayoutBox box) {
    if (box.hasPrevSibling() && ! box.isTableCell()) {
      return false;
    }
    var b = box;
    while (b != null && isBreakCandidate(b)) {
      if (! b.hasPrevTwin() && isForcedBreakValue(b, true)) {
        return true;
      }
      b = b.getFirstChild();
    }
    b = box.getParent();
    while (b != null && ! b.isGenerated() && ! b.hasPrevTwin()) {
      if (isBreakCandidate(b) && isForcedBreakValue(b, true)) {
        return true;
      }
      b = b.getParent();
    }
    if (b == null) {
      return false;
    }
    var last = b.isGenerated() ? ((Container2)b).getPreviousContainer() : b.getPrevTwin2();
    if (last == null) {
      return false;
    }
    b = last.getLastChild();
    while (b != null && isBreakCandidate(b)) {
      if (isForcedBreakValue(b, false)) {
        return true;
      }
      b = b.getLastChild();
    }
    return false;
  }

  /**
   * A box whose page is already laid out never asks for a new page here.
   */
  private boolean requiresPageBreak(LayoutBox box) {
    if (PageBox.isPageLaidOut(box)) {
      return false;
    }
    if (isPageNameChanged(box)) {
      return true;
    }
    if (box.isNormalFlow() && hasParityMismatch(box)) {
      return true;
    }
    return isForcedBreakValue(box, true);
  }

  /**
   * COLUMN, LEFT, RIGHT, PAGE, REGION and ALWAYS count as forced; every other keyword, avoid
   * values included, does not.
   */
  private boolean isForcedBreakValue(LayoutBox box, boolean before) {
    var prop = before ? getBreakBefore(box) : getBreakAfter(box);
    switch (prop) {
      case COLUMN:
      case LEFT:
      case RIGHT:
      case PAGE:
      case REGION:
      case ALWAYS:
        return true;
      default:
        return false;
    }
  }

  /**
   * When isAtSide(PAGE, true) holds the name is compared with the page before box's page; with no
   * page, or no previous page, the answer is false.
   */
  private boolean isPageNameChanged(LayoutBox box) {
    var b = box.getPageArea();
    if (b != null && box.isAtSide(FlowType.PAGE, true)) {
      b = box.getPageArea().getPreviousContainer();
    }
    if (b != null) {
      return PageBox.isNameChanged(b, box);
    }
    return false;
  }

  /**
   * True when the parity disagrees with the spanning state of the column ancestor or of its
   * previous container, or when those two column containers differ per hasSideMismatch; null
   * parity or no column ancestor gives false.
   */
  private boolean hasParityMismatch(LayoutBox box) {
    var ca = box.getColumnAncestor();
    if (ca == null) {
      return false;
    }
    var e = resolveBreakParity(box);
    if (e == null) {
      return false;
    }
    if (e.booleanValue() != ca.isSpanning()) {
      return true;
    }
    ColumnBox cb = ca.getPreviousContainer();
    if (cb != null && e.booleanValue() != cb.isSpanning()) {
      return true;
    }
    if (hasSideMismatch(cb, ca)) {
      return true;
    }
    return false;
  }

  /**
   * Needs a column ancestor on both sides. Different spanning states differ; so do different
   * parents when the layout node of the first one's parent, read as a MultiColumnFormatter, is
   * balanced.
   */
  public boolean hasSideMismatch(LayoutBox box, LayoutBox container) {
    if (box == null || container == null) {
      return false;
    }
    var c1 = box.getColumnAncestor();
    if (c1 == null) {
      return false;
    }
    var c2 = container.getColumnAncestor();
    if (c2 == null) {
      return false;
    }
    if (c1.isSpanning() != c2.isSpanning()) {
      return true;
    }
    var p = c1.getParent();
    if (p != c2.getParent() && ((MultiColumnFormatter) p.getLayoutNode()).getBalanced()) {
      return true;
    }
    return false;
  }

  /**
   * Only a forced break-after counts, and only while some enclosing page, column or region-flow
   * container still has layout pending.
   */
  private boolean hasPendingBreak(LayoutBox box) {
    if (isForcedBreakValue(box, false)) {
      for (var b = box; b != null; b = b.getParent()) {
        if ((b.isPage2() || b.isColumn() || b.isRegionFlowContent()) && ((Container2) b).isLayoutPending()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Walks the preceding siblings that are skipped for break purposes and reports whether the box
   * starts the flow or follows a break marker.
   */
  public static boolean isAtStartOfFlow(LayoutBox box, boolean ignoreBreaks) {
    LayoutBox prev = box.getPrevSibling();
    // Skipped predecessors are absolute boxes, marker hosts, and adjoining-empty boxes when
    // neither side floats, prev is no page-float anchor and has no floated descendant, and, unless
    // ignoreBreaks, both share a page name and no break separates them. box steps back together
    // with prev, so the break test is applied to each adjacent pair.
    while (prev != null && (prev.isAbsolutelyPositioned() || prev.hasMarkerPseudoElement()
      || BreakSpacing.isAdjoiningEmpty(prev) && ! box.isFloated() && ! prev.isFloated() && ! prev.isPageFloatAnchor()
        && prev.findDescendant((Predicate<LayoutBox>) d -> d.isFloated(), false, true) == null
        && (ignoreBreaks || Objects.equals(box.getPageName(), prev.getPageName())
          && ! box.getLayoutContext().getFragmentBreaker().needsBreak(prev, false) && ! box.getLayoutContext().getFragmentBreaker().needsBreak(box, true)))) {
      prev = prev.getPrevSibling();
      box = box.getPrevSibling();
    }
    // A preceding box whose break pseudo sits at the before side also counts as a start of flow.
    if (prev != null && prev.hasBreakPseudoAt(true)) {
      return true;
    }
    return prev == null;
  }

  /**
   * Non-floated boxes report break-before only on the fragment where isFirstTwin holds. Row flex
   * items report the value of their flex line.
   */
  public CssKeyword getBreakBefore(LayoutBox box) {
    if (! box.isFirstTwin() && ! box.isFloated()) {
      return CssKeyword.AUTO;
    }
    if (box.isFlexItemBox()) {
      if (! box.getParent().getFlexData().isColumn()) {
        var line = ((FlexItem) box).getLine();
        if (line != null) {
          return line.getMinContent();
        }
      }
    } else if (box.isTableRow2()) {
      if (((TableRow) box).suppressesBreakBefore()) {
        return CssKeyword.AUTO;
      }
    } else if (box.isTableRowGroup2() && ((RowGroupBox) box).isTopBodyGroup()) {
      return CssKeyword.AUTO;
    }
    return box.getResolvedBreakBefore();
  }

  /**
   * Non-floated boxes report break-after only on the fragment where isLastTwin holds.
   */
  public CssKeyword getBreakAfter(LayoutBox box) {
    if (! box.isLastTwin() && ! box.isFloated()) {
      return CssKeyword.AUTO;
    }
    if (box.isFlexItemBox()) {
      if (! box.getParent().getFlexData().isColumn()) {
        var line = ((FlexItem) box).getLine();
        if (line != null) {
          return line.getMaxContent();
        }
      }
    } else if (box.isTableRow2()) {
      if (((TableRow) box).hasBreakBefore2()) {
        return CssKeyword.AUTO;
      }
    } else if (box.isTableRowGroup2() && ((RowGroupBox) box).isBottomBodyGroup()) {
      return CssKeyword.AUTO;
    }
    return box.getResolvedBreakAfter();
  }

  /**
   * Last fragments and floats always qualify. Other fragments qualify only with checkPrevious, and
   * then only when no box down the first-visible-child chain of the next fragment passes
   * isPositionedOrFloat.
   */
  private boolean inheritsBreakFromChild(LayoutBox br, boolean checkPrevious) {
    if (! br.isLastTwin() && ! br.isFloated()) {
      if (! checkPrevious) {
        return false;
      }
      var b = br.getNextTwin();
      while (b != null) {
        if (isPositionedOrFloat(b)) {
          return false;
        }
        b = b.getFirstVisibleChild();
      }
    }
    return true;
  }

  /**
   * Takes the first non-AUTO break-inside from box upward, stopping before the first generated
   * ancestor; AUTO when none sets one.
   */
  public CssKeyword resolveBreakValue(LayoutBox box) {
    var value = CssKeyword.AUTO;
    while (box != null && value == CssKeyword.AUTO && ! box.isGenerated()) {
      value = box.getEffectiveBreakInside();
      box = box.getParent();
    }
    return value;
  }

  /**
   * Ranks keywords: AUTO 0, avoid values 1, REGION 2, COLUMN 3, ALWAYS and PAGE 4, the side
   * keywords 5, anything else -1.
   */
  public static short breakPriority(CssKeyword value) {
    switch (value) {
      case AVOID:
      case AVOID_PAGE:
      case AVOID_REGION:
      case AVOID_COLUMN:
        return 1;
      case AUTO:
        return 0;
      case ALWAYS:
      case PAGE:
        return 4;
      case LEFT:
      case RIGHT:
      case RECTO:
      case VERSO:
        return 5;
      case REGION:
        return 2;
      case COLUMN:
        return 3;
      default:
        return -1;
    }
  }

  /**
   * Null when either side is null. Ties keep first, and keywords ranked 0 or lower give AUTO.
   * Example: COLUMN (3) with PAGE (4) gives PAGE, PAGE with COLUMN also gives PAGE, AVOID with
   * AUTO gives AVOID, AUTO with AUTO gives AUTO.
   */
  public static CssKeyword strongerBreak(CssKeyword first, CssKeyword second) {
    if (first != null && second != null) {
      var result = CssKeyword.AUTO;
      short best = 0;
      short priority = breakPriority(first);
      if (priority > best) {
        result = first;
        best = priority;
      }
      if (breakPriority(second) > best) {
        result = second;
      }
      return result;
    }
    return null;
  }

  public static boolean isAvoidValue(CssKeyword value) {
    switch (value) {
      case AVOID:
      case AVOID_PAGE:
      case AVOID_REGION:
      case AVOID_COLUMN:
        return true;
      default:
        return false;
    }
  }

  /**
   * Operator precedence makes this: a breakable box without a marker, or any table row, row group,
   * flex item or float.
   */
  private static boolean isBreakCandidate(LayoutBox box) {
    return box.isBreakable() && ! box.hasMarkerPseudoElement() || box.isTableRow2() || box.isTableRowGroup2()
      || box.isFlexItemBox() || box.isFloated();
  }

  /**
   * Searches ancestors only, not box itself, stopping at the first generated box; null also when
   * flex fragmentation is off.
   */
  public static FlexItem findFlexItemAncestor(LayoutBox box) {
    if (! box.getLayoutContext().isFlexFragmentationEnabled()) {
      return null;
    }
    do {
      box = box.getParent();
      if (box == null || box.isGenerated()) {
        return null;
      }
    } while (! box.isFlexItemBox());
    return (FlexItem) box;
  }

  /**
   * Asks findBreakNeighbour where the break may go. A box not yet first in the container's flow
   * gets a break-before request; one already first can only move the break to its spanning column
   * container, when that is not the first sibling, in the kind of the region container around it.
   */
  public BreakRequest computeBreakBefore(LayoutBox el, Container2 cg) {
    var box = findBreakNeighbour(el, cg.getKind());
    if (box == null) {
      return null;
    }
    if (! box.isFirstIn(cg.getBoxKind())) {
      return breakAt(box, cg.getBoxKind());
    }
    var p = box.getContainerOfType(cg.getKind());
    if (p != null && p.isColumn() && ((ColumnBox) p).isSpanning()
      && ! p.isFirstSibling()) {
      return breakAt(p, p.findRegionContainer(false).getBoxKind());
    }
    return null;
  }

  /**
   * Finds the box before which a break can go when avoid rules forbid it at node. The climb passes
   * ancestors that continue an earlier fragment, do not avoid breaking inside for kind, are
   * non-spanning columns, or are first in the NEXT flow (this last only when a column container is
   * not strict); the first ancestor passing none of these restarts the search, and a generated
   * container of kind ends the climb.
   */
  private LayoutBox findBreakNeighbour(LayoutBox node, Container2.ContainerKind kind) {
    boolean header = kind == Container2.ContainerKind.COLUMN ? node.getRegionContainer().isStrict() : false;
    var b = node.getParent();
    while (b != null
      && (b.hasPrevTwin() || !matchesBreakKind(b.getEffectiveBreakInside(), kind)
      || b.isColumn() && !((ColumnBox) b).isSpanning()
      || b.isFirstIn(FlowType.NEXT) && ! header)) {
      b = b.getParent();
      if (b != null && b.isGenerated() && ((Container2) b).getKind() == kind) {
        b = null;
        break;
      }
    }
    if (b != null) {
      return findBreakNeighbour(b, kind);
    } else if (! node.isTableCell() && ! (node.isTableRowGroup2() && ((RowGroupBox) node).isFirstBody())) {
      // Without an avoid rule at node, or with a forced break-before, node is the answer.
      if (isBreakCandidate(node) && isForcedBreakValue(node, true) || ! requiresBreakFrom(node, kind.getBoxKindValue())) {
        var prev = node.getPrevSibling();
        // A preceding breakable box with layout content whose line box sits at the bottom takes
        // the break instead of node.
        if (prev != null && node.isBreakable() && prev.isBreakable() && prev.hasLayoutContent()
          && prev.getLineBox().getPosition() == CssKeyword.BOTTOM) {
          return prev;
        }
        return node;
      }
      // An earlier sibling that does not avoid breaks inside restarts the search from the nearest
      // block above its last leaf.
      var adjacent = previousBreakable(node);
      if (adjacent != null && !avoidsBreak(adjacent)) {
        b = adjacent.getLastLeaf();
        while (b != null && b != adjacent) {
          if (b.isBlock2()) {
            return findBreakNeighbour(b, kind);
          }
          b = b.getParent();
        }
      }
      b = node.getParent();
      // With no earlier sibling, the parent's previous fragments are searched while they share the
      // same container of kind; when that shared container is null the search gives up.
      while (adjacent == null && b.hasPrevTwin()) {
        var cg = b.getContainerOfType(kind);
        if (cg != b.getPrevTwin2().getContainerOfType(kind)) {
          break;
        } else if (cg == null) {
          return null;
        }
        b = b.getPrevTwin2();
        adjacent = lastEligibleChild(b);
      }
      if (adjacent != null) {
        // Descends through last eligible children while they are blocks, restarting from the first
        // non-block reached.
        while (adjacent != null && adjacent.isBlock2()) {
          adjacent = lastEligibleChild(adjacent);
        }
        if (adjacent != null) {
          return findBreakNeighbour(adjacent, kind);
        }
        return null;
      }
      b = node.getParent();
      // Otherwise the parent is tried, unless isBreakBlockedBy says it sits directly in a
      // container of kind.
      if (!isBreakBlockedBy(kind, b)) {
        return findBreakNeighbour(b, kind);
      }
      return null;
    }
    return findBreakNeighbour(node.getParent(), kind);
  }

  /**
   * For pages, a parent whose own parent is a page blocks the climb; otherwise a content-container
   * parent whose own parent, read as Container2, has the same kind.
   */
  private boolean isBreakBlockedBy(Container2.ContainerKind kind, LayoutBox parent) {
    if (kind == Container2.ContainerKind.PAGE) {
      var a = parent.getParent();
      return a != null && a.isPage2();
    } else if (parent.isContentContainer()) {
      var a = parent.getParent();
      return a != null && ((Container2) a).getKind() == kind;
    }
    return false;
  }

  /**
   * always reads the break-before side; otherwise the break-after side, with force passed on as
   * checkPrevious.
   */
  public BreakRequest getBreakFor(LayoutBox box, boolean always, boolean force) {
    return always ? resolveAlwaysBreak(box) : breakFromValue(box, force);
  }

  /**
   * Checked in order: a page-name change in paged contexts, then column parity for normal-flow
   * boxes, then the break-before keyword. ALWAYS means a page in paged contexts and CONTINUOUS
   * otherwise.
   */
  private BreakRequest resolveAlwaysBreak(LayoutBox node) {
    if (getContext().isPaged() && node.isPageBreakCandidate()) {
      var c = breakFromBarrier(node);
      if (c != null) {
        return c;
      }
    }
    if (node.isNormalFlow()) {
      var c = breakFromParity(node);
      if (c != null) {
        return c;
      }
    }
    var value = getBreakBefore(node);
    switch (value) {
      case ALWAYS:
        return breakAtType(node, true, getContext().isPaged() ? FlowType.PAGE : FlowType.CONTINUOUS);
      case LEFT:
      case RIGHT:
      case PAGE:
        return breakAtType(node, true, FlowType.PAGE);
      case REGION:
        return breakAtType(node, true, FlowType.REGION_FLOW_CONTENT);
      case COLUMN:
        return breakAtType(node, true, FlowType.COLUMN);
      default:
        return null;
    }
  }

  /**
   * A box already first on its page gets no request even when the name changes.
   */
  private BreakRequest breakFromBarrier(LayoutBox el) {
    PageBox pg = el.getPageArea();
    if (pg != null && PageBox.isNameChanged(pg, el)
      && ! el.isFirstIn(FlowType.PAGE)) {
      return BreakRequest.of(el, el.getPageName());
    }
    return null;
  }

  /**
   * Parity true asks for a spanning part, false for a non-spanning one, but only when that differs
   * from the current column ancestor.
   */
  private BreakRequest breakFromParity(LayoutBox el) {
    ColumnBox ca = el.getColumnAncestor();
    if (ca != null) {
      var p = resolveBreakParity(el);
      if (p != null && p.booleanValue() != ca.isSpanning()) {
        return BreakRequest.of(el, p.booleanValue());
      }
    }
    return null;
  }

  /**
   * For page breaks the box is always the target. The flag table is as follows. ALWAYS and PAGE
   * set only right, when the box is at the page top. LEFT on a left page, or RIGHT on a right
   * page, sets lrw and right-at-top. The other side sets lrw and min only at the page top. For
   * other kinds, a box already at the top of that kind gets no request.
   */
  private BreakRequest breakAtType(LayoutBox box, boolean before, FlowType kind) {
    boolean atTop = box.isFirstIn(kind);
    LayoutBox b = null;
    boolean lrw = false;
    boolean min = false;
    boolean right = false;
    if (kind == FlowType.PAGE) {
      boolean rightPage = box.getPageArea().isRightPage();
      var val = getBreakBefore(box);
      switch (val) {
        case PAGE:
        case ALWAYS:
          right = atTop;
          b = box;
          break;
        case LEFT:
          b = box;
          if (!rightPage) {
            lrw = true;
            right = atTop;
          } else if (atTop) {
            lrw = min = true;
          }
          break;
        case RIGHT:
          b = box;
          if (!rightPage) {
            if (atTop) {
              lrw = min = true;
            }
          } else {
            lrw = true;
            right = atTop;
          }
          break;
        default:
          return null;
      }
    } else if (kind == FlowType.REGION_FLOW_CONTENT && ! atTop) {
      RegionBox rb = box.getRegionFlowContainer();
      if (rb == null || rb.isFirstRegion()) {
        return null;
      }
      b = box;
    } else if (kind == FlowType.COLUMN && ! atTop) {
      var c = box.getColumnAncestor();
      if (c == null || c.isSpanning()) {
        return null;
      }
      b = box;
    } else if (! atTop) {
      b = box;
    }
    if (b == null) {
      return null;
    }
    // A first body group of a table with a header row hands the request to the table grid, and
    // right is recomputed for the grid's own position.
    if (b.isTableRowGroup2()) {
      var gb = (RowGroupBox) b;
      var tb = gb.getTableGrid();
      if (gb.isFirstBody() && tb.getHeaderFirstRow() != null) {
        b = tb;
        right = tb.isFirstIn(kind);
      }
    }
    return BreakRequest.of(b, before, kind, lrw, min, right);
  }

  /**
   * Reads break-after; a non-last fragment whose own value is AUTO may take the resolved value
   * when inheritsBreakFromChild allows it.
   */
  private BreakRequest breakFromValue(LayoutBox box, boolean checkPrevious) {
    var breakStyle = getBreakAfter(box);
    if (breakStyle == CssKeyword.AUTO && !box.isLastTwin() && inheritsBreakFromChild(box, checkPrevious)) {
      breakStyle = box.getResolvedBreakAfter();
    }
    BreakRequest request = null;
    // Only the page kinds go through breakForValue; COLUMN and REGION build plain break-after
    // requests.
    switch (breakStyle) {
      case ALWAYS:
        if (!getContext().isPaged()) {
          request = breakAtType(box, false, FlowType.CONTINUOUS);
          break;
        }
        // in paged media "always" is handled like a page break
      case LEFT:
      case RIGHT:
      case PAGE:
        request = breakForValue(box, breakStyle);
        break;
      case COLUMN:
        request = BreakRequest.of(box, false, FlowType.COLUMN);
        break;
      case REGION:
        request = BreakRequest.of(box, false, FlowType.REGION_FLOW_CONTENT);
        break;
      default:
        break;
    }
    return request;
  }

  /**
   * getPageArea must not be null here. res and use are set only when the side requested is the
   * current page's, as the page after it has the other side. use is also cleared when the next
   * page is already laid out, and for RIGHT only if it has content. A box that ends on its page
   * (no next fragment) with res and use asks for the blank page alone (hidden); else use locks.
   */
  private BreakRequest breakForValue(LayoutBox box, CssKeyword style) {
    var p = box.getPageArea();
    var tp = box.isAtSide(FlowType.PAGE, false);
    var res = false;
    var use = false;
    switch (style) {
      case LEFT:
        if (p.isLeftPage()) {
          if (tp && PageBox.isPageLaidOut(p.getNextContainer())) {
            tp = false;
          }
          res = true;
          use = tp;
        }
        break;
      case RIGHT:
        if (p.isRightPage()) {
          if (tp) {
            PageBox np = p.getNextContainer();
            if (PageBox.isPageLaidOut(np) && np.getFirstChildBox() != null) {
              tp = false;
            }
          }
          res = true;
          use = tp;
        }
        break;
      case ALWAYS:
      case PAGE:
        use = tp && box.isNormalFlow();
        break;
      default:
        return null;
    }
    // a forced break before the next box (on the parent's next part once the page is split) wins:
    // that break asks for its own side
    var next = res ? box.getNextVisibleSibling() : null;
    if (res && next == null && box.getParent() != null && box.getParent().getNextPart() != null) {
      next = box.getParent().getNextPart().getFirstChild();
    }
    var before = next != null ? getBreakBefore(next) : CssKeyword.AUTO;
    if (before == CssKeyword.LEFT || before == CssKeyword.RIGHT || before == CssKeyword.PAGE || before == CssKeyword.ALWAYS) {
      res = use = false;
    }
    // Example: RIGHT on a right page with tp set, a next page not yet laid out, no forced break on
    // the next box and box a first fragment gives res and use true, so the request asks for a
    // blank page and does not lock the side.
    var blank = res && use && box.isFirstTwin();
    return BreakRequest.of(box, false, FlowType.PAGE, res, blank, use && !blank);
  }

  /**
   * Builds a request when box, placed from minY, overflows. A box that is itself a column or
   * region-flow container uses node's region container. Outside columns and regions, a break-after
   * on node or on box's parent already handles it, so null is returned.
   */
  public BreakRequest computeFloatBreak(LayoutBox node, LayoutBox box, float minY) {
    var cg = box.isColumn() || box.isRegionFlowContent() ? node.getRegionContainer() : box.getRegionContainer();
    if (cg == null) {
      return null;
    } else if (!cg.isColumn() && !cg.isRegionFlowContent()) {
      if (box.isColumn() || box.isRegionFlowContent()) {
        if (hasBreakAfter(node)) {
          return null;
        }
      } else if (! box.getParent().isGenerated() && hasBreakAfter(box.getParent())) {
        return null;
      }
    }
    if (! node.hasContainerFlow()) {
      return null;
    }
    // The span includes the trailing spacing from computeSpan; only a result that distanceToNext
    // puts below zero, within tolerance, goes on.
    var h = computeSpan(node, box, minY);
    if (! FloatTolerance.isLessThan(node.getLayoutNode().distanceToNext(h), 0)) {
      return null;
    }
    if (cg.isColumn() && ((ColumnBox) cg).isSpanning() && hasFlowBreakBelow(cg)) {
      return null;
    }
    // A non-spanning column box is broken as it stands; anything else goes through
    // computeBreakBefore, and a strict container with no such box gets no request.
    var target = box;
    if (! box.isColumn() || ((ColumnBox) box).isSpanning()) {
      var brk = computeBreakBefore(box, cg);
      target = brk != null ? brk.getBox() : null;
    }
    if (target == null) {
      if (cg.isStrict()) {
        return null;
      }
      target = filterByBreak(box, cg);
    }
    if (target == null) {
      return null;
    } else if (! target.getParent().isGenerated() && hasBreakAfter(target.getParent())) {
      return null;
    }
    // When the target is the spanning column container itself, the break is requested in the kind
    // of the region container around it.
    if (cg.isColumn() && ((ColumnBox) cg).isSpanning() && target == cg) {
      cg = target.getParent().getRegionContainer();
    }
    if (cg.isContinuous()) {
      return null;
    }
    return breakAt(target, cg.getBoxKind());
  }

  /**
   * Climbs from cg through spanning columns; false at the first other generated box, true at an
   * anonymous block in float flow.
   */
  private boolean hasFlowBreakBelow(Container2 cg) {
    var a = (LayoutBox) cg;
    while (a != null) {
      if (a.isGenerated() && (! a.isColumn() || ! ((ColumnBox) a).isSpanning())) {
        return false;
      } else if (a.isAnonymous() && ((BlockBox) a).isInFloatFlow()) {
        return true;
      }
      a = a.getParent();
    }
    return false;
  }

  /**
   * Always a break-before request.
   */
  public BreakRequest breakAt(LayoutBox box, FlowType kind) {
    return BreakRequest.of(box, true, kind);
  }

  /**
   * Only boxes with a next fragment, or generated containers with a next container, can be merged.
   */
  public MergeAnchor getMergeCandidate(LayoutBox el) {
    if (! el.hasNextTwin() && ! (el.isGenerated() && ((Container2)el).getNextContainer() != null)) {
      return ((MergeAnchor) null);
    }
    return findMergeCandidate(el);
  }

  /**
   * Refuses when a break may not go before node, for cells whose row was split or whose later
   * fragments are all empty, and when the next part has a page break, node has a pending
   * break-after, the first and last children would break, or a balanced multi-column box lies on
   * the shared path.
   */
  public MergeAnchor findMergeCandidate(LayoutBox node) {
    if (!canBreakBefore(node)) {
      return null;
    } else if (node.isTableCell()) {
      if (node.getParent().hasBeenSplit()) {
        return ((MergeAnchor) null);
      }
      boolean hasChild = false;
      var b = node.getNextTwin();
      while (b != null && ! hasChild) {
        if (b.hasChildren()) {
          hasChild = true;
        }
        b = b.getNextTwin();
      }
      if (! hasChild) {
        return ((MergeAnchor) null);
      }
    }
    LayoutBox block = null;
    // An unsplit box merges with its next twin; columns and region-flow content fall back to their
    // next container.
    if (! node.hasBeenSplit() && node.hasNextTwin()) {
      block = node.getNextTwin();
    } else if (node.isColumn() || node.isRegionFlowContent()) {
      block = ((Container2) node).getNextContainer();
    }
    if (block == null || needsBreak(node, false)
      || needsBreak(block, true)) {
      return ((MergeAnchor) null);
    }
    var firstChild = block.findFirstChild(b -> !b.hasBreakPseudo());
    var last = node.findLastChild(bx -> !bx.hasBreakPseudo());
    if ((firstChild != null && needsBreak(firstChild, true))
      || (last != null && needsBreak(last, false))
      || isFloatConflict(node, block)) {
      return ((MergeAnchor) null);
    }
    return wrapCandidate(node);
  }

  /**
   * Climbs both chains in step while box is generated or the next box is box's next twin; a
   * balanced multi-column box on the way blocks the merge.
   */
  private boolean isFloatConflict(LayoutBox box, LayoutBox container) {
    var next = container;
    while (box != null && next != null && (box.isGenerated()
      || box.getNextTwin() == next)) {
      if (box.isMultiColumn() && ((MultiColumnFormatter) box.getLayoutNode()).getBalanced()) {
        return true;
      }
      box = box.getParent();
      next = next.getParent();
    }
    return false;
  }

  /**
   * after is true, so only the region-container and canBreakAcrossNodes tests apply. For a
   * breakable el the anchor is box when box has a next twin and is no block, table or row group;
   * otherwise el itself when it has a next twin.
   */
  public MergeAnchor findFloatMergeCandidate(LayoutBox el, LayoutBox box) {
    if (checkBreakEligibility(el, true)) {
      if (el.isBreakable()) {
        if (box.hasNextTwin() && ! box.isBlock2() && ! box.isTable()
          && ! box.isTableRowGroup2()) {
          return wrapCandidate(box);
        }
      } else if (el.hasNextTwin()) {
        return wrapCandidate(el);
      }
    }
    return ((MergeAnchor) null);
  }

  public MergeAnchor wrapCandidate(LayoutBox box) {
    return box != null ? new MergeAnchor(box) : null;
  }

  /**
   * A cell is replaced by its box, and a row with an open top by its table grid; the row test runs
   * on the result of the cell step.
   */
  public LayoutBox resolveEffective(LayoutBox box) {
    if (box.isTableCell()) {
      box = ((TableCell2) box).getBox();
    }
    if (box.isTableRow2()) {
      var te = (TableRow) box;
      if (te.hasOpenTop()) {
        box = te.getTableGrid();
      }
    }
    return box;
  }

  /**
   * Returns the first box from box onward that, with its next sibling, forms a mergeable pair:
   * both anonymous, in normal flow, with no pseudo-class, wrapper, border box, caption, generated,
   * region or multi-column box, no avoid value between them, and the first not adjoining-empty.
   * With no such pair it returns the last sibling.
   */
  LayoutBox findLastMergeable(LayoutBox box) {
    var b = box;
    var p = box.getNextSibling();
    while ( p != null && (((! b.isAnonymous() || ! p.isAnonymous()) || b.hasAnyPseudoClass() || p.hasAnyPseudoClass()
      || b.isAnyTableWrapper() || p.isAnyTableWrapper() || b.isBorderBox() || p.isBorderBox() || b.isTableCaption()
      || p.isTableCaption() || ! b.isNormalFlow() || ! p.isNormalFlow() || b.isGenerated() || p.isGenerated() || b.isRegion()
      || p.isRegion() || b.isMultiColumn() || p.isMultiColumn() || breaksAtBoundary(b, false, null) || breaksAtBoundary(p, true, null)
      || BreakSpacing.isAdjoiningEmpty(b)))) {
      b = p;
      p = p.getNextSibling();
    }
    return b;
  }

  /**
   * Climbs from box. A column container drops its next container when that one is empty; any other
   * box drops its next fragment through mergeWithPrevious. The climb stops at a container of
   * another kind, at a next part with children, or at a table cell.
   */
  void mergeColumnTails(LayoutBox box) {
    while (box != null) {
      if (box.isGenerated()) {
        var cb = (Container2) box;
        if (cb.getKind() != Container2.ContainerKind.COLUMN) {
          break;
        }
        Container2 c2 = cb.getNextContainer();
        if (c2 == null || c2.hasChildren()) {
          break;
        }
        c2.detachFromParent();
      } else {
        if (! box.hasNextTwin() || box.getNextTwin().hasChildren()
          || box.isTableCell()) {
          break;
        }
        mergeWithPrevious(box);
      }
      box = box.getParent();
    }
  }

  /**
   * Gives null for boxes that fail isLeafContent. Otherwise the builder's new box becomes a
   * fragment of box, added through addTwinAfter or insertTwin by the flag, and box is marked as
   * split.
   */
  public <B extends LayoutBox> B insertBoxOf(LayoutBox box, boolean requireFirstTwin) {
    if (! isLeafContent(box)) {
      return (B) null;
    }
    var b = getBoxTreeBuilder().createBoxFor(box);
    if (requireFirstTwin) {
      box.addTwinAfter(b);
    } else {
      box.insertTwin(b);
    }
    box.setHasBeenSplit(true);
    return (B) b;
  }

  /**
   * Detaches box's next fragment only when isEmptyRecursive holds for it. For cells the removed
   * row span is added to box's. Example: spans 2 and 1 give 2 when the removed cell's box has an
   * earlier fragment, else 3. The cell is then realigned.
   */
  void mergeWithPrevious(LayoutBox box) {
    var p = box.getNextTwin();
    if (p != null && isEmptyRecursive(p)) {
      if (box.isTableCell()) {
        var tc = (TableCell2) box;
        var prevCell = (TableCell2) p;
        final var i = tc.getRowSpan() + prevCell.getRowSpan();
        tc.setRowSpan(prevCell.getBox().hasPrevTwin() ? i - 1 : i);
      }
      p.detachFromParent();
      if (box.isTableCell()) {
        ((TableCell2) box).alignVertically(true);
      }
    }
  }

  public void splitLineFragment(com.dallator.xml.core.view.inline.LayoutBox box, FlowType owner) {
    beginOperation(Operation.LINE_FRAGMENT_SPLIT);
    TextSplitStep op = null;
    // The finally block clears currentOperation even when the step throws, so one failed step does
    // not make every later entry point throw; the other entry points below follow the same
    // pattern.
    try {
      op = new TextSplitStep(getContext());
      op.setPending(box);
      op.setPlacement(owner);
      op.apply();
    } finally {
      endOperation();
    }
  }

  public LayoutBox splitLeaf(LayoutBox leaf) {
    beginOperation(Operation.LEAF_SPLIT);
    BoxSplitStep op = null;
    try {
      op = new BoxSplitStep(getContext());
      op.setSource(leaf);
      op.apply();
      return op.getSplit();
    } finally {
      endOperation();
    }
  }

  public void splitFloat(FloatBox box, FlowType owner, BreakRequest request) {
    beginOperation(Operation.FLOAT_SPLIT);
    BoxLayoutDispatcher op = null;
    try {
      op = new BoxLayoutDispatcher(getContext());
      op.setBox(box.getParent());
      op.setNextBox(box);
      op.setOwner(owner);
      op.setContext(request);
      op.apply();
    } finally {
      endOperation();
    }
  }

  public void split(BreakRequest request) {
    beginOperation(Operation.SPLIT);
    AdoptionTask op = null;
    try {
      op = new AdoptionTask(getContext(), request);
      op.apply();
    } finally {
      endOperation();
    }
  }

  public void splitGrid(LayoutBox node, List<LayoutBox> children) {
    beginOperation(Operation.GRID_SPLIT);
    ListAdoption op = null;
    try {
      op = new ListAdoption(getContext());
      op.setPosition(FlowType.NEXT);
      op.setAnchor(node);
      op.setChildren(children);
      op.apply();
    } finally {
      endOperation();
    }
  }

  public void splitAtPageBarrier(PageBox source) {
    beginOperation(Operation.INITIAL_LAYOUT_PAGE_BARRIER_SPLIT);
    CloneAdoption op = null;
    try {
      op = new CloneAdoption(getContext());
      op.setSource(source);
      op.apply();
    } finally {
      endOperation();
    }
  }

  public void mergeText(TextWrapper block, int offset) {
    beginOperation(Operation.TEXT_MERGE);
    OffsetAdjuster op = null;
    try {
      op = new OffsetAdjuster(getContext());
      op.setText(block);
      op.setOffset(offset);
      op.apply();
    } finally {
      endOperation();
    }
  }

  public void mergeFlex(LayoutBox node, LayoutBox left, LayoutBox right) {
    beginOperation(Operation.FLEX_MERGE);
    SplitAfterBreaker op;
    try {
      op = new SplitAfterBreaker(node, left, right);
      op.apply();
    } finally {
      endOperation();
    }
  }

  /**
   * A null anchor returns null without starting an operation. The page-name update runs after the
   * operation has ended.
   */
  public LayoutBox mergeMaster(MergeAnchor anchor) {
    if (anchor == null) {
      return ((LayoutBox) null);
    }
    beginOperation(Operation.MASTER_MERGE);
    MergeAfterStep op = null;
    LayoutBox result;
    try {
      op = new MergeAfterStep(getContext(), anchor);
      op.apply();
      result = op.getResult();
    } finally {
      endOperation();
    }
    clearPageStart(anchor.getBox());
    return result;
  }

  /**
   * Returns the box found by the backward search, then updates the page name as mergeMaster does.
   */
  public LayoutBox pullChild(MergeAnchor anchor) {
    if (anchor == null) {
      return ((LayoutBox) null);
    }
    beginOperation(Operation.CHILD_PULL);
    MergeBackwardSearch op = null;
    LayoutBox result;
    try {
      op = new MergeBackwardSearch(getContext(), anchor);
      op.apply();
      result = op.getFound();
    } finally {
      endOperation();
    }
    clearPageStart(anchor.getBox());
    return result;
  }

  public void mergeTable(TableBox block) {
    beginOperation(Operation.TABLE_MERGE);
    LineBreaker op = null;
    try {
      op = new LineBreaker(getContext());
      op.setBlock(block);
      op.apply();
    } finally {
      endOperation();
    }
  }

  /**
   * Returns the step's last break, then updates the page name as mergeMaster does.
   */
  public LayoutBox mergeInline(MergeAnchor anchor) {
    if (anchor == null) {
      return ((LayoutBox) null);
    }
    beginOperation(Operation.INLINE_MERGE);
    BreakWalker op = null;
    LayoutBox result;
    try {
      op = new BreakWalker(getContext(), anchor);
      op.apply();
      result = op.getLastBreak();
    } finally {
      endOperation();
    }
    clearPageStart(anchor.getBox());
    return result;
  }

  /**
   * Any operation still marked as running makes this throw, whatever its kind.
   */
  private void beginOperation(Operation op) {
    if (currentOperation != null) {
      throw new IllegalStateException("nested main operations are not allowed");
    }
    currentOperation = op;
    operationDepth++;
  }

  private void endOperation() {
    currentOperation = null;
  }

  /**
   * Only in paged contexts and for attached boxes: a box that now starts its page makes the page
   * recompute its name.
   */
  private void clearPageStart(LayoutBox el) {
    if (! getContext().isPaged() || el.isDetached()) {
      return;
    }
    if (el.isFirstIn(FlowType.PAGE)) {
      el.getPageArea().updatePageName();
    }
  }
}
