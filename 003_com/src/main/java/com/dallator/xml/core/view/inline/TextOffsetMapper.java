package com.dallator.xml.core.view.inline;

import com.dallator.util.TextUtils;
import com.dallator.xml.core.view.layout.InlineWhiteSpaceCollapser;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.util.Arrays;

/**
 * Maps character offsets between an original (old) text and a transformed
 * (new) text, e.g. after whitespace was collapsed. The mapping is computed
 * lazily on first use after the texts were set.
 */
public final class TextOffsetMapper {

	private int oldLength;
	private LayoutBox owner;
	private int newLength;
	private boolean dirty;
	private String newText;
	private String oldText;
	private int[] forwardMap;
	private int[] mapBack;

	public TextOffsetMapper(LayoutBox element) {
		this(element, null, null);
	}

	/**
	 * Creates a new instance for converting between two texts.
	 * @param newText
	 * @param oldText
	 */
	public TextOffsetMapper(LayoutBox element, String newText, String oldText) {
		this.owner = element;
		this.setTexts(newText, oldText);
	}

	/**
	 * Computes the character mapping between source and target strings.
	 */
	void refresh() {
		if (!this.dirty) {
			return;
		}
		this.newLength = this.newText == null ? 0 : this.newText.length();
		this.oldLength = this.oldText == null ? 0 : this.oldText.length();

		// Lengths must be set before buildMapping, which reads them. The texts are released
		// afterwards, so later calls just reuse the maps until setTexts marks the mapper dirty
		// again.
		buildMapping();
		this.newText = this.oldText = null;
		this.dirty = false;
	}

	private void buildMapping() {
		// identical strings need no mapping
		if (this.newText == this.oldText) {
			this.mapBack = this.forwardMap = null;
			return;
		}

		// adjust capacity
		if (this.mapBack == null || this.mapBack.length < this.newLength) {
			// Arrays are reused when large enough; the five extra slots spare a reallocation when
			// a text grows slightly.
			this.mapBack = new int[this.newLength + 5];
		}
		if (this.forwardMap == null || this.forwardMap.length < this.oldLength) {
			this.forwardMap = new int[this.oldLength + 5];
		}
		// With an empty side every entry maps to 0; offsets past an empty old text map to
		// newLength in mapOldToNew.
		if (this.oldLength == 0 || this.newLength == 0) {
			Arrays.fill(this.mapBack, 0);
			Arrays.fill(this.forwardMap, 0);
			return;
		}

		char[] oldChars = this.oldText.toCharArray();
		char[] newChars = this.newText.toCharArray();
		boolean differentLength = this.oldLength != this.newLength;
		int oldPos = 0;
		int newPos = 0;
		// Example: old "a  b" and new "a b". The surplus space in the old text is skipped, giving
		// forwardMap [0,1,2,2] and mapBack [0,1,3].
		while (oldPos < this.oldLength && newPos < this.newLength) {
			this.forwardMap[oldPos] = newPos;
			this.mapBack[newPos] = oldPos;
			if (TextUtils.charsMatchCollated(oldChars[oldPos], newChars[newPos])) {
				// matched chars
				oldPos++;
				newPos++;
				continue;
			}
			// skip whitespace on either side
			boolean oldWhiteSpace = InlineWhiteSpaceCollapser.isWhiteSpaceChar(oldChars[oldPos]);
			boolean newWhiteSpace = InlineWhiteSpaceCollapser.isWhiteSpaceChar(newChars[newPos]);
			boolean skipped = false;
			if (oldWhiteSpace) {
				oldPos++;
				skipped = true;
			}
			if (newWhiteSpace) {
				newPos++;
				skipped = true;
			}
			// Finds the matching pair with the smallest sum of squared distances. The search stops
			// once the old distance alone reaches the best sum. If nothing matches, both ends are
			// used and the rest maps onto the text lengths.
			if (!skipped) {
				// find the nearest pair of matching characters
				int matchOld = this.oldLength;
				int matchNew = this.newLength;
				double best = Double.MAX_VALUE;
				boolean done = false;
				for (int oldCandidate = oldPos; !done && oldCandidate < this.oldLength; oldCandidate++) {
					double oldDistance = Math.pow(oldCandidate - oldPos, 2.0);
					boolean stop = oldDistance >= best;
					for (int newCandidate = newPos; !stop && newCandidate < this.newLength; newCandidate++) {
						double distance = oldDistance + Math.pow(newCandidate - newPos, 2.0);
						stop = distance >= best;
						if (!stop && TextUtils.charsMatchCollated(oldChars[oldCandidate], newChars[newCandidate])) {
							best = distance;
							matchOld = oldCandidate;
							matchNew = newCandidate;
						}
					}
					done = oldDistance >= best;
				}
				// map the skipped spans onto the match
				this.forwardMap[oldPos] = newPos;
				for (int k = oldPos + 1; k < matchOld; k++) {
					this.forwardMap[k] = matchNew;
				}
				this.mapBack[newPos] = oldPos;
				for (int k = newPos + 1; k < matchNew; k++) {
					this.mapBack[k] = matchOld;
				}
				oldPos = matchOld;
				newPos = matchNew;
			}
			// Once positions diverge the maps are kept. Equal lengths with no divergence leave
			// both maps null.
			differentLength |= oldPos != newPos;
		}
		// Old characters left after the new text ended (such as collapsed trailing spaces) map to its end.
		Arrays.fill(this.forwardMap, oldPos, this.oldLength, this.newLength);
		// New characters left after the old text ended map to its end.
		Arrays.fill(this.mapBack, newPos, this.newLength, this.oldLength);

		// offsets coincide, no mapping needed
		if (!differentLength) {
			this.mapBack = this.forwardMap = null;
		}
	}

