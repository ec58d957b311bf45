/*
 * Finds the boxes whose computed style declares 'string-set' and turns each name and value pair of
 * such a box into a NamedStringValueRange added to the matching NamedStringScope. The pairs come
 * from the manager's NamedStringTools, so the names reported by getManipulatorScopeNames match the
 * scopes that addManipulator fills. When no scope of that name is visible from the box,
 * prepareScope has the manager create one at the view root.
 */
package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.scope.AbstractManipulatorToolkit;
import com.dallator.xml.core.view.css.scope.ScopeManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class ManipulatorToolkit extends AbstractManipulatorToolkit {

    public ManipulatorToolkit(ScopeManager scopeManager) {
        super(scopeManager);
    }

    public boolean isManipulator(BoxViewNode node) {
        // Only the first twin of a split box counts, so a box broken across pages adds its values
        // once; the view root never does.
        if (!node.isViewRoot() && !node.hasPreviousTwin()) {
            return node.getComputedStyle().getPropertyDeclarationRaw("string-set") != null;
        }
        return false;
    }

    public void addManipulator(BoxViewNode node) {

        // Null when the box's 'string-set' holds no values, and then nothing is added.
        HashMap scopeValues = ((NamedStringManager) scopeManager).getNamedStringTools().getNamedStringEntries(node);
        if (scopeValues == null) {
            return;
        }

        Iterator scopeIter = scopeValues.entrySet().iterator();
        while (scopeIter.hasNext()) {
            Map.Entry entry = (Map.Entry) scopeIter.next();
            String scopeName = (String) entry.getKey();

            // Wrap value string in a NamedStringValueRange and add it to the scope
            NamedStringScope scope = (NamedStringScope) scopeManager.getScope(node, scopeName);
            scope = prepareScope(scope, scopeName, node.getViewRoot());
            NamedStringValueRange valueRange = new NamedStringValueRange(node, (String) entry.getValue());
            scope.addValue(valueRange);
        }
    }

    private NamedStringScope prepareScope(NamedStringScope scope, String name, ViewRoot viewRoot) {
        // If scope null, create it
        if (scope == null) {
            scope = (NamedStringScope) ((NamedStringManager) scopeManager).getOrCreateScope(viewRoot, name);
        }

        // An unchanging scope gets the view root as its range
        if (scope.isUnchanging()) {
            scope.setScopeRange(viewRoot);
        }
        return scope;
    }

    protected String[] getManipulatorScopeNames(BoxViewNode node) {
        HashMap scopeValues = ((NamedStringManager) scopeManager).getNamedStringTools().getNamedStringEntries(node);
        if (scopeValues == null || scopeValues.isEmpty()) {
            return null;
        }
        // Names follow the map's iteration order, which HashMap leaves unspecified, so callers
        // must not rely on it matching the order written in 'string-set'.
        String[] scopeNames = new String[scopeValues.size()];
        Set entries = scopeValues.keySet();
        int i = 0;
        Iterator entryIter = entries.iterator();
        while (entryIter.hasNext()) {
            scopeNames[i] = (String) entryIter.next();
            ++i;
        }
        return scopeNames;
    }


}
