/*
 * Holds the marker ranges of one inline text box, grouped by text style, and renders them together
 * with other text decorations. addRange, removeRange and clearRanges change the stored ranges;
 * render then rebuilds the attributes of the box or of each of its line fragments and requests a
 * repaint. Each box is reset, then receives whitespace substitutions, a list bullet overlay and
 * range highlights, and the composite highlighter is applied last.
 */
package com.dallator.xml.core.view.events2;

import com.dallator.util.TextUtils;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.counterstyle.CounterStyle;
import com.dallator.xml.core.view.css.decoration.WhitespaceMarker;
import com.dallator.xml.core.view.decoration.DecoratedTextLayout;
import com.dallator.xml.core.view.decoration.Marker;
import com.dallator.xml.core.view.decoration.Marker.MarkerKind;
import com.dallator.xml.core.view.inline.AbstractLayoutBox;
import com.dallator.xml.core.view.inline.AttributedTextBuilder;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.liststyle.ListItemLayout;
import com.dallator.xml.core.view.liststyle.SymbolMarker;
import com.dallator.xml.core.view.css.textstyle.TextStyle;

import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

/**
 * Part of the {@linkplain InlineTextBox} responsible for the actual
 * rendering of markers.
 */
public final class MarkerRenderer
{
	private final InlineTextBox context;
	/**
	 * Created on the first addRange; insertion order sets the order in which the style groups are
	 * applied.
	 */
	private Map<TextStyle, RangeSet> ranges;
	/**
	 * render sets this to true, and any change to the ranges sets it back to false, so
	 * renderIfDirty renders only when a change came after the last render.
	 */
	private boolean dirty;

	public MarkerRenderer(InlineTextBox context)
	{
		this.context = Objects.requireNonNull(context);
	}

	public void addRange(TextStyle style, int start, int end)
	{
		RangeSet set;
		if (ranges == null)
		{
			ranges = new LinkedHashMap<TextStyle, RangeSet>();
			set = new RangeSet();
			ranges.put(style, set);
		}
		else
		{
			set = ranges.get(style);
			if (set == null)
			{
				set = new RangeSet();
				ranges.put(style, set);
			}
		}

		// An add that leaves the set unchanged, such as an invalid or already covered range, does
		// not trigger a render.
		if (set.add(start, end))
		{
			dirty = false;
		}
	}

	public void removeRange(TextStyle style, int start, int end)
	{
		if (ranges != null)
		{
			RangeSet set = ranges.get(style);
			// Empty or missing sets are skipped; the flag changes only when the set reports a
			// change.
			if (set != null && !set.isEmpty() && set.remove(start, end))
			{
				dirty = false;
			}
		}
	}

	public void clearRanges()
	{
		if (hasRanges())
		{
			ranges.clear();
			dirty = false;
		}
	}

	public Map<TextStyle, RangeSet> getRanges()
	{
		return ranges;
	}

	public boolean hasRanges()
	{
		return ranges != null && !ranges.isEmpty();
	}

	public void renderIfDirty()
	{
		// Renders only when the flag is false.
		if (!dirty)
		{
			render();
		}
	}

	public void render()
	{
		// A split line is rendered fragment by fragment from the first fragment; otherwise the box
		// itself is rendered.
		if (context.isLineSplitted())
		{
			AbstractLayoutBox fragment = context.getFirstFragment();
			while (fragment != null)
			{
				renderBox(fragment);

				fragment = fragment.getNextFragment();
			}
		}
		else
		{
			renderBox(context);
		}

		dirty = true;

		// Repaints once, after every fragment has been rebuilt.
		context.repaint();
	}

	private void renderBox(com.dallator.xml.core.view.inline.LayoutBox box)
	{
		AttributedTextBuilder offsetMapping = box.getOffsetMapping();
		// A box without an offset mapping gets no decoration at all.
		if (offsetMapping != null)
		{
			offsetMapping.clearCopy();

			// Underline and strikethrough are removed for the trailing part of a box that drops
			// its last whitespace.
			if (box.isRemoveLastWs())
			{
				// Underline and strikethrough are set to null from the end of the box's counted text (its span length) to the
				// open end, Integer.MAX_VALUE.
				int boxNumber = context.getLayoutContext().getColumnManager().getSpanLength(box);
				offsetMapping.addAttributeRange(boxNumber, Integer.MAX_VALUE, TextAttribute.UNDERLINE, null);
				offsetMapping.addAttributeRange(boxNumber, Integer.MAX_VALUE, TextAttribute.STRIKETHROUGH, null);
			}

			applyCharacterSubstitutions(box, offsetMapping);
			
			applyListMarker(box, offsetMapping);

			decorateNode(box, offsetMapping);

			context.getLayoutContext().getContextCompositeHighlighter().decorateLayout(offsetMapping, context);
		}
	}

