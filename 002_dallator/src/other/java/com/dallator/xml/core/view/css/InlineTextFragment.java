package com.dallator.xml.core.view.css;

import com.dallator.xml.core.view.css.LineBreaker.BreakSource;
import com.dallator.xml.core.view.css.ab.HyphenationController;
import com.dallator.xml.core.view.css.floating.InlineTextFormatter;
import com.dallator.xml.core.view.css.floating.GeneratedContentFormatter;

import java.awt.Font;

// : inline text fragment
public final class InlineTextFragment extends InlineFragment {

	private LineBox contentStyle;
	/** the left coordinate */
	private int xPos;

	/** the top coordinate */
	private int yPos;

	private float ratio;

	/** the width of the fragment */
	private int width;

	/** the height of the fragment */
	protected int height;

	// text fragment specific data
	private String text;

	private String pendingText;

	private int textOffset;

	protected BoxPosition fragmentLayout;

	private BreakSource breakType;

	private boolean hasHyphen;

	private boolean trimsLast;

	private boolean endsWithSpace;

	private byte direction;

	private Font font;

	// / constructor
	public InlineTextFragment(InlineBoxView box) {
		super(box);
	}

	// / horizontal and vertical borders, margins, and padding
	// ////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the applied content style.
	 *
	 * @return the applied content style.
	 */
	@Override
	public InlineBoxView getStyle() {
		return getComputedStyle3();
	}

	/**
	 * Returns margins.
	 *
	 * @return margins.
	 */
	@Override
	public LineBox getMargins() {
		return contentStyle;
	}

	/**
	 * Sets margins.
	 *
	 * @param contentStyle
	 *            the margins
	 */
	@Override
	public void setMargins(LineBox contentStyle) {
		this.contentStyle = contentStyle;
	}

	// / text support
	// ////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the text value of this fragment.
	 *
	 * @return the text
	 */
	@Override
	public String getText() {
		return text;
	}

	/**
	 * Returns the pending or proposed text value of this fragment.
	 *
	 * @return the text
	 */
	@Override
	public String getName() {
		return pendingText;
	}

	/**
	 * Sets the pending or proposed text value of this fragment.
	 *
	 * @param text
	 *            the text
	 */
	@Override
	public void setName(String text) {
		this.pendingText = text;
	}

	/**
	 * Sets text fragment.
	 *
	 * @param offset
	 *            starting point of this text fragment
	 * @param text
	 *            the text
	 */
	@Override
	public void setTextAt(int offset, String text) {
		// Re-runs initialize with the new offset and text while keeping the current break source,
		// trim, trailing-space, hyphen and direction flags, so the layout and width are rebuilt
		// for the new text.
		initialize(offset, text, breakType, trimsLast, endsWithSpace, hasHyphen, direction);
	}
	@Override
	public void initialize(int offset, String text, BreakSource breakType, boolean trimsLast, boolean endsWithSpace, boolean hasHyphen, byte direction) {
		// The field keeps the text exactly as passed; the hyphen suffix and the trimming below
		// change only the local copy used for layout and measuring.
		this.text = text;
		this.textOffset = offset;
		// Cleared first so that an empty text leaves no layout from an earlier call; a new layout
		// is created only when the measured text is non-empty.
		fragmentLayout = null;

		this.breakType = breakType;
		this.trimsLast = trimsLast;
		this.endsWithSpace = endsWithSpace;
		this.hasHyphen = hasHyphen;
		this.direction = direction;
		// With a hyphen the hyphenation hyphen is appended to the measured text; a null text
		// becomes empty first, so the result is the hyphen alone.
		if (hasHyphen) {
			if (text == null)
				text = "";
			text += HyphenationController.HYPHEN;
		}
		// Without a hyphen a null text reaches this line unchanged and throws a
		// NullPointerException, so callers must pass non-null text in that case.
		int length = text.length();
		if (length > 0) {
			if (fragmentLayout == null)
				fragmentLayout = new BoxPosition(this);
			fragmentLayout.layout(text);
			// Trimming happens after layout, so the layout sees the full text while the width
			// leaves out the last character; e.g. "ab " (length 3) is measured as "ab".
			if (trimsLast)
				text = text.substring(0, length - 1);
		}
		// The width is measured even for empty text and then passed through addSurroundingStart,
		// so an empty fragment can still have a non-zero width.
		updateWidth(box.getFontData().getTextWidth(text, font, false));
	}

	// / layout support
	// ///////////////////////////////////////////////////////////////////

