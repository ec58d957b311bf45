/*
 * Turns one caret range into the ranges a selection should cover when its ends lie in tables.
 * splitRange orders the two boundary points, climbs from each to its enclosing cell, row and
 * table, and chooses a case from how these relate. No cell or a shared cell keeps one range, two
 * cells of one table go to the view's caret toolkit, and mixed or nested cases widen one range to
 * whole rows. The kit, table toolkit and view root are fetched through the owner's current caret
 * on each call.
 */
package com.dallator.edf.caret;

import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

class RangeSplitter
{
	private final CaretNavigator2 owner;

	public RangeSplitter(CaretNavigator2 owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * Returns null when range or kit is null, when the points cannot be ordered, or when the
	 * chosen case finds no row or cell to work with.
	 */
	public CaretRange[] splitRange(CaretRange range)
	{
		XMLEditorKit kit = getKit();
		if (range != null && kit != null)
		{
			range.normalize();
			Node startNode = range.getStartContainer();
			int startOffset = range.getStartOffset();
			Node endNode = range.getEndContainer();
			int endOffset = range.getEndOffset();

			// check for a collapsed range
			short comp = BoundaryPoint.compare(
				startNode,
				startOffset,
				endNode,
				endOffset);

			// A Short.MIN_VALUE result from compare means the points could not be ordered, so no
			// case applies and null is returned; zero means a collapsed range, which is copied
			// unchanged.
			if (comp != Short.MIN_VALUE)
			{
				if (comp == 0)
				{
					return new CaretRange[] { new CaretRange(range) };
				}

				BlockRange startBlock = new BlockRange(startNode, startOffset, kit);
				BlockRange endBlock = new BlockRange(endNode, endOffset, kit);

				// Checked before any table logic: when both ends sit in the same non-empty block
				// and the range forward from the start equals the range backward from the end, a
				// single replaced element in it becomes the whole selection.
				if (!startBlock.isEmptyBlock() && !endBlock.isEmptyBlock())
				{
					if (startBlock.isSameRange((Range) endBlock))
					{
						CaretRange ffrange = startBlock.getRangeForward(startNode, startOffset);
						CaretRange bwrange = endBlock.getRangeBackward(endNode, endOffset);

						if (ffrange != null
								&& bwrange != null
								&& ffrange.isSameRange((Range) bwrange))
						{
							Node onlyNode = ffrange.getSingleNode();
							if (onlyNode != null && kit.isReplacedElement(onlyNode))
							{
								// the selection covers exactly one replaced element
								return new CaretRange[] { new CaretRange(onlyNode) };
							}
						}
					}
				}

				// split at the table cells that hold the two range ends
				CaretRange[] ranges = null;

				// head is the earlier boundary point, tail the later one
				BoundaryPoint head = null;
				BoundaryPoint tail = null;
				// A negative comp means start precedes end. Example: start at offset 5 and end at
				// offset 2 of one text node give a positive comp, so head is offset 2 and tail is
				// offset 5; every case below assumes head comes first.
				if (comp < 0)
				{
					head = new BoundaryPoint(
						range.getStartContainer(),
						range.getStartOffset());
					tail = new BoundaryPoint(
						range.getEndContainer(),
						range.getEndOffset());
				} else
				{
					head = new BoundaryPoint(
						range.getEndContainer(),
						range.getEndOffset());
					tail = new BoundaryPoint(
						range.getStartContainer(),
						range.getStartOffset());
				}

				// Row and table are searched from the cell found, so an end outside any cell also
				// gets a null row and table.
				Node headCell = findCellAncestor(head.getContainer());
				Node headRow = findRowAncestor(headCell);
				Node headTable = findTableAncestor(headRow);

				Node tailCell = findCellAncestor(tail.getContainer());
				Node tailRow = findRowAncestor(tailCell);
				Node tailTable = findTableAncestor(tailRow);

				if (headCell == null && tailCell == null)
				{
					// no cells involved at all

					ranges = new CaretRange[] { new CaretRange(head, tail) };
				} else if (headCell == tailCell)
				{
					// same cell involved

					ranges = new CaretRange[] { new CaretRange(head, tail) };
				} else if (headCell == null && tailCell != null)
				{
					// tail somewhere in a cell but head not

					Node common = findTopRow(tailRow, head.getContainer());
					if (common != null)
					{
						// The range runs from head to just after the outermost row around the tail
						// that does not contain head, so entering a table from outside selects
						// whole rows.
						CaretRange ffrange = new CaretRange();
						ffrange.setStartPoint(head);
						ffrange.setEndAfter(common);

						ranges = new CaretRange[] { ffrange };
					} else
					{
						// extend to the end of the tail's row
						CaretRange ffrange = new CaretRange();
						ffrange.setStartPoint(head);
						ffrange.setEndAfter(tailRow);

						ranges = new CaretRange[] { ffrange };
					}
				} else if (headCell != null && tailCell == null)
				{
					// head somewhere in a cell but tail not

					Node common = findTopRow(headRow, tail.getContainer());
					if (common != null)
					{
						// Mirror of the case above: the range starts before the outermost row
						// around head that does not contain tail; when headRow is null, common is
						// null, ranges stays null and the method returns null.
						CaretRange bwrange = new CaretRange();
						bwrange.setStartBefore(common);
						bwrange.setEndPoint(tail);

						ranges = new CaretRange[] { bwrange };
					}
				} else if (headTable == tailTable)
				{
					// head and tail are in the same table

					ranges = rangesForCells(headCell, tailCell);
				} else if (DomUtil.isDescendant(headTable, tailTable))
				{
					// head table inside tail table

					if (DomUtil.isDescendant(headTable, tailCell))
					{
						// the tail cell encloses the head table
						CaretRange bwrange = new CaretRange();
						bwrange.setStartBefore(headRow);
						bwrange.setEndPoint(tail);

						ranges = new CaretRange[] { bwrange };
					} else
					{
						// find the cell of the tail table that holds the head cell

						Node common = findCommonCell(headTable, headCell, tailTable);
						if (common != null)
						{
							ranges = rangesForCells(common, tailCell);
						}
					}
				} else if (DomUtil.isDescendant(tailTable, headTable))
				{
					// tail table inside head table

					if (DomUtil.isDescendant(tailTable, headCell))
					{
						// the head cell encloses the tail table
						CaretRange ffrange = new CaretRange();
						ffrange.setStartPoint(head);
						ffrange.setEndAfter(tailRow);

						ranges = new CaretRange[] { ffrange };
					} else
					{
						// find the cell of the head table that holds the tail cell

						Node common = findCommonCell(tailTable, tailCell, headTable);
						if (common != null)
						{
							ranges = rangesForCells(headCell, common);
						}

					}
				} else
				{
					// tables are not nested in each other

					Node commonHeadCell = findTopRow(headRow, tailTable);
					Node commonTailCell = findTopRow(tailRow, headTable);

					if (commonHeadCell != null && commonTailCell != null)
					{
						CaretRange all = new CaretRange();
						all.setStartBefore(commonHeadCell);
						all.setEndAfter(commonTailCell);

						ranges = new CaretRange[] { all };
					}
				}

				if (ranges != null)
				{
					return ranges;
				}
			}
		}
		return null;
	}

	private XMLEditorKit getKit()
	{
		Caret caret = owner.getCaret();
		if (caret != null)
		{
			return caret.getEditorKit();
		}
		return null;
	}

	private TableToolkit getTableToolkit()
	{
		XMLEditorKit kit = getKit();
		if (kit != null)
		{
			return kit.getTableToolkit();
		}
		return null;
	}

	private ViewRoot getViewRoot()
	{
		Caret caret = owner.getCaret();
		if (caret != null)
		{
			XMLDocumentView component = caret.getComponent();
			if (component != null)
			{
				return component.getViewRoot();
			}
		}
		return null;
	}

	/**
	 * The walk starts at node itself, so a table node returns itself; the result is null when no
	 * ancestor matches or no kit is available. The row and cell searches below work the same way.
	 */
	private Node findTableAncestor(Node node)
	{
		if (node != null)
		{
			TableToolkit toolkit = getTableToolkit();
			if (toolkit != null)
			{
				while (node != null)
				{
					if (toolkit.isTable(node))
					{
						return node;
					}
					node = node.getParentNode();
				}
			}
		}
		return null;
	}

	private Node findRowAncestor(Node node)
	{
		if (node != null)
		{
			TableToolkit toolkit = getTableToolkit();
			if (toolkit != null)
			{
				while (node != null)
				{
					if (toolkit.isTableRow(node))
					{
						return node;
					}
					node = node.getParentNode();
				}
			}
		}
		return null;
	}

	private Node findCellAncestor(Node node)
	{
		if (node != null)
		{
			TableToolkit toolkit = getTableToolkit();
			if (toolkit != null)
			{
				while (node != null)
				{
					if (toolkit.isTableCell(node))
					{
						return node;
					}
					node = node.getParentNode();
				}
			}
		}
		return null;
	}

	private Node findCommonCell(Node origin, Node cell, Node surrogate)
	{
		TableToolkit toolkit = getTableToolkit();
		if (toolkit != null)
		{
			return toolkit.getAncestorTableCellForTableCell(
				cell,
				surrogate,
				true,
				true);
		}
		return null;
	}

	// topmost row above the given one that does not contain the surrogate
	private Node findTopRow(Node row, Node surrogate)
	{
		// Example: row R1 lies in a cell of R2, which lies in a cell of R3, and surrogate lies
		// under R3 but not under R2; the loop stops at R3 and returns R2. If no row holds
		// surrogate, the outermost row is returned.
		if (row != null && surrogate != null)
		{
			Node top = row;
			row = findRowAncestor(row.getParentNode());
			while (row != null)
			{
				if (DomUtil.isDescendant(surrogate, row))
				{
					break;
				}

				top = row;
				row = findRowAncestor(row.getParentNode());
			}

			return top;
		}
		return null;
	}

	private CaretRange[] rangesForCells(Node nodeA, Node nodeB)
	{
		if (nodeA != null && nodeB != null)
		{
			ViewRoot viewRoot = getViewRoot();
			// Only the first box view of each node is used, and it must be a TableCellBox. The
			// table data comes from nodeA's table view, and an empty box list gives null.
			List aboxes = viewRoot.findBoxViewNodes(nodeA);
			List bboxes = viewRoot.findBoxViewNodes(nodeB);

			if (aboxes != null && aboxes.size() > 0
					&& bboxes != null && bboxes.size() > 0)
			{
				TableCellBox a = ((TableCellBox) aboxes.get(0));
				TableCellBox b = ((TableCellBox) bboxes.get(0));

				return viewRoot.getCaretToolkit().createCellRanges(a.getTableView().getTableData(), a, b);
			}
		}
		return null;
	}
}
