package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.Box;

public abstract class ScopeUpdater<S extends Scope> {

  protected ScopeManager<S> scopeManager;
  
  
  public ScopeUpdater(ScopeManager<S> scopeManager) {
    this.scopeManager = scopeManager;
  }
  
  
  /**
   * checks whether or not the provided box is handled by this scope manager
   * 
   * @param box
   * @return <code>true</code> when this scope manager handles the box
   */
  public final boolean hasScope(Box box) {
    // The view root and boxes with a previous twin are never scoped. Only the first twin of a
    // split box carries scope names.
    if (box.isViewRoot() || box.hasPreviousTwin()) {
      return false;
    }
    return getScopeNames(box) != null;
  }
  
  
  /**
   * updates the scopes declared on the given box
   * 
   * @param box
   */
  public abstract void updateBox(Box box);

  
  /**
   * removes the value ranges declared on the box from their scopes and drops
   * scopes that are no longer needed
   * 
   * @param box defines the node whose scope names should be evaluated
   */
  public final void unregisterBox(Box box) {
    // The names are read and the entry removed before the scopes are processed, so a second call
    // for the same box finds no names.
    String[] names = takeScopeNames(box);
    if (names != null) {
      for (int i = 0; i < names.length; i++) {
        if (names[i] != null) {
          Scope scope = scopeManager.getScope(box, names[i]);
          if (scope != null) {
            scope.findValueRange(box);
            // a scope without value ranges and users is no longer needed
            if (scope.hasValueRanges() && scope.isUnused()) {
              scopeManager.removeScope(scope);
            }
          }
        }
      }
    }
  }
  
  
  /**
   * Removes the box's entry only when it had names.
   */
  private String[] takeScopeNames(Box box) {
    String[] names = getScopeNames(box);
    if (names != null) {
      box.getScopeData().removeEntry(scopeManager.getNameValue());
    }
    return names;
  }
  
  
  /**
   * Expects the box to have an entry for this manager's name value.
   */
  protected String[] getScopeNames(Box box) {
    return box.getScopeData().getEntry(scopeManager.getNameValue()).getNames();
  }
}
