package com.dallator.edf.spellcheck;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * The <code>UncheckedRangesContainer</code> contains
 * unchecked ranges. These can be from one or more sub ranges.
 */
class UncheckedRangesContainer {


	private static final boolean DEBUG_ENABLED = false;


	//------------ member --------------------

	private ArrayList ranges = null;
	private Range lastRange = null;

	/**
	 * the original range, beyond which no check may happen.
	 */
	private Range allowedCheckRange = null;


	//------------ construction --------------------

	/**
	 * Creates a <code>UncheckedRangesContainer</code>
	 * instance with an empty range.
	 */
	UncheckedRangesContainer() {
		this.ranges = new ArrayList();
	}

	/**
	 * creates a <code>UncheckedRangesContainer</code>
	 * instance with this range.
	 *
	 * @param r a range for the container
	 */
	UncheckedRangesContainer(Range r) {
		this(r, null);
	}

	/**
	 * creates a <code>UncheckedRangesContainer</code>
	 * instance with this range.
	 *
	 * @param range a range for the container
	 * @param allowedCheckRange the allowed range which defines the area
	 *        within which the unchecked range must be.
	 *        If null, no limiting range will be set.
	 */
	UncheckedRangesContainer(Range range, Range allowedCheckRange) {
		this();

		// Passing the same Range object as both arguments stores a copy of it instead of clipping
		// it against itself.
		if ((allowedCheckRange != null)
			  && (range != null)
			  && (allowedCheckRange == range)) {
			this.allowedCheckRange = allowedCheckRange;
			this.ranges.add(new BoundaryContainer(this.allowedCheckRange));
		} else {
			if (allowedCheckRange != null) {
				this.allowedCheckRange = allowedCheckRange;
			}
			if (range != null) {
				// A range wholly outside the allowed range clips to null; the null is still added
				// and later skipped by nextRange.
				this.ranges.add(clipToAllowedRange(range));
			}
		}
	}


	//----------------- methods -----------------------

	/**
	 * removes the specified node from all ranges.
	 * (reduces a range around this node).
	 * If a range contains only the specified node, the range will be removed from the queue.
	 *
	 * @param node the node to remove from ranges
	 */
	void removeNodeFromRanges(Node node) {
		Iterator iter = this.ranges.iterator();
		while (iter.hasNext()) {
			Range r = (Range)iter.next();
			if (r != null) {
				// is node minimum start or end boundary?
				boolean isStartNode = node.equals(r.getStartContainer());
				if (!isStartNode) {
					// A range also counts as touching the node when its boundary container lies
					// inside that node.
					isStartNode = DOMToolkit.hasAncestorNode(r.getStartContainer(), node);
				}

				boolean isEndNode = node.equals(r.getEndContainer());
				if (!isEndNode) {
					isEndNode = DOMToolkit.hasAncestorNode(r.getEndContainer(), node);
				}
				if (!isStartNode && !isEndNode) { // node not part of the range
					continue;
				}

				if (isStartNode && isEndNode) {
					// Both boundaries inside the node would leave nothing to check, so the whole
					// range is dropped.
					iter.remove(); // remove this range as it would contain no valid boundaries
				} else if (isStartNode) {
					r.setStartBefore(node);
				} else if (isEndNode) {
					// The end is moved before the node too, so content of the node itself is
					// excluded from the range.
					r.setEndBefore(node);
				}
			}
		}
	}

	/**
	 * adds the specified range, clipped to the allowed check range and merged
	 * with overlapping ranges where possible.
	 *
	 * @param range the <code>Range</code> instance to add
	 */
	void addRange(Range range) {

	//----- some quick checks -------

		if (range == null) {
			return;
		}

		// Ranges outside the allowed check range are dropped entirely; partial overlaps are
		// trimmed.
		range = clipToAllowedRange(range);

		if (range == null) {
			return;
		}

	//----- now we must perform the ranges uniting logic ------

		if (this.ranges.isEmpty()) // first value just add it
		{
			this.ranges.add(range);
		} else { // resolve overlapping or nestedness

			for (int i = 0; i < this.ranges.size(); i++) {
				Range r = (Range)this.ranges.get(i);

				if (r != null) {
					// Only the first range that merges is combined, plus at most one more at the
					// same index; later overlaps stay separate.
					r = RangeToolkit.mergeRanges(r, range);

					if (r != null)	{
						// the ranges could be merged, now they are stored in r var
						// this should be reinserted in incoming ranges

						this.ranges.remove(i); // we know i is in ArrayList bounds
						// check if we could merge again, with the next range
						if (this.ranges.isEmpty() || (this.ranges.size() == i)) { // there is no next valid range
							this.ranges.add(r);
							return;
						}

						Range r2 = (Range)this.ranges.get(i);
						if (r2 != null) {
							Range r3 = RangeToolkit.mergeRanges(r, r2);
							if (r3 != null)	{
								this.ranges.remove(i); // we know i is in ArrayList bounds
								this.ranges.add(i, r3);
								return;
							}
						}

						// we couldn't merge, add it
						this.ranges.add(i, r);
						return;
					}
				}
			}

			// no range could be merged with the new one: insert it at the front
			this.ranges.add(0, range);
		}
	}

