/*
 * Holds per-box rendering values: font, font attribute map, small-caps font, baseline, list item
 * marker, and a content rectangle with its offset. isUnderline and isStrikethrough read the
 * attribute map given to setFontAttributes.
 */
package com.dallator.xml.core.view.css.boxData;

import com.dallator.xml.core.view.css.ListItemMarker;

import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.util.Map;

public class BoxData {

//---------------------------------------------------------------------
//Members
	ListItemMarker listItemMarker;
	Font font;
	Map fontAttributes;

	// this is the font used for the font-variant::small-caps property.
	private Font smallCapsFont;
	private int baseline;

	/**
	 * Final and handed out by getContentOffset, so callers change this Point in place and every
	 * later reader sees the change.
	 */
	final Point contentOffset = new Point();

	/**
	 * Like contentOffset, this Rectangle is final and returned directly, so callers update it
	 * instead of replacing it.
	 */
	final Rectangle content = new Rectangle();

//---------------------------------------------------------------------
//Implementation
	/**
	 * Gets the value to render a baseline.
	 */
	public int getBaseline() {
		return baseline;
	}

	/**
	 * Gets the logical content rectangle.
	 */
	public Rectangle getContent() {
		return content;
	}

	public Point getContentOffset() {
		return contentOffset;
	}

	public Font getFont() {
		return font;
	}

	public Map getFontAttributes() {
		return fontAttributes;
	}

	public ListItemMarker getListItemMarker() {
		return listItemMarker;
	}

	public Font getSmallCapsFont() {
		return smallCapsFont;
	}

	public void setBaseline(int baseline) {
		this.baseline = baseline;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setFontAttributes(Map fontAttributes) {
		this.fontAttributes = fontAttributes;
	}

	public void setListItemMarker(ListItemMarker listItemMarker) {
		this.listItemMarker = listItemMarker;
	}

	public void setSmallCapsFont(Font smallCapsFont) {
		this.smallCapsFont = smallCapsFont;
	}

	public boolean isUnderline () {
		// Returns false when no map is set or the key is absent. It returns true only when the
		// value equals UNDERLINE_ON, so any other underline value counts as false.
		if ( fontAttributes != null ) {
			Object value = fontAttributes.get (TextAttribute.UNDERLINE);
			return value != null && value.equals (TextAttribute.UNDERLINE_ON);
		}
		return false;
	}

	public boolean isStrikethrough () {
		// Uses the same rule with the STRIKETHROUGH key and STRIKETHROUGH_ON.
		if ( fontAttributes != null ) {
			Object value = fontAttributes.get (TextAttribute.STRIKETHROUGH);
			return value != null && value.equals (TextAttribute.STRIKETHROUGH_ON);
		}
		return false;
	}

}
