package com.dallator.edf.editop;

import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeToolkit;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Analyzes the given <code>Range</code> and holds split information in all categories needed
 * by <code>RangedEditOperation</code> instances.
 */
public final class ElementRange
{
	/**
	 * Type codes returned by getType(); UNDEFINED stays in place whenever determineRange finds no
	 * clipped range or one of its lookups returns null.
	 */
	public static final int UNDEFINED = 0;

	public static final int SINGLE_PARTIAL = 1;

	public static final int SINGLE_FULL = 2;

	public static final int MULTI_PARTIAL_ONLY = 3;

	public static final int MULTI_FULL_ONLY = 4;

	public static final int MULTI_MIXED_START_PARTIAL = 5;

	public static final int MULTI_MIXED_END_PARTIAL = 6;

	public static final int MULTI_MIXED_BOTH_PARTIAL = 7;

	/**
	 * Must be set before determineRange or isParagraphBreak is called, because both dereference it
	 * without a null check.
	 */
	private XMLEditorKit editorKit;

	/**
	 * Every field below is reset at the start of each determineRange call, so an instance can be
	 * reused for another range.
	 */
	private int type = UNDEFINED;

	private Block startBlock;

	private BoundaryContainer startFragment;

	private BoundaryContainer startElement;

	private BoundaryContainer endElement;

	private Block endBlock;

	private BoundaryContainer endFragment;

	/**
	 * Initializes a new, empty instance.
	 */
	public ElementRange()
	{
	}

	/**
	 * Initializes a new, empty instance with the given <code>XMLEditorKit</code>.
	 */
	public ElementRange( XMLEditorKit editorKit )
	{
		this.editorKit = editorKit;
	}

	/**
	 * Initializes a new instance which is based on the given <code>XMLEditorKit</code> and
	 * <code>Range</code>.
	 */
	public ElementRange( XMLEditorKit editorKit, Range range )
	{
		this.editorKit = editorKit;

		determineRange( range );
	}

	/**
	 * Sets the given <code>XMLEditorKit</code>.
	 */
	public void setEditorKit( XMLEditorKit editorKit )
	{
		this.editorKit = editorKit;
	}

	/**
	 * Returns the <code>XMLEditorKit</code>.
	 */
	public XMLEditorKit getEditorKit()
	{
		return editorKit;
	}

	/**
	 * Returns the type of this analysis (one of <code>SINGLE_PARTIAL</code>, ...)
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Returns the start block or <code>null</code>, if none.
	 */
	public Block getStartBlock( boolean includeShared )
	{
		// With includeShared false, a block shared by start and end is reported only once through
		// the end getter, so callers that walk both ends do not handle it twice.
		if( !includeShared && startBlock != null && startBlock.equals( endBlock ) ) return null;

		return startBlock;
	}

	/**
	 * Returns the boundary container for the start block or <code>null</code>, if none.
	 */
	public BoundaryContainer getStartFragment( boolean includeShared )
	{
		// Follows the same shared-block rule as getStartBlock, so the fragment and its block are
		// always suppressed together.
		if( !includeShared && startBlock != null && startBlock.equals( endBlock ) ) return null;

		return startFragment;
	}

	/**
	 * Returns the start element or <code>null</code>, if none.
	 */
	public BoundaryContainer getStartElement( boolean includeShared )
	{
		// Start and end elements are compared with each other rather than with the blocks, so a
		// SINGLE_FULL range shows its element only through getEndElement when includeShared is
		// false.
		if( !includeShared && startElement != null && startElement.equals( endElement ) ) return null;

		return startElement;
	}

	/**
	 * Returns the end element or <code>null</code>, if none.
	 */
	public BoundaryContainer getEndElement( boolean includeShared )
	{
		if( !includeShared && endElement != null && endElement.equals( startElement ) ) return null;

		return endElement;
	}

