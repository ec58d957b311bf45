/*
 * Computes the next caret selection for horizontal and vertical moves when tables are involved,
 * and builds every result through the shared SelectionManager. Each public method tries
 * table-aware steps in a fixed order and returns the first non-null result. The first steps handle
 * a selected cell whose neighbour in the row or column takes the caret. Next comes a dot resting
 * at a cell start or end. The last step is the manager's ordinary word, character or line move.
 * Cell neighbours come from a TableMatrix built for each lookup, and start and end tests use the
 * block and table toolkits reached through the caret's editor kit.
 */
package com.dallator.edf.caret;

import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.EditableElementIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.tables.Cell;
import com.dallator.edf.tables.TableMatrix;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.view.css.BoxViewBoundary;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Keeps no state besides the SelectionManager; toolkits are fetched again on every call rather
 * than cached.
 */
class MainNavigator {
  //**************************************************************************************************
  // instance variables
  //**************************************************************************************************

  private final SelectionManager selectionManager;


  //**************************************************************************************************
  // constructor
  //**************************************************************************************************

  public MainNavigator(SelectionManager selectionManager) {
    // The manager supplies the caret and editor kit, and it is also the factory for every
    // SelectionDescriptor returned here.
    this.selectionManager = selectionManager;
  }


  //**************************************************************************************************
  // methods
  //**************************************************************************************************

  public SelectionDescriptor getRelativeHorizontalSelection(SelectionDescriptor currentSelection, boolean forward, boolean word, boolean select) {
    // Stays null only when currentSelection is null; otherwise the method ends with the
    // SelectionManager's word or character move.
    SelectionDescriptor selection = null;

    if (currentSelection != null) {

      TableToolkit tableToolkit = getTableToolkit();
      BoxViewBoundary dotBoundary = currentSelection.getDot();
      Node cellNode = tableToolkit.getCell(dotBoundary, 0);
      Node tableNode = tableToolkit.getTableForCell(cellNode);
      BoxViewBoundary markBoundary = currentSelection.getMark();
      // Maps the mark's cell onto a cell of the dot's table, so markCellNode == cellNode below
      // means dot and mark lie in the same cell of that table.
      Node markCellNode = tableToolkit.getAncestorTableCellForTableCell(tableToolkit.getCell(markBoundary, 0), tableNode, true, true);
      BoundaryContainer[] rangeList = currentSelection.getRangeList();

      // The range-based steps run only when the selection carries ranges, such as a whole cell
      // held as a BoundaryContainer.
      if (rangeList != null) {
        // First step: a forward move with one range covering exactly the dot's cell, and the dot
        // at that cell's end, collapses to the dot.
        selection = selectWithinRangeCell(cellNode, dotBoundary, markCellNode, rangeList, forward);
        if (selection != null) {
          return selection;
        } else {
          // no selection possible: if range contains cell, try selecting cell contents
          if (isNodeInRanges(cellNode, rangeList)) {
            // Only when the dot's cell lies inside a range does the move go to the row neighbour;
            // passing true lets it fall back to the column neighbour and then out of the table.
            selection = selectHorizontalTableCell(cellNode, markBoundary, markCellNode, forward, tableToolkit, true);
            if (selection != null) {
              return selection;
            }
          }
        }
      }
      // no selection possible -> check cell boundaries
      selection = selectHorizontalCellEdge(dotBoundary, cellNode, markBoundary, markCellNode, forward, tableToolkit);
      if (selection != null) {
        return selection;
      }
      // a selection was still not possible, therefore select "regular" (should be outside of table cell)
      if (word) {
        // Word moves pass !forward to getRelativeWordBoundary, while character moves pass forward
        // unchanged; the null second argument gives a selection without a range container.
        selection = selectionManager.getBoundarySelection(selectionManager.getRelativeWordBoundary(currentSelection, !forward, select), null);
      } else {
        selection = selectionManager.getBoundarySelection(selectionManager.getRelativeHorizontalDotBoundary(dotBoundary, forward), null);
      }
    }

    return selection;
  }

