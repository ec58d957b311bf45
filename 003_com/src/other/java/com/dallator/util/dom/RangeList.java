/*
 * Holds DOM Ranges from a single document as a Collection, merging an added range with one it can
 * be united with, and splitting ranges when a region is subtracted or a node is removed. The first
 * range added binds the owner document and registers a DOMNodeRemoved listener on it; a range from
 * another document is rejected. removeRange, removeRangeAt and subtraction drop the listener and
 * the owner when they leave the list empty. Each Object-typed Collection method checks that its
 * argument is a Range and delegates to a typed counterpart. DomTextUtil does the actual union and
 * subtraction.
 */
package com.dallator.util.dom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.ranges.Range;

public class RangeList implements Collection
{

	private static final boolean DEBUG = false;


	private final ArrayList ranges;

	/**
	 * Document of every stored range; null while nothing is bound.
	 */
	private Document owner = null;
	private NodeRemovedListener listener = null;


	/**
	 * Constructs an empty RangeList.
	 */
	public RangeList()
	{
		ranges = new ArrayList();
		listener = new NodeRemovedListener();
	}


	/**
	 * Stops listening but keeps the ranges and the owner; later adds will not re-register, because
	 * bindOwner only starts listening when owner is null.
	 */
	public void unlink()
	{
		setListening(false);
	}


	/**
	 * Returns true or throws; null also throws, since instanceof is false for null.
	 */
	private boolean checkRange(Object argument)
	{
		if (argument instanceof Range)
		{
			return true;
		}
		else
		{
			throw new IllegalArgumentException("Argument is not an object of " + Range.class + " or descendants.");
		}
	}


	/**
	 * The first range sets owner from its start container and starts listening; a later range must
	 * share that document or IllegalArgumentException is thrown. Returns false only for null.
	 */
	private boolean bindOwner(Range range)
	{
		if (range != null)
		{
			if (owner == null)
			{
				owner = range.getStartContainer().getOwnerDocument();
				setListening(true);
				return true;
			}
			else if (owner == range.getStartContainer().getOwnerDocument())
			{
				return true;
			}
			else
			{
				throw new IllegalArgumentException("Owner document of provided Range does not correspond that of other elements in this RangeList.");
			}
		}
		else
		{
			return false;
		}
	}


	/**
	 * When enabling, the listener is first taken off any other document it was on; the DOM
	 * discards a duplicate registration of the same listener, so enabling twice leaves one.
	 */
	private void setListening(boolean doListen)
	{
		if (owner == null)
		{
			return;
		}

		if (doListen)
		{
			if (listener.owner != null && listener.owner != owner)
			{
				((EventTarget) listener.owner).removeEventListener("DOMNodeRemoved", listener, false);
			}
			((EventTarget) owner).addEventListener("DOMNodeRemoved", listener, false);
			listener.setOwner(owner);
		}
		else
		{
			((EventTarget) owner).removeEventListener("DOMNodeRemoved", listener, false);
			listener.setOwner(null);
		}
	}


	/**
	 * @throws IllegalArgumentException if the given object's type does not correspond to that of
	 * {@link Range Range}
	 */
	@Override
	public boolean add(Object range)
	{
		if (checkRange(range))
		{
			return addRange((Range) range);
		}
		else
		{
			return false;
		}
	}


	/**
	 * After a union the merged range is tried once against the range that slides into its index.
	 * Example with [R0, R1, R2] and a range overlapping R0: R0 is removed and union U is tested
	 * with R1; if they join, the list becomes [U+R1, R2], otherwise [U, R1, R2]. A range that
	 * joins nothing is appended.
	 */
	public boolean addRange(Range range)
	{
		if (range != null)
		{
			// Binds the owner document of the first Range added to this RangeList.
			if (ranges.isEmpty())
			{
				// range is non-null here, so bindOwner either succeeds or throws.
				bindOwner(range);
				return ranges.add(range);
			}
			else if (bindOwner(range))
			{
				Range note, next;
				for (int range_i = 0; range_i < ranges.size(); range_i ++)
				{
					note = (Range) ranges.get(range_i);
					if (note != null)
					{
						// Merges the given Range with the first one it can be united with:
						if ((next = DomTextUtil.union(note, range)) != null)
						{
							ranges.remove(range_i);

							// The union came from the last index, so no following range is left to
							// merge with.
							if (ranges.isEmpty() || ranges.size() == range_i)
							{
								return ranges.add(next);
							}

							// Tries to merge the union-merged range with the next one in order:
							note = (Range) ranges.get(range_i);
							if (note != null)
							{
								if ((note = DomTextUtil.union(next, note)) != null)
								{
									ranges.remove(range_i);
									ranges.add(range_i, note);
									return true;
								}
							}

							ranges.add(range_i, next);
							return true;
						}
					}
				}

				return ranges.add(range);
			}
		}
		return false;
	}


