/*
 * Registers and unregisters a box as a user of the counter scopes that its displayed counters
 * name. addScopes and removeScopes both go through applyCounters with a different flag.
 * applyCounters reads the CounterContent stored under "Counter" in the box's scope data and
 * resolves each counter's name against the box. It then adds the box to, or removes it from, the
 * matching scope. Counters with a non-empty separator also link the box to the scopes found on its
 * ancestors.
 */
package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.css.dom.CounterImpl;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.scope.ScopeHelper;
import com.dallator.xml.core.view.css.scope.ScopeManager;
import com.dallator.xml.core.view.css.scope.UserToolkit;

import java.util.List;

/**
 * Listens to 'add scopes' and 'remove scopes' messages, adding and removing
 * counters from boxes respectively.
 */
class CounterScopeListener extends UserToolkit<CounterScope> {

  public CounterScopeListener(final ScopeManager<CounterScope> scopeManager) {
    super(scopeManager);
  }

  @Override
  public void addScopes(final Box box) {
    applyCounters(box, true);
  }

  @Override
  public void removeScopes(final Box box) {
    applyCounters(box, false);
  }

  /**
   * add set to true registers the box and false unregisters it. The content object is dereferenced
   * without a null test, so it must exist for every box passed in.
   */
  private void applyCounters(final Box box, final boolean add) {
    final CounterContent content = (CounterContent) box.getScopeData().getContent("Counter");

    final List<CounterImpl> counters = content.getCounters();
    // No counters were found in the box's content, so there is nothing to apply.
    if (counters == null) {
      return;
    }

    for (int i = 0; i < counters.size(); i++) {
      final CounterImpl counter = (CounterImpl) counters.get(i);
      // Names are resolved only for BoxView boxes, because resolution needs one.
      if (counter != null && box instanceof BoxView) {
        final String counterName = ScopeHelper.resolveStringValue(counter.getIdentifier(),
            counter, (BoxView) box);
        if (counterName != null) {
          if (add) {
            // The box becomes a user of the scope for this name, which may be created at this
            // point.
            final CounterScope scope = getOrCreateScope(box, counterName);
            if (scope != null) {
              scope.addUser(box);
            }
          } else {
            // On removal the scope is only looked up, with false as the flag, and not created.
            final CounterScope scope = ((CounterManager) scopeManager)
                .findScope(box, counterName, false);
            if (scope != null) {
              scope.removeUser(box);
              // The scope is dropped from the manager only when it has value ranges and isUnused
              // reports true after this box has left it.
              if (scope.hasValueRanges() && scope.isUnused()) {
                scopeManager.removeScope(scope);
              }
            }
          }

          final String separator = counter.getSeparator();
          if (separator != null && separator.length() > 0) {
            // Walks every ancestor up to the root, applying the same add or remove step to each
            // ancestor's scope for this name.
            Box parent = box.getParent();
            CounterScope containingScope = null;
            while (parent != null) {
              final CounterScope currentScope = scopeManager.getScope(parent, counterName);
              // Skips an ancestor whose scope equals the one just applied. For example, if a
              // parent and a grandparent both return scope S, the box is added to S once.
              if (currentScope != null && !currentScope.equals(containingScope)) {
                // A scope for which isBefore reports true at that ancestor is left unchanged.
                if (!currentScope.isBefore(parent)) {
                  if (add) {
                    currentScope.addUser(box);
                  } else {
                    currentScope.removeUser(box);
                  }
                  containingScope = currentScope;
                }
              }
              parent = parent.getParent();
            }
          }
        }
      }
    }
  }

}
