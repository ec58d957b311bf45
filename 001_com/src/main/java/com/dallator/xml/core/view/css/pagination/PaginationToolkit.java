package com.dallator.xml.core.view.css.pagination;

import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.view.css.BlockBoxView;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.FloatedBoxView;
import com.dallator.xml.core.view.css.Formatter;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.MarginCollapseToolkit;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableFormatter;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;
import com.dallator.xml.core.view.css.UndividableContainerBox;

import org.w3c.dom.Node;

/**
 * This class is used to outsource the pagination inspection tasks for the related box views.
 *
 * @see TableCellBoxView
 */
public class PaginationToolkit {
  // Possible locations used to reference the location of inspection.
  public static final short LOCATION_BEFORE = 0;
  public static final short LOCATION_INSIDE = 1;
  public static final short LOCATION_AFTER = 2;
 // Internal values for classifying the break information of a BoxViewNode.
  private static final short BREAK_REQUIRED = 3;
  private static final short BREAK_UNRESOLVED = 4;
  private static final short BREAK_PREVENTED = 5;

/** Constructor for PaginationToolkit */
  public PaginationToolkit() {
  }

/**
   * Evaluates if a box can initiate a break in some way.
   */
  public boolean isBreakPossible(BoxViewNode box) {
    return box.isNormalFlow() || (box.getFloatType(true) != 0);
  }

/**
   * Checks if the box is part of a paged or column environment and hence, able to facilitate breaks.
   */
  public boolean isBreakEnvironment(BoxViewNode box) {
    return box.getViewRoot().isPagedMedia() || (box.getColumnBox() != null);
  }

/**
   * Tests if a box may be split into twins from a structural point of view.
   */
  public final boolean isTwinable(BoxViewNode box) {
    return !(box.isViewRoot() || box.isUndividableContainerBox());
  }

/**
   * Checks whether the parent of the current node is not allowed to break apart.
   */
  public final boolean isParentSplitPrevented(BoxViewNode box) {
    return (box.getFloatType(true) != 0) || box.isAbsolutePositioned();
  }

/**
   * Tests the break necessity for an element. Its break requirement can originate either from a page
   * break or a column break property.
   */
  public final BreakAnalysisResult isBreakRequired(BoxViewNode knownBottomBoundary, BlockBoxView testBox,
                                                         boolean layoutedPerspective) {
    assert this.isBreakPossible(testBox) && this.isBreakEnvironment(knownBottomBoundary);

    BreakAnalysisResult result = null;
    // verify break from paged media:
    if (knownBottomBoundary.getViewRoot().isPagedMedia()) {
      if (layoutedPerspective) {
        // The layouted perspective looks at the break before the test box, the unlayouted one at
        // the break after it; the page check runs first and the column check only runs when the
        // page check found nothing.
        result = this.analyzeBreakBefore(testBox, (short) 2);
      } else {
        result = this.analyzeBreakAfter(testBox, (short) 2);
      }
    }
    // verify break from columnset:
    if (result == null && knownBottomBoundary.getColumnBox() != null) {
      if (layoutedPerspective) {
        result = this.analyzeBreakBefore(testBox, (short) 3);
      } else {
        result = this.analyzeBreakAfter(testBox, (short) 3);
      }
    }
    // The result records which side of the box the break belongs to, so later operations can split
    // before or after it.
    if (result != null)
      result.setBeforeBreak(layoutedPerspective);
    return result;
  }

/**
   * Calculates the necessary break before the test box.
   */
  private final BreakAnalysisResult analyzeBreakBefore(BlockBoxView testBox, short containerType) {

    // A named page takes precedence over the usual break calculation:
    if (containerType == 2 && testBox.isPageNameGiving() && this.splitBeforeNamedPage(testBox)) {
      return new BreakAnalysisResult(testBox, containerType);
    }

    if (this.isBreakRequired(testBox, containerType, PaginationToolkit.LOCATION_BEFORE)) {
      BreakAnalysisResult result = null;
      boolean isOutMost = testBox.isOutMostBox(containerType, true);
      // For pages, the break value decides whether an extra empty page is needed to reach the
      // requested page side; isRecto tells which side the current page is on.
      if (containerType == 2) {
        boolean isRecto = testBox.getPageBox().isPageSide((short) 159);
        switch (testBox.getPageBreakBefore()) {
          case 157:
            if (isRecto) {
              // An outermost box already starts the page, so only an empty page is inserted in
              // front of it and no split of the view tree happens.
              if (isOutMost) {
                result = new BreakAnalysisResult(testBox, containerType);
                result.setInsertEmptyPage(true);
                result.setInsertEmptyPageOnly(true);
              } else {
                result = new BreakAnalysisResult(testBox, containerType);
              }
            } else {
              // An outermost box on the other side needs nothing; a nested box needs a split plus
              // one empty page to land on the requested side.
              if (!isOutMost) {
                result = new BreakAnalysisResult(testBox, containerType);
                result.setInsertEmptyPage(true);
              }
            }
            break;
          case 159:
            if (isRecto) {
              if (!isOutMost) {
                result = new BreakAnalysisResult(testBox, containerType);
                result.setInsertEmptyPage(true);
              }
            } else {
              if (isOutMost) {
                result = new BreakAnalysisResult(testBox, containerType);
                result.setInsertEmptyPage(true);
                result.setInsertEmptyPageOnly(true);
              } else {
                result = new BreakAnalysisResult(testBox, containerType);
              }
            }
            break;
          // No break statement here, so this case falls through to default, which only breaks;
          // behaviour is the same as if it ended here.
          case 296:
            if (!isOutMost) {
              result = new BreakAnalysisResult(testBox, containerType);
            }
          default:
            break;
        }
      } else {
        // Column breaks have no page sides: a split is only needed when the box is not already at
        // the top of its container.
        if (!isOutMost) {
          result = new BreakAnalysisResult(testBox, containerType);
        }
      }
      return result;
    }
    return null;
  }

/**
   * Checks if a split is necessary before a named page. If the current page does not use the
   * required name, a page with that name is inserted after it (unless the next page already
   * uses it) and the view tree is split before the test box.
   *
   * @param testBox is the box establishing the page name.
   */
  private final boolean splitBeforeNamedPage(BlockBoxView testBox) {
    PageBox testPage = testBox.getPageBox();
    String name = testBox.getPageName();
    // Page names are compared with the third argument set to true; when the current page already
    // uses the name, nothing is split.
    if (!StringToolkit.stringEquals(testPage.getUsedPageName(), name, true)) {
      // An outermost box already starts its page, so only the page's layout state is changed, and
      // false is returned.
      if (testBox.isOutMostBox((short) 2, true)) {
        testPage.setLayoutState(com.dallator.xml.core.view.UpdateLevel.NEED_STYLE);
      } else {
        PageBox nextPage = (PageBox) testPage.getNextSibling();
        // A page with the name is only inserted when no next page exists or the next page uses
        // another name, so repeated calls do not add duplicate pages.
        if (nextPage == null || !StringToolkit.stringEquals(nextPage.getUsedPageName(), name, true)) {
          // insert a page with the required name:
          PageBox clonePage = (PageBox) testPage.cloneBoxViewNode();
          testPage.getParent().insertBefore(clonePage, nextPage);
        }
        SplitViewTreeBeforeOperation operation = new SplitViewTreeBeforeOperation(testBox.getViewRoot());
        operation.setBox(testBox);
        operation.setContainerType((short) 2);
        operation.perform();
        return true;
      }
    }
    return false;
  }

/**
   * Calculates the necessary break after the test box. The break requirement may also
   * belong to the last block descendants of the test box.
   */
  private final BreakAnalysisResult analyzeBreakAfter(BlockBoxView testBox, short containerType) {
    BreakAnalysisResult result = null;

    if (containerType == 2) {
      boolean found = false;
      BoxViewNode testNode = testBox;
      // Walks down the chain of last children while they are block boxes; the first box on the way
      // with a required break after it is enough, because its break ends at the same position as
      // the test box.
      while (!found && testNode != null) {
        found = this.isBreakRequired(testNode, (short) 2, PaginationToolkit.LOCATION_AFTER);
        testNode = testNode.getLastChild();
        if (testNode != null && !testNode.isBlockBoxView()) {
          // only block descendants are inspected
          testNode = null;
        }
      }
      if (found) {
        boolean isOutmostBox = testBox.isOutMostBox(containerType, false);
        boolean isRecto = testBox.getPageBox().isPageSide((short) 159);
        switch (testBox.getPageBreakAfter()) {
          case 157:
            if (isRecto) {
                result = new BreakAnalysisResult(testBox, (short) 2);
            } else {
                if (!isOutmostBox) {
                  result = new BreakAnalysisResult(testBox, (short) 2);
                  result.setInsertEmptyPage( true );
                }
            }
            break;
            case 159:
            if (isRecto) {
                if (!isOutmostBox) {
                  result = new BreakAnalysisResult(testBox, (short) 2);
                  result.setInsertEmptyPage(true);
                }
            } else {
                result = new BreakAnalysisResult( testBox, (short) 2);
            }
            break;
          case 296:
            // For this value, no break is created when the box is outermost and in normal flow; in
            // every other case a break is recorded.
            if (!(isOutmostBox && testBox.isNormalFlow())) {
              result = new BreakAnalysisResult( testBox, (short) 2);
            }
            break;
          default:
            break;
        }
      }
    } else if (containerType == 3) {
      boolean found = false;
      BoxViewNode testNode = testBox;
      while (!found && testNode != null) {
        found = this.isBreakRequired( testNode, (short) 3, PaginationToolkit.LOCATION_AFTER );
        testNode = testNode.getLastChild();
        if (testNode != null && !testNode.isBlockBoxView()) {
          // only block descendants are inspected
          testNode = null;
        }
      }
      if (found) {
        // For columns, a break after is only recorded inside a layouted column container and when
        // the box is not the last normal flow child; the empty-page flag is set in that case.
        if (  (testBox.isInsideLayoutedUndividableContainer((short) 3))
              && (!testBox.isLastNormalFlowChild())) 
        {
            BreakAnalysisResult subResult = new BreakAnalysisResult( testBox, (short) 3);
            subResult.setInsertEmptyPage( true );
            result = subResult;
        }

      }
    }
    return result;
  }

/**
   * Checks whether a break property (page break or column break) requires a break
   * at the given box position.
   */
  public final boolean isBreakRequired(BoxViewNode testBox, short containerType, short location) {
    // LOCATION_INSIDE is rejected here, since break properties only exist before and after a box.
    switch (location) {
      case LOCATION_BEFORE: return this.classifyBreakValue(testBox, containerType, true) == BREAK_REQUIRED;
      case LOCATION_AFTER: return this.classifyBreakValue(testBox, containerType, false) == BREAK_REQUIRED;
    }
    throw new IllegalArgumentException("The provided breakLocation parameter is an invalid value: " + location);
  }

/**
   * Checks whether the test box exceeds the remaining height of its undividable container
   * and, if so, determines where the break has to take place.
   */
  public final BreakAnalysisResult isBreakNecessary(BoxViewNode knownBottomBoundary,
                                                          BoxView testBox,
                                                          int consumedHeight, short containerType) {

    UndividableContainerBox firstBounds = testBox.getUndividableContainer(containerType);
    if (firstBounds != null) {
      // A box that avoids breaks inside itself, or inside an ancestor below its container, is
      // never split unless the container is a column box.
      if (!firstBounds.isColumnBox() && this.isBreakInsideAvoidInLayout(testBox)) {
        return null;
      }

      short cType = firstBounds.getContainerType();

      if (!exceedsRemainingHeight(knownBottomBoundary, testBox, consumedHeight, firstBounds)) {
        return null;
      }

      // Row groups are handled separately: a break before a row is only kept if the rest of the
      // group fits into the next container, or the box is not outermost.
      if (!knownBottomBoundary.isTableRowGroupBoxView()) {
        BoxViewNode startingPoint = this.findBreakPosition(testBox, cType, firstBounds);
        if (startingPoint != null) {
          BreakAnalysisResult analysis = new BreakAnalysisResult( testBox, startingPoint, cType);
          analysis.setConsumedHeight(consumedHeight);
          return analysis;
        }
      } else { // isTableRowGroupBoxView
        BreakAnalysisResult possPoint = this.getBreakBeforePosition( testBox, cType);
        if (possPoint != null) {
          // Check if the remaining group size would fit into the next container:
          BoxView breakBox = (BoxView) possPoint.getBreakBox();
          if (breakBox == testBox) {
            return possPoint;
          }
          // Example: group bottom at 900 and break box bottom at 600 leaves 300; the break is kept
          // if the next container offers at least 300 content height.
          int remainingGroupHeight = testBox.getBottomRelativeTo( firstBounds ) - breakBox.getBottomRelativeTo( firstBounds );
          if (remainingGroupHeight <= firstBounds.getNextContainerContentHeight()) {
            possPoint.setBreakBox(breakBox);
            return possPoint;
          }
        }
        // An outermost box cannot move to an earlier position, so no break is reported for it.
        if (testBox.isOutMostBox(cType, true)) {
          return null;
        }
        return possPoint;
      }
    }
    // no container available
    return null;
  }