  /**
   * Vertical counterpart of getRelativeHorizontalSelection without the single-range shortcut: the
   * neighbour-cell step runs only when the dot's cell is inside the selection's ranges.
   */
  public SelectionDescriptor getRelativeVerticalSelection(SelectionDescriptor currentSelection, boolean forward, boolean select) {
    SelectionDescriptor selection = null;

    if (currentSelection != null) {

      TableToolkit tableToolkit = getTableToolkit();
      BoxViewBoundary dotBoundary = currentSelection.getDot();
      Node cellNode = tableToolkit.getCell(dotBoundary, 0);
      Node tableNode = tableToolkit.getTableForCell(cellNode);
      BoxViewBoundary markBoundary = currentSelection.getMark();
      Node markCellNode = tableToolkit.getAncestorTableCellForTableCell(tableToolkit.getCell(markBoundary, 0), tableNode, true, true);

      if (isNodeInRanges(cellNode, currentSelection.getRangeList())) {
        // no selection possible: if range contains cell, try selecting adjacent cell contents
        selection = selectVerticalTableCell(cellNode, markBoundary, markCellNode, forward, tableToolkit);
        if (selection != null) {
          return selection;
        }
      }
      // no selection possible -> check cell boundaries
      selection = selectVerticalCellEdge(dotBoundary, cellNode, markBoundary, markCellNode, forward, tableToolkit);
      if (selection != null) {
        return selection;
      }
      // a selection was still not possible, therefore select "regular" (should be outside of table cell)
      if (select) {
        selection = selectionManager.getBoundarySelection(selectionManager.getRelativeVerticalDotBoundary(dotBoundary, forward), null);
      } else {
        selection = selectionManager.getBoundarySelection(selectionManager.getRelativeVerticalDotBoundary(dotBoundary, forward), null);
      }
    }

    return selection;
  }


  //**************************************************************************************************
  // horizontal navigation methods
  //**************************************************************************************************

  private SelectionDescriptor selectHorizontalTableCell(Node cellNode, BoxViewBoundary markBoundary, Node markCellNode, boolean forward,
                                                        TableToolkit tableToolkit, boolean testVertical) {
    SelectionDescriptor selection = null;
    // The row neighbour is looked up only when the dot's cell and the mark's cell belong to the
    // same table. If the mark is in another table, or the dot is in no table, adjacentCellNode
    // stays null.
    Node tableNode = tableToolkit.getTableForCell(cellNode);
    Node markTableNode = tableToolkit.getTableForCell(markCellNode);
    Node adjacentCellNode = tableNode == null || markTableNode != tableNode ? null : getAdjacentCellInRow(cellNode, forward, tableToolkit);

    if (adjacentCellNode != null) {
      // Moving onto the mark's own cell collapses into that cell. Forward puts the caret at its
      // last position and keeps the cell as a range container; backward puts it at the first
      // position with no range.
      if (adjacentCellNode == markCellNode) {
        // return selection for cell from mark to edge (or just set caret at cell edge)
        if (forward) {
          selection = selectionManager.getBoundarySelection(selectionManager.getCaretDot(BoundaryPoint.createLast(markCellNode)), new BoundaryContainer(markCellNode));
        } else {
          selection = selectionManager.getBoundarySelection(selectionManager.getCaretDot(BoundaryPoint.createFirst(markCellNode)), null);
        }
      } else
        // set dot at beginning/end of adjacent cell
        selection = createSelectionAt(adjacentCellNode, markBoundary);
    } else
      if (testVertical) {
        // row does not have adjacent cell -> try vertical navigation
        selection = selectVerticalTableCell(cellNode, markBoundary, markCellNode, forward, tableToolkit);
      }

    return selection;
  }

  /**
   * Acts only when dot and mark share a cell. Backward from the cell end keeps the dot and adds
   * the whole cell as the range, and forward from the cell start goes to the next cell in the row;
   * any other position gives null.
   */
  private SelectionDescriptor selectHorizontalCellEdge(BoxViewBoundary dotBoundary, Node cellNode, BoxViewBoundary markBoundary, Node markCellNode, boolean forward,
                                                       TableToolkit tableToolkit) {
    SelectionDescriptor selection = null;

    if (cellNode != null && markCellNode == cellNode) {
      // dot boundary is inside table cell (but not possible to move left/right in cell)
      if (!forward) {
        if (isAtCellEnd(cellNode, dotBoundary)) {
          selection = selectionManager.getBoundarySelection(selectionManager.getCaretDot(dotBoundary), new BoundaryContainer(cellNode));
        }
      } else {
        if (isAtCellStart(cellNode, dotBoundary)) {
          selection = createSelectionAt(getAdjacentCellInRow(cellNode, true, tableToolkit), markBoundary);
        }
      }
    }

    return selection;
  }