	/**
	 * Returns the offset of this fragment in the text.
	 *
	 * @return the offset
	 */
	@Override
	public int getDepth() {
		return textOffset;
	}

	/**
	 * Returns the fragment layout.
	 *
	 * @return the layout
	 */
	@Override
	public BoxPosition getPosition() {
		return fragmentLayout;
	}

	/**
	 * Returns the width of this fragment.
	 *
	 * @return the width
	 */
	@Override
	public int getWidth() {
		return width;
	}

	/**
	 * Sets the width of this fragment.
	 *
	 * @param width
	 *            the width
	 */
	private void updateWidth(int width) {
		this.width = addSurroundingStart(width);
	}

	/**
	 * Returns the height of this fragment.
	 *
	 * @return the height
	 */
	@Override
	public int getHeight2() {
		return box.getHeight2();
	}

	/**
	 * Returns the y-coordinate of the top of this fragment.
	 *
	 * @return the top y-coordinate
	 */
	@Override
	public int getTop2() {
		return box.getTop2();
	}

	// display scale
	// ///////////////////////////////////////////////////////////////////

	/**
	 * Sets the display scale.
	 *
	 * @param ratio
	 *            the factor
	 */
	@Override
	public void setScale(float ratio) {
		this.ratio = ratio;
	}

	/**
	 * Gets the display scale.
	 *
	 * @return the factor
	 */
	@Override
	public float getScale() {
		return ratio;
	}

	/**
	 * Sets the x coordinate of this fragment.
	 *
	 * @param top
	 *            x coordinate of this fragment
	 */
	@Override
	public void setTop(int top) {
		// Only a changed value invalidates the box's computed position; setting the same value
		// again keeps it. This setter stores the left coordinate read by getLeft.
		if (xPos != top)
			box.invalidateComputedPosition();
		this.xPos = top;
	}

	/**
	 * Gets the left coordinate of this fragment.
	 *
	 * @return x coordinate of the left side of this fragment
	 */
	@Override
	public int getLeft() {
		return xPos;
	}

	/**
	 * Sets the y coordinate of this fragment.
	 *
	 * @param left
	 *            y coordinate of this fragment
	 */
	@Override
	public void setLeft(int left) {
		// As in setTop, only a change invalidates the computed position; this setter stores the
		// value read by getBorderWidth.
		if (yPos != left)
			box.invalidateComputedPosition();
		this.yPos = left;
	}

	/**
	 * Gets the y coordinate of this fragment.
	 *
	 * @return y coordinate of this fragment
	 */
	@Override
	public int getBorderWidth() {
		return yPos;
	}

	/**
	 * Returns the baseline of this fragment.
	 *
	 * @return the baseline
	 */
	@Override
	public int getBaseline() {
		// A font set on this fragment takes precedence over the box's own baseline.
		if (font != null)
			return box.getFontData().getBaseline(font);
		return box.getBaseline();
	}

	/**
	 * Returns whether the content of the box is empty.
	 *
	 * @return true if the box content is empty.
	 */
	@Override
	public boolean isFloatedBox() {
		return getComputedStyle3().isContentEmpty();
	}

	/**
	 * Returns the break source of this fragment, if any.
	 *
	 * @return the break source, or null.
	 */
	@Override
	public BreakSource getBreakSource() {
		return breakType;
	}

	/**
	 * Returns whether a break source is set for this fragment.
	 *
	 * @return the break status.
	 */
	@Override
	public final boolean isPageBreak() {
		return breakType != null;
	}

	/**
	 * Returns whether this fragment had a trailing whitespace trimmed.
	 *
	 * @return true if whitespace was trimmed.
	 */
	@Override
	public boolean isBlockLevel2() {
		return trimsLast;
	}

	/**
	 * Returns whether this fragment is the last (visible) of an inline box.
	 *
	 * @return if this is the last (visible) fragment.
	 */
	@Override
	public boolean isInline2() {
		return endsWithSpace;
	}

	/**
	 * Returns whether this fragment had a trailing hyphen.
	 *
	 * @return true if had a hyphenation hyphen.
	 */
	@Override
	public boolean isAbsolute() {
		return hasHyphen;
	}

	/**
	 * Returns the specified font
	 *
	 * @return font
	 */
	@Override
	public Font getFont4() {
		return font;
	}

	/**
	 * Sets the font
	 *
	 * @param font
	 *            the font
	 */
	@Override
	public void setFont(Font font) {
		this.font = font;
	}

