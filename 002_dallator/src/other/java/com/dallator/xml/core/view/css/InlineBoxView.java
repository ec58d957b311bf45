package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.view.css.ab.HyphenationController;
import com.dallator.xml.core.view.css.floating.Formattable;
import com.dallator.xml.core.view.css.floating.GeneratedContentFormatter;
import com.dallator.xml.core.view.css.floating.WidthResolver;
import com.dallator.xml.core.view.css.fragmentation.BoxRelocator;
import com.dallator.xml.core.view.css.fragmentation.BreakLayout;

import java.awt.Font;
import java.awt.Rectangle;

import org.w3c.dom.Node;

public class InlineBoxView extends BoxView implements BoxModel
{
	/**
	 * The formatter of this box if it is line splittable, otherwise null.
	 */
	private Formattable inlineFormatter;

	/**
	 * The first fragment of this box. Fragments are chained through their
	 * wrappedFragment field.
	 */
	InlineFragment firstFragment;

	/**
	 * Whether this box has been split into fragments.
	 */
	private boolean fragmented;

	/**
	 * Tail of the fragment chain, used by appendFragment to append without walking; reset() clears
	 * it while firstFragment stays, so the next append starts a new chain.
	 */
	private InlineFragment lastFragment;

	/**
	 * Leading and trailing items are stored through the BoxModel parent and child accessors below.
	 */
	private BoxModel leadingItem;

	private BoxModel trailingItem;

	private LineContext lineContext;

	private BoxModel.BreakSource breakType;

	private String textSuffix;

	/**
	 * The text of this box.
	 */
	String text;

	private IterationMode textLayout;

	/**
	 * The start index of the text of this box.
	 *
	 * @see #getTextStart()
	 */
	private int textStart;

	private float ascentOffset;

	/**
	 * Style flags are also reported as the vertical-align byte; an even value makes isHidden
	 * return true.
	 */
	private byte styleFlags;

	/**
	 * The vertical-align value of this box.
	 */
	private final CssLength verticalAlignHelper = new CssLength();

	/**
	 * The font used to render the text of this box.
	 */
	public Font font = null;

	private short displayKind;

	/**
	 * The line height of this box.
	 */
	private int lineHeight;

	/**
	 * Whether the last character of the text is excluded from the measured
	 * width.
	 */
	private boolean trimsTrailingChar;

	/**
	 * Whether the content string is appended to the text.
	 */
	private boolean appendsLineEnd;

	private boolean keepsWhitespace;

	/**
	 * Creates a new InlineBoxView instance.
	 *
	 * @param owner The DOM node of this view box
	 * @param viewRoot viewing model root object
	 * @param style The pseudo class combination of this box
	 */
	public InlineBoxView(final Node owner, final ViewRoot viewRoot, final PseudoClassCombination style)
	{
		super(owner, viewRoot, style);
	}

	public short getDisplayKind()
	{
		return displayKind;
	}

	/**
	 * Repaints this box. If fragmented, it repaints the border of all its
	 * fragments.
	 */
	@Override
	public void repaint()
	{
		if (isFragmented())
		{
			for (InlineFragment actFragment = firstFragment; actFragment != null; actFragment = actFragment.wrappedFragment)
			{
				actFragment.repaintBorder();
			}
		}
		else
		{
			super.repaint();
		}
	}

	@Override
	public short getBoxViewType()
	{
		return 1;
	}

	/**
	 * Returns <code>true</code> for all {@code InlineBoxView} instances.
	 *
	 * @return <code>true</code>
	 */
	@Override
	public final boolean isInlineBoxView()
	{
		return true;
	}

	/**
	 * Returns true if this InlineBoxView has been split into fragments.
	 *
	 * @return true if this is fragmented
	 *
	 * @see #getFirstFragment()
	 */
	public final boolean isFragmented()
	{
		return fragmented;
	}

	public void setFragmented(final boolean value)
	{
		fragmented = value;
	}

	/**
	 * Sets the last fragment of this box.
	 *
	 * @param inlineFragment last fragment of this box.
	 */
	public void setLastFragment(final InlineFragment inlineFragment)
	{
		lastFragment = inlineFragment;
	}

