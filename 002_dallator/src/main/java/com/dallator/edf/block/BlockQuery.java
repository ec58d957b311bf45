package com.dallator.edf.block;

import com.dallator.edf.editop.EditFilter;
import com.dallator.edf.editop.EditOpGroup;
import com.dallator.edf.format.FormatSet;
import com.dallator.util.GeneralUtils;

import org.w3c.dom.ranges.Range;

final class BlockQuery {

	//////////////////////////////////////////////////////////////////////////
	//	Class Constants
	//////////////////////////////////////////////////////////////////////////

	/**
	 * The return type FRAGMENT.
	 */
	public static final int FRAGMENT =					1;
	/**
	 * The return type FORMAT.
	 */
	public static final int FORMAT =					3;
	/**
	 * The return type NODE.
	 */
	public static final int NODE =					2;
	/**
	 * The return type STRING.
	 */
	public static final int STRING =					4;
	/**
	 * The return type UNDEFINED.
	 */
	public static final int UNDEFINED =				0;


	//////////////////////////////////////////////////////////////////////////
	//	Construction
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Initializes a BlockQuery.
	 */
	public BlockQuery() {
	}
	
	/**
	 * Initializes a BlockQuery with the values of the given source.
	 * @param source to copy values from.
	 */
	public BlockQuery(
		BlockQuery source
	) {

		// Filters are added one by one rather than by sharing the source's group, so the copy gets
		// its own EditOpGroup and later addFilter or removeFilter calls on either query leave the
		// other alone. The filters themselves are shared.
		int filters = source.getFilterCount();
		for (int i = 0; i < filters; i++) {
			addFilter(source.getFilter(i));
		}
		setFormatSet(source.getFormatSet());
		setReturnType(source.getReturnType());
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	//	Properties
	//////////////////////////////////////////////////////////////////////////

	private EditOpGroup elementFilter;

	/**
	 * Adds the given filter to the query.
	 * @param filter to accept.
	 */
	public final boolean addFilter(
		EditFilter filter
	) {

		// A null filter is ignored and reported as not added. The group is created lazily, so a
		// query that never had a filter keeps elementFilter null, and every accessor below treats
		// null as empty.
		if (filter != null) {
			if (elementFilter == null) {
				elementFilter = new EditOpGroup();
			}

			return elementFilter.add(filter);
		}

		return false;
	}
		
	/**
	 * Removes the given filter from the query.
	 * @param filter to remove.
	 */
	public final boolean removeFilter(
		EditFilter filter
	) {

		if (elementFilter != null) {
			return elementFilter.remove(filter);
		}

		return false;
	}
		
	/**
	 * Returns whether the query holds any filter.
	 * @return whether the filter group holds a filter, or false if no filter was ever added.
	 */
	public final boolean hasFilter() {

		if (elementFilter != null) {
			return elementFilter.size() > 0;
		}
		
		return false;
	}
		
	/**
	 * Returns the number of filters contained in the query.
	 * @return the number of filters contained in the query.
	 */
	public final int getFilterCount() {

		if (elementFilter != null) {
			return elementFilter.size();
		}
		
		return 0;
	}
		
	/**
	 * Returns filter at the specified position in the filter of the query.
	 * @param index
	 * @return the filter at the specified position in the filter of the query.
	 */
	public final EditFilter getFilter(
		int index
	) {

		if (elementFilter != null) {
			// With no group, null is returned for any index. With a group, range checking is left
			// to EditOpGroup.get.
			return elementFilter.get(index);
		}
		
		return null;
	}
		
	/**
	 * Returns whether the filters of the query accept the given range.
	 * <br>A query without filters accepts no range.
	 * @param range to check.
	 * @return whether the query accepts the given range.
	 * @see #addFilter
	 */
	public final boolean acceptsRange(
		Range range
	) {

		// With no group, every range is rejected, which matches the class comment that a query
		// without filters accepts no range.
		if (elementFilter != null) {
			return elementFilter.matches(range);
		}
		
		return false;
	}
		
	FormatSet formatSet;
	
	/**
	 * Sets the set of formats used as a filter.
	 * @param set of formats to set.
	 */
	public final void setFormatSet(
		FormatSet set
	) {

		// The set is stored by reference, so the copy constructor and clone share one FormatSet
		// with the source.
		this.formatSet = set;
	}

	/**
	 * Returns the set of formats used as a filter.
	 * @return the set of formats used as a filter.
	 */
	public final FormatSet getFormatSet() {

		return this.formatSet;
	}

	
	private int returnType = UNDEFINED;
	
	/**
	 * Sets the return type that the query should return in case of a match.
	 * @param type to set.
	 * @see #UNDEFINED
	 * @see #FRAGMENT
	 * @see #NODE
	 * @see #FORMAT
	 * @see #STRING
	 */
	public final void setReturnType(
		int type
	) {

		// Only the contiguous codes UNDEFINED (0) through STRING (4) are accepted. A new return
		// type must stay inside this range, or this bound must move, and returnTypeName needs a
		// matching case.
		if (type < UNDEFINED || type > STRING) {
			throw new IllegalArgumentException("Invalid return type: "+type);
		}

		this.returnType = type;
	}
	
	/**
	 * returns the return type that the query should return in case of a match.
	 * @return the return type that the query should return in case of a match.
	 * @see #UNDEFINED
	 * @see #FRAGMENT
	 * @see #NODE
	 * @see #FORMAT
	 * @see #STRING
	 */
	public final int getReturnType() {
		
		return this.returnType;
	}
		


	//////////////////////////////////////////////////////////////////////////
	//	INTERFACE java.lang.Object
	//////////////////////////////////////////////////////////////////////////

	/**
	 * @see java.lang.Object#equals
	 */
	public boolean equals(
		Object o
	) {

		if (o == this) {
			return true;
		}
		
		if (o instanceof BlockQuery) {
			BlockQuery q = (BlockQuery) o;
			// Two queries with no filters are equal whether elementFilter is null or an empty
			// group only if GeneralUtils.isEqual treats those alike. A query whose filters were
			// all removed keeps a non-null group.
			return q.returnType == returnType &&
				GeneralUtils.isEqual(q.formatSet, formatSet) &&
				GeneralUtils.isEqual(q.elementFilter, elementFilter);
		}

		return false;
	}

	/**
	 * @see java.lang.Object#hashCode
	 */
	public int hashCode() {

		// The return type is scaled by a large odd constant before the member hashes are added, so
		// queries that differ only in return type still spread apart. Int overflow simply wraps.
		int code = 858993503 * returnType;
		if (formatSet != null) {
			code += formatSet.hashCode();
		}
		if (elementFilter != null) {
			code += elementFilter.hashCode();
		}
		
		return code;
	}

	/**
	 * @see java.lang.Object#clone
	 */
	public Object clone() {

		return new BlockQuery(this);
	}
	
	/**
	 * @see java.lang.Object#toString
	 */
	public String toString() {

		StringBuffer b = new StringBuffer();
		b.append(GeneralUtils.getClassSimpleName(getClass()));
		b.append("[returnType=\"");
		b.append(returnTypeName(returnType));
		b.append("\",formatSet=");
		b.append(formatSet);
		b.append(",elementFilter=");
		// An empty or absent filter group prints nothing after "elementFilter=".
		if (elementFilter != null && elementFilter.size() > 0) {
			b.append(elementFilter.toString());
		}
		b.append("]");

		return b.toString();
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	//	PUBLIC STATIC FACTORY METHODS
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a query with the return type {@link #NODE}.
	 */
	public static BlockQuery createNodeQuery() {

		BlockQuery q = new BlockQuery();
		q.setReturnType(NODE);

		return q;
	}
	

	//////////////////////////////////////////////////////////////////////////
	//	CLASS HELPER METHODS
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Returns a string describing the given return type.
	 * @param returnType to describe.
	 * @return a string describing the given return type.
	 */
	private static final String returnTypeName(
		int returnType
	) {
		
		switch (returnType) {
			case FRAGMENT:
				return "FRAGMENT";
			case FORMAT:
				return "FORMAT";
			case NODE:
				return "NODE";
			case UNDEFINED:
				return "UNDEFINED";
			case STRING:
				return "STRING";
		}
		
		// Only reachable for a code outside 0 to 4, which setReturnType already rejects.
		return null;
	}
}
