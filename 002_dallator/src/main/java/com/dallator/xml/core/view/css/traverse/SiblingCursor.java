/*
 * Walks from a start box to neighbouring box view nodes, forward when direction equals NEXT_FLAG
 * and backward for any other value; the start box itself is never returned.
 */
package com.dallator.xml.core.view.css.traverse;

import com.dallator.xml.core.view.css.Box;

public class SiblingCursor extends FilteredCursor {

  private Box current;
  private short direction;

  public SiblingCursor(short direction, Box current, NodeVerdict verdict) {
    super(verdict);
    this.current = current;
    this.direction = direction;
  }

  @Override
  Box advance() {
    current = direction != NEXT_FLAG ?
        current.iteratePreviousBoxViewNode() :
        current.iterateNextBoxViewNode();
    return current;
  }
}
