package com.dallator.xml.core.view.css.traverse;

import com.dallator.xml.core.view.css.Box;

/**
 * Iterator for traversing a node tree.
 */
public interface NodeCursor {
  /**
   * Node cursor that is empty from the start.
   */
  NodeCursor EMPTY = new NodeCursor() {
    // Shared instance that never yields a node; next always returns null.
    @Override
    public final Box next() {
      return null;
    }
    @Override
    public final boolean hasNext() {
      return false;
    }
  };

  /**
   * Direction value for traversing to the next nodes.
   */
  short NEXT_FLAG = 1;

  /**
   * Any value other than NEXT_FLAG makes SiblingCursor walk backwards.
   */
  short END_FLAG  = -1;

  /**
   * Advances the cursor and returns the next node, or null at the end.
   */
  Box next();

  /**
   * Returns true, when the next() method can return a node.
   */
  boolean hasNext();
}
