package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.SelectionTarget;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * The Class <code>NodeInjection</code> implements a edit operation that
 * takes a sequence of child nodes of a container, removes them from the container
 * and wraps them with a node that is inserted in their place.
 */
public class NodeInjection
    extends EditOperation
{

  /**
   * Instantiates a new <code>NodeInjection</code> object without an $editor
   * kit.
   */
  public NodeInjection()
  {
    this(null);
  }

  /**
   * Instantiates a new <code>NodeInjection</code> object for the given $editor
   * kit.
   * @param editorKit the $editor kit knowing the used DOM implementation
   */
  public NodeInjection(XMLEditorKit editorKit)
  {
    super(editorKit, "Node Injection");
  }

  /**
   * Sets the $container whose children are injected.
   * @param container the container of the to-be-injected nodes.
   */
  public void setContainer(Node container)
  {
    this.container = container;
  }

  /**
   * Gets the $container whose children are injected.
   * @return the container of the injected nodes
   */
  public Node getContainer()
  {
    return container;
  }

  /**
   * Sets the first of the injected nodes.<br>
   * If it is null, injection starts at the first child of the $container.
   */
  public void setFirstNode(Node firstNode)
  {
    this.firstNode = firstNode;
  }

  /**
   * Gets the first of the injected nodes.
   */
  public Node getFirstNode()
  {
    return firstNode;
  }

  /**
   * Sets the last of the injected nodes.<br>
   * If it is null, injection ends at the last child of the $container.
   */
  public void setLastNode(Node lastNode)
  {
    this.lastNode = lastNode;
  }

  /**
   * Gets the last of the injected nodes.
   */
  public Node getLastNode()
  {
    return lastNode;
  }

  /**
   * Sets the node that wraps the injected nodes.
   */
  public void setWrapper(Node wrapper)
  {
    this.wrapper = wrapper;
  }

  /**
   * Gets the node that wraps the injected nodes.
   * @return wrapper node
   */
  public Node getWrapper()
  {
    return wrapper;
  }

  /**
   * Selects the given range as the injectable one.
   * @param range the range to wrap for injection
   */
  public void selectRange(Range range)
  {
    if (DomDisplayUtils.isValidRange(range) && !range.getCollapsed())
    {
      setContainer(range.getStartContainer());
      setFirstNode(DomUtil.getChildAt(range.getStartContainer(), range.getStartOffset()));
      // The end offset is exclusive, so the last wrapped child is at endOffset - 1.
      setLastNode(DomUtil.getChildAt(range.getEndContainer(), range.getEndOffset() - 1));
    }
    else
    {
      setContainer(null);
      setFirstNode(null);
      setLastNode(null);
    }
  }

  /**
   * Checks if the edit operation has injected the node.
   */
  public boolean isInjectDone()
  {
    return injectDone;
  }

  /**
   * Does the wrapping and injection operation.
   */
  public void doEdit()
  {
    resetState();
    try
    {
      // Wrapping a container in itself is refused, because it would create a cycle.
      if (container != null && wrapper != null && container != wrapper)
      {
        startNode = findFirstNode();
        endNode = findLastNode();
        // A null start or end, from a node outside the container, fails here, as does a reversed
        // order.
        if (DomUtil.compareOrder(endNode, startNode) >= 0)
        {
          XMLEditorKit editorKit = getEditorKit();
          if (isSilent() ||
              (!editorKit.isRestrictedNode(container, true, CssFlagMatcher.MODIFY)))
          {
            ensureAdjuster();
            adjuster.applyTo(getItems());
            // The sibling after the run is taken before moving, so the wrapper lands in the run's
            // old place.
            Node sibling = endNode.getNextSibling();
            {
              Node node = endNode;
              while (node != null)
              {
                Node previous = node.getPreviousSibling();
                // Nodes are moved from last to first, each placed in front, which keeps the order
                // inside the wrapper.
                wrapper.insertBefore(node, wrapper.getFirstChild());
                if (node == startNode)
                {
                  break;
                }
                node = previous;
              }
            }
            container.insertBefore(wrapper, sibling);
            injectDone = true;
          }
        }
      }
    }
    finally
    {
      clearState();
    }
  }

  private Node findFirstNode()
  {
    if (firstNode != null)
    {
      if (firstNode.getParentNode() == container)
      {
        return firstNode;
      }
      else
      {
        return null;
      }
    }
    if (container != null)
    {
      return container.getFirstChild();
    }
    else
    {
      return null;
    }
  }

  private Node findLastNode()
  {
    if (lastNode != null)
    {
      if (lastNode.getParentNode() == container)
      {
        return lastNode;
      }
      else
      {
        return null;
      }
    }
    if (container != null)
    {
      return container.getLastChild();
    }
    else
    {
      return null;
    }
  }

  /**
   * Resets the state between states.
   */
  private void resetState()
  {
    injectDone = false;
  }

  /**
   * Clears the state after injection.
   */
  private void clearState()
  {
    startNode = null;
    endNode = null;
  }

  /**
   * Ensures the existence of the position adjuster.
   */
  private void ensureAdjuster()
  {
    if (adjuster == null)
    {
      adjuster = new NodeInjectionAdjuster();
    }
  }

  /**
   * Simulates the selection handling of DOM implementations for the injection
   * operation.
   */
  final class NodeInjectionAdjuster
      extends SelectionTarget
  {

    public void applyTo(List items)
    {
      cachedStart = -2;
      cachedEnd = -2;
      super.applyTo(items);
    }

    protected void processRange()
    {
      Node container = getContainer();
      if (container == NodeInjection.this.container)
      {
        int offset = getOffset();
        // Positions after the run shift left by run length minus one, because the run collapses
        // into one wrapper.
        if (offset > getEndIndex())
        {
          setOffset(offset - (cachedEnd - getStartIndex() - 1));
        }
        else if (offset >= getStartIndex())
        {
          // Positions within the run map into the wrapper relative to its first node.
          setBoundary(wrapper, offset - cachedStart);
        }
      }
    }

    private int getStartIndex()
    {
      if (cachedStart == -2)
      {
        cachedStart = DomUtil.getIndex(startNode);
      }
      return cachedStart;
    }

    private int getEndIndex()
    {
      if (cachedEnd == -2)
      {
        // The end index is exclusive, one past the last wrapped node.
        cachedEnd = DomUtil.getIndex(endNode) + 1;
      }
      return cachedEnd;
    }

    private int cachedStart;
    private int cachedEnd;
  }
  Node container;
  Node startNode;
  Node endNode;
  Node wrapper;
  private Node firstNode;
  private Node lastNode;
  private boolean injectDone;
  private NodeInjectionAdjuster adjuster;
}
