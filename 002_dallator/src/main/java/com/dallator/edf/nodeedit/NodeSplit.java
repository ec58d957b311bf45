package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CaretEditOperation;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.SelectionTarget;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomUtil;

import java.util.List;

import org.w3c.dom.Node;

/**
 * The Class <code>NodeSplit</code> splits the $node at the given $goal.
 */
public class NodeSplit
    extends CaretEditOperation
{

  /**
   * Instantiates a new <code>NodeSplit</code> object without an $editor
   * kit.
   */
  public NodeSplit()
  {
    this(null);
  }

  /**
   * Instantiates a new <code>NodeSplit</code> object for the given $editor
   * kit.
   * @param editorKit the $editor kit knowing the used DOM implementation
   */
  public NodeSplit(XMLEditorKit editorKit)
  {
    super(editorKit, "Node Split");
  }

  /**
   * Gets the newly created part of the $node after splitting or null if no
   * split was done,
   * @return the newly created part
   */
  public Node getNewNode()
  {
    return newNode;
  }

  /**
   * Gets the first part of the $node after splitting or null if no split
   * was done,
   * @return the first part of the $node
   */
  public Node getLeftNode()
  {
    return leftNode;
  }

  /**
   * Gets the second part of the $node after splitting or null if no split
   * was done,
   * @return the second part of the $node
   */
  public Node getRightNode()
  {
    return rightNode;
  }

  /**
   * Returns a copy of the caret position set by the last edit, so callers cannot alter the stored
   * point; null when doEdit set no position.
   */
  public BoundaryPoint computeTargetPosition()
  {
    if (selection != null)
    {
      return new BoundaryPoint(selection);
    }
    else
    {
      return null;
    }
  }

  /**
   * Checks if the edit operation has done something.
   */
  public boolean isSplit()
  {
    return splitDone;
  }

  /**
   * Does the splitting.
   */
  public void doEdit()
  {
    resetState();
    try
    {
      editorKit24 = getEditorKit();
      // The goal node is the element to split and its offset is a child index, not a character
      // offset.
      BoundaryPoint goal = getPosition();
      boolean topPart = getInsertNewline();
      if (goal != null)
      {
        node = goal.getNode();
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE)
        {
          parent = node.getParentNode();
          if (parent != null)
          {
            // Child count and offset are captured before any child moves; canSplit and the
            // adjuster both depend on these pre-split values.
            childCount = DomUtil.getChildCount(node);
            offset = goal.getNodeOffset();
            if (canSplit())
            {
              // Silent mode skips the restriction check; otherwise both the element and its parent
              // must allow modification, since the parent gains a sibling.
              if (isSilent() ||
                  (!editorKit24.isRestrictedNode(parent, true, CssFlagMatcher.MODIFY) &&
                   !editorKit24.isRestrictedNode(node, true, CssFlagMatcher.MODIFY)))
              {
                newNode = node.cloneNode(false);
                editorKit24.applyCloneRules(newNode);
                // Selections are adjusted before the DOM changes, because the adjuster reads child
                // indices of the unmodified tree.
                ensureAdjuster();
                adjuster.applyTo(getItems());
                if (topPart)
                {
                  // Children from offset to the end move into the clone. If offset equals
                  // childCount, item returns null, nothing moves and the clone stays empty.
                  Node splitChild = node.getChildNodes().item(offset);
                  if (splitChild != null)
                  {
                    Node current = node.getLastChild();
                    while (current != null)
                    {
                      // Inserting each last child at the front of the clone keeps the original
                      // order; for example, children a,b,c split at 1 move c and then b, giving
                      // b,c.
                      newNode.insertBefore(current, newNode.getFirstChild());
                      if (current == splitChild)
                      {
                        break;
                      }
                      current = node.getLastChild();
                    }
                  }
                  // The clone goes right after the original, so the original stays on the left.
                  parent.insertBefore(newNode, node.getNextSibling());
                  ensureSelection();
                  selection.setAfter(node);
                  leftNode = node;
                  rightNode = newNode;
                }
                else
                {
                  // Children before offset move into the clone, walking backwards from offset - 1;
                  // an offset of 0 gives null and moves nothing.
                  Node current = node.getChildNodes().item(offset - 1);
                  while (current != null)
                  {
                    Node next = current.getPreviousSibling();
                    newNode.insertBefore(current, newNode.getFirstChild());
                    current = next;
                  }
                  // The clone goes before the original, so here the clone is the left part and the
                  // original keeps the trailing children.
                  parent.insertBefore(newNode, node);
                  // The remaining children of the original now start at index 0, so the goal is
                  // moved to its start.
                  goal.setNodeOffset(0);
                  ensureSelection();
                  selection.setBefore(node);
                  leftNode = newNode;
                  rightNode = node;
                }
                splitDone = true;
              }
            }
            else
            {
              // gäbe einen leeren (Text-) Knoten
              if (offset == 0)
              {
                // No split took place. At either edge the caret is placed outside the element
                // instead, and the operation still counts as done.
                ensureSelection();
                selection.setBefore(node);
                splitDone = true;
              }
              else if (offset == childCount)
              {
                ensureSelection();
                selection.setAfter(node);
                splitDone = true;
              }
            }
          }
        }
      }
    }
    finally
    {
      clearState();
    }
  }

  /**
   * With collapse-after, edge offsets are accepted and may leave one part empty; otherwise only
   * strictly inner offsets split.
   */
  private boolean canSplit()
  {
    if (getCollapseAfter())
    {
      return (offset >= 0 && offset <= childCount);
    }
    else
    {
      return (offset > 0 && offset < childCount);
    }
  }

  /**
   * Resets the state between states.
   */
  private void resetState()
  {
    newNode = null;
    leftNode = null;
    rightNode = null;
    selection = null;
    splitDone = false;
  }

  /**
   * Clears the state after splitting.
   */
  private void clearState()
  {
    editorKit24 = null;
    node = null;
    parent = null;
  }

  /**
   * Ensures the existence of the position adjuster.
   */
  private void ensureAdjuster()
  {
    if (adjuster == null)
    {
      adjuster = new NodeSplitAdjuster();
    }
  }

  /**
   * Ensures that the selection object exists.
   */
  private void ensureSelection()
  {
    if (selection == null)
    {
      selection = new BoundaryPoint();
    }
  }

  /**
   * Simulates the selection handling of DOM implementations.
   */
  final class NodeSplitAdjuster
      extends SelectionTarget
  {
    private int cachedIndex;

    public void applyTo(List items)
    {
      // A value of -2 marks the node index as not yet computed for this pass over the items.
      cachedIndex = -2;
      super.applyTo(items);
    }

    protected void processRange()
    {
      Node container = getContainer();
      if (NodeSplit.this.getInsertNewline())
      {
        if (container == node)
        {
          // Selektion im alten (unteren) Teil
          int offset = getOffset();
          // With top-part mode, positions after the split point, or at it when anchored forward,
          // move into the new node relative to the split: offset 5 split at 2 becomes 3 in
          // newNode.
          if (offset > NodeSplit.this.offset ||
              (offset == NodeSplit.this.offset && isAnchored()))
          {
            // auf gleicher Ebene wechseln
            setBoundary(newNode, offset - NodeSplit.this.offset);
          }
        }
        else if (container == parent)
        {
          int offset = getOffset();
          // A new sibling is inserted right after node, so parent offsets past node's index shift
          // by one.
          if (offset > getNodeIndex())
          {
            // einen Knoten weiter nach unten
            setOffset(offset + 1);
          }
        }
      }
      else
      {
        if (container == node)
        {
          int offset = getOffset();
          // With bottom-part mode, positions before the split point move into the clone without
          // change, because its children keep their indices.
          if (offset < NodeSplit.this.offset ||
              (offset == NodeSplit.this.offset && !isAnchored()))
          {
            // position lies in the moved leading part
            changeContainer(newNode);
          }
          else
          {
            // position stays in the node, shifted by the moved children
            setOffset(offset - NodeSplit.this.offset);
          }
        }
        else if (container == parent)
        {
          int offset = getOffset();
          // The clone is inserted before node, which also pushes every later index in the parent
          // up by one.
          if (offset > getNodeIndex())
          {
            // einen Knoten weiter nach unten
            setOffset(offset + 1);
          }
        }
      }
    }

    private int getNodeIndex()
    {
      if (cachedIndex == -2)
      {
        cachedIndex = DomUtil.getIndex(node);
      }
      return cachedIndex;
    }

    /**
     * An explicit direction overrides the default: 1 means anchored forward and any other non-zero
     * value means not anchored.
     */
    protected boolean isAnchored()
    {
      int direction = NodeSplit.this.getDirection();
      if (direction == 0)
      {
        return super.isAnchored();
      }
      else
      {
        return (direction == 1);
      }
    }
  }

  Node node;
  Node parent;
  int childCount;
  int offset;

  Node newNode;
  private Node leftNode;
  private Node rightNode;
  private BoundaryPoint selection;
  private boolean splitDone;
  private XMLEditorKit editorKit24;
  private NodeSplitAdjuster adjuster;
}
