package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.scope.ScopeManager;
import com.dallator.xml.core.view.css.scope.ScopeUpdater;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This <code>NamedStringInitializer</code> reads the string-set values of a
 * box and adds them as <code>NamedStringEntry</code> ranges to the matching
 * <code>NamedStringScope</code>.
 *
 */
class NamedStringInitializer extends ScopeUpdater<NamedStringScope> {

    /**
     * Creates a new initializer for the provided scope manager.
     *
     * @see ScopeManager
     */
    public NamedStringInitializer(final ScopeManager<NamedStringScope> manager) {
        super(manager);
    }

    /**
     * Adds a range for every string-set value of the provided box to the
     * scope of the value's name.
     *
     * @param box    The box to which the update applies.
     */
    @Override
    public void updateBox(final Box box) {
        // Boxes without a string-set value have a null map and add no ranges.
        final Map values = ((StringSetData) box.getScopeData().getData(
                NamedStringManager.NAME)).getValues();
        if (values == null) {
            return;
        }
        final Set mappings = values.entrySet();
        for (Iterator it = mappings.iterator(); it.hasNext(); ) {
            final Map.Entry mapping = (Map.Entry) it.next();
            final String name = (String) mapping.getKey();
            // An existing scope in reach of the box is reused; only when none is found is one
            // created on the view root.
            NamedStringScope scope = scopeManager.getScope(box, name);
            scope = ensureScopeFor(scope, name, box.getViewRoot());
            // Each string-set assignment appends a new range, so a box updated twice adds two
            // entries.
            scope.addValueRange(new NamedStringEntry(box, (String) mapping.getValue()));
        }
    }  // updateBox()

    //
    // private methods
    //
    private NamedStringScope ensureScopeFor(NamedStringScope scope, final String name, final ViewRoot viewRoot) {
        if (scope == null) {
            scope = (NamedStringScope) scopeManager.getOrCreateScope(viewRoot, name);
        }
        // Scopes that already hold ranges are re-bound to the box's current view root.
        if (scope.hasValueRanges()) {
            scope.updateViewRoot(viewRoot);
        }
        return scope;
    }

}
