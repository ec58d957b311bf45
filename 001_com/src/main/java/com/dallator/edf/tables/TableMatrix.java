/*
 * Builds a row-by-column grid of Cell objects for a table, where every slot holds the Cell
 * covering it. A cell spanning columns fills consecutive slots of its row, and a cell spanning
 * rows is copied into the same columns of the rows below. The grid is filled row by row through
 * the table toolkit's row and cell navigation, and rowNodes keeps the row node of each grid row at
 * the same index. For a list of selected cells, the grid is then cut to the selected rows plus one
 * neighbouring row on each side, Cell row indices are rebased, and the selection bounds and
 * subgrid are taken from the trimmed grid. Edge values and the source cell set are computed on
 * first request and cached.
 */
package com.dallator.edf.tables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * TableMatrix. This class is a helper for the table toolkit to analyze the cell structure of a table and to
 * provide information about its structure. If a list of cells is under consideration, the matrix is trimmed
 * to the rows of these cells and the rows directly above and below them.
 * <br>
 *
 * 
 * @see TableToolkit
 */
public class TableMatrix {
	private static final boolean DEBUG_ENABLED = false;
	/**
	 * Fails the maxRowCount > 0 test in initialize, so the whole table is built.
	 */
	private static final int NO_LIMIT = Integer.MIN_VALUE;

	/**
	 * Row node of each grid row, at the same index as the first dimension of cells; after trimming
	 * it starts at the first kept row.
	 */
	private ArrayList rowNodes;
	/**
	 * Set when trimming kept an extra row above or below the selection; those rows lie outside the
	 * selection bounds.
	 */
	private boolean extendedAbove;
	private boolean extendedBelow;

	private TableToolkit tableToolkit;
	private Node tableNode;
	private List sourceCells;
	private HashSet sourceCellSet = null;
	private int rowCount;
	private int columnCount;
	private int gridRowCount;
	/**
	 * A spanned cell appears in every slot it covers, so one Cell object can fill many slots.
	 */
	private Cell[][] cells;
	/**
	 * References inside the selection bounds, rows startRow to endRow and columns startColumn to
	 * endColumn inclusive; null unless the matrix was built from a cell list.
	 */
	private Cell[][] subgrid;
	private int startColumn;
	private int startRow;
	private int endColumn;
	private int endRow;
	/**
	 * -2 means not computed yet; -1 means the Cells along that edge do not all end on the same
	 * line; any other value is the cached edge index.
	 */
	private int rightEdge = -2;
	private int bottomEdge = -2;

	

	/**
	 * Internal use only!	
	 */
	private TableMatrix(TableToolkit toolkit) {
		this.tableToolkit = toolkit;		
		this.rightEdge = -2;
		this.bottomEdge = -2;
		this.subgrid = null;
		this.sourceCells = null;
	}

	
	/**
	 * Creates a table matrix representing the entire table structure.
	 */
	public TableMatrix(TableToolkit toolkit, Node table) {
		this(toolkit);
		this.tableNode = table;
		initialize(this.tableNode, NO_LIMIT);		
	}


