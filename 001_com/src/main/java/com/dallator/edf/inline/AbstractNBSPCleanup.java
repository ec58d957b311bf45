package com.dallator.edf.inline;

public abstract class AbstractNBSPCleanup {

	/**
	 * Cleans up adjacent spaces and non-breaking spaces in the given range.
	 * Every position before the last one will be replaced by a non-breaking
	 * space and the last position will be replaced by a regular space. A range
	 * of length one becomes a non-breaking space if <code>nbsAtEndOnly</code>
	 * is <code>true</code>, otherwise a regular space.
	 * 
	 * @param begin	the range offset
	 * @param range	the range length
	 * @param nbsAtEndOnly	whether a single position becomes a non-breaking space
	 */
	public void cleanup(int begin, int range, boolean nbsAtEndOnly) {
		// Positions are absolute: begin plus an offset below range. A range of zero or less
		// changes nothing.
		if (range > 1) {
			if (! isSpace(begin + range - 1)) {
				replace(begin + range - 1, ' ');
			}
			// Walks backwards from the second-to-last position, so e.g. begin 10, range 3 gives
			// NBSP at 11 and 10 and a space at 12.
			for (int i = range - 2; i >= 0 ; --i) {
				if (! isNBSP(begin + i)) {
					replace(begin + i, '\u00a0');
				}
			}
		}
		else if (range == 1) {
			if (nbsAtEndOnly) {
				if (! isNBSP(begin)) {
					replace(begin, '\u00a0');
				}
			}
			else {
				if (! isSpace(begin)) {
					replace(begin, ' ');
				}
			}
		}
	}

	/**
	 * Called only when the position does not already hold the wanted character.
	 */
	public abstract void replace(int pos, char c);

	public abstract boolean isSpace(int pos);

	public abstract boolean isNBSP(int pos);
}
