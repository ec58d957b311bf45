/*
 * Presents the elements under one node that a filter accepts, in document order. Nothing is
 * cached, so every call walks the tree again from topLevel. In deep mode, a rejected element is
 * searched for accepted descendants, but getLength, item and toNodeArray never look inside an
 * accepted element. namedItem recurses into every element, whether it matches or not.
 */
package com.dallator.xml.core.model.dom.html;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;

public class HTMLCollectionImpl implements HTMLCollection
{

  /**
   * A mutable counter shared across recursive itemAt calls, so the steps still to skip survive the
   * return from a subtree.
   */
  static final class CollectionIndex
  {
    public int index;

    CollectionIndex(int index) {
      this.index = index;
    }
  }
  
  private final Node topLevel;
  
  private final HTMLCollectionFilter filter;
  
  private final boolean deep;

  public HTMLCollectionImpl(Node topLevel, HTMLCollectionFilter filter, boolean deep)
  {
    if (topLevel == null)
    {
      throw new NullPointerException("HTM011 Argument 'topLevel' is null.");
    }
    this.topLevel = topLevel;
    this.filter = filter;
    this.deep = deep;
  }
  
  @Override
  public final int getLength()
  {
    // Walks the whole relevant tree on every call, so the result reflects the DOM as it is right
    // now.
    return countElements(topLevel);
  }

  private int countElements(Node node)
  {
    int count = 0;
    Node child = node.getFirstChild();
    while (child != null)
    {
      if (child instanceof Element)
      {
        if (filter.acceptNode(child))
        {
          // Count this item.
          count++;
        }
        else if (deep)
        {
          // Let's count sub-elements.
          count += countElements(child);
        }
      }
      // Next child.
      child = child.getNextSibling();
    }
    return count;
  }

  @Override
  public final Node item(int index)
  {
    // A negative index returns null at once. An index past the end also returns null, because the
    // walk then ends with no match.
    if (index >= 0) {
      return itemAt(topLevel, new CollectionIndex(index));
    }
    return null;
  }

  /**
   * For example, with accepted siblings a and b, item(1) first meets a and lowers the counter from
   * 1 to 0. It then meets b, finds the counter at 0 and returns b.
   */
  private Node itemAt(Node node, CollectionIndex index)
  {
    Node child = node.getFirstChild();
    while (child != null) {
      if (child instanceof Element) {
        if (filter.acceptNode(child)) {
          if (index.index <= 0) {
            return child;
          }
          index.index--;
        }
        else if (deep) {
          Node found = itemAt(child, index);
          if (found != null) {
            return found;
          }
        }
      }
      // Next child
      child = child.getNextSibling();
    }
    // Reached only when the loop ends, so child is null here and this subtree yields no match.
    return child;
  }

  @Override
  public Node namedItem(String name)
  {
    return findNamed(topLevel, name);
  }

  /**
   * Returns the first element in document order that the two-argument filter accepts for this
   * name.
   */
  private Node findNamed(Node node, String name)
  {
    Node child = node.getFirstChild();
    while (child != null) {
      if (child instanceof Element) {
        if (filter.acceptNode(child, name)) {
          return child;
        }
        if (deep) {
          // Let's search sub-elements.
          Node found = findNamed(child, name);
          if (found != null) {
            return found;
          }
        }
      }
      // Next child
      child = child.getNextSibling();
    }
    return child;
  }

  /**
   * @return an array of nodes representing this collection.
   */
  public Node[] toNodeArray() {
    // Returns null, not an empty array, when nothing matches, because collectNodes creates its
    // list only on the first hit.
    ArrayList<Node> nodes = collectNodes(topLevel, null);
    if (nodes != null) {
      return nodes.toArray(new Node[0]);
    }
    return null;
  }

  private ArrayList<Node> collectNodes(Node node, ArrayList<Node> nodes) {
    Node child = node.getFirstChild();
    while (child != null) {
      if (child instanceof Element) {
        if (filter.acceptNode(child)) {
          if (nodes == null) {
            nodes = new ArrayList<Node>();
          }
          nodes.add(child);
        }
        else if (deep) {
          // The possibly still-null list is threaded through the recursion and reassigned, so a
          // list created deep in the tree reaches the caller.
          nodes = collectNodes(child, nodes);
        }
      }
      child = child.getNextSibling();
    }
    return nodes;
  }

}
