/*
 * Hover target that passes the enter and leave of nodes accepted by the manager's scope handler to
 * that handler's update and refresh.
 */
package com.dallator.xml.core.view.scope;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.hover.AbstractHoverTarget;

public final class ScopeObserver extends AbstractHoverTarget {
  
  private ScopeManager manager = null;

  /**
   * @param manager
   */
  public ScopeObserver( ScopeManager manager) {
    this.manager = manager;
  }

  @Override
  public boolean matches( LayoutBox currentNode) {
    ScopeHandler h = manager.getScopeHandler();
    return h.accepts( currentNode);
  }

  @Override
  public void leave(LayoutBox n) {
    // The superclass leave runs whatever the enabled state is. A disabled manager only skips the
    // scope refresh.
    super.leave( n);
    if (manager.isEnabled())
      manager.getScopeHandler().refresh( n);
  }
  
  @Override
  public void enter( LayoutBox n) {
    super.enter( n);
    if (manager.isEnabled()) {
      ScopeHandler s = manager.getScopeHandler();
      s.update(n);
    }
  }
  
}