	/**
	 * Marks this box as fragmented and appends a new fragment created by the
	 * inline formatter.
	 *
	 * @return the new last fragment
	 */
	public InlineFragment appendFragment()
	{
		// Requires a non-null inline formatter, which changeFormatter only sets for
		// line-splittable boxes.
		fragmented = true;
		if (lastFragment == null)
		{
			firstFragment = inlineFormatter.createFragment();
			// Only the first fragment carries the start surrounding area (start margin, border,
			// padding); later fragments do not.
			firstFragment.hasStartSurrounding = true;
			lastFragment = firstFragment;
		}
		else
		{
			lastFragment.wrappedFragment = inlineFormatter.createFragment();
			lastFragment.wrappedFragment.hasStartSurrounding = false;
			lastFragment = lastFragment.wrappedFragment;
		}

		assert !lastFragment.isInlineBoxView();

		return lastFragment;
	}

	/**
	 * Lays out this box's inline content via its formatter.
	 *
	 * @return the result of the formatter, or this box if it is not line
	 *         splittable
	 */
	public BoxModel layoutLine(final int lineLeft, final boolean firstChild, final int columnWidth,
			final byte overFlow)
	{
		updateStyle();

		if (isLineSplittable())
		{
			// the inline formatter lays out this box's contents
			inlineFormatter.resetLayout();
			BoxModel result = inlineFormatter.layoutContent(lineLeft, firstChild, columnWidth, overFlow);

			// A null result means the formatter produced nothing, so the computed position is
			// invalidated and the layout state lowered to force a new layout.
			if (result == null)
			{
				invalidateComputedPosition();
				decreaseLayoutState((short) 0);
			}

			return result;
		}
		else
		{
			// Non-splittable boxes are laid out as a whole and return themselves as the result.
			viewRoot.getCSSLayouter().layoutInline(this, lineLeft);

			return this;
		}
	}

	@Override
	public BoxModel newBox(final int actualLineLeft, final boolean isFirstChild, final int sourcePosition,
			final byte afterLayouter)
	{
		if (isLineSplittable())
		{
			return inlineFormatter.layoutContent(actualLineLeft, isFirstChild, sourcePosition, afterLayouter);
		}
		else
		{
			viewRoot.getCSSLayouter().layoutInline(this, actualLineLeft);

			// Unlike layoutLine, the non-splittable case returns null here.
			return null;
		}
	}

	/**
	 * Returns the inline width of this box. For empty content this is the
	 * surrounding area width plus the inline width of the next flow sibling.
	 *
	 * @see #getPreviousInlineWidth()
	 *
	 * @return this box's inline width
	 */
	public int getInlineWidth()
	{
		int result = getSurroundingAreaStart(true);

		if (getFormatter().isInlineFormatter())
		{
			result += ((Formattable) getFormatter()).getLineWidth();
		}
		else
		{
			if (isContentEmpty())
			{
				// Empty content adds the following inline sibling's width so the measurement
				// reaches the next content.
				return getSurroundingAreaWidth() + getPreviousInlineWidth();
			}

			result += WidthResolver.resolveWidth(this, getContainingBlock().width);
		}

		return result;
	}

	/**
	 * Returns the inline width of the next flow sibling if it is inline.
	 *
	 * @see #findNextFlowSibling()
	 *
	 * @return the inline width of the next flow sibling, or 0
	 */
	public int getPreviousInlineWidth()
	{
		final Box next = findNextFlowSibling();
		if (next != null && next.isInline())
		{
			final InlineBoxView nextInline = (InlineBoxView) next;
			return nextInline.getInlineWidth();
		}

		return 0;
	}

	/**
	 * Returns the width up to the next break opportunity, or -1 if there is
	 * no following non-empty sibling.
	 *
	 * @see #getInlineWidth()
	 *
	 * @return the width up to the next break, or -1
	 */
	@Override
	public int getIndex()
	{
		updateStyle();

		if (isLineSplittable())
		{
			// A negative break width means the formatter has no break in this box, so the search
			// continues with the following siblings.
			int result = inlineFormatter.getNextBreakWidth();
			if (result >= 0)
			{
				return result + getSurroundingAreaWidth();
			}
		}

		// find the next non-empty normal flow sibling
		InlineBoxView child = this;
		do
		{
			// Every next normal-flow sibling must be an InlineBoxView; the cast fails otherwise.
			child = (InlineBoxView) child.getNextNormalFlowSibling();
			if (child == null)
			{
				return -1;
			}
		} while (child.isContentEmpty());

		// Without a formatter the sibling is laid out first so that its width is current.
		if (child.inlineFormatter == null)
		{
			viewRoot.getCSSLayouter().layoutInline(child, child.getLayoutWidth());
			return child.getWidth();
		}

		return child.getInlineWidth();
	}

