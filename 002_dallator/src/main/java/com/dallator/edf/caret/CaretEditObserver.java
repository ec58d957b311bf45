package com.dallator.edf.caret;

import com.dallator.edf.editop.EditOperation;

/**
 * Implementing classes will receive notification about changes in the editor.
 */
public abstract class CaretEditObserver 
{
    
  /**
   * Runs before op changes the document.
   */
  public abstract void beforeEdit(EditOperation op);
    
  /**
   * Runs after op has been applied.
   */
  public abstract void afterEdit(EditOperation op);
}
