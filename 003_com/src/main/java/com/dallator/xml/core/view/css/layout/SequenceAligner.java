package com.dallator.xml.core.view.css.layout;

import com.dallator.util.StringUtils;
import com.dallator.xml.core.view.css.CssWhitespaceCursor;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.block.TextHelper;

import java.util.Arrays;

/**
 * Provides a mapping of character offsets between two texts of potentially
 * differing length.
 * <p>
 * The class is instantiated with an owning layout box and is then fed the two
 * strings for alignment. If both are the same instance, offsets map to
 * themselves. Otherwise the characters are aligned; where they differ, the
 * nearest matching pair of characters is chosen.
 * <p>
 * The exposed methods return the offset of the string representation on the other side
 * given a number from one side.
 */
public class SequenceAligner {
	private BlockBox element;
	private String newText;
	private String oldText;
	private int newLength;
	private int oldLength;
	private boolean dirty;
	private int[] reverseMap;
	private int[] forwardMap;

	public SequenceAligner(BlockBox element) {
		this(element, null, null);
	}

	/**
	 * Initializes the aligner.
	 * @param element the owning layout box
	 * @param newText the text to be aligned into
	 * @param oldText the text from which to align
	 */
	public SequenceAligner(BlockBox element, String newText, String oldText) {
		this.element = element;
		setText(newText, oldText);
	}

	/**
	 * Does nothing unless setText was called since the last alignment; afterwards the texts are
	 * released and only the maps and lengths are kept.
	 */
	void refresh() {
		if (!this.dirty) return;
		this.newLength = (this.newText != null) ? this.newText.length() : 0;
		this.oldLength = (this.oldText != null) ? this.oldText.length() : 0;
		align();
		this.newText = null;
		this.oldText = null;
		this.dirty = false;
	}

