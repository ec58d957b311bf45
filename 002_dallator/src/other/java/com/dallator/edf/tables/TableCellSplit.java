/*
 * Splits the selected table cells into a given number of columns and rows by lowering colspan or
 * rowspan values and inserting shallow clones that each hold a non-breaking space. doEdit first
 * splits every collected cell by columns, then splits by rows both the original cells and every
 * clone made in the column step. Where a cell's own span cannot absorb the whole split, the other
 * cells of its column or row get larger spans, and extra cells or whole new rows are added. The
 * kit and toolkit fields are only set while doEdit runs.
 */
package com.dallator.edf.tables;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.nodeedit.NodeInsertion;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
  Edit operation implementation.
*/
public class TableCellSplit extends EditOperation {

    /**
     * Three ways to name the cells to split; collectCells picks one of them.
     */
    private BlockRange block;
    private CaretRange range;
    private CaretRange[] ranges;

    /**
     * Requested counts; a value of 1 or less leaves that direction unsplit.
     */
    private int rowCount;
    private int columnCount;
    /**
     * When true, width and height attributes and style properties are removed from each processed
     * cell.
     */
    private boolean clearSizeAttributes = true;

    private XMLEditorKit kit;
    private TableToolkit toolkit;

    /**
     * Objects collected during doEdit for the cell inserter: the operation's items list plus the
     * block, range and ranges that were set.
     */
    private ArrayList affected;
    /**
     * Created on first use and kept across edits; it runs silently.
     */
    private NodeInsertion cellInserter;

    public TableCellSplit() {
	this(null);
    }

  /**
   * @param kit - the 'host' tree editor.
  */
    public TableCellSplit(XMLEditorKit kit) {
		super(kit, "Table Cell Split");
    }

    public void setBlock(BlockRange block) {
		this.block = block;
    }

    public void setRange(CaretRange range) {
		this.range = range;
    }

    public void setRanges(CaretRange[] ranges) {
		this.ranges = ranges;
    }

    public void setRowCount(int rows) {
		this.rowCount = rows;
    }

  /**
   * @return The number of columns the cell to split shall be split into.
  */
    public int getColumnCount() {
		return columnCount;
    }

    public void setColumnCount(int columns) {
		this.columnCount = columns;
    }

  /**
   * @return The number of columns the cell to split shall be split into.
  */
    public int getSplitColumns() {
		return columnCount;
    }

    public void setClearSizeAttributes(boolean clear) {
		this.clearSizeAttributes = clear;
    }

  /**
   * @return true if size (width/height and min/max width/height) attributes
   *		shall be removed from the affected cells.
  */
    public boolean isClearSizeAttributes() {
		return clearSizeAttributes;
    }

    /**
	  Overrides superclass implementation to ensure the related cell inserter is updated, too.
	*/
    public void setEditorKit(XMLEditorKit kit) {
		super.setEditorKit(kit);
		if (cellInserter != null) {
			cellInserter.setEditorKit(kit);
		}
    }

	public void doEdit() {
		prepareState();
		try {
			this.kit = getEditorKit();
			this.toolkit = getTableToolkit3();
			// Nothing happens unless the toolkit reports span attributes.
			if (toolkit.hasSpanAttributes()) {
				ensureAffected();
				if (block != null) {
					affected.add(block);
				}
				if (range != null) {
					affected.add(range);
				}
				if (ranges != null) {
					affected.add(ranges);
				}
				// The returned list holds the collected cells plus every column clone, so the row
				// split also applies to the new cells.
				List newCells = splitCells();
				applyRowSplits(newCells);
			}
		}
		finally {
			releaseState();
		}
	}

	private List splitCells() {
		List cells = collectCells();
		ArrayList newCells = new ArrayList(cells);
		if (columnCount > 1) {
			int count = cells.size();
			for (int i = 0; i < count; i++) {
				splitColumnSpans((Node)cells.get(i), newCells);
			}
		}
		return newCells;
	}

