/*
 * Computes min, preferred and max widths for CSS boxes, writing them into a three-slot int array
 * (0 = min, 1 = preferred, 2 = max). computeMinMaxWidth checks the box's content kind in a fixed
 * order and hands off to one helper per kind. Block and inline helpers recurse into children
 * through computeMinMaxWidthInternal and reuse the same array, so each child's result is read
 * straight away before the next child overwrites it. The text helpers keep their results in the
 * box's TextStyle, using a negative value to mean not yet computed, so later calls return the
 * stored width.
 */
package com.dallator.xml.core.view.css.floating;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.hyphenation.Hyphenator;
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.replaced.ReplacedElementFactoryChain;
import com.dallator.xml.core.view.css.tablelayout.TableLayout;
import com.dallator.xml.core.view.css.tablelayout.TextStyle;
import com.dallator.xml.core.view.css.tablelayout2.ColumnGrid;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ColumnInsertOperation {
	/**
	 * Asks only for the preferred width (flag 2). The other two slots of the scratch array are
	 * never read.
	 */
	public static int computePreferredWidth(BoxView box, final int cbw) {
		int[] widths = new int[3];
		computeMinMaxWidth(box, widths, cbw, 2);
		return widths[1];
	}
	
	
	/**
	 * Fills widths with the min- [0], preferred [1] and max-width [2] of the box.
	 * The flags select which of them are wanted: 1 = min, 2 = preferred, 4 = max.
	 */
	public static void computeMinMaxWidth(BoxView box, /*IN/OUT*/ int[] widths, final int cbw, final int flags) {
		// The first test that matches wins. A box whose content is both empty and inline is
		// treated as empty.
		if(box.isContentEmpty()) {
			clearWidths(widths, cbw, flags);
		}
		else if(box.isContentInlineDelegate()) {
			computeInlineWidths(widths, box, cbw, 0, flags);
		}
		else if(box.isContentInline()) {
			// Plain inline content also goes through the list item path. Without a local marker
			// the indent stays 0, so the result is the same as computeInlineWidths.
			computeListItemWidth(box, widths, cbw, flags);
		}
		else if(box.isContentReplacedElementContent()) {
			computeReplacedWidth(box, widths, cbw, flags);
		}
		else if(box.isContentTableRowGroups()) {
			computeTableWidths(box, widths, cbw, flags);
		}
		else if(box.isContentTableCells()) {
			// A row of table cells is measured through the table it belongs to, so the row reports
			// the whole table's widths.
			computeTableWidths(((TableRowBoxView)box).getTable(), widths, cbw, flags);
		}
		else if(box.isContentText()) {
			computeTextWidths(box, widths, cbw, flags);
		}
		else {
			computeBlockChildWidths(box, widths, cbw, flags);
		}
	}
	
	
	private static void computeBlockChildWidths(final BoxView box, final int[]widths, final int cbw, final int flags) {
		final boolean wantMin = (flags & 1) > 0;
		final boolean wantPref = (flags & 2) > 0;
		final boolean wantMax = (flags & 4) > 0;
		
		// The totals are kept in locals because every child call overwrites widths. They are
		// written back to the array only after all children are done.
		int min = 0, pref = 0, max = 0;
		int floats = 0;
		
		boolean isWidthPropergatingToSplittedBoxes = box.isWidthPropagatingToSplittedBoxes();
		// When the width spreads across split boxes, the walk starts at the first twin and then
		// visits each twin's children in turn. Children that continue a previous twin are skipped,
		// so a split child is counted once.
		Box ancestor = isWidthPropergatingToSplittedBoxes ? box.getFirstTwin() : box;
		BoxView child = (BoxView)ancestor.getFirstChild();
	loop:
	while(true) {
		for(; child != null; child = (BoxView)child.getNextSibling()) {
			// Absolutely positioned children do not affect the container's widths.
			if(!child.isAbsolutePositioned() && !(child.hasPreviousTwin() && isWidthPropergatingToSplittedBoxes)) {
				child.computeMinMaxWidthInternal(widths, cbw, flags);
				
				if(wantMin) {
					min = Math.max(min, widths[0]);
				}
				if(wantPref) {
					pref = Math.max(pref, widths[1]);
				}
				if(wantMax) {
					// Example: float 50, float 60, then an uncleared block 80 gives floats = 110
					// and max = 80, so the result is 110. If a cleared block of 40 comes after a
					// single float of 50, max becomes 50 and floats resets to 0, so the result is
					// 50.
					if(child.isBlockBoxView() && ((BlockBox)child).hasClear()) {
						// A cleared block ends the current run of floats.
						max = Math.max(max, floats);
						floats = 0;
					}
					
					if(child.isFloatedBoxView()) {
						// Consecutive floats add up with their maximum widths.
						floats += widths[2];
					}
					else {
						max = Math.max(max, widths[2]);
					}
				}
			}
		}
		// Without twin propagation the outer loop runs once. With it, the loop stops at the first
		// twin that is missing or has no children.
		if(isWidthPropergatingToSplittedBoxes) {
			ancestor = ancestor.getNextTwin();
			if(ancestor != null) {
				child = (BoxView)ancestor.getFirstChild();
			}
			else {
				child = null;
			}
			if(child != null) {
				continue loop;
			}
		}
		break;
	}
	
	widths[0] = min;
	widths[1] = pref;
	// Floats still being counted after the last child are compared here.
	widths[2] = Math.max(max, floats);
	}
	
	
	/**
	 * Sets all three slots to zero whatever the flags are.
	 */
	private static void clearWidths(final int[] widths, final int cbw, final int flags) {
		widths[0] = 0;
		widths[1] = 0;
		widths[2] = 0;
	}
	
	
	private static void computeReplacedWidth(BoxView box, final int[] widths, final int cbw, final int flags) {
		CssLength widthLength = box.getWidthComputedValue();
		// The computed width is resolved against the containing block width. It is replaced below
		// only when it is auto.
		int width = widthLength.resolve((float)cbw);
		if(widthLength.isAuto()) {
			CssLength heightLength = box.getHeightComputedValue();
			ReplacedElementFactoryChain elementFactory = box.getViewRoot().getReplacedElementToolkit();
			// An absolute height gives a width from the element's aspect through the toolkit. If
			// the height is auto, the intrinsic width is used instead.
			if(heightLength.isAbsolute()) {
				width = elementFactory.widthFromHeight(box.getReplacedElement(),
					heightLength.pixels);
			}
			if(heightLength.isAuto()) {
				width = elementFactory.getIntrinsicWidthPixels(box);
			}
		}
		// A replaced element cannot wrap, so min, preferred and max are all the same width.
		widths[0] = width;
		widths[1] = width;
		widths[2] = width;
	}
	
	
	/**
	 * Computes the width candidates for a list item box into widths.
	 * If the marker is 'outside' the padding edge indentation has to be added.
	 * @param box The formattable box with the width.
	 */
	private static void computeListItemWidth(BoxView box, final int[] widths, final int cbw, final int flags) {
		int indent = 0;
		ListItemMarker marker = box.getLocalListItem();
		if(marker != null) {
			if(marker.isOutside()) {
				// The marker is measured again only once the box has reached layout state 1 or
				// higher. Otherwise its last measured width is used.
				if(box.getLayoutState() >= 1) {
					marker.measure();
				}
				indent = marker.getFullWidth();
			}
		}
		computeInlineWidths(widths, box, cbw, indent, flags);
	}
	
	
	/**
	 * Computes the inline width candidates for the box into widths.
	 */
	private static void computeInlineWidths(final int[] widths, final BoxView box, final int cbw, final int indent, final int flags) {
		final boolean wantMin = (flags & 1) > 0;
		final boolean wantPref = (flags & 2) > 0;
		final boolean wantMax = (flags & 4) > 0;
		
		assert indent >= 0;
		
		// The indent is the starting value of all three, so the min and preferred results are
		// never less than the indent. Example: indent 10 and child max widths 30 and 40 give a max
		// of 80. If both child mins are 5, the min is 10.
		int min = indent, pref = indent, max = indent;
		
		BoxView ancestor = box;
		BoxView child = (BoxView)ancestor.getFirstChild();
	loop:
	while(true) {
		for(; child != null; child = (BoxView)child.getNextSibling()) {
			// Children that continue a previous twin are skipped here whether or not the width
			// propagates.
			if(!child.isAbsolutePositioned() && !child.hasPreviousTwin()) {
				child.computeMinMaxWidthInternal(widths, cbw, flags);
				
				if(wantMin) {
					min = Math.max(min, widths[0]);
				}
				if(wantPref) {
					pref = Math.max(pref, widths[1]);
				}
				if(wantMax) {
					// Inline children sit side by side on one unbroken line, so their max widths
					// add up. Min and preferred take the widest child instead.
					max += widths[2];
				}
			}
		}
		// The propagation check is made on the current twin, not only on the original box. So the
		// walk goes on through the twins only while each of them propagates.
		if(ancestor.isWidthPropagatingToSplittedBoxes()) {
			ancestor = (BoxView)ancestor.getNextTwin();
			if(ancestor != null) {
				child = (BoxView)ancestor.getFirstChild();
			}
			else {
				child = null;
			}
			if(child != null) {
				continue loop;
			}
		}
		break;
	}
	
	widths[0] = min;
	widths[1] = pref;
	widths[2] = max;
	}
	
	
	/**
	 * Computes the inline width candidates for the given inline text box into widths.
	 * @param flags Determines what kind of calculation must be performed.
	 */
	private static void computeTextWidths(BoxView box, int[] widths, final int cbw, final int flags) {
		boolean wantMin = (flags & 1) > 0;
		// Text that cannot be broken has its min equal to its wrapped (preferred) width. For
		// breakable text the min is replaced just below by computeMaxWordWidth.
		if(((flags & 2) > 0) || (wantMin && !(box.getTextData().isBreakable()))) {
			int prefWidth = computeWrappedTextWidth((InlineBoxView)box, cbw);
			widths[1] = prefWidth;
			widths[0] = prefWidth;
		}
		if(wantMin && box.getTextData().isBreakable()) {
			widths[0] = computeMaxWordWidth(box);
		}
		if((flags & 4) > 0) {
			widths[2] = computeTextWidth((InlineBoxView)box);
		}
	}
	
	
	/**
	 * Computes and returns the width of the widest single character of the given inline text box.
	 * The result is cached in the text data.
	 * @return The maximal character width.
	 */
	private final static int computeMaxWordWidth(BoxView box) {
		TextStyle data = box.getTextData();
		FontResolver fontData = box.getFontData();
		
		// A negative ascent means not yet computed. It is set to 0 before the loop so that
		// Math.max starts from zero, and the final value stays stored for later calls.
		if(data.getAscent() < 0) {
			TextContent.updateText(box);
			
			data.setAscent(0);
			assert ((InlineBoxView)box).isSpacer();
			
			int length = data.getKey().length();
			// Measures each character of the content on its own and keeps the widest.
			for(int i=length-1; i >= 0; i--) {
				String character = data.getKey().substring(i, i+1);
				data.setAscent(Math.max(data.getAscent(), 
				fontData.getTextWidth(character)));
			}
		}
		return data.getAscent();
	}
	
	
	/**
	 * Computes and returns the preferred width of the given inline text box.
	 * The result is cached in the text data.
	 * @return The preferred width.
	 */
	private static int computeWrappedTextWidth(final InlineBoxView inlineBox, final int cbw) {
		TextStyle data = inlineBox.getTextData();
		FontResolver fontData = inlineBox.getFontData();
		InlineTextFormatter formatter = (InlineTextFormatter)inlineBox.getFormatter();
		
		// A negative baseline means the preferred width has not been computed yet. The result is
		// stored in the baseline so later calls skip the measuring.
		if(data.getBaseline() < 0) {
			data.setBaseline(0);
			TextContent.updateText(inlineBox);
			
			int prefWidth = 0;
			switch(inlineBox.getDisplayKind()) {
				// For display kind 369 the content is split at newline, carriage-return and
				// form-feed characters. The widest piece, measured by the formatter, becomes the
				// preferred width.
				case 369: {
					// Widest of the lines between the line breaks
					StringTokenizer tokenizer = new StringTokenizer(data.getKey(), "\n\r\f", false);
					boolean breakAllowed = formatter.isLineBreakAllowed();
					while(tokenizer.hasMoreElements()) {
						int lineWidth = formatter.measureWidth((String)tokenizer.nextToken(), breakAllowed);
						if(lineWidth > prefWidth) {
							prefWidth = lineWidth;
						}
					}
					break;
				}
				// For display kind 370 the whole content is measured as one piece.
				case 370: {
					prefWidth = formatter.measureWidth(data.getKey(), formatter.isLineBreakAllowed());
					break;
				}
				default: {
					// Widest of the segments between line break opportunities
					BreakIterator lineBreakIterator = inlineBox.getViewRoot().getLineBreakIterator();
					String content = data.getKey();
					lineBreakIterator.setText(content);
					
					int start = lineBreakIterator.first();
					int end = lineBreakIterator.next();
					
					Hyphenator hyphenator = inlineBox.getViewRoot().getHyphenator();

					// Each segment between line break points is trimmed and then measured. If the
					// hyphenator can hyphenate it, the hyphenated width is used. Otherwise, or
					// when that measurement returns -1, the plain font width is used.
					while (end != BreakIterator.DONE) {
						int wordWidth = -1;
						String cword = content.substring(start, end).trim();
						if (hyphenator.canHyphenate(inlineBox, cword)) wordWidth = hyphenator.measureHyphenatedWidth(cword, inlineBox);
						if (wordWidth == -1) wordWidth = fontData.getTextWidth(cword);
						
						if (wordWidth > prefWidth) {
							prefWidth = wordWidth;
						}
						start = end;
						end = lineBreakIterator.next();
					}
				}
			}
			
			data.setBaseline(prefWidth);
		}
		return data.getBaseline();
	}
	
	
	/**
	 * Computes and returns the width of the given inline text box, including the text indent
	 * of the first line. The result is cached in the text data.
	 * @return The computed width.
	 */
	private final static int computeTextWidth(InlineBoxView inlineBox) {
		TextStyle data = inlineBox.getTextData();
		InlineTextFormatter formatter = (InlineTextFormatter)inlineBox.getFormatter();
		
		// A negative glyph count means not computed. In that case w is replaced below. Otherwise
		// the stored value is written back unchanged and returned.
		int w = data.getGlyphCount();
		int delta = data.getGlyphCount();
		if(delta < 0) {
			int maxWidth = 0;
			
			TextContent.updateText(inlineBox);
			boolean breakAllowed = formatter.isLineBreakAllowed();
			
			BoxView inlineFormattingContext = inlineBox.getInlineFormattingContext();
			CssLength indentLength = inlineFormattingContext.getInlineData().getTextIndent();
			int indentValue = 0;
			// Text indent counts only for the first descendant of a formatting context that does
			// not continue a previous twin, which is the very first line.
			if((indentLength != null) && (inlineFormattingContext.getFirstDescendant() == inlineBox) &&
					!inlineFormattingContext.hasPreviousTwin()) {
				indentValue = indentLength.pixels;
			}
			
			if(inlineBox.isTextBreakable()) {
				StringTokenizer tokenizer = new StringTokenizer(data.getKey(), "\n\r\f", false);
				int cw;
				boolean first = true;
				// The indent is added to the first line only. Example: lines measuring 100 and 90
				// with an indent of 20 give max(120, 90) = 120.
				while(tokenizer.hasMoreTokens()) {
					cw = formatter.measureWidth(TextContent.stripTrailingBreak(tokenizer.nextToken(), inlineBox.getViewRoot().isVisualiseSoftHyphen(), false), breakAllowed);
					if(first) {
						cw += indentValue;
					}
					first = false;
					maxWidth = Math.max(maxWidth, cw);
				}
				w = maxWidth;
			}
			else {
				w = formatter.measureWidth(data.getText(), breakAllowed) + indentValue;
			}
		}
		
		data.setGlyphCount(w);
		return w;
	}
	
	
	/**
	 * Computes the width candidates for a table element box into widths.
	 * @param box The formattable box.
	 */
	private static void computeTableWidths(BoxView box, int[] widths, final int cbw, final int flags) {
		TableLayout data = box.getTableData();
		
		boolean wantMin = (flags & 1) > 0;
		boolean wantPref =(flags & 2) > 0;
		boolean wantMax = (flags & 4) > 0;
		
		BoxView table = data.getTableBox();
		addTableSpacing(box, widths, wantMin, wantPref, wantMax, cbw);
		// An absolute table width raises each wanted value to at least that width, truncated to
		// int. Wider column sums are kept as they are.
		if(table.getWidthComputedValue().isAbsolute()) {
			float w = table.getWidthComputedValue().getValue();
			if(wantMin && widths[0] < w) {
				widths[0] = (int)w;
			}
			if(wantPref && widths[1] < w) {
				widths[1] = (int)w;
			}
			if(wantMax && widths[2] < w) {
				widths[2] = (int)w;
			}
		}
	}
	
	
	public static void addTableSpacing(BoxView box, final int[] widths, boolean wantMin, boolean wantPref, boolean wantMax, final int cbw) {
		TableLayout data = box.getTableData();
		List cells = collectTableCells(box, cbw, data.getTableBox().getLayoutState() >= 1);
		int n = cells.size();
		
		// Spacing appears once before each column and once after the last. Example: 3 columns with
		// spacing 2 give 2 × 4 = 8.
		int spacing = data.getHorizontalSpacing() > 0? data.getHorizontalSpacing() * (n + 1) : 0;
		
		// All three slots start at the spacing, but columns are added only to the wanted ones.
		widths[0] = spacing;
		widths[1] = spacing;
		widths[2] = spacing;
		
		for(int i=0; i < n; i++) {
			ColumnGrid.Column col = (ColumnGrid.Column)cells.get(i);
			if(wantMin) {
				widths[0] += col.getMinWidth();
			}
			if(wantPref) {
				widths[1] += col.getPrefWidth();
			}
			if(wantMax) {
				widths[2] += col.getMaxWidth();
			}
		}
	}
	
	
	private static List collectTableCells(BoxView box, final int cbw, boolean layouted) {
		TableLayout data = box.getTableData();
		
		// The grid is refreshed only once the table box has reached layout state 1.
		if(layouted ||
		(data.getTableBox().getLayoutState() >= 1)) {
			// Update the cell grid
			data.getGrid().update();
		}
		
		int n = data.getGrid().getColumnCount();
		List columns = new ArrayList(n);
		// Sizes the list to the grid's column count. computeCellWidths then fills in each column's
		// min, preferred and max widths for this containing block width.
		data.getGrid().resizeColumns(columns, n);
		data.computeCellWidths(cbw, columns, false);
		return columns;
	}
}
