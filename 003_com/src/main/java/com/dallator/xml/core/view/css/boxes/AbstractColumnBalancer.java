package com.dallator.xml.core.view.css.boxes;

import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.pagination.FirstChildFinder;

abstract class AbstractColumnBalancer {

	protected MultiColumnFormatter formatter;
	protected float balancedHeight;
	private boolean balanced;
	protected ColumnBox columnBox;
	protected float spacing;

	public AbstractColumnBalancer(MultiColumnFormatter formatter) {
		balanced = false;
		this.formatter = formatter;
	}
	
	/**
	 * Clears the balanced flag before each run so that it only reports what the current run sets.
	 */
	public final void balance() {
		balanced = false;
		doBalance();
	}

	protected abstract void doBalance();

	public float getBalancedHeight() {
		return balancedHeight;
	}

	public void setBalanced(boolean balancedValue) {
		balanced = balancedValue;
	}
	
	public boolean getBalanced() {
		return(balanced);
	}
	
	public void setColumnBox(ColumnBox columnBox) {
		this.columnBox = columnBox;
	}

	public ColumnBox getColumnBox() {
		return columnBox;
	}

	public void setSpacing(float spacing) {
		this.spacing = spacing;
	}

	public float getSpacing() {
		return spacing;
	}

	/**
	 * Siblings are marked for relayout first so fillColumnHeight lays them out again instead of
	 * keeping the previous layout. What a lower height moved on to the row's later columns is merged
	 * back into the first column first, since a column pulls nothing back while its content ends
	 * where it ended before, so a higher height would keep the extra column. A box that an earlier
	 * trial split at a column end takes back the bottom margin, border and padding it dropped there.
	 */
	protected void relayoutColumns(float targetHeight, float gapHeight) {
		BlockBox content = columnBox.getFirstNonAnonymousChild();
		BlockBox pulled = null;
		for (BlockBox twin; content != null && (twin = content.getNextTwin()) != null && twin.getFirstNormalFlowChild() != pulled
				&& twin.getParent().getParent() == columnBox.getParent() && !((ColumnBox) twin.getParent()).isColumnStart(); ) {
			pulled = twin.getFirstNormalFlowChild();
			FirstChildFinder finder = new FirstChildFinder(columnBox.getViewRoot());
			finder.setSourceBox(content);
			finder.run();
		}
		if (content != null) {
			restoreBottoms(content);
		}
		formatter.setLayoutStateInSiblings(columnBox, UpdateLevel.NEED_LAYOUT);
		formatter.fillColumnHeight(columnBox, spacing, targetHeight, gapHeight, false);
	}

	/** The given box and its descendants that no later part continues get their bottom back. */
	private static void restoreBottoms(BlockBox box) {
		if (!box.hasNextTwin()) {
			box.restoreBoxDecorationBottom();
		}
		for (BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
			restoreBottoms(child);
		}
	}
}
