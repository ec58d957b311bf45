/*
 * Defines five scrolling callbacks: sessionStart, scrollingStart and endReached receive a
 * direction event, while the two end callbacks take no arguments.
 */
package com.dallator.util.swing;

public interface PageScrollerListener
{

  // Listener Methods ------------------------------------------------------

  public void sessionStart( PageScrollerStartEvent evt );
  public void sessionEnd();
  public void scrollingStart( PageScrollerStartEvent evt );
  public void scrollingEnd();
  public void endReached( PageScrollerStartEvent evt );

}