	/**
	 * Returns the end block or <code>null</code>, if none.
	 */
	public Block getEndBlock( boolean includeShared )
	{
		if( !includeShared && endBlock != null && endBlock.equals( startBlock ) ) return null;

		return endBlock;
	}

	/**
	 * Returns the boundary container for the end block or <code>null</code>, if none.
	 */
	public BoundaryContainer getEndFragment( boolean includeShared )
	{
		if( !includeShared && endBlock != null && endBlock.equals( startBlock ) ) return null;

		return endFragment;
	}

	/**
	 * Locks all the <code>BoundaryContainer</code> instances and <code>Block</code>s in this
	 * <code>ElementRange</code>.
	 */
	public void lock()
	{
		// Every non-null part is locked with lock(true), which fixes what the instance holds
		// before callers act on it.
		if( startBlock != null ) startBlock.lock( true );
		if( startFragment != null ) startFragment.lock( true );
		if( startElement != null ) startElement.lock( true );
		if( endElement != null ) endElement.lock( true );
		if( endBlock != null ) endBlock.lock( true );
		if( endFragment != null ) endFragment.lock( true );
	}

	/**
	 * Checks whether this <code>ElementRange</code> only spans from the last position of the
	 * start block to the first position of the end block and therefore represents a paragraph
	 * break.
	 */
	public boolean isParagraphBreak()
	{
		// Only MULTI_PARTIAL_ONLY has both fragments set with no whole elements between them, so
		// the block toolkit can test both ends. Any other type returns false before the fragments
		// are read.
		return ( type == MULTI_PARTIAL_ONLY &&
				editorKit.getBlockToolkit().isLastPosition( startBlock, startFragment.getStartBoundaryPoint() ) &&
				editorKit.getBlockToolkit().isFirstPosition( endBlock, endFragment.getEndBoundaryPoint() ) );
	}