	public void reset()
	{
		// Only the chain tail is dropped; firstFragment still holds the old chain until
		// appendFragment replaces it.
		fragmented = false;
		lastFragment = null;

		if (inlineFormatter != null)
		{
			inlineFormatter.resetLayout();
		}
	}

	/**
	 * Returns true if this box or, if fragmented, one of its fragments
	 * contains the given point.
	 *
	 * @param x
	 *            coordinates of the point to test
	 * @param y
	 *            coordinates of the point to test
	 *
	 * @return true if the point is contained
	 */
	@Override
	public final boolean contains(final int x, final int y)
	{
		return findFragmentAt(x, y) != null;
	}

	@Override
	public boolean intersects(final int x, final int y, final int width, final int height)
	{
		if (isFragmented())
		{
			for (InlineFragment fragment = firstFragment; fragment != null; fragment = fragment.wrappedFragment)
			{
				if (fragment.intersectsArea(x, y, width, height))
				{
					return true;
				}
			}

			return false;
		}

		return super.intersects(x, y, width, height);
	}

	/**
	 * Finds the box at the specified position. This may either be this box or
	 * one of its fragments.
	 *
	 * @param pageX - x coordinate
	 * @param pageY - y coordinate
	 * @return the box at the specified position, or <code>null</code> if no
	 *         such box exists
	 */
	public BoxModel findFragmentAt(final int pageX, final int pageY)
	{
		if (isFragmented())
		{
			for (InlineFragment fragment = getFirstFragment(); fragment != null; fragment = fragment.getWrappedFragment())
			{
				if (fragment.containsPoint(pageX, pageY))
				{
					return fragment;
				}
			}

			return null;
		}

		return super.contains(pageX, pageY) ? this : null;
	}

	/**
	 * Sets this box's content width to the given width and its box width to
	 * the given width plus the surrounding area width.
	 *
	 * @param width new content width
	 */
	public final void setContentWidth(final int width)
	{
		boxSize.width = width + getSurroundingAreaWidth();
		getContent().width = width;
		marginEdge.applyTo(boxSize, marginBox);
	}

	/**
	 * Adjusts the position of this box. Unless this is a replaced element, the
	 * surrounding area top is subtracted from the given y value.
	 *
	 * @param x x value
	 * @param y y value
	 */
	@Override
	final void adjustVerticalPosition(final int x, final int y)
	{
		final int adjustedY = isReplacedElement() ? y : y - getSurroundingAreaTop();

		super.adjustVerticalPosition(x, adjustedY);
	}

	/**
	 * Returns the line height for text content, otherwise the height of this
	 * box.
	 *
	 * @return the line height or the box height
	 */
	@Override
	public final int getTop2()
	{
		return isContentText() ? lineHeight : getHeight();
	}

	/**
	 * Returns the content height for text content, otherwise the height of
	 * this box.
	 *
	 * @return the content height or the box height
	 */
	@Override
	public final int getHeight2()
	{
		return isContentText() ? getContent().height : getHeight();
	}

	/**
	 * Sets the x offset of this box and invalidates its computed position if
	 * the value changed.
	 *
	 * @param y the new x offset
	 */
	@Override
	public final void setTop(final int y)
	{
		if (boxOffset.x != y)
		{
			boxOffset.x = y;
			invalidateComputedPosition();
		}
	}

	/**
	 * @param lineHeightScale the new scale value
	 */
	@Override
	public final void setScale(final float lineHeightScale)
	{
		this.ascentOffset = lineHeightScale;
	}

	/**
	 * @return the value set via {@link #setScale(float)}
	 */
	@Override
	public final float getScale()
	{
		return ascentOffset;
	}

	/**
	 * Returns the x offset of this box.
	 *
	 * @return the x offset
	 */
	@Override
	public final int getLeft()
	{
		return boxOffset.x;
	}

