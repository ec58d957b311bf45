/*
 * Splits a table vertically at a column index. Cells that cross the column boundary are split
 * first. An empty shell of the table (same element, its row groups and rows, but no cells) is then
 * inserted right after it, optionally preceded by an empty default paragraph. The cells at or
 * right of the column that belong to each original row are moved into the matching shell row,
 * walking both tables upward from their last rows. setTarget or one of the updateFrom methods must
 * run before doEdit, and getPosition reports the resulting point afterwards.
 */
package com.dallator.edf.tables;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFragment;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.nodeedit.ChildInsertion;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

class TableSelectionBuilder extends EditOperation {

	/**
	 * Column at which the table is cut, -1 until set; 0 means nothing is split or moved and only
	 * the point before the node is recorded.
	 */
	private int columnIndex = -1;
	/**
	 * updateFromBlock stores the table that contains the selected cell here, and doEdit clones
	 * this node and inserts the clone after it.
	 */
	private Node cell = null;
	private boolean insertParagraph = true;

	/**
	 * Result of the last doEdit: the point in the parent just before the inserted shell, or before
	 * the node itself for column 0.
	 */
	private BoundaryPoint position = null;

	public TableSelectionBuilder(XMLEditorKit kit) {
		super(kit, "Table Vertical Split");
	}

	public void doEdit() {
		TableToolkit tableToolkit = getEditorKit().getTableToolkit();
		TableGrid grid = new TableGrid(tableToolkit, cell);
		if (columnIndex == 0) {
			position = new BoundaryPoint(cell.getParentNode(), DomUtil.indexOf(cell));
		}
		else {
			// Spanning cells are split first, so that every cell lies wholly on one side of the
			// boundary before cells are moved.
			splitCellsAtColumn(tableToolkit, grid.getGrid(), columnIndex);

			Node insertedCell = insertClonedCell(tableToolkit, cell);
			position = new BoundaryPoint(insertedCell.getParentNode(), DomUtil.indexOf(insertedCell));

			// The paragraph is inserted at the shell's own index, so it ends up between the
			// original table and the shell.
			if (insertParagraph == true) {
				ChildInsertion insertion = new ChildInsertion(getEditorKit());
				insertion.updateItems(readItems());
				insertion.setNode(getEditorKit().createEmptyDefaultParagraph(cell.getParentNode()));
				insertion.setTarget(position);
				insertion.doEdit();
			}
			moveCellsToRows(tableToolkit, cell, columnIndex, insertedCell);
		}
	}

	private void splitCellsAtColumn(TableToolkit toolkit, TableCell[][] grid, int columnIndex) {
		// A column outside 1 to the grid width does nothing; grid[0] is read, so the grid needs at
		// least one row.
		if (columnIndex > 0 && columnIndex < grid[0].length) {
			TableCell cellA = null;
			TableCell cellB = null;
			for (int row = 0; row < grid.length; row++) {
				//determine cells affected by split
				cellA = grid[row][columnIndex - 1];
				// The same cell on both sides of the boundary means it spans across the split
				// column.
				// A cell spanning several rows is split only once, in the first row it covers.
				if (cellA.equals(grid[row][columnIndex])
						&& (row == 0 || !cellA.equals(grid[row - 1][columnIndex - 1]))) {
					// The split uses the cell's own start column; for a cell starting at column 1
					// with span 3, split at column 2, the cell gets span 2 - 1 = 1 and its clone 3
					// - 1 = 2.
					splitCell(cellA.getCell(), cellA.getColumnIndex(), columnIndex);
				}
			}
		}
	}

	private void splitCell(Node cell, int startColumn, int splitAtColumn) {

		TableToolkit toolkit = getTableToolkit3();

		boolean copyContent = false;
		// The clone takes the cell's attributes but not its content, and is inserted right after
		// the original.
		Node cellClone = toolkit.cloneCell(cell, copyContent);

		ChildInsertion insertion = new ChildInsertion(getEditorKit());
		insertion.updateItems(readItems());
		insertion.setTarget(new BoundaryPoint(cell.getParentNode(), DomUtil.indexOf(cell) + 1));
		insertion.setNode(cellClone);
		insertion.doEdit();

		//update column span attributes of split and cloned cell
		int originalSpan = toolkit.getColumnSpan(cell);
		int updatedSpan = splitAtColumn - startColumn;
		toolkit.setColumnSpan(cell, updatedSpan);
		toolkit.setColumnSpan(cellClone, originalSpan - updatedSpan);
	}

