/*
 * Turns a raw caret selection into one or more ranges that follow table structure, so that a drag
 * across cells gives a plain linear range, whole rows, or a set of rectangular cell ranges.
 * normalizeSelection puts the two boundary points in document order and finds the enclosing cell,
 * row and table of each end by walking up parent nodes with the editor kit's table toolkit. It
 * then picks a case from how those ancestors relate to each other. The editor kit, table toolkit
 * and view root are looked up again through the SelectionManager's caret on every call, so nothing
 * is cached and a missing caret leads to a null result. Rectangle cases are handed to the caret
 * toolkit through the cells' first rendered box views.
 */
package com.dallator.edf.caret;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.LazyRange;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.List;

import org.w3c.dom.Node;

class SelectionNormalizer {

    private final SelectionManager selectionManager;

    /**
     * The manager is kept only as the way to reach its current caret.
     */
    public SelectionNormalizer(SelectionManager selectionManager) {
        this.selectionManager = selectionManager;
    }

    /**
     * Returns null when there is no selection, no editor kit, the points cannot be compared, or no
     * table case yields a range; otherwise one container for linear or row-based results, or one
     * container per range for rectangles. The caller's container is normalized in place before the
     * comparison.
     */
    public BoundaryContainer[] normalizeSelection(BoundaryContainer selection) {
        XMLEditorKit editorKit = getCaretEditorKit();
        if (selection != null && editorKit != null) {
            selection.normalize();
            // The sign of the result drives the cases below: zero means a collapsed selection, and
            // a positive value means the end lies before the start.
            short status = BoundaryPoint.compareBoundaryPoints(selection.getStartContainer(), selection.getStartOffset(),
                    selection.getEndContainer(), selection.getEndOffset());
            switch (status) {
                case -32768:
                    // points could not be compared
                    break;
                case 0:
                    return new BoundaryContainer[] {new BoundaryContainer(selection)};
                default:
                    // Both ends are resolved to blocks of the editor kit so a selection that
                    // covers just one object can be detected before any table logic runs.
                    Block startBlock = new Block(selection.getStartContainer(), selection.getStartOffset(), editorKit);
                    Block endBlock = new Block(selection.getEndContainer(), selection.getEndOffset(), editorKit);
                    // is this single object selection?
                    if (!startBlock.isEmpty() && !endBlock.isEmpty() && startBlock.equals(endBlock)) {
                        // Stepping forward from the start and backward from the end meets in the
                        // same container only when exactly one node lies between them; a replaced
                        // element there is then selected as a whole node instead of by offsets.
                        BoundaryContainer startEditable = startBlock.getNextEditableElement(selection.getStartContainer(), selection.getStartOffset());
                        BoundaryContainer endEditable = endBlock.getPreviousEditableElement(selection.getEndContainer(), selection.getEndOffset());
                        if (startEditable != null && endEditable != null && startEditable.equals(endEditable)) {
                            Node singleNode = startEditable.getSingleNodeFragmentNode();
                            if (singleNode != null && editorKit.isReplacedElement(singleNode)) {
                                return new BoundaryContainer[] {new BoundaryContainer(singleNode)};
                            }
                        }
                    }

                    BoundaryPoint startBoundaryPoint = null;
                    BoundaryPoint endBoundaryPoint = null;
                    // A positive status means a backward selection, so the points are swapped;
                    // every later case assumes start comes before end in document order.
                    if (status < 0) {
                        startBoundaryPoint = new BoundaryPoint(selection.getStartContainer(), selection.getStartOffset());
                        endBoundaryPoint = new BoundaryPoint(selection.getEndContainer(), selection.getEndOffset());
                    } else {
                        startBoundaryPoint = new BoundaryPoint(selection.getEndContainer(), selection.getEndOffset());
                        endBoundaryPoint = new BoundaryPoint(selection.getStartContainer(), selection.getStartOffset());
                    }

                    // Each lookup returns null for a null argument, so an end that is not in a
                    // cell also gets a null row and a null table.
                    Node startCell = findTableCellAncestor(startBoundaryPoint.getContainer());
                    Node startRow = findTableRowAncestor(startCell);
                    Node startTable = findTableAncestor(startRow);

                    Node endCell = findTableCellAncestor(endBoundaryPoint.getContainer());
                    Node endRow = findTableRowAncestor(endCell);
                    Node endTable = findTableAncestor(endRow);

                    if (startCell == null && endCell == null) {
                        // seem to be not in tables at all, do linear
                        return new BoundaryContainer[] {new BoundaryContainer(startBoundaryPoint, endBoundaryPoint)};
                    }

                    // Nodes are compared by identity, and each end resolves to its innermost cell,
                    // so two ends in different cells of a nested table do not count as the same
                    // cell.
                    if (startCell == endCell) {
                        // selection in same table cell
                        return new BoundaryContainer[] {new BoundaryContainer(startBoundaryPoint, endBoundaryPoint)};
                    }

                    if (startCell == null && endCell != null) {
                        // selection start leaves table -> try to select out of table
                        Node outmostRow = findOutermostRow(endRow, startBoundaryPoint.getContainer());
                        if (outmostRow != null) {
                            BoundaryContainer resultingSelection = new BoundaryContainer();
                            resultingSelection.setStartBoundaryPoint(startBoundaryPoint);
                            resultingSelection.setEndAfter(outmostRow);
                            return new BoundaryContainer[] {resultingSelection};
                        } else {
                            // select up to the end of the whole row
                            BoundaryContainer resultingSelection = new BoundaryContainer();
                            resultingSelection.setStartBoundaryPoint(startBoundaryPoint);
                            resultingSelection.setEndAfter(endRow);
                            return new BoundaryContainer[] {resultingSelection};
                        }
                    }

                    if (startCell != null && endCell == null) {
                        // selection ends outside table
                        Node outmostRow = findOutermostRow(startRow, endBoundaryPoint.getContainer());
                        if (outmostRow != null) {
                            BoundaryContainer resultingSelection = new BoundaryContainer();
                            resultingSelection.setStartBefore(outmostRow);
                            resultingSelection.setEndBoundaryPoint(endBoundaryPoint);
                            return new BoundaryContainer[] {resultingSelection};
                        }
                        // Breaking out of the switch leads to the null result at the end of the
                        // method.
                        break;
                    }

                    // step 1, inspect if tables are the same
                    if (startTable == endTable) {
                        // selection try to do rectangle
                        return createRectangleSelection(startCell, endCell);
                    }

                    // step 2, check whether one table is nested in the other
                    if (DOMToolkit.hasAncestorNode(startTable, endTable)) {
                        // The start's table sits inside the very cell where the selection ends, so
                        // the selection is widened to begin before the start row and keeps the
                        // original end point.
                        if (DOMToolkit.hasAncestorNode(startTable, endCell)) {
                            BoundaryContainer resultingSelection = new BoundaryContainer();
                            resultingSelection.setStartBefore(startRow);
                            resultingSelection.setEndBoundaryPoint(endBoundaryPoint);
                            return new BoundaryContainer[] {resultingSelection};
                        } else {
                            // take cell between startTable and endTable that contains startCell and try rectangle select
                            Node ancestorTableCell = getAncestorTableCell(startTable, startCell, endTable);
                            if (ancestorTableCell != null) {
                                return createRectangleSelection(ancestorTableCell, endCell);
                            }
                        }
                    } else if (DOMToolkit.hasAncestorNode(endTable, startTable)) {
                        if (DOMToolkit.hasAncestorNode(endTable, startCell)) {
                            BoundaryContainer resultingSelection = new BoundaryContainer();
                            resultingSelection.setStartBoundaryPoint(startBoundaryPoint);
                            resultingSelection.setEndAfter(endRow);
                            return new BoundaryContainer[] {resultingSelection};
                        } else {
                            // take cell between endTable and startTable that contains endCell and try rectangle select
                            Node ancestorTableCell = getAncestorTableCell(endTable, endCell, startTable);
                            if (ancestorTableCell != null) {
                                return createRectangleSelection(startCell, ancestorTableCell);
                            }
                        }
                    } else {
                        // step 3, just select, from outmost start table to outmost end table
                        Node outmostStartRow = findOutermostRow(startRow, endTable);
                        Node outmostEndRow = findOutermostRow(endRow, startTable);
                        if (outmostStartRow != null && outmostEndRow != null) {
                            BoundaryContainer resultingSelection = new BoundaryContainer();
                            resultingSelection.setStartBefore(outmostStartRow);
                            resultingSelection.setEndAfter(outmostEndRow);
                            return new BoundaryContainer[] {resultingSelection};
                        }
                    }
            }
        }
        return null;
    }

