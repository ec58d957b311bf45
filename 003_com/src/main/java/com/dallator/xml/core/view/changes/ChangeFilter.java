package com.dallator.xml.core.view.changes;

import static com.dallator.util.ClassNames.equal;
import static com.dallator.util.ClassNames.simpleName;

import com.dallator.util.dom.HandlerList;
import com.dallator.util.dom.MarkMatcher;
import com.dallator.util.dom.BoundaryRelation;
import com.dallator.util.dom.NodeRange;

/**
 * Query for tracked change sections.
 *
 * A filter consists of a range relation, the type of object to return for every match and a chain of node filters.
 */
public class ChangeFilter {

    /** Return type: filter without results */
    public static final int         UNDEFINED           = 0;

    /** Return type: tracked change section */
    public static final int         SECTION             = 1;

    /** Return type: section start node */
    public static final int         SECTION_START_NODE  = 2;

    /** Return type: section end node */
    public static final int         SECTION_END_NODE    = 3;

    /** Return type: all section nodes */
    public static final int         SECTION_NODES       = 4;

    /** Return type: change author property */
    public static final int         AUTHOR              = 5;

    /** Return type: change date property */
    public static final int         DATE                = 6;

    /** Return type: change type property */
    public static final int         TYPE                = 7;

    /** Relation between the query range and the change ranges */
    private BoundaryRelation            rangeRelation       = BoundaryRelation.PRECEDING;

    /** Type of altered nodes to return */
    private int                     returnType          = UNDEFINED;

    /** Change node filter combiner */
    private HandlerList      changeFilter;

    /**
     * Creates a <code>ChangeFilter</code> without sub filters and with return type <code>UNDEFINED</code>.
     */
    public ChangeFilter() {
        super();
    }

    /**
     * Creates a copy of the specified change filter.
     *
     * @param src <code>ChangeFilter</code> to copy
     * @see Object#clone()
     */
    public ChangeFilter(ChangeFilter src) {
        // src must not be null. Values pass through the setters, so the return type is checked
        // again.
        super();

        // copy filter data
        setRangeRelation(src.getRangeRelation());
        setReturnType(src.getReturnType());

        // copy sub filters
        for (int index = 0, len = src.getFilterCount(); index < len; index++) {
            // Sub filters are added by reference. The copy gets its own chain but shares the
            // filter objects with src.
            addFilter(src.getFilter(index));
        }
        // end for
    }

    /**
     * Sets the relation used for matching the query range against change ranges.
     *
     * @param relation a <code>BoundaryRelation</code> mode
     * @see #getRangeRelation()
     */
    public final void setRangeRelation(BoundaryRelation relation) {
        this.rangeRelation = relation;
    }

    /**
     * Returns the relation used for matching the query range against change ranges.
     *
     * @return a <code>BoundaryRelation</code> value
     * @see #setRangeRelation(BoundaryRelation)
     */
    public final BoundaryRelation getRangeRelation() {
        return this.rangeRelation;
    }

    /**
     * Sets the type of object returned by the entry functions.
     *
     * @param returnType type ID
     * @see #getReturnType()
     */
    public final void setReturnType(int returnType) {
        // Accepts only the contiguous range UNDEFINED (0) to TYPE (7). A new return type above
        // TYPE needs this bound and returnTypeName extended.
        if (returnType >= UNDEFINED && returnType <= TYPE) {
            this.returnType = returnType;
        } else {
            throw new IllegalArgumentException("Invalid return type: " + returnType);
        }
        // end if
    }

    /**
     * Returns the type of object returned for every matching node.
     *
     * @return return type ID
     * @see #setReturnType(int)
     */
    public final int getReturnType() {
        return this.returnType;
    }

    /**
     * Adds a new node filter to this change filter.
     *
     * @param filter new filter
     * @return <code>true</code> if filter was added successfully
     */
    public final boolean addFilter(MarkMatcher filter) {
        // Null is rejected with false. The chain is created on the first successful call, so a
        // null chain means no filter was ever added.
        if (filter != null) {
            if (this.changeFilter == null) {
                this.changeFilter = new HandlerList();
            }
            // end if
            return this.changeFilter.addHandler(filter);
        }
        // end if
        return false;
    }

    /**
     * Removes the specified node filter from this change filter.
     *
     * @param filter filter to remove
     * @return <code>true</code> if filter was removed successfully
     */
    public final boolean removeFilter(MarkMatcher filter) {
        // Without a chain there is nothing to remove, so the result is false.
        return (this.changeFilter != null)
               ? this.changeFilter.removeHandler(filter)
               : false;
    }

    /**
     * Clears the filter chain of this change filter.
     *
     * @return <code>true</code> if filters were cleared successfully
     */
    public final boolean hasFilters() {
        return (this.changeFilter != null)
               ? this.changeFilter.clearHandlers()
               : false;
    }

    /**
     * Returns the number of sub filters contained in this change filter.
     *
     * @return count of sub filters
     */
    public final int getFilterCount() {
        // A filter that never had a sub filter added reports 0 and has no chain object.
        return (this.changeFilter != null)
               ? this.changeFilter.handlerCount()
               : 0;
    }

