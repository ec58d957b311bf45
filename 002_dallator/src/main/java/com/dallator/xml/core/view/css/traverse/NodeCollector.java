package com.dallator.xml.core.view.css.traverse;

import com.dallator.xml.core.view.css.BoxView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Transforms a tree traversion into an iteration by calling a filter
 * for every node that is traversed, either collecting all accepted nodes
 * or stopping at the first accepted one.
 */
public final class NodeCollector {

  /**
   * The single filter instance used for collecting nodes. The filter is
   * set up again for every traversion.
   */
  private final CollectingFilter collector = new CollectingFilter();

  /**
   * The single filter instance used for finding a single node. The filter is
   * set up again for every traversion.
   */
  private final FirstMatchFilter finder = new FirstMatchFilter();

  /**
   * The filter used for the current traversion operation. If this is not
   * null, the filter is set up and ready to be called.
   */
  NodeFilter2 filter;

  /**
   * A collection used for gathering nodes. This reference is null, when the
   * traversion is not collecting.
   */
  Collection<BoxView> collected;

  /**
   * A reference to the accepted node when this class is running a tree traversion
   * for finding a single node.
   */
  BoxView found;

  /**
   * Filter that adds accepted nodes to the target collection. This filter
   * only ever returns false, so the traversion is never interrupted.
   * The filter cooperates with the calling environment through the parent
   * class members.
   */
  final class CollectingFilter implements NodeFilter2 {

    /**
     * Always returns false so that the iteration visits every node.
     */
    @Override
    public boolean accepts(BoxView n) {
      // apply external filter and add the accepted node to target
      if(filter != null && filter.accepts(n)) {
        // If the caller passed null, a new list is created and returned.
        if(collected == null) {
          // create list on demand
          collected = new ArrayList<BoxView>();
        }
        collected.add(n);
      }
      return false;
    }
  }

  /**
   * Filter that finds the first matching node. It only returns true when
   * the first matching node has been found.
   * The filter cooperates with the calling environment through the parent
   * class members.
   */
  final class FirstMatchFilter implements NodeFilter2 {

    @Override
    public boolean accepts(BoxView boxView) {
      // apply external filter and return true on match
      if(filter != null && filter.accepts(boxView)) {
        // Returning true makes the traversal stop at this first match.
        found = boxView;
        return true;
      }
      return false;
    }
  }

  /**
   * Collects nodes based on the given filter and returns the collection.
   */
  public Collection<BoxView> collectSubTree(final BoxView root, boolean inclusive,
      boolean depthFirst, final NodeFilter2 filter, Collection<BoxView> collected,
      boolean clear) {
    // These instance fields hold per-call state, so the class cannot serve concurrent or nested
    // calls.
    try {
      // clear result collection if requested
      if(clear && collected != null) {
        collected.clear();
      }

      // set up the filter class with data for this operation
      this.filter = filter;
      this.collected = collected;

      // the collector adds the matching objects to the collection
      root.iterateSubTree(collector, inclusive, depthFirst, false);

      // May still be null when nothing matched and no collection was passed.
      return this.collected;
    } finally {
      // reset state of the two instance members
      this.filter = null;
      // Cleared in finally so that a failing traversal leaves no stale filter or collection
      // behind.
      this.collected = null;
    }
  }

  /**
   * Returns the first node accepted by the filter, or null if none is accepted or root is null.
   */
  public BoxView findFirst(BoxView root, boolean inclusive, boolean depthFirst,
      NodeFilter2 filter) {
    try {
      // nowhere to look
      if(root == null) {
        return null;
      }

      // set up the filter class with data for this operation
      this.filter = filter;

      // the finder remembers the first matching object
      root.iterateSubTree(finder, inclusive, depthFirst, false);

      // found stays null when no node matched.
      return found;
    } finally {
      // reset state of the two instance members
      this.filter = null;
      // Reset so a later search cannot return this result.
      this.found = null;
    }
  }
}
