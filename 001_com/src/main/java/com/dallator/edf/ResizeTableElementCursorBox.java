/*
 * Resizes a pair of adjacent columns, or the row at a boundary, inside a table, building on the
 * table-resize handle. A caller sets the column or row index, then runs computeColumnWidths or
 * computeRowHeights. These collect the nodes on each side of the boundary, their rendered content
 * sizes, and their combined size in the table config's unit. updateX and updateY repeat the base
 * rollback-then-apply step and write inline widths to both columns, the second getting the
 * remainder of the combined width. For rows, they write an inline height to the first row only.
 * mouseReleasedInternal drops the node references collected for the drag.
 */
package com.dallator.edf;

import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.edf.tables.TableConfig;
import com.dallator.util.css.CSSToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.undo.DocumentState;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;

abstract class ResizeTableElementCursorBox extends ResizeTableCursorBox
{
	/**
	 * A value of -1 means unset. computeRowHeights treats an out-of-range row index as having no
	 * first row.
	 */
	private int indexRow = -1;
	private int indexColumn = -1;

	/**
	 * These hold the nodes of single-span cells only. Cells spanning several columns are not
	 * collected, so they get no width from this drag.
	 */
	private ArrayList firstColumn = null;
	private ArrayList secondColumn = null;

	private Node firstRow = null;
	private Node secondRow = null;

	/**
	 * The narrowest single-span cell content width of each column, in CSS pixels.
	 */
	private int styleWidth1 = 0;
	private int styleWidth2 = 0;

	private int styleHeight1 = 0;
	private int styleHeight2 = 0;

	/**
	 * The combined size of both sides in the configured unit, rounded down. The second column gets
	 * this minus the first column's new width.
	 */
	private float initialWidth = 0;
	private float initialHeight = 0;

	public ResizeTableElementCursorBox(InputHandler inputHandler, int x, int y, int width, int height, BlockBox tableBoxView, Cursor cursor)
	{
		super(inputHandler, x, y, width, height, tableBoxView, cursor);
	}

	protected void mouseReleasedInternal(MouseEvent e)
	{
		firstColumn = null;
		secondColumn = null;
		firstRow = null;
		secondRow = null;
	}

	protected void computeColumnWidths(TableConfig tableConfig)
	{
		TableBox tableFormatter = getFormatter();
		ViewRoot viewRoot = getComponent().getViewRoot();
		// Column indexEnd + 1 is read only while indexColumn is below the matrix column count;
		// getColumnCells may still return null for it.
		List list1 = tableFormatter.getSharedTableData().getColumnCells(indexColumn);
		List list2 = null;
		if (indexColumn < TableEditor.getColumnCount(tableFormatter))
		{
			list2 = tableFormatter.getSharedTableData().getColumnCells(indexColumn + 1);
		}
		if (list1 != null)
		{
			int size = list1.size();
			firstColumn = new ArrayList(size);
			// Integer.MAX_VALUE serves as a sentinel for "no single-span cell seen", which leaves
			// a width of 0. Example: cell widths 120, 118 and 125 give 118.
			float  width = Integer.MAX_VALUE;
			for (int index =0; index < size; index++)
			{
				TableCellBox tableCellBoxView = (TableCellBox) list1.get(index);
				if (tableCellBoxView != null)
				{
					if (tableCellBoxView.getColumnSpan() == 1)
					{
						firstColumn.add(tableCellBoxView.getNode());
						width = Math.min(width, viewRoot.getCssPixel(tableCellBoxView.getContentBox().toRectangle().width));
					}
				}
			}
			if (width == Integer.MAX_VALUE)
			{
				width = 0;
			}
			styleWidth1 = Math.round(width);
		}
		if (list2 != null)
		{
			int size = list2.size();
			secondColumn = new ArrayList(size);
			float  width = Integer.MAX_VALUE;
			for (int index =0; index < size; index++)
			{
				TableCellBox tableCellBoxView = (TableCellBox) list2.get(index);
				if (tableCellBoxView != null)
				{
					if (tableCellBoxView.getColumnSpan() == 1)
					{
						secondColumn.add(tableCellBoxView.getNode());
						// The int cast truncates the running minimum, e.g. 118.7 becomes 118.
						width = (int) (Math.min(width, viewRoot.getCssPixel(tableCellBoxView.getContentBox().toRectangle().width)));
					}
				}
			}
			if (width == Integer.MAX_VALUE)
			{
				width = 0;
			}
			styleWidth2 = Math.round(width);
		}

		// Example: with px, 118 + 80 gives 198. With a percentage unit and a 600px table,
		// round(100 * 198 / 600) gives 33.
		initialWidth = Math.round(Math.floor(toUnitValue(styleWidth1 + styleWidth2, getTableWidth(), tableConfig.getDefaultWidthUnit())));
	}

