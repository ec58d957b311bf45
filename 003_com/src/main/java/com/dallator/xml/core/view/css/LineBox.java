/*
 * Represents one line of an inline formatting context. Children are appended in logical order and
 * chained through setParentInfo. The line also holds floats that narrow it and a running
 * consumedWidth. alignChildren is the main layout pass: it corrects the last child's width and may
 * truncate with an ellipsis. It then stacks the line under prevLine, computes height and baseline,
 * reorders bidi runs, chooses the final alignment and assigns x and then y positions. Because it
 * reads prevLine's yPos and height, earlier lines must be aligned first; updatePosition then turns
 * the line-relative yPos into absolute coordinates through the formatter's BlockBox.
 */
package com.dallator.xml.core.view.css;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.BreakIterator;
import com.dallator.util.FloatUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.bidi.BidiReorderer;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.block.InlineFormatter;
import com.dallator.xml.core.view.css.block.TextBreaker;
import com.dallator.xml.core.view.css.font.FontResolver;

import java.awt.font.FontRenderContext;
import java.util.ArrayList;

public class LineBox {
	private static final char ELLIPSIS_CHAR = '\u2026';
	/**
	 * Fallback text DOTS is used instead when the block font cannot display this character.
	 */
	private static final String ELLIPSIS = new String(new char[] { ELLIPSIS_CHAR });
	private static final String DOTS = "...";
	
	/**
	 * Identity-only objects inserted into the bidi sequence around embedded runs; they are matched
	 * by reference, never by value.
	 */
	private static final Object BIDI_START_MARKER = new Object();
	private static final Object BIDI_END_MARKER = new Object();
	
	/**
	 * Offset of the line's top from the block content top, set by alignChildren; the next line
	 * reads it directly to stack underneath.
	 */
	float yPos;
	
	/**
	 * width is the space left for content after floats (addFloat shrinks it, applyFloats resets it
	 * via placeFloat); fullWidth stays unreduced and is the basis for float sizing; consumedWidth
	 * is the sum of child widths.
	 */
	private float width, height, fullWidth, consumedWidth, startIndent, footnoteHeight, alignedHeight, baselineOffset;
	/**
	 * Absolute coordinates cached by updatePosition; they stay stale until it is called again
	 * after layout changes.
	 */
	private float contentX, contentY, rightX, bottomY;
	
	InlineFormatter formatter;
	
	/**
	 * The alignment code alignChildren finally settled on, after its overrides.
	 */
	private short lineAlign;
	LineBox prevLine, nextLine;

	// List of top nodes on this line.
	private int childCount;
	/**
	 * Head of the logical chain linked by getParentInfo; lastChild is kept only as the append
	 * tail.
	 */
	private BoxLayoutInfo firstChild;
	BoxLayoutInfo lastChild;
	
	/**
	 * Visual order after bidi reordering, linked by getContainingInfo; set by alignChildren.
	 */
	private BoxLayoutInfo firstInLine, lastInLine;
	
	private ArrayList<FloatBox> floats;
	
	/**
	 * Latched: once true, checkBreakOpportunity answers true without scanning again.
	 */
	private boolean lineBreakFound = false;

	public LineBox(
		InlineFormatter formatter,
		float startIndent,
		float width,
		float fullWidth,
		float alignedHeight
	) {
		this.formatter = formatter;
		this.width = width;
		this.fullWidth = fullWidth;
		this.alignedHeight = alignedHeight;
		height = 0;
		baselineOffset = 0;
		this.startIndent = startIndent;
	}

	public final void setWidth(float width) {
		this.width = width;
	}

	public final float getWidth() {
		return width;
	}

	public final void setHeight(float height) {
		this.height = height;
	}
	
	public final float getHeight() {
		return height;
	}
	
	public final float getConsumedWidth() {
		return consumedWidth;
	}

	public final float getAvailableWidth() {
		return width - consumedWidth;
	}
	
	public final float getFullWidth() {
		return fullWidth;
	}

	public final void setStartIndent(float startIndent) {
		this.startIndent = startIndent;
	}
	
	public final float getStartIndent() {
		return startIndent;
	}

	public final void setFootnoteHeight(float footnoteHeight) {
		this.footnoteHeight = footnoteHeight;
	}
	
	public final float getFootnoteHeight() {
		return footnoteHeight;
	}
	
	public final float getBaselineOffset() {
		return baselineOffset;
	}
	
	/**
	 * The part of the line height below the baseline.
	 */
	public final float getDescent() {
		// For example height 20 with baselineOffset 15 gives a descent of 5.
		return height - baselineOffset;
	}

	public final float getYPos() {
		return yPos;
	}

	public void setYPos(float yPos) {
		this.yPos = yPos;
	}

	public float getBottom() {
		return yPos + height;
	}

	public final float getContentX() {
		return contentX;
	}

	public final float getContentY() {
		return contentY;
	}

	public final float getRightX() {
		return rightX;
	}

	public final float getBottomY() {
		return bottomY;
	}
	
	/**
	 * Shifted right by startIndent and down by footnoteHeight; relies on updatePosition having
	 * filled contentX and contentY.
	 */
	public BoxRect getBounds(){
		return new BoxRect(
			getContentX() + startIndent
			, getContentY() + footnoteHeight
			, getWidth()
			, getHeight()
		);
	}

	public final void updatePosition() {
		BlockBox layoutBox = getLayoutBox();
		contentX = layoutBox.getContentBoxX();
		// For example content box Y 100, content offset 10 and yPos 30 give contentY 140; with
		// height 20, bottomY becomes 160.
		contentY = layoutBox.getContentBoxY() + layoutBox.getContentOffsetY() + yPos;
		rightX = contentX + width;
		bottomY = contentY + height;
	}
	
