/*
 * Callback with one visit method that receives an EmptyEvent.
 */
package com.dallator.edf.format;

public interface FormatVisitor
{
  public void visit(EmptyEvent event);
}
