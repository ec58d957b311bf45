/*
 * Builds counter scopes from each box's counter declarations. updateBox reads the
 * CounterDeclarations stored under "Counter" in the box's scope data. For every declared counter
 * name it finds or creates the scope, then adds to that scope a CounterNode for this box as a
 * value range. The node carries whichever reset, increment, assigned value and condition the box
 * declares. Whether the box resets the counter is passed to the scope lookup as its flag.
 */
package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.scope.ScopeManager;
import com.dallator.xml.core.view.css.scope.ScopeUpdater;

import java.util.Map;

/**
 * Scope updater class creating counter scopes.
 */
class CounterScopeInitializer extends ScopeUpdater<CounterScope> {

  public CounterScopeInitializer(final ScopeManager<CounterScope> scopeManager) {
    super(scopeManager);
  }

  @Override
  public void updateBox(final Box box) {
    final CounterDeclarations declarations =
        (CounterDeclarations) box.getScopeData().getDeclarations("Counter");
    final String[] counters = declarations.getNames();
    if (counters != null && counters.length > 0) {
      final Map<String, Integer> resets = declarations.getCounterResets();
      final Map<String, Integer[]> sets = declarations.getCounterSets();
      final Map<String, Integer> increments = declarations.getCounterIncrements();
      // These are reassigned for each counter name, so no value carries over from the previous
      // name.
      Integer counterResetValue = null;
      Integer[] counterSetValues = null;
      Integer counterIncrementValue = null;
      for (int i = 0; i < counters.length; i++) {
        final String counterName = counters[i];
        if (counterName != null) {
          // Default condition values; the condition is applied only when a comparison value was
          // found.
          int ifLessThan = 0;
          Integer ifLessThanValue = null;
          counterResetValue = resets != null ? (Integer) resets.get(counterName) : null;
          counterSetValues = sets != null ? (Integer[]) sets.get(counterName) : null;
          counterIncrementValue = increments != null ? (Integer) increments.get(counterName) : null;
          Integer counterSetValue = null;
          // A set entry is either [value] or [value, comparison code, comparison value]. For
          // example, [5, 1, 10] gives an assigned value of 5 and a condition of (1, 10).
          if (counterSetValues != null) {
            counterSetValue = counterSetValues[0];
            if (counterSetValues.length > 1) {
              ifLessThan = counterSetValues[1].intValue();
              ifLessThanValue = counterSetValues[2];
            }
          }
          // The flag is true exactly when this box declares a reset for the name.
          final CounterScope scope =
              ((CounterManager) scopeManager).findOrCreateScope(box, counterName,
                  counterResetValue != null);

          // Each setter runs only for a declared property, so undeclared ones keep CounterNode's
          // own defaults.
          final CounterNode counter = new CounterNode(box);
          if (counterResetValue != null) {
            counter.setResetValue(counterResetValue.intValue());
          }
          if (counterIncrementValue != null) {
            counter.setIncrementValue(counterIncrementValue.intValue());
          }
          if (counterSetValue != null) {
            counter.setAssignedValue(counterSetValue.intValue());
          }
          if (ifLessThanValue != null) {
            counter.setCondition(ifLessThan, ifLessThanValue.intValue());
          }
          scope.addValueRange(counter);
        }
      }
    }
  }

}