	public final boolean isBottomAbove(int yPos) {
		// The FloatUtils helpers compare with a tolerance, so tiny float rounding differences do
		// not count as above or below.
		return FloatUtils.isSignificantlyLess(bottomY, yPos);
	}
	
	public final boolean isTopBelow(int yPos) {
		return FloatUtils.isSignificantlyGreater(contentY, yPos);
	}
	
	public final boolean isWithin(long yPos) {
		// Inclusive at both edges within tolerance, so a y exactly on the top or bottom counts as
		// inside.
		return FloatUtils.isNotSignificantlyGreater(contentY, yPos) && FloatUtils.isNotSignificantlyLess(bottomY, yPos);
	}
	
	public final InlineFormatter getFormatter() {
		return formatter;
	}

	public void setFormatter(InlineFormatter formatter) {
		this.formatter = formatter;
	}
	
	public final BlockBox getLayoutBox() {
		return formatter.getBox();
	}

	final boolean isLastLine() {
		return nextLine == null;
	}

	final boolean isFirstLine() {
		return prevLine == null;
	}
	
	public final LineBox getNextLine() {
		return nextLine;
	}

	public void setNextLine(LineBox nextLine) {
		this.nextLine = nextLine;
	}

	public final LineBox getPrevLine() {
		return prevLine;
	}

	public void setPrevLine(LineBox prevLine) {
		this.prevLine = prevLine;
	}

	public final BoxLayoutInfo getFirstChild() {
		return firstChild;
	}

	public final BoxLayoutInfo getLastChild() {
		// Walks the whole chain from firstChild instead of returning the lastChild field, so the
		// cost grows with the number of children.
		return findPreviousChild(null);
	}

	public final boolean hasNoChildren() {
		return firstChild == null;
	}
	
	public final BoxLayoutInfo getFirstInLine() {
		return firstInLine;
	}

	public final BoxLayoutInfo getLastInLine() {
		return lastInLine;
	}

	/**
	 * Walks the logical chain and returns the node just before oChild; null when oChild is the
	 * first child, and the tail when oChild is null or not in the chain.
	 */
	public BoxLayoutInfo findPreviousChild(BoxLayoutInfo oChild) {
		BoxLayoutInfo previousChild = firstChild;
		if (previousChild == oChild) {
			return null;
		}
		if (previousChild != null) {
			BoxLayoutInfo current = previousChild.getParentInfo();
			while (current != null && current != oChild) {
				previousChild = current;
				current = current.getParentInfo();
			}
		}
		return previousChild;
	}
	
	/**
	 * Same walk as findPreviousChild but over the visual order built by alignChildren.
	 */
	public BoxLayoutInfo findPreviousInLine(BoxLayoutInfo oChild) {
		BoxLayoutInfo previousChild = firstInLine;
		if (previousChild == oChild) {
			return null;
		}
		if (previousChild != null) {
			BoxLayoutInfo current = previousChild.getContainingInfo();
			while (current != null && current != oChild) {
				previousChild = current;
				current = current.getContainingInfo();
			}
		}
		return previousChild;
	}

	final LineBox getSiblingLine(boolean previous) {
		return previous ? getPrevLine() : getNextLine();
	}
	
	public final short getLineAlign() {
		return lineAlign;
	}

	public final boolean fitsFloat(FloatBox floatBox) {
		float floatWidth = floatBox.computeFloatWidth(getFullWidth());
		// For example width 300 and consumedWidth 200 accept a float of width 100 but not one
		// clearly wider.
		return FloatUtils.isNotSignificantlyGreater(consumedWidth + floatWidth, width);
	}
		
	public final void addFloat(FloatBox floatBox) {
		float floatWidth = floatBox.computeFloatWidth(getFullWidth());

		if (floats == null) {
			floats = new ArrayList<FloatBox>(2);
		}
		floats.add(floatBox);

		floatBox.setFloatContainer(this);

		if (floatBox.isFloatedRight(true)) {
			// Only when isFloatedRight(true) holds does the start shift by the float width; the
			// usable width shrinks in every case.
			startIndent += floatWidth;
		}
		width -= floatWidth;
	}

	/**
	 * Links the child behind lastChild on both the logical and visual links, so both orders start
	 * out equal, and clears the child's own links so it ends the chain. Returns the remaining
	 * width passed through the child's scaleValue.
	 */
	public float appendChild(BoxLayoutInfo child) {
		childCount++;
		if (firstChild == null || lastChild == null) {
			firstChild = child;
			// A new line starts counting width from zero.
			consumedWidth = 0;
		}
		else {
			lastChild.setParentInfo(child);
			lastChild.setContainingInfo(child);
		}
		child.setParentInfo(null);
		child.setContainingInfo(null);
		child.setFloatInfo(this);
		lastChild = child;
		// consumedWidth adds each child's getInlineWidthWithWordSpacing; alignChildren later swaps the last
		// child's share for its getInlineWidth.
		consumedWidth += child.getInlineWidthWithWordSpacing();
		// Trim the leading whitespace if the child is the first anonymous box of the line.
		BoxLayoutInfo empty = firstChild;
		// The scan stops at the first anonymous box; trimming happens only when that box is the
		// child just added, so leading whitespace is trimmed once per line.
		while (empty != null && !empty.isAnonymousBox()){
			empty = empty.getParentInfo();	
		}
		if ((empty != null) && empty == child){
			trimEdgeText(empty, true);
		}
		return child.scaleValue(getAvailableWidth());
	}

