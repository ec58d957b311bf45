package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.BoxView;

import java.util.ArrayList;

import com.dallator.w3c.dom.css.CSSStyleDeclaration;

/**
 * A SuperCharSequence implements the ViewCharSequences chain.
 * It is a container for ChildCharSequences.
 *
 */
public class SuperCharSequence extends AbstractViewCharSequence {

    /**
     * Only the first sequenceCount entries are live; later slots may be null or stale, and only
     * getChildCount looks past sequenceCount.
     */
    AbstractViewCharSequence[] children = null;
    /**
     * offsets[i] holds the end offset of child i, which is the start offset of child i+1; lengths
     * 3,0,5 give 3,3,8.
     */
    private int[] offsets = null;
    int sequenceCount = 0;
    boolean dirty = true;

    public SuperCharSequence() {
		super();
	}

    /**
     * Creates a new SuperCharSequence containing the given ChildCharSequences.
     * @param childSequences the sequence children objects
     */
    public SuperCharSequence(AbstractViewCharSequence childSequences[]) {
        this();
        setChildSequences(childSequences);
    }

    /**
     * Marks the cached child offsets as outdated so that they are
     * recomputed on the next access.
     */
    public void invalidate() {
        dirty = true;
    }

    void setChildren(AbstractViewCharSequence[] children, int count) {
        // Either no children at all, or count must fit the array; the array is kept as given, not
        // copied.
        assert children == null && count == 0 || count <= children.length;
        this.children = children;
        sequenceCount = count;
        dirty = true;
    }

    void setChildSequences(AbstractViewCharSequence[] sequences) {
        setChildren(sequences, sequences != null ? sequences.length : 0);
    }

    /**
     * Every reader of offsets, getChildStartOffset included, must run this first, because
     * setChildren and invalidate only raise the flag.
     */
    final void ensureOffsets() {
        if (dirty) {
            computeOffsets();
            dirty = false;
        }
    }

    void computeOffsets() {
        if (sequenceCount == 0) {
            children = null;
            offsets = null;
        } else {
            // The array is reused unless it is too short or more than about twice the needed size,
            // so small changes in child count do not reallocate each time.
            if (offsets == null || offsets.length < sequenceCount
                    || offsets.length > sequenceCount * 2 + 2) {
                // Two spare slots are allocated so a slightly larger child count can reuse this
                // array.
                offsets = new int[sequenceCount + 2];
            }

            int lastOffset = 0;
            for (int i = 0; i < sequenceCount; i++) {
                lastOffset += children[i].length();
                offsets[i] = lastOffset;
            }
        }
    }

    /**
     * Child 0 starts at 0; child i starts where child i-1 ends. An index of -1 also yields 0.
     */
    final int getChildStartOffset(int index) {
        assert !dirty;
        return index > 0 ? offsets[index - 1] : 0;
    }

    /**
     * Returns the <var>index</var> of the child which contains the specified character index,
     * or the child after the containing one. This should be used to make sure the boundaries
     * are correctly handled.<br>
     *
     * Returns the index of the last child for indices greater than the length of the sequence,
     * and -1 if there are no children.
     *
     * @return the index of the child containing or following <var>offset</var>
     */
    private int findChildIndex(int index) {
        ensureOffsets();

        if (sequenceCount == 0 || offsets == null)
            return -1;

        // Below the end of child 0 the answer is 0, so the search below only needs to cover
        // children 1 to sequenceCount-1.
        if (sequenceCount == 1 || index < offsets[0])
            return 0;

        // Find the range which contains index using binary search
        int startIndex = 1;
        int endIndex = sequenceCount - 1;
        // Finds the first child whose end offset is greater than index; an index equal to a
        // child's end falls to the next child. With ends 3,3,8, index 3 gives child 2.
        while (startIndex < endIndex) {
            // Bitshift here to avoid overflow
            int midOffset = (startIndex + endIndex) >>> 1;
            if (index >= offsets[midOffset]) {
                startIndex = midOffset + 1;
            } else {
                endIndex = midOffset;
            }
        }

        // Indices past the total length end at sequenceCount-1, the last child.
        return startIndex;
    }

    /**
     * A null from the containing child makes the search retry at index+1 through the before-path,
     * so the result comes from the next position.
     */
    BoundaryPoint boundaryAfter(int index, boolean forward) {
    	// Search for containing text sequence
    	BoundaryPoint boundary = this.findBoundaryPointAfter(index, forward);
    	// If the end of the containing text sequence is greater than the
    	// specified index, return the boundary point.
    	// Otherwise continue searching.
    	return (boundary!=null)?boundary:findBoundaryPointBefore(index+1, forward);
    }

    private BoundaryPoint findBoundaryPointAfter(int index, boolean forward) {
        final int childIndex = findChildIndex(index);

        // Runs before the childIndex check, which works only because getChildStartOffset returns 0
        // for -1.
        final int childStartOffset = getChildStartOffset(childIndex);
        return childIndex >= 0 ? children[childIndex].boundaryAfter(index
                - childStartOffset, forward) : null;
    }

