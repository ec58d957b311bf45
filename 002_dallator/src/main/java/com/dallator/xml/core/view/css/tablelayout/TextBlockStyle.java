/*
 * Holds the text-block layout settings of one box: alignment, indent, line height, orphans and
 * widows, bidi mode, drop cap, first-line and marker styles, and a lazily built
 * GeneratedTextPainter. Each apply method reads one computed value from the BoxView it is given
 * and stores it through the matching setter. A value therefore stays as last applied until another
 * apply or set call. The box passed to the constructor is used only to build the painter.
 */
package com.dallator.xml.core.view.css.tablelayout;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.LineBox;

import org.w3c.dom.css.CSSPrimitiveValue;

public final class TextBlockStyle
{

	/**
	 * Fallbacks for orphans and widows, read once from the properties' default initial values when
	 * the class loads.
	 */
	private static final int defaultOrphans = ComputedCSSStyleDeclarationStatics.getDefaultInitialIntValue("orphans", CSSPrimitiveValue.CSS_NUMBER);

	private static final int defaultWidows = ComputedCSSStyleDeclarationStatics.getDefaultInitialIntValue("widows", CSSPrimitiveValue.CSS_NUMBER);

	private boolean enabled = false;

	private short textAlign = 1;

	private short textAlignLast = 1;

	private CssLength textIndent;

	private int lineHeight;

	private int orphans;

	private int widows;

	private short unicodeBidi;

	private LineBox dropCap;

	private LineBox firstLineStyle;

	private BoxLinks markerStyle;

	private GeneratedTextPainter layoutCache;

    private BoxView box;

	public TextBlockStyle(BoxView box)
	{
        this.box = box;
	}

	public void setTextAlign(short textAlign)
	{
        this.textAlign = textAlign;
	}

	public short getTextAlign()
	{
		return textAlign;
	}

	public void applyTextAlign(BoxView o)
	{
		setTextAlign(o.getCSSNumericalStringValue("text-align"));
	}

	public void setTextAlignLast(short textAlignLast)
	{
		this.textAlignLast = textAlignLast;
	}

	public short getTextAlignLast()
	{
		return textAlignLast;
	}

	public void applyTextAlignLast(BoxView o)
	{
		setTextAlignLast(o.getCSSNumericalStringValue("-ro-text-align-last"));
	}

	public void setTextIndent(CssLength textIndent)
	{
		this.textIndent = textIndent;
	}

	public CssLength getTextIndent()
	{
		return textIndent;
	}

	public void applyTextIndent(BoxView o)
	{
		setTextIndent(computeTextIndent(o));
	}

	private CssLength computeTextIndent(BoxView o)
	{

		CssLength indent = new CssLength(o.getComputedStyle(), "text-indent", o.getViewRoot().getCssPixelResolution(), o.getViewRoot().getPixelConversionFactor());
		// A zero indent is stored as null, so getTextIndent gives null rather than a zero length.
		return (indent.getValue() != 0.0F) ? indent : null;
	}

	public void setLineHeight(int lineHeight)
	{
		this.lineHeight = lineHeight;
	}

	public int getLineHeight()
	{
		return lineHeight;
	}

	public void applyLineHeight(BoxView o)
	{
		setLineHeight(computeLineHeight(o));
	}

