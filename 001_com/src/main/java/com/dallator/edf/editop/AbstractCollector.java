package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.Collection;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Collects objects for editing, given a range to edit. Collectors help
 * manage selection and other range behaviour that subclasses of
 * {@link com.dallator.edf.editop.EditOperation EditOperation} need.
 */
public abstract class AbstractCollector
{
	XMLEditorKit editorKit;
	boolean backwards;

	/**
	 * Set the editor kit associated with the collector. This is required
	 * before collecting.
	 */
	public void setEditorKit(XMLEditorKit editorKit)
	{
		// Only an actual change reaches setEditorKitImpl, so subclass overrides are not called for
		// a redundant set.
		if (!SystemToolkit.objectEquals(editorKit, this.editorKit))
			this.setEditorKitImpl(editorKit);
	}

	/**
	 * Sets the editor kit for the collector.
	 */
	protected void setEditorKitImpl(XMLEditorKit editorKit)
	{
		this.editorKit = editorKit;
	}

	/**
	 * Returns the editor kit associated with the collector.
	 */
	public XMLEditorKit getEditorKit()
	{
		return editorKit;
	}

	/**
	 * Set the backwards property for the collector. If set to true,
	 * the collector searches backwards.
	 */
	public void setBackwards(boolean backwards)
	{
		if (backwards != this.backwards)
		{
			this.backwards = backwards;
		}
	}

	/**
	 * Returns a boolean flag indicating if the collector is set to
	 * collect entries backwards.
	 */
	public boolean getBackwards()
	{
		return backwards;
	}

	/**
	 * Collects and returns a collection of objects, given a range to search
	 * and a collection that may be existing. Shortcut for
	 * collect(range, existingCollection, false).
	 */
	public Collection collect(Range range, Collection existingCollection)
	{
		return collect(range, existingCollection, false);
	}

	/**
	 * Collects and returns a collection of objects, given a range
	 * to search and a collection that may be existing.
	 */
	public abstract Collection collect(Range range, Collection existingCollection, boolean includeExisting);

	/**
	 * Collects and returns a collection of objects, given ranges to search
	 * and a collection that may be existing. Shortcut for
	 * collect(ranges, existingCollection, false).
	 */
	public Collection collect(Range[] ranges, Collection existingCollection)
	{
		return collect(ranges, existingCollection, false);
	}

	/**
	 * Collects and returns a collection of objects, given ranges to search
	 * and a collection that may be existing.
	 */
	public abstract Collection collect(Range[] ranges, Collection existingCollection, boolean includeExisting);

	/**
	 * Finds the first object from a range and returns it.
	 */
	public abstract Object findFirst(Range range);

	/**
	 * Finds the first object from the given ranges and returns it.
	 */
	public abstract Object findFirst(Range[] ranges);

	/**
	 * Collects and returns a collection of objects based on
	 * the range of the entire document, without an existing collection.
	 */
	public Collection collect()
	{
		// A null existing collection is passed on to the abstract collect.
		return collect(null, false);
	}

	/**
	 * Collects and returns a collection of objects based on
	 * the range of the entire document. A collection may be supplied
	 * in the arguments to be collected as well.
	 */
	public Collection collect(Collection existingCollection, boolean includeExisting)
	{
		return collect(createDocumentContainer(), existingCollection, includeExisting);
	}

	/**
	 * Collects and returns a collection of objects in the range between a
	 * boundary point and the start of the document (if isEnd is true) or
	 * the end of the document (otherwise).
	 */
	public Collection collect(BoundaryPoint boundaryPoint, boolean isEnd, Collection existingCollection, boolean includeExisting)
	{
		return collect(createContainerFromPoint(boundaryPoint, isEnd), existingCollection, includeExisting);
	}

	/**
	 * Finds the first object based on the range of the entire document and returns it.
	 */
	public Object findFirst()
	{
		return findFirst(createDocumentContainer());
	}

	/**
	 * Finds the first object from a boundary point, searching first in the
	 * direction of the backwards setting and then in the other direction.
	 */
	public Object findFirst(BoundaryPoint boundaryPoint)
	{
		// A collapsed container at the point lets findInDocument search in both directions from
		// it.
		return findInDocument(new BoundaryContainer(boundaryPoint, boundaryPoint));
	}

	/**
	 * Finds the first object in the range between a boundary point and the
	 * start of the document (if isEnd is true) or the end of the document
	 * (otherwise).
	 */
	public Object findFirst(BoundaryPoint boundaryPoint, boolean isEnd)
	{
		return findFirst(createContainerFromPoint(boundaryPoint, isEnd));
	}

	/**
	 * Find the first object in the document using a range as a
	 * guide. Returns null if nothing is found. The search is started
	 * at the appropriate starting point depending on the backwards
	 * collection setting. If the starting point returns null, the
	 * other direction is tried.
	 */
	public Object findInDocument(Range range)
	{
		if (range != null)
		{
			// Find first entry possible
			Object entry = findFirst(BoundaryPoint.create(range, backwards), backwards);
			if (entry != null)
				return entry;
			else // Try the other direction, if at all possible
			{
				Object entry2 = findFirst(BoundaryPoint.create(range, !backwards), !backwards);
				if (entry2 != null)
					return entry2;
			}
		}
		return null;
	}

 	/**
 	 * Creates a boundary container for the contents of the current document
 	 * root, using the editor kit associated with the collector.
 	 */
 	private final BoundaryContainer createDocumentContainer()
 	{
		// Without an editor kit or a document root this returns null, and callers then receive a
		// null range.
		if (editorKit != null)
		{
			Node documentRoot = editorKit.getDocumentRoot();
			if (documentRoot != null)
				return BoundaryContainer.fromNodeContents(documentRoot);
		}
	 	return null;
 	}

 	/**
 	 * Creates a boundary container given a boundary point to use, and
 	 * whether the point should be for the start or end for the range.
 	 */
 	private final BoundaryContainer createContainerFromPoint(BoundaryPoint boundaryPoint, boolean isEnd)
 	{
		if (editorKit != null)
		{
			Node documentRoot = editorKit.getDocumentRoot();
			if (documentRoot != null)
			{
				BoundaryContainer container = new BoundaryContainer();
				if (isEnd)
				{
					// isEnd makes the point the end of the range, so the range covers from the
					// document start up to the point.
					container.setStart(documentRoot, 0);
					container.setEndBoundaryPoint(boundaryPoint);
				}
				else
				{
					container.setStartBoundaryPoint(boundaryPoint);
					// Otherwise the range runs from the point to the end of the root's contents.
					container.setEnd(documentRoot, BoundaryPoint.getMaxOffset(documentRoot));
				}
				return container;
			}
		}
	 	return null;
 	}

}