	protected void computeRowHeights(TableConfig tableConfig)
	{
		if (tableConfig.getDefaultHeightUnit() == CSSPrimitiveValue.CSS_PERCENTAGE)
		{
		}

		TableBox tableFormatter = getFormatter();
		ViewRoot viewRoot = getComponent().getViewRoot();
		List<TableRowBox2> rows = tableFormatter.getSharedTableData().getRowBoxes();
		// row2 exists only when a row follows indexRow. Either row may stay null, and its node
		// field then keeps its earlier value.
		BlockBox row1 = indexRow >= 0 && indexRow < rows.size() ? rows.get(indexRow) : null;
		BlockBox row2 = null;
		if (indexRow + 1 < rows.size())
		{
			row2 = rows.get(indexRow + 1);
		}
		if (row1 != null)
		{
			// Row content heights are measured in CSS pixels, like the table height captured at
			// press.
			styleHeight1 = Math.round(viewRoot.getCssPixel(row1.getContentBox().toRectangle().height));
			firstRow = row1.getNode();
		}
		if (row2 != null)
		{
			styleHeight2 = Math.round(viewRoot.getCssPixel(row2.getContentBox().toRectangle().height));
			secondRow  = row2.getNode();
		}

		initialHeight = Math.round(Math.floor(toUnitValue(styleHeight1 + styleHeight2, getTableHeight(), tableConfig.getDefaultHeightUnit())));
	}

    protected void updateX(int xSizeDiff, TableConfig tableConfig)
    {
		ViewRoot viewRoot = getComponent().getViewRoot();
		boolean wasAutoUpdate = false;
		if (viewRoot != null)
		{
			wasAutoUpdate = viewRoot.setAutoUpdate(false);
		}

		try
		{
			DocumentState currentState = getDocumentState();
			if (currentState != getComponent().getDocument().getUndoableEditManager().getDocumentState())
			{
				// Rolls back to the press snapshot so xSizeDiff, the total offset, is applied to
				// the original widths.
				currentState.undoAll();
			}

			applyColumnWidths(xSizeDiff, styleWidth1, getTableWidth(), initialWidth, firstColumn, secondColumn, tableConfig);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			if ((wasAutoUpdate) && (viewRoot != null))
			{
				viewRoot.setAutoUpdate(true);
			}
		}
    }

    protected void updateY(int ySizeDiff, TableConfig tableConfig)
    {
		ViewRoot viewRoot = getComponent().getViewRoot();
		boolean wasAutoUpdate = false;
		if (viewRoot != null)
		{
			wasAutoUpdate = viewRoot.setAutoUpdate(false);
		}

		try
		{
			DocumentState currentState = getDocumentState();
			if (currentState != getComponent().getDocument().getUndoableEditManager().getDocumentState())
			{
				currentState.undoAll();
			}

			applyRowHeight(ySizeDiff, styleHeight1, getTableHeight(), initialHeight, firstRow, secondRow, tableConfig);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			if ((wasAutoUpdate) && (viewRoot != null))
			{
				viewRoot.setAutoUpdate(true);
			}
		}
    }