	/**
	 * Steps run in a fixed order: width correction, optional truncation, vertical stacking and
	 * float placement, metrics, bidi reordering, trailing trim, alignment choice, x placement,
	 * then y placement in positionChildren.
	 */
	public final void alignChildren(short inParaAlign, float fFloatOffset, boolean isNoEdit, BidiReorderer bidi, short edgeAlign) {
		BoxLayoutInfo last = getLastChild();
		if (last != null) {
			float lastWidthWithSpacing = last.getInlineWidthWithWordSpacing();	
			float lastWidth = last.getInlineWidth();
			// The last child counts with getInlineWidth rather than getInlineWidthWithWordSpacing, so
			// consumedWidth is corrected before extend is computed.
			if (lastWidthWithSpacing != lastWidth) {
				consumedWidth -= lastWidthWithSpacing;
				consumedWidth += lastWidth;
			}
		}
		
		// truncate with ellipsis before the line is positioned
		if (getLayoutBox().getInlineFormattingData().isOverflowClipped()) {
			truncateWithEllipsis();
		}

		if (this.isFirstLine()) {

			// The first line in this chain starts at footnoteHeight. Other lines stack under
			// prevLine, so prevLine must already be placed.
			applyFloats(fFloatOffset);
			yPos = 0f + footnoteHeight;

		}
		else {
			// With a footnote the line starts no higher than footnoteHeight, and floats are
			// applied before yPos changes, whereas the other branch places floats at the new yPos.
			if (footnoteHeight > 0) {
				applyFloats(fFloatOffset);
				yPos = Math.max(footnoteHeight, prevLine.yPos + prevLine.height);
			}
			else {
				yPos = prevLine.yPos + prevLine.height;
				applyFloats(fFloatOffset);
			}
		}

		// Sets height and baselineOffset and returns per-child baseline offsets that
		// positionChildren uses at the end; the formatter may then shift yPos.
		float[] fOffsets = computeLineMetrics();
		yPos = formatter.applyTextAlign(yPos, baselineOffset, height);

		// An empty line still gets its yPos and metrics before returning.
		if (firstChild == null || lastChild == null) {
			return;
		}

		BoxLayoutInfo[] children = new BoxLayoutInfo[childCount];
		int hiddenNodeCount = 0;
		float hiddenNodeWidth = 0;
		
		// Separators are computed only when either alignment is 380 and there are at least two
		// children.
		boolean isJustified = (inParaAlign == 380 || edgeAlign == 380) && childCount > 1;
		boolean[] isSeparator = isJustified ? new boolean[childCount] : null;
		int separatorCount = 0;
		
		BoxLayoutInfo info = firstChild;
		for (int i = 0; i < children.length; i++) {
			children[i] = info;
			if (info.isHidden()) {
				hiddenNodeCount++;
				// Hidden children's widths are added back into extend later, because their width
				// is reassigned from the leftover space.
				hiddenNodeWidth += info.getInlineWidthWithWordSpacing();
			}
			
			if (isJustified && (i < (children.length - 1))) {
				boolean isSep = needsSeparator(info);
				// isSeparator[i + 1] marks a gap before the following child, so index 0 never
				// receives extra space.
				isSeparator[i + 1] = isSep;
				if (isSep) {
					separatorCount++;
				}
			}
			
			info = info.getParentInfo();
		}
		
		// Only do BidiReordering if necessary.
		if (bidi != null && childCount > 1) {
			boolean needsReorder = false;
			for (int i = 0; i < childCount; i++) {
				if (!children[i].isLeftToRightTextDirection()) {
					needsReorder = true;
					break;
				}
			}
			
			if (needsReorder) {
				reorderBidi(bidi, children);
			}
		}
		
		// From here children holds visual order.
		firstInLine = children[0];
		lastInLine = children[childCount - 1];

		boolean bBlockDir = getLayoutBox().isLeftToRightDirection();
		
		// The last non-empty child for left-to-right blocks, the first for right-to-left. Its
		// trailing whitespace is trimmed unless isNoEdit is set while an edit mode manager exists.
		int staticChild = findBoundaryChild(children, bBlockDir);
		float fStaticOffset = 0;
		if (staticChild >= 0 && (!isNoEdit || getLayoutBox().getViewRoot().getEditModeManager() == null)) {
			BoxLayoutInfo staticChildInfo = children[staticChild];
			float left = staticChildInfo.getInlineWidth();
			trimEdgeText(staticChildInfo, false);
			if (!bBlockDir) {
				// In right-to-left blocks the width change is kept as an offset, for example 50
				// trimmed to 45 gives -5, and applied to that child's x position.
				fStaticOffset = staticChildInfo.getInlineWidth() - left;
			}
		}

		// Check if some anonymous boxes are included.

		if (noneAnonymous(children)){
			return;
		}
		
		float indent = startIndent;
		// For example width 400, consumedWidth 350 and hidden width 20 give an extend of 70.
		float extend = width - consumedWidth + hiddenNodeWidth;

		if (this.isFirstLine() && bBlockDir
		&& !getLayoutBox().hasPreviousTwin()) {
			// The list indent applies only on the first line of a left-to-right block without a
			// previous twin.
			indent += formatter.getListIndentWidth();
		}

		// No leftover space forces 378. Otherwise, with isNoEdit or a break before, edgeAlign
		// replaces the alignment, except that edgeAlign 2 only turns 380 into 378.
		if (FloatUtils.isNotSignificantlyGreater(extend, 0f)) {
			inParaAlign = 378;
		} else
		if (isNoEdit || this.hasBreakBefore(children, staticChild, bBlockDir)) {
			if (edgeAlign == 2) {
				if (inParaAlign == 380) {
					inParaAlign = 378;
				}
			} else {
				inParaAlign = edgeAlign;
			}
		}

		// In these cases we won't justify the text.
		if (inParaAlign == 380 && (this.childCount <= 1 || hiddenNodeCount > 0)) {
			inParaAlign = 378;
		}

		// Skipped when hidden children exist, since they absorb extend. 378 and 379 map to 166
		// when (value is 378) equals the block direction; otherwise to 164, which adds all of
		// extend (70 in the example), while 167 adds half (35).
		if (hiddenNodeCount <= 0) {
			switch (inParaAlign) {

				case 378:
				case 379:
					if (inParaAlign == 378 == bBlockDir) {
						inParaAlign = 166;
						break;
					}
					inParaAlign = 164;
					
					// fall through.
				case 164:
					indent += extend;
					break;

				case 167:
					indent += extend / 2f;
					break;

				default:
					break;
			}
		}

		this.lineAlign = inParaAlign;

		float lastJustifyIndent = 0;
		float separatorCountF = 0;		
		float justifyIndent = 0f;		
		float childIndent = indent;
		
		// Distribution also needs at least one separator gap.
		isJustified = isJustified && inParaAlign == 380 && separatorCount > 0;
		
		for (int i = 0; i < childCount; i++) {
			float childWidth = children[i].getInlineWidthWithWordSpacing();
			if (isJustified && isSeparator[i]){
				lastJustifyIndent = justifyIndent;
				// Each gap gets the difference of cumulative shares so rounding never accumulates:
				// extend 70 over 3 separators gives 23.33, 46.67, 70, and the last gap ends
				// exactly at extend.
				justifyIndent = (++separatorCountF * extend) / (float) separatorCount;
				childIndent += justifyIndent - lastJustifyIndent;
			}else{
				if (hiddenNodeCount > 0 && children[i].isHidden()) {
					lastJustifyIndent = justifyIndent;
					// Hidden children take an equal share of extend as their width;
					// separatorCountF doubles as their running counter.
					justifyIndent = (++separatorCountF * extend) / (float) hiddenNodeCount;
					childWidth = justifyIndent - lastJustifyIndent;
					children[i].setPosition(childIndent, childWidth);
				}
			}

			float childPosition = childIndent;
			
			if (i == staticChild) {
				childPosition += fStaticOffset;
			}

			children[i].setXPos(childPosition);
			// Positions are cumulative from indent, each child starting where the previous one
			// ended.
			childIndent += childWidth;
		}
		
		positionChildren(fOffsets);
	}