	private Node insertClonedCell(TableToolkit toolkit, Node cell) {
		Node parentClone = cloneTableTree(toolkit, cell);

		ChildInsertion insertion = new ChildInsertion(getEditorKit());
		insertion.updateItems(readItems());
		insertion.setNode(parentClone);
		insertion.setPosition(cell.getParentNode(), DomUtil.indexOf(cell) + 1);
		insertion.doEdit();

		return parentClone;
	}

	private Node cloneTableTree(TableToolkit toolkit, Node cell) {
		// Only element shells are copied: row groups and rows are cloned without children, so the
		// new table starts with empty rows, and other children of the node are not copied.
		Node clonedParent = cell.cloneNode(false);
		getEditorKit().applyCloneRules(clonedParent);
		for (Node child = cell.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (toolkit.isTableGroup(child)) {
				clonedParent.appendChild(cloneRowGroup(toolkit, child));
			} else if (toolkit.isTableRow(child)) {
				Node childClone = child.cloneNode(false);
				getEditorKit().applyCloneRules(childClone);
				clonedParent.appendChild(childClone);
			}
		}
		return clonedParent;
	}

	private Node cloneRowGroup(TableToolkit toolkit, Node rowGroup) {
		Node groupClone = rowGroup.cloneNode(false);
		getEditorKit().applyCloneRules(groupClone);
		for (Node row = rowGroup.getFirstChild(); row != null; row = row.getNextSibling()) {
			if (toolkit.isTableRow(row)) {
				Node rowClone = row.cloneNode(false);
				getEditorKit().applyCloneRules(rowClone);
				groupClone.appendChild(rowClone);
			}
		}
		return groupClone;
	}

	private void moveCellsToRows(TableToolkit toolkit, Node cell, int startColumn, Node insertedCell) {
		// The original table and the shell have matching rows, so rows are paired from the end
		// backwards; the walk stops as soon as either side runs out.
		Node startRow = toolkit.getLastRow(cell);
		Node endRow = toolkit.getLastRow(insertedCell);

		ChildInsertion insertion = new ChildInsertion(getEditorKit());
		insertion.updateItems(readItems());

		int rowIndex = toolkit.getRowIndex(startRow);
		TableGrid grid = new TableGrid(toolkit, cell, rowIndex);

		while (startRow != null && endRow != null) {
			insertion.setPosition(endRow, 0);
			List cells = grid.getRowNodes(rowIndex);
			// Cells are taken from the highest column down and each is inserted at offset 0, so
			// they keep their left-to-right order in the new row; cells whose parent is another
			// row, as with a cell reaching down from a row above, are skipped.
			for (int index = cells.size() - 1; index >= startColumn; index--) {
				Node rowCell = (Node) cells.get(index);
				if (rowCell != null && rowCell.getParentNode().equals(startRow)) {
					insertion.setNode(rowCell);
					insertion.doEdit();
				}
			}
			rowIndex--;
			startRow = toolkit.getPreviousRow(startRow);
			endRow = toolkit.getPreviousRow(endRow);
		}
	}

	public BoundaryPoint getPosition() {
		return position;
	}

	public boolean isInsertParagraph() {
		return insertParagraph;
	}

	public void setInsertParagraph(boolean insertParagraph) {
		this.insertParagraph = insertParagraph;
	}

	public void setTarget(Node cell, int columnIndex) {
		this.cell = cell;
		this.columnIndex = columnIndex;
	}

	public void updateFromBlock(BlockRange block) {
		Node cell = block.getTableCell();
		if (cell != null) {
			TableToolkit toolkit = getTableToolkit3();
			// columnIndex comes from the selected cell, but cell is replaced by its table, so
			// doEdit cuts the whole table.
			this.columnIndex = toolkit.getColumnIndex(cell);
			this.cell = toolkit.getTableForCell(cell);
		}
	}

	public void updateFromRange(CaretRange range) {
		ArrayList selectedBlocks = new ArrayList();
		getEditorKit().collectBlockFragments(range, selectedBlocks);
		if (!selectedBlocks.isEmpty()) {
			// Only the first block fragment of the range decides the target.
			updateFromBlock(((BlockFragment) selectedBlocks.get(0)).getBlock());
		}
	}

	public void updateFromRanges(CaretRange[] ranges) {
		// Reads ranges[0] only, so an empty array throws.
		updateFromRange(ranges[0]); //update from first range only
	}
}
