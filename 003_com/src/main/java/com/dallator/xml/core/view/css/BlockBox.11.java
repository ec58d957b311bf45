package com.dallator.xml.core.view.css;

import com.dallator.util.SystemUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.css.PageContainerBox.BreakType;
import com.dallator.xml.core.view.css.block.FormatterFactory.FormatterType;
import com.dallator.xml.core.view.css.boxes.ColumnBox;
import com.dallator.xml.core.view.css.floats.PageFloat;
import com.dallator.xml.core.view.css.floats.PageFloatAnchor;
import com.dallator.xml.core.view.css.floats.PageFloatArea;
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.floats2.FloatFormatter;
import com.dallator.xml.core.view.css.p.Segment;
import com.dallator.xml.core.view.css.p.TextModel;
import com.dallator.xml.core.view.css.table.FastTableFormatter;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;
import java.util.List;
import org.w3c.dom.Node;

public abstract class BlockBox implements Comparable<BlockBox> {
	private static final short DEFAULT_VALUE = 0;

	public enum BoxType {
		VIEW_ROOT,
		CONTINUOUS,
		PAGE,
		COLUMN,
		REGION_FLOW_CONTENT,
		CONTENT_CONTAINER,
		INLINE, BLOCK, FLOATED,
		TABLE, TABLE_ROW_GROUP, TABLE_ROW, TABLE_CELL, FAST_TABLE,
		FLEX_ITEM, GRID_ITEM,

		PAGE_MARGIN,
		FOOTNOTE_AREA,
		PAGE_FLOAT,
		PAGE_FLOAT_ANCHOR,
		PAGE_FLOAT_AREA,
	}

	private final int boxId;
	Node node;
	private ViewRoot viewRoot;
	private BlockBox parent;
	/**
	 * New boxes start out needing style.
	 */
	private UpdateLevel styleState = UpdateLevel.NEED_STYLE;
	Segment styleContext;
	private short cachedFlagsA;
	private short breakAfterRaw;
	private float cachedWidth2;
	private float borderTopWidth;
	private FontResolver fontData;


	public final boolean isFootnoteArea() {
		return getBoxViewType() == BoxType.FOOTNOTE_AREA;
	}


	public final boolean isPageFloat() {
		return getBoxViewType() == BoxType.PAGE_FLOAT;
	}


	public final boolean isPageFloatAnchor() {
		return getBoxViewType() == BoxType.PAGE_FLOAT_ANCHOR;
	}


	public final boolean isPageFloatArea() {
		return getBoxViewType() == BoxType.PAGE_FLOAT_AREA;
	}


	/**
	 * True for both plain and generated text.
	 */
	public final boolean isTextFormattingContext() {
		FormatterType type = getFormatterType();
		return type == FormatterType.TEXT || type == FormatterType.GENERATED_TEXT;
	}


	public final boolean isGeneratedTextFormattingContext() {
		return getFormatterType() == FormatterType.GENERATED_TEXT;
	}


	public final boolean isInlineDelegateFormattingContext() {
		return getFormatterType() == FormatterType.INLINE_DELEGATE;
	}


	public final boolean isEmptyFormattingContext() {
		return getFormatterType() == FormatterType.EMPTY;
	}


	public final boolean isInlineFormattingContext() {
		return getFormatterType() == FormatterType.INLINE;
	}


	public final boolean isBlockFormattingContext() {
		return getFormatterType() == FormatterType.BLOCK;
	}


	public final boolean isTableFormattingContext() {
		return getFormatterType() == FormatterType.TABLE;
	}


	public final boolean isTableRowGroupFormattingContext() {
		return getFormatterType() == FormatterType.TABLE_ROW_GROUP;
	}


	public final boolean isTableRowFormattingContext() {
		return getFormatterType() == FormatterType.TABLE_ROW;
	}


	public final boolean isFastTableFormattingContext() {
		return getFormatterType() == FormatterType.FAST_TABLE;
	}


	public final boolean isFlexFormattingContext() {
		return getFormatterType() == FormatterType.FLEX;
	}


	public final boolean isFlexContainer() {
		return isFlexFormattingContext();
	}


	public final boolean isGridFormattingContext() {
		return getFormatterType() == FormatterType.GRID;
	}


	public final boolean isGridContainer() {
		return isGridFormattingContext();
	}


	public final boolean isMultiColumnFormattingContext() {
		return getFormatterType() == FormatterType.MULTI_COLUMN;
	}


