/*
 * Tidies tracked changes within a selection: empty changes are deleted, then intersecting changes
 * with the same author and type are merged. The changes come from exactly one of three sources, a
 * range, a range array or a prepared list, since each setter clears the other two.
 * performEditOperation collects them, builds the boundary container list, then deletes before
 * merging, handing each step to a ChangeDeletion or ChangeMerge operation that is built once and
 * reused. Per-run references are cleared in a finally block.
 */
package com.dallator.edf.changes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.util.dom.NodeRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.ranges.Range;

public class ChangeCleanup extends EditOperation
{
	private Range range;
	private Range[] rangeList;
	private List changeList;
	private XMLEditorKit currentEditorKit;
	private ChangeToolkit changeToolkit;
	private ChangeDeletion changeDeletion;
	private ChangeMerge changeMerge;
	/**
	 * Shared with both sub-operations and cleared and refilled in place each run, so the same list
	 * object is what they were given.
	 */
	private ArrayList boundaryContainers; // initialized on demand

	// ==================================================
	// INIT
	// ==================================================

	public ChangeCleanup()
	{
		this( null );
	}

	public ChangeCleanup( XMLEditorKit editorKit )
	{
		super( editorKit, "Change Cleanup" );
	}

	// ==================================================
	// PROPERTIES
	// ==================================================

	public void setRange( Range range )
	{
		this.range = range;
		rangeList = null;
		changeList = null;
	}

	public Range getRange()
	{
		return range;
	}

	public void setRangeList( Range[] list )
	{
		rangeList = list;
		range = null;
		changeList = null;
	}

	public Range[] getRangeList()
	{
		return rangeList;
	}

	/**
	 * This list is modified in place: deleted and merged-away changes are removed from it.
	 */
	public void setChangeList( List sectionList )
	{
		changeList = sectionList;
		range = null;
		rangeList = null;
	}

	public List getChangeList()
	{
		return changeList;
	}

	public void setEditorKit( XMLEditorKit editorKit )
	{
		// Sub-operations that already exist switch to the new kit; ones not yet built take the kit
		// current when performEditOperation runs.
		super.setEditorKit( editorKit );

		if ( changeDeletion != null ) changeDeletion.setEditorKit( editorKit );
		if ( changeMerge != null ) changeMerge.setEditorKit( editorKit );
	}

	// ==================================================
	// EDITOPERATION
	// ==================================================

	public void performEditOperation()
	{
		prepare();

		try
		{
			currentEditorKit = getEditorKit();
			changeToolkit = getChangeToolkit();

			if ( currentEditorKit != null )
			{
				List changes;

				// With no source set, getChanges returns null and nothing is changed.
				if ( ( changes = getChanges() ) != null )
				{
					initBoundaryContainerList();
					deleteEmptyChanges( changes );
					mergeChanges( changes );
				}
			}
		}
		finally
		{
			release();
		}
	}

	private List getChanges()
	{
		if ( range != null )
		{
			// Ranges are normalized before collection; the returned list is later shrunk in place
			// by index.
			return (ArrayList) changeToolkit.getChangeCollector().collect( changeToolkit.getNormalizedRange( range ) );
		}
		else if ( rangeList != null )
		{
			return (ArrayList) changeToolkit.getChangeCollector().collect( changeToolkit.getNormalizedRanges( rangeList ) );
		}
		else if ( changeList != null )
		{
			return changeList;
		}

		return null;
	}

	private void deleteEmptyChanges( List changes )
	{
		NodeRange change;

		// Runs from the end so removing index i never shifts an entry not yet visited.
		for ( int i = changes.size() - 1; i >= 0; i-- )
		{
			change = (NodeRange) changes.get( i );

			if ( changeToolkit.isEmpty( change ) )
			{
				changes.remove( i );
				ensureChangeDeletion();
				changeDeletion.setChange( change );
				changeDeletion.setIgnoreReadOnly( getIgnoreReadOnly() );
				changeDeletion.performEditOperation();
			}
		}
	}

	private void mergeChanges( List changes )
	{
		int start;
		Comparator changeComparator;
		int changesAmount = changes.size();

		if ( changesAmount > 0 )
		{
			ChangeConfig sectionConfig = (ChangeConfig) changeToolkit.getChangeList().getSectionConfig();
			changeComparator = sectionConfig.createAuthorTypeComparator();

			// Sorting puts changes of equal author and type next to each other, so each group is a
			// contiguous run of indices.
			Collections.sort( changes, changeComparator );

			// Groups are handled from the last one back; merges only remove indices at or after
			// start, so start - 1 still ends the previous group. For [X,X,Y,Y,Y] the first pass
			// covers 2 to 4, the next 0 to 1.
			for ( int i = changesAmount - 1; i >= 0;  )
			{
				start = findMergeStart( changes, i, changeComparator );
				mergeChangesInRange( changes, start, i, sectionConfig );
				i = start - 1;
			}
		}
	}

