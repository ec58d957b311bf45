/*
 * Works out where the caret goes on a horizontal move when table cells and selected ranges are
 * involved, and returns a new CaretSelection instead of changing the caret itself. resolveMove and
 * resolveRangeMove first find the cell holding the dot and the cell holding the mark, mapping the
 * mark's cell against the dot's table. They then try table-specific rules in a fixed order; each
 * rule returns null to hand over to the next, and the first non-null result wins. If no rule
 * applies, they fall back to a plain move or a boundary move from the selection manager.
 * Neighbouring cells come from a TableGrid built anew for each lookup, and the editor kit and its
 * toolkits are reached through the selection manager's caret.
 */
package com.dallator.edf.caret;

import com.dallator.editor.RangeFinder;
import com.dallator.editor.ResizeFlags;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.tables.TableCell;
import com.dallator.edf.tables.TableGrid;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.CaretPosition;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * This is a helper class that resolves movements.
 *
 */
final class CaretNavigator {

    /**
     * Every position is converted, and every result selection built, through this manager.
     */
    private final CaretNavigator2 selectionManager;

    /**
     * Constructs an instance.
     *
     * @param selectionManager the selection manager to navigate in
     */
    public CaretNavigator(CaretNavigator2 selectionManager) {
        this.selectionManager = selectionManager;
    }

    /**
     * Resolves a caret move, taking table cells and selected ranges
     * into account.
     *
     * @param selection the current selection
     * @param forward whether to move forward
     * @param atblock whether to move to the selection boundary
     * @param structural passed on when moving to the selection boundary
     * @return the resolved selection; <code>null</code> if <code>selection</code> is <code>null</code>
     */
    public CaretSelection resolveMove(CaretSelection selection,
                                      boolean forward,
                                      boolean atblock,
                                      boolean structural) {
        if (selection == null) {
            return null;
        }
        CaretPosition dot = selection.getDot();
        CaretPosition mark = selection.getMark();
        CaretRange[] selectionList = selection.getRangeList();
        TableToolkit toolkit = getTableToolkit();
        Node dotCell = toolkit.getCell(dot, 0);
        Node table = toolkit.getTableForCell(dotCell);
        Node markCell = toolkit.getCell(mark, 0);
        // The mark's cell is mapped through getAncestorTableCellForTableCell against the dot's
        // table before the identity comparisons with dotCell below.
        markCell = toolkit.getAncestorTableCellForTableCell(markCell, table, true, true);
        CaretSelection resolved;
        // Rules run in this order: a collapse when a single selected cell is being left forward;
        // then a table move, only when the dot's cell lies inside the selected ranges; then the
        // cell-edge rule; then the fallback.
        if (selectionList != null) {
            resolved = resolveSelectedCell(dotCell, dot, markCell, selectionList, forward);
            if (resolved != null) {
                return resolved;
            }
            if (containsInRanges(dotCell, selectionList)) {
                resolved = resolveTableMove(dotCell, mark, markCell, forward, toolkit, true);
                if (resolved != null) {
                    return resolved;
                }
            }
        }
        resolved = resolveCellEdgeMove(dot, dotCell, mark, markCell, forward, toolkit);
        if (resolved != null) {
            return resolved;
        }
        // With atblock the caret goes to the selection boundary opposite to the direction of
        // travel; otherwise it takes one horizontal step from the dot. In both cases the result
        // has no range.
        if (atblock) {
            CaretPosition caret = selectionManager.caretAtBoundary(selection, !forward, structural);
            return selectionManager.selectionFromMark(caret, null);
        } else {
            CaretPosition caret = selectionManager.moveCaretHorizontal(dot, forward);
            return selectionManager.selectionFromMark(caret, null);
        }
    }

