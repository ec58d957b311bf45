/*
 * Lays out the rows of a table row group one below another with the table's vertical border
 * spacing, and turns each row's numeric result into the group's result of 0, 1 or 2. After each
 * row, handleRowBreak and checkBreakAfterRow decide whether the group stops there, using the row's
 * parent, completion and split flags and the pagination toolkit. When the rows run out,
 * mergeRowsForPage may bring in a further row. Extra height from a defined group height is then
 * spread over the rows, which are laid out again.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.TableCellBoxView;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.pagination.MasterMergeOperation;
import com.dallator.xml.core.view.css.pagination.MergeAnalysisResult;
import com.dallator.xml.core.view.css.pagination.PaginationToolkit;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableRowGroupFormatter
	extends Formatter {

	public TableRowGroupFormatter(BoxView theView) {
		super(theView);
		}

	public boolean isTableRowGroupFormatter(){
		return true;
		}

	/**
	 * Lays out the rows of this table row group one below the other
	 * until a row requires a break, and distributes any remaining
	 * height of the group over its rows.
	 */
	public void layout(int maxWidth, int maxHeight){
		// Only the break handling below clears this flag.
		setLayoutComplete( true);
		TableRowGroupBoxView trgb = (TableRowGroupBoxView)getView();

		trgb.setHasBeenSplitted(false);

		assert trgb.getFirstChild() == null || trgb.getFirstChild().isTableRowBoxView();
		
		TableRowBoxView currentRow = (TableRowBoxView)trgb.getFirstChild();
		TableRowBoxView lastRow = null;
		int y = 0;
		final Map rowPositions = new HashMap(); // final Map keeping positions of rows
		final int spacing = trgb.getTableFormatter().getView().getTableData().getBorderSpacingVertical();
		// The group's result starts at 0, while layoutResult holds the result of the last laid-out
		// row and is checked once the rows run out.
		setLayoutResult( (short)0);
		short layoutResult = 0;

		LOOP:
		while (true){

			if (currentRow == null){
				if (layoutResult != 0){	// last row could not be laid out at all
					setLayoutResult((short)2);
					break LOOP;
					}
				else if (getLayoutResult() != 0) {
					// it is already known, that one row needs to be clipped,
					// no matter what we now do
					break LOOP;
					}
				else if (lastRow != null && lastRow.hasBeenSplitted()
						|| trgb.isTableHeaderGroup() || trgb.isTableFooterGroup()){
					// split rows and header or footer groups end here
					// without merging further rows
					setLayoutResult((short)0);
					break LOOP;
					}
				else { // need to detect clipping at the end of the table row group

					// This is reached only when every row was laid out without a break and the
					// group is neither a header nor a footer.
					if(trgb.getTableFormatter().isRowMergeEnabled()){
						currentRow = mergeRowsForPage(maxHeight, y, Integer.MAX_VALUE);
						};
					
					if(currentRow == null){
						setLayoutResult((short)0);
						break LOOP;
						}
					else {
						// A merged row that was laid out earlier in this pass goes back to its
						// recorded y; otherwise it follows the last row.
						Integer rowPos = (Integer)rowPositions.get(currentRow);
						if (rowPos != null){
							y = rowPos.intValue();
							}
						}
					}
				}

			// layout to a absolute y of y and a relative y of zero.
			// children of a table row group have their x and y
			// relative to the top-left corner of their table
			getLayouter()
				.layout(
					currentRow,
					0,
					y,
					maxWidth,
					maxHeight + y);
			layoutResult = currentRow.getFormatter().getLayoutResult();
			// A row result of 1 stays 1 only while the row belongs to this group; otherwise it
			// falls through to 2, as 2 and 3 do, and any other value gives 0.
			switch(layoutResult){
			case 1 :
				if (currentRow.getParent() == trgb){
					setLayoutResult((short)1);
					break;
					}
			case 2 :
			case 3 :
				setLayoutResult((short)2);
				break;
			default :
				setLayoutResult((short)0);
				break;
				}

			// Result 1 ends the loop before y advances, so this row adds no height.
			if (getLayoutResult() == 1) {
				break LOOP;
				}

			if (handleRowBreak(trgb, currentRow, lastRow, maxHeight)){
				if (currentRow.getParent() == trgb){
					y += currentRow.getHeight() + spacing;
					}
				break LOOP;
				}

			// This is kept so that a row returned by mergeRowsForPage can return to this y.
			rowPositions.put(currentRow, new Integer(y));
			y += currentRow.getHeight() + spacing;
			lastRow = currentRow;
			currentRow = (TableRowBoxView)currentRow.getNextSibling();
			}

		// The height includes the spacing after the last row: two 20 pixel rows with spacing 2
		// give 44.
		Rectangle boxSize = trgb.getContent();
		boxSize.width = maxWidth;
		boxSize.height = y;
		
		if(needsHeightDistribution() && trgb.hasChildren()){
			// First compute the heights of all rows matching the defined height of the
			// row group, then distribute the remaining height over the rows.
			BoxLayout.computeAllRowHeightsMatchDefinedHeight(trgb);
			distributeHeightAndLayoutRows(maxWidth, maxHeight, spacing);			
			}

		}

	private void layoutRowCells(BoxViewNode currentRow) {

		if(currentRow != null){
			TableRowBoxView row = (TableRowBoxView)currentRow;
			List rowCells = row.getRowCells();
			for (int i = 0; i < rowCells.size(); i++) {
				TableCellBoxView cell = (TableCellBoxView)rowCells.get(i);

				if(cell != null && cell.getViewRoot() != null){
					BoxLayout.computeTableCellSize(cell);
					}
				if(cell != null && cell.getViewRoot() == null){
					}
				}
			}
		}
	
	/**
	 * This is true if height is already pending, or if the group has a non-auto height, no next
	 * twin, and that height exceeds the content height; && binds tighter than ||.
	 */
	private boolean needsHeightDistribution(){
		BoxView trgb = getView();
		LengthProperty lp = trgb.getHeightComputedValue();
		
		return ((TableRowGroupBoxView)getView()).getDistributableHeight() > 0
			|| !lp.isAuto()
			&& !trgb.hasNextTwin()
			&& lp.getPixel() > trgb.getContent().height;
		}
	
	private void distributeHeightAndLayoutRows(int maxWidth, int maxHeight, int spacing){
		
		TableRowGroupBoxView trgb = (TableRowGroupBoxView)getView();
		Rectangle rect = trgb.getContent();
		LengthProperty lp = trgb.getHeightComputedValue();
		// Only a positive shortfall is added: a 300 pixel group with 240 pixels of rows adds 60.
		if(!lp.isAuto()) {
			trgb.setDistributableHeight(
				trgb.getDistributableHeight()
				+ Math.max(0, lp.getPixel() - rect.height));
			}
	
		if(trgb.isHeightAsDefined()){
			distributeHeightEvenly();
			}
		else {
			distributeHeightByRowCount();
			}
		// This is reset so the next layout does not find the same height pending again.
		trgb.setDistributableHeight(0);
		// mark the subtree for a new layout with the distributed heights
		trgb.setLayoutStateInSubtree((short)1, 2);
		
		BoxViewNode child = trgb.getFirstChild();
		int y = 0;
		while(child != null){
			getLayouter().layout(
				(BoxView)child,
				0,
				y,
				maxWidth,
				maxHeight + y);
			y +=((BoxView)child).getMarginBoxHeight() + spacing;
			child = child.getNextSibling();
			}
		
		rect.width = maxWidth;
		rect.height = y;
		}
	
	/**
	 * Splits the height over all children and puts the remainder on the first row, so 62 over 3
	 * rows gives 22, 20 and 20. Its only caller checks that the group has children.
	 */
	private void distributeHeightEvenly(){
		TableRowGroupBoxView trgb = (TableRowGroupBoxView)getView();
		int height = trgb.getDistributableHeight();
		int childCount = trgb.getChildCount();
		int correction = height % childCount;
		if(correction > 0){
			height -= correction;
			}
		
		int clean = height / childCount;
		TableRowBoxView currentRow = trgb.getFirstRow();
		currentRow.setDistributableHeight(clean + correction);
		currentRow = (TableRowBoxView)currentRow.getNextSibling();
		while(currentRow != null){
			currentRow.setDistributableHeight(clean);
			currentRow = (TableRowBoxView)currentRow.getNextSibling();
			}
		}
	
	
	/**
	 * Only rows whose height is not as defined get a share, which is the height divided by
	 * getRowCountHeightDistribution, and the first such row takes the remainder: 62 with a count
	 * of 3 gives it 22 and the others 20.
	 */
	private void distributeHeightByRowCount(){
		TableRowGroupBoxView trgb = (TableRowGroupBoxView)getView();
		int height = trgb.getDistributableHeight();
		int quantity = trgb.getRowCountHeightDistribution();
		int correction = height % quantity;
		
		if(correction > 0){
			height -= correction;
			}
		int quotient = height / quantity;
		TableRowBoxView currentRow = trgb.getFirstRow();
		while(currentRow != null){
			if(!currentRow.isHeightAsDefined()){
				if(correction != 0){
					currentRow.setDistributableHeight(quotient + correction);
					correction = 0;
					}
				else {
					currentRow.setDistributableHeight(quotient);
					}
				}
			currentRow = (TableRowBoxView)currentRow.getNextSibling();
			}
		}

	/**
	 * Returns true when the group must stop at this row. A row with another parent, or a complete
	 * split row, gives result 2 and marks the group split; an incomplete row gives 1 and clears
	 * completion. Cells of the previous row are sized when the row was moved or is incomplete. A
	 * complete, unsplit row goes on to checkBreakAfterRow if it has a view root.
	 */
	private boolean handleRowBreak(
			BoxViewNode trgb,
			TableRowBoxView currentRow,
			TableRowBoxView lastRow,
			int maxHeight) {
		if (currentRow.getParent() != trgb){
			layoutRowCells(lastRow);
			trgb.setHasBeenSplitted(true);
			setLayoutResult((short)2);
			return true;
			}
		else if (currentRow.getFormatter().isLayoutComplete()){
			if (currentRow.hasBeenSplitted()){
				layoutRowCells(currentRow);
				trgb.setHasBeenSplitted(true);
				setLayoutResult((short)2);
				return true;
				}
			}
		else if (currentRow.getParent() == trgb){
			setLayoutComplete(false); // end of page
			layoutRowCells(lastRow);
			setLayoutResult( (short)1);
			return true;
			}

		if (currentRow.getViewRoot() != null){
			return checkBreakAfterRow(
				currentRow,
				maxHeight,
				(short)0);
			}
		else {
			return false;
			}
		}

	/**
	 * Uses the same result codes as layout. When it returns false it sets 0, which replaces any 2
	 * that layout gave this row.
	 */
	private boolean checkBreakAfterRow(
		BoxViewNode currentRow,
		int maxHeight,
		short breakCriterion) {
		BoxView trgb = getView();
		if (trgb.getViewRoot() == null) {
			// Without a view root the group is laid out completely
			// where it is.
			setLayoutComplete(false);
			setLayoutResult((short)1);
			return true;
			}

		if (!currentRow.getFormatter().isLayoutComplete()){
			if (currentRow.getParent() == trgb){
				setLayoutComplete(false);
				setLayoutResult((short)1);
				}
			else {
				setLayoutResult((short)2);
				}
			return true;
			}

		PaginationToolkit p = trgb.getViewRoot().getPaginationToolkit();
		if (p.isBreakableInBreakEnvironment(currentRow)){
			if (currentRow.getParent() == trgb){
				if (!trgb.isInsideLayoutedUndividableContainer(
					breakCriterion)) {
					setLayoutResult((short)2);
					return true;
					}
				else {
					assert currentRow.isInsideLayoutedUndividableContainer(breakCriterion);

					// Inside an undividable container the group breaks only if
					// handleOverconsumedHeightBreak agrees; that method is told whether the
					// toolkit finds a break necessary at maxHeight.
					if (handleOverconsumedHeightBreak(currentRow, breakCriterion, p.isBreakNecessary(getView(), (BoxView)currentRow, maxHeight, breakCriterion))){
						return true;
						}
					}
				}
			else {
				setLayoutResult((short)2);
				return true;
				}
			}
		setLayoutResult((short)0);
		return false;
		}

	public Formatter cloneFormatter(BoxView accordingView) {
		accordingView.setFormatter(new TableRowGroupFormatter(accordingView));
		return accordingView.getFormatter();
		}
	
	/**
	 * Keeps merging while no row has been produced, the group has a next twin and the toolkit
	 * allows a merge at this y, then returns the merged row or null.
	 */
	private TableRowBoxView mergeRowsForPage(final int maxHeight, final int y, final int heightLimit) {
		MergeAnalysisResult analysisResult;
		TableRowGroupBoxView trgb = (TableRowGroupBoxView)getView();
		TableRowBoxView mergedRow = null;
		final PaginationToolkit toolkit = (PaginationToolkit)trgb.getViewRoot().getPaginationToolkit();
		while(hasMoreMergeableRows(trgb, mergedRow) 
				&& (analysisResult = toolkit.isMergeAllowed(trgb, maxHeight, y, heightLimit)) != null){
			mergedRow = (TableRowBoxView)performMasterMerge(trgb.getViewRoot(), analysisResult);
			}
		return mergedRow;
		}
	
	private boolean hasMoreMergeableRows(
		final BoxViewNode trgb,
		final BoxViewNode mergedRow) {
		return mergedRow == null && trgb.hasNextTwin();
		}
	
	private BoxViewNode performMasterMerge(
		final ViewRoot viewRoot,
		final MergeAnalysisResult analysisResult) {
		analysisResult.setMergeAfter(false);
		final MasterMergeOperation mergeOperation = new MasterMergeOperation(viewRoot);
		mergeOperation.setAnalysisResult(analysisResult);
		mergeOperation.perform();
		return mergeOperation.getResult();
		}
	}