  /**
   * Checks whether the test box exceeds the remaining content height of the layouted container.
   */
  private final boolean exceedsRemainingHeight(BoxViewNode knownBottomBoundary,
                                                     BoxViewNode testBox,
                                                     int consumedHeight,
                                                     UndividableContainerBox firstBounds) {

    if (knownBottomBoundary.isInsideLayoutedUndividableContainer(firstBounds.getContainerType())) {
      int remainingHeight = knownBottomBoundary.getFormatter().getRemainingContentHeight(consumedHeight);
      int endY = testBox.getBottom();
      int marginEndY = testBox.getMarginEdge().bottom.getPixel();
      // When the child's bottom margin may collapse through the parent, that margin does not count
      // against the remaining height.
      if (MarginCollapseToolkit.isChildCollapsingAllowed(knownBottomBoundary, testBox, false)) {
        return (endY - marginEndY) > remainingHeight;
      } else {
        return endY > remainingHeight;
      }
    }

    return false;
  }

  /**
   * Tries to find a break-position for a tested box.
   *
   * @return the starting point box, if available.
   */
  private final BoxViewNode findBreakPosition(BoxView testBox, short cType, UndividableContainerBox firstBounds) {

    BreakAnalysisResult break_ = this.getBreakBeforePosition( testBox, cType);
    if (break_ != null) {
      BoxView breakBox = (BoxView) break_.getBreakBox();
      if (breakBox == testBox) {
        return testBox;
      }
      // Relocate from the break box on, if the remaining part fits into the next container:
      int remainingGroupHeight = testBox.getBottomRelativeTo(firstBounds) - breakBox.getBottomRelativeTo(firstBounds);
      if (remainingGroupHeight <= firstBounds.getNextContainerContentHeight()) {
        return breakBox;
      }
    }
    if (testBox.isOutMostBox( cType, true ))
      return null;
    return testBox;
  }