	/**
	 * Determines the type of this <code>ElementRange</code> analysis and the
	 * <code>BoundaryContainer</code> instances covered by the given <code>Range</code>.
	 */
	public void determineRange( Range range )
	{
		/*
		 * Initialize.
		 */
		type = UNDEFINED;
		// Clearing every field first means an early return further down leaves UNDEFINED with all
		// parts null, and no results from an earlier call remain.
		startBlock = null;
		startFragment = null;
		startElement = null;
		endElement = null;
		endFragment = null;
		endBlock = null;

		/*
		 * Clip to document range.
		 */
		Range clipped = clipToDocument( range );
		// A null clip covers a null range and a document with no editable root; both leave the
		// instance in the UNDEFINED state.
		if( clipped != null )
		{
			/*
			 * Get block level iterator.
			 */
			BlockLevelIterator blockLevelIterator = editorKit.getBlockLevelIterator();

			/*
			 * Get boundary points.
			 */
			BoundaryPoint startBoundaryPoint = BoundaryPoint.create( clipped, true );
			BoundaryPoint endBoundaryPoint = BoundaryPoint.create( clipped, false );

			/*
			 * Get start and end containers.
			 */
			BoundaryContainer startContainer = blockLevelIterator.getElement( startBoundaryPoint, false, true );
			// The two lookups pass opposite direction flags, so each one resolves toward the
			// inside of the range.
			BoundaryContainer endContainer = blockLevelIterator.getElement( endBoundaryPoint, true, true );

			/*
			 * Use the containers as start and end blocks if they are blocks containing the
			 * boundary points.
			 */
			if( containsPoint( startContainer, startBoundaryPoint, false ) )
			{
				startBlock = (Block)startContainer;
			}
			if( containsPoint( endContainer, endBoundaryPoint, true ) )
			{
				endBlock = (Block)endContainer;
			}

			/*
			 * Find type of element range.
			 */
			if( startBlock != null && endBlock != null )
			{
				/*
				 * Whole range is contained within a single editable block.
				 */
				if( startBlock.equals( endBlock ) )
				{
					/*
					 * Partially covering block.
					 */
					startFragment = new BoundaryContainer( clipped );
					// Both fragments refer to the same clipped span, because start and end fall
					// inside one block.
					endFragment = new BoundaryContainer( clipped );

					/*
					 * Set type to reflect partial coverage.
					 */
					type = SINGLE_PARTIAL;
				}
				else
				{
					/*
					 * Determine the elements between the start and end blocks.
					 */
					startElement = findNextBlock( startContainer );
					// These are the candidate whole elements strictly between the two partial
					// blocks.
					endElement = findPreviousBlock( endContainer );

					/*
					 * Paranoid.
					 */
					if( startElement == null || endElement == null ) return;

					/*
					 * Determine what split case we're in.
					 */
					if( BoundaryPoint.compareBoundaryPoints( endBlock.getStartContainer(), endBlock.getStartOffset(), startElement.getStartContainer(), startElement.getStartOffset() ) > 0 &&
							BoundaryPoint.compareBoundaryPoints( endElement.getEndContainer(), endElement.getEndOffset(), startBlock.getEndContainer(), startBlock.getEndOffset() ) > 0 )
					{
						/*
						 * Partial beginning and end.
						 */
						type = MULTI_MIXED_BOTH_PARTIAL;
					}
					else
					{
						/*
						 * Partial either for beginning or end.
						 */
						startElement = null;
						// Adjacent blocks have no whole elements between them, so the candidates
						// are dropped.
						endElement = null;
						type = MULTI_PARTIAL_ONLY;
					}

					/*
					 * Partially covering start and end blocks.
					 */
					startFragment = new BoundaryContainer( clipped.getStartContainer(), clipped.getStartOffset(), startBlock.getEndContainer(), startBlock.getEndOffset() );
					// The start fragment runs from the range start to the end of its block, and
					// the end fragment runs from the end block's start to the range end.
					endFragment = new BoundaryContainer( endBlock.getStartContainer(), endBlock.getStartOffset(), clipped.getEndContainer(), clipped.getEndOffset() );
				}
			}
			else if( startBlock != null )
			{
				/*
				 * Find true end element.
				 */
				if( endContainer == null )
				{
					// If the end point is not in a block-level element, the nearest whole block
					// before the enclosing parent is used instead.
					endContainer = findPreviousBlock( blockLevelIterator.getParent( blockLevelIterator.getElement( endBoundaryPoint, false, false ) ) );
				}

				/*
				 * Paranoid.
				 */
				if( endContainer == null ) return;

				/*
				 * Check if start block is fully covered.
				 */
				if( coversEditableRange( startBlock, clipped ) )
				{
					/*
					 * No partial start block typing.
					 */
					startElement = startBlock;
					startBlock = null;
					endElement = endContainer;

					/*
					 * Check for single or multiple fully covered blocks.
					 */
					if( endElement.equals( startElement ) )
					{
						/*
						 * Single, fully covering block.
						 */
						type = SINGLE_FULL;
					}
					else
					{
						/*
						 * Multiple, fully covering blocks.
						 */
						type = MULTI_FULL_ONLY;
					}
				}
				else
				{
					/*
					 * Check whether the end lies within the start block.
					 */
					if( endContainer.equals( startBlock ) )
					{
						/*
						 * Singular, partially selected block.
						 */
						endBlock = new Block( startBlock, editorKit );

						startFragment = new BoundaryContainer( clipped.getStartContainer(), clipped.getStartOffset(), startBlock.getEndContainer(), startBlock.getEndOffset() );
						// The end fragment begins at the range start as well, because both
						// fragments describe the same span inside the block.
						endFragment = new BoundaryContainer( clipped.getStartContainer(), clipped.getStartOffset(), endBlock.getEndContainer(), endBlock.getEndOffset() );

						type = SINGLE_PARTIAL;
					}
					else
					{
						/*
						 * Multiple, partially covering block at start.
						 */
						startElement = findNextBlock( startContainer );
						// In this case endFragment stays null, because the end is covered only by
						// whole elements.
						endElement = endContainer;

						startFragment = new BoundaryContainer( clipped.getStartContainer(), clipped.getStartOffset(), startBlock.getEndContainer(), startBlock.getEndOffset() );

						type = MULTI_MIXED_START_PARTIAL;
					}
				}
			}
			else if( endBlock != null )
			{
				/*
				 * Find true start element.
				 */
				if( startContainer == null )
				{
					// This mirrors the end lookup: the first whole block after the parent that
					// encloses the start point.
					startContainer = findNextBlock( blockLevelIterator.getParent( blockLevelIterator.getElement( startBoundaryPoint, true, false ) ) );
				}

				/*
				 * Paranoid.
				 */
				if( startContainer == null ) return;

				/*
				 * Check whether the start lies within the end block.
				 */
				if( startContainer.equals( endBlock ) )
				{
					/*
					 * Singular, partially selected block.
					 */
					startBlock = new Block( endBlock, editorKit );

					startFragment = new BoundaryContainer( startBlock.getStartContainer(), startBlock.getStartOffset(), clipped.getEndContainer(), clipped.getEndOffset() );
					endFragment = new BoundaryContainer( endBlock.getStartContainer(), endBlock.getStartOffset(), clipped.getEndContainer(), clipped.getEndOffset() );

					type = SINGLE_PARTIAL;
				}
				else
				{
					/*
					 * Multiple, partially covering block at end.
					 */
					startElement = startContainer;
					endElement = findPreviousBlock( endContainer );

					// In this case startFragment stays null, because the start is covered only by
					// whole elements.
					endFragment = new BoundaryContainer( endBlock.getStartContainer(), endBlock.getStartOffset(), clipped.getEndContainer(), clipped.getEndOffset() );

					type = MULTI_MIXED_END_PARTIAL;
				}
			}
			else
			{
				/*
				 * Neither block is cut off, find true start element.
				 */
				if( startContainer == null )
				{
					// Neither end lies inside a block, so both ends resolve to whole block-level
					// elements.
					startContainer = findNextBlock( blockLevelIterator.getParent( blockLevelIterator.getElement( startBoundaryPoint, true, false ) ) );
				}

				/*
				 * Find true end element.
				 */
				if( endContainer == null )
				{
					endContainer = findPreviousBlock( blockLevelIterator.getParent( blockLevelIterator.getElement( endBoundaryPoint, false, false ) ) );
				}

				/*
				 * Paranoid.
				 */
				if( startContainer == null || endContainer == null ) return;

				/*
				 * Save boundary containers and be done.
				 */
				startElement = startContainer;
				endElement = endContainer;

				/*
				 * Check for which type we're in (single vs. multiple).
				 */
				if( startElement.equals( endElement ) )
				{
					type = SINGLE_FULL;
				}
				else
				{
					type = MULTI_FULL_ONLY;
				}
			}
		}
	}

