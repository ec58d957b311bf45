/*
 * Merges two tables side by side, joining each row of one with the matching row of the other.
 * performEditOperation first pads the row groups of types 2, 1 and 3 so that both tables have them
 * with equal counts. It then pads the table-wide count, moves every cell of each source row after
 * the last cell of the matching destination row, and deletes the source table. preserveFirstTable
 * picks which table receives the cells.
 */
package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * Merges two tables vertically
 */
class TableVerticalMerge extends EditOperation {

  /**
   * The table that is preserved or used as template.
   */
  private Node firstTable = null;

  /**
   * The second table that should be merged into <code>firstTable</code> or
   * <code>firstTable</code> merged into this.
   */
  private Node secondTable = null;

  /**
   * Determines which of the tables should be preserved.
   */
  private boolean preserveFirstTable = true;

	/**
   * Constructor.
	 */
	public TableVerticalMerge(XMLEditorKit editorKit) {
    super(editorKit, "Table Vertical Merge");
  }

  /**
   * Merges two tables vertically.
   * @see com.dallator.edf.editop.EditOperation#performEditOperation()
   */
  public void performEditOperation()
  {
    TableToolkit toolkit = getTableToolkit();
    // Nothing happens unless both fields hold tables. Counts must be equal before mergeRows,
    // because it pairs rows one to one and stops at the shorter table.
    if (toolkit.isTable(firstTable) && (toolkit.isTable(secondTable))) {
      mergeTableGroups(toolkit, firstTable, secondTable, (short) 2);
      mergeTableGroups(toolkit, firstTable, secondTable, (short) 1);
      mergeTableGroups(toolkit, firstTable, secondTable, (short) 3);
      equalizeRowCounts(toolkit, firstTable, secondTable);
      if (preserveFirstTable) {
        mergeRows(toolkit, firstTable, secondTable);
      } else {
        mergeRows(toolkit, secondTable, firstTable);
      }
    }
  }

  /**
   * Merges the groups of the same group type, e.g. tbody together.
   */
  private void mergeTableGroups(TableToolkit toolkit, Node firstTable, Node secondTable, short groupType)
  {
    Node firstGroup = toolkit.getFirstTableGroup(firstTable, groupType);
    Node secondGroup = toolkit.getFirstTableGroup(secondTable, groupType);
    // If neither table has this group, nothing is done; if only one has it, appendMergedTable
    // builds the group from that table's group.
    if ((firstGroup == null) && (secondGroup == null)) {
      return;
    } else if ((firstGroup != null) && (secondGroup != null)) {
			// The max offset of each group is used as its row count.
			int numberOfRows1 = BoundaryPoint.getMaxOffset(firstGroup);
			int numberOfRows2 = BoundaryPoint.getMaxOffset(secondGroup);
      if (numberOfRows1 == numberOfRows2) {
        return;
      }
      Node reference = null;
      int numberOfRows = -1;
      if (numberOfRows1 > numberOfRows2) {
        // The shorter group is padded: its last row is the reference, and clones of it are
        // inserted after it.
        reference = DOMToolkit.getChild(secondGroup, numberOfRows2 - 1);
        numberOfRows = numberOfRows1 - numberOfRows2;
      } else {
        reference = DOMToolkit.getChild(firstGroup, numberOfRows1 - 1);
        numberOfRows = numberOfRows2 - numberOfRows1;
      }
      TableRowInsertion insertion = new TableRowInsertion(getEditorKit());
      insertion.setBoundaryContainerList(getBoundaryContainerList());
      insertion.setPosition(reference, true);
      // For example, 5 rows against 3 gives cloneRowMultiple(reference, 2), using the difference
      // of the row counts.
      insertion.setNode(getTableToolkit().cloneRowMultiple(reference, numberOfRows));
      insertion.setSplitRowSpanningCells(false);
      insertion.performEditOperation();
    } else if (firstGroup != null) {
      appendMergedTable(toolkit, firstGroup, secondTable, firstTable);
    } else {
      appendMergedTable(toolkit, secondGroup, firstTable, secondTable);
    }
  }

  /**
   * Adjusts the row count so the tables can be merged correctly
   */
	private void equalizeRowCounts(TableToolkit toolkit, Node firstTable, Node secondTable) {
		// The max offsets of the two tables are compared as their row counts.
		int rowCount1 = BoundaryPoint.getMaxOffset(firstTable);
		int rowCount2 = BoundaryPoint.getMaxOffset(secondTable);
		if (rowCount1 == rowCount2) {
			return;
		}
		TableRowInsertion insertion = new TableRowInsertion(getEditorKit());
		insertion.setSplitRowSpanningCells(false);
		insertion.setBoundaryContainerList(getBoundaryContainerList());
		if (rowCount1 > rowCount2) {
			// Padding goes after the last row before the type 3 group of the shorter table, or
			// after its last row when it has no such group. Example: 6 against 4 inserts 2 clones
			// into the second table.
			Node reference = getLastRowBeforeGroup(toolkit, secondTable);
			insertion.setPosition(reference, true);
			insertion.setNode(getTableToolkit().cloneRowMultiple(reference, rowCount1 - rowCount2));
		} else {
			Node reference = getLastRowBeforeGroup(toolkit, firstTable);
			insertion.setPosition(reference, true);
			insertion.setNode(getTableToolkit().cloneRowMultiple(reference, rowCount2 - rowCount1));
		}
		insertion.performEditOperation();
	}