	@Override
	public boolean addAll(Collection c)
	{
		return(false);
	}


	@Override
	public void clear()
	{
		ranges.clear();
		setListening(true);
		owner = null;
	}


	/**
	 * @throws IllegalArgumentException if the given object's type does not correspond to that of
	 * {@link Range Range}
	 */
	@Override
	public boolean remove(Object range)
	{
		if (checkRange(range))
		{
			return removeRange((Range) range);
		}
		else
		{
			return false;
		}
	}


	public boolean removeRange(Range range)
	{
		boolean found = ranges.remove(range);

		if (found && ranges.isEmpty())
		{
			setListening(false);
			owner = null;
		}
		return found;
	}


	/**
	 * Subtracts the given range from the containing collection of Ranges, replacing Ranges hit by
	 * the subtraction with their remainders.
	 * 
	 * @param range the range to subtract
	 */
	public void subtractRange(Range range)
	{
		splitRange(range, false);
	}


	/**
	 * For each stored range, DomTextUtil.subtract fills three slots. A set slot 1 removes the
	 * range, and the non-null slots 0 and 2 not already stored take its place, slot 0 first. inc
	 * then skips the inserted pieces: with all three slots set, remove gives -1 and two inserts
	 * +2, so the index moves 1 plus the loop's own step.
	 */
	private void splitRange(Range range, boolean mergeSiblings)
	{
		if (range != null && !ranges.isEmpty())
		{
			Range note;
			Range[] next;
			for (int range_i = 0; range_i < ranges.size(); range_i ++)
			{
				note = (Range) ranges.get(range_i);
				if (note != null)
				{
					next = DomTextUtil.subtract(note, range);

					int inc = 0;
					// The current range is replaced by its remainders:
					if (next[1] != null)
					{
						ranges.remove(range_i);
						inc --;
					}

					if (next[2] != null && !ranges.contains(next[2]))
					{
						// With mergeSiblings, pieces in the same container whose offsets differ by
						// exactly one, e.g. ending at (P,3) and starting at (P,4), become one
						// range from slot 0's start; otherwise slot 2's start moves back one
						// offset when above 0. The node-removal path uses this.
						if (mergeSiblings)
						{
							// Try to merge both remainders into one:
							if (next[0] != null && next[0].getEndContainer() == next[2].getStartContainer()
								&& next[0].getEndOffset() + 1 == next[2].getStartOffset())
							{
								next[2].setStart(next[0].getStartContainer(), next[0].getStartOffset());
								next[0] = null;
							}
							else if (next[2].getStartOffset() > 0)
							{
								next[2].setStart(next[2].getStartContainer(), next[2].getStartOffset() - 1);
							}
						}

						// Inserted before slot 0, which goes in at the same index next and so ends
						// up first.
						ranges.add(range_i, next[2]);
						inc ++;
					}

					if (next[0] != null && !ranges.contains(next[0]))
					{
						ranges.add(range_i, next[0]);
						inc ++;
					}

					range_i += inc;
				}
			}

			// Every range was consumed, so listening stops and the owner is released.
			if (ranges.isEmpty())
			{
				setListening(false);
				owner = null;
			}
		}
	}


	@Override
	public boolean removeAll(Collection collection)
	{
		return removeMatching(collection, true);
	}


	@Override
	public boolean retainAll(Collection collection)
	{
		return removeMatching(collection, false);
	}


	/**
	 * @param matching if <code>true</code> removes Ranges which are matching with elements of the
	 * given Collections or removes all non-matching otherwise.
	 */
	private boolean removeMatching(Collection collection, boolean matching)
	{
		Range range;
		boolean removed = false;

		// Walks from the end so removals do not shift indices still to be visited; when matching
		// is true, a null collection removes nothing.
		for (int range_i = ranges.size() - 1; range_i >= 0; range_i --)
		{
			range = getRange(range_i);

			if (matching ? (collection != null && collection.contains(range)) : !collection.contains(range))
			{
				removed = removeRange(range) || removed;
			}
		}

		return removed;
	}


