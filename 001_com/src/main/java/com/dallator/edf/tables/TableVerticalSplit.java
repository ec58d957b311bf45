/*
 * Splits a table at a column index into two tables placed one after the other. Cells spanning
 * across the column boundary are first split in two. Next, an empty copy of the table's groups and
 * rows is inserted after the table, optionally with an empty default paragraph in front of it.
 * Finally, every cell from the column index on is handed, row by row, to the matching row of the
 * copy. betweenPosition records where the second table starts.
 */
package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Splits a table vertically. What this means is that it preserves the first
 * <code>column</code> columns and creates a second table with the remaining columns.
 */
class TableVerticalSplit extends EditOperation {

  /**
   * The column to split the table in the first table
   */
  private int column = -1;

  /**
   * The table to split.
   */
  private Node table = null;

  /**
   * Create a default paragraph node before the inserted (second) table or not. Default is true;
   */
  private boolean insertParagraphBetween = true;

  /**
   * The new position between the two tables.
   */
  private BoundaryPoint betweenPosition = null;

	/**
   * Constructor.
	 */
	public TableVerticalSplit(XMLEditorKit editorKit) {
    super(editorKit, "Table Vertical Split");
  }

  public void performEditOperation() {
    TableToolkit toolkit = getEditorKit().getTableToolkit();
		TableMatrix matrix = new TableMatrix(toolkit, table);
    // Column 0 would leave the first table empty, so only the position before the table is
    // recorded and the document is not changed.
    if (column == 0) {
      betweenPosition = new BoundaryPoint(table.getParentNode(), DOMToolkit.indexOf(table));
      return;
    }
		splitSpanningCells(toolkit, matrix.getGrid(), column);
		Node cloned = insertSplitTable(toolkit, table);
    // Taken at the copy's index before the paragraph is inserted, so the paragraph goes in right
    // before the copy.
    betweenPosition = new BoundaryPoint(cloned.getParentNode(), DOMToolkit.indexOf(cloned));
    if (insertParagraphBetween) {
      ChildInsertion insertion = new ChildInsertion(getEditorKit());
      insertion.setBoundaryContainerList(getBoundaryContainerList());
      insertion.setNode(getEditorKit().createEmptyDefaultParagraph(table.getParentNode()));
      insertion.setPosition(betweenPosition);
      insertion.performEditOperation();
    }
		// Cells are moved last, after spanning cells were split, so each cell lies on one side of
		// the boundary.
		splitRowCells(toolkit, table, column, cloned);
	}

	private void splitSpanningCells(TableToolkit toolkit, final Cell[][] cells, final int col) {
		// Column 0 and columns at or past the grid width are ignored, since no cell can cross
		// those boundaries.
		if (col <= 0 || col >= cells[0].length) {
			return;
		}
		Object lastCell = null;
		Object lastCellNode = null;
    for (int rowIndex = 0; rowIndex < cells.length; rowIndex++) {
      final Cell cell = cells[rowIndex][col - 1];
			// A cell occupying both col-1 and col crosses the boundary. Comparing with the
			// previous row's cell node keeps a cell that spans several rows from being split once
			// per row.
			if (cell.equals(cells[rowIndex][col]) && cell.getCellNode() != lastCellNode) {
				splitCell(cell.getCellNode(), cell.getColIndex(), col);
			}
			lastCellNode = cell.getCellNode();
		}
	}

	/**
	 * Inserts a clone of cell right after it and divides the column span between the two. Example:
	 * a cell starting at column 1 with span 4, split at column 3, keeps span 3 - 1 = 2, and the
	 * clone gets 4 - 2 = 2.
	 */
	private void splitCell(Node cell, int startIndex, int splitColumn) {
    TableToolkit toolkit = getTableToolkit();
		Node clonedCell = toolkit.cloneCell(cell, false);
		ChildInsertion insertion = new ChildInsertion(getEditorKit());
    insertion.setBoundaryContainerList(getBoundaryContainerList());
    insertion.setPosition(new BoundaryPoint(cell.getParentNode(), DOMToolkit.indexOf(cell) + 1));
		insertion.setNode(clonedCell);
		insertion.performEditOperation();
		int colSpan = toolkit.getColumnSpan(cell);
		int newColSpan = splitColumn - startIndex;
    toolkit.setColumnSpan(cell, newColSpan);
		toolkit.setColumnSpan(clonedCell, colSpan - newColSpan);
	}

	private Node insertSplitTable(TableToolkit toolkit, Node table) {
		Node cloned = cloneTableStructure(toolkit, table);
    ChildInsertion insertion = new ChildInsertion(getEditorKit());
    insertion.setBoundaryContainerList(getBoundaryContainerList());
    insertion.setNode(cloned);
		insertion.setPosition(table.getParentNode(), DOMToolkit.indexOf(table) + 1);
    insertion.performEditOperation();
    return cloned;
  }

