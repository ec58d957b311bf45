/*
 * Immutable event holding a single direction flag, fixed at construction.
 */
package com.dallator.util.swing;

public class PageScrollerStartEvent
{

  // Instance Data ---------------------------------------------------------

  private final boolean up;

  // Construction ----------------------------------------------------------

  public PageScrollerStartEvent( boolean up )
  {
    this.up = up;
  }

  // Base Implementation ---------------------------------------------------

  public final boolean isUp()
  {
    // The getter is final, so subclasses cannot change what the flag reports.
    return up;
  }

}