    /**
     * A null from the containing child makes the search retry at index-1 through the after-path.
     */
    BoundaryPoint boundaryBefore(int index, boolean forward) {
    	// Search for containing text sequence
    	BoundaryPoint boundary = this.findBoundaryPointBefore(index, forward);
    	// If the beginning of the containing text sequence is smaller than the
    	// specified index, return the boundary point.
    	// Otherwise continue searching.
    	return (boundary!=null)?boundary:findBoundaryPointAfter(index-1, forward);
    }

    private BoundaryPoint findBoundaryPointBefore(int index, boolean forward) {
        final int childIndex = findChildIndex(index);

        final int childStartOffset = getChildStartOffset(childIndex);
        return childIndex >= 0 ? children[childIndex].boundaryBefore(index
                - childStartOffset, forward) : null;
    }

    public int getFirstIndexForBoundaryPoint(BoundaryPoint boundary) {
        // -32768 is the "not found" value used across these sequences.
        if (boundary == null)
            return -32768;

        ensureOffsets();
        switch (sequenceCount) {
        case 0:
            return 0;

        case 1:
            return children[0].getFirstIndexForBoundaryPoint(boundary);
        }

        int foundChildIndex = -1;
        int startRange = 0;
        // Binary search for the last child whose first boundary point is at or before the given
        // point; compareTo must return -1, 0 or 1, and any other value aborts with -32768.
        for (int endRange = sequenceCount;;) {
            int offset = (startRange + endRange) >>> 1;
            final BoundaryPoint childBoundary = children[offset]
                    .boundaryBefore(0, false);
            switch (boundary.compareTo(childBoundary)) {
            case -1:
                endRange = offset;
                break;
            case 0:
            case 1:
                startRange = offset;
                break;
            default:
                return -32768;
            }

            // The loop stops once the range has narrowed to one child; startRange then names it.
            if (startRange >= endRange - 1) {
                assert startRange != sequenceCount;
                foundChildIndex = startRange;
                break;
            }
        }

        int index = children[foundChildIndex]
                .getFirstIndexForBoundaryPoint(boundary);
        // The child-relative index is moved into this sequence's coordinates, and the "not found"
        // value is passed through unchanged.
        return index != -32768 ? getChildStartOffset(foundChildIndex) + index : -32768;
    }


    public void addAttribute(CharSequenceAttribute attribute, Object value, int start, int end) {

    	// A -1 from the search (no children) is raised to 0 so the loop start is never negative.
    	int startIndex = Math.max( 0, findChildIndex( start ) );
    	int endIndex = findChildIndex( end );

    	// end is compared with the start offset.
    	if ( end > start ) {
	    	int offset = getChildStartOffset( startIndex );
	    	assert !dirty;

	    	for ( int i=startIndex; i<= endIndex; ++i ) {
	    		// The first child is clipped at 0; every child receives an end relative to its own
	    		// start, which may go past its length.
	    		children[i].addAttribute( attribute, value
	    				, Math.max( 0, start-offset ), end-offset );
	    		// After each child, offset moves to the next child's start.
	    		offset = offsets[i];
	    	}
    	}
    }

    public void removeAttribute(CharSequenceAttribute attribute, Object value, int start, int end) {

    	int startIndex = Math.max( 0, findChildIndex( start ) );
    	int endIndex = findChildIndex( end );

    	if ( end > start ) {
	    	int offset = getChildStartOffset( startIndex );
	    	assert !dirty;

	    	for ( int i=startIndex; i<= endIndex; ++i ) {
	    		children[i].removeAttribute( attribute, value
	    				, Math.max( 0, start-offset ), end-offset );
	    		offset = offsets[i];
	    	}
    	}
    }

    public void clearAttributes() {

    	int start = 0;
    	int end = this.length();

    	int startIndex = Math.max( 0, findChildIndex( start ) );
    	int endIndex = findChildIndex( end );

    	if ( end > startIndex ) {
	    	assert !dirty;

	    	for ( int i=startIndex; i<= endIndex; ++i ) {
	    		children[i].clearAttributes();
	    	}
    	}
    }

    char getCharAt(int offset, int rightToLeftOffset) {
        final int childIndex = findChildIndex(offset);

        final int childStartOffset = getChildStartOffset(childIndex);
        // Throws on an empty sequence, because childIndex is then -1.
        return children[childIndex].getCharAt(offset - childStartOffset,
                rightToLeftOffset);
    }

    void setChar(int index, int rightToLeftIndex, char c) {
        final int childIndex = findChildIndex(index);

        final int childOffset = getChildStartOffset(childIndex);
        children[childIndex].setChar(index - childOffset, rightToLeftIndex, c);
    }

    /**
     * Returns the complete length of the sequence. This includes insertion points <br>
     * but not begin or end markers.
     */
    public final int length() {
        ensureOffsets();
        // The total length is the end offset of the last live child.
        return sequenceCount > 0 ? offsets[sequenceCount - 1] : 0;
    }