	public final boolean isRegionFormattingContext() {
		return getFormatterType() == FormatterType.REGION;
	}


	/**
	 * Returns <code>true</code> if the formatter type of this box is the page formatter type.
	 *
	 * @return Returns <code>true</code> or <code>false</code>.
	 */
	public final boolean isPageFormattingContext() {
		return getFormatterType() == FormatterType.PAGE;
	}


	public final boolean isTableWrapper() {
		return hasFlag(BoxFlag.IS_TABLE_WRAPPER);
	}


	public final boolean isFastTableWrapper() {
		return hasFlag(BoxFlag.IS_FAST_TABLE_WRAPPER);
	}


	public final boolean isReplacedElementWrapper() {
		return hasFlag(BoxFlag.IS_REPLACED_ELEMENT_WRAPPER);
	}


	public final boolean isNonEmptyFastTableFormattingContext() {
		// The formatter type is checked first so the cast cannot fail; an empty fast table has no
		// start row.
		return isFastTableFormattingContext() && ((FastTableFormatter) getFormatter()).getStartRow() != null;
	}


	public final boolean isLineSplittable() {
		return getFormatter().isDelegating();
	}


	/**
	 * Set the flag <code>hasBeenSplit</code> for this box.
	 * 
	 * @param hasBeenSplit
	 *            <code>true</code> if this box has been split or <code>false</code> otherwise.
	 */
	public void setHasBeenSplit(boolean hasBeenSplit) {
		setFlagValue(BoxFlag.HAS_BEEN_SPLIT, hasBeenSplit);
	}


	/**
	 * Returns the hasBeenSplit flag.
	 * 
	 * @return <code>true</code> if this box has been split or <code>false</code> otherwise.
	 */
	public boolean hasBeenSplit() {
		return hasFlag(BoxFlag.HAS_BEEN_SPLIT);
	}


	/**
	 * Returns the value of the private attribute <code>styleState</code>.
	 * 
	 * @return The value of the private attribute <code>styleState</code>.
	 */
	public final UpdateLevel getLayoutState() {
		return styleState;
	}


	/**
	 * Sets the attribute <code>styleState</code> to <code>state</code> if the old value is before
	 * <code>state</code> (see {@link UpdateLevel#isBefore(UpdateLevel)}) and clears the cached
	 * data in that case.
	 * 
	 * @param state
	 *            The new style state.
	 */
	public final void setLayoutState(final UpdateLevel state) {
		// Only raises the state: a state not after the current one leaves the box and its
		// ancestors unchanged, so lowering needs decreaseLayoutState.
		if (styleState.isBefore(state)) {
			releaseCachedData();
			// Computed style is dropped only for NEED_STYLE; lower states just release cached
			// data.
			if (state == UpdateLevel.NEED_STYLE) {
				clearComputedStyle();
			}
			styleState = state;
			if (isPageFloatAnchor()) {
				((PageFloatAnchor) this).getFloatBox().moveIntoContainer();
			}
			if (isPageFloatArea()) {
				((PageFloatArea) this).resetPrecedingAreas();
			}
			BlockBox markerBox = getContinuationMarkerBeforeBreakBox();

			// Only a marker box without a parent is updated here; one with a parent is not
			// touched.
			if (markerBox != null && markerBox.getParent() == null) {
				markerBox.setLayoutState(state);
			}
			BlockBox parent = getParent();
			if (parent != null) {
				// Propagates upward recursively; an undividable container not directly under the
				// view root asks its parent for NEED_LAYOUT only, whatever state it received
				// itself.
				parent.setLayoutState(adjustLayoutState(state));
			}
			// A view root whose new state lies between NEED_LAYOUT and NEED_STYLE also updates its
			// replaced-element wrapper, if it has one.
			if (isViewRoot() && styleState.isAtLeast(UpdateLevel.NEED_LAYOUT) && styleState.isAtMost(UpdateLevel.NEED_STYLE)) {
				InnerXHTMLReplacedElement wrapper = ((ViewRoot) this).getViewRootWrapper();
				if (wrapper != null) {
					wrapper.setWrapperLayoutState();
				}
			}
		}
		// Runs even when the state did not rise, so a page box is marked for layout on every call
		// with a state other than NORMAL.
		if (state != UpdateLevel.NORMAL && isPageBox() && viewRoot != null) {
			viewRoot.markPageForLayout((PageBox) this);
		}
	}


