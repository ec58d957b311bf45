/*
 * Base for handlers that read scope names from a box's layout data, using the handler registered
 * under the manager's type name. applyValues adds the box as a user of each named scope, which the
 * manager creates or returns. removeValues detaches the box and drops any scope left with neither
 * values nor users. Null entries in the names array are skipped by both.
 */
package com.dallator.xml.core.view.scope;

import com.dallator.xml.core.view.layout.LayoutBox;

/**
 * Base class for handlers that register boxes as users of named scopes.
 */
public abstract class PropertyHandler<S extends Scope> {
  /**
   * The manager the scopes are looked up in.
   */
  protected ScopeManager<S> registry;

  public PropertyHandler(ScopeManager<S> monitor) {
    this.registry = monitor;
  }

  public boolean hasValues(LayoutBox box) {
    return getNames(box) != null;
  }

  public void applyValues(LayoutBox box) {
    String[] names = getNames(box);

    if (names != null) {
      for (int i = 0; i < names.length; i++) {
        if (names[i] != null) {
          getValue(box, names[i]).addUser(box);
        }
      }
    }
  }

  public void removeValues(LayoutBox box) {
    String[] names = getNames(box);

    if (names != null) {
      for (int i = 0; i < names.length; i++) {
        if (names[i] != null) {
          Scope value = registry.getScope(box, names[i]);

          if (value != null) {
            value.removeUser(box);

            // A scope is removed from the manager only once it has no values and no users left.
            if (value.hasNoValues() && value.hasNoUsers()) {
              ((ScopeManager) registry).removeScope(value);
            }
          }
        }
      }
    }
  }

  public String[] getNames(LayoutBox box) {
    return box.getLayoutData().getAltHandler(registry.getTypeName()).getNames();
  }

  public S getValue(LayoutBox box, String name) {
    return registry.createScope(box, name);
  }
}
