/*
 * Merges a box with its next twin, descending children first, so fragments split across a break
 * are joined again. Rows go to RowMerger2; other boxes have their twin's text range, or its
 * children, moved into them before the emptied twin is detached. result ends as the box to
 * continue from, read through getNextBox. splitAtBox separately climbs from a box through its
 * ancestors, removing empty ones or joining them with their previous twin.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.ViewRoot;

class CellMerger extends LayoutBase {

	public CellMerger(ViewRoot viewRoot) {
		super(viewRoot);
	}

	@Override
	public void doRun() {
		// Nothing happens unless the source has a next twin; only a cell source has its row-group
		// size recalculated afterwards.
		if (this.source.getNextTwin() != null) {
			this.mergeCellsRecursive(this.source);
			if (this.source.isTableCellBoxView()) {
				((TableCellBox) this.source).recalculateRowGroupSize();
			}
		}
	}

	/**
	 * Merges the twins of the given box and of its descendants, children first.
	 *
	 * @param parentBox
	 */
	private void mergeCellsRecursive(Box parentBox) {
		// Rows are always descended, so cells with twins inside a row that has none are still
		// merged.
		if (parentBox.getNextTwin() != null || parentBox.isTableRowBoxView()) {
			Box child = parentBox.getFirstChild();
			while (child != null) {
				this.mergeCellsRecursive(child);
				child = child.getNextSibling();
			}
			this.mergeWithNextTwin(parentBox);
		}
	}

	/**
	 * Merges the given box with its next twin.
	 *
	 * @param currentBox
	 */
	private void mergeWithNextTwin(Box currentBox) {
		Box nextTwin = currentBox.getNextTwin();
		if (nextTwin != null) {
			// A cell whose twin lies in a different row and a different row group is not merged;
			// it becomes the next box to visit.
			if (currentBox.isTableCellBoxView() && nextTwin.getParent() != currentBox.getParent()
					&& nextTwin.getParent().getParent() != currentBox.getParent().getParent()) {
				this.result = currentBox;
			} else if (currentBox.isTableRowBoxView()) {
				RowMerger2 rowMerger = new RowMerger2(this.getViewRoot());
				rowMerger.setRow((TableRowBoxView) currentBox);
				rowMerger.run();
			} else {
				this.mergeCellContents(currentBox, nextTwin);
			}
		}
	}

	/**
	 * @param source
	 * @param target
	 */
	private void mergeCellContents(Box source, Box target) {
		// Despite the names, the target's contents move into the source and the target is removed.
		target.invalidate((short) 1);
		target.setLayoutStateInSubtree((short) 1);
		// join inline content
		if (source.isInline() && source.isContentText()) {
			// Joins text ranges: a source ending at offset 20 followed by a target ending at 45
			// leaves the source ending at 45.
			int offset = ((BoxView) target).getTextData().getEndOffset();
			source.getTextData().setEndOffset(offset);
			this.setLayoutStateUpwards(source, (short) 1);
		}
		// move block children
		if (target.hasChildren()) {
			if (target.isTableRowBoxView()) {
				// A row without child content only has its children detached; nothing is moved.
				boolean removeOnly = ((TableRowBoxView) target).hasNoChildContent();
				if (removeOnly) {
					Box nextChild = target.getFirstChild();
					while (removeOnly && nextChild != null) {
						nextChild.detachSingle();
						nextChild = target.getFirstChild();
					}
				} else {
					this.result = target.getFirstChild();
					new TwinMoveAction(source, target.getFirstChild(), target.getLastChild()).run();
				}
			} else {
				// The first moved child becomes the next box.
				this.result = target.getFirstChild();
				new TwinMoveAction(source, target.getFirstChild(), target.getLastChild()).run();
			}
		}
		// remove wrapper
		BoxDetachAction detach = new BoxDetachAction(this.getViewRoot());
		detach.setBox(target);
		detach.run();
	}

	/**
	 * Removes the given box and its ancestors as long as they are empty,
	 * joining boxes that have a previous twin with that twin instead.
	 *
	 * @param node
	 */
	public boolean splitAtBox(Box node) {
		boolean done = false;
		// Climbs while the box is empty and not the view root, or is a page box without a content
		// child; the assertion requires a detached box, one with a previous twin, or an
		// undividable container.
		while (node != null && ((!node.hasChildren() && !node.isViewRoot())
				|| (node.isPageBox() && ((PageBox) node).getLastContentChild() == null))) {
			assert node.getViewRoot() == null || node.hasPreviousTwin() || node.isUndividableContainerBox();
			Box nextParent = node.getParent();
			if (node.hasPreviousTwin()) {
				NextTwinLayout nextTwin = new NextTwinLayout(this.getViewRoot());
				nextTwin.setView(new ColumnBoxContext(node.getPreviousTwin()));
				nextTwin.run();
			} else {
				BoxDetachAction detach = new BoxDetachAction(this.getViewRoot());
				detach.setBox(node);
				detach.run();
			}
			node = nextParent;
			done = true;
		}
		// True when at least one box was joined or detached.
		return done;
	}

	public Box getCurrentBox() {
		return this.source;
	}

	public void setCurrentBox(Box box) {
		this.source = box;
	}

	public Box getNextBox() {
		return this.result;
	}

}
