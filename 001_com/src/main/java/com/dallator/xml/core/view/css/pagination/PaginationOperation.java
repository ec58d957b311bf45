package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * Base class of the pagination operations.
 */
abstract class PaginationOperation {
  
  // The top level structure of the view
  private ViewRoot viewRoot;
  
  public PaginationOperation(ViewRoot viewRoot) {
    this.viewRoot = viewRoot;
  }
  
  /**
   * @return the viewRoot
   */
  public ViewRoot getViewRoot() {
    return viewRoot;
  }

  public PaginationToolkit getPaginationToolkit()
  {
    return viewRoot.getPaginationToolkit();
  }
  
  /**
   * Performs the pagination operation by calling performInternal().
   */
  public void perform() {
    // Subclasses put their work in performInternal; callers use perform.
    performInternal();
  }
  
  /**
   * Internal implementation of the operation.
   */
  protected abstract void performInternal();

  /**
   * Sets the layout state of <code>box</code> and all its ancestors to <code>newState</code>.
   */
  protected void setLayoutStateAncestors(BoxViewNode box, short newState) {
    // Walks up to and including the root, whose parent is null, so every ancestor gets the new
    // state.
    while (box != null) {
      box.setLayoutState(newState);
      box = box.getParent();
    }
  }
  
}