	/**
	 * Creates a table matrix representing the table structure up to the given row index.
	 */
	public TableMatrix(TableToolkit toolkit, Node table, int maxRowIndex) {
		this(toolkit);
		this.tableNode = table;
		// The index is turned into a count. Example: maxRowIndex 2 keeps rows 0 to 2 when the
		// table has more than three rows, and builds the full table otherwise; -1 gives 0 and also
		// builds the full table.
		initialize(this.tableNode, maxRowIndex + 1);
	}

	
	/**
	 * Creates a table matrix representing the selected cells given in a list. The grid is trimmed to the rows
	 * of the given cells plus the rows directly above and below them.
	 */
	TableMatrix(TableToolkit toolkit, List cellNodes) {
		// Expects a non-empty list whose first entry is the upper-left and whose last entry is the
		// lower-right selected cell; the table comes from the first cell. Trimming needs the full
		// grid, and the bounds need the trimmed grid, so the order of these calls matters.
		this(toolkit);		
		this.sourceCells = cellNodes;
		this.tableNode = toolkit.getTableForCell((Node)cellNodes.get(0)); 
		initialize(this.tableNode, NO_LIMIT);
		trimToSourceRows();
		computeBounds();
	}
	
	
	private void initialize(Node table, int maxRowCount) {
		this.tableNode = table;
		this.rowCount = countRows(this.tableNode);
		this.columnCount = countColumns(this.tableNode);
		this.gridRowCount = rowCount;
		if (maxRowCount > 0 && maxRowCount < rowCount) this.gridRowCount = maxRowCount; 
		buildGrid();
	}

	
	/**
	 * Grid row i is the i-th row reached from the first row through getNextRow, and every grid row
	 * is as wide as the column count of the first row.
	 */
	private void buildGrid() {
		rowNodes = new ArrayList();
		Node row = tableToolkit.getFirstRow(this.tableNode);
		cells = new Cell[gridRowCount][this.columnCount];
		for (int rowIndex = 0; rowIndex < gridRowCount; rowIndex++) {
			rowNodes.add(row);
			fillRowCells(cells, row, rowIndex, columnCount);
			row = tableToolkit.getNextRow(row);
		}
	}
	
	
	/**
	 * Sums the column spans of the first row only. Example: cells with spans 2 and 1 give 3
	 * columns; cells of later rows beyond this width are not placed in the grid.
	 */
	private int countColumns(Node tableNode) {
		Node row = this.tableToolkit.getFirstRow(this.tableNode);
		Node cell = this.tableToolkit.getFirstCell(row);
		int count = 0;
		while(cell != null) {
			count += this.tableToolkit.getColumnSpanByAttr(cell);
			cell = this.tableToolkit.getNextCell(cell);
		}
		return count;
	}
	
	
	private int countRows(Node tableNode) {
		// This assumes, that tbody elements are set continously to each other!
		Node lastRow = this.tableToolkit.getLastRow(this.tableNode);
		return this.tableToolkit.rowIndexOf(lastRow) + 1;
	}

	
	/**
	 * Walks the slots of one row from left to right and consumes the row's cell nodes in order.
	 * Slots already filled by a row span from above are passed over without consuming a node. An
	 * empty slot takes the next node, which also fills its column span, and col then jumps to the
	 * span's last slot so the loop increment lands on the next free column. Slots stay null once
	 * the row runs out of cell nodes.
	 */
	private void fillRowCells(Cell[][] cells, Node row, int rowIndex, int columnCount) {
		Cell[] rowCells = cells[rowIndex];
		boolean newRowStructure = rowCells == null;
		if (newRowStructure) {
			rowCells = new Cell[columnCount];
			cells[rowIndex] = rowCells;
		}
		
		Node cell = this.tableToolkit.getFirstCell(row);
		boolean goNext = false;
		boolean cellFilled = false;
		int nextCol = (-1);
		for (int col = 0; col < rowCells.length; col++) {
			Cell bundledCell = rowCells[col];
			if (bundledCell == null) {
				if (cell != null) {
					bundledCell = new Cell(this, cell, row, rowIndex, col);
					rowCells[col] = bundledCell;
					nextCol = fillColumnSpan(bundledCell, cell, cells, rowIndex, columnCount);
					goNext = true;
					cellFilled = true;
				}
			}
			else {
				cellFilled = true;
			}
			
			if (cellFilled) {
				// Every filled slot, whether new or inherited from above, pushes its Cell one row
				// further down while the span continues; repeating this row by row carries a row
				// span through all of its rows.
				if (bundledCell!=null && spansBeyondRow(this.tableToolkit.getRowSpanByAttr(bundledCell.getCellNode()), bundledCell.getCellNode(), bundledCell.getRow(), rowIndex)) {
					propagateToRowBelow(bundledCell, cells, rowIndex, col, columnCount);
				}
				cellFilled = false;
			}
			
			if (goNext) {
				cell = this.tableToolkit.getNextCell(cell);
				col = nextCol;
				goNext = false;			
			}
		}		
	}


