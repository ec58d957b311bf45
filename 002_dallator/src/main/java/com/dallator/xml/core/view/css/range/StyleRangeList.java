/*
 * Keeps the ordered list of RangeStyler objects attached to one ViewRoot and fans view operations
 * out to them. updateStyle tells each styler its owner and position. That position must stay equal
 * to its place in the list, because removeStyle removes by it. Methods that pick one value scan
 * from the last styler to the first and take the first usable answer, so later stylers win.
 * Methods that apply, collect or paint go from first to last.
 */
package com.dallator.xml.core.view.css.range;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.IterationMode;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.text.AttributedString;
import java.util.ArrayList;

import org.w3c.dom.ranges.Range;

/**
 * An ordered set of range styles belonging to one view root.
 */
public final class StyleRangeList {

	private final ViewRoot owner;

	private final ArrayList<RangeStyler> styles = new ArrayList<RangeStyler>();

	
	public StyleRangeList(ViewRoot anOwner) {
		super();
		owner = anOwner;
	}

	public ViewRoot getOwner() {
		return owner;
	}
	
	
	public void addFirst(RangeStyler aStyle) {
		insertStyle(aStyle, true);
	}
	
	
	public void addLast(RangeStyler aStyle) {
		insertStyle(aStyle, false);
	}


	/**
	 * A styler already owned by this root is left where it is, and one owned by another root is
	 * removed there first. Inserting at the front shifts every other styler, so all are
	 * renumbered; appending only numbers the new one.
	 */
	private void insertStyle(RangeStyler aStyle, boolean beforeAll) {
		ViewRoot root = aStyle.getRoot();
		if (root != owner) {
			if (root != null) {
				root.getStyleRangeManager().removeStyle(aStyle);
			}
			if (beforeAll) {
				styles.add(0, aStyle);
				aStyle.updateStyle(owner, 0);
				for (int i = 1, n = styles.size(); i < n; i++) {
					RangeStyler rs = styles.get(i);
					rs.updateStyle(owner, i);
				}
			} else {
				styles.add(aStyle);
				aStyle.updateStyle(owner, styles.size() - 1);
			}
		}
	}


	/**
	 * Later stylers shift down one place, so each one from the removed position onward is
	 * renumbered. The removed styler gets a null owner and index -1.
	 */
	public void removeStyle(RangeStyler aStyle) {
		final int index = aStyle.getStyleIndex();
		styles.remove(index);
		aStyle.updateStyle(null, -1);
		for (int i = index, n = styles.size(); i < n; i++) {
			RangeStyler rs = styles.get(i);
			rs.updateStyle(owner, i);
		}
	}
	
	
	public int size() {
		return styles.size();
	}
	
	
	public RangeStyler getStyle(int aRank) {
		return styles.get(aRank);
	}
	
	
	public RangeStyler first() {
		if (!styles.isEmpty()) {
			return styles.get(0);
		} else {
			return null;
		}
	}
	
	
	public RangeStyler last() {
		if (!styles.isEmpty()) {
			return styles.get(styles.size() - 1);
		} else {
			return null;
		}
	}
	
	
	public void clearStyles(BoxView aView) {
		for (int i = 0, n = styles.size(); i < n; i++) {
			RangeStyler style = styles.get(i);
			style.applyStyle(aView);
		}
	}

	
	public void resetStyles(BoxView aView) {
		for (int i = 0, n = styles.size(); i < n; i++) {
			RangeStyler style = styles.get(i);
			style.finishStyle(aView);
		}
	}

	
	public void applyToText(AttributedString aText, BoxView aView, Range aRange) {
		for (int i = 0, n = styles.size(); i < n; i++) {
			RangeStyler style = styles.get(i);
			style.applyToString(aText, aView, aRange);
		}
	}
	

	public void applyToBox(IterationMode mode, BoxView aView) {
		for (int i = 0, n = styles.size(); i < n; i++) {
			RangeStyler style = styles.get(i);
			style.collectRanges(mode, aView);
		}
	}
	

	public Color colorOf(BoxView aView) {
		// A null color means no answer, and the search moves on to the styler before it.
		for (int i = styles.size() - 1; i >= 0; i--) {
			RangeStyler style = styles.get(i);
			Color c = style.getHighlightColor(aView);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	
	public Color colorOfSpans(BoxView aView, short[] spans) {
		for (int i = styles.size() - 1; i >= 0; i--) {
			RangeStyler style = styles.get(i);
			Color c = style.getSpanColor(aView, spans);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	
	public float lengthOf(BoxView aView) {
		// Only a positive value counts as an answer; when no styler gives one, 0 is returned.
		for (int i = styles.size() - 1; i >= 0; i--) {
			RangeStyler style = styles.get(i);
			float f = style.getOpacity(aView);
			if (f > 0) {
				return f;
			}
		}
		return 0f;
	}
	
	
	public short styleOf(BoxView aView) {
		// A fill rule of 1 counts as no answer, and 1 is also the result when every styler returns
		// it.
		for (int i = styles.size() - 1; i >= 0; i--) {
			RangeStyler style = styles.get(i);
			short s = style.getFillRule(aView);
			if (s != 1) {
				return s;
			}
		}
		return 1;
	}
	

	public Color backgroundOf(BoxView aView) {
		for (int i = styles.size() - 1; i >= 0; i--) {
			RangeStyler style = styles.get(i);
			Color c = style.getTextColor(aView);
			if (c != null) {
				return c;
			}
		}
		return null;
	}
	

	public void paintBackground(BoxView aView, Graphics2D g2) {
		// Painting runs first to last, so on the Graphics2D a later styler draws over an earlier
		// one.
		for (int i = 0, n = styles.size(); i < n; i++) {
			RangeStyler style = styles.get(i);
			style.drawBorder(g2, aView);
		}
	}


	public void paintForeground(BoxView aView, Graphics2D g2) {
		for (int i = 0, n = styles.size(); i < n; i++) {
			RangeStyler style = styles.get(i);
			style.fillBackground(g2, aView);
		}
	}
	
}