	/**
	 * Copies the table with its row groups and rows, all shallow, so every row in the copy starts
	 * without cells. Other children of the table, or of a group, are not copied.
	 */
	private Node cloneTableStructure(TableToolkit toolkit, Node table) {
    Node tableClone = table.cloneNode(false);
    getEditorKit().applyCloneRules(tableClone);
    Node child = table.getFirstChild();
    Node group;
    while (child != null) {
      if (toolkit.isTableGroup(child)) {
        group = cloneRowGroup(toolkit, child);
        tableClone.appendChild(group);
      } else if (toolkit.isTableRow(child)) {
        Node rowClone = child.cloneNode(false);
        getEditorKit().applyCloneRules(rowClone);
        tableClone.appendChild(rowClone);
      }
      child = child.getNextSibling();
    }
    return tableClone;
  }

	private Node cloneRowGroup(TableToolkit toolkit, Node group) {
    Node groupClone = group.cloneNode(false);
    getEditorKit().applyCloneRules(groupClone);
    Node child = group.getFirstChild();
    Node copy;
    while (child != null) {
      if (toolkit.isTableRow(child)) {
        copy = child.cloneNode(false);
        getEditorKit().applyCloneRules(copy);
        groupClone.appendChild(copy);
      }
      child = child.getNextSibling();
    }
		return groupClone;
	}

	private void splitRowCells(TableToolkit toolkit, Node table1, int columnIndex, Node table2) {
		Node firstTableRow = toolkit.getLastRow(table1);
		Node secondTableRow = toolkit.getLastRow(table2);
    ChildInsertion insertion = new ChildInsertion(getEditorKit());
    insertion.setBoundaryContainerList(getBoundaryContainerList());
		// The index of the last row in the full matrix is looked up so that rows can be walked
		// upward from it.
		int rowIndex = new TableMatrix(toolkit, table1).getRowNodes().indexOf(firstTableRow);
		TableMatrix matrix = new TableMatrix(toolkit, table1, rowIndex);
		while (firstTableRow != null && secondTableRow != null) {
			// Each cell goes to index 0 and cells are taken from right to left, so they keep their
			// order in the new row.
			insertion.setPosition(secondTableRow, 0);
			List rowCells = matrix.getCellsOfRow(rowIndex);
			for (int colIndex = rowCells.size() - 1; colIndex >= columnIndex; colIndex--) {
				Node originalTableCell = (Node) rowCells.get(colIndex );
				// Entries whose parent is a different row, or that are null, are skipped, so only
				// cells that belong to this row are handed over.
				if (originalTableCell != null && originalTableCell.getParentNode().equals(firstTableRow)) {
					insertion.setNode(originalTableCell);
					insertion.performEditOperation();
				}
			}
			// Rows of both tables are walked in step from the last one upward; the copy has one
			// row for each row of the original.
			rowIndex--;
			firstTableRow = toolkit.getPreviousRow(firstTableRow);
			secondTableRow = toolkit.getPreviousRow(secondTableRow);
		}
	}

  public BoundaryPoint getBetweenPosition() {
    return betweenPosition;
  }

  /**
   * @return true when operation inserts an empty paragraph between the tables.
   */
  public boolean isInsertParagraphBetween() {
    return insertParagraphBetween;
  }

  /**
   * Set this to false when operation should not insert a default paragraph between the tables.
   */
  public void setInsertDefaultParagraphBetween(boolean flag) {
    insertParagraphBetween = flag;
  }

	/**
   * Sets the table and column at which to split.
	 */
  public void setColumn(Node table, int column) {
    this.table = table;
		this.column = column;
  }

  /**
   * Sets the table and column at which to split from the table cell of the given block.
   */
  public void setBlock(Block block) {
    // Leaves table and column unchanged when the block is not inside a table cell.
    Node cell = block.getTableCell();
    if (cell != null) {
      TableToolkit toolkit = getTableToolkit();
      column = toolkit.getColumnIndex(cell);
      table = toolkit.getTableForCell(cell);
    }
  }
  
  public void setBlocks(BoundaryContainer bc) {
      // Only the block of the first fragment collected from bc is used.
      ArrayList fragments = new ArrayList<>();
      this.getEditorKit().collectBlockFragments(bc, fragments);
      if (!fragments.isEmpty()) {
          setBlock(((BlockFragment) fragments.get(0)).getBlock());
      }
  }

  /**
   * Sets the start block of the selection that contains the split position as table cell.
   */ 
  public void setBlocks(BoundaryContainer[] bcs) {
      // Only the first container is used.
      setBlocks(bcs[0]);
  }

}
