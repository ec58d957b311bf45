package com.dallator.util.dom;

import com.dallator.util.SystemToolkit;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Immutable wrapper for the four relations defined between two <code>Range</code>s.
 * 
 */
public class RangeRelation {

    /** Unspecified relation. */
    public static final int UNDEFINED = 0;

    /**
     * Used for relations of type "before"
     */
    public static final int LOWER = 1;

    /**
     * Used for relations of type "before or equal"
     */
    public static final int LOWER_OR_EQUAL = 2;

    /** Used for relations of type "behind" */
    public static final int GREATER = 3;

    /**
     * Used for relations of type "equal or greater"
     */
    public static final int GREATER_OR_EQUAL = 4;
    
    /** Used for relations of type "equal" */
    public static final int EQUAL = 5;
    
    /**
     * Each relation is given as (startToEnd, endToStart, startToStart, endToEnd). Example: start
     * before the other's end and end behind its start means the two ranges overlap.
     */
    public static final RangeRelation INTERSECTION = new RangeRelation(LOWER, GREATER, UNDEFINED, UNDEFINED);
    
    public static final RangeRelation NO_INTERSECTION = new RangeRelation(GREATER, LOWER, UNDEFINED, UNDEFINED);
    
    public static final RangeRelation START_INSIDE = new RangeRelation(LOWER, GREATER, GREATER, UNDEFINED);

    public static final RangeRelation END_INSIDE = new RangeRelation(LOWER, GREATER, UNDEFINED, LOWER);
    
    public static final RangeRelation BOTH_INSIDE = new RangeRelation(LOWER, GREATER, GREATER, LOWER);
    
    public static final RangeRelation BOTH_OUTSIDE = new RangeRelation(LOWER, GREATER, LOWER, GREATER);
    
    private final int startToEnd;

    private final int endToStart;

    private final int startToStart;

    private final int endToEnd;
    
    /**
     * Cached hash code. 0 means not yet computed, so a real hash of 0 is computed again on every
     * call.
     */
    private int hash;
    
    //---Constructors-------------------------------------------------------------------------------
    /**
     * Creates a new RangeRelation for all startToEnd, endToStart, startToStart, and endToEnd
     * relations. By specifying <code>UNDEFINED</code> for all of that parameters, both
     * ranges have no relation to each other at all.
     * Any combination of relations can be filtered for, that is, the <code>intersection</code>
     * is, where both of them are independantly related.
     * @param startToEnd
     * @param endToStart
     * @param startToStart
     * @param endToEnd
     * 
     * @throws IllegalArgumentExceptin If any of the provided parameters are not one of the
     * <code>UNDEFINED</code>, <code>LOWER</code>, <code>LOWER_OR_EQUAL</code>, <code>GREATER</code>,
     * <code>GREATER_OR_EQUAL</code>, or <code>EQUAL</code> constants of this class.
     */
    public RangeRelation(int startToEnd, int endToStart, int startToStart, int endToEnd) {
        if (!isValidRelation(startToEnd)) {
            throw new IllegalArgumentException("Invalid startToEnd relation: " + startToEnd);
        }
        if (!isValidRelation(endToStart)) {
            throw new IllegalArgumentException("Invalid endToStart relation: " + endToStart);
        }
        if (!isValidRelation(startToStart)) {
            throw new IllegalArgumentException("Invalid startToStart relation: " + startToStart);
        }
        if (!isValidRelation(endToEnd)) {
            throw new IllegalArgumentException("Invalid endToEnd relation: " + endToEnd);
        }
        this.startToEnd = startToEnd;
        this.endToStart = endToStart;
        this.startToStart = startToStart;
        this.endToEnd = endToEnd;
    }

    //---RangeRelation------------------------------------------------------------------------------
    /**
     * The relation between starting point of first and ending point of second range.
     */    
    public final int getStartToEnd() {
        return startToEnd;
    }

    /**
     * The relation between ending point of first and starting point of second range.
     */    
    public final int getEndToStart() {
        return endToStart;
    }

    /**
     * The relation between starting points of both ranges.
     */    
    public final int getStartToStart() {
        return startToStart;
    }

    /**
     * The relation between ending point of first and ending point of second range.
     */    
    public final int getEndToEnd() {
        return endToEnd;
    }

