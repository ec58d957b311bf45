package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.ViewRootFormatter;
import com.dallator.xml.core.view.css.boxes.ColumnBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

/**
 * Provides a base for splitting algorithms which are based on moving boxes into new twins.
 */
abstract class BreakStrategy extends AbstractBreakOperation {

	public BreakStrategy(ViewRoot viewRoot) {
		super(viewRoot);
	}

	public BlockBox getResult() {
		// Valid only after run.
		return pendingBox;
	}

	@Override
	public final void execute() {
		pendingBox = findNextTwin(box);
		if (pendingBox == null
				|| !isSameUndividableContainer(box, pendingBox)
				|| hasDifferentColumn(box, pendingBox)
				|| isPageBreak(box, pendingBox)) {
			BlockBox splitPoint = splitBox(box);
			pendingBox = splitBox(box, splitPoint, false);
		}
		mergeSplit(box, pendingBox);
	}

	/**
	 * For an undividable container box, getNextPage is used as its twin.
	 * isSameUndividableContainer treats it as the following container in the same way.
	 */
	protected final BlockBox findNextTwin(BlockBox box) {
		BlockBox result = box.getNextTwin();
		if (box.isUndividableContainerBox()) {
			result = ((PageContainerBox) box).getNextPage();
		}
		// A twin in a named page triggers insertion of an initial layout page, and the lookup is
		// then repeated.
		if (PageBox.isInNamedPage(result)) {
			ViewRootFormatter viewRootFormatter = (ViewRootFormatter) box.getViewRoot().getFormatter();
			viewRootFormatter.insertInitialLayoutPage();
			result = box.getNextTwin();
			if (box.isUndividableContainerBox()) {
				result = ((PageContainerBox) box).getNextPage();
			}
		}
		return result;
	}

	protected final boolean hasDifferentColumn(BlockBox box, BlockBox twin) {
		ColumnBox thisColumn = box.getColumnBox();
		ColumnBox nextColumn = twin.getColumnBox();
		// A box outside columns never counts as a column change.
		if (thisColumn == null || nextColumn == null) {
			return false;
		}
		return thisColumn.getColumnIndex() != nextColumn.getColumnIndex();
	}

	protected final boolean isPageBreak(BlockBox box, BlockBox twin) {
		return false;
	}

	/**
	 * Tries, in order: the next page if it has the same name, the next column if it has the same
	 * index, the parent's next sibling for other container types, the parent's next twin, and
	 * finally a new continuation of the parent.
	 */
	protected BlockBox splitBox(BlockBox sourceBox) {
		BlockBox splitPoint = null;
		BlockBox parent = sourceBox.getParent();
		if (parent.isUndividableContainerBox()
				&& parent.getNextSibling() != null) {
			if (parent.isPageBox()) {
				PageBox pageBox = (PageBox) parent;
				PageBox nextPage = (PageBox) pageBox.getNextPage();
				// A page with a different name falls through to the twin or continuation lookup.
				if (pageBox.getPageName2().equals(nextPage.getPageName2())) {
					return nextPage;
				}
			}
			else if (parent.isColumnBox()) {
				ColumnBox columnBox = (ColumnBox) parent;
				ColumnBox nextColumn = (ColumnBox) columnBox.getNextPage();
				if (columnBox.getColumnIndex() == nextColumn.getColumnIndex()) {
					return nextColumn;
				}
			}
			else {
				return parent.getNextSibling();
			}
		}
		if (parent.hasNextTwin()) {
			splitPoint = parent.getNextTwin();
		}
		else {
			splitPoint = insertJoinBox(sourceBox);
		}
		return splitPoint;
	}

	private BlockBox insertJoinBox(BlockBox sourceBox) {
		BlockBox parent = sourceBox.getParent();
		ContinuationBuilder continuationBuilder = new ContinuationBuilder(getContext());
		continuationBuilder.setContainer(parent);
		// Null when sourceBox is the last child.
		BlockBox splitPoint = sourceBox.getNextSibling();
		continuationBuilder.setSplitPoint(splitPoint);
		continuationBuilder.setBreakType(getBreakType());
		continuationBuilder.setAnalysisResult(analysisResult);
		continuationBuilder.run();
		return continuationBuilder.getResult();
	}

