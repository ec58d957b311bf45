package com.dallator.edf.editop;

import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.lists.ListRootDeletion;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableRootDeletion;
import com.dallator.edf.tables.TableRowDeletion;
import com.dallator.edf.tables.TableRowGroupDeletion;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeToolkit;

import java.util.List;

/**
 * Deletes the block-level elements from startElement through endElement and removes emptied
 * ancestors up to the document root. Lists and table parts are passed to their dedicated
 * deletions.
 */
class ElementRangeDeletion extends EditOperation
{
	private BoundaryContainer startElement;

	private BoundaryContainer endElement;

	/**
	 * The value is passed to the table deletions. A value of 2 also keeps table-cell content in
	 * place (see deleteRange), and the row deletion maps a value of 3 to 1.
	 */
	private int tablePreserveType;

	private List readOnlyNodes;

	/**
	 * The cached kit, toolkits and iterator are valid only during performEditOperation;
	 * endOperation clears them again.
	 */
	private XMLEditorKit editorKit;

	private ListToolkit listToolkit;

	private TableToolkit tableToolkit;

	private BlockLevelIterator blockLevelIterator;

	/**
	 * Sub-operations are created lazily and then reused, so setEditorKit has to pass the kit on to
	 * any that already exist.
	 */
	private EditRootDeletion editRootDeletion;

	private ListRootDeletion listRootDeletion;

	private TableRootDeletion tableRootDeletion;

	private TableRowDeletion tableRowDeletion;

	private TableRowGroupDeletion tableRowGroupDeletion;

	public ElementRangeDeletion()
	{
		this( null );
	}

	public ElementRangeDeletion( XMLEditorKit editorKit )
	{
		super( editorKit, "Element Range Deletion" );
	}

	public void setStartElement( BoundaryContainer startElement )
	{
		this.startElement = startElement;
	}

	public BoundaryContainer getStartElement()
	{
		return ( startElement );
	}

	public void setEndElement( BoundaryContainer endElement )
	{
		this.endElement = endElement;
	}

	public BoundaryContainer getEndElement()
	{
		return ( endElement );
	}

	public void setTablePreserveType( int preserveType )
	{
		tablePreserveType = preserveType;
	}

	public int getTablePreserveType()
	{
		return ( tablePreserveType );
	}

	public void setReadOnlyNodes( List readOnlyNodes )
	{
		this.readOnlyNodes = readOnlyNodes;
	}

	public List getReadOnlyNodes()
	{
		return ( readOnlyNodes );
	}

	public void setEditorKit( XMLEditorKit editorKit )
	{
		super.setEditorKit( editorKit );

		if( editRootDeletion != null )
		{
			editRootDeletion.setEditorKit( editorKit );
		}
		if( listRootDeletion != null )
		{
			listRootDeletion.setEditorKit( editorKit );
		}
		if( tableRootDeletion != null )
		{
			tableRootDeletion.setEditorKit( editorKit );
		}
		if( tableRowDeletion != null )
		{
			tableRowDeletion.setEditorKit( editorKit );
		}
		if( tableRowGroupDeletion != null )
		{
			tableRowGroupDeletion.setEditorKit( editorKit );
		}
	}

	public void performEditOperation()
	{
		beginOperation();

		try
		{
			/*
			 * Get editor kit and toolkits.
			 */
			editorKit = getEditorKit();
			listToolkit = getListToolkit();
			tableToolkit = getTableToolkit();

			/*
			 * Check for availabilty of editor kit and elements.
			 */
			if( editorKit == null || startElement == null || endElement == null ) return;

			/*
			 * Validate start and end element positions.
			 */
			if( BoundaryPoint.compareBoundaryPoints( endElement.getEndContainer(), endElement.getEndOffset(), startElement.getStartContainer(), startElement.getStartOffset() ) <= 0 )
			{
				return;
			}

			/*
			 * Lock start and end.
			 */
			BoundaryContainer.lock( startElement, true );
			BoundaryContainer.lock( endElement, true );

			/*
			 * Get block level iterator.
			 */
			blockLevelIterator = editorKit.getBlockLevelIterator();

			/*
			 * Determine parents of start and end elements.
			 */
			BoundaryContainer startParent = blockLevelIterator.getParent( startElement );
			BoundaryContainer endParent = blockLevelIterator.getParent( endElement );

			/*
			 * Paranoid.
			 */
			if( startParent == null || endParent == null ) return;

			/*
			 * Check for direct siblings.
			 */
			if( startParent.equals( endParent ) )
			{
				/*
				 * Simple child range deletion.
				 */
				deleteWithinContainer( startParent );
			}
			else
			{
				/*
				 * Check if one is ancestor of the other (and determine the type).
				 */
				BoundaryContainer forwardAncestorChild = blockLevelIterator.getAncestorChild( endElement, startParent, false );
				// The end lies below a later sibling of the start's parent, so the deletion runs
				// forward inside the start parent up to that sibling.
				if( forwardAncestorChild != null )
				{
					/*
					 * Determine if we can delete down from start until start parent's forward
					 * ancestor.
					 */
					deleteFromAncestorForward( startParent, forwardAncestorChild );
				}
				else
				{
					BoundaryContainer backwardAncestorChild = blockLevelIterator.getAncestorChild( startElement, endParent, false );
					if( backwardAncestorChild != null )
					{
						/*
						 * Determine if end parent can be deleted back to backward ancestor
						 * element.
						 */
						deleteFromAncestorBackward( endParent, backwardAncestorChild );
					}
					else
					{
						/*
						 * Otherwise, find common ancestor of both and delete up to there.
						 */
						BoundaryContainer ancestor = editorKit.getCAElement( startElement, endElement );
						if( ancestor != null )
						{
							deleteFromCommonAncestor( ancestor );
						}
					}
				}
			}
		}
		finally
		{
			endOperation();
		}
	}

