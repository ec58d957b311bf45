/*
 * Registers and unregisters a box as a user of the scopes whose names a subclass derives from it,
 * going through the shared ScopeManager. Adding creates missing scopes, while removing never
 * creates one and drops a scope once it has no value ranges and no observers.
 */
package com.dallator.xml.core.view.css.scope;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxViewNode;

public abstract class AbstractUserToolkit {
    protected ScopeManager scopeManager;

    public AbstractUserToolkit(ScopeManager scopeManager) {
        this.scopeManager = scopeManager;
    }

    public abstract boolean isUser(BoxViewNode box);

    protected abstract boolean isUser(CSSValueImpl cssv);

    public abstract String[] getUserScopeNames(BoxViewNode box);

    public void addUser(BoxViewNode box) {
        Scope tmp;
        String[] userScopes = getUserScopeNames(box);
        if (userScopes == null)
            return;

        for (int i = 0; i < userScopes.length; i++) {
            if (userScopes[i] == null)
                continue;

            // Creating here means a box that reads a scope before any manipulator exists still
            // gets a scope to register with.
            tmp = getOrCreateScope(box, userScopes[i]);
            tmp.registerUser(box);
        }
    }

    public void removeUser(BoxViewNode box) {
        Scope tmp;
        String[] userScopes = getUserScopeNames(box);
        if (userScopes == null)
            return;

        for (int i = 0; i < userScopes.length; i++) {
            if (userScopes[i] == null)
                continue;

            // This is a lookup only, so a name without a scope is skipped instead of being created
            // just to be removed.
            tmp = scopeManager.getScope(box, userScopes[i]);
            if (tmp == null)
                continue;

            tmp.unregisterUser(box);
            if (tmp.isUnchanging() && tmp.isUnObserved())
                scopeManager.removeScope(tmp);
        }
    }

    public Scope getOrCreateScope(BoxViewNode box, String scopeName) {
        return scopeManager.getOrCreateScope(box, scopeName);
    }
}