  /**
   * Looks at the box and its ancestors up to the first undividable container; any one of them
   * avoiding an inner break is enough.
   */
  public final boolean isBreakInsideAvoidInLayout(BoxViewNode testBox) {
    boolean result = this.avoidsBreakInside( testBox );
    BoxViewNode ancestor = testBox.getParent();
    while (!result && ancestor != null && !ancestor.isUndividableContainerBox()) {
      result |= avoidsBreakInside( ancestor );
      ancestor = ancestor.getParent();
    }
    return result;
  }

  private final boolean avoidsBreakInside(BoxViewNode box) {
    if (box instanceof FloatedBoxView) {
      FloatedBoxView floatBox = (FloatedBoxView) box;
      // Floats with a state above 1 and blocks with clipped overflow and a fixed height are
      // treated as unbreakable.
      return floatBox.getFloatState() > 1
          || this.isFixedHeightClipped(floatBox);
    } else if (box.isTableRow()) {
        return ((TableRowBoxView)box).getAvoidBreakInRowSetting();
    } else if (box.isTableRowGroup()) {
      TableRowGroupBoxView group = (TableRowGroupBoxView) box;
      return group.isTableHeaderGroup()
          || group.isTableFooterGroup();
    } else if (box.isBlock()) {
        return this.isFixedHeightClipped((BlockBoxView) box);
    } else {
      return box.isPagedGeneratedContent();
    }
  }

