package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.editop.AbstractDeletion;
import com.dallator.edf.editop.EditRootDeletion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.text.Span;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;

import org.w3c.dom.Node;

/**
 * Table edit operation that removes every grid column touched by the given cells, splitting column
 * spans at the edges first and dropping rows, row groups or the whole table once they become
 * empty.
 */
final class TableColumnDeletion extends AbstractDeletion {

  /** The list of cells to delete. */
  private ListModel cells;

  /** The resulting collapsed start poisition. */
  private BoundaryPoint collapsedStartPosition;

  /** The resulting collapsed end poisition. */
  private BoundaryPoint collapsedEndPosition;

  /** The client XMLEditorKit. */
  private XMLEditorKit xmlEditorKit;

  /** The client-specific table toolkit. */
  private TableToolkit tableToolkit;

  /** The table node. */
  private Node table;

  /** The bookkeeped boundary points. */
  private java.util.ArrayList boundaryContainers;

  /** The sub-op to split column spans. */
  private TableColumnSpanSplit columnSpanSplit;

  /** The sub-op to perform deletion of table cells. */
  private ChildDeletion childDeletion;

  /** The sub-op to delete an empty table. */
  private EditRootDeletion editRootDeletion;

  /**
   * Creates a new <code>TableColumnDeletion</code>.
   */
  public TableColumnDeletion() {
    this(null);
  }

  /**
   * Creates a new <code>TableColumnDeletion</code> for the given
   * {@link com.dallator.edf.XMLEditorKit}.
   *
   * @param xmlEditorKit An <code>XMLEditorKit</code>.
   */
  public TableColumnDeletion(XMLEditorKit xmlEditorKit) {
    super(xmlEditorKit, "Table Column Deletion");
  }

  /**
   * Sets the cells to delete from the table.
   *
   * @param cells A <code>ListModel</code> of table cells.
   */
  public void setCells(ListModel cells) {
    this.cells = cells;
  }

  public ListModel getCells() {
    return cells;
  }

  public void setEditorKit(XMLEditorKit xmlEditorKit) {
    super.setEditorKit(xmlEditorKit);
    if (columnSpanSplit!=null)
      columnSpanSplit.setEditorKit(xmlEditorKit);
    if (childDeletion!=null)
      childDeletion.setEditorKit(xmlEditorKit);
    if (editRootDeletion!=null)
      editRootDeletion.setEditorKit(xmlEditorKit);
  }

  public BoundaryPoint getCollapsedStartPosition() {
    return collapsedStartPosition != null ? new BoundaryPoint(collapsedStartPosition) : null;
  }

  public BoundaryPoint getCollapsedEndPosition() {
    return collapsedEndPosition != null ? new BoundaryPoint(collapsedEndPosition) : null;
  }

  /**
   * Boundaries are reset before the try block so a run that deletes nothing reports null positions
   * instead of leftovers from an earlier run.
   */
  public void performEditOperation() {
    resetBoundaries();
    try {
      xmlEditorKit = getEditorKit();
      tableToolkit = getTableToolkit();
      if (xmlEditorKit!=null && cells!=null) {
        table = findTable();
        // Without ignore-read-only, a table restricted against deletion is left untouched; sub-ops
        // then skip their own checks because this one already decided.
        if (table!=null && (getIgnoreReadOnly() || !xmlEditorKit.isRestrictedNode(table, false, RestrictionSet.NO_DELETION))) {
          // Compute span to delete
          Span span = computeSpan();
          if (span!=null) {
            // Must run before the sub-ops are created, because they share the same list instance
            // and see points added to it later.
            prepareBoundaryContainers();
            // Split any column spans crossing the section
            splitColumnSpans(span);
            // Remove cells from the section
            removeCells(span);
            // Remove any empty structure
            removeEmptyStructure();
          }
        }
      }
    } finally {
      // Clears the per-run references and the bookkept points even when a sub-op throws, so no
      // nodes from an old document are kept alive.
      releaseState();
    }
  }

  /**
   * Splits all column spans in the table that cross the given span. The span is not
   * adjusted to account for the splits.
   *
   * @param span The current span to delete.
   */
  private void splitColumnSpans(Span span) {
    // The end is split before the start: splitting at the start inserts a cell, and doing it first
    // would shift the cells the end split has to find.
    ensureColumnSpanSplit();
    columnSpanSplit.setTable(table);
    // Split at the span end
    columnSpanSplit.setColumnIndex(span.getEnd());
    columnSpanSplit.performEditOperation();
    // Split at the span beginning
    columnSpanSplit.setColumnIndex(span.index);
    columnSpanSplit.performEditOperation();
  }

  /**
   * Removes all cells included in the given span. It is assumed that any column span crossing
   * the span has been split in the {@link #splitColumnSpans(Span)} routine.
   *
   * @param span The column span.
   */
  private void removeCells(Span span) {
    TableMatrix matrix = new TableMatrix(tableToolkit, table);
    int start = span.index;
    int end = span.getEndIndex();
    // Save boundary point before span for selection
    collapsedStartPosition = findBoundary(matrix, false, start-1, true);
    if (collapsedStartPosition!=null)
      boundaryContainers.add(collapsedStartPosition);
    // Save boundary point after span for selection
    collapsedEndPosition = findBoundary(matrix, true, end+1, false);
    if (collapsedEndPosition!=null)
      boundaryContainers.add(collapsedEndPosition);
    // Remove spanned cell nodes
    ensureChildDeletion();
    for (int y=matrix.getRowCount()-1; y>=0; y--) {
      for (int x=end; x>=start; x--) {
        Node node = matrix.getCellNode(y, x);
        childDeletion.setNode(node);
        childDeletion.performEditOperation();
      }
    }
  }

