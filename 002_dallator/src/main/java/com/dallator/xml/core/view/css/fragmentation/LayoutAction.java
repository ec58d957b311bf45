package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.ViewRoot;

/**
 * Base for a single layout step. run() always calls doRun() and then finish(), in that order.
 */
abstract class LayoutAction {

  private ViewRoot context;

  public LayoutAction(final ViewRoot context) {
    this.context = context;
  }

  public ViewRoot getContext() {
    return context;
  }

  public PaginationToolkit getPaginationToolkit() {
    return context.getPaginationToolkit();
  }

  /**
   * Runs the layout task and then finishes the operation.
   */
  public void run() {
    doRun();
    finish();
  }

  /**
   * Is responsible for processing the layout task.
   */
  protected abstract void doRun();

  /**
   * Finish the operation after it's completely done.
   */
  protected abstract void finish();

  /**
   * Sets the state on the box and on every ancestor up to the root. A null box does nothing.
   */
  protected void setLayoutStateUpwards(Box box, short state) {
    while (box != null) {
      box.setLayoutState(state);
      box = box.getParent();
    }
  }
}