  /**
   * Succeeds only on a forward move in which dot and mark share a cell and the dot is at the cell
   * end. The result is the dot alone, with no range.
   */
  private SelectionDescriptor selectWithinRangeCell(Node cellNode, BoxViewBoundary boundary, Node markCellNode, Range[] rangeList, boolean forward) {
    SelectionDescriptor selection = null;

    if (forward && cellNode != null && markCellNode == cellNode && rangeList != null) {
      BoundaryContainer cellContainer = new BoundaryContainer(cellNode);
      // The list must hold exactly one entry, equal to this cell's BoundaryContainer. Two ranges,
      // or one range over a different cell, give null.
      if (rangeList.length == 1 && cellContainer.equals(rangeList[0]) && isAtCellEnd(cellNode, boundary)) {
        selection = selectionManager.getBoundarySelection(boundary, null);
      }
    }

    return selection;
  }


  //**************************************************************************************************
  // vertical navigation and helper methods
  //**************************************************************************************************

  private SelectionDescriptor selectVerticalTableCell(Node cellNode, BoxViewBoundary markBoundary, Node markCellNode, boolean forward,
                                                      TableToolkit tableToolkit) {
    SelectionDescriptor selection = null;
    // Unlike the row case, there is no same-table check; the mark's cell is compared only by
    // identity.
    Node adjacentCellNode = getAdjacentCellInColumn(cellNode, forward, tableToolkit);

    if (adjacentCellNode != null) {
      // Reaching the mark's cell puts the caret at its last position when moving forward, or its
      // first when moving backward, in both cases without a range container.
      if (adjacentCellNode == markCellNode) {
        // return selection for cell from mark to edge (or just set caret at cell edge)
        if (forward) {
          selection = selectionManager.getBoundarySelection(selectionManager.getCaretDot(BoundaryPoint.createLast(markCellNode)), null);
        } else {
          selection = selectionManager.getBoundarySelection(selectionManager.getCaretDot(BoundaryPoint.createFirst(markCellNode)), null);
        }
      } else
        // set dot at beginning/end of adjacent cell
        selection = createSelectionAt(adjacentCellNode, markBoundary);
    } else {
      // column does not have adjacent cell -> select boundary before/after table node
      Node tableNode = tableToolkit.getTableForCell(cellNode);
      // With no further cell in the column the caret leaves the table. forward is passed as
      // getAdjacentBoundaryPoint's backward flag, so true searches before the table node and false
      // after it.
      if (tableNode != null) {
        selection = selectionManager.getBoundarySelection(selectionManager.getCaretDot(getAdjacentBoundaryPoint(tableNode, forward, markBoundary)), null);
      }
    }

    return selection;
  }

  /**
   * Acts only when dot and mark share a cell. Backward at the cell end goes to the column
   * neighbour found with false, and forward at the cell start goes to the one found with true;
   * createSelectionAt gives null when there is no such cell.
   */
  private SelectionDescriptor selectVerticalCellEdge(BoxViewBoundary dotBoundary, Node cellNode, BoxViewBoundary markBoundary, Node markCellNode, boolean forward,
                                                     TableToolkit tableToolkit) {
    SelectionDescriptor selection = null;

    if (cellNode != null && markCellNode == cellNode) {
      // dot boundary is inside table cell (but not possible to move up/down in cell)
      if (!forward) {
        if (isAtCellEnd(cellNode, dotBoundary)) {
          selection = createSelectionAt(getAdjacentCellInColumn(cellNode, false, tableToolkit), markBoundary);
        }
      } else {
        if (isAtCellStart(cellNode, dotBoundary)) {
          selection = createSelectionAt(getAdjacentCellInColumn(cellNode, true, tableToolkit), markBoundary);
        }
      }
    }

    return selection;
  }


  /**
   * Null when the manager has no caret; the two toolkit getters below pass that null on.
   */
  private XMLEditorKit getEditorKit() {
    Caret caret = selectionManager.getCaret();
    return caret != null ? caret.getEditorKit() : null;
  }

  private BlockToolkit getBlockToolkit() {
    XMLEditorKit editorKit = getEditorKit();
    return editorKit != null ? editorKit.getBlockToolkit() : null;
  }

