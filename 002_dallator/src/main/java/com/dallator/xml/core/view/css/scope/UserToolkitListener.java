/*
 * Group that admits the boxes for which the scope manager's user toolkit reports scopes, and
 * passes each add or remove on to that toolkit. The group's own membership always changes. The
 * toolkit is told only while the manager's auto-update flag is set.
 */
package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.groups.AbstractGroup;

public final class UserToolkitListener extends AbstractGroup {
  
  private ScopeManager scopeManager = null;

  
  /**
   * @param scopeManager
   */
  public UserToolkitListener(ScopeManager scopeManager) {
    super();
    this.scopeManager = scopeManager;
  }
  
  
  @Override
  public boolean accepts(Box box) { 
    return scopeManager.getUserToolkit().hasScopes(box);
  }
  
  
  @Override
  public void add(Box box) {
    super.add(box);
    if (scopeManager.isAutoUpdateEnabled()) {
      scopeManager.getUserToolkit().addScopes(box);
    }
  }
  
  
  @Override
  public void remove(Box box) {
    super.remove(box);
    if (scopeManager.isAutoUpdateEnabled()) {
      scopeManager.getUserToolkit().removeScopes(box);
    }
  }
}