	private void splitColumnSpans(Node cell, ArrayList newCells) {
		int splits = columnCount;
		int colSpan = toolkit.getColumnSpanByAttr(cell);
		clearWidths(cell);
		// The split is first absorbed by the cell's own colspan: with colspan 3 and columnCount 2,
		// newSpan is 3 - 1 = 2, splits drops to 1 and one span-1 clone is added; with colspan 2
		// and columnCount 4, newSpan is 1, one clone is added and splits becomes 3 for the step
		// below.
		if (colSpan > 1) {
			final int newSpan;
			if (splits >= colSpan) {
				newSpan = 1;
			} else {
				newSpan = colSpan - (splits - 1);
			}
			splits -= colSpan - newSpan;
			toolkit.setColumnSpan(cell, newSpan);
			Node row = toolkit.getRowForCell(cell);
			ensureCellInserter();
			// The target index is fixed before the loop, so each clone lands directly after the
			// cell, in front of the clones inserted before it.
			cellInserter.setTarget(new BoundaryPoint(row, DomUtil.indexOf(cell) + 1));
			final Document ownerDoc = cell.getOwnerDocument();
			int iterationCount = colSpan - newSpan;
			for (int i = 0; i < iterationCount; i++) {
				Node newCell = cell.cloneNode(false);
				newCells.add(newCell);
				kit.applyCloneRules(newCell);
				toolkit.setColumnSpan(newCell, 1);
				newCell.appendChild(ownerDoc.createTextNode(StringUtils.NBSP));
				cellInserter.setNode(newCell);
				cellInserter.doEdit();
			}
		}
		// Any remaining split widens the other cells of the column by splits - 1 and adds splits -
		// 1 clones after the cell; for a colspan-1 cell and columnCount 3 that is +2 span and two
		// clones, while with splits 1 nothing changes.
		if (splits > 0) {
			List cells = toolkit.getColumnForCell(cell);
			cells.remove(cell);
			for (int i = 0; i < cells.size(); i++) {
				Node existingCell = (Node)cells.get(i);
				if (existingCell != null) {
					toolkit.setColumnSpan(existingCell, toolkit.getColumnSpanByAttr(existingCell) + (splits - 1));
				}
			}
			Node row = toolkit.getRowForCell(cell);
			ensureCellInserter();
			cellInserter.setTarget(new BoundaryPoint(row, DomUtil.indexOf(cell) + 1));
			final Document ownerDoc = cell.getOwnerDocument();
			for (int i = 0; i < splits - 1; i++) {
				Node newCell = cell.cloneNode(false);
				newCells.add(newCell);
				kit.applyCloneRules(newCell);
				newCell.appendChild(ownerDoc.createTextNode(StringUtils.NBSP));
				cellInserter.setNode(newCell);
				cellInserter.doEdit();
			}
		}
	}

	private void applyRowSplits(List newCells) {
		if (rowCount > 1 && newCells != null) {
			int count = newCells.size();
			for (int i = 0; i < count; i++) {
				splitRowSpans((Node)newCells.get(i));
			}
		}
	}

