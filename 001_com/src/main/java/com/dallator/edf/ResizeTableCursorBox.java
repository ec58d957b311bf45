/*
 * Turns mouse drags on a handle over a table's box into inline CSS width, margin and height edits
 * on the table node, grouped as one undoable step. mousePressed snapshots the table's content
 * size, minimum width, margins and row heights, and opens an undo group named for the resize. Each
 * mouseDragged rolls the document back to that snapshot state when edits have been made since,
 * then calls the subclass's updateInternal with the total offset from the press point. Each drag
 * step is therefore applied to the original layout rather than stacked on the previous step. The
 * resizeTable helpers write the new values in the table config's default unit, and mouseReleased
 * commits the group.
 */
package com.dallator.edf;

import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.css.CSSToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.undo.DocumentState;
import com.dallator.xml.core.model.dom.undo.UndoableEditManager;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.table2.TableBox;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import java.util.List;

import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;

/**
 * Subclasses supply updateInternal and may hook mousePressedInternal and mouseReleasedInternal.
 * The protected resizeTable methods are what they call to write the new table geometry.
 */
abstract class ResizeTableCursorBox extends CursorBox
{
	private static final boolean debugMode = false;
	private static final boolean verboseMode = true;

	private static final String resizeUndoName = "Table Resize";

	private static final String leftName = "left";
	private static final String marginRightName = "margin-right";
	private static final String marginLeftName = "margin-left";
	protected static final String WIDTH = "width";
	protected static final String HEIGHT = "height";
	private static final String rightName = "right";
	private static final String alignName = "align";

	/**
	 * Null when the box view is not a TableBox. mousePressed then opens no undo group and skips
	 * mousePressedInternal.
	 */
	private TableBox formatter = null;
	private DocumentState documentState = null;

	private BlockBox boxView = null;
	private Node node = null;
	private int mouseX = 0;
	private int mouseY = 0;
	private int tableWidth = 0;
	private int tableHeight = 0;
	private int tableMinWidth = 0;
	private int tableMarginLeft = 0;
	private int tableMarginRight = 0;

	/**
	 * Row heights captured at press, in getRowBoxes order. resizeTableBottom scales each row from
	 * these, not from the current layout.
	 */
	private float[] rowHeights;
	/**
	 * Padding-box width of the containing block, taken once at construction. It caps how far
	 * resizeTableLeft lets the margins plus minimum width grow.
	 */
	private int containingWidth;

	public ResizeTableCursorBox(InputHandler inputHandler, int x, int y, int width, int height, BlockBox boxView, Cursor cursor)
	{
		super(inputHandler, x, y, width, height, cursor);
		this.boxView = boxView;
		containingWidth = boxView.getContainingBlockBox().getPaddingBox().toRectangle().width;
		node = boxView.getNodeOrAnonymousNode();
		formatter = boxView instanceof TableBox ? (TableBox) boxView : null;

		setColor(new Color(0.0f, 0.75f, 0.75f, 0.5f));
	}

	public void mousePressed(MouseEvent e)
	{
		int mouseX = getNormalizedMouseX(e);
		int mouseY = getNormalizedMouseY(e);
		// The press point is the origin for all drag offsets, in zoom-free pixels.
		this.mouseX = mouseX;
		this.mouseY = mouseY;

		BlockBox tableBox= getBoxView();
		// Sizes are stored in CSS pixels so they compare directly with the normalized mouse
		// offsets.
		setTableWidth(getNormalizedBoxDimension(tableBox.getContentBox().toRectangle().width));
		setTableHeight(getNormalizedBoxDimension(tableBox.getContentBox().toRectangle().height));
		setTableMinWidth(getNormalizedBoxDimension(computeTableMinWidth(tableBox)));
		tableMarginLeft = getNormalizedBoxDimension(Math.round(tableBox.getMarginLeft()));
		tableMarginRight = getNormalizedBoxDimension(Math.round(tableBox.getMarginRight()));
		// computeTableMinWidth and captureRowHeights cast the box to TableBox, so a press expects
		// a table box.
		rowHeights = captureRowHeights(tableBox);

		TableBox tableFormatter = getFormatter();
		if (tableFormatter != null)
		{
			// updatePresentationNames commits any pending group first, so the resize starts its
			// own group. The returned state is the rollback point for every drag step.
			setDocumentState(updatePresentationNames(resizeUndoName));
			mousePressedInternal(e);
		}
	}

