/*
 * Filters the nodes a subclass yields from advance() through a NodeVerdict: SKIP moves past a
 * node, ACCEPT returns it, and REJECT or any other verdict ends the search with null.
 */
package com.dallator.xml.core.view.css.traverse;

import com.dallator.xml.core.view.css.Box;

public abstract class FilteredCursor implements NodeCursor {

  private Box pendingNode = null;
  private NodeVerdict verdict;
  private boolean hasPending = false;

  public FilteredCursor(NodeVerdict verdict) {
    this.verdict = verdict;
  }

  abstract Box advance();

  private final Box findNextMatch() {
    for(Box n = null; (n = advance()) != null; ) {
      switch(verdict.evaluate(n)) {
        case NodeVerdict.ACCEPT:
          return n;
        case NodeVerdict.SKIP:
          continue;
        default:
          return null;
      }
    }
    return null;
  }

  @Override
  public final Box next() {
    if(hasPending) {
      Box r = pendingNode;
      pendingNode = null;
      hasPending = false;
      return r;
    }
    return findNextMatch();
  }

  @Override
  public final  boolean hasNext() {
    // Looks ahead once and caches the result, even null, so repeated hasNext calls and the next
    // call that follows do not advance again.
    if(hasPending == false) {
      pendingNode = findNextMatch();
      hasPending = true;
    }
    return pendingNode != null;
  }
}