	/**
	 * Returns the vertical alignment of this fragment.
	 *
	 * @return the vertical alignment
	 */
	@Override
	public byte getVerticalAlign() {
		return direction;
	}

	/**
	 * Sets the vertical alignment of this fragment.
	 *
	 * @param verticalAlign
	 *            the vertical alignment
	 */
	@Override
	public void setVerticalAlign(byte verticalAlign) {
		this.direction = verticalAlign;
	}

	/**
	 * Returns true if the direction value of this fragment is even
	 */
	@Override
	public boolean isHidden() {
		// Uses the sign-keeping remainder, so 0 and -2 give true while 1 and -1 give false.
		return direction % 2 == 0;
	}

	/**
	 * Returns true if the box has no text content; otherwise asks the formatter
	 * for the first fragment and the box for any other
	 */
	@Override
	public boolean isReplaced() {
		if (!box.isContentText()) {
			return true;
		} else {
			InlineTextFormatter layout = (InlineTextFormatter) box.getFormatter();
			// Only the fragment that starts at offset 0 asks the formatter whether a break before
			// the text is allowed; later fragments ask the box.
			if (textOffset == 0) {
				return layout.canBreakBeforeText();
			} else {
				return box.isNotSpacer();
			}
		}
	}

	/**
	 * Returns true if this fragment is fit for line breaking
	 */
	@Override
	public boolean isEmpty() {
		if (isPageBreak() || !box.isContentText()) {
			return true;
		} else {
			InlineTextFormatter layout = (InlineTextFormatter) box.getFormatter();
			String textData = box.getTextData().getText();
			// The fragment is the last one of the box text when offset plus length reaches the
			// total; e.g. offset 4, text length 6 and box text length 10. A null text throws here.
			if (textOffset + text.length() == textData.length()) {
				return layout.canBreakAfterText();
			} else {
				return box.isNotSpacer();
			}
		}
	}

	/**
	 * Returns true if this fragment is scrollable.
	 *
	 * @return true if this fragment is scrollable
	 */
	@Override
	public boolean isScrollable() {
		if (isPageBreak() || !box.isContentText()) {
			return true;
		} else {
			String textData = box.getTextData().getText();
			// Same end-of-text test as in isEmpty; only the last fragment defers to the box's own
			// scrollable state.
			if (textOffset + text.length() == textData.length()) {
				return box.isScrollable();
			} else {
				return box.isNotSpacer();
			}
		}
	}

	/**
	 * Returns true if this fragment has a border
	 *
	 * @return true if this fragment has a border
	 */
	@Override
	public boolean hasBorder() {
		Box box = getComputedStyle3();
		if (box.isContentEmpty()) {
			return false;
		} else if (!box.isContentText()) {
			return true;
		} else {
			// The && binds tighter than ||, so a break source alone is enough, and otherwise the
			// text must be non-null and non-empty.
			return isPageBreak() || getText() != null && getText().length() > 0;
		}
	}

	/**
	 * Returns true if this fragment has padding
	 *
	 * @return true if this fragment has padding
	 */
	@Override
	public boolean hasPadding() {
		InlineBoxView box = getComputedStyle3();
		// Only generated text content whose formatter has content counts; any non-text content
		// returns false.
		return !box.isContentText() ? false :
			box.isGeneratedContent() && ((GeneratedContentFormatter) box.getFormatter()).getContent() != null;
	}

	/**
	 * Sets the size of this fragment; generated text content is laid out by its formatter.
	 *
	 * @param width
	 *            the new width
	 * @param height
	 *            the new height
	 */
	@Override
	public void setSize(int width, int height) {
		// Generated text content is laid out by its formatter first; the width is then stored
		// as the fragment width.
		if (box.isGeneratedContent() && box.isContentText()) {
			((GeneratedContentFormatter) box.getFormatter()).layoutFragment(this, width, height);
		}
		this.width = width;
	}

	/**
	 * Clears the wrapped fragment and breaks the text after this fragment.
	 *
	 * @param display
	 *            the new display value
	 */
	@Override
	public void setDisplay(short display) {
		wrappedFragment = null;
		((InlineTextFormatter) box.getFormatter()).breakAt(getDepth() + getText().length());
	}

	/**
	 * Returns a debug string for this fragment.
	 *
	 * @return debug string
	 */
	@Override
	public String toString() {
		return "inlineTextFragment [text: \"" + text + (isAbsolute() ? HyphenationController.HYPHEN : "") + "\", xPos: " + xPos
				+ ", yPos: " + yPos + ", width: " + width + ", height: " + height;
	}

}