	private void splitRowSpans(Node cell) {
		int splits = rowCount;
		int rowSpan = toolkit.getRowSpanByAttr(cell);
		clearHeights(cell);
		if (rowSpan > 1) { //adjust split cell to new number of rows
			// With rowspan 3 and rowCount 2, newSpan is 2 and spanDiff 1, leaving splits at 1, so
			// no new row is needed below.
			final int newSpan;
			if (splits >= rowSpan) {
				newSpan = 1;
			}
			else {
				newSpan = rowSpan - (splits - 1);
			}
			final int spanDiff = rowSpan - newSpan;
			splits -= spanDiff;
			toolkit.setRowSpan(cell, newSpan);
			// Collects the rows below the cell's first row that its original span covered.
			ArrayList rows = new ArrayList();
			Node row = toolkit.getRowForCell(cell);
			for (int i = 1; i < rowSpan; i++) {
				row = toolkit.getNextRow(row);
				rows.add(row);
			}
			Document doc = cell.getOwnerDocument();
			ensureCellInserter();
			// Fills the last spanDiff covered rows, bottom first; for rowspan 3 and spanDiff 1 the
			// loop runs only for index 1, the third row.
			for (int i = rows.size() - 1; i >= rowSpan - spanDiff - 1; i--) {
				Node targetRow = (Node)rows.get(i);
				Node newCell = cell.cloneNode(false);
				kit.applyCloneRules(newCell);
				toolkit.setRowSpan(newCell, 1);
				newCell.appendChild(doc.createTextNode(StringUtils.NBSP));
				// The cell's index in its own row may exceed the target row's length, so the
				// offset is clamped to that row's end.
				int targetPt = DomUtil.indexOf(cell) + 1;
				if (targetPt > BoundaryPoint.getMaxOffset(targetRow)) {
					targetPt = BoundaryPoint.getMaxOffset(targetRow);
				}
				cellInserter.setTarget(new BoundaryPoint(targetRow, targetPt));
				cellInserter.setNode(newCell);
				cellInserter.doEdit();
			}
		}
		if (splits > 1) { //create new independent row for remaining splits
			// Each new row holds one clone of the cell, and the other cells of the original row
			// grow their rowspan by splits - 1 to cover the new rows; rowCount 3 on a rowspan-1
			// cell adds two rows and raises the other cells' rowspan by 2.
			Node row = toolkit.getRowForCell(cell);
			List cells = toolkit.getCellsOfRow(row);
			cells.remove(cell);
			for (int i = 0; i < cells.size(); i++) { //adjust row spans of existing cells to include the new row(s)
				Node existingCell = (Node)cells.get(i);
				if (existingCell != null) {
					int existingSpan = toolkit.getRowSpanByAttr(existingCell);
					toolkit.setRowSpan(existingCell, existingSpan + (splits - 1));
				}
			}
			ensureCellInserter();
			// All new rows are inserted at the same index after the row, so each one lands
			// directly below it.
			cellInserter.setTarget(new BoundaryPoint(row.getParentNode(), DomUtil.indexOf(row) + 1));
			Document doc = row.getOwnerDocument();
			for (int i = 0; i < splits - 1; i++) {
				Node newCell = cell.cloneNode(false);
				kit.applyCloneRules(newCell);
				newCell.appendChild(doc.createTextNode(StringUtils.NBSP));
				Node newRow = row.cloneNode(false);
				kit.applyCloneRules(newRow);
				newRow.appendChild(newCell);
				cellInserter.setNode(newRow);
				cellInserter.doEdit();
			}
		}
	}

	/**
	 * Strips width both as an attribute and as the width, min-width and max-width style
	 * properties.
	 */
	private void clearWidths(Node cell) {
		if (clearSizeAttributes) {
			DomUtil.removeAttribute(cell, "width", true);
			DomUtil.removeStyleProperty(cell, "width");
			DomUtil.removeStyleProperty(cell, "min-width");
			DomUtil.removeStyleProperty(cell, "max-width");
		}
	}

	private void clearHeights(Node cell) {
		if (clearSizeAttributes) {
			DomUtil.removeAttribute(cell, "height", true);
			DomUtil.removeStyleProperty(cell, "height");
			DomUtil.removeStyleProperty(cell, "min-height");
			DomUtil.removeStyleProperty(cell, "max-height");
		}
	}

	/**
	 * Only the first non-null source is used, in the order block, range, ranges.
	 */
	private List collectCells() {
		ArrayList cells = new ArrayList();
		if (block != null) {
			toolkit.collectTableCells(block, cells);
		}
		else if (range != null) {
			toolkit.collectTableCells(range, cells);
		}
		else if (ranges != null) {
			toolkit.collectTableCells(ranges, cells);
		}
		return cells;
	}

    // edit operation overrides

	protected CaretEditObserver createCaretLink() {
		return new CaretSelectionOperation();
	}

    private void prepareState() {
    }

    /**
     * affected is cleared rather than dropped, keeping the same list object that was handed to the
     * cell inserter when it was created.
     */
    private void releaseState() {
		this.kit = null;
		this.toolkit = null;
		if (affected != null) {
			affected.clear();
		}
    }

    private void ensureAffected() {
		if (affected == null) {
			affected = new ArrayList();
		}
		// The items list is added as one element, not spread into affected.
		List items = readItems();
		if (items != null) {
			affected.add(items);
		}
    }

    private void ensureCellInserter() {
		if (cellInserter == null) {
			cellInserter = new NodeInsertion(kit);
			// The affected list is passed only when the inserter is created; later edits reuse
			// this inserter.
			cellInserter.updateItems(affected);
			cellInserter.setSilent(true);
		}
    }

}