  /**
   * Removes the complete table or empty table parts if the table does not
   * contain any more cells.
   */
  private void removeEmptyStructure() {
    Node cell = tableToolkit.getFirstCellOfTable(table);
    if (cell==null) {
      // Table does not contain any cells, save to remove complete table
      ensureEditRootDeletion();
      editRootDeletion.setStartElement(new BoundaryContainer(table));
      editRootDeletion.setEndElement(new BoundaryContainer(table));
      editRootDeletion.performEditOperation();
    } else {
      // Remove empty rows
      Node row = tableToolkit.getFirstRow(table);
      while (row!=null) {
        // The next sibling is read before a possible deletion, since a removed row no longer leads
        // to its neighbours.
        Node next = tableToolkit.getNextRow(row);
        Node child = tableToolkit.getFirstCell(row);
        if (child==null) {
          ensureChildDeletion();
          childDeletion.setNode(row);
          childDeletion.performEditOperation();
        }
        row = next;
      }
      // Remove empty row groups
      Node group = tableToolkit.getFirstTableGroup(table, (short) 0);
      while (group!=null) {
        Node next = tableToolkit.getNextTableGroup(group, (short) 0);
        Node child = tableToolkit.getFirstRowOfGroup(group);
        if (child==null) {
          ensureChildDeletion();
          childDeletion.setNode(group);
          childDeletion.performEditOperation();
        }
        group = next;
      }
    }
  }

  /**
   * Determines and returns the common table node of all cells contained
   * in the deletion list. If the cells do not all belong to the same table or
   * no valid table was detected, <code>null</code> is returned.
   *
   * @return The single table node or <code>null</code>
   */
  private Node findTable() {
    if (cells!=null) {
      int count = cells.getSize();
      if (count>0) {
        Node first = tableToolkit.getTableForCell((Node)cells.getElementAt(0));
        if (first!=null) {
          for (int i=1; i<count; i++) {
            if (tableToolkit.getTableForCell((Node)cells.getElementAt(i))!=first)
              return null;
          }
          return first;
        }
      }
    }
    return null;
  }

  /**
   * Computes and returns the start index and the length of the range of
   * column to delete.
   *
   * @return A <code>Span</code> structure.
   */
  private Span computeSpan() {
    if (cells!=null) {
      int count = cells.getSize();
      if (count>0) {
        TableMatrix matrix = new TableMatrix(tableToolkit, table);
        int startIndex = Integer.MAX_VALUE;
        int endIndex = Integer.MIN_VALUE;
        for (int i=0; i<count; i++) {
          Node cell = (Node)cells.getElementAt(i);
          int index = matrix.columnIndexOf(cell);
          // Cells not found in the matrix (index -1) are ignored; if none is found, null is
          // returned and nothing is deleted.
          if (index!=-1) {
            if (index<startIndex)
              startIndex = index;
            int end = index+tableToolkit.getColumnSpanByAttr(cell)-1;
            if (end>endIndex)
              endIndex = end;
          }
        }
        if (startIndex!=Integer.MAX_VALUE && endIndex!=Integer.MIN_VALUE && startIndex<=endIndex)
          return new Span(startIndex, endIndex-startIndex+1);
      }
    }
    return null;
  }

  /**
   * Returns a point before or after the cell at the given column in the first or last row, or
   * falls back to the table start or end.
   */
  private BoundaryPoint findBoundary(TableMatrix matrix, boolean atEnd, int index, boolean before) {
    if (atEnd) {
      Cell lastCell = matrix.getCellAt(matrix.getRowCount()-1, index);
      if (lastCell!=null)
        return BoundaryPoint.create(lastCell.getCellNode(), before);
       else
        return BoundaryPoint.createLast(matrix.getTableNode());
    } else {
      Cell firstCell = matrix.getCellAt(0, index);
      if (firstCell!=null)
        return BoundaryPoint.create(firstCell.getCellNode(), before);
       else
        return BoundaryPoint.createFirst(matrix.getTableNode());
    }
  }

  private void resetBoundaries() {
    collapsedStartPosition = null;
    collapsedEndPosition = null;
  }

  private void releaseState() {
    xmlEditorKit = null;
    tableToolkit = null;
    table = null;
    if (boundaryContainers!=null)
      boundaryContainers.clear();
  }

  /**
   * The client's list is nested as one element so sub-ops update the client's points together with
   * this operation's own.
   */
  private void prepareBoundaryContainers() {
    if (boundaryContainers==null)
      boundaryContainers = new ArrayList();
     else
      boundaryContainers.clear();
    List list = getBoundaryContainerList();
    if (list!=null)
      boundaryContainers.add(list);
  }

  private void ensureColumnSpanSplit() {
    if (columnSpanSplit==null) {
      columnSpanSplit = new TableColumnSpanSplit(xmlEditorKit);
      columnSpanSplit.setBoundaryContainerList(boundaryContainers);
      columnSpanSplit.setIgnoreReadOnly(true);
    }
  }

  private void ensureChildDeletion() {
    if (childDeletion==null) {
      childDeletion = new ChildDeletion(xmlEditorKit);
      childDeletion.setBoundaryContainerList(boundaryContainers);
      childDeletion.setIgnoreReadOnly(true);
    }
  }

  private void ensureEditRootDeletion() {
    if (editRootDeletion==null) {
      editRootDeletion = new EditRootDeletion(xmlEditorKit);
      editRootDeletion.setBoundaryContainerList(boundaryContainers);
      editRootDeletion.setIgnoreReadOnly(true);
      // Deletion mode 3 is passed as is; its meaning lies in EditRootDeletion.
      editRootDeletion.setDeletionMode(3);
    }
  }
}
