package com.dallator.util.dom;

import com.dallator.util.SystemUtils;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Represents a hypothesis of how the boundary positions of two Range instances
 * should relate to each other.
 */
public class BoundaryRelation {

	/**
	 * This value indicates to not check this aspect of the relation between two
	 * ranges.
	 */
	public static final int	UNDEFINED			= 0;
	public static final int	LOWER				= 1;
	public static final int	LOWER_OR_EQUAL		= 2;
	public static final int	GREATER				= 3;
	public static final int	GREATER_OR_EQUAL	= 4;
	public static final int	EQUAL				= 5;

	public static final BoundaryRelation PRECEDING = new BoundaryRelation(LOWER, 
		GREATER, UNDEFINED, UNDEFINED);

	public static final BoundaryRelation FOLLOWING = new BoundaryRelation(GREATER, 
		LOWER, UNDEFINED, UNDEFINED);

	public static final BoundaryRelation OVERLAPPING_START = new BoundaryRelation(LOWER_OR_EQUAL, 
		GREATER_OR_EQUAL, UNDEFINED, UNDEFINED);

	public static final BoundaryRelation CONTAINS_START = new BoundaryRelation(LOWER, 
		GREATER, GREATER, UNDEFINED);

	public static final BoundaryRelation CONTAINED_BY_END = new BoundaryRelation(LOWER, 
		GREATER, UNDEFINED, LOWER);

	public static final BoundaryRelation CONTAINS_END = new BoundaryRelation(LOWER, 
		GREATER, GREATER, LOWER);

	public static final BoundaryRelation STARTS_AT_START = new BoundaryRelation(LOWER, 
		GREATER, LOWER, GREATER);

	public static final BoundaryRelation ENDS_AT_END = new BoundaryRelation(LOWER, 
		GREATER, LOWER_OR_EQUAL, GREATER_OR_EQUAL);

	private final int			startToEnd;
	private final int			endToStart;
	private final int			startToStart;
	private final int			endToEnd;

	/**
	 * caches the hash value
	 */
	private int					hashCache;

	/**
	 * Constructs a new instance. 
	 * The given parameters must be one of {@link #UNDEFINED}, {@link #LOWER}, {@link #LOWER_OR_EQUAL},
	 * {@link #GREATER}, {@link #GREATER_OR_EQUAL}, or {@link #EQUAL}.
	 * @param startToEnd the relation between the start of the first range and the end of the second range.
	 * @param endToStart the relation between the end of the first range and the start of the second range.
	 * @param startToStart the relation between the start of the first range and the start of the second range.
	 * @param endToEnd the relation between the end of the first range and the end of the second range.
	 */
	public BoundaryRelation( final int startToEnd , final int endToStart , final int startToStart ,
			final int endToEnd ) {
		super();
		if ( !isValidRelation( startToEnd ) )
			throw new IllegalArgumentException( "Invalid startToEnd relation: " + startToEnd );
		if ( !isValidRelation( endToStart ) )
			throw new IllegalArgumentException( "Invalid endToStart relation: " + endToStart );
		if ( !isValidRelation( startToStart ) )
			throw new IllegalArgumentException( "Invalid startToStart relation: " + startToStart );
		if ( !isValidRelation( endToEnd ) )
			throw new IllegalArgumentException( "Invalid endToEnd relation: " + endToEnd );

		this.startToEnd = startToEnd;
		this.endToStart = endToStart;
		this.startToStart = startToStart;
		this.endToEnd = endToEnd;
	}

	public final int getStartToEnd() {
		return startToEnd;
	}

	public final int getEndToStart() {
		return endToStart;
	}

	public final int getStartToStart() {
		return startToStart;
	}

	public final int getEndToEnd() {
		return endToEnd;
	}

	/**
	 * Determines whether the range defined by the given node-range (start and
	 * end node can be different nodes!) satisfies the conditions of this
	 * relation as compared to the given range.
	 * 
	 * @param nodes the first range
	 * @param loc where the boundary points lie relative to the start and end nodes
	 * @param range the range to check (second argument - to the right of the
	 *            conditions described by this instance
	 * @return {@code true} indicates that the given range matches the
	 *         conditions
	 */
	public boolean matchesPositions( final NodeRange nodes , final RangeLocation loc , final Range range ) {
		if ( (nodes != null) && (loc != null) && (range != null) ) {
			Node sn = nodes.getStart();
			final Node sp;
			final int so;
			// Location codes: 1 is before the node, 2 after it, 3 at its start, 4 at its end.
			// Codes 1 and 2 convert to a parent and child-index position.
			switch ( loc.getStartLocation() ) {
				case 1 : // before the node
					sp = sn.getParentNode();
					so = NodeUtils.getIndex( sn );
					break;
				case 2 : // after the node
					sp = sn.getParentNode();
					so = NodeUtils.getIndex( sn ) + 1;
					break;
				case 3 : // at the start of the node
					sp = sn;
					so = 0;
					break;
				case 4 : // at the end of the node
					sp = sn;
					// At the end of the node, the offset is the node's length, following the rules
					// of DomPosition.nodeLength.
					so = DomPosition.nodeLength( sn );
					break;
				default :
					throw new IllegalArgumentException( "invalid start descriptor" );
			}
			final Node ep;
			final int eo;
			Node en = nodes.getEnd();
			switch ( loc.getEndLocation() ) {
				case 1 :
					ep = en.getParentNode();
					eo = NodeUtils.getIndex( en );
					break;
				case 2 :
					ep = en.getParentNode();
					eo = NodeUtils.getIndex( en ) + 1;
					break;
				case 3 :
					ep = en;
					eo = 0;
					break;
				case 4 :
					ep = en;
					eo = DomPosition.nodeLength( en );
					break;
				default :
					throw new IllegalArgumentException( "invalid end descriptor" );
			}
			return matchesNodes( sp , so , ep , eo , range );
		}
		return false;
	}