	/**
	 * Returns the last column filled, or the start column when there is no span. Example: start
	 * column 1 with colspan 3 fills slots 2 and 3 and returns 3. The loop also stops at the end of
	 * the row, so a span wider than the grid is clipped.
	 */
	private int fillColumnSpan(Cell parent, Node parentNode, Cell[][] gridCells, int rowIndex, int columnCount) {
		int columnSpan = this.tableToolkit.getColumnSpanByAttr(parentNode);

		int startCol = parent.getColIndex();
		if (columnSpan > 1) {
			int endCol = startCol + (columnSpan - 1);
			Cell[] rowCells = gridCells[rowIndex];
			
			boolean isSpanning = spansBeyondRow(this.tableToolkit.getRowSpanByAttr(parentNode), parentNode, parent.getRow(), rowIndex);
			
			int col = startCol + 1;
			while (col <= endCol && col < rowCells.length) {
				rowCells[col] = parent;
				if (isSpanning) {
					propagateToRowBelow(parent, gridCells, rowIndex, col, columnCount);
				}
				col++;
			}
			return col - 1;
		}
		else {
			return startCol;
		}
	}

	
	/**
	 * Counts the rows the span still needs from rowIndex on, measured from the row where the cell
	 * starts. Example: rowspan 3 starting at row 0 gives 3 at row 0 and 2 at row 1, both true,
	 * then 1 at row 2, which is false, so the Cell fills rows 0 to 2.
	 */
	private boolean spansBeyondRow(int rowSpan, Node parentNode, Node parentRow, int rowIndex) { 
		if (rowSpan > 1) {
			int remainingRows = rowSpan - (rowIndex - this.tableToolkit.rowIndexOf(parentRow));
			return remainingRows > 1;
		}
		return false;
	}
	
	
	/**
	 * Writes only into the next row and does nothing at the last grid row, so a row span past the
	 * end of the table or past a row limit is clipped.
	 */
	private void propagateToRowBelow(Cell parent, Cell[][] gridCells, int rowIndex, int col, int columnCount) {
		int nextRow = rowIndex + 1;
		if (nextRow < gridCells.length) {
			Cell[] rowBelow = gridCells[nextRow];
			if (rowBelow == null) {
				rowBelow = new Cell[columnCount];
				gridCells[nextRow] = rowBelow;
			}
			rowBelow[col] = parent;
		}
	}
	
	
	/**
	 * Row indices come from the toolkit and count from the first table row, which matches the
	 * untrimmed grid. Example: a selection in rows 3 to 4 of an 8-row table keeps rows 2 to 5,
	 * giving 4 trimmed rows, and every Cell is shifted up by 2.
	 */
	private void trimToSourceRows() {
		if (this.sourceCells != null && this.cells != null) {
			Node upperLeftCell = (Node)this.sourceCells.get(0);
			Node upperRow = this.tableToolkit.getRowForCell(upperLeftCell);			
			int upperRowIndex = this.tableToolkit.rowIndexOf(upperRow); 
			if (upperRowIndex > 0) {
				this.extendedAbove = true;
				upperRowIndex--;
			}

			Node lowerRightCell = (Node)this.sourceCells.get(this.sourceCells.size() - 1);
			Node lowerRow = this.tableToolkit.getRowForCell(lowerRightCell);
			int lowerRowIndex = this.tableToolkit.rowIndexOf(lowerRow);
			if (lowerRowIndex < this.cells.length - 1) {
				this.extendedBelow = true;
				lowerRowIndex++;
			}
			
			Node row = (Node)this.rowNodes.get(upperRowIndex);
			this.rowNodes.clear();			
			Cell[][] trimmedGrid = new Cell[lowerRowIndex - upperRowIndex + 1][cells[0].length];

			HashSet excluded = new HashSet();
			
			// Fill new grid with correct row index
			for(int i = 0; i < trimmedGrid.length; i++) {				
				trimmedGrid[i] = cells[i + upperRowIndex];
				this.rowNodes.add(row);

				for (int col = 0; col < trimmedGrid[i].length; col++) {
					Cell cell = trimmedGrid[i][col];
					// A spanned Cell fills several slots, and the excluded set ensures each Cell
					// is shifted only once. A Cell that starts above the selection rows and
					// reaches into them makes isValid return false.
					if (!excluded.contains(cell)) {
						cell.decreaseRowIndex(upperRowIndex);
						excluded.add(cell);
					}
				}
				
				row = this.tableToolkit.getNextRow(row);
			}
			this.cells = trimmedGrid;
		}
	}
	
	
	private void computeBounds() {
		if (cells != null) {
			computeSubgridBounds();
			this.subgrid = copySubgrid();
		}
	}
	