	private void align() {
		// Identity, not equals: equal but distinct strings still go through alignment and end with
		// null maps only if no offset shift was found.
		if (this.newText == this.oldText) {
			this.reverseMap = null;
			this.forwardMap = null;
		}
		else {
			// Arrays are reused when large enough and grown with five spare slots, so stale
			// entries past the current length can remain.
			if ((this.reverseMap == null) || (this.reverseMap.length < this.newLength))
				this.reverseMap = new int[this.newLength + 5];
			if ((this.forwardMap == null) || (this.forwardMap.length < this.oldLength))
				this.forwardMap = new int[this.oldLength + 5];

			// With one side empty every offset maps to zero.
			if ((this.oldLength == 0) || (this.newLength == 0)) {
				Arrays.fill(this.reverseMap, 0);
				Arrays.fill(this.forwardMap, 0);
			}
			else {
				char[] olds = this.oldText.toCharArray();
				char[] news = this.newText.toCharArray();

				// find mapping function (from old to new)
				boolean differs = this.oldLength != this.newLength;
				int newIndex = 0;
				int oldIndex = 0;
				// The loop stops when either side runs out; old entries left then map to the new end.
				for (; (oldIndex < this.oldLength) && (newIndex < this.newLength); ) {

					this.forwardMap[oldIndex] = newIndex; // forward defaults
					this.reverseMap[newIndex] = oldIndex; // reverse defaults

					// same char: advance both
					if (StringUtils.charsEqualCollated(olds[oldIndex], news[newIndex])) {
						oldIndex++;
						newIndex++;
						continue;
					}

					// differing chars: skip whitespace on either side
					boolean advanced = false;
					char oldChar = olds[oldIndex];
					char newChar = news[newIndex];
					boolean oldWs = CssWhitespaceCursor.isAsciiWhitespace(oldChar);
					boolean newWs = CssWhitespaceCursor.isAsciiWhitespace(newChar);
					// Whitespace on both sides is skipped in the same step, so runs of spaces of
					// unequal length stay aligned.
					if (oldWs) {
						oldIndex++;
						advanced = true;
					}
					if (newWs) {
						newIndex++;
						advanced = true;
					}
					if (advanced) {
						differs |= (oldIndex != newIndex);
						continue;
					}

					// search the nearest matching pair by squared distance
					int nextOldIndex = this.oldLength;
					int nextNewIndex = this.newLength;
					double optimalDistanceSqr = Double.MAX_VALUE;
					double oldDSqr;
					double newDSqr;
					double distanceSqr;
					boolean amDone = false;
					int oldRun = oldIndex;
					while (!amDone && (oldRun < this.oldLength)) {
						oldDSqr = Math.pow(oldRun - oldIndex, 2);
						// Pruning: once the old offset alone is as far as the best match, no later
						// pair can be nearer.
						amDone = (oldDSqr >= optimalDistanceSqr);
						int newRun = newIndex;
						while (!amDone && (newRun < this.newLength)) {
							newDSqr = Math.pow(newRun - newIndex, 2);
							distanceSqr = oldDSqr + newDSqr;
							amDone = (distanceSqr >= optimalDistanceSqr);
							if (!amDone) {
								if (StringUtils.charsEqualCollated(olds[oldRun], news[newRun])) {
									optimalDistanceSqr = distanceSqr;
									nextOldIndex = oldRun;
									nextNewIndex = newRun;
								}
							}
							newRun++;
						}
						amDone = (oldDSqr >= optimalDistanceSqr);
						oldRun++;
					}

					// set mappings from here til next equal chars
					this.forwardMap[oldIndex] = newIndex;
					// Characters skipped between the mismatch and the next match map to that next
					// match; for example old "abXc" and new "abc" maps old index 3 to new 2.
					for (int tempIndex = oldIndex + 1; tempIndex < nextOldIndex; tempIndex++) {
						this.forwardMap[tempIndex] = nextNewIndex;
					}
					this.reverseMap[newIndex] = oldIndex;
					for (int tempIndex = newIndex + 1; tempIndex < nextNewIndex; tempIndex++) {
						this.reverseMap[tempIndex] = nextOldIndex;
					}

					// point indices to next matching indices
					oldIndex = nextOldIndex;
					newIndex = nextNewIndex;
					differs |= (oldIndex != newIndex);
				}
				Arrays.fill(this.forwardMap, oldIndex, this.oldLength, this.newLength);

				// no misalignment found: release refs. and mark as identical
				if (!differs) {
					this.reverseMap = null;
					this.forwardMap = null;
				}
			}
		}
	}

	public int mapOldToNew(int oldIndex) {
		if (this.dirty) {
			refresh();
		}

		// sanitize
		if (oldIndex < 0) return 0;
		// Offsets at or past the end map to the other side's length, giving end-to-end mapping.
		if (oldIndex >= this.oldLength) return this.newLength;
		return (this.forwardMap != null) ? this.forwardMap[oldIndex] : oldIndex;
	}

	public int mapNewToOld(int newIndex) {
		if (this.dirty) {
			refresh();
		}

		// sanitize
		if (newIndex < 0) return 0;
		if (newIndex >= this.newLength) return this.oldLength;
		return (this.reverseMap != null) ? this.reverseMap[newIndex] : newIndex;
	}

	public int getNewLength() {
		return this.newLength;
	}

	public int getOldLength() {
		return this.oldLength;
	}

	public void setText(String newText, String oldText) {
		this.newText = newText;
		this.oldText = oldText;
		this.dirty = true;
	}

	/**
	 * Lays out the element's text first, which may call setText and refresh the alignment.
	 */
	public final int mapNewToOldChecked(int newIndex) {
		// force update of corresponding text layout data
		TextHelper.layoutText(this.element);
		return mapNewToOld(newIndex);
	}

	public final int mapOldToNewChecked(int oldIndex) {
		// force update of corresponding text layout data
		TextHelper.layoutText(this.element);
		return mapOldToNew(oldIndex);
	}

}