	// returns the index of the first change of the run of changes that compare
	// equal (same author and type) to the change at index i
	private int findMergeStart( List changes, int i, Comparator changeComparator )
	{
		if ( i > 0 )
		{
			Object predeceedingChange = changes.get( i );

			if ( changeComparator.compare( changes.get( i - 1 ), predeceedingChange ) == 0 )
			{
				// With [X,X,Y,Y,Y] and i = 4, index 3 matches, the loop steps to i = 2, finds
				// index 1 differs and returns 2.
				for ( i--; i > 0 && changeComparator.compare( changes.get( i - 1 ), predeceedingChange ) == 0; i-- ) ;
			}
		}

		return i;
	}

	// for every change at index i in the range start ... end (inclusive), try to merge
	// it with each earlier change that intersects with it and has the same author and type
	private void mergeChangesInRange( List changes, int start, int end, ChangeConfig sectionConfig )
	{
		NodeRange laterChange;
		NodeRange earlierChange;

		for ( int i = end; i > start; i-- )
		{
			laterChange = (NodeRange) changes.get( i );

			for ( int j = i - 1; j >= start; j-- )
			{
				earlierChange = (NodeRange) changes.get( j );

				if ( canMerge( laterChange, earlierChange, sectionConfig ) )
				{
					changes.remove( j );
					// Removing the earlier entry shifts the later change from i to i - 1, so i
					// follows it; for [A,B,C] with i = 2, merging B leaves [A,C] with i = 1, and A
					// is then tested against C.
					i--;
					ensureChangeMerge();
					changeMerge.setFirstChange( earlierChange );
					changeMerge.setSecondChange( laterChange );
					changeMerge.setIgnoreReadOnly( getIgnoreReadOnly() );
					changeMerge.performEditOperation();
				}
			}
		}
	}

	private boolean canMerge( NodeRange s1, NodeRange s2, ChangeConfig sectionConfig )
	{
		if ( SystemToolkit.objectEquals( sectionConfig.getAuthor( s1 ), sectionConfig.getAuthor( s2 ) ) &&
			 SystemToolkit.objectEquals( sectionConfig.getType( s1 ), sectionConfig.getType( s2 ) ) )
		{
			// Equal author and type are not enough: both changes must also intersect once each is
			// turned into a normalized range on a fresh BoundaryContainer.
			return RangeToolkit.intersects(
				changeToolkit.getNormalizedRange( s1.applyToRange( new BoundaryContainer(), false, false ) ),
				changeToolkit.getNormalizedRange( s2.applyToRange( new BoundaryContainer(), false, false ) ) );
		}

		return false;
	}

	// ==================================================
	// OTHER
	// ==================================================

	private void prepare()
	{
	}

	private void release()
	{
		// boundaryContainers is emptied but kept for reuse by the sub-operations.
		currentEditorKit = null;
		changeToolkit = null;

		if ( boundaryContainers != null )
		{
			boundaryContainers.clear();
		}
	}

	private void initBoundaryContainerList()
	{
		List boundaryContainerList;

		if ( boundaryContainers == null )
		{
			boundaryContainers = new ArrayList();
		}
		else
		{
			boundaryContainers.clear();
		}

		// The inherited container list goes first, then the range or range array, whichever is
		// set; a prepared change list adds neither.
		if ( ( boundaryContainerList = getBoundaryContainerList() ) != null )
		{
			boundaryContainers.add( boundaryContainerList );
		}

		if ( range != null )
		{
			boundaryContainers.add( range );
		}

		if ( rangeList != null )
		{
			boundaryContainers.add( rangeList );
		}
	}

	private void ensureChangeDeletion()
	{
		if ( changeDeletion == null )
		{
			// Built with the kit current at that moment and reused for every empty change in this
			// and later runs.
			changeDeletion = new ChangeDeletion( currentEditorKit );
			changeDeletion.setBoundaryContainerList( boundaryContainers );
		}
	}

	private void ensureChangeMerge()
	{
		if ( changeMerge == null )
		{
			changeMerge = new ChangeMerge( currentEditorKit );
			changeMerge.setBoundaryContainerList( boundaryContainers );
		}
	}
}