	/**
	 * Checks whether the given <code>Object</code> equals <code>this</code>
	 * <code>Object</code>.
	 * 
	 * @see Object#equals(Object)
	 */
	public boolean equals( Object other )
	{
		if( other == this ) return ( true );

		if( other instanceof ElementRange )
		{
			ElementRange elementRange = (ElementRange)other;
			return ( elementRange.type == type &&
					SystemToolkit.objectEquals( elementRange.startBlock, startBlock ) &&
					SystemToolkit.objectEquals( elementRange.endBlock, endBlock ) &&
					SystemToolkit.objectEquals( elementRange.startFragment, startFragment ) &&
					SystemToolkit.objectEquals( elementRange.endFragment, endFragment ) &&
					SystemToolkit.objectEquals( elementRange.startElement, startElement ) &&
					SystemToolkit.objectEquals( elementRange.endElement, endElement ) );
		}
		else
		{
			return ( false );
		}
	}

	/**
	 * Returns the hash code for <code>this</code> instance.
	 * 
	 * @see Object#hashCode()
	 */
	public int hashCode()
	{
		// The type is multiplied by a constant before the part hashes are XORed in, so ranges with
		// equal parts but different types tend to hash differently. XOR ignores order, which
		// matches equals, since equals also compares every field.
		int hashCode = ( type * 613566757 );

		if( startBlock != null )
		{
			hashCode ^= startBlock.hashCode();
		}
		if( startFragment != null )
		{
			hashCode ^= startFragment.hashCode();
		}
		if( startElement != null )
		{
			hashCode ^= startElement.hashCode();
		}

		if( endBlock != null )
		{
			hashCode ^= endBlock.hashCode();
		}
		if( endFragment != null )
		{
			hashCode ^= endFragment.hashCode();
		}
		if( endElement != null )
		{
			hashCode ^= endElement.hashCode();
		}

		return ( hashCode );
	}

