package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CaretEditOperation;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.SelectionTarget;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomUtil;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * The Class <code>NodeStrip</code> strips the nodes from a node.
 * The nodes on one side of the given position are moved to the parent
 * of the node.
 */
public class NodeStrip
    extends CaretEditOperation
{

  /**
   * Instantiates a new <code>NodeStrip</code> object without an $editor
   * kit.
   */
  public NodeStrip()
  {
    this(null);
  }

  /**
   * Instantiates a new <code>NodeStrip</code> object for the given $editor
   * kit.
   * @param editorKit the $editor kit knowing the used DOM implementation
   */
  public NodeStrip(XMLEditorKit editorKit)
  {
    super(editorKit, "Node Strip");
  }

  /**
   * Returns a copy of the caret position from the last edit, or null when none was set.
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
  public boolean isStripDone()
  {
    return stripDone;
  }

  /**
   * Does the node stripping.
   */
  public void doEdit()
  {
    resetState();
    try
    {
      editorKit25 = getEditorKit();
      BoundaryPoint goal = getPosition();
      if (goal != null)
      {
        node = goal.getNode();
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE)
        {
          // Captured before moving children; the adjuster computes shifts from these original
          // values.
          childCount = DomUtil.getChildCount(node);
          parent = node.getParentNode();
          offset = goal.getNodeOffset();
          if (canStrip())
          {
            if (parent != null &&
                (
                 isSilent() ||
                 (!editorKit25.isRestrictedNode(parent, true, CssFlagMatcher.MODIFY) &&
                  !editorKit25.isRestrictedNode(node, true, CssFlagMatcher.MODIFY))))
            {
              ensureAdjuster();
              adjuster.applyTo(getItems());
              // The fragment is reused across edits, but only within the same document, because a
              // fragment may only hold nodes of its owner document.
              if (fragment == null)
              {
                fragment = node.getOwnerDocument().createDocumentFragment();
              }
              else
              {
                Document doc = node.getOwnerDocument();
                if (fragment.getOwnerDocument() != doc)
                {
                  fragment = doc.createDocumentFragment();
                }
              }
              if (selection == null)
              {
                selection = new BoundaryPoint();
              }
              if (getInsertNewline())
              {
                // Children from offset to the end are lifted out of the element and placed after
                // it in the parent; offset childCount moves nothing.
                Node splitChild = node.getChildNodes().item(offset);
                if (splitChild != null)
                {
                  Node current = node.getLastChild();
                  while (current != null)
                  {
                    // The previous sibling is read before appendChild detaches current.
                    Node tmp = current.getPreviousSibling();
                    fragment.appendChild(current);
                    if (current == splitChild)
                    {
                      break;
                    }
                    current = tmp;
                  }
                  // The fragment holds the children in reverse order, so taking its last child
                  // each time and inserting it before the fixed ref restores document order.
                  Node ref = node.getNextSibling();
                  while (fragment.hasChildNodes())
                  {
                    parent.insertBefore(fragment.getLastChild(), ref);
                  }
                }
                selection.setAfter(node);
              }
              else
              {
                // Children before offset are collected backwards and then reinserted before the
                // element in their original order.
                Node current = node.getChildNodes().item(offset - 1);
                while (current != null)
                {
                  Node next = current.getPreviousSibling();
                  fragment.appendChild(current);
                  current = next;
                }
                while (fragment.hasChildNodes())
                {
                  parent.insertBefore(fragment.getLastChild(), node);
                }
                selection.setBefore(node);
              }
              stripDone = true;
            }
          }
          else
          {
            // Es würden leere Knoten entstehen
            if (selection == null)
            {
              selection = new BoundaryPoint();
            }
            // Between the edges the selection keeps a null node; stripDone is still set to true.
            if (offset == 0)
            {
              selection.setBefore(node);
            }
            else if (offset == childCount)
            {
              selection.setAfter(node);
            }
            stripDone = true;
          }
        }
      }
    }
    finally
    {
      clearState();
    }
  }

  private boolean canStrip()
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
    stripDone = false;
    // The selection object is reused, so only its contents are cleared.
    if (selection != null)
    {
      selection.setNode(null);
      selection.setNodeOffset(0);
    }
  }

  /**
   * Clears the state after stripping.
   */
  private void clearState()
  {
    editorKit25 = null;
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
      adjuster = new NodeStripAdjuster();
    }
  }

  /**
   * Simulates the selection handling of DOM implementations.
   */
  final class NodeStripAdjuster
      extends SelectionTarget
  {
    private int cachedIndex;

    public void applyTo(List items)
    {
      cachedIndex = -2;
      super.applyTo(items);
    }

    protected void processRange()
    {
      Node container = getContainer();
      if (NodeStrip.this.getInsertNewline())
      {
        if (container == node)
        {
          int offset = getOffset();
          if (offset > NodeStrip.this.offset ||
              (offset == NodeStrip.this.offset && isAnchored()))
          {
            // position moves to the parent, after the node
            setBoundary(parent, getNodeIndex() + 1 + (offset - NodeStrip.this.offset));
          }
        }
        else if (container == parent)
        {
          int offset = getOffset();
          if (offset > getNodeIndex())
          {
            // einen Knoten weiter nach unten verschieben nach der Anzahl von eingefügten Knoten
            setOffset(offset + (childCount - NodeStrip.this.offset));
          }
        }
      }
      else
      {
        if (container == node)
        {
          int offset = getOffset();
          if (offset < NodeStrip.this.offset ||
              (offset == NodeStrip.this.offset && !isAnchored()))
          {
            // position moves to the parent, before the node
            setBoundary(parent, offset + getNodeIndex());
          }
          else
          {
            // position stays in the node, shifted by the moved children
            setOffset(offset - NodeStrip.this.offset);
          }
        }
        else if (container == parent)
        {
          int offset = getOffset();
          if (offset > getNodeIndex())
          {
            // einen Knoten weiter nach unten verschieben nach der Anzahl von eingefügten Knoten
            setOffset(offset + NodeStrip.this.offset);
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
  }

  Node node;
  Node parent;
  int childCount;
  int offset;

  private boolean stripDone;
  private BoundaryPoint selection;
  private XMLEditorKit editorKit25;
  private NodeStripAdjuster adjuster;
  private DocumentFragment fragment;
}
