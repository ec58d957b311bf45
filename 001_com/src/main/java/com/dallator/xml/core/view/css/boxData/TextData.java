package com.dallator.xml.core.view.css.boxData;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.OffsetCache;

import java.awt.Color;
import java.util.HashMap;

/**
 * Text formatting state; most values start unset, with -1 marking widths not yet measured.
 */
public class TextData {

	private Color textColor = null;

	/**
	 * The current text-transform value.
	 */
	private short textTransform;

	/**
	 * The current hyphenate-before value.
	 */
	private int hyphenateBefore;

	/**
	 * The current hyphenate-after value.
	 */
	private int hyphenateAfter;

	/**
	 * The current hyphenate-character value.
	 */
	private String hyphenateCharacter;

	/**
	 * The current hyphenate-resource value.
	 */
	private CSSValueImpl hyphenateResource;

	/**
	 * Whether hyphenation is permitted.
	 */
	private boolean hyphenationPermitted = true;

	/**
	 * Whether soft hyphenation is permitted.
	 */
	private boolean softHyphenationPermitted = true;

	/**
	 * Whether a break may occur inside the first word of a line.
	 */
	private boolean permitBreakInsideFirstWordInLine = true;

	/**
	 * If set, this text content is used during formatting.
	 */
	private String formatterTextContent = null;

	/**
	 * The formatter text content after cleanup.
	 */
	private String formatterCleanedTextContent = "";

	/**
	 * The current beginning offset of a Text for the formatter.
	 */
	private int formatterTextStartOffset = 0;

	/**
	 * The current end offset of a Text for the formatter.
	 */
	private int formatterTextEndOffset = Integer.MAX_VALUE;

	/**
	 * The start offset of this view's text.
	 */
	private int viewTextStartOffset = 0;

	/**
	 * Minimum width of the text when not wrapping; -1 until set.
	 */
	private int minWrappedWidth = -1;

	/**
	 * -1 means not yet computed; 0 is a valid measured width.
	 */
	private int minWidth = -1;

	/**
	 * -1 until measured, like minWidth.
	 */
	private int maxWidth = -1;

	/**
	 * Null until a map is set.
	 */
	private HashMap markerMap = null;

	/**
	 * The text translation offset cache.
	 */
	private OffsetCache offsetCache;

	public String getFormatterCleanedTextContent() {
		// Starts as an empty string rather than null, unlike formatterTextContent.
		return formatterCleanedTextContent;
	}

	public String getFormatterTextContent() {
		// Null whenever an offset setter has run since the content was last set.
		return formatterTextContent;
	}

	public int getFormatterTextEndOffset() {
		return formatterTextEndOffset;
	}

	public int getFormatterTextStartOffset() {
		return formatterTextStartOffset;
	}

	public int getHyphenateAfter() {
		return hyphenateAfter;
	}

	public int getHyphenateBefore() {
		return hyphenateBefore;
	}

	public String getHyphenateCharacter() {
		return hyphenateCharacter;
	}

	public CSSValueImpl getHyphenateResource() {
		return hyphenateResource;
	}

	public HashMap getMarkerMap() {
		return markerMap;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public int getMinWidth() {
		return minWidth;
	}

	public int getMinWrappedWidth() {
		return minWrappedWidth;
	}

	public OffsetCache getOffsetCache() {
		return offsetCache;
	}

	public boolean isPermitBreakInsideFirstWordInLine() {
		return permitBreakInsideFirstWordInLine;
	}

	public boolean isHyphenationPermitted() {
		return hyphenationPermitted;
	}

	public boolean isSoftHyphenationPermitted() {
		return softHyphenationPermitted;
	}

	public Color getTextColor() {
		return textColor;
	}

	public short getTextTransform() {
		return textTransform;
	}

	public int getViewTextStartOffset() {
		return viewTextStartOffset;
	}

	public void setFormatterCleanedTextContent(String formatterCleanedTextContent) {
		this.formatterCleanedTextContent = formatterCleanedTextContent;
	}

	public void setFormatterTextContent(String formatterTextContent) {
		this.formatterTextContent = formatterTextContent;
	}

	public void setFormatterTextEndOffset(int formatterTextEndOffset) {
		// Any change to the end offset drops the stored formatter text, so it must be set again
		// after both offsets.
		this.formatterTextEndOffset = formatterTextEndOffset;
		// the offsets changed, so the derived text is reset
		setFormatterTextContent(null);
	}

	public void setFormatterTextStartOffset(int formatterTextStartOffset) {
		// The start offset clears the stored formatter text as well; set the offsets before the
		// content.
		this.formatterTextStartOffset = formatterTextStartOffset;
		// the offsets changed, so the derived text is reset
		setFormatterTextContent(null);
	}

	public void setHyphenateAfter(int hyphenateAfter) {
		this.hyphenateAfter = hyphenateAfter;
	}

	public void setHyphenateBefore(int hyphenateBefore) {
		this.hyphenateBefore = hyphenateBefore;
	}

	public void setHyphenateCharacter(String hyphenateCharacter) {
		this.hyphenateCharacter = hyphenateCharacter;
	}

	public void setHyphenateResource(CSSValueImpl hyphenateResource) {
		this.hyphenateResource = hyphenateResource;
	}

	public void setMarkerMap(HashMap markerMap) {
		this.markerMap = markerMap;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
	}

	public void setMinWrappedWidth(int minWrappedWidth) {
		this.minWrappedWidth = minWrappedWidth;
	}

	public void setOffsetCache(OffsetCache offsetCache) {
		this.offsetCache = offsetCache;
	}

	public void setPermitBreakInsideFirstWordInLine(
			boolean permitBreakInsideFirstWordInLine) {
		this.permitBreakInsideFirstWordInLine = permitBreakInsideFirstWordInLine;
	}

	public void setHyphenationPermitted(boolean hyphenationPermitted) {
		this.hyphenationPermitted = hyphenationPermitted;
	}

	public void setSoftHyphenationPermitted(boolean softHyphenationPermitted) {
		this.softHyphenationPermitted = softHyphenationPermitted;
	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}

	public void setTextTransform(short textTransform) {
		this.textTransform = textTransform;
	}

	public void setViewTextStartOffset(int viewTextStartOffset) {
		this.viewTextStartOffset = viewTextStartOffset;
	}

}