    /**
     * Returns whether the relations apply to the boundary points derived from the
     * <code>Section</code> and the descriptor. The descriptor decides whether the start
     * and the end are placed before, behind, or inside the section's start and end nodes.
     * 
     * @param section The <code>Section</code> providing the start and end nodes.
     * @param descriptor The <code>RangeDescriptor</code> determining the locations of the
     * boundary points relative to the section's nodes.
     * @param range The <code>Range</code> to check against.
     * 
     * @return Whether all relations apply; <code>false</code> if any argument is <code>null</code>.
     */
    public boolean appliesTo(Section section, RangeDescriptor descriptor, Range range) {
        if (section == null || descriptor == null || range == null) {
            return false;
        } else {
            Node current = section.getStartNode();
            Node iStartN;
            int iStartO;
            // Location codes: 1 is before the node, 2 is after it, 3 is the start of its content,
            // and 4 is the end of its content (maximum offset).
            switch (descriptor.getStartLocation()) {
            case 1:
                iStartN = current.getParentNode();
                iStartO = DOMToolkit.indexOf(current);
                break;
            case 2:
                iStartN = current.getParentNode();
                // A boundary point after a node lies at the next child index of its parent.
                // Example: the third child (index 2) gives offset 3.
                iStartO = DOMToolkit.indexOf(current) + 1;
                break;
            case 3:
                iStartN = current;
                iStartO = 0;
                break;
            case 4:
                iStartN = current;
                iStartO = BoundaryPoint.getMaxOffset(current);
                break;
            default:
                throw new IllegalArgumentException("invalid start descriptor");
            }
            current = section.getEndNode();
            Node iEndN;
            int iEndO;
            switch (descriptor.getEndLocation()) {
            case 1:
                iEndN = current.getParentNode();
                iEndO = DOMToolkit.indexOf(current);
                break;
            case 2:
                iEndN = current.getParentNode();
                iEndO = DOMToolkit.indexOf(current) + 1;
                break;
            case 3:
                iEndN = current;
                iEndO = 0;
                break;
            case 4:
                iEndN = current;
                iEndO = BoundaryPoint.getMaxOffset(current);
                break;
            default:
                throw new IllegalArgumentException("invalid end descriptor");
            }
            return appliesTo(iStartN, iStartO, iEndN, iEndO, range);
        }
    }

    /**
     * Returns whether all relations of this RangeRelation apply between the range given
     * by the start and end boundary points and the provided <code>Range</code>.
     * @param startNode The container of the start boundary point.
     * @param startOffset The offset of the start boundary point.
     * @param endNode The container of the end boundary point.
     * @param endOffset The offset of the end boundary point.
     * @param range The <code>Range</code> to check against.
     * 
     * @return Whether all relations apply; <code>false</code> if any node or the range is <code>null</code>.
     */
    public boolean appliesTo(Node startNode, int startOffset, Node endNode, int endOffset, Range range) {
        if (startNode == null || endNode == null || range == null) {
            return false;
        } else if (this == NO_INTERSECTION) {
            return !INTERSECTION.appliesTo(startNode, startOffset, endNode, endOffset, range);
        } else {
            Node rangeEndNode = range.getEndContainer();
            int    rangeEndOffset = range.getEndOffset();
            // UNDEFINED relations are not checked. The first unmet relation returns false.
            if (startToEnd != UNDEFINED) {
                final short relation = BoundaryPoint.compareBoundaryPoints(startNode, startOffset, rangeEndNode, rangeEndOffset);
                if (!satisfies(relation, startToEnd)) {
                    return false;
                }
            }

            Node rangeStartNode = range.getStartContainer();
            int    rangeStartOffset = range.getStartOffset();
            if (endToStart != UNDEFINED) {
                final short relation = BoundaryPoint.compareBoundaryPoints(endNode, endOffset, rangeStartNode, rangeStartOffset);
                if (!satisfies(relation, endToStart)) {
                    return false;
                }
            }

            if (startToStart != UNDEFINED) {
                final short relation = BoundaryPoint.compareBoundaryPoints(startNode, startOffset, rangeStartNode, rangeStartOffset);
                if (!satisfies(relation, startToStart)) {
                    return false;
                }
            }

            if (endToEnd != UNDEFINED) {
                final short relation = BoundaryPoint.compareBoundaryPoints(endNode, endOffset, rangeEndNode, rangeEndOffset);
                if (!satisfies(relation, endToEnd)) {
                    return false;
                }
            }

            return true;
        }
    }
    