	/**
	 * Sets the y offset of this box and invalidates its computed position if
	 * the value changed.
	 *
	 * @param x the new y offset
	 */
	@Override
	public final void setLeft(final int x)
	{
		if (boxOffset.y != x)
		{
			boxOffset.y = x;
			invalidateComputedPosition();
		}
	}

	/**
	 * Returns the y offset of this box.
	 *
	 * @return the y offset
	 */
	@Override
	public final int getBorderWidth()
	{
		return boxOffset.y;
	}

	/**
	 * @return the style flags of this box
	 */
	@Override
	public byte getVerticalAlign()
	{
		return styleFlags;
	}

	/**
	 * @param style the new style flags of this box
	 */
	@Override
	public void setVerticalAlign(final byte style)
	{
		styleFlags = style;
	}

	/**
	 * Returns true if the style flags value is even.
	 *
	 * @return if the style flags value is even
	 */
	@Override
	public final boolean isHidden()
	{
		return styleFlags % 2 == 0;
	}

	/**
	 * Returns the font used to render the content text in this box.
	 *
	 * @return the font of this box
	 */
	@Override
	public Font getFont4()
	{
		return font;
	}

	/**
	 * Sets the font used to render the content text in this box.
	 *
	 * @param font the new font to use for this box
	 */
	@Override
	public void setFont(final Font font)
	{
		this.font = font;
	}

	/**
	 * @return <code>true</code> always
	 */
	@Override
	public final boolean isFloated()
	{
		return true;
	}

	/**
	 * @return <code>true</code> always
	 */
	@Override
	public final boolean isVisible2()
	{
		return true;
	}

	@Override
	public final void setParentBox(final BoxModel parent)
	{
		leadingItem = parent;
	}

	@Override
	public final BoxModel getParentBox()
	{
		return leadingItem;
	}

	@Override
	public void addChild(final BoxModel child)
	{
		trailingItem = child;
	}

	@Override
	public final BoxModel getLastChild2()
	{
		return trailingItem;
	}

	/**
	 * @return this inline box object
	 */
	@Override
	public final InlineBoxView getStyle()
	{
		return this;
	}

	/**
	 * Returns the string of the text data for text content, otherwise an empty
	 * text.
	 *
	 * @return the content string
	 */
	public final String getContentString()
	{
		return isContentText() ? getTextData().getString() : HyphenationController.EMPTY_TEXT;
	}

	@Override
	public final void setLineContext(final LineContext lineContext)
	{
		this.lineContext = lineContext;
	}

	@Override
	public final LineContext getLineContext()
	{
		return lineContext;
	}

	@Override
	public final String getText()
	{
		return text;
	}

	@Override
	public final String getTextSuffix()
	{
		return textSuffix;
	}

	@Override
	public void setTextSuffix(final String textSuffix)
	{
		this.textSuffix = textSuffix;
	}

	/**
	 * Sets the text of this box, keeping the current break source and flags.
	 */
	@Override
	public void setText(final int start, final String text)
	{
		setText(start, text, breakType, trimsTrailingChar, keepsWhitespace, appendsLineEnd, styleFlags);
	}

	/**
	 * Sets the text of this box and updates the content width to the width of
	 * the measured text.
	 */
	@Override
	public void setText(final int start, String text, final BoxModel.BreakSource breakSource,
			final boolean trimsTrailingChar, final boolean keepsWhitespace, final boolean appendsLineEnd,
			final byte flags)
	{
		assert start >= 0;

		// Negative starts are clamped to 0 when assertions are disabled.
		textStart = Math.max(start, 0);
		// The stored text is the given one; the appended content string and the trimmed last
		// character only affect the layout and the measured width.
		this.text = text;
		// The layout is discarded and rebuilt below only for non-empty measured text.
		textLayout = null;
		this.breakType = breakSource;
		this.trimsTrailingChar = trimsTrailingChar;
		this.keepsWhitespace = keepsWhitespace;
		this.appendsLineEnd = appendsLineEnd;
		this.styleFlags = flags;

		// the appended content only affects the measured text, not the stored one
		if (appendsLineEnd)
		{
			if (text == null)
			{
				text = "";
			}
			text = text + getContentString();
		}

		final int length = text == null ? 0 : text.length();
		if (text != null && length > 0)
		{
			if (textLayout == null)
			{
				textLayout = new IterationMode(this);
			}
			textLayout.setText(text);

			// Trimming happens after the layout got the full text, so the layout still sees the
			// last character. For example "ab " is laid out as "ab " but measured as "ab".
			if (trimsTrailingChar)
			{
				text = text.substring(0, length - 1);
			}
		}

		setContentWidth(getFontData().getStringWidth(text, font, false));
	}

