/*
 * Orders two layout boxes by where they fall in the DOM and returns negative, zero or positive, or
 * NaN when either box is null or a needed boundary is missing. compare first settles identity,
 * twin fragments (compareTwins, compareTwinsByTree) and boxes sharing a content group. Otherwise
 * it maps each box to DomPosition boundaries through getBoundary and compares starts and ends to
 * detect order and nesting. Ties at one position fall to getOrderRank, which ranks boxes by their
 * pseudo-content flags.
 */
package com.dallator.xml.core.view.events;

import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.layout.GeneratedContent;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.inline.TextProperties;
import com.dallator.xml.core.view.table.FastTableBox;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class DocumentOrder
{
	// result when the order cannot be determined
	private static final int NaN = -32768;

	/**
	 * Results are not normalised: some branches return raw index, compareTo or rank differences
	 * instead of -1 or 1.
	 */
	public static int compare( LayoutBox e1, LayoutBox e2 )
	{
		if ( e1 == null || e2 == null ) return NaN;
		if ( e1 == e2 ) return 0;

		if ( e1.isSameTwinSet( e2 ) )
		{
			return compareTwins( e1, e2 );
		}

		if ( e1.isTwinWith( e2 ) )
		{
			return compareTwinsByTree( e1, e2 );
		}

		// siblings
		if ( e1.sharesContentGroup( e2 ) )
		{
			// Item indexes order the pair directly, e.g. indexes 2 and 5 give -3.
			return e1.getContentItemIndex() - e2.getContentItemIndex();
		}

		// afterTag true yields a box's opening boundary (first child, start offset) and false its
		// closing one, so secondStart is e2's end and secondEndPosition is e2's start.
		DomPosition firstStart = getBoundary( e1, true );
		if ( firstStart == null ) return NaN;

		DomPosition secondStart = getBoundary( e2, false );
		if ( secondStart == null ) return NaN;

		int cmp = firstStart.compareTo( secondStart );
		if ( cmp == NaN ) return NaN;
		// e1 starts after e2 ends, so it lies wholly after e2.
		if ( cmp > 0 ) return 1;

		// e1 starts exactly where e2 ends: e1 follows if e2 starts earlier or e1 ends later, else
		// rank decides.
		if ( cmp == 0 )
		{
			// same position - is e1 stored inside e2?
			DomPosition secondEndPosition = getBoundary( e2, true );
			if ( secondEndPosition == null ) return NaN;

			int nestingCmp = secondEndPosition.compareTo( firstStart );
			if ( nestingCmp == NaN ) return NaN;
			if ( nestingCmp < 0 ) return 1;

			DomPosition firstEndPosition = getBoundary( e1, false );
			if ( firstEndPosition == null ) return NaN;

			// is e2 stored inside e1 at same location?
			nestingCmp = firstEndPosition.compareTo( secondStart );
			if ( nestingCmp == NaN ) return NaN;
			if ( nestingCmp > 0 ) return 1;

			return compareByDepth( e1, e2 );
		}

		// is e1 stored inside e2?
		DomPosition firstEndPosition = getBoundary( e1, false );
		if ( firstEndPosition == null ) return NaN;

		DomPosition secondEndPosition = getBoundary( e2, true );
		if ( secondEndPosition == null ) return NaN;

		// is e2 stored inside e1?
		int nestingCmp = secondEndPosition.compareTo( firstEndPosition );
		if ( nestingCmp == NaN ) return NaN;
		if ( nestingCmp > 0 ) return -1;

		if ( nestingCmp == 0 )
		{
			// is e2 stored after e1 at same location?
			nestingCmp = secondStart.compareTo( firstEndPosition );
			if ( nestingCmp == NaN ) return NaN;
			if ( nestingCmp > 0 ) return -1;

			// is e2 stored before e1 at same location?
			nestingCmp = firstStart.compareTo( secondEndPosition );
			if ( nestingCmp == NaN ) return NaN;
			if ( nestingCmp < 0 ) return -1;

			return compareByDepth( e1, e2 );
		}

		// The spans overlap, so the earlier start wins, e.g. e1 over [a,d] around e2 over [b,c]
		// returns the negative result of comparing a with b.
		nestingCmp = firstStart.compareTo( secondEndPosition );
		if ( nestingCmp == NaN ) return NaN;
		if ( nestingCmp != 0 ) return nestingCmp;

		// same location but different nesting
		nestingCmp = firstEndPosition.compareTo( secondStart );
		if ( nestingCmp == NaN ) return NaN;
		if ( nestingCmp != 0 ) return -nestingCmp;

		return compareByDepth( e1, e2 );
	}

	/**
	 * A box with hasBeforePseudo (rank -3) against one with hasAfterPseudo (rank 1) gives -4,
	 * putting the first one earlier.
	 */
	private static int compareByDepth( LayoutBox e1, LayoutBox e2 )
	{
		return getOrderRank( e1 ) - getOrderRank( e2 );
	}

	/**
	 * A first twin with no previous twin takes its opening side from the node, and a last twin
	 * with no next twin takes its closing side from the node; a fragment that is both uses the
	 * node on both sides. The other side comes from getEdgeBoundary, and if that is null only a
	 * childless box falls back to the node-based position.
	 */
	public static DomPosition getBoundary( LayoutBox e, boolean afterTag )
	{
		if ( e.getNode() == null )
			return getEdgeBoundary( e, afterTag );
		if ( isTerminalTwin( e ) )
		{
			if ( isFirstTwinAlone( e ) )
				return getContentBoundary( e, afterTag );
			if ( afterTag )
				return getContentBoundary( e, true );

			DomPosition pos = getEdgeBoundary( e, false );
			if ( pos != null )
				return pos;

			return !e.hasChildren() ? getContentBoundary( e, true ) : null;
		}
		else if ( isFirstTwinAlone( e ) )
		{
			if ( !afterTag )
				return getContentBoundary( e, false );

			DomPosition pos = getEdgeBoundary( e, true );
			if ( pos != null )
				return pos;

			return !e.hasChildren() ? getContentBoundary( e, false ) : null;
		}

		return getEdgeBoundary( e, afterTag );
	}

	private static boolean isTerminalTwin( LayoutBox e )
	{
		return e.isFirstTwin() && e.getPrevTwin() == null;
	}

	private static boolean isFirstTwinAlone( LayoutBox e )
	{
		return e.isLastTwin() && e.getNextTwin2() == null;
	}

	/**
	 * Descends through first children (afterTag true) or last children (false) to a leaf. A
	 * generated-text leaf maps its start or end offset into the loaded character data, an
	 * anonymous table box asks its rows, and anything else yields null.
	 */
	private static DomPosition getEdgeBoundary( LayoutBox e, boolean afterTag )
	{
		if ( afterTag )
		{
			LayoutBox first = e.getFirstChild();
			if ( first != null )
				return getBoundary( first, true );
			if ( e.isGeneratedText() )
			{
				if ( !e.isTextUnavailable() )
				{
					TextProperties props = e.getPseudoContent();
					CharacterData text = props.loadCharacterData( false );
					if ( text != null )
					{
						return new DomPosition( text, props.getLazyCache().toDomOffset( props.getStartOffset() ) );
					}
				}
			}
			else if ( e.isAnonymousTableBox() )
			{
				DomPosition tableBoundary = getTableBoundary( (FastTableBox)e, true );
				if ( tableBoundary != null ) return tableBoundary;
			}
			return null;
		}

		LayoutBox last = e.getLastChild();
		if ( last != null )
			return getBoundary( last, false );
		if ( e.isGeneratedText() )
		{
			if ( !e.isTextUnavailable() )
			{
				TextProperties props = e.getPseudoContent();
				CharacterData text = props.loadCharacterData( false );
				if ( text != null )
				{
					return new DomPosition( text, props.getLazyCache().toDomOffset( props.getEndOffset() ) );
				}
			}
		}
		else if ( e.isAnonymousTableBox() )
		{
			DomPosition tableBoundary = getTableBoundary( (FastTableBox)e, false );
			if ( tableBoundary != null ) return tableBoundary;
		}

		return null;
	}

	/**
	 * With a pseudo combination and no outer pseudo, the position lies inside the node and depends
	 * on the rank's sign, not on afterTag. Text and CDATA nodes otherwise give a position inside
	 * the node, other nodes one beside it.
	 */
	private static DomPosition getContentBoundary( LayoutBox e, boolean afterTag )
	{
		Node node = e.getNode();
		if ( node == null ) return null;
		if ( e.getPseudoCombination() != null )
		{
			if ( e.hasOuterPseudo() )
			{
				return DomPosition.beside( node, !afterTag );
			}
			else
			{
				return DomPosition.within( node, getOrderRank(e) <= 0, true );
			}
		}
		return NodeUtils.isTextOrCDATA( node )
			? DomPosition.within( node, afterTag, true )
			: DomPosition.beside( node, !afterTag );
	}

	/**
	 * A box with no rows falls back to a position inside the table element only when it is the
	 * first twin (opening side) or the last twin (closing side).
	 */
	private static DomPosition getTableBoundary( FastTableBox e, boolean afterTag )
	{
		if ( afterTag )
		{
			Element row = e.getFirstRow();
			if ( row != null )
				return DomPosition.beside( row, false );
			if ( e.isFirstTwin() )
				return DomPosition.within( e.getTable(), true, true );
		}
		else
		{
			Element row = e.getLastRow();
			if ( row != null )
				return DomPosition.beside( row, true );
			if ( e.isLastTwin() )
				return DomPosition.within( e.getTable(), false, true );
		}
		return null;
	}

	/**
	 * Checks run in this order, so a box with several flags gets the rank of the first match;
	 * negative ranks sort before a rank-0 box at the same position, positive ones after it.
	 */
	private static int getOrderRank( LayoutBox e )
	{
		if ( !e.hasAnyPseudoClass() ) return 0;

		if ( e.isPageFloatAnchor() ) return -32;
		if ( e.isFootnoteCall() ) return -31;
		if ( e.hasSidenoteCallPseudoElement() ) return -30;
		if ( e.hasOuterPseudo() ) return -20;
		if ( e.hasBreakAfter() ) return -7;
		if ( e.hasFootnoteMarkerPseudo() || e.hasPseudo( GeneratedContent.RO_SIDENOTE_MARKER_PSEUDO ) ) return -6;
		if ( e.hasMarkerPseudoElement() ) return -5;
		if ( e.hasOuterBeforePseudo() ) return -4;
		if ( e.hasBeforePseudo() ) return -3;
		if ( e.hasPseudo( GeneratedContent.FIRST_LETTER ) ) return -2;
		if ( e.hasInnerBeforePseudo() ) return -1;
		if ( e.hasAfterPseudo() ) return 1;
		if ( e.hasPseudo( GeneratedContent.RO_AFTER_PSEUDO ) ) return 2;
		if ( e.hasBreakBefore() ) return 3;

		return 0;
	}

	private static int compareTwins( LayoutBox e1, LayoutBox e2 )
	{
		// Otherwise the result comes from walking on from e1 through next twins: meeting e2
		// gives -1, reaching the end gives 1.
		if ( e1.getPrevTwin2() == e2 || e2.isFirstTwin() || e1.isLastTwin() )
		{
			return 1;
		}

		if ( e1.isFirstTwin() || e2.isLastTwin() )
		{
			return -1;
		}

		do
		{
			e1 = e1.getNextTwin();
			if ( e1 == e2 )
			{
				return -1;
			}
		}
		while ( e1 != null );
		return 1;
	}

	/**
	 * Follows the same scheme as compareTwins over whole twin groups, hopping from one group's
	 * tail to the next group's head through getNextTwin2.
	 */
	private static int compareTwinsByTree( LayoutBox e1, LayoutBox e2 )
	{
		if ( e1.getTwinHead().getPrevTwin() == e2.getTwinTail()
			|| e2.getTwinHead().getPrevTwin() == null
			|| e1.getTwinTail().getNextTwin2() == null )
		{
			return 1;
		}

		if ( e1.getTwinHead().getPrevTwin() == null
			|| e2.getTwinTail().getNextTwin2() == null )
		{
			return -1;
		}

		while ( true )
		{
			e1 = e1.getTwinTail().getNextTwin2();
			if ( e1 == e2.getTwinHead() )
			{
				return -1;
			}
			if ( e1 == null )
			{
				return 1;
			}
		}
	}
}
