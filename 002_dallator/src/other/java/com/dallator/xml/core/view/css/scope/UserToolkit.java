package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.Box;

/**
 * Helper used for adding boxes to and removing boxes from the scopes that
 * are named in their scope data.
 *
 * @see com.dallator.xml.core.view.css.scope.ScopeManager
 * @see com.dallator.xml.core.view.css.scope.Scope
 */
public abstract class UserToolkit<S extends Scope> {

  /**
   * Parent ScopeManager
   */
  protected ScopeManager<S> scopeManager;

  /**
   * Creates new UserToolkit.
   * @param scopeManager ScopeManager owning this toolkit
   */
  public UserToolkit(ScopeManager<S> scopeManager) {
    this.scopeManager = scopeManager;
  }

  /**
   * Does the given box have any scopes?
   * @param box Box to check
   * @return true or false
   */
  public boolean hasScopes(Box box) {
    // An empty name array still counts as having scopes.
    return getScopeNames(box) != null;
  }

  /**
   * Add a box to all scopes named in its scope data (shallow).
   * Descendants will not be considered.
   * @param box Box to register with all its scopes
   */
  public void addScopes(Box box) {
    // Null entries in the name array are skipped.
    String[] names = getScopeNames(box);
    if (names != null) {
      for (int i = 0; i < names.length; i++) {
        if (names[i] != null) {
          Scope scope = getOrCreateScope(box, names[i]);
          scope.addUser(box);
        }
      }
    }
  }

  /**
   * Remove the given box from all scopes named in its scope data (shallow).
   * Scopes that are no longer used are removed from the manager.
   * Descendants will not be considered.
   * @param box Box to unregister from all its scopes
   */
  public void removeScopes(Box box) {
    String[] names = getScopeNames(box);
    if (names != null) {
      for (int i = 0; i < names.length; i++) {
        if (names[i] != null) {
          Scope scope = scopeManager.getScope(box, names[i]);
          if (scope != null) {
            scope.removeUser(box);
            // Only scopes with value ranges are dropped once unused, matching pruneScopes.
            if (scope.hasValueRanges() && scope.isUnused()) {
              scopeManager.removeScope((S) scope);
            }
          }
        }
      }
    }
  }

  /**
   * Extracts the scope names from a box.
   * @param box Box to scan for scope names
   * @return String array with names of scopes
   */
  public String[] getScopeNames(Box box) {
    // Assumes that the scope data and the entry for this manager's name both exist, otherwise this
    // throws NullPointerException.
    return box.getScopeData().getEntry(scopeManager.getNameValue()).getNames();
  }

  public S getOrCreateScope(Box box, String scopeName) {
    return scopeManager.getOrCreateScope(box,  scopeName);
  }

}
