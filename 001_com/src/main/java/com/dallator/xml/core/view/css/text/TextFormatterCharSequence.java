/*
 * Adapts one text view's formatter to the view char sequence chain. Text comes from the
 * formatter's view text and is cached until invalidate. Local indices map into the view text by
 * adding the view's text start offset. Attribute calls are forwarded to the formatter, and
 * boundary points are resolved through the inline view's caret lookup.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.TextFormatter;

import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;

/**
 * <code>TextFormatterCharSequence</code> is a convenience subclass
 * of <code>BoxViewCharSequence</code>.
 *
 * This class assumes that its associated node is never null
 */
public final class TextFormatterCharSequence extends BoxViewCharSequence {

    /**
     * Holds the text returned by toString; only invalidate clears it, so length and getCharAt keep
     * reading the old text until then.
     */
    private String cachedString = null;

    public TextFormatterCharSequence(BoxViewNode node) {
        super(node);
    }

    /**
     * Returns null only when the node is null and assertions are off; callers that check for null
     * rely on this.
     */
    private TextFormatter getFormatter() {
        final BoxViewNode node = getNode();
        assert node != null;

        return node != null ? (TextFormatter) node.getFormatter() : null;
    }

    /**
     * Clamps the index to 0..length() and then shifts it into view text coordinates; e.g. with a
     * view text start offset of 10, index 3 asks for the caret at offset 13.
     */
    BoundaryPoint boundaryBefore(int index, boolean forward) {
        final TextFormatter formatter = getFormatter();
        assert formatter != null;
        if(index<0) {
            index = 0;
        } else {
            int length = length();
            if(index>length) {
                index = length;
            }
        }

        final int viewTextOffset = formatter.getView().getTextData().getViewTextStartOffset()
                + index;
        return ((InlineBoxView) formatter.getView()).getCaretFromViewText(
                viewTextOffset, forward);
    }

    /**
     * The point after index i is taken as the point before i + 1, so the clamping in
     * boundaryBefore also covers i == length().
     */
    BoundaryPoint boundaryAfter(int index, boolean forward) {
    	return boundaryBefore(index + 1, forward);
    }

    public void addAttribute(CharSequenceAttribute attribute, Object value, int start, int end)
    	throws IllegalArgumentException {

    	// An empty range (start == end) is still passed to the formatter; only a reversed range is
    	// rejected.
    	if ( start <= end ) {
	        final TextFormatter formatter = getFormatter();
	        if (formatter != null) {
	            formatter.addAttribute( attribute, value, start, end );
	        }
    	} else {
    		throw new IllegalArgumentException( "Illegal indices inserted (start index > end index)" );
    	}
    }

    public void invalidate() {
        super.invalidate();
        cachedString = null;
    }

    public void removeAttribute(CharSequenceAttribute attribute, Object value, int start, int end) {

    	if ( start <= end ) {
	        final TextFormatter formatter = getFormatter();
	        if (formatter != null) {
	            formatter.removeAttribute( attribute, value, start, end );
	       }
    	} else {
    		throw new IllegalArgumentException( "Illegal indices inserted (start index > end index)" );
    	}
    }

    public void clearAttributes() {

        final TextFormatter formatter = getFormatter();
        if (formatter != null) {
            formatter.clearMarker();
       }
    }

    /**
     * A zero-width non-breaking space view yields an empty string, so its length is 0.
     */
    public final String toString() {
        if (cachedString == null) {
            final TextFormatter formatter = getFormatter();
            cachedString = ((formatter == null) || formatter.isZeroWidthNbsp())
                    ? ""
                    : formatter.getViewTextContent();
        }

        return cachedString;
    }

    public int getFirstIndexForBoundaryPoint(BoundaryPoint boundary) {
        if (boundary != null) {
            final Node container = boundary.getContainer();
            final TextFormatter formatter = getFormatter();
            if (formatter != null) {
                assert !formatter.getView().isGeneratedContent();

                // The direct mapping is used only when the point lies in this view's own text node
                // and does not fall before the view's start.
                if (container == formatter.getTextNode()) {
                    final int offset = formatter.convertDomToViewTextOffset(boundary.getOffset())
                            - formatter.getView().getTextData().getViewTextStartOffset();
                    if (offset >= 0) {
                        return offset;
                    }
                }

                // Otherwise the point is placed by order: at or before the view start gives 0,
                // after it gives length(), and any other comparison result falls through to
                // -32768.
                switch (boundary.compareTo(formatter.getView().getStartBoundaryPoint())) {
                case -1:
                case 0:
                    return 0;

                case +1:
                    return length();
                }
            }
        }

        return -32768;
    }

    char getCharAt(int offset, int rightToLeftOffset) {
        checkIndex(offset, rightToLeftOffset);
        return toString().charAt(offset);
    }

    void setChar(int offset, int rightToLeftOffset, char c) {
        checkIndex(offset, rightToLeftOffset);
        final TextFormatter formatter = getFormatter();
        if(formatter!=null) {
            // The local offset is shifted into view text, converted to a DOM offset, and exactly
            // one character is replaced; cachedString is not cleared here.
            formatter.getTextNode().replaceData(
                    formatter.convertViewToDomTextOffset(offset
                            + formatter.getView().getTextData().getViewTextStartOffset()),
                    1,
                    StringToolkit.createString(c));
        }
    }

    public int length() {
        return toString().length();
    }

    CSSStyleDeclaration computeStyle(int index, int rightToLeftIndex) {
        checkIndex(index, rightToLeftIndex);
        return getNode().getComputedStyle();
    }

	/**
	 * A leaf sequence: it reports no children.
	 */
	public AbstractViewCharSequence getChildAt(int index) {
		return null;
	}

	public int getChildCount() {
		return 0;
	}
}