	private void applyCharacterSubstitutions(
			com.dallator.xml.core.view.inline.LayoutBox box, 
			AttributedTextBuilder offsetMapping)
	{
		// Each substitution is an overlay on one character, placed over the range i to i+1.
		if (!context.getLayoutContext().isSubstitutionEnabled())
		{
			return;
		}
		
		final String row = box.getText();
		if (row == null || row.isEmpty())
		{
			return;
		}
		else if (context.isInLayoutOrder() || context.hasMarkerPseudoElement())
		{
			return;
		}
		
		int len = row.length();
		AttributedString copy = null;
		WhitespaceMarker charSub = WhitespaceMarker.DEFAULT;
		// A trailing hyphen added by layout is not part of the text to scan.
		if (box.isAddHyphen())
		{
			--len;
		}
		
		for (int i = 0; i < len; i++)
		{
			char ch = row.charAt(i);
			String subst = charSub.markerFor(ch);
			if (subst != null)
			{
				// The attributed copy is fetched only once the first substitution is found.
				if (copy == null)
				{
					copy = offsetMapping.getAttributedCopy();
				}
				copy.addAttribute(DecoratedTextLayout.overlayDescriptor, Marker.fromText(subst), i, i+1);
			}
		}
	}
	
	private void applyListMarker(com.dallator.xml.core.view.inline.LayoutBox box, AttributedTextBuilder offsetMapping)
	{
		// The bullet overlay needs a list item, an enabled list layout, a root whose marker type
		// is LIST_STYLE_TYPE, a known symbol, and a box at the left edge whose text starts with
		// the style's first symbol.
		if (!context.isMarkerItem())
		{
			return;
		}
		if (!context.getLayoutContext().getContextListItemLayout().isEnabled())
		{
			return;
		}
		
		LayoutBox root = context.getMarkerRootForItem();
		if (root == null)
		{
			return;
		}
		else if (root.getListItemMarkerType() != ListItemLayout.MarkerKind.LIST_STYLE_TYPE)
		{
			return;
		}
		
		CounterStyle style = context.getLayoutContext().getContextListItemLayout().counterStyleOf(root.getMarkerItemOfRoot());
		boolean isLeftToRight = context.isDirectionLtr();
		SymbolMarker symbolMarker = SymbolMarker.fromSymbol(style, isLeftToRight);
		if (symbolMarker == null)
		{
			return;
		}
		
		String text = box.getText();
		if (TextUtils.isEmpty(text) || !text.startsWith(style.getSymbolText(0, isLeftToRight)) || !box.isLeftEdge())
		{
			return;
		}
		Marker.MarkerKind markerKind = toMarkerKind(symbolMarker);
		// Only CIRCLE is drawn open; DISC uses the same circle kind but filled.
		boolean isClosed = symbolMarker != SymbolMarker.CIRCLE;
		AttributedString copy = offsetMapping.getAttributedCopy();
		// The overlay covers the first character only.
		copy.addAttribute(DecoratedTextLayout.overlayDescriptor, Marker.forKind(markerKind, isClosed), 0, 1);
	}

	private MarkerKind toMarkerKind(SymbolMarker symbolMarker)
	{
		switch (symbolMarker)
		{
			case DISC:
				return MarkerKind.CIRCLE;
			case CIRCLE:
				return MarkerKind.CIRCLE;
			case SQUARE:
				return MarkerKind.SQUARE;
			case ARROW_DOWN:
				return MarkerKind.ARROW_DOWN;
			case ARROW_LEFT:
				return MarkerKind.ARROW_LEFT;
			case ARROW_RIGHT:
				return MarkerKind.ARROW_RIGHT;
			default:
				// Symbols without their own kind fall back to a circle.
				return MarkerKind.CIRCLE;
		}
	}

	private void decorateNode(com.dallator.xml.core.view.inline.LayoutBox box, AttributedTextBuilder offsetMapping)
	{
		if (hasRanges())
		{
			// Box offsets are shifted by the start of the text part the box shows to match range-set
			// coordinates. Start 20, part start 4 and text length 6 give 16 to 22.
			int startOffset = box.getStartOffset() - context.getPseudoContent().getStartOffset();
			String text = box.getText();
			int endOffset = startOffset + text.length();
			Iterator<Entry<TextStyle, RangeSet>> iter = getRanges().entrySet().iterator();
			while (iter.hasNext())
			{
				Entry<TextStyle, RangeSet> entry = iter.next();
				RangeSet rangeList = entry.getValue();
				applyRangeHighlights(offsetMapping, rangeList, startOffset, endOffset, entry.getKey());
			}
		}
	}

	private void applyRangeHighlights(AttributedTextBuilder offsetMapping,
			RangeSet ranges, int startOffset, int endOffset, TextStyle group)
	{		
		if (ranges == null || ranges.isEmpty())
		{
			return;
		}

		// For ranges {[2,5],[8,12]} and a box at 4..10, floorIndex gives 0 because [2,5] reaches
		// 4, and ceilIndex gives 1. This applies [8,12] as 4..8 and then [2,5] as -2..1.
		int start = ranges.floorIndex(startOffset);
		int end = ranges.ceilIndex(endOffset);
		
		// Stops when the box lies beyond the last range or the set has no ranges.
		if (start >= ranges.getSize() || end < 0)
		{
			return;
		}
		
		// Works from the last overlapping range down to the first; offsets become relative to the
		// box start and may fall outside its text.
		for (int i = end; i >= start; i--)
		{
			int rangeStart = ranges.getStart(i) - startOffset;
			int rangeEnd = ranges.getEnd(i) - startOffset; 
			offsetMapping.applyToRange(group, rangeStart, rangeEnd);
		}
	}
}