    /**
     * The next cell is looked up only when the dot cell and the mark cell belong to the same
     * table. If that next cell is the mark's cell, a forward move puts the dot before it and
     * selects the whole mark cell, while a backward move puts the dot after it with no range. Any
     * other next cell is positioned at directly. With no next cell, tableMove decides whether to
     * fall through to resolveTableCellMove or to return null.
     */
    private CaretSelection resolveTableMove(Node dotCell,
                                            CaretPosition dot,
                                            Node markCell,
                                            boolean forward,
                                            TableToolkit toolkit,
                                            boolean tableMove) {
        Node table = toolkit.getTableForCell(dotCell);
        Node markTable = toolkit.getTableForCell(markCell);
        Node nextDotCell = null;
        if (table != null && markTable == table) {
            nextDotCell = findNextCell(dotCell, forward, toolkit);
        }
        if (nextDotCell != null) {
            if (nextDotCell == markCell) {
                if (forward) {
                    dot = selectionManager.positionToCaret(BoundaryPoint.before(markCell));
                    return selectionManager.selectionFromMark(dot, new CaretRange(markCell));
                } else {
                    dot = selectionManager.positionToCaret(BoundaryPoint.after(markCell));
                    return selectionManager.selectionFromMark(dot, null);
                }
            } else {
                return positionAtNode(nextDotCell, dot);
            }
        }
        if (tableMove) {
            return resolveTableCellMove(dotCell, dot, markCell, forward, toolkit);
        } else {
            return null;
        }
    }

    /**
     * Steps to the neighbouring cell from findPreviousCellInTable, passing the direction as its
     * rightToLeft flag. When there is none, the caret leaves the table by searching for an
     * editable position beyond it. The result is null only when the dot cell has no table.
     */
    private CaretSelection resolveTableCellMove(Node dotCell,
                                                CaretPosition dot,
                                                Node markCell,
                                                boolean forward,
                                                TableToolkit toolkit) {
        Node nextDotCell = findPreviousCellInTable(dotCell, forward, toolkit);
        if (nextDotCell != null) {
            if (nextDotCell == markCell) {
                if (forward) {
                    dot = selectionManager.positionToCaret(BoundaryPoint.before(markCell));
                    return selectionManager.selectionFromMark(dot, null);
                } else {
                    dot = selectionManager.positionToCaret(BoundaryPoint.after(markCell));
                    return selectionManager.selectionFromMark(dot, null);
                }
            } else {
                return positionAtNode(nextDotCell, dot);
            }
        }
        Node table = toolkit.getTableForCell(dotCell);
        if (table != null) {
            BoundaryPoint dotPoint = findEditablePosition(table, forward, dot);
            dot = selectionManager.positionToCaret(dotPoint);
            return selectionManager.selectionFromMark(dot, null);
        } else {
            return null;
        }
    }

    /**
     * Applies only when moving forward with dot and mark in the same cell, exactly one selected
     * range, and that range covered by the cell. If the dot is then at the cell's last position,
     * the selection collapses to the dot.
     */
    private CaretSelection resolveSelectedCell(Node dotCell,
                                               CaretPosition dot,
                                               Node markCell,
                                               Range[] selectionList,
                                               boolean forward) {
        if (forward && dotCell != null && markCell == dotCell && selectionList != null) {
            CaretRange cellRange = new CaretRange(dotCell);
            if (selectionList.length == 1 && cellRange.coversRange(selectionList[0])) {
                if (isLastInCell(dotCell, dot)) {
                    return selectionManager.selectionFromMark(dot, null);
                }
            }
        }
        return null;
    }

    /**
     * Acts only on backward moves when the dot is at the last position of its block. If the single
     * selected range ends exactly at the block end, the caret steps back twice with no range.
     * Otherwise the dot stays and the range runs from the mark to the block end.
     */
    private CaretSelection resolveBlockMove(CaretPosition dot,
                                            CaretPosition mark,
                                            Range[] selectionList,
                                            boolean forward) {
        if (!forward) {
            BlockToolkit blockToolkit = getBlockToolkit();
            BlockRange blockRange = blockToolkit.determineBlock(dot);
            if (blockRange.isAtLastPosition(dot)) {
                if (selectionList != null && selectionList.length == 1) {
                    Range range = selectionList[0];
                    BoundaryPoint end = blockRange.getEndPosition();
                    if (range.getEndContainer() == end.getContainer()
                        && range.getEndOffset() == end.getOffset()) {
                            CaretPosition dotPt = selectionManager.moveCaretHorizontal(dot, false);
                            dotPt = selectionManager.moveCaretHorizontal(dotPt, false);
                            return selectionManager.selectionFromMark(dotPt, null);
                    }
                }
                return selectionManager.selectionFromMark(selectionManager.positionToCaret((BoundaryPoint) dot),
                                                          new CaretRange(mark, blockRange.getEndPosition()));
            }
        }
        return null;
    }