  private final boolean isFixedHeightClipped( BlockBoxView box ) {
      return box.clipOverflow() && !box.getHeightComputedValue().isAuto();
  }

/**
   * Checks whether a break is avoided at the given location of the box.
   */
  private final boolean checkBreakAvoidance(BoxViewNode testBox, short containerType, short location) {
    switch (location) {
      case LOCATION_BEFORE: return this.shouldAvoidBreakBefore(testBox, containerType);
      case LOCATION_INSIDE: return this.parentAvoidsBreakInside(testBox);
      case LOCATION_AFTER: return this.shouldAvoidBreakAfter(testBox, containerType);
    }
    throw new IllegalArgumentException("The provided breakLocation parameter is an invalid value: " + location);
  }

/** Checks if the parent of the testBox avoids page breaks inside itself. */
  private final boolean parentAvoidsBreakInside(BoxViewNode testBox) {
    // The view root has no break-inside property, so its direct children never avoid a break
    // through their parent.
    return !testBox.getParent().isViewRoot() && (((BoxView) testBox.getParent()).getPageBreakInside() == 297);
  }

/**
   * Checks whether the break before a boxView is avoided by an avoid value.
   */
  private final boolean shouldAvoidBreakBefore(BoxViewNode testBox, short containerType) {

    // Don't avoid breaking a testBox that has the viewRoot as its direct parent, ever!
    if (testBox.getParent().isViewRoot()) {
      return false;
    }
    short breakType = this.classifyBreakValue(testBox, containerType, true);
    // An unresolved break before falls back to the break after the previous normal flow sibling,
    // looking through earlier twins of the parent when the box is their first child.
    if (breakType == BREAK_UNRESOLVED) {
      if (!testBox.isTableCell()) {
        BoxViewNode afterNeighbor = testBox.getPreviousNormalFlowSibling();
        BoxViewNode ancestor = testBox.getParent();
        while (afterNeighbor == null && ancestor.hasPreviousTwin()) {
          ancestor = ancestor.getPreviousTwin();
          afterNeighbor = ancestor.getLastNormalFlowChild();
        }
        if (afterNeighbor != null) {
          return this.shouldAvoidBreakAfter(afterNeighbor, containerType);
        }
      }
      // Otherwise the parent decides, unless it is the container itself:
      if (((containerType == 2 && !testBox.getParent().isPageBox())
            || (containerType == 3 && !testBox.getParent().isColumnBox()))
        && this.shouldAvoidBreakBefore(testBox.getParent(), containerType))
      {
        return true;
      }
    } else if (breakType == BREAK_PREVENTED) {
      return true;
    }
    return false;
  }

/**
   * Checks whether the break after a boxView is avoided by an avoid value.
   */
  private final boolean shouldAvoidBreakAfter(BoxViewNode testBox, short containerType) {
    short breakType = this.classifyBreakValue(testBox, containerType, false);
    if (breakType == BREAK_UNRESOLVED) {
      // For non-table boxes, an unresolved break after inherits the avoidance of the last normal
      // flow child, recursively.
      if (!testBox.getFormatter().isTableFormatter()) {
        BoxViewNode afterNeighbor = testBox.getLastNormalFlowChild();
        if (afterNeighbor != null) {
          return this.shouldAvoidBreakAfter(afterNeighbor, containerType);
        }
      }
    } else if (breakType == BREAK_PREVENTED) {
      return true;
    }
    return false;
  }

/** Classifies the CSS break value of a box for the given container type. */
  private final short classifyBreakValue(BoxViewNode testBox, short containerType, boolean before) {
    // Container type 1 has no break properties, so it is always unresolved.
    if (containerType == 1) {
      return BREAK_UNRESOLVED;
    }
    assert containerType == 3 || containerType == 2;
    if (testBox instanceof BlockBoxView) {
      BlockBoxView box = (BlockBoxView) testBox;
      switch (containerType) {
        case 2:
          if (before) {
            // Only the first twin carries the before-break and only the last twin carries the
            // after-break; the other fragments count as unresolved.
            return (testBox.hasPreviousAnyTwin() ? BREAK_UNRESOLVED : toBreakValue(box.getPageBreakBefore()));
          } else {
            return (testBox.hasNextAnyTwin() ? BREAK_UNRESOLVED : toBreakValue(box.getPageBreakAfter()));
          }
        case 3:
          if (before) {
            return (testBox.hasPreviousAnyTwin() ? BREAK_UNRESOLVED : toBreakValue(box.getColumnBreakBefore()));
          } else {
            return (testBox.hasNextAnyTwin() ? BREAK_UNRESOLVED : toBreakValue(box.getColumnBreakAfter()));
          }
      }
      throw new IllegalArgumentException("The provided containerType parameter is an invalid value: " + containerType);
    }
    return BREAK_UNRESOLVED;
  }

/** Maps a break property value to its break classification. */
  private final short toBreakValue(short value) {
    switch (value) {
      case 157:
      case 159:
      case 296:
        return BREAK_REQUIRED;
      case 297:
        return BREAK_PREVENTED;
      default:
        return BREAK_UNRESOLVED;
    }
  }

/**
   * Calculates the BreakAnalysisResult for a break before the given box.
   *
   * @param testBox is the box starting the calculation.
   * @param containerType the type of container in which the break takes place.
   * @return the appropriate break analysis, or null if no break position was found.
   */
  public final BreakAnalysisResult getBreakBeforePosition( BoxViewNode testBox, short containerType) {
    BoxViewNode breakBox = this.findBreakBoundary( testBox, containerType);
    if ((breakBox != null) && !breakBox.isOutMostBox( containerType, true ))
      return new BreakAnalysisResult(testBox, breakBox, containerType);
    return null;
  }

/**
   * Finds the box before which a break may take place, honouring break avoidance.
   *
   * @param testBox is the box starting the calculation.
   * @param containerType the type of container in which the break takes place.
   * @return the break position.
   */
  private final BoxViewNode findBreakBoundary(BoxViewNode testBox, short containerType) {
    // When the parent avoids breaks inside, the search moves up and tries to break before the
    // parent instead.
    if (this.checkBreakAvoidance(testBox, containerType, LOCATION_INSIDE)) {
      return this.findBreakBoundary(testBox.getParent(), containerType);
    }
    if (this.checkBreakAvoidance(testBox, containerType, LOCATION_BEFORE)) {
      BoxViewNode afterNeighbor = testBox.getPreviousNormalFlowSibling();
      BoxViewNode ancestor = testBox.getParent();
      while (afterNeighbor == null && ancestor.hasPreviousTwin()) {
        ancestor = ancestor.getPreviousTwin();
        afterNeighbor = ancestor.getLastNormalFlowChild();
      }
      if (afterNeighbor == null) {
        return this.findBreakBoundary( testBox.getParent(), containerType);
      } else {
        // Descends to the deepest last child that is not laid out by a block formatter, and
        // continues the search from there; null means no break position.
        while (afterNeighbor != null && afterNeighbor.getFormatter().isBlockFormatter()) {
            afterNeighbor = afterNeighbor.getLastNormalFlowChild();
        }
        return afterNeighbor != null ? this.findBreakBoundary(afterNeighbor, containerType) : null;
      }
    }
    return testBox;
  }

/**
   * Returns the next twin of the box or, if there is none, the related box inside the given container.
   */
  public final BoxViewNode getLastRelatedBox(BoxViewNode box, BoxViewNode container) {
    BoxViewNode nextTwin = box.getNextTwin();
    if (nextTwin != null) {
      return nextTwin;
    }
    Node domNode = box.getNode();
    BoxViewNode related;
    // The box's next sibling is used when the container is its own parent; otherwise the match is
    // found by DOM node, scanning backwards from the end.
    if (container == box.getParent()) {
      related = box.getNextSibling();
    } else if (domNode != null) {
      related = container.getLastChild();
      while (related != null && related.getNode() != domNode) {
        related = related.getPreviousSibling();
      }
    } else {
      related = container.getFirstChild();
      if (related != null) {
        BoundaryPoint endPoint = box.getComparisonBoundaryPoint(false, false);
        if (endPoint != null) {
          do {
            if (related.getNode() == null) {
              BoundaryPoint startPoint = related.getComparisonBoundaryPoint(true, false);
              // Boxes without a DOM node are matched by boundary points: the first such child
              // whose start comes after the box's end is returned.
              if (startPoint != null && BoundaryPoint.compareBoundaryPoints(startPoint, endPoint) == 1) {
                return related;
              }
            }
            related = related.getNextSibling();
          } while (related != null);
        }
      }
    }
    return related;
  }

/**
   * Checks whether a table view has to be split between its rows and returns the row group
   * in which the split takes place.
   */
  public final TableRowGroupBoxView checkForLineSplitting(BoxView tableBox, int consumedHeight) {
    if (this.isBreakEnvironment(tableBox) && !this.isBreakInsideAvoidInLayout(tableBox)) {
      UndividableContainerBox container = tableBox.getUndividableContainer((short) 0);
      short containerType = container.getContainerType();
      // Only a table in the container currently being laid out is split.
      if (container != tableBox.getViewRoot().getCurrentLayoutedUndividableContainer(containerType)) {
        return null;
      }
      TableFormatter formatter = (TableFormatter) tableBox.getFormatter();
      // Margins are taken off so only the table content is compared with the remaining height.
      int contentHeight = formatter.getContentBounds().height - tableBox.getMarginEdge().top.pixel
          - tableBox.getMarginEdge().bottom.pixel;
      TableRowGroupBoxView group = null;
      if (contentHeight > formatter.getRemainingContentHeight(consumedHeight)) {
        int footerHeight = formatter.computeGroupHeight(formatter.getFirstFooterGroup());
        // A table that avoids inner breaks is still split if it is outermost, or if its header and
        // footer fit here and the table would not fit the next container anyway.
        if (tableBox.getPageBreakInside() != 297 || tableBox.isOutMostBox(containerType, true)
            || formatter.computeGroupHeight(formatter.getFirstHeaderGroup()) + footerHeight
            < formatter.getRemainingContentHeight(consumedHeight)
            && container.getNextContainerContentHeight() <= contentHeight) {
          boolean split = false;
          group = formatter.getFirstNormalGroup();
          while (group != null && !split) {
            assert group.getUndividableContainer((short) 0) == container;
            split = this.splitRowGroup(group, container,
                consumedHeight - tableBox.getMarginEdge().bottom.pixel - group.getTop()
                - group.getSurroundingAreaHeight(), footerHeight);
            if (!split) {
              group = group.getNextSameGroup();
            }
          }
        }
      }
      return group;
    }
    return null;
  }

/** Checks the rows of a row group for a necessary split and adjusts the group's height. */
  private boolean splitRowGroup(TableRowGroupBoxView group, UndividableContainerBox container,
                                int consumedHeight, int footerHeight) {
    int groupHeight = group.getHeight() - group.getMarginEdge().top.pixel - group.getMarginEdge().bottom.pixel;
    boolean split = false;
    if (groupHeight + footerHeight > group.getFormatter().getRemainingContentHeight(consumedHeight)) {
      TableRowBoxView row = group.getFirstRow();
      while (row != null && !split) {
        assert row.getUndividableContainer((short) 0) == container;
        split = this.splitRow(row, container,
            consumedHeight + row.getTop() + row.getSurroundingAreaHeight(), footerHeight);
        row = (TableRowBoxView) row.getNextSibling();
      }
      // After a split the group's heights are recomputed from its last remaining child.
      BoxView lastChild = (BoxView) group.getLastChild();
      if (lastChild != null) {
        group.getFormatter().getContentBounds().height = lastChild.getTop() + lastChild.getHeight();
      }
      group.getMarginBounds().height = group.getFormatter().getHeight() + group.getSurroundingAreaHeight();
    }
    return split;
  }

/** Breaks before a row that does not fit into the remaining height, if the row fits into the next container. */
  private boolean splitRow(TableRowBoxView row, UndividableContainerBox container,
                           int consumedHeight, int footerHeight) {
    int rowHeight = row.getHeight() - row.getMarginEdge().top.pixel - row.getMarginEdge().bottom.pixel;
    if (rowHeight + footerHeight > row.getFormatter().getRemainingContentHeight(consumedHeight)
        && container.getLayoutState() <= 1) {
      if (rowHeight + footerHeight <= container.getNextContainerContentHeight()
          && !row.isOutMostBox((short) 2, true)) {
        short containerType = container.getContainerType();
        BreakAnalysisResult breakBeforePosition = this.getBreakBeforePosition(row, containerType);
        if (breakBeforePosition != null) {
          assert breakBeforePosition.getContainerType() == containerType;
          MasterBreakOperation operation = new MasterBreakOperation(row.getViewRoot());
          operation.setAnalysisResult(breakBeforePosition);
          operation.perform();
        }
      } else {
        row.setLayoutStateInSubtree((short) 1);
      }
      return true;
    }
    return false;
  }

/**
   * Moves a box up to the level of its parent, splitting the parent if the box is neither
   * its first nor its last child.
   */
  public final void moveBoxToParent(BoxViewNode box) {
    // Without a grandparent there is no level to move to.
    if(box.getParent() == null || box.getParent().getParent() == null) return;
    if (box.isLastChild()) {
      box.getParent().getParent().insertInDomOrder(box, true);
    } else if (box.isFirstChild()) {
      BoxViewNode insertBefore = box.getParent();
      BoxViewNode node = insertBefore;
      // Choose the earliest preceding sibling whose DOM node follows the box's node:
      if (box.getNode() != null && box.getViewRoot().isInitialized()) {
        while (node != null) {
          if (node.getNode() != null) {
            assert (box.compareBoxDomOrder(node) == -1)
                    == DOMToolkit.isEarlierNode( box.getNode(), node.getNode());
            if (DOMToolkit.isEarlierNode(box.getNode(), node.getNode())) {
              insertBefore = node;
            }
          }
          node = node.getPreviousSibling();
        }
      }
      box.getParent().getParent().insertBefore(box, insertBefore);
    } else {
      // We have to split the current parent to separate the children subsets.
      BasicBreakOperation operation = new BasicBreakOperation(box.getViewRoot());
      operation.setBox(box.getParent());
      operation.setFraternal(true);
      operation.perform();
      BoxViewNode breakTwin = operation.getTwin();
      box.getParent().getParent().insertBefore(breakTwin, box.getParent().getNextSibling());
      // Move all subsequent siblings to the twin:
      breakTwin.appendChildren(box.getNextSibling(), box.getParent().getLastChild());
      // Insert box before the twin:
      box.getParent().getParent().insertBefore(box, breakTwin);
    }
  }