	/**
	 * Returns a <code>String</code> describing <code>this</code> instance.
	 * 
	 * @see Object#toString()
	 */
	public String toString()
	{
		StringBuffer result = new StringBuffer();

		result.append( SystemToolkit.getSimpleClassName( getClass() ) );
		result.append( "[" );

		result.append( "type=" );
		result.append( typeName( type ) );
		result.append( "," );

		result.append( "startBlock=" );
		result.append( startBlock );
		result.append( "," );
		result.append( "startFragment=" );
		result.append( startFragment );
		result.append( "," );
		result.append( "startElement=" );
		result.append( startElement );
		result.append( "," );

		result.append( "endBlock=" );
		result.append( endBlock );
		result.append( "," );
		result.append( "endFragment=" );
		result.append( endFragment );
		result.append( "," );
		result.append( "endElement=" );
		result.append( endElement );

		result.append( "]" );

		return ( result.toString() );
	}

	/**
	 * Clips the given <code>range</code> to fit into the range of the document it belongs to.
	 */
	private Range clipToDocument( Range range )
	{
		if( range != null )
		{
			Node documentRoot = editorKit.getDocumentRoot( RangeToolkit.getOwnerDocument( range ) );
			if( documentRoot != null )
			{
				// The range is intersected with the full contents of the document root. A null
				// result is handled by the caller's null check.
				return ( RangeToolkit.intersection( BoundaryContainer.fromNodeContents( documentRoot ), range ) );
			}
		}

		return ( null );
	}

	/**
	 * Checks whether the given <code>range</code> is a <code>Block</code> containing the given
	 * <code>boundaryPoint</code>, special-casing anonymous whitespace-only blocks.
	 */
	private boolean containsPoint( Range range, BoundaryPoint boundaryPoint, boolean isEnd )
	{
		if( range instanceof Block )
		{
			Block block = (Block)range;
			// For anonymous whitespace-only blocks the contains test uses one-sided inclusion
			// flags (isEnd, !isEnd). This lets a boundary that sits exactly on such a block's edge
			// fall outside it.
			if( block.isAnonymous() && block.isSpaceOnly() )
			{
				return ( RangeToolkit.contains( range, boundaryPoint.getContainer(), boundaryPoint.getOffset(), isEnd, !isEnd ) );
			}

			return ( RangeToolkit.contains( range, boundaryPoint ) );
		}

		return ( false );
	}

	/**
	 * Walks the document via the block level iterator and tries to find the next, valid
	 * <code>Block</code> position from the given start point.
	 */
	private BoundaryContainer findNextBlock( Range range )
	{
		if( range != null )
		{
			BlockLevelIterator blockLevelIterator = editorKit.getBlockLevelIterator();

			/*
			 * Find next sibling.
			 */
			BoundaryContainer nextEditableElement = blockLevelIterator.getNextSibling( range );
			if( nextEditableElement != null )
			{
				return ( nextEditableElement );
			}

			/*
			 * Walk up and find next editable point.
			 */
			BoundaryContainer parent = blockLevelIterator.getParent( range );
			// The walk climbs through ancestors until a later sibling appears, and stops at the
			// document root so that it never moves past it.
			while( parent != null )
			{
				/*
				 * Check if we've hit document root.
				 */
				if( editorKit.isDocumentRoot( parent ) )
				{
					break;
				}

				nextEditableElement = blockLevelIterator.getNextSibling( parent );
				if( nextEditableElement != null )
				{
					return ( nextEditableElement );
				}

				parent = blockLevelIterator.getParent( parent );
			}
		}

		return ( null );
	}