  /**
   * Merges all rows
   */
	private void mergeRows(TableToolkit toolkit, Node destinationTable, Node sourceTable) {
		Node destinationRow = toolkit.getFirstRow(destinationTable);
		Node sourceRow = toolkit.getFirstRow(sourceTable);
    ChildInsertion insertion = new ChildInsertion(getEditorKit());
    insertion.setBoundaryContainerList(getBoundaryContainerList());
		while ((destinationRow != null) && (sourceRow != null)) {
			Node sourceCell = toolkit.getFirstCell(sourceRow);
			Node insertionRef = toolkit.getLastCell(destinationRow);
			while (sourceCell != null) {
				if (insertionRef != null) {
					insertion.setPosition(insertionRef, true);
				} else {
					insertion.setPosition(destinationRow, 0);
				}
				insertion.setNode(sourceCell);
				insertionRef = sourceCell;
				// The next cell is read before the insertion runs, while the cell still sits in
				// the source row.
				sourceCell = toolkit.getNextCell(sourceCell);
				insertion.performEditOperation();
			}
			destinationRow = toolkit.getNextRow(destinationRow);
			sourceRow = toolkit.getNextRow(sourceRow);
		}
		ChildDeletion deletion = new ChildDeletion(getEditorKit());
		deletion.setBoundaryContainerList(getBoundaryContainerList());
		deletion.setNode(sourceTable);
		deletion.performEditOperation();
	}

	/**
	 * Returns the row before the first child of the table's type 3 group when the table has that
	 * group, else the table's last row.
	 */
	private Node getLastRowBeforeGroup(TableToolkit toolkit, Node table) {
		Node rowGroup = toolkit.getFirstTableGroup(table, (short) 3);
		Node row;
		if (rowGroup == null) {
			row = toolkit.getLastRow(table);
		} else {
			Node rowGroupRow = rowGroup.getFirstChild();
			row = toolkit.getPreviousRow(rowGroupRow);
		}
		return row;
	}

	/**
	 * Shallow-clones structuredGroup and inserts the copy into insertionTable, at the index
	 * structuredGroup has in its own parent. It then fills the copy from insertionTable's first
	 * row. One clone of that row is inserted before it, and the same clone is inserted again at
	 * index 0 of the copy. Further clones follow it until the copy holds the max offset of table.
	 * Example: a max offset of 4 gives the first clone plus 3 more.
	 */
	private void appendMergedTable(TableToolkit toolkit, Node structuredGroup, Node table, Node insertionTable) {
		Node copy = structuredGroup.cloneNode(false);
		getEditorKit().applyCloneRules(copy);
		ChildInsertion insertion = new ChildInsertion(getEditorKit());
		insertion.setBoundaryContainerList(getBoundaryContainerList());
		insertion.setNode(copy);
		insertion.setPosition(insertionTable, DOMToolkit.indexOf(structuredGroup));
		insertion.performEditOperation();
		Node insertionRef = toolkit.getFirstRow(insertionTable);
		TableRowInsertion rowInsertion = new TableRowInsertion(getEditorKit());
		rowInsertion.setBoundaryContainerList(getBoundaryContainerList());
		rowInsertion.setSplitRowSpanningCells(false);
		rowInsertion.setPosition(insertionRef, false);
		Node spanningRow = toolkit.cloneRowMultiple(insertionRef, 1);
		rowInsertion.setNode(spanningRow);
		rowInsertion.performEditOperation();
		insertion.setBoundaryContainerList(getBoundaryContainerList());
		insertion.setNode(spanningRow);
		insertion.setPosition(copy, 0);
		insertion.performEditOperation();
		int groupRowCount = BoundaryPoint.getMaxOffset(table);
		rowInsertion.setBoundaryContainerList(getBoundaryContainerList());
		rowInsertion.setPosition(spanningRow, true);
		rowInsertion.setNode(toolkit.cloneRowMultiple(spanningRow, groupRowCount - 1));
		rowInsertion.performEditOperation();
	}

  /**
   * Sets the first table to merge.
   */
  public void setFirstTable(Node firstTable) {
    this.firstTable = firstTable;
  }

  /**
   * Sets the second table to merge.
   */
  public void setSecondTable(Node secondTable) {
    this.secondTable = secondTable;
  }

  public void setPreserveFirstTable(boolean preserveFirstTable) {
    this.preserveFirstTable = preserveFirstTable;
  }

}