  /**
   * Tests whether the pull is theoretically allowed or not.
   */
public final boolean isBoxPullAllowed(BoxViewNode sourceBox) {
    return canBoxBePulled( sourceBox, false);
  }


/**
   * Checks whether a pull is valid for a provided box.
   */
  private final boolean canBoxBePulled(BoxViewNode sourceBox, boolean testedBoxStaticallyLayouted) {
    // No pull, if the next twin of the last child already has children
    // (table rows are excluded from this test).
    BoxViewNode testBox = sourceBox.getLastNormalFlowChild();
    // Table rows are exempt, and so is a statically laid out box.
    if (!sourceBox.isTableRowBoxView()
        && !testedBoxStaticallyLayouted
        && testBox != null && testBox.hasNextTwin() && testBox.getNextTwin().hasChildren())
    {
      return false;
    }
    // A box outside any undividable container cannot be pulled.
    if (sourceBox.getUndividableContainer((short) 0) == null) {
      return false;
      }
      return true;
  }

/**
   * Indicates whether a twinbox is unnecessary and should be deleted.
   * @param testContinuation use the fraternal twin chain if true
   */
  public final boolean isSuperfluousTwinBox( final BoxViewNode box, boolean testContinuation) {
    if (testContinuation) {
      return !box.hasChildren() && box.hasPreviousFraternalTwin() && !box.hasNextFraternalTwin();
    } else {
      return !box.hasChildren() && box.hasPreviousTwin() && !box.hasNextTwin();
    }
  }

/**
   * Triggers the merges for a table-formatter
   */
public final void handleTwinMerging(TableFormatter formatter) {

    if (this.isBoxPullAllowed(formatter.getView())) {
      this.pullTwinRows(formatter);
    }
    this.clearEmptyRows(formatter);
  }

/** Pulls the children of the next twin into the table view, if it has no content rows. */
  private final void pullTwinRows(TableFormatter formatter) {
    BoxView latestParent = formatter.getView();
    // Rows of the next twin are pulled only when this fragment has no content rows; leftover empty
    // rows are removed first so the pulled rows come first.
    if (!formatter.hasContentRows() && latestParent.hasNextTwin()) {
      this.clearEmptyRows(formatter);
      BoxViewNode nextParent = latestParent.getNextTwin();
      if (nextParent.hasChildren()) {
        latestParent.appendChildren(nextParent.getFirstChild(), nextParent.getLastChild());
      }
    }
  }

/** Removes all children of the table view, if it has no content rows. */
  private final void clearEmptyRows(TableFormatter formatter) {
    if (!formatter.hasContentRows()) {
      BoxView currentBox = formatter.getView();
      while (currentBox.hasChildren()) {
        currentBox.getFirstChild().detachSingle();
      }
    }
  }

/**
   * Checks whether a column break or a page break is required after the box.
   */
  public final boolean isBreakAfterRequired(BoxViewNode sourceBox) {
    return (this.isBreakRequired( sourceBox, (short) 3, PaginationToolkit.LOCATION_AFTER)
         || this.isBreakRequired( sourceBox, (short) 2, PaginationToolkit.LOCATION_AFTER));
  }

