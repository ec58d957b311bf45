/*
 * Picks one break action by the kind of `box`, configures it with the same owner and break
 * request, runs it, and copies its result into `result`. Callers set `box`, `nextBox`, `owner` and
 * `context` before `layout()`. The checks run in a fixed order: table cell, table row, row group,
 * flex item in the block axis, floated box, then a copy fallback. A box that matches several kinds
 * therefore takes the first matching branch.
 */
package com.dallator.xml.core.view.adoption;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.flex.FlexFormattingContext;
import com.dallator.xml.core.view.flex.FlexItem;
import com.dallator.xml.core.view.page.FlowType;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;

/**
 * Runs the break action matching the kind of the box.
 */

final class BoxLayoutDispatcher extends BreakAction {
	/**
	 * The box being broken. It must be non-null before `layout()`, which reads its kind and layout
	 * context first.
	 */
	private LayoutBox box;
	/**
	 * Target handed to the chosen action. For a row group it must be a `TableRow` or the cast
	 * fails. The table-row branch does not use it.
	 */
	private LayoutBox nextBox;
	private FlowType owner;
	/**
	 * Break request passed on to every action as its parent context.
	 */
	private BreakRequest context;

	/**
	 * Stays null until `layout()` has run, then holds the result of whichever action ran.
	 */
	private LayoutBox result;

	public BoxLayoutDispatcher(ViewRoot renderContext) {
		super(renderContext);
	}

	public void setBox(LayoutBox box) {
		this.box = box;
	}

	public LayoutBox getBox() {
		return box;
	}

	public void setNextBox(LayoutBox nextBox) {
		this.nextBox = nextBox;
	}

	public LayoutBox getNextBox() {
		return nextBox;
	}

	public void setOwner(FlowType owner) {
		this.owner = owner;
	}

	public FlowType getOwner() {
		return owner;
	}

	public void setContext(BreakRequest context) {
		this.context = context;
	}

	public BreakRequest getContext() {
		return context;
	}

	public LayoutBox getResult() {
		return result;
	}

	@Override
	public void layout() {
		if (box.isTableCell()) {
			ParentMergeStep parentMerge = new ParentMergeStep(box.getLayoutContext());
			parentMerge.setCurrent((TableCell2) box);
			parentMerge.setMergeTarget(nextBox);
			parentMerge.setPosition(owner);
			parentMerge.setParentContext(context);
			parentMerge.layout();
			result = parentMerge.getResult();
		} else if (box.isTableRow2()) {
			BoxMover boxMover = new BoxMover(box.getLayoutContext());
			boxMover.setBox((TableRow) box);
			boxMover.setPosition(owner);
			boxMover.setParentContext(context);
			boxMover.layout();
			result = boxMover.getResult();
		} else if (box.isTableRowGroup2()) {
			ContentMergeStep contentMerge = new ContentMergeStep(box.getLayoutContext());
			contentMerge.setCurrent((RowGroupBox) box);
			contentMerge.setTargetBox((TableRow) nextBox);
			contentMerge.setPosition(owner);
			contentMerge.setParentContext(context);
			contentMerge.layout();
			result = contentMerge.getResult();
		} else if (FlexFormattingContext.isInFlexBlockAxis(box)) {
			FloatingBoxLayout floating = new FloatingBoxLayout(box.getLayoutContext());
			floating.setFloatBox((FlexItem) box);
			floating.setFloatTarget(nextBox);
			floating.setPosition(owner);
			floating.setParentContext(context);
			floating.layout();
			result = floating.getResult();
		} else if (box.isFloated()) {
			WrapAdoption wrap = new WrapAdoption(box.getLayoutContext());
			wrap.setAnchor(box);
			wrap.setWrapper(nextBox);
			wrap.setPosition(owner);
			wrap.setParentContext(context);
			wrap.layout();
			result = wrap.getResult();
		} else {
			CopyAdoption copy = new CopyAdoption(box.getLayoutContext());
			copy.setAnchor(box);
			copy.setCopyTarget(nextBox);
			copy.setPosition(owner);
			copy.setParentContext(context);
			copy.layout();
			result = copy.getResult();
		}
	}
}