	public int computeLineHeight(BoxView o)
	{

		int lineHeight;
		// Block-like boxes (block, table cell, table caption, or display code 213) honour
		// line-height; all others take the normal line height.
		if (o.isBlock() || o.isTableCell() || o.isTableCaption() || o.getDisplayValue() == 213)
		{
			CSSValueImpl lineHeightValue = o.getCSSValue("line-height");
			short primitive = lineHeightValue.getPrimitiveType();
			// Only a positive number or positive absolute length is used. Otherwise list items get
			// the normal line height and other boxes get 0.
			if ((primitive == CSSPrimitiveValue.CSS_NUMBER || lineHeightValue.isAbsoluteLength()) && lineHeightValue.getFloatValue(primitive) > 0)
			{
				CssLength lineHeight1 = new CssLength(lineHeightValue, o.getViewRoot().getCssPixelResolution(), o.getViewRoot().getPixelConversionFactor());

				if (primitive == CSSPrimitiveValue.CSS_NUMBER)
				{
					// A number multiplies the font size: 1.5 with font size 12 gives 18.
					lineHeight = Math.round(lineHeight1.getValue() * o.getFontData().getFontSize());
				} else
				{
					// An absolute length is taken as a whole value and scaled by the root's font
					// size multiplier: 20 with multiplier 1.25 gives 25.
					lineHeight = Math.round(lineHeight1.getIntValue() * o.getViewRoot().getFontSizeMultiplier());
				}
			} else if (o.getLocalListItem() != null)
			{
				lineHeight = Math.round(o.getFontData().getFontSize() * o.getViewRoot().getLineHeightNormalValue());
			} else
			{
				lineHeight = 0;
			}

		} else
		{
			// all other boxes use the normal line height of their font
			lineHeight = Math.round(o.getFontData().getFontSize() * o.getViewRoot().getLineHeightNormalValue());
		}
		return lineHeight;
	}

	public void setOrphans(int orphans)
	{
		this.orphans = orphans;
	}

	public int getOrphans()
	{
		return orphans;
	}

	public void setWidows(int widows)
	{
		this.widows = widows;
	}

	public int getWidows()
	{
		return widows;
	}

	public void applyOrphansAndWidows(BoxView o)
	{
		// Outside paged media nothing is set, so orphans and widows keep their earlier values,
		// which are 0 on a new instance.
		if (o.getViewRoot().isPagedMedia())
		{
			setOrphans(readIntProperty("orphans", defaultOrphans, o));
			setWidows(readIntProperty("widows", defaultWidows, o));
		}
	}

	private int readIntProperty(String propertyName, int defaultValue, BoxView o)
	{
		CSSValueImpl v = o.getCSSValue(propertyName);
		// Only a primitive number counts. It is rounded, and a negative result falls back to the
		// default: 2.6 gives 3, and -1 gives the default.
		if (v.getCssValueType() == CSSPrimitiveValue.CSS_PRIMITIVE_VALUE)
		{
			if (v.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER)
			{
				int f = Math.round(v.getFloatValue(CSSPrimitiveValue.CSS_NUMBER));
				return (f >= 0) ? f : defaultValue;
			}
		}
		return defaultValue;
	}

	public void setUnicodeBidi(short unicodeBidi)
	{
		this.unicodeBidi = unicodeBidi;
	}

	public short getUnicodeBidi()
	{
		return unicodeBidi;
	}

	public void applyUnicodeBidi(BoxView o)
	{
		setUnicodeBidi(o.getCSSNumericalStringValue("unicode-bidi"));
	}

	public void setDropCap(LineBox dropCap)
	{
		this.dropCap = dropCap;
	}

	public LineBox getDropCap()
	{
		return dropCap;
	}

	public void setFirstLineStyle(LineBox firstLineStyle)
	{
		this.firstLineStyle = firstLineStyle;
	}

	public LineBox getFirstLineStyle()
	{
		return firstLineStyle;
	}

	public void setMarkerStyle(BoxLinks markeStyle)
	{
		this.markerStyle = markeStyle;
	}

	public BoxLinks getMarkerStyle()
	{
		return markerStyle;
	}

	public GeneratedTextPainter getLayoutCache()
	{
		// Built on first use for the constructor's box and reused until resetLayoutCache clears
		// it.
		if (layoutCache == null)
		{
			layoutCache = new GeneratedTextPainter(box);
		}
		return layoutCache;
	}

	public void resetLayoutCache()
	{
		layoutCache = null;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean b)
	{
		enabled = b;
	}

}