	private void deleteWithinContainer( BoundaryContainer container )
	{
		/*
		 * Delete child range of the container and try to go up to the root.
		 */
		if( deleteRange( container, startElement, endElement, tablePreserveType ) )
		{
			deleteUpToRoot( container );
		}
	}

	private void deleteFromAncestorForward( BoundaryContainer container, BoundaryContainer ancestorChild )
	{
		/*
		 * Determine if we can delete down from start until start parent's forward ancestor.
		 */
		BoundaryContainer stop = ancestorChild;

		// If the branch holding the end element cannot be removed entirely, the deletion stops at
		// the sibling just before it and its partial contents are left to canDeleteToEnd.
		boolean canDelete = canDeleteToEnd( container, ancestorChild );
		if( !canDelete )
		{
			stop = blockLevelIterator.getPreviousSibling( stop );
		}

		/*
		 * Delete and go up to root, if possible.
		 */
		if( deleteRange( container, startElement, stop, tablePreserveType ) )
		{
			deleteUpToRoot( container );
		}
	}

	private void deleteFromAncestorBackward( BoundaryContainer container, BoundaryContainer ancestorChild )
	{
		/*
		 * Determine if end parent can be deleted back to backward ancestor element.
		 */
		BoundaryContainer start = ancestorChild;

		// This mirrors the forward case: a branch holding the start element that cannot be fully
		// removed is skipped by moving one sibling forward.
		boolean canDelete = canDeleteFromStart( container, ancestorChild );
		if( !canDelete )
		{
			start = blockLevelIterator.getNextSibling( start );
		}

		/*
		 * Delete and go up to root, if possible.
		 */
		if( deleteRange( container, start, endElement, tablePreserveType ) )
		{
			deleteUpToRoot( container );
		}
	}

	private void deleteFromCommonAncestor( BoundaryContainer container )
	{
		/*
		 * Determine ancestor start and end elements inside containers.
		 */
		BoundaryContainer startAncestor = blockLevelIterator.getAncestorChild( startElement, container, false );
		BoundaryContainer endAncestor = blockLevelIterator.getAncestorChild( endElement, container, false );

		/*
		 * Paranoia.
		 */
		if( startAncestor == null || endAncestor == null ) return;

		/*
		 * Determine if we can fully delete lowest inclusive start element as well.
		 */
		BoundaryContainer start = startAncestor;
		if( !canDeleteFromStart( container, startAncestor ) )
		{
			start = blockLevelIterator.getNextSibling( start );
		}

		/*
		 * Determine if we can fully delete lowest inclusive end element as well.
		 */
		BoundaryContainer stop = endAncestor;
		if( !canDeleteToEnd( container, endAncestor ) )
		{
			stop = blockLevelIterator.getPreviousSibling( stop );
		}

		/*
		 * Delete container contents (if possible) and go up to root, if possible.
		 */
		if( deleteRange( container, start, stop, tablePreserveType ) )
		{
			deleteUpToRoot( container );
		}
	}

