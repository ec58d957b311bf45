package com.dallator.xml.core.view.caret;

import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRange;

import javax.swing.ListModel;

import org.w3c.dom.ranges.Range;

/**
 * Use instances to process ranges in text order.
 */
public final class RangeCursor {

	private final Highlighter owner;

	private final int[] scratch = new int[2];

	private ListModel<Range> ranges;
	private DomRange target;

	private int index = -1;
	private int lastIndex;

	private Range current;

	public RangeCursor(Highlighter owner) {
		this.owner = owner;
	}

	/**
	 * Set new state and return true if state is valid.
	 */
	public boolean reset(Range target) {
		if (target != null) {
			int[] use = owner.rangeIndex.findRange(target, scratch);
			if (use != null) {
				index = use[0];
				lastIndex = use[1];
				this.target = new DomRange(target);
				ranges = owner.getRanges();
				return true;
			}
		}
		return false;
	}

	/**
	 * Search next range overlapping to the target range.
	 */
	public boolean seekOverlap() {
		for (; index <= lastIndex; index++) {
			Range probe = ranges.getElementAt(index);
			short cmp = DomPosition.compare(probe.getStartContainer(),
					probe.getStartOffset(), target.getEndContainer(),
					target.getEndOffset());
			if (cmp >= 0 || cmp == Short.MIN_VALUE) {
				continue;
			}
			cmp = DomPosition.compare(probe.getEndContainer(),
					probe.getEndOffset(), target.getStartContainer(),
					target.getStartOffset());
			if (cmp > 0 && cmp != Short.MIN_VALUE) {
				this.current = probe;
				return true;
			}
		}
		return false;
	}

	/**
	 * Increment range index by one.
	 */
	public void next() {
		index++;
	}

	/**
	 * Return current range.
	 */
	public Range getCurrent() {
		return current;
	}
}
