package com.dallator.xml.core.view.css.layout;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

/**
 * Per-block inline layout values read from computed style, plus first and last line boxes and the
 * lazily created marker painter.
 */
final public class InlineFormattingData {

	/** Default value for "orphans" */
	private static final int defaultOrphans = ComputedCSSStyleDeclarationStatics
			.getDefaultInitialIntValue(CssProperty.ORPHANS,
					CSSPrimitiveValue.CSS_NUMBER);

	/** Default value for "widows" */
	private static final int defaultWidows = ComputedCSSStyleDeclarationStatics
			.getDefaultInitialIntValue(CssProperty.WIDOWS,
					CSSPrimitiveValue.CSS_NUMBER);

	private BlockBox box;

	/**
	 * The forced break flag is only stored and returned here; the default text-align constants
	 * stay 1 until the load methods run.
	 */
	private boolean forcedBreak = false;

	/** Constant for "text-align: all" */
	private short textAlignAll = 1;

	/** Constant for "text-align-last" */
	private short textAlignLast = 1;

	/** "Text-indent" value. May be length or percentage. */
	private CssValue textIndent;

	/** Resolved "text-indent" of current line. */
	private float textIndentPx;

	private float letterSpacing;

	/** "orphans" */
	private int orphans;

	/** "widows" */
	private int widows;

	/** "unicode-bidi" constant */
	private short unicodeBidi;

	/** Overflow is clipped and "text-overflow" has a specific value. */
	private boolean overflowClipped;

	/** Set from "text-overflow"; enables text scaling. */
	private boolean ellipsisEnabled = false;

	/** text scale, computed while ellipsisEnabled is set */
	private double textScale = 1d;

	/** The first line box of this block container. */
	private LineBox firstLine;

	/** The last line of this block container. */
	private LineBox lastLine;

	/** Inline layout data */
	private InlineState lineLayout;

	/** Lazily created marker painter. */
	private TextMarkerPainter textLayout;

	/** Set when a ::marker box was inserted into this container. */
	private boolean hasMarker;

	public InlineFormattingData(BlockBox box) {
		this.box = box;
	}

	public void setTextAlignAll(short textAlign) {
		this.textAlignAll = textAlign;
	}

	public short getTextAlignAll() {
		return textAlignAll;
	}

	public void loadTextAlignAll() {
		short value = box.getCSSNumericalStringValue(CssProperty.TEXT_ALIGN_ALL);
		setTextAlignAll(value);
	}

	public void setTextAlignLast(short textAlign) {
		this.textAlignLast = textAlign;
	}

	public short getTextAlignLast() {
		return textAlignLast;
	}

	public void loadTextAlignLast() {
		short value = box.getCSSNumericalStringValue(CssProperty.TEXT_ALIGN_LAST);
		setTextAlignLast(value);
	}

	/**
	 * @return null if "text-indent" is 0 or unspecified
	 */
	public CssValue getTextIndent() {
		return textIndent;
	}

	public float getTextIndentPx() {
		return textIndentPx;
	}

	public void loadTextIndent() {
		CssValue indent = readTextIndent();
		this.textIndent = indent;
		// Percentages and calc stay 0 px until resolveTextIndent() supplies the block width.
		this.textIndentPx = indent == null || indent.isPercentOrCalc() ? 0
				: indent.number;
	}

	public void resolveTextIndent(float blockWidth) {
		this.textIndentPx = this.textIndent == null ? 0 : this.textIndent
				.resolve(blockWidth);
	}

	/**
	 * @return null if "text-indent" is unspecified or a fixed 0 length so
	 *         subsequent code can treat null and 0-length the same way.
	 */
	private CssValue readTextIndent() {
		CssValue indent = box.getViewRoot().getLengthFactory()
				.resolveProperty(box.getComputedStyle(), CssProperty.TEXT_INDENT);
		// A calc with number 0 is kept because it may still resolve to a nonzero length.
		return indent.number == 0 && !indent.isCalc() ? null : indent;
	}

	public void setLetterSpacing(float letterSpacing) {
		this.letterSpacing = letterSpacing;
	}

	public float getLetterSpacing() {
		return letterSpacing;
	}

	public void loadLetterSpacing() {
		setLetterSpacing(computeLetterSpacing());
	}

	/**
	 * The stored value is the box's computed line height.
	 */
	private float computeLetterSpacing() {
		return InlineBox.computeLineHeight(box);
	}

	public void setOrphans(int orphans) {
		this.orphans = orphans;
	}

	public int getOrphans() {
		return orphans;
	}

	public void setWidows(int widows) {
		this.widows = widows;
	}

	public int getWidows() {
		return widows;
	}

	public void loadOrphansAndWidows() {
		ViewRoot vr = box.getViewRoot();
		// Outside paged media both values keep whatever they held, initially 0.
		if (vr.isPagedMedia()) {
			setOrphans(readIntProperty(CssProperty.ORPHANS, defaultOrphans,
					box));
			setWidows(readIntProperty(CssProperty.WIDOWS, defaultWidows, box));
		}
	}