	/**
	 * Forces the attribute <code>styleState</code> to <code>state</code>. If the old value is after
	 * <code>state</code> (see {@link UpdateLevel#isAfter(UpdateLevel)}), the view root is notified
	 * and the view character sequence is reset.
	 * 
	 * @param state
	 *            The new style state.
	 */
	public final void decreaseLayoutState(final UpdateLevel state) {
		// Unlike setLayoutState this always assigns the state; the view root is notified only when
		// the state actually goes down, and viewRoot must then be set.
		if (styleState.isAfter(state)) {
			viewRoot.notifyLayoutStateDecreased(this);
			if (styleContext != null) {
				styleContext.reset();
			}
		}
		styleState = state;
		// Reaching NORMAL resets the float offsets and refreshes the subtree traits.
		if (styleState == UpdateLevel.NORMAL) {
			FloatFormatter floatFormatter = getFloatFormatterSimple();
			if (floatFormatter != null) {
				floatFormatter.resetOffsets();
			}
			updateSubtreeTraits();
		}
	}


	/**
	 * Sets the style state <code>state</code> in this box and its entire subtree.
	 * 
	 * @param state
	 *            The new style state.
	 */
	public final void setLayoutStateInSubtree(final UpdateLevel state) {
		setLayoutState(state);
		if (isUndividableContainerBox()) {
			PageContainerBox containerBox = (PageContainerBox) this;
			if (containerBox.hasLineBoxInfo()) {
				containerBox.getLineBoxInfo().invalidate();
			}
		}
		for (BlockBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
			child.setLayoutStateInSubtree(state);
		}
	}


	final void applyLayoutStateToChildren(final UpdateLevel state) {
		for (BlockBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
			child.setLayoutState(state);
		}
	}


	/**
	 * Sets the style state <code>state</code> in this box and its subtree of depth
	 * <code>depth</code>.
	 * 
	 * @param state
	 *            The new style state.
	 * @param depth
	 *            The depth of the subtree; values below 2 affect this instance only. <b>May</b> be
	 *            <code>-1</code> for infinite depth.
	 */
	public final void setLayoutStateInSubtree(final UpdateLevel state, int depth) {
		setLayoutState(state);
		// Depth counts levels including this box: -1 reaches all descendants, 2 reaches the
		// children only, and 3 reaches children and grandchildren; 0 and 1 affect this box alone.
		if (depth > 1 || depth == -1) {
			if (depth != -1) {
				depth--;
			}
			for (BlockBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
				child.setLayoutStateInSubtree(state, depth);
			}
		}
	}


	public final void ensureLayoutStateInParent() {
		BlockBox parent = getParent();
		if (parent != null && parent.getLayoutState().isBefore(getLayoutState())) {
			parent.setLayoutState(adjustLayoutState(getLayoutState()));
		}
	}


	private UpdateLevel adjustLayoutState(final UpdateLevel state) {
		// Reads the parent field directly, so it is only called after a parent has been found.
		return isUndividableContainerBox() && !(parent.isViewRoot()) ? UpdateLevel.NEED_LAYOUT : state;
	}


	/**
	 * Returns a {@link TextModel} instance that contains the content of the text
	 * area. The instance is created lazily if it does not exist yet.
	 * 
	 * @see #hasViewCharSequence()
	 * @return Returns a {@link TextModel} instance that contains the content of
	 *         the text area.
	 */
	public TextModel getViewCharSequence() {
		// Every twin of a table cell after the first shares the first twin's text model.
		if (isTableCell() && hasPreviousTwin()) {
			return getFirstTwin().getViewCharSequence();
		}
		else if (isPageFloatAnchor()) {
			// A page float anchor hands out the text model of its float box.
			return ((PageFloatAnchor) this).getFloatBox().getViewCharSequence();
		}
		else {
			if (styleContext == null) {
				// Created lazily on first access and kept until cleared.
				styleContext = getViewRoot().getBoxSequenceProvider().createSequence(this);
			}
			return styleContext;
		}
	}


	/**
	 * Returns <code>true</code> if the {@link TextModel} instance does exist, so a call to
	 * {@link #getViewCharSequence()} will return it immediately without a new creation.
	 * 
	 * @see #getViewCharSequence()
	 * @return Returns <code>true</code> if a {@link TextModel} instance does exist.
	 */
	public boolean hasViewCharSequence() {
		if (isTableCell() && hasPreviousTwin()) {
			return getFirstTwin().hasViewCharSequence();
		}
		else {
			return styleContext != null;
		}
	}