	private int computeTableMinWidth(BlockBox tableBox)
	{
		// The minimum content width of the table.
		float minContentWidth = ((TableBox) tableBox).getSharedTableData().getAdjustedMinWidth(tableBox.getContainingBlockBox().getWidth(), true);
		// Example: adjusted minimum content width 180.4 plus 1px borders on each side gives
		// round(182.4) = 182.
		return Math.round(minContentWidth + tableBox.getBorderLeftWidth() + tableBox.getBorderRightWidth());
	}

	private float[] captureRowHeights(BlockBox tableBox)
	{
		List<TableRowBox2> rows = ((TableBox) tableBox).getSharedTableData().getRowBoxes();
		int rowCount = rows.size();
		// A table with no row boxes yields an empty array, and applyRowHeights then writes no row
		// heights.
		float[] rowHeights= new float[rowCount];
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
		{
			rowHeights[rowIndex] = rows.get(rowIndex).getHeight();
		}
		return rowHeights;
	}

	public void mouseReleased(MouseEvent e)
	{
		// Commits every edit made during the drag as one undo entry. Clearing documentState ends
		// the drag's rollback point.
		getComponent().getDocument().getUndoableEditManager().commitGroup();
		documentState = null;
		mouseReleasedInternal(e);
	}

	public void mouseDragged(MouseEvent e)
	{
		int x = getNormalizedMouseX(e);
		int y = getNormalizedMouseY(e);

		// applyResize subtracts the press point, so each event carries the total displacement, not
		// the step since the last event.
		applyResize(x, y);
	}

	protected void mousePressedInternal(MouseEvent e)
	{
	}

	protected void mouseReleasedInternal(MouseEvent e)
	{
	}

	/**
	 * Receives the offset from the press point in normalized pixels. Positive x is rightward and
	 * positive y is downward, as in AWT coordinates.
	 */
	protected abstract void updateInternal(int xSizeDiff, int ySizeDiff);