	/**
	 * Utility method for reading simple integer properties.
	 * 
	 * @param property
	 *            The property.
	 * @param defaultValue
	 *            The default value to return when an undesirable value is read.
	 * @return The property's value if it's valid for use, or {@code
	 *         defaultValue} if it's not.
	 */
	private int readIntProperty(CssProperty property, int defaultValue,
			BlockBox box) {
		CSSValueImpl value = box.getCSSValue(property);
		if (value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE
				&& value.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
			// A value of 2.5 rounds to 3. A value of -0.4 rounds to 0 and is accepted; negatives
			// after rounding fall back to the default.
			int valueInt = Math.round(value.getFloatValue(CSSPrimitiveValue.CSS_NUMBER));
			if (valueInt >= 0) {
				return valueInt;
			}
		}
		return defaultValue;
	}

	public void setUnicodeBidi(short unicodeBidi) {
		this.unicodeBidi = unicodeBidi;
	}

	public short getUnicodeBidi() {
		return unicodeBidi;
	}

	public void loadUnicodeBidi() {
		short value = box.getCSSNumericalStringValue(CssProperty.UNICODE_BIDI);
		setUnicodeBidi(value);
	}

	public void setOverflowClipped(boolean overflowClipped) {
		this.overflowClipped = overflowClipped;
	}

	public boolean isOverflowClipped() {
		return overflowClipped;
	}

	/**
	 * Reads from the non-anonymous box, so anonymous blocks follow their element's overflow and
	 * text-overflow.
	 */
	public void loadOverflowClipped() {
		BlockBox mainBox = box.getNonAnonymousBox();

		boolean overflowClipped = mainBox.clipOverflowLogical()
				&& (mainBox
						.getCSSNumericalStringValue(CssProperty.TEXT_OVERFLOW) == 416);
		setOverflowClipped(overflowClipped);
	}

	public void setFirstLine(LineBox firstLine) {
		this.firstLine = firstLine;
	}

	/** Whether the box holds laid-out lines. */
	public boolean hasContent() {
		return firstLine != null;
	}

	public LineBox getFirstLine() {
		return firstLine;
	}

	public void setLastLine(LineBox lastLine) {
		this.lastLine = lastLine;
	}

	public LineBox getLastLine() {
		return lastLine;
	}

	/**
	 * Reset at the first line, then only ever lowered, so textScale is the minimum across the
	 * lines so far. Lines without fragments are ignored.
	 */
	public void updateTextScale(LineBox line) {
		if (line == getFirstLine()) {
			textScale = 1d;
		}
		if (ellipsisEnabled && line.getFirstChild() != null) {
			double scale = 1d;
			if (box.isLeftToRightDirection()) {
				BoxLayoutInfo boxInfo = line.getLastChild();
				// Example: line extent 250 in a 200 wide block gives a scale of 0.8.
				float lineBoxWidth = boxInfo.getXPos()
						+ boxInfo.getInlineWidth();
				float blockWidth = box.getContentBoxWidth();
				if (lineBoxWidth > blockWidth) {
					scale = blockWidth / lineBoxWidth;
				}
			} else {
				// A negative value of -50 in a 200 wide block gives 200 / 250, which is 0.8.
				float lineMarginWidth = line.getFirstChild().getXPos();
				if (lineMarginWidth < 0f) {
					float blockWidth = box.getContentBoxWidth();
					scale = blockWidth / (blockWidth - lineMarginWidth);
				}
			}
			if (scale < textScale) {
				textScale = scale;
			}
		}
	}

	public double getTextScale() {
		return textScale;
	}

	/**
	 * @return true if text is shrunk.
	 */
	public boolean isShrunk() {
		// The tolerance ignores float noise just below 1.
		return textScale < 0.999999d;
	}

	public void loadEllipsisEnabled() {
		ellipsisEnabled = box
				.getCSSNumericalStringValue(CssProperty.TEXT_OVERFLOW) == 581;
	}

	public void setLineLayout(InlineState layoutState) {
		this.lineLayout = layoutState;
	}

	public InlineState getLineLayout() {
		return lineLayout;
	}

	public TextMarkerPainter getTextLayout() {
		if (textLayout == null) {
			textLayout = new TextMarkerPainter(box);
		}
		return textLayout;
	}

	/**
	 * The next getTextLayout() builds a new painter, which repeats marker layout and box
	 * collection.
	 */
	public void resetTextLayout() {
		textLayout = null;
	}

	public void setHasMarker(boolean hasMarker) {
		this.hasMarker = hasMarker;
	}

	/**
	 * The ::marker box among the container's children, or null.
	 */
	public BlockBox getMarker() {
		if (hasMarker) {
			for (BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.isMarker()) {
					return child;
				}
			}
		}
		return null;
	}

	public float getMarkerWidth() {
		BlockBox marker = getMarker();
		return marker != null ? marker.getMarginBoxWidth() : 0;
	}

	public boolean isForcedBreak() {
		return forcedBreak;
	}

	public void setForcedBreak(boolean forcedBreak) {
		this.forcedBreak = forcedBreak;
	}


}