    private void applyColumnWidths(int xSizeDiff, int styleWidth, int width, float initialWidth, List firstColumn, List secondColumn, TableConfig tableConfig)
    {
		// The new first width is (styleWidth + xSizeDiff) in the unit, floored and at least 1.
		// Example with px: 118 + 50 gives 168.
		float newWidth = Math.max(1L, Math.round(Math.floor(toUnitValue(styleWidth + xSizeDiff, width, tableConfig.getDefaultWidthUnit()))));
		// The second column takes the remainder, at least 1. Example: initialWidth 198 minus 168
		// gives 30, so the pair keeps its total unless clamped.
		float otherWidth = Math.max(1, initialWidth - newWidth);


		String unitString = CSSToolkit.getUnitString(tableConfig.getDefaultWidthUnit());
		if (firstColumn != null)
		{
			for (int index = 0; index < firstColumn.size(); index++)
			{
				Node cellNode = (Node) firstColumn.get(index);
				DOMToolkit.removeAttribute(cellNode, WIDTH, true);
				DOMToolkit.setCSSInlineProperty(cellNode, WIDTH, newWidth + unitString, null);
			}
		}
		if (secondColumn != null)
		{
			for (int index = 0; index < secondColumn.size(); index++)
			{
				Node cellNode = (Node) secondColumn.get(index);
				DOMToolkit.removeAttribute(cellNode, WIDTH, true);
				DOMToolkit.setCSSInlineProperty(cellNode, WIDTH, otherWidth + unitString, null);
			}
		}
    }

    private void applyRowHeight(int ySizeDiff, int styleHeight, int height, float initialHeight, Node firstRow, Node secondRow, TableConfig tableConfig)
    {
		// Only firstRow receives the new height. secondRow is collected but not written here.
		float newHeight = Math.max(1L, Math.round(Math.floor(toUnitValue(styleHeight + ySizeDiff, height, tableConfig.getDefaultHeightUnit()))));


		String unitString = CSSToolkit.getUnitString(tableConfig.getDefaultHeightUnit());
		if (firstRow != null)
		{
			DOMToolkit.removeAttribute(firstRow, HEIGHT, true);
			DOMToolkit.setCSSInlineProperty(firstRow, HEIGHT, newHeight + unitString, null);
		}
    }

	private float toUnitValue(float value, float pct100Value, short fromUnit)
	{
		float cssPixelResolution = getComponent().getViewRoot().getCssPixelResolution();
		if (fromUnit == CSSPrimitiveValue.CSS_PERCENTAGE)
		{
			// Percentages are rounded to whole numbers. Other units keep the unrounded conversion,
			// and callers floor it.
			return Math.round(100.0 * value / pct100Value);
		}
		else
		{
			return CSSUnitConversion.convertUnit(value, CSSPrimitiveValue.CSS_PX, fromUnit, cssPixelResolution);
		}
	}

	/**
	 * Must be set before computeColumnWidths, which reads this column and the next one.
	 */
	public void setIndexColumn(int indexColumn)
	{
		this.indexColumn = indexColumn;
	}

	public void setIndexRow(int indexRow)
	{
		this.indexRow = indexRow;
	}

	public int getStyleWidth1()
	{
		return styleWidth1;
	}

	public int getStyleWidth2()
	{
		return styleWidth2;
	}

	public int getStyleHeight1()
	{
		return styleHeight1;
	}

	public int getStyleHeight2()
	{
		return styleHeight2;
	}

	public float getInitialWidth()
	{
		return initialWidth;
	}

	public float getInitialHeight()
	{
		return initialHeight;
	}

	public ArrayList getFirstColumn()
	{
		return firstColumn;
	}

	public ArrayList getSecondColumn()
	{
		return secondColumn;
	}

	public Node getFirstRow()
	{
		return firstRow;
	}

	public Node getSecondRow()
	{
		return secondRow;
	}
}