	/**
	 * @throws IllegalArgumentException if the given object's type does not correspond to that of
	 * {@link Range Range}
	 */
	@Override
	public boolean contains(Object range)
	{
		if (checkRange(range))
		{
			return containsRange((Range) range);
		}
		else
		{
			return false;
		}
	}


	public boolean containsRange(Range range)
	{
		return ranges.contains(range);
	}


	/**
	 * Stops at the first element not stored; an empty collection yields true.
	 */
	@Override
	public boolean containsAll(Collection collection)
	{
		boolean contained = true;
		Range range;

		for (Iterator i = collection.iterator(); i.hasNext() && contained; )
		{
			contained = ranges.contains(i.next());
		}

		return contained;
	}


	@Override
	public boolean isEmpty()
	{
		return ranges.isEmpty();
	}


	@Override
	public Iterator iterator()
	{
		return ranges.iterator();
	}


	@Override
	public int size()
	{
		return ranges.size();
	}


	@Override
	public Object[] toArray()
	{
		return ranges.toArray();
	}


	@Override
	public Object[] toArray(Object[] a)
	{
		return ranges.toArray(a);
	}


	/**
	 * Inserts at index without merging, but still binds and checks the owner.
	 */
	protected void insertRange(int index, Range range)
	{
		bindOwner(range);
		ranges.add(index, range);
	}


	/**
	 * ArrayList.remove throws IndexOutOfBoundsException for a bad index.
	 */
	public Range removeRangeAt(int index)
	{
		Range range = (Range) ranges.remove(index);

		if (range != null && ranges.isEmpty())
		{
			setListening(false);
			owner = null;
		}

		return range;
	}


	public Range getRange(int index)
	{
		return (Range) ranges.get(index);
	}


	/**
	 * Each range is tested against the node's slot, its parent plus child index, until the first
	 * hit.
	 */
	public boolean containsNode(Node refNode)
	{
		if (!ranges.isEmpty())
		{
			boolean found = false;
			int range_i = 0;
			while (range_i < ranges.size() && !found)
			{
				found = DomTextUtil.contains((Range) ranges.get(range_i), refNode.getParentNode(), NodeUtils.getIndex(refNode));
				range_i ++;
			}
			return found;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Formats the ranges as [r1, r2] via String.valueOf.
	 */
	@Override
	public String toString()
	{
		final StringBuffer buffer = new StringBuffer();
		final char comma = ',';
		final char space = ' ';

		buffer.append("[");

		Object element;
		for (Iterator i = iterator(); i.hasNext(); )
		{
			element = i.next();
			buffer.append(element == this ? "(this Collection)" : String.valueOf(element));

			if (i.hasNext())
			{
				buffer.append(comma).append(space);
			}
		}

		buffer.append("]");
		return buffer.toString();
	}




	// RangeList.NodeRemovedListener


	private class NodeRemovedListener implements EventListener
	{
		/**
		 * Document the listener is currently registered on, so setListening can detach it when the
		 * owner changes.
		 */
		private Document owner;


		public void setOwner(Document newOwner)
		{
			this.owner = newOwner;
		}


		@Override
		public void handleEvent(Event evt)
		{
			// Nothing to adjust while the list is empty, and only DOMNodeRemoved events lead to a
			// change.
			if (!ranges.isEmpty())
			{
				Node node = (Node) evt.getTarget();
				if (evt.getType().equals("DOMNodeRemoved"))
				{
					onNodeRemoved(node);
				}
			}
		}


		/**
		 * A stored range equal to the removed node's own range is simply dropped; otherwise that
		 * node range is subtracted from every stored range with sibling merging, cutting or
		 * joining the ranges around it.
		 */
		private void onNodeRemoved(Node removedNode)
		{
			DomRange removedNodeRange = new DomRange(removedNode);

			if (!removeRange(removedNodeRange))
			{
				splitRange(removedNodeRange, true);
			}
		}


	} // RangeList.NodeRemovedListener




} // RangeList