    private XMLEditorKit getCaretEditorKit() {
        Caret caret = selectionManager.getCaret();
        if (caret != null) {
            return caret.getEditorKit();
        }
        return null;
    }

    private TableToolkit getTableToolkit() {
        XMLEditorKit editorKit = getCaretEditorKit();
        if (editorKit != null) {
            return editorKit.getTableToolkit();
        }
        return null;
    }

    private ViewRoot getCaretViewRoot() {
        Caret caret = selectionManager.getCaret();
        if (caret != null) {
            EditorComponent component = caret.getComponent();
            if (component != null) {
                return component.getViewRoot();
            }
        }
        return null;
    }

    /**
     * Starts at the node itself, so passing a table returns it; walking up stops at the document
     * root, where getParentNode gives null.
     */
    private Node findTableAncestor(Node node) {
        if (node != null) {
            TableToolkit tableToolkit = getTableToolkit();
            if (tableToolkit != null) {
                while (node != null) {
                    if (tableToolkit.isTable(node)) {
                        return node;
                    }
                    node = node.getParentNode();
                }
            }
        }
        return null;
    }

    /**
     * Same walk as findTableAncestor but matching rows; called with a cell, it returns that cell's
     * row.
     */
    private Node findTableRowAncestor(Node node) {
        if (node != null) {
            TableToolkit tableToolkit = getTableToolkit();
            if (tableToolkit != null) {
                while (node != null) {
                    if (tableToolkit.isTableRow(node)) {
                        return node;
                    }
                    node = node.getParentNode();
                }
            }
        }
        return null;
    }

