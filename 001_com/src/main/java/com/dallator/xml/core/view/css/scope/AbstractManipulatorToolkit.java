/*
 * Detaches a box that changes scope values from each named scope it affects. Subclasses decide
 * which boxes qualify, how they are attached and which scope names a box touches. A scope left
 * with no value ranges and no observers is dropped from the shared ScopeManager.
 */
package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.BoxViewNode;

public abstract class AbstractManipulatorToolkit {
    protected ScopeManager scopeManager;

    public AbstractManipulatorToolkit(ScopeManager scopeManager) {
        this.scopeManager = scopeManager;
    }

    public abstract boolean isManipulator(BoxViewNode box);

    public abstract void addManipulator(BoxViewNode box);

    public final void removeManipulator(BoxViewNode removedBox) {
        String[] scopeNames = getManipulatorScopeNames(removedBox);
        if (scopeNames == null)
            return;

        Scope tmp;
        for (int i = 0; i < scopeNames.length; i++) {
            if (scopeNames[i] == null)
                continue;

            // A scope name with no matching scope for this box is skipped rather than created.
            tmp = scopeManager.getScope(removedBox, scopeNames[i]);
            if (tmp == null)
                continue;

            tmp.removeValue(removedBox);
            if (tmp.isUnchanging() && tmp.isUnObserved())
                scopeManager.removeScope(tmp);
        }
    }

    protected abstract String[] getManipulatorScopeNames(BoxViewNode box);
}