	/**
	 * Removes at most one ASCII whitespace character, and only from collapsible text. A leading
	 * trim advances the text offset by one; a trailing trim re-initializes the child with its
	 * current text and the flag true. consumedWidth drops by the width lost, for example 50 to 46
	 * lowers it by 4.
	 */
	private void trimEdgeText(BoxLayoutInfo child, boolean trimStart) {
		if (child == null || child.getInlineInfo()==null){
			return;
		}
		if (!child.getInlineInfo().isWhiteSpaceCollapsible()){
			return;
		}
		String textContent = child.getText();
		if (textContent == null) {
			return;
		}
		int len = textContent.length();
		if (len <= 0) {
			return;
		}
		if (trimStart) {
			if (CssWhitespaceCursor.isAsciiWhitespace(textContent.charAt(0))) {
				float left = child.getInlineWidth();
				child.setNamedValue(child.getTextOffset() + 1, textContent.substring(1));				
				this.consumedWidth -= left - child.getInlineWidth();
			}
		} else if (CssWhitespaceCursor.isAsciiWhitespace(textContent.charAt(len - 1))) {
			float left = child.getInlineWidth();
			child.initialize(
				child.getTextOffset(),
				textContent,
				child.getBreakType(),
				true,
				child.isPageStart(),
				child.isPageEnd(),
				child.getDirection());
			this.consumedWidth -= left - child.getInlineWidth();
		}
	}