	@Override
	public final int getTextStart()
	{
		return textStart;
	}

	@Override
	public final IterationMode getTextLayout()
	{
		return textLayout;
	}

	@Override
	public final InlineBoxView getTextOwner()
	{
		return this;
	}

	public final boolean isWhitespaceCollapsible()
	{
		return EditabilityFlags.preservesSpaces(displayKind);
	}

	public final boolean isTextBreakable()
	{
		return EditabilityFlags.preservesNewlines(displayKind);
	}

	/**
	 * @return <code>false</code> if the display kind is 369 or 370
	 */
	public final boolean isNotSpacer()
	{
		return displayKind != 369 && displayKind != 370;
	}


	@Override
	void updateBoxStyle()
	{
		super.updateBoxStyle();

		// The display kind is taken from the computed style on every style update and drives the
		// whitespace and spacer checks.
		displayKind = EditabilityFlags.isOutOfFlow(getComputedStyle());

		if (isContentText())
		{
			final CSSValueImpl lineHeightValue =
				(CSSValueImpl) getComputedStyle().getPropertyCSSValueSimple("line-height");
			final short type = lineHeightValue.getPrimitiveType();

			assert !lineHeightValue.isRelativeLengthOrPercentage();

			// A value that is neither a number (type 1) nor an absolute length, or is negative or
			// NaN (the negated >= comparison catches NaN), falls back to the normal line height.
			if ((type != 1 && !lineHeightValue.isAbsoluteLength())
				|| !(lineHeightValue.getFloatValue(type) >= 0f))
			{
				// neither a number nor an absolute length, or negative: normal line height
				lineHeight = Math.round(getFontData().getFontSize() * viewRoot.getLineHeightNormalValue());
			}
			else
			{
				final CssLength height = new CssLength(lineHeightValue, viewRoot
					.getCssPixelResolution(), viewRoot.getPixelConversionFactor());

				if (type == 1)
				{
					// number: multiple of the font size
					lineHeight = Math.round(height.getValue() * getFontData().getFontSize());
				}
				else
				{
					// absolute length
					lineHeight = Math.round(height.pixelValue * viewRoot.getFontSizeMultiplier());
				}
			}
		}
		else
		{
			// non-text boxes that are not replaced use the normal line height
			if (!isReplacedElement())
			{
				lineHeight = Math.round(getFontData().getFontSize() * viewRoot.getLineHeightNormalValue());
			}
		}

		verticalAlignHelper.parse(getComputedStyle(),
			"vertical-align", viewRoot.getCssPixelResolution(), viewRoot
				.getPixelConversionFactor());

		// Percentages resolve against the line height computed above, so that step must run first.
		if (verticalAlignHelper.isPercentage())
		{
			verticalAlignHelper.resolvePercentage((float) lineHeight);
		}
	}

	@Override
	public final void changeFormatter(final Box newFormatter)
	{
		// The old fragments belong to the old formatter, so the fragmented state is dropped before
		// switching.
		fragmented = false;

		super.changeFormatter(newFormatter);

		// Re-derived after the switch; only line-splittable boxes keep an inline formatter.
		inlineFormatter = isLineSplittable() ? (Formattable) getFormatter() : null;
	}

	@Override
	final Box getContainingLineBox()
	{
		return getContainingBlockBox();
	}

	/**
	 * Calculates this inline box's absolute border. If fragmented, the
	 * rectangles of all fragments are computed.
	 */
	@Override
	void computeAbsoluteBorder()
	{
		if (isFragmented())
		{
			for (InlineFragment actFragment = firstFragment; actFragment != null; actFragment = actFragment.wrappedFragment)
			{
				actFragment.computeRectangles();
			}

			// When fragmented, the box's own position comes from its content instead of its
			// border.
			computeAbsolutePositionFromContent();
		}
		else
		{
			super.computeAbsoluteBorder();
		}
	}

