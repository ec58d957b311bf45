package com.dallator.edf.editop;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.EditOptions;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.format.FormatSet;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Scanner that walks the block ranges of a DOM range and collects matches through an internal
 * RangeCollector filter. The mode field selects what is stored per match: the range, its element,
 * its FormatValue or that value's text. Scan state lives in fields, so one instance must not run
 * two scans at the same time.
 */
public class RangeEditOperation extends RangeScanner {
	EditOptions startPolicy = EditOptions.MOVE_OPTIONS;
	EditOptions endPolicy = EditOptions.NO_OPTIONS;
	EditOpGroup filters;
	FormatSet format;
	/**
	 * Starts in rangeMode; formatMode and formatInfoMode only collect when a format is set.
	 */
	int mode = rangeMode;
	BlockRangeFinder iterator;
	/** Filter instance. */
	private EditFilter rangeFilter;
	/** Current result collection, intermediate storage for result while scan is running. */
	Collection results;
	/** Flag for single result scans. */
	boolean singleResult;
	
	/** Collect matched ranges. */
	public static final int rangeMode = 0;
	/** Collect DOM node corresponding to matched range. */
	public static final int nodeMode = 1;
	/** Collect FormatValue instance for matched range. */
	public static final int formatMode = 2;
	/** Collect string representation of FormatValue instance for matched range. */
	public static final int formatInfoMode = 3;

	
	/**
	 * Creates an instance not configured for action.
	 */
	public RangeEditOperation() {
		// nothing to do
	}

	
	/**
	 * Creates an instance with a given edit context.
	 * @param kit
	 */
	public RangeEditOperation(final XMLEditorKit kit) {
		setEditorKit(kit);
	}
	
	
	/**
	 * Copy constructor.
	 * @param op
	 */
	public RangeEditOperation(final RangeEditOperation op) {
		setEditorKit(op.getEditorKit());
		setBackward(op.isBackward());
		setStartPolicy(op.getStartPolicy());
		setEndPolicy(op.getEndPolicy());
		for (int i = 0, len = op.filterCount(); i < len; i++) {
			addFilter(op.getFilter(i));
		}
		setFormat(op.getFormat());
		setMode(op.getMode());
	}


	@Override
	protected void updateEditorKit(final XMLEditorKit kit) {
		super.updateEditorKit(kit);
		if (kit != null) {
			iterator = kit.getBlockLevelIterator();
		} else {
			iterator = null;
		}
	}


