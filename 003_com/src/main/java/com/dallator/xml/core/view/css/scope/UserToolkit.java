/*
 * Links boxes to the scopes of one manager. It reads the scope names a box declares under the
 * manager's name value, and on add makes the box a user of each named scope. On remove it drops
 * the box and removes any scope left with no value ranges and no users.
 */
package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.BlockBox;

public abstract class UserToolkit<S extends AbstractScope> {

    protected ScopeManager<S> scopeManager;

    public UserToolkit(ScopeManager<S> scopeManager) {
        super();
        this.scopeManager = scopeManager;
    }

    /**
     * Returns whether the box declares scope names for this toolkit's manager.
     *
     * @param box The box to check.
     * @return <code>true</code> if scope names are declared on the box.
     */
    public boolean hasScopes(BlockBox box) {
        // Relies on getNames returning null, not an empty array, when no names are declared.
        return getScopeNames(box) != null;
    }

    public void addScopes(BlockBox box) {

        String[] scopes = getScopeNames(box);
        if (scopes != null) {
            for (int i = 0; i < scopes.length; i++) {
                if (scopes[i] != null) {
                    // Null entries in the name array are skipped.
                    getOrCreateScope(box, scopes[i]).addUser(box);
                }
            }
        }

    }

    public void removeScopes(BlockBox box) {
        String[] scopeNames = getScopeNames(box);
        if (scopeNames != null) {
            for (int i = 0; i < scopeNames.length; i++) {
                if (scopeNames[i] != null) {
                    S scope = scopeManager.getScope(box, scopeNames[i]);
                    if (scope != null) {


                        scope.removeUser(box);
                        // Uses the same emptiness test as pruneScopes, so the scope is removed at
                        // once instead of at the next prune.
                        if (scope.hasNoValueRanges() && scope.hasNoUsers()) {
                            scopeManager.removeScope(scope);
                        }
                    }
                }
            }
        }
    }

    public String[] getScopeNames(BlockBox box) {
        return box.getScopeData().getOrCreateScope(scopeManager.getNameValue()).getNames();
    }

    public S getOrCreateScope(BlockBox box, String scopeName) {
        return scopeManager.getOrCreateScope(box, scopeName);
    }

}