	private void applyResize(int x, int y)
	{
		ViewRoot viewRoot = getComponent().getViewRoot();
		boolean wasAutoUpdate = false;
		if (viewRoot != null)
		{
			// Auto update is switched off so the several DOM edits below are applied together. It
			// is switched back on only if it was on before.
			wasAutoUpdate = viewRoot.setAutoUpdate(false);
		}

		try
		{
			DocumentState currentState = getDocumentState();
			// If edits have been made since the press, undoAll returns to the snapshot. Without
			// this, each drag event would resize an already resized table.
			if (currentState != getComponent().getDocument().getUndoableEditManager().getDocumentState())
			{
				currentState.undoAll();
			}
			updateInternal(x - getMouseX(), y - getMouseY());
			String tableResizeAttributeName = "ro-table-resized";
			// Setting and then removing the attribute leaves no attribute behind. Only the two
			// mutations on the table node remain.
			DOMToolkit.setAttribute(getNode(), tableResizeAttributeName, tableResizeAttributeName, true);
			DOMToolkit.removeAttribute(getNode(), tableResizeAttributeName, true);
		}
		catch (Throwable t)
		{
			// Errors are printed and swallowed, so the finally block still restores auto update
			// and later drag events still run.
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

	/**
	 * Moves the left edge of the table by delta pixels, adjusting its width and margins.
	 */
	protected void resizeTableLeft(Node tableNode, XMLEditorKit kit, int tableWidth, int delta, int marginLeft, int marginRight)
	{
		if (tableNode != null)
		{
			if (marginLeft > 0)
			{
				// If current left margin is positive adjust maximal shrinking distance
				if ((delta < 0) && (delta + marginLeft < 0))
				{
					// Clamps the delta so the new left margin, marginLeft + delta, is not below
					// zero. Example: margin 20 and delta -30 give delta -20, a margin of 0, and a
					// width of tableWidth + 20.
					delta = -marginLeft;
				}
			}
			else
			{
				// If current left margin is not positive don't expand
				if (delta <= 0)
				{
					// A delta of 0 also returns here, so nothing is written.
					return;
				}
			}
			short widthUnit = getEditorKit().getTableConfig().getDefaultWidthUnit();
			if (marginLeft + marginRight + delta + tableMinWidth > containingWidth)
			{
				// Example: containingWidth 600, tableMinWidth 200, margins 100 and 50, delta 300.
				// The sum 650 exceeds 600, so delta becomes 600 - 350 = 250.
				delta = containingWidth - (tableMinWidth + marginRight + marginLeft);
			}

			// With the align and width attributes removed, the inline CSS written below is the
			// table's only width and margin setting.
			DOMToolkit.removeAttribute(tableNode, alignName, true);
			DOMToolkit.removeAttribute(tableNode, WIDTH, true);
			// The new width is tableWidth - delta. With a percentage unit, toWidthValue returns
			// 100 whatever the delta, so only the margins move.
			float widthValue = toWidthValue(tableWidth - delta, tableWidth, widthUnit);
			float marginRightValue = toPixelValue(marginRight, tableWidth, widthUnit);
			DOMToolkit.setCSSInlineProperty(tableNode, WIDTH, toCssLength(widthValue, widthUnit), null);
			DOMToolkit.setCSSInlineProperty(tableNode, marginRightName, toCssLength(marginRightValue, CSSPrimitiveValue.CSS_PX), null);
			// The left-floated branch and the non-floated branch write the same margin-left. A
			// right-floated table drops its inline margin-left instead.
			if (kit.isLeftFloated(tableNode))
			{
				float marginLeftValue = toPixelValue(marginLeft + delta, tableWidth, widthUnit);
				DOMToolkit.setCSSInlineProperty(tableNode, marginLeftName, toCssLength(marginLeftValue, CSSPrimitiveValue.CSS_PX), null);
			}
			else if (kit.isRightFloated(tableNode))
			{
				DOMToolkit.removeCSSInlineProperty(tableNode, marginLeftName);
			}
			else
			{
				float marginLeftValue = toPixelValue(marginLeft + delta, tableWidth, widthUnit);
				DOMToolkit.setCSSInlineProperty(tableNode, marginLeftName, toCssLength(marginLeftValue, CSSPrimitiveValue.CSS_PX), null);
			}
		}
	}

	/**
	 * Moves the right edge of the table by delta pixels, adjusting its width and margins.
	 */
	protected void resizeTableRight(Node tableNode, XMLEditorKit kit, int tableWidth, int delta, int marginLeft, int marginRight)
	{
		if (tableNode != null)
		{
			if (marginRight > 0)
			{
				// If current right margin is positive adjust maximal shrinking distance
				if (marginRight - delta < 0)
				{
					// Clamps a positive delta to the right margin. Example: margin 30 and delta 50
					// give delta 30, a width of tableWidth + 30, and a right margin of 0. Unlike
					// resizeTableLeft, there is no containingWidth cap here.
					delta = marginRight;
				}
			}
			else
			{
				// If current right margin is not positive don't expand
				if (delta > 0)
				{
					// With no right margin, only shrinking (delta <= 0) continues.
					return;
				}
			}
			short widthUnit = getEditorKit().getTableConfig().getDefaultWidthUnit();

			DOMToolkit.removeAttribute(tableNode, alignName, true);
			DOMToolkit.removeAttribute(tableNode, WIDTH, true);
			float widthValue = toWidthValue(tableWidth + delta, tableWidth, widthUnit);
			float marginLeftValue = toPixelValue(marginLeft, tableWidth, widthUnit);
			DOMToolkit.setCSSInlineProperty(tableNode, WIDTH, toCssLength(widthValue, widthUnit), null);
			DOMToolkit.setCSSInlineProperty(tableNode, marginLeftName, toCssLength(marginLeftValue, CSSPrimitiveValue.CSS_PX), null);

			// A left-floated table drops its inline margin-right. The other two cases write
			// marginRight - delta in px.
			if (kit.isLeftFloated(tableNode))
			{
				DOMToolkit.removeCSSInlineProperty(tableNode, marginRightName);
			}
			else if (kit.isRightFloated(tableNode))
			{
				float marginRightValue = toPixelValue(marginRight - delta, tableWidth, widthUnit);
				DOMToolkit.setCSSInlineProperty(tableNode, marginRightName, toCssLength(marginRightValue, CSSPrimitiveValue.CSS_PX), null);
			}
			else
			{
				float marginRightValue = toPixelValue(marginRight - delta, tableWidth, widthUnit);
				DOMToolkit.setCSSInlineProperty(tableNode, marginRightName, toCssLength(marginRightValue, CSSPrimitiveValue.CSS_PX), null);
			}
		}
	}

	protected void resizeTableBottom(Node tableNode, XMLEditorKit kit, int availableHeight, int delta)
	{
		if (tableNode != null)
		{
			short heightUnit = getEditorKit().getTableConfig().getDefaultHeightUnit();

			DOMToolkit.removeAttribute(tableNode, HEIGHT, true);
			// The table height is set to auto and the cell heights are cleared, so the row heights
			// set below decide the table's height.
			DOMToolkit.setCSSInlineProperty(tableNode, HEIGHT, "auto", null);
			TableToolkit tableToolkit = kit.getTableToolkit();
			clearCellHeights(tableNode, tableToolkit);
			applyRowHeights(delta, tableNode, tableToolkit, rowHeights, heightUnit);
		}
	}

    private void clearCellHeights(Node tableNode, TableToolkit tableToolkit)
	{
		Node tableRow = tableToolkit.getFirstRow(tableNode);
		while (tableRow !=null)
		{
			Node tableCell = tableToolkit.getFirstCell(tableRow);
			while (tableCell != null)
			{
				DOMToolkit.removeAttribute(tableCell, HEIGHT, true);
				DOMToolkit.removeCSSInlineProperty(tableCell, HEIGHT);
				tableCell = tableToolkit.getNextCell(tableCell);
			}
			tableRow = tableToolkit.getNextRow(tableRow);
		}
	}

	/**
	 * Spreads heightDelta over the rows in proportion to each row's share of the captured table
	 * height. Example: tableHeight 200, row 50, delta 40 gives diff 10 and a new height of 60.
	 * Each height is floored at 0. The loop stops at whichever runs out first, DOM rows or
	 * captured heights.
	 */
	private void applyRowHeights(int heightDelta, Node tableNode, TableToolkit tableToolkit, float[] rowHeights, short unit)
	{
		Node tableRow = tableToolkit.getFirstRow(tableNode);
		int rowIndex = 0;
		while (tableRow !=null && rowIndex < rowHeights.length)
		{
			float diff = heightDelta * (rowHeights[rowIndex] / tableHeight);
			float newHeight = Math.max(0, rowHeights[rowIndex] + diff);
			DOMToolkit.removeAttribute(tableRow, HEIGHT, true);
			DOMToolkit.setCSSInlineProperty(tableRow, HEIGHT, toCssLength(toRawValue(newHeight, tableHeight, unit), unit), null);
			tableRow = tableToolkit.getNextRow(tableRow);
			rowIndex++;
		}
	}

	private float toWidthValue(float value, float pct100Value, short fromUnit)
	{
		// A percentage width always resolves to the full 100%
		if (fromUnit == CSSPrimitiveValue.CSS_PERCENTAGE)
		{
			return convertFromPixels(pct100Value, pct100Value, fromUnit);
		}
		else
		{
			// For other units, converts pixels to that unit, rounded to a whole value and not
			// below 0.
			return convertFromPixels(value, pct100Value, fromUnit);
		}
	}

	private float toRawValue(float value, float pct100Value, short fromUnit)
	{
		return convertFromPixels(value, pct100Value, fromUnit);
	}

	/**
	 * For a percentage unit, returns the pixel input clamped at 0. Otherwise it converts pixels to
	 * the unit and back, rounding at each step, so the result snaps to whole units.
	 */
	private float toPixelValue(float value, float pct100Value, short fromUnit)
	{
		float rawValue = convertFromPixels(value, pct100Value, fromUnit);
		if (fromUnit == CSSPrimitiveValue.CSS_PERCENTAGE)
		{
			return Math.max(0, value);
		}
		else
		{
			return Math.max(0, Math.round(CSSUnitConversion.convertUnit(rawValue, fromUnit, CSSPrimitiveValue.CSS_PX, getComponent().getViewRoot().getCssPixelResolution())));
		}
	}

	private String toCssLength(float value, short unit)
	{
		// Float concatenation keeps a trailing ".0", e.g. 25 becomes "25.0" followed by the unit
		// string.
		return value + CSSToolkit.getUnitString(unit);
	}

	private float convertFromPixels(float value, float pct100Value, short toUnit)
	{
		float cssPixelResolution = getComponent().getViewRoot().getCssPixelResolution();
		if (toUnit == CSSPrimitiveValue.CSS_PERCENTAGE)
		{
			// Example: 150 of a 600px reference gives round(25.0) = 25.
			float pct = Math.round(100.0 * value / pct100Value);
			return pct;
		}
		else
		{
			return Math.max(0, Math.round(CSSUnitConversion.convertUnit(value, CSSPrimitiveValue.CSS_PX, toUnit, cssPixelResolution)));
		}
	}

	protected int getNormalizedMouseX(MouseEvent e)
	{
		// Removes the component zoom, so mouse positions are in the same units as the normalized
		// box sizes.
		return Math.round(getComponent().removeZoom(e.getX()));
	}

	protected int getNormalizedMouseY(MouseEvent e)
	{
		return Math.round(getComponent().removeZoom(e.getY()));
	}

	protected int getNormalizedBoxDimension(float boxDimension)
	{
		// Converts a layout dimension to CSS pixels, rounded to an int.
		return Math.round(getComponent().getViewRoot().getCssPixel(boxDimension));
	}

	protected DocumentState updatePresentationNames(String name)
	{
		EditorComponent xmlComponent = getComponent();
		if (xmlComponent != null)
		{
			PSVIDocumentImplExt psviDocument = xmlComponent.getDocument();
			if (psviDocument != null)
			{
				UndoableEditManager undoableEditManager = psviDocument.getUndoableEditManager();
				if (undoableEditManager != null)
				{
					undoableEditManager.commitGroup();
					undoableEditManager.setPresentationName(name);
					undoableEditManager.setUndoName(name);
					undoableEditManager.setRedoName(name);
					return undoableEditManager.getDocumentState();
				}
			}
		}
		// Returns null if the component, document or undo manager is absent.
		return null;
	}

	protected TableBox getFormatter()
	{
		return formatter;
	}

	protected DocumentState getDocumentState()
	{
		return documentState;
	}

	public BlockBox getBoxView()
	{
		return boxView;
	}

	public int getMouseX()
	{
		return mouseX;
	}

	public int getMouseY()
	{
		return mouseY;
	}

	public int getTableWidth()
	{
		return tableWidth;
	}

	public int getTableHeight()
	{
		return tableHeight;
	}

	public Node getNode()
	{
		return node;
	}

	public int getTableMinWidth()
	{
		return tableMinWidth;
	}

	public int getTableMarginLeft()
	{
		return tableMarginLeft;
	}

	public int getTableMarginRight()
	{
		return tableMarginRight;
	}

	protected void setDocumentState(DocumentState state)
	{
		documentState = state;
	}

	protected void setTableWidth(int tableWidth)
	{
		this.tableWidth = tableWidth;
	}

	protected void setTableMinWidth(int tableMinWidth)
	{
		this.tableMinWidth = tableMinWidth;
	}

	protected void setTableHeight(int tableHeight)
	{
		this.tableHeight = tableHeight;
	}
}