	public boolean matchesNodes( final Node ns , final int so , final Node ne , final int eo , final Range range ) {
		if ( (ns != null) && (ne != null) && (range != null) ) {
			Node en = range.getEndContainer();
			int eo2 = range.getEndOffset();
			// Each boundary of the given positions is compared against the range's opposite or
			// matching boundary. The first comparison that fails rejects the match.
			if ( (startToEnd != UNDEFINED)
					&& !checkRelation( DomPosition.compare( ns , so , en , eo2 ) , startToEnd ) )
				return false;
			Node sn = range.getStartContainer();
			int so2 = range.getStartOffset();
			if ( (endToStart != UNDEFINED)
					&& !checkRelation( DomPosition.compare( ne , eo , sn , so2 ) , endToStart ) )
				return false;
			if ( (startToStart != UNDEFINED)
					&& !checkRelation( DomPosition.compare( ns , so , sn , so2 ) , startToStart ) )
				return false;
			if ( (endToEnd != UNDEFINED)
					&& !checkRelation( DomPosition.compare( ne , eo , en , eo2 ) , endToEnd ) )
				return false;
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the given argument ranges fulfill the conditions of this
	 * instance.
	 * 
	 * @param r1 the first range (left argument)
	 * @param r2 the second range (right argument)
	 * @return {@code true} indicates that the given relation holds
	 */
	public boolean matchesRanges( final Range r1 , final Range r2 ) {
		if ( (r1 != null) && (r2 != null) ) {
			final Node sn = r1.getStartContainer();
			final int so = r1.getStartOffset();
			final Node en = r2.getEndContainer();
			final int eo = r2.getEndOffset();
			if ( (startToEnd != UNDEFINED) 
				&& !checkRelation( DomPosition.compare( sn , so , en , eo ) , startToEnd ) )
				return false;
			final Node ne = r1.getEndContainer();
			final int eo2 = r1.getEndOffset();
			final Node sn2 = r2.getStartContainer();
			final int so2 = r2.getStartOffset();
			if ( (endToStart != UNDEFINED)
					&& !checkRelation( DomPosition.compare( ne , eo2 , sn2 , so2 ) , endToStart ) )
				return false;
			if ( (startToStart != UNDEFINED)
					&& !checkRelation( DomPosition.compare( sn , so , sn2 , so2 ) , startToStart ) )
				return false;
			if ( (endToEnd != UNDEFINED)
					&& !checkRelation( DomPosition.compare( ne , eo2 , en , eo ) , endToEnd ) )
				return false;
			return true;
		}
		return false;
	}

	@Override
	public boolean equals( final Object obj ) {
		if ( obj == this )
			return true;
		if ( obj instanceof BoundaryRelation ) {
			BoundaryRelation other = (BoundaryRelation)obj;
			return startToEnd == other.startToEnd
					&& endToStart == other.endToStart 
					&& startToStart == other.startToStart
					&& endToEnd == other.endToEnd;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Computed lazily. A hash that comes out as 0 is recomputed on every call but stays
		// correct.
		if ( hashCache == 0 ) 
		{
			// Combines all four fields in the same way as equals. Its field order differs from the
			// constructor's parameter order.
			hashCache = ( ( ( startToEnd * 53 * 251 + startToStart * 53) * 251 + endToStart * 53) *  251 + endToEnd * 53);
		}
		return hashCache;
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append( SystemUtils.getClassSimpleName( getClass() ) );
		b.append( "[startToEnd=" );
		b.append( relationName(startToEnd) );
		b.append( ",endToStart=" );
		b.append( relationName(endToStart) );
		b.append( ",startToStart=" );
		b.append( relationName(startToStart) );
		b.append( ",endToEnd=" );
		b.append( relationName(endToEnd) );
		b.append( "]" );
		return b.toString();
	}

	private static boolean isValidRelation( final int rel ) {
		switch ( rel ) {
			case UNDEFINED :
			case LOWER :
			case LOWER_OR_EQUAL :
			case GREATER :
			case GREATER_OR_EQUAL :
			case EQUAL :
				return true;
			default :
				return false;
		}
	}

	/**
	 * rel is the result of DomPosition.compare. Short.MIN_VALUE is treated as "not lower", so it
	 * fails LOWER and LOWER_OR_EQUAL. It is negative, though, so it also fails GREATER and
	 * GREATER_OR_EQUAL.
	 */
	private static boolean checkRelation( final short rel , final int match ) {
		switch ( match ) {
			case LOWER :
				return rel < 0 && rel != Short.MIN_VALUE;
			case LOWER_OR_EQUAL :
				return rel <= 0 && rel != Short.MIN_VALUE;
			case GREATER :
				return rel > 0;
			case GREATER_OR_EQUAL :
				return rel >= 0;
			case EQUAL :
				return rel == 0;
			default :
				return false;
		}
	}

	/**
	 * Returns the name of the given relation.
	 * 
	 * @param rel the relation
	 * @return some string
	 */
	private static String relationName( int rel ) {
		switch ( rel ) {
			case UNDEFINED :
				return "UNDEFINED";
			case LOWER :
				return "LOWER";
			case LOWER_OR_EQUAL :
				return "LOWER_OR_EQUAL";
			case GREATER :
				return "GREATER";
			case GREATER_OR_EQUAL :
				return "GREATER_OR_EQUAL";
			case EQUAL :
				return "EQUAL";
			default :
				return "[Error: invalid relation]";
		}
	}

}