	/**
	 * Returns the offset in the transformed text for the given source text offset.
	 *
	 * @param oldOffset
	 *        the offset of the character in the original text
	 * @return the offset in the transformed text, <code>0</code> for negative offsets and the new length for offsets beyond the original text.
	 */
	public int mapOldToNew(int oldOffset) {
		if (dirty) refresh();
		if (oldOffset < 0) {
			return 0;
		}
		if (oldOffset >= this.oldLength) {
			return this.newLength;
		}
		return this.forwardMap == null ? oldOffset : this.forwardMap[oldOffset];
	}

	/**
	 * Returns the offset in the source text for the given transformed text offset.
	 *
	 * @param newOffset
	 *        the offset of the character in the transformed text
	 * @return the offset in the original text, <code>0</code> for negative offsets and the old length for offsets beyond the transformed text.
	 */
	public int mapNewToOld(int newOffset) {
		if (dirty) refresh();
		if (newOffset < 0) {
			return 0;
		}
		if (newOffset >= this.newLength) {
			return this.oldLength;
		}
		return this.mapBack == null ? newOffset : this.mapBack[newOffset];
	}

	/**
	 * @return the number of characters in the transformed string.
	 */
	public int getNewLength() {
		if (dirty) refresh();
		return this.newLength;
	}

	/**
	 * @return the number of characters in the original string.
	 */
	public int getOldLength() {
		if (dirty) refresh();
		return this.oldLength;
	}

	public void setTexts(String newText, String oldText) {
		this.newText = newText;
		this.oldText = oldText;
		this.dirty = true;
	}

	public final int toOldOffset(int i) {
		// The owner is shaped first so that the texts set through setTexts are current before
		// mapping.
		TextHelper.shapeText(owner);
		return mapNewToOld(i);
	}

	public final int toNewOffset(int i) {
		TextHelper.shapeText(owner);
		return mapOldToNew(i);
	}

	/** Maps an offset in the displayed (transformed) text to the offset in the DOM text. */
	public final int toDomOffset(int offset) {
		return toOldOffset(offset);
	}
}
