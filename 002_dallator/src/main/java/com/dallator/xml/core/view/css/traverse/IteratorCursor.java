/*
 * Feeds FilteredCursor from a plain Iterator, casting each element to Box; an exhausted iterator
 * yields null, which ends filtering.
 */
package com.dallator.xml.core.view.css.traverse;

import com.dallator.xml.core.view.css.Box;

import java.util.Iterator;

public class IteratorCursor extends FilteredCursor {

  private Iterator iterator;

  public IteratorCursor(Iterator it, NodeVerdict verdict) {
    super(verdict);
    iterator = it;
  }

  @Override
  Box advance() {
    return iterator.hasNext() ? (Box) iterator.next() : null;
  }
}
