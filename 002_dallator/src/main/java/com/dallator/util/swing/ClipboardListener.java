/*
 * Callbacks for added, removed or notified ClipboardEntry objects, and for clear and reset.
 */
package com.dallator.util.swing;

public interface ClipboardListener
{
  
  public void notify(ClipboardEntry entry);
  
  public void clear();
  
  public void remove(ClipboardEntry entry);
  
  public void reset();
  
  public void add(ClipboardEntry entry);
  
}