	/**
	 * Returns the next twin of the box if it is in the following undividable container,
	 * otherwise inserts the existing or a newly created twin into the given parent.
	 * @param box the box to find or create a twin for
	 * @param splitPoint the parent the twin is inserted into
	 * @return the newly created twin or the existing twin
	 */
	protected BlockBox splitBox(BlockBox box, BlockBox splitPoint, boolean fullPull) {
		return defaultSplitBox(box, splitPoint, fullPull, false);
	}

	/**
	 * Same as {@link #splitBox(BlockBox, BlockBox, boolean)}.
	 * @param placeFirst if true (a float), no break is inserted after the box
	 */
	protected BlockBox defaultSplitBox(BlockBox box, BlockBox splitPoint, boolean fullPull, boolean placeFirst) {
		// A twin already in the next container is returned as is: no insertion, no span change and
		// no break.
		BlockBox twin = findNextTwin(box);
		if (twin != null && isSameUndividableContainer(box, twin)) {
			return twin;
		}
		
		// A twin already under splitPoint is reused; otherwise a fraternal copy of box becomes the
		// twin.
		boolean isNewTwin = !isChildOf(twin, splitPoint);
		if (isNewTwin) {
			FraternalSplit fraternalSplit = new FraternalSplit(getContext());
			fraternalSplit.setSourceBox(box);
			fraternalSplit.run();
			twin = fraternalSplit.getSplitCopy();
		}
		if (twin != null) {
			splitPoint.insertInDomOrder(twin, false);
			twin.updateStyle();
			
			// Only a newly created cell twin gets the row span divided.
			if (box.isTableCell() && isNewTwin) {
				balanceCellSpan((TableCellBox) box, (TableCellBox) twin);
			}
			// A break is needed only when siblings follow the box, and not after a float's parent,
			// whose content after the float stays beside it.
			if (box.isBlockLevel() && box.hasNextSibling() && !placeFirst) {
				BreakInserter breakInserter = new BreakInserter(getContext());
				breakInserter.setBox(box.getParent());
				breakInserter.setAnchor(box.getNextSibling());
				breakInserter.setBreakType(getBreakType());
				breakInserter.setAnalysisResult(analysisResult);
				breakInserter.run();
			}
		}
		return twin;
	}

	private boolean isChildOf(BlockBox sibling, BlockBox parent) {
		return sibling != null && sibling.getParent() == parent;
	}

	/**
	 * Example: a span of 5 with 3 remaining rows gives 3 before and 2 after. If the cell's row
	 * continues into the twin's row, that row counts in both halves, so the result is 3 and 3.
	 */
	private void balanceCellSpan(TableCellBox cell, TableCellBox elementAfter) {
		TableRowBox2 row = cell.getRow();
		TableRowBox2 beforeRow = elementAfter.getRow();
		int beforeSpan;
		if (row.getSection() == beforeRow.getSection()) {
			beforeSpan = beforeRow.getIndex() - row.getIndex();
		}
		else {
			beforeSpan = cell.getRemainingRows();
		}
		int afterSpan = cell.getRowSpan() - beforeSpan;
		if (row.getNextTwin() == beforeRow) {
			afterSpan++;
		}

		cell.setRowSpan(beforeSpan);
		elementAfter.setRowSpan(afterSpan);
	}

	/**
	 * Both boxes must have an undividable container; the twin must be in the container that
	 * follows the box's container.
	 */
	protected boolean isSameUndividableContainer(BlockBox box, BlockBox twin) {
		PageContainerBox containerBox = box.getUndividableContainer(PageContainerBox.BreakType.NEXT);
		PageContainerBox twinBox = twin.getUndividableContainer(PageContainerBox.BreakType.NEXT);
		boolean result = containerBox.getNextPage() == twinBox;
		
		return result;
	}

	/**
	 * Moves the content that follows the break into the twin found or created by splitBox.
	 */
	protected abstract void mergeSplit(BlockBox box, BlockBox pendingBox);
}