  private TableToolkit getTableToolkit() {
    XMLEditorKit editorKit = getEditorKit();
    return editorKit != null ? editorKit.getTableToolkit() : null;
  }

  /**
   * Delegates to RangeToolkit.containsNode, which takes the range array first.
   */
  private boolean isNodeInRanges(Node node, Range[] ranges) {
    return RangeToolkit.containsNode(ranges, node);
  }

  /**
   * True when the boundary is the block toolkit's first position of the cell's first element;
   * isAtCellEnd mirrors this with the last element.
   */
  private boolean isAtCellStart(Node cellNode, BoundaryPoint boundary) {
    TableToolkit tableToolkit = getTableToolkit();
    return getBlockToolkit().isFirstPosition(tableToolkit.getFirstElementOfCell(cellNode), boundary);
  }

  private boolean isAtCellEnd(Node cellNode, BoundaryPoint boundary) {
    TableToolkit tableToolkit = getTableToolkit();
    return getBlockToolkit().isLastPosition(tableToolkit.getLastElementOfCell(cellNode), boundary);
  }

  /**
   * Builds a new TableMatrix for the cell's table on each call. Gives null for a null cell, a cell
   * the matrix does not return, or no sibling in that direction.
   */
  private Node getAdjacentCellInRow(Node cellNode, boolean forward, TableToolkit tableToolkit) {
    if (cellNode != null) {
      Cell cell = new TableMatrix(tableToolkit, tableToolkit.getTableForCell(cellNode)).getCell(cellNode);
      if (cell != null) {
        Cell adjacentCell = cell.getSiblingCellInRow(true, forward);
        if (adjacentCell != null) {
          return adjacentCell.getCellNode();
        }
      }
    }
    return null;
  }

  /**
   * Same lookup as getAdjacentCellInRow, but along the column.
   */
  private Node getAdjacentCellInColumn(Node cellNode, boolean forward, TableToolkit tableToolkit) {
    if (cellNode != null) {
      Cell cell = new TableMatrix(tableToolkit, tableToolkit.getTableForCell(cellNode)).getCell(cellNode);
      if (cell != null) {
        Cell adjacentCell = cell.getSiblingCellInColumn(true, forward);
        if (adjacentCell != null) {
          return adjacentCell.getCellNode();
        }
      }
    }

    return null;
  }

  /**
   * With backward true, returns the end of the editable element before the node. Otherwise it
   * takes the next editable element after the node and returns its start when the given boundary
   * compares at or after that start, else its end. Null when the iterator finds nothing.
   */
  private BoundaryPoint getAdjacentBoundaryPoint(Node node, boolean backward, BoxViewBoundary boundary) {
    EditableElementIterator iterator = getEditorKit().getEditableElementIterator();

    if (backward) {
      BoundaryContainer previous = iterator.previous(BoundaryPoint.create(node, false), EditableElementConfig.ALL);
      return previous != null ? previous.getEndBoundaryPoint() : null;
    } else {
      BoundaryContainer next = iterator.next(BoundaryPoint.create(node, true), EditableElementConfig.ALL);
      if (next != null) {
        BoundaryPoint startBP = next.getStartBoundaryPoint();
        return BoundaryPoint.compareBoundaryPoints(boundary, startBP) >= 0 ? startBP : next.getEndBoundaryPoint();
      } else {
        return null;
      }
    }
  }

  /**
   * Gives null for a null node, and when the dot's container has node as an ancestor under
   * hasAncestorNode with true. Otherwise NODE_COMPARATOR orders the dot container against node,
   * and a result of zero or more passes true as the create flag, less than zero passes false.
   */
  private SelectionDescriptor createSelectionAt(Node node, BoundaryPoint dotBP) {
    SelectionDescriptor selection = null;

    if (node != null) {
      Node dotNode = dotBP != null ? dotBP.getContainer() : null;
      if (dotNode == null || !DOMToolkit.hasAncestorNode(dotNode, node, true)) {
        int direction = DOMToolkit.NODE_COMPARATOR.compare(dotNode, node);
        selection = selectionManager.getBoundarySelection(selectionManager.getCaretDot(BoundaryPoint.create(node, direction >= 0, true)), null);
      }
    }

    return selection;
  }

}