	/**
	 * Returns the inline formatter of this {@link InlineBoxView}.
	 *
	 * @return this box's inline formatter, or null
	 */
	@Override
	public final Formattable getNode2()
	{
		return inlineFormatter;
	}

	/**
	 * Sets the inline formatter of this {@link InlineBoxView}.
	 *
	 * @param formatter the inline formatter of this inline box
	 */
	public final void setInlineFormatter(final Formattable formatter)
	{
		inlineFormatter = formatter;
	}

	public final InlineFragment getFirstFragment()
	{
		return firstFragment;
	}

	public InlineFragment findLastFragment()
	{
		// Walks the chain rather than using lastFragment, which reset() may have cleared.
		for (InlineFragment last = firstFragment; last != null;)
		{
			if (last.wrappedFragment == null)
			{
				return last;
			}

			last = last.wrappedFragment;
		}

		return null;
	}

	@Override
	public final BreakSource getBreakSource()
	{
		return breakType;
	}

	@Override
	public final boolean isPageBreak()
	{
		return breakType != null;
	}

	@Override
	public final boolean isBlockLevel2()
	{
		return trimsTrailingChar;
	}

	@Override
	public boolean isInline2()
	{
		return keepsWhitespace;
	}

	@Override
	public final boolean isAbsolute()
	{
		return appendsLineEnd;
	}

	public final void applyFloatLayout(final short floatKind)
	{
		final BoxRelocator relocator = new BoxRelocator(getViewRoot());
		relocator.setNode(this);
		relocator.setBreakMode(floatKind);
		relocator.execute();
	}

	@Override
	public final void setDisplay(final short breakMode)
	{
		final BreakLayout relocation = new BreakLayout(getViewRoot());
		relocation.setNode(this);
		relocation.setBreakMode(breakMode);
		relocation.execute();
	}

	@Override
	public final boolean isEmpty()
	{
		// A box without an inline formatter counts as empty and as replaced.
		return inlineFormatter == null || inlineFormatter.isEmpty();
	}

	@Override
	public final boolean isReplaced()
	{
		return inlineFormatter == null || inlineFormatter.isReplaced();
	}

	@Override
	public boolean isScrollable()
	{
		final Box sibling = findNextFlowSibling();
		if (sibling != null)
		{
			assert sibling.isInline();

			final InlineBoxView nextBox = (InlineBoxView) sibling;

			return nextBox.isReplaced();
		}

		// With no following flow sibling this returns true.
		return true;
	}

	@Override
	public boolean hasBorder()
	{
		if (isContentEmpty())
		{
			return false;
		}

		if (!isContentText())
		{
			return true;
		}

		// text boxes need a break source or some text
		return isPageBreak() || getText() != null && getText().length() > 0;
	}

	/**
	 * Returns whether the edit mode manager reports this box.
	 *
	 * @return <code>false</code> if there is no edit mode manager
	 */
	public final boolean isInEditMode()
	{
		final WhitespaceChecker manager = getViewRoot().getEditModeManager();
		return manager != null && manager.isManaged(this);
	}

	@Override
	public final boolean hasPadding()
	{
		return isContentText()
			&& isGeneratedContent()
			&& isContentGeneratedText() ? ((GeneratedContentFormatter) getFormatter())
			.getGeneratedContent() != null : false;
	}

	/**
	 * Passes the given values to the formatter of generated text content and
	 * sets the x offset of this box.
	 *
	 * @see #setTop(int)
	 *
	 * @param horizontalStart - the new x offset
	 * @param width - the width
	 */
	@Override
	public final void setSize(final int horizontalStart, final int width)
	{
		if (isGeneratedContent() && isContentText())
		{
			((GeneratedContentFormatter) getFormatter()).updateLayout(this, horizontalStart, width);
		}

		setTop(horizontalStart);
	}

	@Override
	public final boolean isFloatedBox()
	{
		return isContentEmpty();
	}