	/**
	 * checks the specified range and reduces the gathered ranges by the
	 * specified range, if any overlapping will appear.
	 */
	void excludeRange(Range exclusiveRange) {
		if ((exclusiveRange == null) || this.ranges.isEmpty()) {
			return;
		}

		for (int i = 0; i < this.ranges.size(); i++) {
			Range baseRange = (Range)this.ranges.get(i);

			if (baseRange != null) {
				// splitRanges returns before, inside and after parts in slots 0, 1 and 2; only the
				// outer parts are kept.
				Range[] splitRanges = RangeToolkit.splitRange(baseRange, exclusiveRange);
				if (splitRanges != null) {
					if (splitRanges[1] != null) {
						// if inner range is non-null, the base range is removed
						this.ranges.remove(i);
					}

					// now add two other ranges
					if ((splitRanges[2] != null) && !this.ranges.contains(splitRanges[2])) {
						this.ranges.add(i, splitRanges[2]);
					}

					if ((splitRanges[0] != null) && !this.ranges.contains(splitRanges[0])) {
						// Inserting at i twice puts part 0 before part 2, keeping document order;
						// the loop then visits these new entries too.
						this.ranges.add(i, splitRanges[0]);
					}
				}
			}
		}
	}



	/**
	 * returns the next range to check. Null and collapsed entries are skipped;
	 * if the range equals the last returned one, its start is advanced by one position.
	 *
	 * @return the next range object
	 */
	Range nextRange() {

		if (!this.ranges.isEmpty()) {
			Range retRange = (Range)this.ranges.get(0);

			while ((retRange == null) && !this.ranges.isEmpty()) {
				this.ranges.remove(0); // empty value

				if (!this.ranges.isEmpty()) // next?
				{
					retRange = (Range)this.ranges.get(0);
					// Collapsed ranges contain no text, so they are discarded; a collapsed range
					// at index 0 itself is not filtered.
					if ((retRange != null) && retRange.getCollapsed()) {
						this.ranges.remove(0);

						retRange = null;
					}
				}
			}

			if ((retRange != null) && (this.lastRange != null)) {
				// Returning the same range twice would check the same text forever, so its start
				// moves on one position.
				if (retRange.equals(this.lastRange)) {
					this.ranges.remove(0);
					retRange = advanceRangeStart(retRange);
					if (retRange != null) {
						this.ranges.add(0, retRange);
					}
				}
			}

			if (retRange != null) {
				// A clone is kept because the returned range may be modified by the caller or by
				// advanceRangeStart.
				this.lastRange = retRange.cloneRange();
			} else {
				this.lastRange = null;
			}

			return retRange;
		}

		return null;

	}


	/**
	 * gets the allowed check range (the allowance limit).
	 *
	 * @return a <code>Range</code> instance if configured, otherwise null.
	 */
	public Range getAllowedCheckRange() {	return this.allowedCheckRange;	}

	/**
	 * clips the specified range to the allowed check range.
	 *
	 * @param range the range of insertion or null, in that case null will be returned
	 * @return the specified range if there is no allowed check range or
	 *         it is entirely in allowance, the clipped range or null in case
	 *         the range is outside the allowed range.
	 */
	private Range clipToAllowedRange(Range range) {
		if (this.allowedCheckRange == null) {
			return range;
		} else {
			return intersectRanges(range, this.allowedCheckRange);
		}
	}

	/**
	 * intersects this range with the specified one and returns a new clipped BoundaryContainer,
	 * if an outside case appears. If there is no intersection, null will be returned.
	 *
	 * @param range the range to intersect with
	 * @param refRange the range to intersect with
	 * @return the BoundaryContainer or null
	 */
	private Range intersectRanges(Range range, Range refRange) {
		if ((refRange == null) || (range == null)) {
			if ((refRange == null) && (range != null)) {
				return range;
			} else {
				return null;
			}
		}

		// compareRanges results: 0 disjoint, 1 or 2 range within refRange, 3 refRange within
		// range, 4 and 5 partial overlap at start or end.
		switch (RangeToolkit.compareRanges(refRange, range)) {
			case 0:
				// no intersection
				return null;
			case 1:
			case 2:
				// intersection is the specified range
				return range;
			case 3:
				// intersection is the reference range
				return new BoundaryContainer(refRange);
			case 4:
				// start clipped to the reference range
				return new BoundaryContainer(refRange.getStartContainer(), refRange.getStartOffset(), range.getEndContainer(), range.getEndOffset());
			case 5:
				// end clipped to the reference range
				return new BoundaryContainer(range.getStartContainer(), range.getStartOffset(), refRange.getEndContainer(), refRange.getEndOffset());
			default:
				break;
		}

		return null;
	}


