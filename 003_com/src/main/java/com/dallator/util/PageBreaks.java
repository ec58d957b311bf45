package com.dallator.util;

import java.util.ArrayList;

/**
 * Moves a position from stop to stop. Breaks are expected in ascending order, since the first and
 * last entries serve as the bounds. With no breaks, both directions return the position unchanged.
 */
public class PageBreaks implements StopNavigator {
	private ArrayList<Integer> breaks = new ArrayList<Integer>();
	private int afterOffset = 1;
	private int beforeOffset = 1;
	
	
	public void addBreak(int position) {
		breaks.add(new Integer(position));
	}
	
	public int getBreak(int index) {
		return breaks.get(index).intValue();
	}
	
	public void clear() {
		breaks.clear();
	}
	
	public void setAfterOffset(int newOffset) {
		afterOffset = newOffset;
	}
	
	public int getAfterOffset() {
		return afterOffset;
	}

	public void setBeforeOffset(int newOffset) {
		beforeOffset = newOffset;
	}
	
	public int getBeforeOffset() {
		return beforeOffset;
	}

	@Override
	public int nextStop(int position) {
		int size = breaks.size();
		if (size > 0) {
			int first = getBreak(0); 			// the first break
			int last = getBreak(size - 1);		// and the last one
			if (position < first) {				// the position is before the first break?
				position += beforeOffset; 		// move it forward by the before offset
				if (position <= first) {		// has it overshot now? no...
					return position;			// good. return it
				} else {						// otherwise...
					return first;				// just go to the first break
				}
			}
			if (position >= last) {				// the position is after the last break
				return position + afterOffset;	// move right by the after offset
			}
			// Between breaks, go to the next break after the position. With breaks 10, 20, 30,
			// position 15 gives 20 and position 20 gives 30.
			for (int i = size - 2; i >= 0; i--) {
				if (position >= getBreak(i)) {
					return getBreak(i + 1);
				}
			}
		}
		return position;
	}

	@Override
	public int previousStop(int position) {
		int size = breaks.size();
		if (size > 0) {
			int first = getBreak(0); 			// the first break
			int last = getBreak(size - 1);		// and the last one
			if (position > last) {				// the position is after the last break?
				position -= afterOffset; 		// move it back by the after offset
				if (position >= last) {			// has it overshot now? no...
					return position;			// good. return it
				} else {						// otherwise...
					return last;				// just go to the last break
				}
			}
			if (position <= first) {			// the position is before the first break
				return position - beforeOffset;	// move left by the before offset
			}
			// This mirrors nextStop. With breaks 10, 20, 30, position 25 gives 20 and position 20
			// gives 10.
			for (int i = 1; i < size; i++) {
				if (position <= getBreak(i)) {
					return getBreak(i - 1);
				}
			}
		}
		return position;
	}
}