	/**
	 * Specifies options used to map the first range boundary to a
	 * block boundary.
	 * @param policy
	 */
	public void setStartPolicy(final EditOptions policy) {
		startPolicy = policy;
	}
	/**
	 * Returns options used to adjust the first range boundary.
	 * @return the start options
	 */
	public EditOptions getStartPolicy() {
		return startPolicy;
	}
	
	
	/**
	 * Specifies options used to map the last range boundary to a
	 * block boundary.
	 * @param policy
	 */
	public void setEndPolicy(final EditOptions policy) {
		endPolicy = policy;
	}
	/**
	 * Returns options used to adjust the last range boundary.
	 * @return the end options
	 */
	public EditOptions getEndPolicy() {
		return endPolicy;
	}
	
	
	/**
	 * Adds a filter that is applied to the ranges found in a scan.
	 * RangeEditOperation.RangeCollector ignores ranges matched by
	 * the installed filters.
	 * @param filter
	 * @return boolean
	 */
	public boolean addFilter(final EditFilter filter) {
		if (filter != null) {
			if (filters == null) {
				filters = new EditOpGroup();
			}
			return filters.add(filter);
		} else {
			return false;
		}
	}
	
	
	/**
	 * Removes a filter.
	 * @param filter
	 * @return boolean
	 */
	public boolean removeFilter(final EditFilter filter) {
		if (filters != null) {
			return filters.remove(filter);
		} else {
			return false;
		}
	}
	
	
	/**
	 * Checks whether at least one filter is installed.
	 * @return boolean
	 */
	public boolean hasFilters() {
		if (filters != null) {
			return filters.hasItems();
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the number of installed filters.
	 * 
	 * @return int
	 */
	public int filterCount() {
		if (filters != null) {
			return filters.size();
		} else {
			return 0;
		}
	}

	
	/**
	 * Returns a filter instance.
	 * @param idx 0..<filterCount()
	 * @return the filter
	 */
	public EditFilter getFilter(final int idx) {
		if (filters != null) {
			return filters.get(idx);
		} else {
			return null;
		}
	}
	

	/**
	 * Sets the format to be used in matches.
	 * @param format
	 */
	public void setFormat(final FormatSet format) {
		this.format = format;
	}
	
	
	/**
	 * Returns the format set used in matching.
	 * @return the format set
	 */
	public FormatSet getFormat() {
		return format;
	}


	/**
	 * Sets the collection mode to be used in scan operations.
	 * @param mode
	 * 
	 */
	public void setMode(final int mode) {
		this.mode = mode;
	}
	
	
	public int getMode() {
		return mode;
	}
	
	/**
	 * Iterates over block ranges contained in a given range and collects
	 * the matches for which startPolicy and endPolicy can be applied.
	 * @param rs
	 * @param results collection receiving the matches, may be null
	 * @param clear if true, results is cleared first
	 * @return the collected matches, or null if results was null and nothing matched
	 */
	@Override
	public Collection scan(final Range rs, final Collection results, final boolean clear) {
		if (clear && results != null) {
			results.clear();
		}
		try {
			// The collector appends to this field and creates an ArrayList if it is null, so the
			// returned collection may be a new one rather than the one passed in.
			this.results = results;
			initFilter();
			// The boolean result is ignored; matches arrive only through rangeFilter's side
			// effects.
			iterator.canApplyToRange(rs, startPolicy, endPolicy, rangeFilter, isBackward());
			
			return this.results;
		} finally {
			// Reset in finally so a later scan never appends to a collection left over from an
			// earlier or failed call.
			this.results = null;
		}
	}
	

	/**
	 * Iterates over block ranges contained in the spanned range and collects
	 * the matches for which startPolicy and endPolicy can be applied.
	 * @param rs
	 * @param results collection receiving the matches, may be null
	 * @param clear if true, results is cleared first
	 * @return the collected matches, or null if results was null and nothing matched
	 */
	@Override
	public Collection scanSpan(final Range[] rs, final Collection results, final boolean clear) {
		if (clear && results != null) {
			results.clear();
		}
		try {
			this.results = results;
			initFilter();
			// spanRanges returns null for a null array or null end ranges; what the iterator then
			// does with a null range is up to it.
			iterator.canApplyToRange(spanRanges(rs), startPolicy, endPolicy, rangeFilter, isBackward());
			return this.results;
		} finally {
			this.results = null;
		}
	}
	
	
	/**
	 * Iterates over block ranges contained in a given range and returns
	 * the first match for which startPolicy and endPolicy can be applied.
	 * @param rs the range to scan
	 * @return the first match or null
 	 */
	@Override
 	public Object firstResult(final Range rs) {
 		try {
 			// With singleResult set, collect returns true after the first match, and the iterator
 			// is expected to stop there.
 			singleResult = true;
 			initFilter();
			iterator.canApplyToRange(rs, startPolicy, endPolicy, rangeFilter, isBackward());
			// results stays null when nothing matched, so null means no match. The cast holds
			// because collect is the only code that creates the list here.
			if (results == null) {
				return null;
			} else {
				return ((ArrayList)results).get(0);
			}
 		} finally {
 			singleResult = false;
 			// Cleared so the next single-result call starts empty. A caller's collection is never
 			// involved in this path.
 			results = null;
 		}
 	}
 	
 	/**
	 * Iterates over block ranges contained "between" a collection of ranges
	 * and returns the first match for which startPolicy and endPolicy can be
	 * applied.
 	 * @param spanned an array of Range instances
 	 * @return the first match or null
 	 */
	@Override
 	public Object firstSpanResult(final Range[] spanned) {
 		try {
 			singleResult = true;
 			initFilter();
			iterator.canApplyToRange(spanRanges(spanned), startPolicy, endPolicy, rangeFilter, isBackward());
			if (results == null) {
				return null;
			} else {
				return ((ArrayList)results).get(0);
			}
 		} finally {
 			singleResult = false;
 			results = null;
 		}
 	}
 	
 	
 	/**
 	 * The collector is created lazily and reused. It reads filters, format and mode live, so
 	 * changes after creation still take effect.
 	 */
 	void initFilter() {
 		if (rangeFilter == null) {
 			rangeFilter = new RangeCollector();
 		}
 	}
 	
 	
 	/**
 	 * Builds one range from the start of the first element to the end of the last, e.g.
 	 * [a..b],[c..d] becomes a..d. Elements in between are not checked. An empty array throws
 	 * ArrayIndexOutOfBoundsException.
 	 */
 	Range spanRanges(final Range[] span) {
 		if (span != null) {
 			final Range first = span[0];
 			final Range last = span[span.length - 1];
 			if (first != null && last != null) {
 				return new CaretRange(
 						first.getStartContainer(), first.getStartOffset(),
 						last.getEndContainer(), last.getEndOffset());
 			} else {
 				return null;
 			}
 		} else {
 			return null;
 		}
 	}
	
	
	/**
	 * Compares two RangeEditOperation instances for equality.
	 * @param obj
	 * @return boolean
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof RangeEditOperation) {
			final RangeEditOperation o = (RangeEditOperation)obj;
			// The editor kit is compared by identity and the other fields by value. rangeFilter
			// and the scan state are not part of equality.
			return o.getEditorKit() == getEditorKit()
				&& o.isBackward() == isBackward()
				&& o.mode == mode
				&& GeneralUtils.isEqual(o.startPolicy, startPolicy)
				&& GeneralUtils.isEqual(o.endPolicy, endPolicy)
				&& GeneralUtils.isEqual(o.filters, filters)
				&& GeneralUtils.isEqual(o.format, format);
		} else {
			return false;
		}
	}
	
	
	/**
	 * Creates a copy of this instance.
	 * @return RangeEditOperation
	 */
	@Override
	public Object clone() {
		// The copy shares filter and format instances with this one; only the filter group itself
		// is rebuilt.
		return new RangeEditOperation(this);
	}

	
	/**
	 * A filter that collects applicable ranges.
	 */
	final class RangeCollector implements EditFilter {
		
		@Override
		public boolean accepts(final Range rs) {
			if (filters != null) {
				// Filters act as exclusions: a range matched by any of them is rejected before the
				// mode is checked.
				if (filters.matches(rs)) {
					// ignore blocks matched by filters
					return false;
				}
			}
			
			if (format == null) {
				// no format set, just collects all ranges
				switch (mode) {
					case rangeMode:
						return collect(rs);
					case nodeMode:
						final Node element = DomDisplayUtils.getElement(rs);
						if (element != null) {
							return collect(element);
						}
						break;
				}
			} else {
				// a format set is specified
				final FormatValue value = getEditorKit().getFormatForElement(rs, format.getFormatDescriptor());
				if (format.matches(value)) {

					switch (mode) {
						case rangeMode:
							return collect(rs);
						case nodeMode:
							final Node element = DomDisplayUtils.getElement(rs);
							if (element != null) {
								return collect(element);
							}
							break;
						case formatMode:
							return collect(value);
						case formatInfoMode:
							// Assumes getFormatForElement returned a non-null value whenever
							// format.matches accepted it.
							return collect(value.getValueText());
					}
				}
			}
			return false;
		}
		
		
		/**
		 * The return value tells the iterator whether to stop: true only in single-result scans.
		 */
		private boolean collect(final Object match) {
			if (results == null) {
				results = new ArrayList();
			}
			results.add(match);
			return singleResult;
		}
		
	}
	
}