    /**
     * Returns whether all relations of this RangeRelation match the two
     * provided <code>Range</code>s.
     * @param startRange1 the first range
     * @param endRange1 the second range
     * 
     * @return Whether all relations apply; <code>false</code> if either range is <code>null</code>.
     */
    public boolean appliesTo(Range startRange1, Range endRange1) {
        if (startRange1 == null || endRange1 == null) {
            return false;
        } else if (this == NO_INTERSECTION) {
            return !INTERSECTION.appliesTo(startRange1, endRange1);
        } else {
            Node startNode1 = startRange1.getStartContainer();
            int    startOffset1 = startRange1.getStartOffset();
            Node endNode1   = endRange1.getEndContainer();
            int    endOffset1   = endRange1.getEndOffset();
            if (startToEnd != UNDEFINED) {
                // Compares the start of the first range with the end of the second range. The
                // names startRange1 and endRange1 stand for the first and second range.
                final short relation = BoundaryPoint.compareBoundaryPoints(startNode1, startOffset1, endNode1, endOffset1);
                if (!satisfies(relation, startToEnd)) {
                    return false;
                }
            }

            Node endNode2 = startRange1.getEndContainer();
            int    endOffset2   = startRange1.getEndOffset();
            Node startNode2 = endRange1.getStartContainer();
            int    startOffset2 = endRange1.getStartOffset();
            if (endToStart != UNDEFINED) {
                final short relation = BoundaryPoint.compareBoundaryPoints(endNode2, endOffset2, startNode2, startOffset2);
                if (!satisfies(relation, endToStart)) {
                    return false;
                }
            }

            if (startToStart != UNDEFINED) {
                final short relation = BoundaryPoint.compareBoundaryPoints(startNode1, startOffset1, startNode2, startOffset2);
                if (!satisfies(relation, startToStart)) {
                    return false;
                }
            }

            if (endToEnd != UNDEFINED) {
                final short relation = BoundaryPoint.compareBoundaryPoints(endNode2, endOffset2, endNode1, endOffset1);
                if (!satisfies(relation, endToEnd)) {
                    return false;
                }
            }

            return true;
        }
    }

    //---Object-------------------------------------------------------------------------------------
    /**
     * Tests if another object is equal to this RangeRelation, i.e. has the same values
     * for all relations.
     * @param object The other RangeRelation to test for equality. Any non-RangeRelation,
     * including <code>null</code>, leads to the return value <code>false</code>.
     * @return True if <code>object</code> refers to the same RangeRelation as this
     * one, else false.
     */
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        } else if (object instanceof RangeRelation) {
            RangeRelation other = (RangeRelation)object;
            return    startToEnd == other.startToEnd
                   && endToStart == other.endToStart
                   && startToStart == other.startToStart
                   && endToEnd == other.endToEnd;
        } else {
            return false;
        }
    }

    /**
     * Returns the hash code for this RangeRelation.
     * @return The hash code for the absolute location.
     */
    public int hashCode() {
        if (hash == 0) {
            // Mixes all four relations with the multipliers 53 and 251. int overflow wraps, which
            // does not matter for hashing.
            hash = ((  startToEnd      * 53 * 251
                   +   startToStart     * 53) * 251
                   +   endToStart     * 53) * 251
                   +   endToEnd     * 53;
        }
        return hash;
    }
    
    /**
     * Returns a String representation for this RangeRelation.
     * @return A String representation for this RangeRelation.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(SystemToolkit.getSimpleClassName(getClass()));
        result.append("[startToEnd=");
        result.append(relationName(startToEnd));
        result.append(",endToStart=");
        result.append(relationName(endToStart));
        result.append(",startToStart=");
        result.append(relationName(startToStart));
        result.append(",endToEnd=");
        result.append(relationName(endToEnd));
        result.append("]");
        return result.toString();
    }

    /**
     * Checks if this is a valid relation definition value.
     * 
     * @return A <code>boolean</code> indicationg valid relations definitions.
     */
    private static boolean isValidRelation(int relation) {
        switch (relation) {
        case UNDEFINED:
        case LOWER:
        case LOWER_OR_EQUAL:
        case GREATER:
        case GREATER_OR_EQUAL:
        case EQUAL:
            return true;
        default: 
            return false;
        }
    }

    /**
     * Returns whether the difference satisfies the relation definition
     */
    private static boolean satisfies(short difference, int relation) {
        switch (relation) {
        case LOWER:
            // Short.MIN_VALUE is treated as no ordering by the comparison, so it never satisfies
            // LOWER or LOWER_OR_EQUAL even though it is negative.
            return difference < 0 && difference != Short.MIN_VALUE;
        case LOWER_OR_EQUAL:
            return difference <= 0 && difference != Short.MIN_VALUE;
        case GREATER:
            return difference > 0;
        case GREATER_OR_EQUAL:
            return difference >= 0;
        case EQUAL:
            return difference == 0;
        // UNDEFINED or any unknown code is never satisfied. Callers skip UNDEFINED before calling
        // this.
        default:
            return false;
        }
    }

    /**
     * Returns the name of a possible relation constant.
     * 
     * @param relationId One of the relation constants defined in this
     *        <code>RangeRelation</code>.
     * @return The name of the relation.
     */
    private static String relationName(int relationId) {
        switch(relationId) {
        case UNDEFINED:
            return "UNDEFINED";
        case LOWER:
            return "LOWER";
        case LOWER_OR_EQUAL:
            return "LOWER_OR_EQUAL";
        case GREATER:
            return "GREATER";
        case GREATER_OR_EQUAL:
            return "GREATER_OR_EQUAL";
        case EQUAL:
            return "EQUAL";
        default:
            return "[Error: invalid relation]";
        }
    }
}
