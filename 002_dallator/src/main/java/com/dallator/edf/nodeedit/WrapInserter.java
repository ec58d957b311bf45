/*
 * Renames a node through DomUtil.renameNode, keeping its namespace, then points selection
 * positions whose container was the old node at the node renameNode returned. Unlike the other
 * edits, the tracker runs after the change, because it needs the renamed node.
 */
package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.SelectionTarget;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;

public class WrapInserter extends EditOperation
{
	public WrapInserter()
	{
		this(null);
	}

	public WrapInserter(final XMLEditorKit editorKit)
	{
		super(editorKit, "Node Renaming");
	}



	Node target;

	public void setTarget(final Node target)
	{
		this.target = target;
	}

	public Node getTarget()
	{
		return target;
	}



	String newName;

	public void setNewName(final String newName)
	{
		this.newName = newName;
	}

	public String getNewName()
	{
		return newName;
	}



	private boolean done;

	public boolean isDone()
	{
		return done;
	}



	Node renamed;

	public Node getRenamed()
	{
		return renamed;
	}



	@Override
	public void doEdit()
	{
		resetState();

		XMLEditorKit kit = getEditorKit();
		if (target != null &&
			(isSilent() ||
				!kit.isRestrictedNode(target, false, CssFlagMatcher.RESTRICTION_FLAG)))
		{
			Node parent = target.getParentNode();
			String origin = target.getNodeName();

			// Skipped when the node has no parent or already has the requested name.
			if (parent != null && (origin != null) && !origin.equals(newName))
			{
				renamed = DomUtil.renameNode(target, target.getNamespaceURI(), newName);

				ensureTracker();
				tracker.applyTo(getItems());

				done = true;
			}
		}
	}

	private void resetState()
	{
		done = false;
		// renamed starts as target, so getRenamed returns the original node when no rename
		// happens.
		renamed = target;
	}

// Selection tracking

// Tracking positions during edit operation

	private RenameTracker tracker;

	private void ensureTracker()
	{
		if (tracker == null)
		{
			tracker = new RenameTracker();
		}
	}

	final class RenameTracker extends SelectionTarget
	{
		@Override
		protected void processRange()
		{
			if (getContainer() == target)
			{
				// Positions held by the old node are handed to the renamed one.
				setBoundaryNode(renamed);
			}
		}
	}
}
