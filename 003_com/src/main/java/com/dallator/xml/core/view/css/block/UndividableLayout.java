/*
 * Lays out a page container box as one piece without splitting it. Its children are sorted into
 * the page float area, the footnote area and all others; the float area is laid out with a height
 * of 0, and the others with the given maximum height. The content width grows to the widest child,
 * and the content height is then rebuilt from the last normal-flow child plus the footnote and
 * float heights.
 */
package com.dallator.xml.core.view.css.block;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.FootnoteAreaBox;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.floats.PageFloatArea;

import java.util.ArrayList;
import java.util.List;

/**
 * Undividable layout of page container boxes.
 */
public class UndividableLayout extends BaseFormatter {

	public UndividableLayout(PageContainerBox box) {
		super(box);
	}

	@Override
	public void layout(float maxHeight) {
		final PageContainerBox anchor = (PageContainerBox)getBox();
		float availableWidth = anchor.getWidth();
		// Sets the width and the available height first, so that children are laid out against the
		// container's full size before it is resized.
		anchor.updateContentWidth(availableWidth);
		anchor.updateContentHeight(anchor.getAvailableHeight());
		float width = availableWidth;

		setBreakPosition(BreakPosition.SPLIT_NONE);

		BlockBox footnoteArea = null;
		final List<BlockBox> anonymousList = new ArrayList<BlockBox>();
		PageFloatArea pfa = null;
		// If several footnote or float areas exist, only the last of each kind is kept, and the
		// earlier ones are not laid out at all.
		for (BlockBox iterator = anchor.getFirstChild(); iterator != null; iterator = iterator.getNextSibling()) {
			if (iterator.isFootnoteArea()) {
				footnoteArea = iterator;
			}
			else if (iterator.isPageFloatArea()) {
				pfa = (PageFloatArea)iterator;
			}
			else {
				anonymousList.add(iterator);
			}
		}
		if (pfa != null) {
			getCSSLayouter2().layoutBox(pfa, availableWidth, 0);
			width = Math.max(width, pfa.getMarginBoxWidth());
		}
		if (footnoteArea != null) {
			getCSSLayouter2().layoutBox(footnoteArea, availableWidth, maxHeight);
			// The footnote offset is the footnote area's margin box height.
			anchor.setFootnoteOffset(footnoteArea.getMarginBoxHeight());
			width = Math.max(width, footnoteArea.getMarginBoxWidth());
		}
		for (BlockBox anonymousBox : anonymousList) {
			getCSSLayouter2().layoutBox(anonymousBox, availableWidth, maxHeight);
			// empty boxes with twins are detached
			if (!anonymousBox.hasChildren() && (anonymousBox.hasPreviousTwin() || anonymousBox.hasNextTwin())) {
				anonymousBox.detachSingle();
			}
			else {
				width = Math.max(width, anonymousBox.getMarginBoxWidth());
			}
		}
		anchor.updateContentWidth(width);

		this.layoutContentHeight();
		this.setSplitEnabled(true);
	}

	/**
	 * Example: a last block child at offset 100 with a margin box height of 40 and a margin adjust
	 * of -5 gives 135; a footnote area of 20 and floats of 15 raise it to 170. An inline last
	 * child ends at the baseline plus descent of the line from getFirstOrLastFragment(true).
	 */
	private void layoutContentHeight() {
		final PageContainerBox anchor = (PageContainerBox)getBox();
		BlockBox firstTopLevelChild = anchor.getFirstNonAnonymousChild();
		BlockBox lastChild = firstTopLevelChild!=null?firstTopLevelChild.getLastNormalFlowChild():null;
		float lowerBoxBound = 0;
		if (lastChild == null) {
			lowerBoxBound = 0;
		}
		else if (lastChild.isInline()) {
			InlineBox lastInline = (InlineBox)lastChild;
			LineBox line = lastInline.getFirstOrLastFragment(true).getFloatInfo();
			lowerBoxBound = lastChild.getBoxOffsetY()+line.getBaselineOffset()+line.getDescent();
		}
		else {
			lowerBoxBound = lastChild.getBoxOffsetY()+lastChild.getMarginBoxHeight()+MarginUtil.getBottomMarginAdjust(firstTopLevelChild, lastChild);
		}

		FootnoteAreaBox fa = anchor.getFootnoteArea();
		if (fa != null) {
			lowerBoxBound+=fa.getMarginBoxHeight();
		}
		PageFloatArea pfa = anchor.getPageFloatArea();
		if (pfa != null) {
			// Add float area height
			lowerBoxBound += pfa.getTotalFloatHeight();
		}
		anchor.updateContentHeight(lowerBoxBound);
	}

	@Override
	public FormatterFactory.FormatterType getType() {
		return FormatterFactory.FormatterType.UNDIVIDABLE_CONTAINER;
	}

}
