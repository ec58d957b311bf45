/*
 * Holds the scope a change refers to and its two value ranges; all three are set once in the
 * constructor and only read afterwards.
 */
package com.dallator.xml.core.view.scope;

public class Change {
  private Scope target;
  private ValueRange from;
  private ValueRange to;

  //
  // instance related stuff
  //
  public Change(Scope target,
                         ValueRange from,
                         ValueRange to) {
    this.target = target;
    this.from = from;
    this.to = to;
  }

  public Scope getTarget() {
    return target;
  }

  public ValueRange getFrom() {
    return from;
  }

  public ValueRange getTo() {
    return to;
  }
}
