/*
 * Splits the container node found at a boundary point into two and hands the actual DOM split to a
 * reusable NodeSplit. performEditOperation and canBePerformed run the same checks: find a split
 * point from the configured position, require its container to be a container per the toolkit, and
 * reject it if the node or its block-level parent is restricted against insertion, unless
 * read-only is ignored. After a successful split, the two containers and the split boundary are
 * kept until the next call resets them. The kit and toolkit are held only for one call.
 */
package com.dallator.edf.container;

import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.NodeSplit;
import com.dallator.edf.editop.AbstractSplit;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.Node;

/**
 * Edit operation that splits a container node at the specified position.
 *
 * @see     NodeSplit
 */

public class ContainerSplit extends AbstractSplit
{
  /**
   * Results of the last successful split; resetState clears them at the start of every perform or
   * check, so even a check wipes earlier results.
   */
  private Node firstContainer;
  private Node secondContainer;
  private boolean performed;
  private BoundaryPoint splitBoundary;
  private XMLEditorKit activeKit;
  private ContainerToolkit toolkit;
  private NodeSplit nodeSplit;

  /**
   * Construct a new container node split edit operation.
   */

  public ContainerSplit()
  {
    this(null);
  }

  /**
   * Construct a new container node split edit operation on the specified
   * <code>XMLEditorKit</code>.
   *
   * @param   editorKit   the <code>XMLEditorKit</code> for this edit operation
   */

  public ContainerSplit(XMLEditorKit editorKit)
  {
    super(editorKit, "Container Split");
  }

  public void setEditorKit(XMLEditorKit editorKit)
  {
    super.setEditorKit(editorKit);
    if (nodeSplit != null)
      nodeSplit.setEditorKit(editorKit);
  }

  /**
   * Get the first container node after the operation has been performed
   * successfully.
   */

  public Node getFirstContainer()
  {
    return firstContainer;
  }

  /**
   * Get the second container node after the operation has been performed
   * successfully.
   */

  public Node getSecondContainer()
  {
    return secondContainer;
  }

  /**
   * Get a copy of the split boundary after the operation has been performed
   * successfully.
   */

  public BoundaryPoint getSplitBoundary()
  {
    // Returns a new BoundaryPoint built from the stored one, or null before a successful split.
    return splitBoundary != null ? new BoundaryPoint(splitBoundary) : null;
  }

  public boolean hasBeenPerformed()
  {
    return performed;
  }

  public void performEditOperation()
  {
    resetState();
    try
    {
      activeKit = getEditorKit();
      toolkit = getContainerToolkit();
      if ((activeKit != null) && (toolkit != null))
      {
        boolean insertAfter = isInsertAfter();
        BoundaryPoint position =
          findSplitPoint(getPosition(), insertAfter);
        if (position != null)
        {
          Node node = position.getContainer();
          if (toolkit.isContainer(node))
          {
            Node parent =
              activeKit.getBlockLevelIterator().getParentNode(node);
            // Evaluated as ignoreReadOnly OR (node not restricted AND parent not restricted),
            // because && binds tighter than ||.
            if (getIgnoreReadOnly() || !activeKit.isRestrictedNode(node, false,
              RestrictionSet.NO_INSERTION) && !activeKit.isRestrictedNode(parent, true,
              RestrictionSet.NO_INSERTION))
            {
              ensureNodeSplit();
              nodeSplit.setPosition(position);
              nodeSplit.setInsertAfter(insertAfter);
              nodeSplit.setBoundaryContainerList(getBoundaryContainerList());
              nodeSplit.performEditOperation();
              if (nodeSplit.hasBeenPerformed())
              {
                // Results are copied only when NodeSplit reports success, so after a failure the
                // getters keep the nulls set by resetState.
                firstContainer = nodeSplit.getFirstNode();
                secondContainer = nodeSplit.getSecondNode();
                splitBoundary = nodeSplit.getSplitBoundary();
                performed = true;
              }
            }
          }
        }
      }
    }
    finally
    {
      releaseKit();
    }
  }

  public boolean canBePerformed()
  {
    resetState();
    try
    {
      activeKit = getEditorKit();
      toolkit = getContainerToolkit();
      if ((activeKit == null) || (toolkit == null))
        return false;
      boolean insertAfter = isInsertAfter();
      BoundaryPoint position =
        findSplitPoint(getPosition(), insertAfter);
      if (position == null)
        return false;
      Node node = position.getContainer();
      if (!toolkit.isContainer(node))
        return false;
      Node parent = activeKit.getBlockLevelIterator().getParentNode(node);
      // Same condition as in performEditOperation, so true means the restriction checks pass, not
      // that NodeSplit itself will succeed.
      return (getIgnoreReadOnly() || !activeKit.isRestrictedNode(node, false,
        RestrictionSet.NO_INSERTION) && !activeKit.isRestrictedNode(parent, true,
        RestrictionSet.NO_INSERTION));
    }
    finally
    {
      releaseKit();
    }
  }

  /**
   * Returns the position unchanged when the two block lookups around it give different elements.
   * When both give the same element and normalization is on, it returns activeKit.getBoundaryPoint
   * for that element: with true if it has a previous sibling, otherwise with false if it has a
   * next sibling. In every other case, including a null lookup, it returns null and no split
   * happens.
   */
  private BoundaryPoint findSplitPoint(BoundaryPoint position,
    boolean insertAfter)
  {
    BlockLevelIterator blockIterator = activeKit.getBlockLevelIterator();
    BoundaryContainer firstBlock = blockIterator.getElement(position, false,
      false);
    if (firstBlock != null)
    {
      BoundaryContainer lastBlock = blockIterator.getElement(position, true,
        false);
      if (lastBlock != null)
      {
        if (!lastBlock.equals(firstBlock))
          return position;
        // otherwise move the position next to a sibling of the element
        if (isNormalizePosition())
        {
          if (blockIterator.getPreviousSibling(firstBlock) != null)
            return activeKit.getBoundaryPoint(firstBlock, true, false);
          if (blockIterator.getNextSibling(firstBlock) != null)
            return activeKit.getBoundaryPoint(firstBlock, false, false);
        }
      }
    }
    return null;
  }

  private void resetState()
  {
    firstContainer = null;
    secondContainer = null;
    performed = false;
    splitBoundary = null;
  }

  private void releaseKit()
  {
    // Running in finally keeps the kit and toolkit from outliving the call, even when an exception
    // is thrown.
    activeKit = null;
    toolkit = null;
  }

  private void ensureNodeSplit()
  {
    if (nodeSplit == null)
    {
      nodeSplit = new NodeSplit(activeKit);
      // Restrictions are already checked here, or ignored on request, so the inner split is told
      // to skip its own read-only checks.
      nodeSplit.setIgnoreReadOnly(true);
    }
  }
}
