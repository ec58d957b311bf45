package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.groups.AbstractGroup;

/**
 * Group of the boxes that own scopes, passing added and removed boxes on to
 * the manipulator toolkit of the scope manager.
 */
public final class ScopeBoxListener extends AbstractGroup {

  /**
   *  Assigned ScopeManager
   */
  private ScopeManager scopeManager = null;

  /**
   * Creates new ScopeBoxListener
   * @param scopeManager ScopeManager to use
   */
  public ScopeBoxListener(ScopeManager scopeManager) {
    this.scopeManager = scopeManager;
  }

  /**
   * ScopeBoxListener only matches, if the box owns a scope.
   * @param box The box to check
   * @return true or false
   */
  @Override
  public boolean matches(Box box) {
    // Throws NullPointerException until a manipulator toolkit has been assigned.
    return scopeManager.getManipulatorToolkit().hasScope(box);
  }

  /**
   * Removes the given box from this group.
   * If the scope manager updates automatically, the box is also
   * unregistered by the manipulator toolkit.
   * @param box The box to remove
   *
   * @see com.dallator.xml.core.view.css.scope.ScopeUpdater#unregisterBox
   */
  @Override
  public void remove(Box box) {
    // Group membership changes first; the toolkit is called only while auto update is on.
    super.remove(box);
    if ( scopeManager.isAutoUpdateEnabled() ) {
      scopeManager.getManipulatorToolkit().unregisterBox(box);
    }
  }

  /**
   * Adds the given box to this group.
   * If the scope manager updates automatically, the box is also
   * updated by the manipulator toolkit.
   * @param box The box to add
   *
   * @see com.dallator.xml.core.view.css.scope.ScopeUpdater#updateBox
   */
  @Override
  public void add(Box box) {
    // While auto update is off, boxes still join the group but the toolkit does not update them.
    super.add(box);
    if ( scopeManager.isAutoUpdateEnabled() ) {
      scopeManager.getManipulatorToolkit().updateBox(box);
    }
  }
}