    /**
     * Returns the specified filter contained in this change filter.
     *
     * @param index filter ID
     * @return indexed filter or <code>null</code>
     */
    public final MarkMatcher getFilter(int index) {
        return (this.changeFilter != null)
               ? this.changeFilter.getHandler(index)
               : null;
    }

    /**
     * Tests whether the specified <code>NodeRange</code> is accepted by the filter chain.
     *
     * @param section input object
     * @return <code>true</code> if the section is accepted, <code>false</code> otherwise or if there are no filters
     */
    public final boolean matches(NodeRange section) {
        // A filter that never had a sub filter added matches no section at all.
        return (this.changeFilter != null)
            ? this.changeFilter.matches(section)
            : false;
    }

    /**
     * Tests whether this change filter is logically equal to another object. A <code>ChangeFilter</code> is equal to another
     * filter if return type, range relation and filter chain are equal.
     *
     * @param obj object to compare
     * @return <code>true</code> if objects are logically equal, <code>false</code> otherwise
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;

        if (obj == this) {
            isEqual = true;
        } else if (obj instanceof ChangeFilter) {
            // These are the same three fields hashCode combines. Keep both methods in step when
            // adding state.
            ChangeFilter filter = (ChangeFilter)obj;

            // compare filter properties
            isEqual = (filter.returnType == this.returnType)
                      && equal(filter.rangeRelation, this.rangeRelation)
                      && equal(filter.changeFilter, this.changeFilter);
        }
        // end if

        return isEqual;
    }

    /**
     * Computes an <code>int</code> representation of this filter object usable as hash key.
     *
     * @return <code>int</code> hash code
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // For example, SECTION (1) with a null relation and no chain gives 1 * 9371 = 9371.
        int hashCode = this.returnType * 9371;

        // add range relation contribution
        if (this.rangeRelation != null) {
            hashCode += this.rangeRelation.hashCode();
        }

        // add change filter contribution
        if (this.changeFilter != null) {
            hashCode += this.changeFilter.hashCode();
        }
        // end if

        return hashCode;
    }

    /**
     * Creates a copy of this change filter.
     */
    @Override
    public Object clone() {
        // Goes through the copy constructor, so subclass instances also come back as a plain
        // ChangeFilter that shares its sub filter objects.
        return new ChangeFilter(this);
    }

    /**
     * Returns a string representation of this change filter.
     *
     * @return <code>String</code> representation
     * @see Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder strBuffer = new StringBuilder();

        // open element
        strBuffer.append(simpleName(getClass()));
        strBuffer.append("[rangeRelation=\"");

        // add range matcher
        strBuffer.append(this.rangeRelation);

        // add return type
        strBuffer.append("\",returnType=\"");
        strBuffer.append(returnTypeName(this.returnType));

        // add change filter
        strBuffer.append("\",changeFilter=");

        // An absent or empty chain prints nothing, leaving output that ends in changeFilter=].
        if (this.changeFilter != null
                && this.changeFilter.handlerCount() > 0) {
            strBuffer.append(this.changeFilter.toString());
        }
        // end if

        // close element
        strBuffer.append("]");

        return strBuffer.toString();
    }

    /**
     * Creates a <code>ChangeFilter</code> with all default values. The resulting filter has no sub filters and returns
     * <code>NodeRange</code> objects for every match.
     *
     * @return new filter
     */
    public static ChangeFilter createSection() {
        ChangeFilter filter = new ChangeFilter();

        // set return value
        filter.setReturnType(ChangeFilter.SECTION);

        return filter;
    }

    /**
     * Creates a <code>ChangeFilter</code> with default range relation, no sub filters and the given return type.
     *
     * @param returnType return type specifier
     * @return new filter
     */
    public static ChangeFilter create(int returnType) {
        // An out-of-range returnType throws IllegalArgumentException from setReturnType.
        ChangeFilter filter = new ChangeFilter();

        // set return type
        filter.setReturnType(returnType);

        return filter;
    }

    /**
     * Resolves the specified return type to its symbolic name (debug method).
     *
     * @param returnType validated return type ID
     * @return symbolic name
     */
    private static final String returnTypeName(int returnType) {
        String typeName = null;

        // insert type name
        switch (returnType) {
            case UNDEFINED:
                typeName = "UNDEFINED";
                break;
            case SECTION:
                typeName = "SECTION";
                break;
            case SECTION_START_NODE:
                typeName = "SECTION_START_NODE";
                break;
            case SECTION_END_NODE:
                typeName = "SECTION_END_NODE";
                break;
            case SECTION_NODES:
                typeName = "SECTION_NODES";
                break;
            case AUTHOR:
                typeName = "AUTHOR";
                break;
            case DATE:
                typeName = "DATE";
                break;
            case TYPE:
                typeName = "TYPE";
                break;
            // Unreachable for values accepted by setReturnType. StringBuilder would print a null
            // name as "null".
            default:
                typeName = null;
        }
        // end switch

        return typeName;
    }

}