	/**
	 * Columns are taken from the start row only: the first and last slot whose Cell reports
	 * isCellNodeInTable. Both stay -1 when no slot qualifies.
	 */
	private void computeSubgridBounds() {
		// Top and bottom rows are excluded if the grid was extended to rows above or below.
		this.startRow = 0;
		this.endRow = this.cells.length - 1;
		if (this.extendedAbove) this.startRow++;
		if (this.extendedBelow) this.endRow--;

		// Compute start and end column
		this.startColumn = (-1);
		this.endColumn = (-1);
		for (int i = 0; i < cells[this.startRow].length; i++) {
			if (cells[this.startRow][i].isCellNodeInTable()) {
				if (this.startColumn < 0) this.startColumn = i;
				this.endColumn = i; 
			}
		}		
	}

	
	/**
	 * The selection is usable only when no Cell inside the bounds starts above or to the left of
	 * them, that is, no span enters from outside, and when both the right and bottom edges are
	 * straight.
	 */
	boolean isValid() {
		if (this.cells == null || this.sourceCells == null || this.sourceCells.isEmpty()) return false;
		for (int row = this.startRow; row <= this.endRow; row++) {
			for (int col = this.startColumn; col <= this.endColumn; col++) {
				Cell cell = this.cells[row][col];
				if (cell.getRowIndex() < this.startRow || cell.getColIndex() < this.startColumn) return false;
				if (getRightEdge() < 0 || getBottomEdge() < 0) return false;
			}
		}
		
		return true;
	}


	/**
	 * Uses the last subgrid column, where each row's Cell must end at the same column, given by
	 * its grid column index plus its column span. Example: Cells at column 2 with span 2 in every
	 * row give 4; a Cell at column 3 with span 1 also gives 4, but one at column 3 with span 2
	 * makes the edge -1.
	 */
	int getRightEdge() {
		if (this.rightEdge == (-2) && this.subgrid != null) {
			for (int row = 0; row < this.subgrid.length; row++) {
				Cell cell = this.subgrid[row][this.subgrid[0].length - 1];
				int edge = cell.getColIndex() + this.tableToolkit.getColumnSpanByAttr(cell.getCellNode());
				if (this.rightEdge < 0) {
					this.rightEdge = edge;
				}
				else if (this.rightEdge != edge) {
					this.rightEdge = (-1);
					break;
				}
			}
		}
		return this.rightEdge;
	}


	/**
	 * Same rule along the last subgrid row, using the rebased row index plus the row span.
	 */
	int getBottomEdge() {
		if (this.bottomEdge == (-2) && this.subgrid != null) {
			for (int col = 0; col < this.subgrid[0].length; col++) {
				Cell cell = this.subgrid[this.subgrid.length - 1][col];
				int edge = cell.getRowIndex() + this.tableToolkit.getRowSpanByAttr(cell.getCellNode()); 
				if (this.bottomEdge < 0) {
					this.bottomEdge = edge;
				}
				else if (this.bottomEdge != edge) {
					this.bottomEdge = (-1);
					break;
				}
			}
		}
		return this.bottomEdge;
	}
	
	
	/**
	 * Scans the whole trimmed grid, padding rows included, and the set drops the repeats of
	 * spanned Cells. It is built only once, so later changes to the source list are not reflected.
	 */
	HashSet getSourceCellSet() {
		if (this.sourceCellSet == null) {
			this.sourceCellSet = new HashSet();
			if (this.cells != null) {
				for (int i = 0; i < this.cells.length; i++) {
					for (int j = 0; j < this.cells[i].length; j++) {
						Cell cell = this.cells[i][j];
						if (this.sourceCells.contains(cell.getCellNode())) {
							this.sourceCellSet.add(cell);
						}
					}
				}
			}
		}
		return this.sourceCellSet;
	}
	
	
	private Cell[][] copySubgrid() {
		Cell[][] sub = new Cell[this.endRow - this.startRow + 1][this.endColumn - this.startColumn + 1];
		for (int row = 0; row <= this.endRow - this.startRow; row++) {
			for (int col = 0; col <= this.endColumn - this.startColumn; col++) {
				Cell cell = this.cells[this.startRow + row][this.startColumn + col];
				sub[row][col] = cell;
			}
		}
		return sub;
	}


	/**
	 * Produces debug text with one line per grid row, with endRow exclusive; an empty slot prints
	 * as its column index followed by [/].
	 */
	private String dumpGrid(int startRow, int endRow) {
		if (cells != null) {
			StringBuffer out = new StringBuffer();
			for (int rowIndex = startRow; rowIndex < endRow; rowIndex++) {
				for (int colIndex = 0; colIndex < cells[rowIndex].length; colIndex++) {
					Cell bundledCell = cells[rowIndex][colIndex];
					if (bundledCell != null) {
						out.append(bundledCell + " (c" + colIndex + ", r" + rowIndex + ")") ;
					}
					else {
						out.append(colIndex + " [/]") ;					
					}
					out.append("\t");
				}
				out.append("\n");
			}
			return out.toString();			
		}
		
		return super.toString();
	}