    private Node findTableCellAncestor(Node node) {
        if (node != null) {
            TableToolkit tableToolkit = getTableToolkit();
            if (tableToolkit != null) {
                while (node != null) {
                    if (tableToolkit.isTableCell(node)) {
                        return node;
                    }
                    node = node.getParentNode();
                }
            }
        }
        return null;
    }

    /**
     * Only the cell and the nested table are passed to the toolkit, which works out the enclosing
     * cell itself.
     */
    private Node getAncestorTableCell(Node tableNode, Node currentTableCellNode, Node nestedTableNode) {
        TableToolkit tableToolkit = getTableToolkit();
        if (tableToolkit != null) {
            return tableToolkit.getAncestorTableCellForTableCell(currentTableCellNode, nestedTableNode, true, true);
        }
        return null;
    }

    /**
     * Climbs row by row from the parent of startNode, stopping at the first enclosing row that
     * DOMToolkit.hasAncestorNode reports as an ancestor of nodeToSelect, and returns the row
     * reached just below it. If no such row exists, the outermost row is returned; with no
     * enclosing row at all, startNode itself comes back. Null only when an argument is null.
     */
    private Node findOutermostRow(Node startNode, Node nodeToSelect) {
        if (startNode != null && nodeToSelect != null) {
            Node lastRow = findTableRowAncestor(startNode.getParentNode());
            while (lastRow != null && !DOMToolkit.hasAncestorNode(nodeToSelect, lastRow)) {
                startNode = lastRow;
                lastRow = findTableRowAncestor(lastRow.getParentNode());
            }
            return startNode;
        }
        return null;
    }

    /**
     * Only the first box view of each cell is used and it must be a TableCellBox. The caret
     * toolkit computes the ranges inside the start cell's table, and each range becomes one
     * container. Returns null when a cell has no box views or the toolkit gives no ranges.
     */
    private BoundaryContainer[] createRectangleSelection(Node startCell, Node endCell) {
        if (startCell != null && endCell != null) {
            ViewRoot viewRoot = getCaretViewRoot();
            List startBoxes = viewRoot.findBoxViews(startCell);
            List endBoxes = viewRoot.findBoxViews(endCell);
            if (startBoxes != null && startBoxes.size() > 0 && endBoxes != null && endBoxes.size() > 0) {
                TableCellBox startCellBoxView = (TableCellBox) startBoxes.get(0);
                TableCellBox endCellBoxView = (TableCellBox) endBoxes.get(0);
                LazyRange[] ranges = viewRoot.getCaretToolkit().getSelectedRanges(startCellBoxView.getTable(), startCellBoxView, endCellBoxView);
                if (ranges == null) {
                    return null;
                }
                BoundaryContainer[] rectangleSelection = new BoundaryContainer[ranges.length];
                for (int i = 0; i < ranges.length; i++) {
                    rectangleSelection[i] = new BoundaryContainer(ranges[i]);
                }
                return rectangleSelection;
            }
        }
        return null;
    }
}