    /**
     * Returns the number of characters represented by this object. This only includes<br>
     * real content characters.
     */
    public int getCharacterLength() {
        ensureOffsets();
        int charLength = 0;
        if (sequenceCount > 0) {
            // Loops over the live children only, and skips null slots.
            for (int i = 0; i < sequenceCount; i++) {
                AbstractViewCharSequence sequence = children[i];
                if (sequence != null)
                    charLength += sequence.getCharacterLength();
            }
        }
        return charLength;
    }

    public ViewCharSequence viewSubSequence(int start, int end) {
        final int index = findChildIndex(start);
        // Only a range inside a single child is delegated directly; a range that crosses children
        // goes to the generic path.
        if (index >= 0 && index == findChildIndex(end)) { // Common case
            final int childOffset = getChildStartOffset(index);
            return children[index].viewSubSequence(start - childOffset, end
                    - childOffset);
        }

        return super.viewSubSequence(start, end);
    }

    CSSStyleDeclaration computeStyle(int index, int rightToLeftIndex) {
        final int childIndex = findChildIndex(index);

        final int childStartOffset = getChildStartOffset(childIndex);
        return children[childIndex].computeStyle(index - childStartOffset,
                rightToLeftIndex);
    }

    public void append(StringBuffer buffer) {
        ensureOffsets();
        for (int i = 0; i < sequenceCount; i++) {
            children[i].append(buffer);
        }
    }

    private final static void appendBidiMarker(StringBuffer buffer, ArrayList markers, int offset, char marker) {
    	markers.add( new Integer( offset ) );
        buffer.append( marker );
    }

    public void appendBidi( StringBuffer buffer, ArrayList markers ) {
        ensureOffsets();
        for (int i = 0; i < sequenceCount; i++) {
        	// Only box-view children get bidi handling here; other children add nothing to the
        	// buffer.
        	if ( !(children[i] instanceof com.dallator.xml.core.view.css.text.BoxViewCharSequence) ) {
            		continue;
        	}

        	BoxView bv = ((BoxView)(((com.dallator.xml.core.view.css.text.BoxViewCharSequence)children[i]).getNode()));
        	if ( bv.isNormalFlow() ) {
        		short unicodeBidi = bv.getCSSNumericalStringValue( "unicode-bidi" );
        		int startPos = -1;
        		// 350 and 351 are the numeric codes this code checks for unicode-bidi; they open
        		// embed and override runs.
        		if ( unicodeBidi == 350 ) {
        			// create embed markers

        			startPos = buffer.length();
	        		int startChar = bv.isLeftToRightDirection() ? 0x202A /* LRE */ : 0x202B /* RLE */;
	        		appendBidiMarker( buffer, markers, startPos, (char)startChar );

        		} else if ( unicodeBidi == 351 ) {
        			// create override markers

        			startPos = buffer.length();
	        		int startChar = bv.isLeftToRightDirection() ? 0x202D /* LRO */ : 0x202E /* RLO */;
	        		appendBidiMarker( buffer, markers, startPos, (char)startChar );

        		}

        		// iterate childs after perhaps adding an override or embedding marker
        		children[i].appendBidi( buffer, markers );

        		// add PDF marker if necessary
    			if ( startPos >=0 ) appendBidiMarker( buffer, markers, buffer.length(), (char)0x202C /* PDF */ );

        	} else if ( children[i] instanceof SuperCharSequence ) {
        	}
        }
    }

    /**
     * Appends the characters between <var>start</var> and <var>end</var> to the buffer.
     *
     * @param buffer
     * @param start
     * @param end
     */
    void appendRange(StringBuffer buffer, int start, int end) {
        assert start >= 0;
        assert end <= length();
        ensureOffsets();
        final int firstIndex = findChildIndex(start);
        final int lastIndex = findChildIndex(end);

        assert firstIndex >= 0;
        assert lastIndex >= firstIndex;
        for (int i = firstIndex; i <= lastIndex; i++) {
            final int offset = getChildStartOffset(i);
            assert offset >= 0;
            // Each child gets the part of the range it covers, clipped to its own bounds.
            children[i].appendRange(buffer, Math.max(start - offset, 0), Math
                    .min(end - offset, children[i].length()));
        }
    }

    public String toString() {
        ensureOffsets();
        switch (sequenceCount) {
        case 0:
            return "";
        case 1:
            // Avoid expensive copying if possible.
            return children[0].toString();
        default:
            final StringBuffer buffer = new StringBuffer();
            append(buffer);
            // Holds only if every child's append writes exactly length() characters.
            assert buffer.length() == length();
            return buffer.toString();
        }
    }

	/**
	 * Does no bounds check against sequenceCount and may return stale or null slots.
	 */
	public AbstractViewCharSequence getChildAt(int index) {
		return this.children!=null?this.children[index]:null;
	}

	public int getChildCount() {
		int counter = 0;
		if (this.children!=null) {
			// Counts non-null array slots, which can differ from sequenceCount.
			for (int i=0; i<children.length; i++) {
				if (this.children[i]!=null) {
					counter++;
				}
			}
		}
		return counter;
	}

	/**
	 * Returns the internal array itself; it is only correct after ensureOffsets has run.
	 */
	int[] getOffsets() {
		return this.offsets;
	}

}