    /**
     * Needs dot and mark in the same cell. A backward move from the cell's last position, or a
     * forward move from its first, jumps to the neighbouring cell from findPreviousCellInTable,
     * positioned relative to the mark.
     */
    private CaretSelection resolveCellMove(CaretPosition dot,
                                           Node dotCell,
                                           CaretPosition mark,
                                           Node markCell,
                                           boolean forward,
                                           TableToolkit toolkit) {
        if (dotCell != null && markCell == dotCell) {
            if (!forward) {
                if (isLastInCell(dotCell, dot)) {
                    return positionAtNode(findPreviousCellInTable(dotCell, false, toolkit), mark);
                }
            } else {
                if (isFirstInCell(dotCell, dot)) {
                    return positionAtNode(findPreviousCellInTable(dotCell, true, toolkit), mark);
                }
            }
        }
        return null;
    }

    /**
     * Needs dot and mark in the same cell. Moving backward from the cell's last position keeps the
     * dot and selects the whole cell. Moving forward from its first position jumps to the cell
     * from findNextCell.
     */
    private CaretSelection resolveCellEdgeMove(CaretPosition dot,
                                               Node dotCell,
                                               CaretPosition mark,
                                               Node markCell,
                                               boolean forward,
                                               TableToolkit toolkit) {
        if (dotCell != null && markCell == dotCell) {
            if (!forward) {
                if (isLastInCell(dotCell, dot)) {
                    dot = selectionManager.positionToCaret((BoundaryPoint) dot);
                    return selectionManager.selectionFromMark(dot, new CaretRange(dotCell));
                }
            } else {
                if (isFirstInCell(dotCell, dot)) {
                    return positionAtNode(findNextCell(dotCell, true, toolkit), mark);
                }
            }
        }
        return null;
    }

    /**
     * Resolves a move of a selection whose dot may lie in a selected
     * table cell.
     * 
     * @param selection the current selection
     * @param forward whether to move forward
     * @param atblock whether to move to the block edge
     * @return the resolved selection; <code>null</code> if <code>selection</code> is <code>null</code>
     */
    public CaretSelection resolveRangeMove(CaretSelection selection, boolean forward, boolean atblock) {
        // Uses the same cell lookup as resolveMove but a different order of rules: the table-cell
        // move runs only when the dot's cell is inside the selected ranges, then the same-cell
        // jump, then the block edge or the position beside the dot.
        if (selection == null) {
            return null;
        }
        TableToolkit toolkit = getTableToolkit();
        CaretPosition dot = selection.getDot();
        Node dotCell = toolkit.getCell(dot, 0);
        Node table = toolkit.getTableForCell(dotCell);
        CaretPosition mark = selection.getMark();
        Node markCell = toolkit.getCell(mark, 0);
        markCell = toolkit.getAncestorTableCellForTableCell(markCell, table, true, true);
        CaretSelection resolved;
        if (containsInRanges(dotCell, selection.getRangeList())) {
            resolved = resolveTableCellMove(dotCell, mark, markCell, forward, toolkit);
            if (resolved != null) {
                return resolved;
            }
        }
        resolved = resolveCellMove(dot, dotCell, mark, markCell, forward, toolkit);
        if (resolved != null) {
            return resolved;
        }
        if (atblock) {
            return selectionManager.selectionFromMark(selectionManager.caretAtBlockEdge(selection, forward), null);
        } else {
            return selectionManager.selectionFromMark(selectionManager.caretBeside(dot, forward), null);
        }
    }

    /**
     * Returns null when the selection manager has no caret, and the two toolkit getters below then
     * return null as well.
     */
    private XMLEditorKit getEditorKit() {
        Caret caret = selectionManager.getCaret();
        if (caret != null) {
            return caret.getEditorKit();
        }
        return null;
    }

