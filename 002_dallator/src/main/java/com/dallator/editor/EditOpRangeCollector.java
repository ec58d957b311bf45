package com.dallator.editor;

import com.dallator.edf.editop.EditFilter;
import com.dallator.edf.editop.EditOpGroup;
import com.dallator.edf.editop.RangeMatcher;
import com.dallator.edf.editop.RangeScanner;
import com.dallator.edf.format.FormatSet;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.CaretRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * This scanner collects the requested view matches.
 */
public final class EditOpRangeCollector extends RangeScanner
{

	/**
	 * Matched view nodes are collected.
	 */
	public static final int RESULT_NODE = 0;

	/**
	 * Matched view nodes are returned as special node-wrapping ranges.
	 */
	public static final int RESULT_WRAPPED_NODE = 1;

	/**
	 * The format value of each match is collected.
	 */
	public static final int RESULT_BLOCK = 2;

	/**
	 * The value text of each match's format value is collected.
	 */
	public static final int RESULT_BLOCK_INFO = 3;

	/**
	 * Scan bounds handed to the block iterator when finding the ancestor of each visited range.
	 */
	EditOptions bounds;

	EditOpGroup editOps;

	BlockRangeFinder blockIterator;

	FormatSet format;

	private RangeMatcher visitor;

	/**
	 * One of the RESULT_* constants; values outside 0..3 never produce results.
	 */
	int resultType = RESULT_NODE;
	/**
	 * Set only for the duration of a collect call and reset to null afterwards, so results never
	 * leak between scans.
	 */
	Collection results;

	/**
	 * Guards against reporting the same ancestor twice when several visited ranges resolve to it;
	 * cleared after every scan.
	 */
	HashSet visitedNodes;

	/**
	 * When true, addResult tells the iterator to stop after the first match.
	 */
	boolean stopOnFirst;

	/**
	 * Creates a new node collector with no editor kit and no bounds.
	 */
	public EditOpRangeCollector()
	{
		super();
	}

	/**
	 * Creates a new node collector operating on the given editor kit.
	 */
	public EditOpRangeCollector(final XMLEditorKit kit)
	{
		super();

		setKitIfChanged(kit);
	}

	/**
	 * Creates a copy of the given collector (see {@link #clone()}).
	 */
	public EditOpRangeCollector(final EditOpRangeCollector cloneSource)
	{
		super();

		// The kit is set first because setEditorKit also fetches the block iterator the copy
		// needs.
		setKitIfChanged(cloneSource.getEditorKit());

		setBackward(cloneSource.isBackward());

		setBounds(cloneSource.getBounds());

		final int editOpCount = cloneSource.getEditOpCount();
		// Filters are added one by one so the copy gets its own group rather than sharing the
		// source's.
		for (int i = 0; i < editOpCount; ++i)
		{
			addEditOp(cloneSource.getEditOp(i));
		}

		setFormat(cloneSource.getFormat());

		setResultType(cloneSource.getResultType());
	}

	@Override
	protected void setEditorKit(final XMLEditorKit newEditorKit)
	{
		super.setEditorKit(newEditorKit);

		if (newEditorKit != null)
		{
			// Cached here because every scan goes through it; with no kit the collect and
			// findFirst calls cannot run.
			blockIterator = newEditorKit.getBlockLevelIterator();
		}
		else
		{
			blockIterator = null;
		}
	}

	/**
	 * Sets the scan bounds.
	 */
	public void setBounds(final EditOptions bounds)
	{
		this.bounds = bounds;
	}

	/**
	 * Returns the scan bounds.
	 */
	public EditOptions getBounds()
	{
		return bounds;
	}

