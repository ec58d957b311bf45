package com.dallator.edf.inline;

abstract public class SpaceRunBase {

	public abstract boolean isNbspAt( int i);
	public abstract boolean isSpaceAt( int i);
	public abstract void setCharAt( int i, char c);

	// a run of several whitespace characters ends with a normal space, all others become NBSP;
	// a single character becomes NBSP only if it is leading
	public void formatRun( int start, int len, boolean leading) {
		// Run positions are start through start+len-1; the last position gets the plain space, so
		// a wrapped line can break after the run.
		if (len > 1) {
			if (!isSpaceAt( start + len - 1)) {
				setCharAt( start + len - 1, ' ');
			}
			// Walking back from len-2 to 0 turns every earlier position into NBSP; with len 3 at
			// start 5, positions 5 and 6 become NBSP and 7 a space.
			for (int i=len-2; i>=0; i--) {
				if (!isNbspAt( start + i)) {
					setCharAt( start + i, '\u00A0');
				}
			}
		}
		else if (len == 1) {
			if (leading) {
				if (!isNbspAt( start)) {
					setCharAt( start, '\u00A0');
				}
			}
			else if (!isSpaceAt( start)) {
				setCharAt( start, ' ');
			}
		}
	}

}