	private boolean noneAnonymous(BoxLayoutInfo[] children) {
		for (int i = children.length - 1; i >= 0; i--) {
			if (children[i].isAnonymousBox()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * When buildBidiSequence finds an embedded run, levels are computed over the sequence with
	 * markers and the children are pulled back out in the new order; otherwise the children are
	 * reordered directly. Either way the visual chain is rebuilt.
	 */
	private void reorderBidi(BidiReorderer reorderer, BoxLayoutInfo[] children) {
		
		Object[] objects = buildBidiSequence(children);
		if (objects != null) {
			reorderer.reorder(objects, computeLevels(objects));
			extractChildren(objects, children);	
			
		} else {
			reorderer.reorder(children, computeLevels(children));
		}
		
		linkSiblings(children);
	}

	/**
	 * Each child and its sub-fragments are checked for unicode-bidi value 392. The list is created
	 * lazily at the first start marker, back-filled with earlier children; a start marker is added
	 * only for floated bases or the first child, and end markers follow the child for each base
	 * needing a mark. Returns null when no marker was added.
	 */
	private Object[] buildBidiSequence(BoxLayoutInfo[] children) {
		ArrayList<Object> list = null;
		
		for (int i=0; i < children.length; i++) {
			BoxLayoutInfo parent = children[i];
			int bidiStartCount = 0;
			BoxLayoutInfo base = parent;
			while (base != null) {
				if (base.getInlineInfo().getUnicodeBidi() == 392) {
					if (base.isFloated() || i==0) {
						if (list == null) {
							list = new ArrayList<Object>(children.length + 4);
							for (int j=0; j < i; j++) {
								list.add(children[j]);
							}
						}
						list.add(BIDI_START_MARKER);					
					}
					bidiStartCount += needsBidiMark(base) ? 1 : 0;
				}
				base = (base instanceof InlineDelegateFragment) ? ((InlineDelegateFragment)base).getSubFragment() : null;
			}
			if (list != null) {
				list.add(parent);
				for (int j=0; j < bidiStartCount; j++) {
					list.add(BIDI_END_MARKER);
				}
			}
		}
		
		return (list == null ? null : list.toArray(new Object[list.size()]));		
	}

	private boolean needsBidiMark(BoxLayoutInfo base) {
		// A mark is needed at the end of a fragment, or when the parent box is missing or belongs
		// to a different inline.
		if (base.isAtEnd()) {
			return true;
		}
		BaseFragment fragment = ((BaseFragment) base).getParentBox();
		return (fragment == null || fragment.getInlineInfo() != base.getInlineInfo());
	}
	
	/**
	 * Copies the boxes back in reordered sequence, dropping markers, so children ends up in visual
	 * order.
	 */
	private void extractChildren(Object[] objects, BoxLayoutInfo[] children) {
		int j = 0;	
		for (int i=0; i < objects.length; i++) {
			if (objects[i] instanceof BoxLayoutInfo) {
				children[j++] = (BoxLayoutInfo)objects[i];
			}
		}
	}
	
	/**
	 * Children take their own direction. A start marker takes the level found searching backward
	 * and is pushed on a stack. Its matching end marker takes the lower of the forward level and
	 * that start level, and also writes it back to the start marker's slot, so each pair ends with
	 * one level.
	 */
	private byte[] computeLevels(Object[] sequence) {
		byte blockLevel = (byte)(getLayoutBox().isLeftToRightDirection() ? 0 : 1);
		byte[] levels = new byte[sequence.length];
		ArrayList<Integer> bidiMark = new ArrayList<Integer>();
		ArrayList<Byte> bidiLevel = new ArrayList<Byte>();
		
		for (int i=0; i < sequence.length; i++) {
			Object child = sequence[i];
			byte childLevel = blockLevel;
			if (child instanceof BoxLayoutInfo) {
				childLevel = ((BoxLayoutInfo)child).getDirection();
				
			} else if (child == BIDI_START_MARKER) {
				childLevel = findEmbeddingLevel(sequence, i, false, blockLevel);
				bidiLevel.add(Byte.valueOf(childLevel));
				bidiMark.add(Integer.valueOf(i));					
				
			} else if (child == BIDI_END_MARKER) {
				childLevel = (byte)Math.min(findEmbeddingLevel(sequence, i, true, blockLevel), 
									bidiLevel.remove(bidiLevel.size() - 1).byteValue());
				levels[bidiMark.remove(bidiMark.size()-1).intValue()] = childLevel;
			}
			
			levels[i] = childLevel;
		}		
		
		return levels;
	}
	
	/**
	 * Scans from start in the given direction, skipping nested marker pairs, and returns the
	 * direction of the first child at nesting zero. If the scan ends with negative nesting, two
	 * levels are added per unmatched level, for example block level 0 with one unmatched marker
	 * gives 2.
	 */
	private byte findEmbeddingLevel(Object[] sequence, int start, boolean isSearchingForward, byte blockLevel) {
		byte embeddingLevel = blockLevel;
		int end = isSearchingForward ? sequence.length : -1;
		int increment = isSearchingForward ? 1 : -1;
		int nestingLevel = 0;
		for (int i=start + increment; i!=end; i+=increment) {
			Object current = sequence[i];
			if (current instanceof BoxLayoutInfo) {
				if (nestingLevel==0) {
					embeddingLevel = ((BoxLayoutInfo)current).getDirection();
					break;
				}
				
			} else if (current == BIDI_START_MARKER) {
				nestingLevel += increment;
				
			} else if (current == BIDI_END_MARKER) {
				nestingLevel -= increment;
			}
		}
		
		if (nestingLevel < 0) {
			embeddingLevel += nestingLevel * -2;
		}
		
		return embeddingLevel;
	}
	
	/**
	 * Requires a non-empty array; the last child ends the visual chain.
	 */
	private void linkSiblings(BoxLayoutInfo[] children) {
		int max = children.length - 1;
		for (int i=0; i < max; i++) {
			children[i].setContainingInfo(children[i+1]);
		}	
		children[max].setContainingInfo(null);
	}
	
	private int findBoundaryChild(BoxLayoutInfo[] children, boolean forward) {
		if (forward) {
			for (int i = childCount - 1; i >= 0; i--) {
				if (!children[i].isEmptyContent()) {
					return i;
				}
			}
		} else {
			for (int i = 0; i < childCount; i++) {
				if (!children[i].isEmptyContent()) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Scans from the boundary child to the end of the array when forward, or back to index 0
	 * otherwise.
	 */
	private boolean hasBreakBefore(BoxLayoutInfo[] children, int first, boolean forward) {
		if (first >= 0) {
			if (forward) {
				for (int i = first; i < childCount; i++) {
					if (children[i].isBreakBefore()) {
						return true;
					}
				}
			} else {
				for (int i = first; i >= 0; i--) {
					if (children[i].isBreakBefore()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Each float is placed at the current yPos and replaces width; the loop stops after the first
	 * float not inside a laid-out undividable container for the NEXT break, leaving later floats
	 * unplaced.
	 */
	public void applyFloats(float fFloatOffset) {
		if (floats != null && !floats.isEmpty()) {
			int size = floats.size();
			for (int i = 0; i < size; i++) {
				FloatBox floatBox = floats.get(i);
				width = formatter.getBox().getFloatFormatter().placeFloat(floatBox, yPos, width, fullWidth, fFloatOffset);
				if (!floatBox.isInsideLayoutedUndividableContainer(PageContainerBox.BreakType.NEXT)) {
					break;
				}
			}
		}
	}

	/**
	 * True only if the block, the first child's inline and every float all report being inside a
	 * laid-out undividable container.
	 */
	public final boolean fitsBreak(PageContainerBox.BreakType breakBetween) {

		if (!getLayoutBox().isInsideLayoutedUndividableContainer(breakBetween)) {
			return false;
		}
		
		if (!hasNoChildren()
		&& !getFirstChild().getInlineInfo().isInsideLayoutedUndividableContainer(breakBetween)) {
			return false;
		}
		
		if (floats != null && !floats.isEmpty()) {
			for (FloatBox floatBox : floats) {
				if (!floatBox.isInsideLayoutedUndividableContainer(PageContainerBox.BreakType.NEXT)) {
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * widths holds prefix sums, so widths[i] is where child i starts. For example children of 100,
	 * 150 and 150 with content width 300 overflow at index 2; a 12-wide ellipsis gives contentEnd
	 * 288, and since 250 is not past it, 38 units of child 2's text are kept.
	 */
	private void truncateWithEllipsis() {
		BlockBox lb = getLayoutBox();
		double tw = lb.getContentBoxWidth();
		
		BoxLayoutInfo[] children = new BoxLayoutInfo[childCount];
		float[] widths = new float[children.length + 1];
		widths[0] = 0f;
		int overflowIndex = -1;
		
		BoxLayoutInfo child = firstChild;
		for (int i=0; i < children.length; i++) {
			children[i] = child;
			float end = widths[i] + child.getInlineWidth();
			if (overflowIndex < 0 && end > tw) {
				overflowIndex = i;
			}
			widths[i+1] = end;
			child = child.getParentInfo();
		}
		
		if (overflowIndex < 0) {
			return;
		}

		String ellipsis = (lb.getFont().canDisplayChar(ELLIPSIS_CHAR)) ? ELLIPSIS : DOTS;
		FontRenderContext frc = lb.getViewRoot().getFontRenderContext();
		// Clamped at zero so a very narrow box never yields a negative budget.
		double contentEnd = Math.max(0.0, tw - lb.getFont().getStringWidth(ellipsis, frc));
		while (widths[overflowIndex] > contentEnd) overflowIndex--;
		
		BoxLayoutInfo overflowChild = children[overflowIndex];		
		String textContent = overflowChild.getText();

		if (textContent == null) {
			return;
		}
		
		TextFont textFont = overflowChild.getTextStyle();
		if (textFont == null) {
			textFont = overflowChild.getInlineInfo().getFont();
		}
		
		// Counts how many characters of the overflowing child fit in the space left before the
		// ellipsis.
		int charEnd = textFont.charCountFitting(textContent, contentEnd - widths[overflowIndex], frc);
		textContent = textContent.substring(0, charEnd);
		consumedWidth -= overflowChild.getInlineWidth();
		overflowChild.setNamedValue(overflowChild.getTextOffset(), textContent + ellipsis);					
		consumedWidth += overflowChild.getInlineWidth();
		overflowChild.setXPos(ellipsis.length());
				
		// Empty all children after the truncated one.
		child = overflowChild.getParentInfo();
		while (child != null) {
			consumedWidth -= child.getInlineWidth();
			child.setNamedValue(0, "");
			
			child = child.getParentInfo();
		}
	}

	public void markLineBreak(){
		lineBreakFound = true;
	}
	
	/**
	 * Joins the text of all children in logical order and asks the first child's line break
	 * iterator for the first boundary after the start. For example "ab" gives boundary 2, not
	 * before the end, so " cd" is appended and "ab cd" breaks at 3, returning true.
	 */
	public boolean checkBreakOpportunity(String textToInsert) {	
		if (lineBreakFound) {
			return true;
		}
		
		BoxLayoutInfo currentInfo = getFirstChild(); 
		InlineBox inlineInfo = currentInfo != null ? currentInfo.getInlineInfo() : null;
		
		StringBuilder sb = new StringBuilder();
		while (currentInfo != null) {
			sb.append(currentInfo.getText());
			currentInfo = currentInfo.getParentInfo();
		}
		
		if (sb.length() == 0){
			return false;
		}

		BreakIterator breakIterator = inlineInfo.createLineBreakIterator();
		breakIterator.setText(sb.toString());
		lineBreakFound  = breakIterator.next() < sb.length();
		if (!lineBreakFound){
			breakIterator.setText(sb.append(textToInsert).toString());
			lineBreakFound = breakIterator.next() < sb.length();
		}
		return lineBreakFound;
	}
	
	/**
	 * For example, with the quirk enabled, font ascent 12, font height 16 and block line height 20
	 * give ascent 12, descent 4, leadingAbove 16 and leadingBelow 4.
	 */
	private float[] computeLineMetrics() {
		// Computes the line height and baseline offset from the ascent,
		// descent and half-leadings of the inlines on this line.
		float ascent = 0;  // distance baseline to top
		float descent = 0; // distance baseline to bottom 
		float leadingAbove = 0; // half-leading above
		float leadingBelow = 0; // half-leading below
		
		if (getLayoutBox().getViewRoot().getQuirks().getIfcLineHeightAsMinimum()) {
			FontResolver fontData = getLayoutBox().getFontData();
			float fontAscent = fontData.getAscent2();
			float fontHeight = fontData.getHeight();
			float blockLineHeight = InlineBox.computeLineHeight(getLayoutBox());
			ascent = Math.max(0f, fontAscent);
			descent = Math.max(0f, fontHeight - fontAscent);
			leadingAbove = Math.max(0f, fontAscent - fontHeight + blockLineHeight);
			leadingBelow = Math.max(0f, blockLineHeight - leadingAbove);			
		}
		
		BoxLayoutInfo e;
		InlineBox currentView;
		float textPositionOffset;
		float[] fOffsets = new float[childCount];
		
		boolean isFirstChild = true;
		int offsetsIndex = 0;
		
		for (e = firstChild; e != null; e = e.getParentInfo(), offsetsIndex++) {
			currentView = e.getLineInfo();
			// An empty br after the first child, outside an inline delegate context, records only
			// the current ascent and adds nothing to the metrics.
			if (!isFirstChild 
			&& e.isBreakBefore() 
			&& StringUtils.isEmpty(e.getText())
			&& e.getInlineWidth() == 0 
			&& "br".equalsIgnoreCase(currentView.getNodeOrAnonymousNode().getLocalName())) {
				
				BlockBox breakBox = currentView.getParent();
				if (breakBox != null) {
					breakBox = breakBox.getParent();
				}
				if (breakBox != null && !breakBox.isInlineDelegateFormattingContext()) {
					// an empty line break only takes the ascent of the line
					fOffsets[offsetsIndex] = ascent;
					isFirstChild = false;
					continue;
				}
			}
			isFirstChild = false;
			
			InlineBox ali = resolveInlineOwner(currentView);
			
			textPositionOffset = 0;
			
			// Case 0 adds the inline's own offset on top of its vertical extent; 163 keeps zero;
			// 165 uses inline height minus descent; the remaining cases measure against the
			// nearest block parent's font.
			switch (ali.getVerticalAlign()) {
			
			case 0:
				textPositionOffset = ali.getVerticalAlignOffset();
				// fall through
			default:
				textPositionOffset += InlineBaselineKt.getVerticalExtent(currentView);
				break;

			case 163:
				break;

			case 165:
				textPositionOffset = e.getInlineHeight() - currentView.getFontData().getDescent2();
				break;
				
			case 396:
			    textPositionOffset = InlineBaselineKt.getVerticalExtent(currentView) - findBlockParent(currentView).getFontData().getPixelSize() / 2f;
			    break;
			    
			case 397:
			    textPositionOffset = InlineBaselineKt.getVerticalExtent(currentView) +
			                findBlockParent(currentView).getFontData().getPixelSize();
			    break;
			    
			case 398:
				textPositionOffset = findBlockParent(currentView).getFontData().getAscent2();
				if (currentView.isTextFormattingContext()) { 
					textPositionOffset += (currentView.getFontData().getHeight() - e.getLineHeight()) / 2f;
				}
				break;

			case 399:
			    textPositionOffset = (findBlockParent(currentView).getFontData().getEmSize() + e.getInlineHeight()) / 2f;
			    break;
			    
			case 400:
			    textPositionOffset = e.getInlineHeight() - findBlockParent(currentView).getFontData().getDescent2();
				if (currentView.isTextFormattingContext()) { 
					textPositionOffset -= (currentView.getFontData().getHeight() - e.getLineHeight()) / 2f;
				}
			    break;
			}
			
			fOffsets[offsetsIndex] = textPositionOffset;
			
			// A trailing collapsible line text does not count for the line metrics.
			if (e.getParentInfo() == null && currentView.getInlineInfo().isTextFormattingContext() 
			&& currentView.getInlineInfo().isWhiteSpaceCollapsible() 
			&& StringUtils.NEWLINE.equals(currentView.getText())) {
				break;					
			} 
		
			if (ascent < textPositionOffset) {
				ascent = textPositionOffset;
			}

			// Values 163 and 165 feed the full inline height and line height straight into height
			// and alignedHeight; the others feed descent and half-leadings. For example offset 12,
			// inline height 16 and line height 20 give descent 4 and half-leadings 16 and 4.
			switch (ali.getVerticalAlign()) {
			case 163:
			case 165:
				float zoneHeight = e.getInlineHeight();
				height = Math.max(height, zoneHeight);
				zoneHeight = e.getLineHeight();
				alignedHeight = Math.max(alignedHeight, zoneHeight);
				break;

			default:
				float curDescent = e.getInlineHeight() - textPositionOffset;
				descent = Math.max(descent, curDescent);
								
				float halfLeadingAbove = textPositionOffset - e.getInlineHeight() + e.getLineHeight();
				if (halfLeadingAbove < 0) {
					halfLeadingAbove = 0;
				}
				float halfLeadingBelow = e.getLineHeight() - halfLeadingAbove;
				if (halfLeadingBelow < 0) {
					halfLeadingBelow = 0;
				}					
				if (leadingAbove < halfLeadingAbove) {
					leadingAbove = halfLeadingAbove;
				}
				if (leadingBelow < halfLeadingBelow) {
					leadingBelow = halfLeadingBelow;
				}
				break;
			}
		}

		// Height covers at least ascent plus descent, and alignedHeight at least both leadings.
		if (ascent + descent > height) {
			height = ascent + descent;
		}
		if (alignedHeight<leadingAbove+leadingBelow) {
			alignedHeight = leadingAbove+leadingBelow;
		}
		
		// isFirstChild still true means no child was measured, so the line gets zero height.
		if (!isFirstChild && childCount > 0) {
			if (alignedHeight != height) {
				if (alignedHeight <= height 
				&& formatter.getBox().getViewRoot().isLineLayoutLegacyMode()) {
					ascent = Math.max(leadingAbove, formatter.getBox().getBaseline());
				} else {
					// place the extra space evenly above and below
					ascent += (alignedHeight - height) / 2f;
				}
				height = alignedHeight;
			}
		} else {
			height = 0;
		}
		baselineOffset = ascent;
		return fOffsets;
	}
	
	/**
	 * Skips anonymous ancestors that are not inline formatting contexts.
	 */
	private BlockBox findBlockParent(InlineBox blockChild) {
		BlockBox blockParent = blockChild.getParent();
		while (blockParent != null 
		&& blockParent.isAnonymous()
		&& !blockParent.isInlineFormattingContext()) {
			blockParent = blockParent.getParent();
		}
		return blockParent;	
	}

    /**
     * Positions the inlines vertically.
     * 
     * @param fOffsets
     *            the baseline offsets of each inline
     */
    private void positionChildren(float[] fOffsets) {
        BoxLayoutInfo child;
        InlineBox currentView;
        float textPositionOffset = 0;
        float width = 0;
        int offsetsIndex = 0;
        
        for (child = firstChild; child != null; child = child.getParentInfo(), offsetsIndex++) {
            currentView = child.getLineInfo();
            InlineBox ali = resolveInlineOwner(currentView);

            switch (ali.getVerticalAlign()) {
            case 163:
                // With line height 20 and inline height 16 the child sits 2 below the top.
                width = child.getLineHeight() - child.getInlineHeight();
                textPositionOffset = width / 2;
                break;

            case 165:
                width = child.getLineHeight() - child.getInlineHeight();
                // With line height 24, inline height 16 and a gap of 8, the child sits at 24 - 16
                // - 4 = 4.
                textPositionOffset = (height - child.getInlineHeight()
                        - width / 2f);
                break;
                
            default:
                // Baseline alignment: the child's top sits at the line baseline minus its own
                // baseline offset.
                textPositionOffset = baselineOffset - fOffsets[offsetsIndex];
                break;
            }

            child.setYPos(yPos + textPositionOffset + InlineBaselineKt.getSurroundingTop(currentView));
        }
    }
    
    /**
     * Climbs while the value is 395 and the parent is inline, so the aligning ancestor decides the
     * vertical placement.
     */
    private InlineBox resolveInlineOwner(InlineBox currentView) {
        InlineBox ali = currentView;
        while (ali.getVerticalAlign() == 395 && ali.getParent().isInline()) {
        	ali = (InlineBox)ali.getParent();
        }
        return ali;
    }
    
    /**
     * False without text, or for a blank first child of its inline, or when the next text is
     * missing or blank. True when a space ends this text or starts the next. Between a letter or
     * digit on both sides it asks the line break iterator whether the junction is a boundary;
     * anything else is false.
     */
    public static boolean needsSeparator(BoxLayoutInfo info){
		String txt = textOf(info);
		if (txt == null || (info == info.getInlineInfo().getFirstChild() && CssWhitespaceCursor.isInlineBlank(txt))){ 
			return false;
		}
		String nextTxt = textOf(info.getParentInfo());
		if (nextTxt == null || CssWhitespaceCursor.isInlineBlank(nextTxt)){
			return false;
		}
		
		// text and next always exist and have at least one ch16 now

		char ch16 = txt.charAt(txt.length() - 1);
		if (isSpaceChar(ch16)){
			return true;
		}
		ch16 = nextTxt.charAt(0);
		if (isSpaceChar(ch16)){
			return true;
		}

		if (UCharacter.isLetterOrDigit(txt.charAt(txt.length() - 1))
				&& UCharacter.isLetterOrDigit(ch16)){

			BreakIterator breakIterator = info.getInlineInfo().createLineBreakIterator();
			breakIterator.setText(txt+nextTxt);

			return breakIterator.isBoundary(txt.length());
		}
		return false;
	}
    
    /**
     * Only U+0020 counts; other whitespace does not create a separator.
     */
    private static boolean isSpaceChar(char ch){
    	return ch == ' ';
	}
	
    /**
     * Unwraps delegate fragments; non-text or empty content returns "-", a non-blank string that
     * is neither a space nor a letter.
     */
    private static String textOf(BoxLayoutInfo inst) {
		if (inst == null) {
			return null;
		}
		while (inst instanceof InlineDelegateFragment) {
			inst = ((InlineDelegateFragment)inst).getSubFragment();
		}
		if (inst.getInlineInfo().isTextFormattingContext()) {
			String text = inst.getText();
			if (!StringUtils.isEmpty(text)) { 
				return text;
			}
		}
		
		return "-";
	}
	
	@Override
	public String toString() {
		return 
		"LineBox [yPos: " + yPos
		+ ", width: " + width 
		+ ", height: " + height
		+ ", consumedWidth: " + consumedWidth 
		+ ", fullWidth: " + fullWidth 
		+ " , firstLF: " + firstChild
		+ ", lastLF: " + lastChild;
	}

	/**
	 * Acts only when the last child's text info is a TextBreaker ending with a soft hyphen. The
	 * hyphen text comes from the inline, with U+00AD when there is none, and consumedWidth is
	 * adjusted by the child's width change.
	 */
	public void appendSoftHyphen() {

		BoxLayoutInfo currentInst = this.getLastChild();
		if(currentInst.getTextInfo() instanceof TextBreaker && ((TextBreaker)currentInst.getTextInfo()).isSoftHyphenEnding()) { 
			String softHyphen ;
			if (currentInst.getInlineInfo() != null) {
				softHyphen = currentInst.getInlineInfo().getRenderedText(true, false);
				if (currentInst.getTextStyle() != null
				&& currentInst.getText().length() == 0
				&& softHyphen != null) {
					currentInst.setTextStyle(null);
				}
				else if (softHyphen == null) {
					softHyphen = currentInst.getInlineInfo().getRenderedText(false, true);
				}
			} else {
				softHyphen = String.valueOf('\u00ad');
			}
			String newText = currentInst.getText() + softHyphen;

			consumedWidth -= currentInst.getInlineWidth();
			currentInst.setName(newText);
			currentInst.setNamedValue(
				currentInst.getTextOffset(), newText);				
			consumedWidth += currentInst.getInlineWidth();
			
		}
	}
	
}