	/**
	 * Adds an edit filter. Nodes matched by the filters are skipped. Returns <code>true</code> if the
	 * filter could be added, otherwise <code>false</code>.
	 */
	public boolean addEditOp(final EditFilter editOp)
	{
		if (editOp != null)
		{
			if (editOps == null)
			{
				editOps = new EditOpGroup();
			}

			// The group is created lazily, so a collector without filters keeps editOps null.
			return editOps.add(editOp);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Removes an edit filter. Returns <code>true</code> if the filter could be removed, otherwise
	 * <code>false</code>.
	 */
	public boolean removeEditOp(final EditFilter editOp)
	{
		if (editOps != null)
		{
			return editOps.remove(editOp);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Queries the edit filter group; <code>false</code> if no filter was ever added.
	 *
	 * @see #addEditOp(EditFilter)
	 * @see #removeEditOp(EditFilter)
	 */
	public boolean hasEditOps()
	{
		if (editOps != null)
		{
			// Returns whether the group holds any filter, and false when no group exists.
			return editOps.size() > 0;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns the number of edit filters.
	 *
	 * @see #addEditOp(EditFilter)
	 * @see #removeEditOp(EditFilter)
	 */
	public int getEditOpCount()
	{
		if (editOps != null)
		{
			return editOps.size();
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Returns an edit filter.  The index must be within the [0,{@link #getEditOpCount()}-1] range.
	 *
	 * @see #addEditOp(EditFilter)
	 * @see #removeEditOp(EditFilter)
	 */
	public EditFilter getEditOp(final int index)
	{
		if (editOps != null)
		{
			// Returns null rather than failing when no filter was ever added, whatever the index.
			return editOps.get(index);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Sets the format filter.
	 */
	public void setFormat(final FormatSet format)
	{
		this.format = format;
	}

	/**
	 * Gets the format filter.
	 *
	 * @see #setFormat(FormatSet)
	 */
	public FormatSet getFormat()
	{
		return format;
	}

	/**
	 * Sets the result type.
	 *
	 * @see #RESULT_NODE
	 * @see #RESULT_WRAPPED_NODE
	 * @see #RESULT_BLOCK
	 * @see #RESULT_BLOCK_INFO
	 */
	public void setResultType(final int resultType)
	{
		this.resultType = resultType;
	}

	/**
	 * Returns the result type.
	 *
	 * @see #RESULT_NODE
	 * @see #RESULT_WRAPPED_NODE
	 * @see #RESULT_BLOCK
	 * @see #RESULT_BLOCK_INFO
	 */
	public int getResultType()
	{
		return resultType;
	}

	@Override
	public Collection collect(Range searchRange, final Collection results, final boolean clearResults)
	{
		// Clearing happens before the scan, so with clearResults false new matches are appended to
		// existing contents.
		if (clearResults)
		{
			if (results != null)
			{
				results.clear();
			}
		}

		try
		{
			// A null collection is allowed; addResult then creates an ArrayList on the first
			// match, which is what gets returned.
			this.results = results;

			ensureVisitor();

			blockIterator.applyEditOnRange(searchRange, visitor, isBackward());

			return this.results;
		}
		finally
		{
			// Reset in finally so an exception during the scan leaves no stale state for the next
			// call.
			this.results = null;
			if (visitedNodes != null)
			{
				visitedNodes.clear();
			}
		}

	}

	@Override
	public Collection collect(Range[] searchRanges, final Collection results, final boolean clearResults)
	{
		if (clearResults)
		{
			if (results != null)
			{
				results.clear();
			}
		}

		try
		{
			this.results = results;

			ensureVisitor();

			blockIterator.applyEditOnRanges(searchRanges, visitor, isBackward());

			return this.results;
		}
		finally
		{
			this.results = null;
			if (visitedNodes != null)
			{
				visitedNodes.clear();
			}
		}

	}

	@Override
	public Object findFirst(Range searchRange)
	{

		try
		{
			// Makes every successful addResult return true, stopping the iteration after the first
			// match.
			stopOnFirst = true;

			ensureVisitor();

			blockIterator.applyEditOnRange(searchRange, visitor, isBackward());

			// Results always hold an ArrayList here because addResult creates one when no
			// collection was given; null means nothing matched.
			return results == null ? null : ((ArrayList)results).get(0);

		}
		finally
		{

			stopOnFirst = false;
			this.results = null;

			if (visitedNodes != null)
			{
				visitedNodes.clear();
			}
		}

	}

	@Override
	public Object findFirst(Range[] searchRanges)
	{

		try
		{
			stopOnFirst = true;

			ensureVisitor();

			blockIterator.applyEditOnRanges(searchRanges, visitor, isBackward());

			return results == null ? null : ((ArrayList)results).get(0);

		}
		finally
		{

			stopOnFirst = false;
			this.results = null;

			if (visitedNodes != null)
			{
				visitedNodes.clear();
			}
		}

	}

	/**
	 * The matcher is created once and reused, since it only reads the collector's current fields.
	 */
	void ensureVisitor()
	{
		if (visitor == null)
		{
			visitor = new NodeMatcher();
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof EditOpRangeCollector)
		{
			final EditOpRangeCollector other = (EditOpRangeCollector) obj;

			// Kits are compared by identity, the other settings by value; visitedNodes and
			// stopOnFirst are transient and ignored.
			return (other.getEditorKit() == getEditorKit()) && (other.isBackward() == isBackward()) &&
				(other.resultType == resultType) && GeneralUtils.isEqual(other.bounds, bounds) &&
				GeneralUtils.isEqual(other.editOps, editOps) && GeneralUtils.isEqual(other.format, format);
		}
		else
		{
			return false;
		}
	}

	/**
	 * @return a copy created by the copy constructor.
	 */
	@Override
	public Object clone()
	{
		return new EditOpRangeCollector(this);
	}

	final class NodeMatcher implements RangeMatcher
	{

		public NodeMatcher()
		{
			super();
		}

		@Override
		public boolean visit(final Range range, final Node startNode,
			final int startNodeOffset,
			final Node endNode, final int endNodeEndNode)
		{
			// Each visited range is mapped to its ancestor within the bounds; ranges without one
			// are skipped.
			Node node = blockIterator.findAncestorMatching(range, bounds);

			if(node!=null)
			{
				if(visitedNodes == null)
				{
					visitedNodes = new HashSet();
				}
				// add returns false for an ancestor already seen in this scan, so it is handled
				// only once.
				if(visitedNodes.add(node))
				{

					if (editOps != null)
					{
						// A node matched by any edit filter is excluded and the scan continues.
						if (editOps.matches(new CaretRange(node)))
						{
							return false;
						}
					}

					if (format == null)
					{
						// Without a format filter only node results are possible; the block result
						// types collect nothing.
						switch (resultType)
						{
							case RESULT_NODE:
								return addResult(node);

							case RESULT_WRAPPED_NODE:
								return addResult(new CaretRange(node));

							default:
						}
					}
					else
					{
						// The node's format value is checked against the filter and reused as the
						// result for the block types.
						final FormatValue formatValue = format.getFormatDescriptor().getFormatValue(node);

						if (format.matches(formatValue))
						{
							switch (resultType)
							{
								case RESULT_NODE:
									// With a format filter, this result type stores the matched
									// node, as without one.
									return addResult(node);

								case RESULT_WRAPPED_NODE:
									return addResult(new CaretRange(node));

								case RESULT_BLOCK:
									return addResult(formatValue);

								case RESULT_BLOCK_INFO:
									return addResult(formatValue.getValueText());

								default:
							}
						}
					}
				}
			}

			// Returning false lets the iterator continue to the next range.
			return false;
		}

		private boolean addResult(final Object resultObject)
		{
			if (results == null)
			{
				results = new ArrayList();
			}

			results.add(resultObject);

			// The return value tells the iterator whether to stop.
			return stopOnFirst;
		}

	}



}