	public String toString() {
		if (cells != null) {
			return dumpGrid(0, cells.length);			
		}
		
		return super.toString();
	}

	
	/***********************************************************************************************
	 *
	 * Methods below query general matrix structure.  
	 *
	 **********************************************************************************************/
	public TableToolkit getTableToolkit() {
		return this.tableToolkit;
	}

	
	public Node getTableNode() {
		return this.tableNode;
	}

	
	/**
	 * Out-of-range indices give null; the row index counts from the first row of the grid as built
	 * or as trimmed.
	 */
	public Node getCellNode(int rowIndex, int colIndex) {
		if (rowIndex >= 0 && rowIndex < this.cells.length && colIndex >= 0 && colIndex < this.cells[0].length) {
			Cell cell = this.cells[rowIndex][colIndex];
			return cell.getCellNode();						
		}
		return null;
	}

	
	public List getCellsOfColumn(int columnIndex) {
		Cell[] columnCells = getColumn(columnIndex);
		return toNodeList(columnCells);
	}


	public List getCellsOfRow(int rowIndex) {
		Cell[] rowCells = getRow(rowIndex);
		return toNodeList(rowCells);
	}
	
	
	/**
	 * Keeps one entry per slot, so list indices stay aligned with grid positions. A node repeated
	 * in consecutive slots by a span is listed at its first slot and as null after it. Example:
	 * slots A A B give A, null, B.
	 */
	private List toNodeList(Cell[] bundledCells) {
		if (bundledCells == null) return null;

		ArrayList cellNodes = new ArrayList(bundledCells.length);
		Node previousNode = null;
		
		for (int i = 0; i < bundledCells.length; i++) {
			Node node = bundledCells[i].getCellNode();
			if (node != previousNode) {
				cellNodes.add(node);
			}
			else {
				cellNodes.add(null);
			}
			previousNode = node;
		}
		
		return cellNodes;
	}
	

	/***********************************************************************************************
	 *
	 * Methods below are used for query of TableMatrix features from package internal objects. 
	 *
	 **********************************************************************************************/
	
	Cell[][] getGrid() {
		return cells;
	}
	
	
	Cell[][] getSubgrid() {
		return this.subgrid;
	}
	

	List getRowNodes() {
		return this.rowNodes;
	}

	
	/**
	 * Finds the grid row of a cell's row node by identity within rowNodes. It returns -1 for
	 * non-cells, for cells of another table, and for rows cut off by trimming or by a row limit.
	 */
	int rowIndexOf(Node cellNode) {
		if (this.tableToolkit.isTableCell(cellNode)) {
			Node rowNode = this.tableToolkit.getRowForCell(cellNode);
			if (this.tableToolkit.getTableForRow(rowNode) == this.tableNode) {
				int size = this.rowNodes.size();
				for (int i = 0; i < size; i++) {
					if (rowNode == this.rowNodes.get(i)) {
						return i;
					}
				}
			}
		}
		return (-1);
	}
	

	/**
	 * Returns the leftmost slot holding the node in its own row, which is the column where the
	 * cell starts.
	 */
	int columnIndexOf(Node cellNode) {
		int rowIndex = rowIndexOf(cellNode);
		if (rowIndex != (-1)) {
			Cell[] rowCells = this.cells[rowIndex];
			for(int i = 0, size = rowCells.length; i < size; i++) {
				if (cellNode == rowCells[i].getCellNode()) {
					return i;
				}
			}
		}
		return (-1);		
	}
	

	Cell getCellAt(int rowIndex, int colIndex) {
		if (rowIndex >= 0 && rowIndex < this.cells.length) {
			if (colIndex >= 0 && colIndex < this.cells[0].length) {
				return this.cells[rowIndex][colIndex];
			}
		}
		return null;
	}


