/*
 * Registers a box as a user of the counter scopes named by the counter references in its
 * CounterScopeData, or unregisters it. addScopes and removeScopes share one pass that differs only
 * in whether the box joins or leaves each scope. For a reference with a separator, the box also
 * joins or leaves each distinct scope of that name found by walking up its ancestors.
 */
package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.css.dom.CounterImpl;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.scope.ScopeManager;
import com.dallator.xml.core.view.css.scope.ScopeUtils;
import com.dallator.xml.core.view.css.scope.UserToolkit;

import java.util.List;

class CounterScopeHandler extends UserToolkit<CounterScope> {

    public CounterScopeHandler(ScopeManager<CounterScope> scopeManager) {
        super(scopeManager);
    }

    @Override
    public void addScopes(BlockBox box) {
        this.applyCounters(box, true);
    }

    @Override
    public void removeScopes(BlockBox box) {
        this.applyCounters(box, false);
    }

    private void applyCounters(BlockBox box, boolean install) {
        // A box with no collected counter references returns here before any scope is touched.
        CounterScopeData counterData = (CounterScopeData)box.getScopeData().getOrCreateScope("Counter");
        List<CounterImpl> counterValues = counterData.getCounters();
        if (counterValues == null) {
            return;
        }

        for(int i = 0; i < counterValues.size(); ++i) {
            CounterImpl counterValue = counterValues.get(i);
            if (counterValue != null) {
                String counterId = ScopeUtils.defaultString(counterValue.getIdentifier(), counterValue);
                if (counterId != null) {
                    CounterScope counterScope;
                    if (install) {
                        counterScope = this.getOrCreateScope(box, counterId);
                        if (counterScope != null) {
                            counterScope.addUser(box);
                        }
                    } else {
                        // Removal only looks the scope up, passing false, and drops it from the
                        // manager once it has neither value ranges nor users.
                        counterScope = ((CounterManager)this.scopeManager).findScope(box, counterId, false);
                        if (counterScope != null) {
                            counterScope.removeUser(box);
                            if (counterScope.hasNoValueRanges() && counterScope.hasNoUsers()) {
                                this.scopeManager.removeScope(counterScope);
                            }
                        }
                    }

                    String sep = counterValue.getSeparator();
                    // Only references with a non-empty separator walk the ancestor chain.
                    if (sep != null && sep.length() > 0) {
                        CounterScope lastScope = null;

                        BlockBox parent;
                        for(parent = box.getParent(); parent != null; parent = parent.getParent()) {
                            CounterScope parentScope = this.scopeManager.getScope(parent, counterId);
                            // lastScope makes consecutive ancestors that return the same scope
                            // count once. Only back-to-back repeats are skipped, so a scope met
                            // again after a different one is handled again. A scope whose range
                            // starts after that ancestor is passed over.
                            if (parentScope != null && !parentScope.equals(lastScope) && !parentScope.isBeforeRange(parent)) {
                                if (install) {
                                    parentScope.addUser(box);
                                } else {
                                    parentScope.removeUser(box);
                                }

                                lastScope = parentScope;
                            }
                        }
                    }
                }
            }
        }

    }
}