    private BlockToolkit getBlockToolkit() {
        XMLEditorKit kit = getEditorKit();
        if (kit != null) {
            return kit.getBlockToolkit();
        }
        return null;
    }

    private TableToolkit getTableToolkit() {
        XMLEditorKit kit = getEditorKit();
        if (kit != null) {
            return kit.getTableToolkit();
        }
        return null;
    }

    private boolean containsInRanges(Node parent, Range[] ranges) {
        return DomDisplayUtils.rangesContain(ranges, parent);
    }

    /**
     * Compares the dot with the first position of the cell's first element; isLastInCell below
     * mirrors this with the cell's last element.
     */
    private boolean isFirstInCell(Node parent, BoundaryPoint dot) {
        TableToolkit table = getTableToolkit();
        BlockToolkit block = getBlockToolkit();
        Node cellStart = table.getFirstElementOfCell(parent);
        return block.isFirstPosition(cellStart, dot);
    }

    private boolean isLastInCell(Node parent, BoundaryPoint dot) {
        TableToolkit table = getTableToolkit();
        BlockToolkit block = getBlockToolkit();
        Node cellEnd = table.getLastElementOfCell(parent);
        return block.isLastPosition(cellEnd, dot);
    }

    /**
     * Builds a grid of the cell's table on every call. It returns null when the node is null, is
     * not found in the grid, or has no following cell.
     */
    private Node findNextCell(Node node, boolean rightToLeft, TableToolkit table) {
        if (node != null) {
            TableGrid grid = new TableGrid(table, table.getTableForCell(node));
            TableCell cell = grid.findCell(node);
            if (cell != null) {
                cell = cell.getFollowingCell(true, rightToLeft);
                if (cell != null) {
                    return cell.getCell();
                }
            }
        }
        return null;
    }

    private Node findPreviousCellInTable(Node node, boolean rightToLeft, TableToolkit table) {
        if (node != null) {
            TableGrid grid = new TableGrid(table, table.getTableForCell(node));
            TableCell cell = grid.findCell(node);
            if (cell != null) {
                cell = cell.getPrecedingCell(true, rightToLeft);
                if (cell != null) {
                    return cell.getCell();
                }
            }
        }
        return null;
    }

    /**
     * Forward, it searches on from the node and takes the end of the next editable range.
     * Backward, it searches back from the node and takes the found range's start. The result is
     * null when the search finds nothing.
     */
    private BoundaryPoint findEditablePosition(Node node, boolean forward, CaretPosition dot) {
        XMLEditorKit kit = getEditorKit();
        RangeFinder it = kit.getEditableElementIterator();
        BoundaryPoint dotPoint = null;
        if (forward) {
            BoundaryPoint start = BoundaryPoint.at(node, false);
            CaretRange found = it.findNext(start, ResizeFlags.STANDARD);
            if (found != null) {
                dotPoint = found.getEnd();
            }
        } else {
            BoundaryPoint end = BoundaryPoint.at(node, true);
            CaretRange found = it.findPrevious(end, ResizeFlags.STANDARD);
            if (found != null) {
                dotPoint = found.getStart();
                // if the found start lies after the dot, take the end point
                if (BoundaryPoint.compare(dot, dotPoint) < 0) {
                    dotPoint = found.getEnd();
                }
            }
        }
        return dotPoint;
    }

    /**
     * Returns null when the node is null or lies inside the anchor's container. The endpoint flag
     * passed to BoundaryPoint.at is set when the anchor container compares at or after the node in
     * document order.
     */
    private CaretSelection positionAtNode(Node node, BoundaryPoint anchor) {
        if (node != null) {
            Node anchorContainer = anchor != null ? anchor.getContainer() : null;
            if (anchorContainer == null || !DomUtil.contains(anchorContainer, node, true)) {
                boolean endpoint = DomUtil.DOCUMENT_ORDER.compare(anchorContainer, node) >= 0;
                BoundaryPoint dotPoint = BoundaryPoint.at(node, endpoint, true);
                CaretPosition dot = selectionManager.positionToCaret(dotPoint);
                return selectionManager.selectionFromMark(dot, null);
            }
        }
        return null;
    }
}