	final void clearViewCharSequence() {
		if (isTableCell() && hasPreviousTwin()) {
			getFirstTwin().clearViewCharSequence();
		}
		else {
			// A box without a parent keeps its sequence; otherwise its own sequence is dropped and
			// the parent's is reset.
			if (getParent() != null) {
				styleContext = null;
				getParent().invalidateViewCharSequence();
			}
		}
	}


	/**
	 * Resets this view character sequence, say if content has changed.
	 */
	public final void invalidateViewCharSequence() {
		if (isTableCell() && hasPreviousTwin()) {
			getFirstTwin().invalidateViewCharSequence();
		}
		else {
			if (styleContext != null) {
				styleContext.reset();
			}
		}
	}


	/**
	 * Detaches this single box from its parent and releases the data it uses. If the parent is
	 * a filler box that would be left without content, the parent is detached as well.
	 * <p>
	 * Does nothing if this box has no parent.
	 */
	public final void detachSingle() {
		BlockBox parent = getParent();
		if (parent != null) {
			// Data is released before any unlinking, and detach2 comes last so the steps above can
			// still reach the parent, inline context and float container.
			releaseAll();
			// A filler parent that would be left empty is detached first, which recurses up
			// through chains of such fillers.
			if (parent.isFillerWithOnlyChild(this)) {
				parent.detachSingle();
			}
			if (isGeneratedNbsp()) {
				BlockBox inlineContext = getInlineFormattingContext();
				if (inlineContext != null) {
					// Removing a generated non-breaking space clears the forced break it stood for
					// in the inline context.
					inlineContext.getInlineFormattingData().setForcedBreak(false);
				}
			}
			if (isPageFloatAnchor()) {
				((PageFloatAnchor) this).getFloatBox().detachSingle();
			}
			if (isPageFloat()) {
				((PageFloat) this).getContainer().setFloatBox((PageFloat) null);
			}
			detach2();
		}
	}

	/**
	 * Detaches a box with all of its subtree.
	 */
	public final void detachRecursively() {
		// The first child is re-read on each pass, so the loop ends only because every detach
		// removes that child from this box.
		for (BlockBox child = getFirstChild(); child != null; child = getFirstChild()) {
			child.detachRecursively();
		}
		detachSingle();
	}


	private boolean isFillerWithOnlyChild(BlockBox excluded) {
		boolean isDOM = isDOMGeneratedOutsidePseudoElement();
		// Only anonymous boxes that are neither undividable containers nor their content, or
		// DOM-generated boxes outside pseudo elements, count as fillers.
		if (!((isAnonymous() && !isUndividableContainerBox() && !isUndividableContainerContent()) || isDOM)) {
			// only allow filler boxes, DOM-generated boxes
			return false;
		}
		// True with no children as well as with one.
		if (getChildCount() < 2) {
			// no children or a single child
			return true;
		}
		if (isDOM) {
			// iff all children other than the excluded one are generated (->treated as filler)
			for (BlockBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
				if (!(child.isDOMGeneratedContent() || child == excluded)) {
					return false;
				}
			}
			return true;
		}
		// An anonymous filler with two or more children is kept.
		return false;
	}


	public void detach() {
		BlockBox twin = getFirstAnyTwin();
		// The next twin is fetched before detaching, since detaching may unlink the twin chain;
		// the first twin must not be null.
		do {
			BlockBox next = twin.getNextAnyTwin();
			twin.detachSingle();
			twin = next;
		}
		while (twin != null);
	}


	public void logException(Throwable t, String message) {
		if (viewRoot != null) {
			viewRoot.getLog().throwable(t, message);
		}
	}


	/**
	 * Needs viewRoot to be set.
	 */
	public final boolean isInsideLayoutedUndividableContainer(BreakType breakType) {
		return viewRoot.getCSSLayouter().isLayouted(getUndividableContainer(breakType));
	}


	public final boolean hasBeenSplitted(BreakType breakType) {
		PageContainerBox undividableContainer = getUndividableContainer(breakType);
		// Split means the undividable container exists but has not been laid out yet; no container
		// gives false.
		return undividableContainer != null && !(viewRoot.getCSSLayouter().isLayouted(undividableContainer));
	}


	/**
	 * Returns the (generated) text content associated with this box as the <b>DOM</b> specification does.
	 * 
	 * @return The full text content of all contained text boxes, e.g. for <tt>:before</tt>.
	 */
	public final String getTextContentDOMGeneratedBeforeElement() {
		return getGeneratedTextContent(this, true);
	}