	/**
	 * Tries to delete the children of <code>container</code> from <code>start</code> to
	 * <code>stop</code> and returns whether the container itself may be deleted.
	 */
	private boolean deleteRange( BoundaryContainer container, BoundaryContainer start, BoundaryContainer stop, int preserveType )
	{
		if( container == null || start == null || stop == null ) return ( false );

		// Every branch has to set up the same read-only and boundary-container options for its
		// sub-operation. Mode 2 is run first, and a non-null node to be deleted means the
		// container itself can go.
		if( listToolkit.isList( container ) )
		{
			/*
			 * Delete list items from start to stop.
			 */
			ensureListRootDeletion();
			listRootDeletion.setStartListItem( RangeToolkit.getSingleNodeFragmentNode( start ) );
			listRootDeletion.setEndListItem( RangeToolkit.getSingleNodeFragmentNode( stop ) );
			listRootDeletion.setBoundaryContainerList( getBoundaryContainerList() );
			listRootDeletion.setIgnoreReadOnly( getIgnoreReadOnly() );
			listRootDeletion.setReadOnlyNodes( readOnlyNodes );
			listRootDeletion.setDeletionMode( 2 );
			listRootDeletion.performEditOperation();
			return ( listRootDeletion.getNodeToBeDeleted() != null );
		}
		else if( tableToolkit.isTable( container ) )
		{
			/*
			 * Delete table contents from start up to stop.
			 */
			ensureTableRootDeletion();
			tableRootDeletion.setStartElement( RangeToolkit.getSingleNodeFragmentNode( start ) );
			tableRootDeletion.setEndElement( RangeToolkit.getSingleNodeFragmentNode( stop ) );
			tableRootDeletion.setBoundaryContainerList( getBoundaryContainerList() );
			tableRootDeletion.setIgnoreReadOnly( getIgnoreReadOnly() );
			tableRootDeletion.setPreserveType( preserveType );
			tableRootDeletion.setReadOnlyNodes( readOnlyNodes );
			tableRootDeletion.setDeletionMode( 2 );
			tableRootDeletion.performEditOperation();
			return ( tableRootDeletion.getNodeToBeDeleted() != null );
		}
		else if( tableToolkit.isTableRow( container ) )
		{
			/*
			 * Delete table cells from start up to stop.
			 */
			ensureTableRowDeletion();
			tableRowDeletion.setStartCell( RangeToolkit.getSingleNodeFragmentNode( start ) );
			tableRowDeletion.setEndCell( RangeToolkit.getSingleNodeFragmentNode( stop ) );
			tableRowDeletion.setBoundaryContainerList( getBoundaryContainerList() );
			tableRowDeletion.setIgnoreReadOnly( getIgnoreReadOnly() );
			// For row deletions, a preserve type of 3 is passed on as 1.
			tableRowDeletion.setPreserveType( preserveType == 3 ? 1 : preserveType );
			tableRowDeletion.setReadOnlyNodes( readOnlyNodes );
			tableRowDeletion.setDeletionMode( 2 );
			tableRowDeletion.performEditOperation();
			return ( tableRowDeletion.getNodeToBeDeleted() != null );
		}
		else if( tableToolkit.isTableGroup( container ) )
		{
			/*
			 * Delete table rows from start up to stop.
			 */
			ensureTableRowGroupDeletion();
			tableRowGroupDeletion.setStartRow( RangeToolkit.getSingleNodeFragmentNode( start ) );
			tableRowGroupDeletion.setEndRow( RangeToolkit.getSingleNodeFragmentNode( stop ) );
			tableRowGroupDeletion.setBoundaryContainerList( getBoundaryContainerList() );
			tableRowGroupDeletion.setIgnoreReadOnly( getIgnoreReadOnly() );
			tableRowGroupDeletion.setPreserveType( preserveType );
			tableRowGroupDeletion.setReadOnlyNodes( readOnlyNodes );
			tableRowGroupDeletion.setDeletionMode( 2 );
			tableRowGroupDeletion.performEditOperation();
			return ( tableRowGroupDeletion.getNodeToBeDeleted() != null );
		}
		else
		{
			ensureEditRootDeletion();

			/*
			 * Setup start and end elements to delete from and assign the boundary
			 * container list.
			 */
			editRootDeletion.setStartElement( start );
			editRootDeletion.setEndElement( stop );
			editRootDeletion.setBoundaryContainerList( getBoundaryContainerList() );

			/*
			 * Configure for ignoring read-only positions.
			 */
			editRootDeletion.setIgnoreReadOnly( getIgnoreReadOnly() );
			editRootDeletion.setReadOnlyNodes( readOnlyNodes );

			/*
			 * Check if we can actually perform the deletion.
			 */
			editRootDeletion.setDeletionMode( 2 );
			editRootDeletion.performEditOperation();
			if( editRootDeletion.getNodeToBeDeleted() != null )
			{
				/*
				 * If we're currently in a table cell and we're not allowed to delete its contents, merely report success.
				 */
				if( tableToolkit.isTableCell( container ) && preserveType == 2 )
				{
					return ( true );
				}

				/*
				 * Now actually perform the deletion.
				 */
				editRootDeletion.setDeletionMode( 3 );
				editRootDeletion.performEditOperation();
			}
		}

		/*
		 * Container itself is not deleted.
		 */
		return ( false );
	}