	/**
	 * Matches rows and cells with equals rather than by identity as rowIndexOf does; returns null
	 * when the cell's row is not part of the grid.
	 */
	public Cell getCell(Node cellNode)
	{
		if (this.tableToolkit.isTableCell(cellNode)){
			// Find row index
			Node rowNode = this.tableToolkit.getRowForCell(cellNode);
			int rowIndex = -1;
			for(int i = 0; i < rowNodes.size() && rowIndex < 0; i++){
				if(((Node)rowNodes.get(i)).equals(rowNode))
					rowIndex = i;
			}
			// Search for cell
			if(rowIndex > -1 && rowIndex <  cells.length){
				for(int j = 0; j < cells[rowIndex].length; j++){
					if(cells[rowIndex][j].getCellNode().equals(cellNode))
						return cells[rowIndex][j];
				}
			}
		}
		return null;
	}


	Cell[] getRow(int rowIndex) {
		if (rowIndex >= 0 && rowIndex < this.cells.length) {
			return this.cells[rowIndex];
		}
		return null;
	}

	
	/**
	 * Returns the distinct Cells of one row, or null for an out-of-range index.
	 */
	Set getRowCellSet(int rowIndex) {
		Cell[] rowCells = getRow(rowIndex);
		HashSet cellSet = null;		
		if (rowCells != null) {
			cellSet = new HashSet();			
			for (int i = 0; i < rowCells.length; i++) {
				cellSet.add(rowCells[i]);
			}
		}
		return cellSet; 
	}
	
	
	/**
	 * Builds a new array down all grid rows, padding rows included; the index is checked against
	 * the table's column count, which is also the grid width.
	 */
	Cell[] getColumn(int columnIndex) {
		if (columnIndex >= 0 && columnIndex < this.columnCount) {
			Cell columnCells[] = new Cell[this.cells.length];
			for(int row = 0; row < columnCells.length; row++) {
				columnCells[row] = this.cells[row][columnIndex];
			}
			return columnCells;
		}
		return null;
	}

	
	Set getColumnCellSet(int columnIndex) {
		Cell[] columnCells = getColumn(columnIndex);
		HashSet cellSet = null;		
		if (columnCells != null) {
			cellSet = new HashSet();			
			for (int i = 0; i < columnCells.length; i++) {
				cellSet.add(columnCells[i]);
			}
		}
		return cellSet; 
	}
	

	Cell[] getColumnForCell(Node table) {
		int columnIndex = columnIndexOf(table);
		return columnIndex > (-1) ? getColumn(columnIndex) : null;
	}


	Cell[] getFirstRow() {
		return getRow(0);
	}

	
	Cell[] getLastRow() {
		return getRow(getRowCount()-1);
	}



	Cell[] getFirstColumn() {
		return getColumn(0);
	}

	
	Cell[] getLastColumn() {
		return getColumn(getColumnCount()-1);
	}

	
	int getRowCount() {
		return this.cells.length;
	}
	

	/**
	 * Reads the width of the first grid row and gives 0 when the grid has no rows.
	 */
	int getColumnCount() {
		Cell[] row = getFirstRow();
		if (row != null) {
			return row.length;
		}
		return 0;
	}
	

	Cell getTopLeftCell() {
		return getCellAt(0, 0);
	}


	Cell getBottomRightCell() {
		return getCellAt(getRowCount() - 1, getColumnCount() - 1);
	}


	/**
	 * Matches by identity within the node's row. A row that is not in the grid gives index -1,
	 * getRow then returns null, and the result is null.
	 */
	Cell getCellForNode(Node cellNode) {
		if (this.tableToolkit.hasTableCellName(cellNode)) {
			Node rowNode = this.tableToolkit.getRowForCell(cellNode);
			Cell[] rowCells = getRow(this.rowNodes.indexOf(rowNode));
			for (int i = 0; rowCells != null && i < rowCells.length; i++) {
				Cell cell = rowCells[i];
				if (cell.getCellNode() == cellNode) return cell; 
			}
		}
		return null;
	}
	
	
	/**
	 * Right edge minus start column. Example: startColumn 1 and a right edge of 4 give a width of
	 * 3.
	 */
	int getSelectionWidth() {
		return getRightEdge() - this.startColumn;
	}


	/**
	 * startRow is 1 when a row above was kept, and trimming rebased the Cell row indices, so both
	 * values count from the first kept row.
	 */
	int getSelectionHeight() {
		return getBottomEdge() - this.startRow;
	}


	/**
	 * Returns the Cell in the top-left slot of the selection bounds within the trimmed grid.
	 */
	Cell getAnchorCell() {
		return getCellAt(this.startRow, this.startColumn);
	}


	List getSourceCells() {
		return this.sourceCells;
	}
}
