/*
 * Moves or removes a node through a ContentOperation delegate, after first detaching any listed
 * nodes that lie inside it. For each listed descendant it applies a RangeTracker, then runs a
 * NodeCutting and a ChildInsertion delegate, all on this operation's selection items. Delegates
 * are created lazily, reused across calls, and given this operation's items and silent flag before
 * each use. isDone reports only the outcome of the final move step.
 */
package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.DomUtil;

import java.util.List;

import org.w3c.dom.Node;

public class NodeDeletion extends EditOperation
{
	public NodeDeletion()
	{
		this(null);
	}

	public NodeDeletion(final XMLEditorKit editorKit)
	{
		super(editorKit, "Node Deletion");
	}



	Node node;

	public void setNode(final Node node)
	{
		this.node = node;
	}

	public Node getNode()
	{
		return node;
	}



	Node parent;

	public void setParent(final Node parent)
	{
		this.parent = parent;
	}

	public Node getParent()
	{
		return parent;
	}



	boolean insertFirst;

	public void setInsertFirst(final boolean insertFirst)
	{
		this.insertFirst = insertFirst;
	}

	public boolean isInsertFirst()
	{
		return insertFirst;
	}



	List nodes;

	public void setNodes(final List nodes)
	{
		this.nodes = nodes;
	}

	public List getNodes()
	{
		return nodes;
	}



	private boolean done;

	public boolean isDone()
	{
		return done;
	}

	/**
	 * Passes a new kit to delegates that already exist; delegates created later take the kit from
	 * getEditorKit in their constructors.
	 */
	@Override
	public void setEditorKit(final XMLEditorKit editorKit)
	{
		super.setEditorKit(editorKit);
		if (childDeletion != null)
		{
			childDeletion.setEditorKit(editorKit);
		}
		if (siblingRemover != null)
		{
			siblingRemover.setEditorKit(editorKit);
		}
		if (parentRemover != null)
		{
			parentRemover.setEditorKit(editorKit);
		}
	}

	@Override
	public void doEdit()
	{
		resetDone();

		try
		{
			if (node != null)
			{
				// With a null or empty list, the listed-node processing is skipped and only the
				// move step runs.
				if (nodes != null && !nodes.isEmpty())
				{
					int size = nodes.size();

					ensureRangeMarker();
					rangeMarker.setToEnd(false);

					ensureSiblingRemover();
					siblingRemover.setItems(getItems());
					siblingRemover.setSilent(isSilent());

					ensureParentRemover();
					parentRemover.setItems(getItems());
					parentRemover.setSilent(isSilent());

					// The range marker is applied twice before any cutting, once spanning from
					// this node to the first listed node and once from the last listed node back
					// to this node, while the tree is still intact.
					Node first = (Node) nodes.get(0);
					rangeMarker.setStartAround(this.node, false);
					rangeMarker.setEndAround(first, false);
					rangeMarker.applyTo(getItems());

					Node last = (Node) nodes.get(size - 1);
					rangeMarker.setStartAround(last, true);
					rangeMarker.setEndAround(this.node, true);
					rangeMarker.applyTo(getItems());

					for (int i = 0; i < size; i++)
					{
						Node current = (Node) nodes.get(i);
						// Listed nodes outside this node's subtree are skipped.
						if (DomUtil.isDescendant(current, this.node))
						{
							rangeMarker.setStartAround(this.node, false);
							rangeMarker.setEndAround(current, false);
							rangeMarker.applyTo(getItems());

							siblingRemover.setCutNode(current);
							siblingRemover.doEdit();

							// parentRemover is prepared against this node and given the listed
							// node before it runs; mode 2 is passed as is.
							parentRemover.prepare(this.node, false);
							parentRemover.setNode(current);
							parentRemover.setMode(2);
							parentRemover.doEdit();
						}
					}
				}

				// Runs for every non-null node whether or not a list was given; a null parent
				// leaves the node removed rather than moved.
				ensureChildDeletion();
				childDeletion.setItems(getItems());
				childDeletion.setChild(node);
				childDeletion.setTarget(this.parent);
				childDeletion.setInsertFirst(insertFirst);
				childDeletion.setSilent(isSilent());
				childDeletion.doEdit();
				// done mirrors the delegate, so it is false when the move was refused, even if
				// listed nodes were already cut.
				done = childDeletion.isDone();
			}
		}
		finally
		{
			clearState();
		}
	}

	private void resetDone()
	{
		done = false;
	}

	private void clearState()
	{
	}



// Selection tracking

// Tracking positions during edit operation
	private RangeTracker rangeMarker;

	private void ensureRangeMarker()
	{
		if (rangeMarker == null)
		{
			rangeMarker = new RangeTracker();
		}
	}

// Delegates
	private ContentOperation childDeletion;

	private void ensureChildDeletion()
	{
		if (childDeletion == null)
		{
			childDeletion = new ContentOperation(getEditorKit());
		}
	}

	private NodeCutting siblingRemover;

	private void ensureSiblingRemover()
	{
		if (siblingRemover == null)
		{
			siblingRemover = new NodeCutting(getEditorKit());
		}
	}

	private ChildInsertion parentRemover;

	private void ensureParentRemover()
	{
		if (parentRemover == null)
		{
			parentRemover = new ChildInsertion(getEditorKit());
		}
	}
}