	/**
	 *	flag method, checks if container has at least one range
	 */
	boolean isEmpty() {	return this.ranges.isEmpty();	}

	/**
	 *	flag method, checks if container contains given Node
	 */
	boolean containsNode(Node node) {
		int i = 0;
		boolean bContains = false;
		while ((i < this.ranges.size()) && !bContains) {
			// The node is located by its parent and child index, so a node without a parent cannot
			// be found.
			bContains = RangeToolkit.inside(((Range)this.ranges.get(i)), node.getParentNode(), DOMToolkit.indexOf(node));
			i++;
		}
		return bContains;
	}


	/**
	 * tries to advance the range by one character.
	 *
	 * @param range the range to advance
	 * @return the advanced range or null, if could not advanced
	 */
	private Range advanceRangeStart(Range range) {
		BoundaryPoint point = new BoundaryPoint(range.getStartContainer(), range.getStartOffset()).getNext();

		if ((point != null)
			&& (BoundaryPoint.compareBoundaryPoints(point.getContainer(), point.getOffset(),
													range.getEndContainer(), range.getEndOffset()) < 1)) {
			range.setStart(point.getContainer(), point.getOffset());
			return range;
		} else {
			return null;
		}
	}


	/**
	 * creates a representation of the container.
	 *
	 * @return the string representation of this container
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("============================================\n");
		buffer.append("\tunchecked Ranges: " + this.ranges.size() +"\n");
		buffer.append("============================================\n");

		String text = null;

		for (Iterator iter = this.ranges.iterator(); iter.hasNext(); ) {
			Range range = (Range)iter.next();

			if (range != null) {
				buffer.append("\t");
				buffer.append(range.getStartOffset());
				buffer.append(", ");
				buffer.append(" [");
				buffer.append(range.getStartContainer().hashCode());
				buffer.append("]: ");
				buffer.append(range.getStartContainer());
				buffer.append(" - ");
				text = DOMToolkit.getTextContent((range.getStartContainer()));

				// Container text is cut to 30 characters, e.g. a 45 character text shows its first
				// 30 followed by " [...]".
				if (text.length() > 30) {
					buffer.append(text.substring(0, 30));
					buffer.append(" [...]");
				}
				else {
					buffer.append(text);
				}

				buffer.append("\n\t");
				buffer.append(range.getEndOffset());
				buffer.append(", ");
				buffer.append(" [");
				buffer.append(range.getEndContainer().hashCode());
				buffer.append("]: ");
				buffer.append(range.getEndContainer());
				buffer.append(" - ");
				text = DOMToolkit.getTextContent(range.getEndContainer());

				if (text.length() > 30) {
					buffer.append(text.substring(0, 30));
					buffer.append(" [...]");
				} else {
					buffer.append(text);
				}
				buffer.append("\n-------------------------------\n");
			} else {
				buffer.append("\t");
				buffer.append("NULL");
				buffer.append("\n-------------------------------\n");
			}
		}

		if (this.allowedCheckRange != null) {
			buffer.append("============================================\n");
			buffer.append(" allowed check range:\n");
			buffer.append("\tstart:\t");
			buffer.append(this.allowedCheckRange.getStartOffset());
			buffer.append(", ");
			buffer.append(" [");
			buffer.append(this.allowedCheckRange.getStartContainer().hashCode());
			buffer.append("]: [");
			buffer.append(this.allowedCheckRange.getStartContainer());
			buffer.append("] - ");
			text = DOMToolkit.getTextContent(this.allowedCheckRange.getStartContainer());

			if (text.length() > 30) {
				buffer.append(text.substring(0, 30));
				buffer.append(" [...]");
			} else {
				buffer.append(text);
			}

			buffer.append("\n\tend:\t");
			buffer.append(this.allowedCheckRange.getEndOffset());
			buffer.append(", ");
			buffer.append(" [");
			buffer.append(this.allowedCheckRange.getEndContainer().hashCode());
			buffer.append("]: [");
			buffer.append(this.allowedCheckRange.getEndContainer());
			buffer.append("] - ");
			text = DOMToolkit.getTextContent(this.allowedCheckRange.getEndContainer());

			if (text.length() > 30) {
				buffer.append(text.substring(0, 30));
				buffer.append(" [...]");
			} else {
				buffer.append(text);
			}

			buffer.append("\n");
		}

		buffer.append("============================================\n");

		return buffer.toString();
	}

	/**
	 * gets the ranges.	
	 */
	ArrayList getRanges()	{return this.ranges;};
}
