/*
 * Holds the multi-column settings of one box: count, gap, fill mode, rule width, style and color,
 * column width, and layout bookkeeping such as segments and spans. load reads the gap, fill and
 * rule properties from the view's CSS values. It converts lengths with the view root's pixel
 * resolution and conversion factor. Count, width, segments and spans change only through their
 * setters. isRuled combines the rule fields to decide whether a rule between columns has anything
 * to draw.
 */
package com.dallator.xml.core.view.css.tablelayout;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.floating.MultiColumnFormatter;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Workspace data for column formatting
 */
public class ColumnStyle {

	private int                                        columnCount;

	private CssLength                                  columnGap;

	/**
	 * 445 is also what loadFill falls back to for any column-fill code other than 2, 446 or 447.
	 */
	private short                                      fill                = 445;

	private CssLength                                  ruleWidth;

	private short                                      ruleStyle;

	private Color                                      ruleColor;

	private int                                        columnWidth;

	private ArrayList<MultiColumnFormatter.ColumnSegment> segments            = null;

	/**
	 * span starts at 1 and rowSpan at 0, and segments stays null until setSegments is called.
	 */
	private int                                        span                = 1;

	private int                                        rowSpan             = 0;

	public short getFill() {
		return fill;
	}

	public CssLength getColumnGap() {
		return columnGap;
	}

	public ArrayList<MultiColumnFormatter.ColumnSegment> getSegments() {
		return segments;
	}

	public int getSpan() {
		return span;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public int getColumnCount() {
		return columnCount;
	}


	public void setFill(short fill) {
		this.fill = fill;
	}


	public void setColumnGap(CssLength columnGap) {
		this.columnGap = columnGap;
	}


	public void setSegments(ArrayList<MultiColumnFormatter.ColumnSegment> segments) {
		this.segments = segments;
	}


	public void setSpan(int span) {
		this.span = span;
	}


	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}


	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}


	public void setRuleWidth(CssLength ruleWidth) {
		this.ruleWidth = ruleWidth;
	}


	public void setRuleStyle(short ruleStyle) {
		this.ruleStyle = ruleStyle;
	}


	public void setRuleColor(Color ruleColor) {
		this.ruleColor = ruleColor;
	}


	public void setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
	}


	public int getColumnWidth() {
		return columnWidth;
	}


	public Color getRuleColor() {
		return ruleColor;
	}


	public short getRuleStyle() {
		return ruleStyle;
	}


	public CssLength getRuleWidth() {
		return ruleWidth;
	}


	/**
	 * All of these must hold: a rule width above zero, a color, a positive column width and a
	 * style other than 1. Before any color has loaded this is false.
	 */
	public boolean isRuled() {
		return ruleWidth != null && ruleColor != null && columnWidth > 0
				&& ruleWidth.intValue() > 0 && ruleStyle != 1;
	}

	
	/**
	 * The three loaders are independent, and each overwrites its own fields from the current CSS
	 * values.
	 */
	public void load(BoxView aView) {
		loadColumnGap(aView);
		loadFill(aView);
		loadRule(aView);
	}

	
	private void loadColumnGap(BoxView aView) {
		CSSValueImpl decl = aView.getCSSValue("column-gap");
		if (decl != null) {
			// A gap that is neither a length nor a percentage is measured from the font-size value
			// instead.
			if (!decl.isLengthOrPercentage()) {
				decl = aView.getCSSValue("font-size");
			}
			final ViewRoot root = aView.getViewRoot();
			CssLength len = getColumnGap();
			// An existing CssLength is reset and refilled in place, so an object returned earlier
			// by getColumnGap changes with it.
			if (len == null) {
				setColumnGap(new CssLength(decl, root.getCssPixelResolution(), root.getPixelConversionFactor()));
			} else {
				len.reset();
				len.set(decl, root.getCssPixelResolution(), root.getPixelConversionFactor());
			}
		} else {
			// With no column-gap value at all, the gap becomes null.
			setColumnGap((CssLength) null);
		}
	}

	
	private void loadFill(BoxView view) {
		CSSValueImpl val = view.getCSSValue("column-fill");
		// A missing or non-string value leaves f at 0, which the switch sends to the default 445.
		short f = 0;
		if (val != null && val.isString()) {
			f = CSSPropertyConstantsUtil.getCSSNumericalValue(val.getStringValue());
		}
		switch (f) {
		case 2:
		case 446:
		case 447:
			setFill(f);
			break;
		default:
			setFill((short) 445);
		}
	}
	
	
	private void loadRule(BoxView aView) {
		final ViewRoot root = aView.getViewRoot();
		CSSValueImpl val = aView.getCSSValue("column-rule-color");
		try {
			setRuleColor(root.getColorConverter().convert(val, aView));
		} catch (DallaTorException e) {
			// On a conversion error the error is reported and ruleColor keeps its previous value.
			root.getColorConverter().reportError(aView, e);
		}
		val = aView.getCSSValue("column-rule-style");
		// The style is 1 when the property is missing or not a string.
		short s = 1;
		if (val != null && val.isString()) {
			s = CSSPropertyConstantsUtil.getCSSNumericalValue(val.getStringValue());
		}
		setRuleStyle(s);
		val = aView.getCSSValue("column-rule-width");
		if (val == null || !val.isLengthOrPercentage()) {
			// A missing width, or one that is not a length or percentage, becomes the keyword
			// medium. Unlike the gap, a new CssLength is made on every load.
			val = new CSSValueImpl("medium");
		}
		setRuleWidth(new CssLength(val, root.getCssPixelResolution(), root.getPixelConversionFactor()));
	}
	
}