  public final boolean isBreakBeforeRequired(BoxViewNode sourceView) {
    return (this.isBreakRequired(sourceView, (short) 3, PaginationToolkit.LOCATION_BEFORE)
         || this.isBreakRequired(sourceView, (short) 2, PaginationToolkit.LOCATION_BEFORE));
  }

/**
   * Checks whether either of the given heights falls short of its limit.
   */
  public final boolean isPullNecessary(int remainingHeight, int styleClipHeight, int rangeHeight_filling, int availableHeight) {
    return (remainingHeight < styleClipHeight || rangeHeight_filling < availableHeight);
  }

  /**
   * Checks whether a pull is allowed for split boxes.
   */
   public MergeAnalysisResult isPullAllowed(BoxViewNode afterBreakBox, BoxViewNode lastBreakBox) {
    if (this.canBoxBePulled(lastBreakBox, true)) {
      if (lastBreakBox.isBlockBoxView()) {
        if (afterBreakBox.hasNextTwin()) {
          Formatter currentFormatter = afterBreakBox.getFormatter();
          if (currentFormatter.isBlockFormatter()
              || currentFormatter.isTableFormatter()
              || currentFormatter.isTableRowGroupFormatter() ) {
            return null;
          } else {
            return new MergeAnalysisResult(afterBreakBox);
          }
        }
      } else if (lastBreakBox.hasNextTwin()) {
        return new MergeAnalysisResult(lastBreakBox);
      }
    }
    return null;
  }

/**
   * Checks whether the box may be merged with its twin, without a height limit.
   */
  public final MergeAnalysisResult isPullAllowed(BoxViewNode pulledParent,
                                                       int freeHeight,
                                                       int availableHeight)
  {
    // Integer.MAX_VALUE as document height makes the size test in canMergeTwin pass for any
    // non-overflowing sum of heights.
    return this.isMergeAllowed(pulledParent, freeHeight, availableHeight, Integer.MAX_VALUE);
  }

/**
   * Checks whether the box may be merged with its next twin without taking heights into account.
   */
  public final MergeAnalysisResult isMergeAllowed(BoxViewNode pulledParent) {
    if (this.isBoxPullAllowed(pulledParent)) {
      BoxViewNode merger = pulledParent.getNextTwin();
      if (merger != null) {
        if (!this.isBreakAfterRequired( pulledParent )
            && !this.isBreakBeforeRequired( merger )) {
          BoxViewNode mergerFc = merger.getFirstChild();
          BoxViewNode lastChild = pulledParent.getLastChild();
          // A forced break on the touching children also forbids the merge, not only on the two
          // twins themselves.
          if (mergerFc != null && this.isBreakBeforeRequired( mergerFc )
              || lastChild != null && this.isBreakAfterRequired( lastChild )) {
            return null;
          }
          MergeAnalysisResult result = new MergeAnalysisResult( pulledParent, merger);
          return result;
        }
        return null;
      }
    }
    return null;
  }

/**
   * Checks whether the box may be merged with its next twin or, for column boxes, with its next sibling.
   */
public final MergeAnalysisResult isMergeAllowed(BoxViewNode pulledParent,
                                                      int freeHeight,
                                                      int availableHeight,
                                                      int docHeight)
  {
    if (this.isBoxPullAllowed(pulledParent)) {
      if (pulledParent.isTableCellBoxView()) {
        // Cells of a row that was already split are not merged.
        if (pulledParent.getParent().hasBeenSplitted()) {
          return null;
        } else {
          // A cell is only merged, if one of its following twins has children.
          boolean possible = false;
          BoxViewNode twin = pulledParent.getNextTwin();
          while (twin != null && !possible) {
            if (twin.hasChildren()) {
              possible = true;
            }
            twin = twin.getNextTwin();
          }
          if (!possible) {
            return null;
          }
        }
      }
      BoxViewNode merger = null;
      if (this.canMergeTwin( pulledParent, freeHeight, availableHeight, docHeight)) {
        merger = pulledParent.getNextTwin();
      } else if (this.isColumnBoundary(pulledParent)) {
        merger = pulledParent.getNextSibling();
      }
      if (merger != null) {
        if (!this.isBreakAfterRequired( pulledParent )
            && !this.isBreakBeforeRequired( merger ))
        {
          BoxViewNode mergingChild = merger.getFirstChild();
          BoxViewNode lastChild = pulledParent.getLastChild();
          if (mergingChild != null && this.isBreakBeforeRequired( mergingChild )
              || lastChild != null && this.isBreakAfterRequired( lastChild )) {
            return null;
          }
          return new MergeAnalysisResult( pulledParent, merger);
        }
        return null;
      }
    }
    return null;
  }