	/**
	 * Returns the text content of the DOM node of this box.
	 * 
	 * @return The text content of the node, or <code>null</code> if this box has no node.
	 */
	public final String getTextContent() {
		if (node != null) {
			return NodeUtils.getTextContent(node);
		}
		return null;
	}


	/**
	 * Returns the (generated) text content associated with this box as the <b>DOM</b> specification does.
	 * 
	 * @return The full text content of all contained text boxes, e.g. for <tt>:after</tt>.
	 */
	public final String getTextContentDOMGeneratedAfterElement() {
		return getGeneratedTextContent(this, false);
	}


	/**
	 * Returns null when no pseudo box yields text, rather than an empty string.
	 */
	private String getGeneratedTextContent(BlockBox oldBox, boolean isBefore) {
		StringBuffer sb = null;
		List<BlockBox> pseudoBoxes = null;

		if (isBefore) {
			pseudoBoxes = oldBox.getBeforeGeneratedBoxes();
		} else {
			pseudoBoxes = oldBox.getAfterGeneratedBoxes();
		}
		if (pseudoBoxes != null) {
			for (int i = 0; i < pseudoBoxes.size(); i++) {
				BlockBox box = pseudoBoxes.get(i);
				if (box.isTextFormattingContext()) {
					if (sb == null) {
						sb = new StringBuffer();
					}
					sb.append(box.getTextData().getText());
				} else if (box.hasChildren()) {
					// sb may still be null here; the helper creates it when it first finds text.
					sb = appendGeneratedText(box.getFirstChild(), isBefore, sb);
				}
			}
		}
		return sb == null ? null : sb.toString();
	}


	private StringBuffer appendGeneratedText(BlockBox box, boolean isBefore, StringBuffer sb) {
		if (box == null) {
			return sb;
		} else if (box.isTextFormattingContext()) {
			if (sb == null) {
				sb = new StringBuffer();
			}
			while (box != null) {
				if (((isBefore && box.isDOMBeforeGeneratedContent()) || (!isBefore && box.isDOMAfterGeneratedContent())) && box.isTextFormattingContext()) {
					sb.append(box.getTextData().getText());
				}
				box = box.getNextSibling();
			}
			return sb;
		} else {
			// Otherwise each sibling's subtree is searched, in document order.
			while (box != null) {
				if (box.hasChildren()) {
					sb = appendGeneratedText(box.getFirstChild(), isBefore, sb);
				}
				box = box.getNextSibling();
			}
		}
		return sb;
	}


	/**
	 * Returns whether the bottom margin of this block box view can adjoin a break. The value is
	 * computed once and then cached in the box.
	 *
	 * @return <code>true</code> if the bottom margin can adjoin a break, <code>false</code> if not
	 *         or if this is no block box view
	 */
	public final boolean canMarginBottomAdjoinBreak() {
		if (!isBlockBoxView()) {
			return false;
		}
		BlockBoxView thisBox = (BlockBoxView) this;
		// A null value means not computed yet; the result is stored so later calls skip the
		// computation.
		Boolean val = thisBox.getMarginBottomAdjoins();
		if (val == null) {
			val = thisBox.computeBottomMarginAdjoins();
			thisBox.setMarginBottomAdjoins(val);
		}
		return val;
	}


	@Override
	public String toString() {
		// Printed when the box has no node.
		String s = "null";
		StringBuffer sb = new StringBuffer(SystemUtils.getClassSimpleName(this.getClass()));
		if (isColumnBox()) {
			sb.append("(");
			sb.append(((ColumnBox) this).getColumnIndex());
			sb.append(")");
		}
		if (getNode() != null) {
			// Replace line breaks with single spaces
			s = getNode().toString().replaceAll("[\r\n]+", " ");
		}
		// Content container boxes omit the node part.
		if (!isContentContainerBox()) {
			sb.append(" > ").append(s);
		}
		if (isDOMGeneratedContent()) {
			sb.append(':').append(getPseudoElement().toString());
		}
		sb.append(" [id: ").append(boxId).append(']');
		return sb.toString();
	}


	private static class BoxPair {
		private final BlockBox first;
		private final BlockBox second;


		public BoxPair(BlockBox first, BlockBox second) {
			this.first = first;
			this.second = second;
		}


		public BlockBox getSecond() {
			return second;
		}


		public BlockBox getFirst() {
			return first;
		}
	}

}