	private boolean canDeleteFromStart( BoundaryContainer container, BoundaryContainer start )
	{
		/*
		 * Check if we can delete from the start parent element back up to ancestor.
		 */
		if( container == null || start == null ) return ( false );

		boolean result = false;

		// The walk climbs from startElement, clearing the children that follow it at each level
		// with preserve type 2. It stops below container, and the result of the last level reached
		// decides whether the start branch is removed entirely.
		BoundaryContainer ancestor = blockLevelIterator.getParent( startElement );
		BoundaryContainer start2 = startElement;
		while( ancestor != null )
		{
			/*
			 * Determine next ancestor.
			 */
			BoundaryContainer ancestor2 = blockLevelIterator.getParent( ancestor );

			/*
			 * Try to delete the remaining children of the ancestor.
			 */
			result = deleteRange( ancestor, start2, blockLevelIterator.getLastChild( ancestor ), 2 );

			/*
			 * Check if we're done.
			 */
			if( ancestor2 == null || ancestor2.equals( container ) ) break;

			/*
			 * Continue up.
			 */
			start2 = ( result ? ancestor : blockLevelIterator.getNextSibling( ancestor ) );
			ancestor = ancestor2;
		}

		return ( result );
	}

	private boolean canDeleteToEnd( BoundaryContainer container, BoundaryContainer stop )
	{
		/*
		 * Check if we can delete from the end parent element back up to ancestor.
		 */
		if( container == null || stop == null ) return ( false );

		boolean result = false;

		// This mirrors canDeleteFromStart: it clears the children that come before endElement at
		// each level.
		BoundaryContainer ancestor = blockLevelIterator.getParent( endElement );
		BoundaryContainer stop2 = endElement;
		while( ancestor != null )
		{
			/*
			 * Determine next ancestor.
			 */
			BoundaryContainer ancestor2 = blockLevelIterator.getParent( ancestor );

			/*
			 * Try to delete the preceding children of the ancestor.
			 */
			result = deleteRange( ancestor, blockLevelIterator.getFirstChild( ancestor ), stop2, 2 );

			/*
			 * Check if we're done.
			 */
			if( ancestor2 == null || ancestor2.equals( container ) ) break;

			/*
			 * Continue up.
			 */
			stop2 = ( result ? ancestor : blockLevelIterator.getPreviousSibling( ancestor ) );
			ancestor = ancestor2;
		}

		return ( result );
	}

	/**
	 * Deletes the given <code>container</code> from its parent and continues upwards while
	 * deletion succeeds, stopping at the document root.
	 */
	private void deleteUpToRoot( BoundaryContainer container )
	{
		while( container != null )
		{
			/*
			 * Check if we've hit document root.
			 */
			if( editorKit.isDocumentRoot( container ) )
			{
				break;
			}

			/*
			 * Try to delete range for current container.
			 */
			BoundaryContainer nodeToBeDeleted = container;
			// The parent is looked up before the deletion, because the deletion may remove the
			// node being climbed from.
			container = blockLevelIterator.getParent( container );
			if( !deleteRange( container, nodeToBeDeleted, nodeToBeDeleted, tablePreserveType ) )
			{
				break;
			}
		}
	}

	private void beginOperation()
	{
	}

	private void endOperation()
	{
		// Dropping these references means a later call cannot use a stale kit or iterator.
		editorKit = null;
		listToolkit = null;
		tableToolkit = null;
		blockLevelIterator = null;
	}

	private void ensureEditRootDeletion()
	{
		if( editRootDeletion == null )
		{
			editRootDeletion = new EditRootDeletion( editorKit );
		}
	}

	private void ensureListRootDeletion()
	{
		if( listRootDeletion == null )
		{
			listRootDeletion = new ListRootDeletion( editorKit );
		}
	}

	private void ensureTableRootDeletion()
	{
		if( tableRootDeletion == null )
		{
			tableRootDeletion = new TableRootDeletion( editorKit );
		}
	}

	private void ensureTableRowDeletion()
	{
		if( tableRowDeletion == null )
		{
			tableRowDeletion = new TableRowDeletion( editorKit );
		}
	}

	private void ensureTableRowGroupDeletion()
	{
		if( tableRowGroupDeletion == null )
		{
			tableRowGroupDeletion = new TableRowGroupDeletion( editorKit );
		}
	}
}