  private boolean canMergeTwin( BoxViewNode lastParent, int freeHeight, int availableHeight,
                                          int docHeight)
  {
    // Besides the size test, twins inside a column container and empty off-split cells are always
    // mergeable.
    if (!lastParent.hasBeenSplitted()
        && lastParent.hasNextTwin()
        && ((freeHeight + availableHeight < docHeight) // size test
            || (lastParent.getUndividableContainer( (short) 3 ) != null)
            // empty offsplit cell
            || ((lastParent.getNextTwin().isTableCellBoxView())
                && ((TableCellBoxView) lastParent.getNextTwin()).isEmptyOffsplitCell())))
    {
      return true;
    }
    return false;
  }

  private boolean isColumnBoundary(BoxViewNode lastParent) {
    return lastParent.isColumnBox();
  }

/**
   * Checks whether the box may be merged with its next twin after the given last line box.
   */
  public MergeAnalysisResult isMergeAllowed(BoxViewNode pulledParent, BoxViewNode nextBox, LineBox lastLineBox) {
    // A merge after the last line is only offered when no box follows it and a next twin exists.
    if (nextBox == null && pulledParent.hasNextTwin() && this.isBoxPullAllowed(pulledParent)) {
      MergeAnalysisResult result = new MergeAnalysisResult(pulledParent);
      result.setLastLineBox(lastLineBox);
      return result;
    }
    return null;
  }
}