	/**
	 * Walks the document via the block level iterator and tries to find the previous,
	 * valid <code>Block</code> position from the given start point.
	 */
	private BoundaryContainer findPreviousBlock( Range range )
	{
		if( range != null )
		{
			BlockLevelIterator blockLevelIterator = editorKit.getBlockLevelIterator();

			/*
			 * Find previous sibling.
			 */
			BoundaryContainer previousEditableElement = blockLevelIterator.getPreviousSibling( range );
			if( previousEditableElement != null )
			{
				return ( previousEditableElement );
			}

			/*
			 * Walk up and find previous editable point.
			 */
			BoundaryContainer parent = blockLevelIterator.getParent( range );
			// This mirrors findNextBlock, looking at earlier siblings instead.
			while( parent != null )
			{
				/*
				 * Check if we've hit document root.
				 */
				if( editorKit.isDocumentRoot( parent ) )
				{
					break;
				}

				previousEditableElement = blockLevelIterator.getPreviousSibling( parent );
				if( previousEditableElement != null )
				{
					return ( previousEditableElement );
				}

				parent = blockLevelIterator.getParent( parent );
			}
		}

		return ( null );
	}

	/**
	 * Checks whether the given non-collapsed <code>range</code> covers all editable content
	 * of the given <code>block</code>.
	 */
	private boolean coversEditableRange( Block block, Range range )
	{
		/*
		 * Paranoia.
		 */
		if( block == null || range == null || range.getCollapsed() )
		{
			return ( false );
		}

		/*
		 * Whitespace-only blocks count as covered.
		 */
		if( block.isSpaceOnly() )
		{
			return ( true );
		}

		/*
		 * Get editable elements.
		 */
		BoundaryContainer startEditableElement = block.getFirstEditableElement();
		BoundaryContainer endEditableElement = block.getLastEditableElement();
		if( startEditableElement == null || endEditableElement == null )
		{
			return ( false );
		}

		/*
		 * Check start.
		 */
		if( BoundaryPoint.compareBoundaryPoints( startEditableElement.getStartContainer(), startEditableElement.getStartOffset(), range.getStartContainer(), range.getStartOffset() ) < 0 )
		{
			return ( false );
		}

		/*
		 * Check end.
		 */
		if( BoundaryPoint.compareBoundaryPoints( range.getEndContainer(), range.getEndOffset(), endEditableElement.getEndContainer(), endEditableElement.getEndOffset() ) < 0 )
		{
			return ( false );
		}

		return ( true );
	}

	/**
	 * Returns the textual representation of the given element range <code>type</code>.
	 */
	private static String typeName( int type )
	{
		switch( type )
		{
			case UNDEFINED:
				return ( "UNDEFINED" );
			case SINGLE_PARTIAL:
				return ( "SINGLE_PARTIAL" );
			case SINGLE_FULL:
				return ( "SINGLE_FULL" );
			case MULTI_PARTIAL_ONLY:
				return ( "MULTI_PARTIAL_ONLY" );
			case MULTI_FULL_ONLY:
				return ( "MULTI_FULL_ONLY" );
			case MULTI_MIXED_START_PARTIAL:
				return ( "MULTI_MIXED_START_PARTIAL" );
			case MULTI_MIXED_END_PARTIAL:
				return ( "MULTI_MIXED_END_PARTIAL" );
			case MULTI_MIXED_BOTH_PARTIAL:
				return ( "MULTI_MIXED_BOTH_PARTIAL" );
		}

		// An unknown code yields null, which toString appends as the text "null".
		return ( null );
	}
}
