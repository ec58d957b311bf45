/*
 * Rewrites each run of spaces and NBSPs in a string, held as a char array, through the rules of
 * SpaceRunBase. Until setText is called, the index checks make the query and set methods do
 * nothing.
 */
package com.dallator.edf.inline;

public class SpaceRunFormatter extends SpaceRunBase {

	private char[] chars = null;

	public void setText( String text) {
		chars = text.toCharArray();
	}

	public String getText () {
		return new String( chars);
	}

	public boolean isNbspAt( int i) {
		return chars != null && 0 <= i && i < chars.length && chars[i] == '\u00A0';
	}

	public boolean isSpaceAt( int i) {
		return chars != null && 0 <= i && i < chars.length && chars[i] == ' ';
	}

	public void setCharAt( int i, char c) {
		if (chars != null && 0 <= i && i < chars.length) {
			chars[i] = c;
		}
	}
	
	public void formatAllRuns() {
		if (chars != null) {
			int len = chars.length;
			for (int i=0; i<len; i++) {
				if (chars[i] == ' ' || chars[i] == '\u00A0') {
					int start = i;
					do {
						i++;
					} while (i < len && (chars[i] == ' ' || chars[i] == '\u00A0'));
					// A run is leading only at the text start or right after a newline. In "a  b"
					// the run at offset 1 has length 2 and is not leading, so it becomes NBSP then
					// space.
					formatRun( start, i - start, isRunStart( start));
				}
			}
		}
	}
	
	private boolean isRunStart( int i) {
		return chars != null && 0 <= i && i < chars.length && (i == 0 || chars[i-1] == '\n');
	}

}
