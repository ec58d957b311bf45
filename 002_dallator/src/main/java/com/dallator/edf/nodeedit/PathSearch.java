/*
 * Splits the tree upwards from the caret position until the position's node is the target,
 * dividing the target at that point. doEdit requires the caret to lie inside the target and,
 * unless silent, the path to be unrestricted. It then calls splitAt repeatedly, each time with the
 * position the previous split reported. Text nodes go to a TextSplit2 delegate and other nodes to
 * a NodeSplit delegate, both created silent. The node getters reflect only the last successful
 * split, and computeTargetPosition wraps the final position in a new BoundaryPoint.
 */
package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CaretEditOperation;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;

/** Command for splitting the nodes at the current BoundaryPoint position, repeated upwards until the
 *  target node is reached.
*/

public class PathSearch extends CaretEditOperation
{
	public PathSearch()
	{
		this(null);
	}

	public PathSearch(final XMLEditorKit editorKit)
	{
		super(editorKit, "Path Split");
	}



	private Node target;

	public void setTarget(final Node target)
	{
		this.target = target;
	}

	public Node getTarget()
	{
		return target;
	}

	@Override
	public void setEditorKit(final XMLEditorKit editorKit)
	{
		super.setEditorKit(editorKit);
		if (elementSplitter != null)
		{
			elementSplitter.setEditorKit(editorKit);
		}
		if (textSplitter != null)
		{
			textSplitter.setEditorKit(editorKit);
		}
	}



	private Node leftNode;

	public Node getLeftNode()
	{
		return leftNode;
	}



	private Node rightNode;

	public Node getRightNode()
	{
		return rightNode;
	}



	private Node splitNode;

	public Node getSplitNode()
	{
		return splitNode;
	}



	@Override
	public BoundaryPoint computeTargetPosition()
	{
		// Returns null when the last doEdit found nothing or was reset.
		if (path != null)
		{
			return new BoundaryPoint(path);
		}

		return null;
	}


	private boolean found;

	public boolean isFound()
	{
		return found;
	}



	private XMLEditorKit kit;

	@Override
	public void doEdit()
	{
		resetResults();

		try
		{
			// The kit is held in a field so that the ensure methods can hand it to newly created
			// delegates; it is cleared in finally, so those methods work only during doEdit.
			kit = getEditorKit();

			BoundaryPoint p = getPosition();
			if (p != null)
			{
				Node node = p.getNode();

				if (node != null)
				{
					// When the caret is already at the target nothing is split, and the caret
					// position itself becomes the result.
					if (node == target)
					{
						path = new BoundaryPoint(p);
						found = true;
					}
					else if (DomUtil.isDescendant(node, target) &&
						(isSilent() || !kit.isRestrictedPath(node, target, false, CssFlagMatcher.RESTRICTION_FLAG)))
					{
						if (splitAt(p))
						{
							// Each pass splits at the position the previous split returned, and
							// the loop stops once that position's node is the target or null.
							while (hasRemaining(path))
							{
								if (!splitAt(path))
								{
									// A failure partway up discards every result, so isFound
									// reports false even though the lower splits were already
									// applied.
									resetResults();
									break;
								}
							}
						}
					}
				}
			}
		}
		finally
		{
			clearKit();
		}
	}

	/**
	 * Returns false for a null point, a null node, or a node that is the target.
	 */
	private boolean hasRemaining(final BoundaryPoint p)
	{
		if (p != null)
		{
			Node node = p.getNode();
			return (node != null && node != target);
		}
		return false;
	}

	private boolean splitAt(final BoundaryPoint p)
	{
		if (p != null)
		{
			Node node = p.getNode();
			if (node != null)
			{
				if (DomUtil.isTextNode(node))
				{
					ensureElementSplitter();
					elementSplitter.setCollapseAfter(getCollapseAfter());
					elementSplitter.setInsertNewline(getInsertNewline());
					elementSplitter.setItems(getItems());
					elementSplitter.setPosition(p);
					elementSplitter.doEdit();

					if (elementSplitter.isSplit())
					{
						// The three node results are read from the splitter by these getters as
						// given: new text, left node and right node.
						path = elementSplitter.computeTargetPosition();
						leftNode = elementSplitter.getNewText();
						rightNode = elementSplitter.getLeftNode();
						splitNode = elementSplitter.getRightNode();

						found = true;

						return true;
					}
				}
				else
				{
					ensureTextSplitter();
					textSplitter.setCollapseAfter(getCollapseAfter());
					textSplitter.setInsertNewline(getInsertNewline());
					textSplitter.setItems(getItems());
					textSplitter.setPosition(p);
					textSplitter.doEdit();

					if (textSplitter.isSplit())
					{
						path = textSplitter.computeTargetPosition();
						leftNode = textSplitter.getNewNode();
						rightNode = textSplitter.getLeftNode();
						splitNode = textSplitter.getRightNode();

						found = true;

						return true;
					}
				}
			}
		}

		return false;
	}

	private void resetResults()
	{
		leftNode = null;
		rightNode = null;
		splitNode = null;
		path = null;

		found = false;
	}

	private void clearKit()
	{
		kit = null;
	}

// Selection tracking

/** Holds the last detected position for further work
*/
	private BoundaryPoint path;



// Tracking positions during edit operation

	private TextSplit2 elementSplitter;

	private void ensureElementSplitter()
	{
		if (elementSplitter == null)
		{
			elementSplitter = new TextSplit2(kit);
			// Created silent, so restriction is checked only once, for the whole path, in doEdit.
			elementSplitter.setSilent(true);
		}
	}

	private NodeSplit textSplitter;

	private void ensureTextSplitter()
	{
		if (textSplitter == null)
		{
			textSplitter = new NodeSplit(kit);
			textSplitter.setSilent(true);
		}
	}
}