	public boolean isAtEditableStart()
	{
		assert isInline();

		if (hasPreviousTwin())
		{
			// Twin fragments defer to the first twin, so all fragments answer alike.
			final InlineBoxView previousTwin = (InlineBoxView) getPreviousTwin();
			return previousTwin.isAtEditableStart();
		}

		final Box previousSibling = getPreviousNormalFlowSibling();
		if (previousSibling != null && previousSibling.isEditable())
		{
			assert previousSibling.isInline();

			final InlineBoxView previousInline = (InlineBoxView) previousSibling;

			BoxModel lastTwin = previousInline;
			if (previousInline.isFragmented())
			{
				// For a fragmented previous sibling, only its last fragment's break source counts.
				lastTwin = previousInline.findLastFragment();
			}

			return lastTwin.isPageBreak();
		}

		// With no decisive sibling the answer comes from the inline parent, up to the first
		// non-inline ancestor.
		if (getParent().isInline())
		{
			final InlineBoxView parent = (InlineBoxView) getParent();
			return parent.isAtEditableStart();
		}

		return true;
	}

	public boolean isAtEditableEnd()
	{
		assert isInline();

		if (hasNextTwin())
		{
			final InlineBoxView nextTwin = (InlineBoxView) getNextTwin();
			return nextTwin.isAtEditableEnd();
		}

		final Box nextSibling = getNextNormalFlowSibling();
		if (nextSibling != null && nextSibling.isEditable())
		{
			// Any editable box that follows means this is not the end.
			return false;
		}

		if (getParent().isInline())
		{
			final InlineBoxView parent = (InlineBoxView) getParent();
			return parent.isAtEditableEnd();
		}

		return isEditable();
	}

	/**
	 * Returns <code>true</code> if the given index lies before the caret start
	 * of this box.
	 *
	 * @param index - index to test
	 * @return if the given index lies before this box
	 */
	public final boolean isBeforeCaret(final int index)
	{
		return index < getCaretStart();
	}

	/**
	 * Returns the text start of this box, or of its first fragment if
	 * fragmented.
	 *
	 * @return the caret start index of this box
	 */
	public final int getCaretStart()
	{
		// Requires a first fragment whenever the fragmented flag is set.
		return !isFragmented() ? textStart : getFirstFragment().getTextStart();
	}

	/**
	 * Returns <code>true</code> if the given index lies after the caret end
	 * of this box.
	 *
	 * @param index - index to test
	 * @return if the given index lies after this box
	 */
	public final boolean isAfterCaret(final int index)
	{
		return index > getCaretEnd();
	}

	/**
	 * Returns the text start of this box, or of its last fragment if
	 * fragmented, plus its caret length.
	 *
	 * @return the caret end index of this box
	 */
	private int getCaretEnd()
	{
		// The end is the start of the last fragment (or this box) plus its caret length; for
		// example start 10 with caret length 4 gives 14.
		final BoxModel lastTwin = isFragmented() ? findLastFragment() : this;
		return lastTwin.getTextStart()
			+ getViewRoot().getCaretToolkit().getCaretLength(lastTwin);
	}

	public CssLength getVerticalAlignHelper()
	{
		return verticalAlignHelper;
	}

	@Override
	Box copy()
	{
		return new InlineBoxView(node, viewRoot, pseudoElement);
	}

	@Override
	final void unionWithMarginRectangle(final Rectangle result)
	{
		if (!isFragmented())
		{
			super.unionWithMarginRectangle(result);
		}
		else
		{
			// The fragmented case covers the descendants' margin rectangles instead of the box's
			// own single rectangle.
			computeAbsolutePosition();

			BoxView currentDescendant = (BoxView) firstChildBox;
			while (currentDescendant != null)
			{
				currentDescendant.unionWithMarginRectangle(result);

				currentDescendant = (BoxView) currentDescendant.getNextSibling();
			}
		}
	}

	/**
	 * Returns the next normal flow sibling of this box or of the nearest inline
	 * ancestor that has one.
	 *
	 * @return the next flow sibling, or <code>null</code>
	 */
	public Box findNextFlowSibling()
	{
		Box result = this;
		Box next;
		do
		{
			// Climbs through inline ancestors until one has a next normal-flow sibling; stops at
			// the first non-inline ancestor and returns null if none was found.
			next = result.getNextNormalFlowSibling();
			result = result.getParent();
		} while (next == null && result.isInline());

		return next;
	}
}
