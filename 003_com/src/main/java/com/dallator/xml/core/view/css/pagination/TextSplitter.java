/*
 * Splits a text box at splitOffset and starts a break at the new part. Unless forced, nothing
 * happens when the text already starts at or after the offset, and getNewText returns null.
 * Otherwise a fraternal copy is made: the original ends at the offset, the copy starts there, and
 * the copy joins the box's parent. A NEXT break fragment is created at the copy. Forced splits
 * copy without touching offsets.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageContainerBox.BreakType;
import com.dallator.xml.core.view.css.ViewRoot;

public class TextSplitter extends AbstractBreakOperation {

	private final boolean force;

	private int splitOffset;

	public TextSplitter(final ViewRoot context) {
		this(context, false);
	}

	public TextSplitter(final ViewRoot context, final boolean force) {
		super(context);
		this.force = force;
	}

	@Override
	public void execute() {
		if (!force && box.getTextData().getStartOffset() >= splitOffset) {
			pendingBox = null;
		} else {
			final FraternalSplit split = new FraternalSplit(getContext());
			split.setSourceBox(box);
			split.run();
			this.pendingBox = split.getSplitCopy();
			if (!force) {
				box.getTextData().setEndOffset(splitOffset);
				pendingBox.getTextData().setStartOffset(splitOffset);
			}
			box.getParent().insert(pendingBox, box, false);
			pendingBox.updateStyle();
			getPaginationToolkit().createBreakFragment(box.getParent(), pendingBox, BreakType.NEXT, analysisResult);
		}
	}

	public BlockBox getSourceText() {
		return box;
	}

	public void setSourceText(final BlockBox textBox) {
		this.box = textBox;
	}

	public int getSplitOffset() {
		return splitOffset;
	}

	public void setSplitOffset(final int splitOffset) {
		this.splitOffset = splitOffset;
	}

	public BlockBox getNewText() {
		return pendingBox;
	}

}
