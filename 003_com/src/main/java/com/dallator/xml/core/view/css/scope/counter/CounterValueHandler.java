/*
 * Turns a box's CounterDeclarations into CounterValue entries. For each declared counter name, it
 * finds or creates the matching scope through the CounterManager and adds one value carrying the
 * box's reset, increment, set amount and conditional range. Names are walked in their stored
 * order, and each name's reset, set and increment are looked up separately in the three maps, any
 * of which may be null.
 */
package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.scope.FootnoteScope;
import com.dallator.xml.core.view.css.scope.ScopeManager;

import java.util.Map;

class CounterValueHandler extends FootnoteScope<CounterScope> {

    public CounterValueHandler(ScopeManager<CounterScope> scopeManager) {
        super(scopeManager);
    }

    @Override
    public void applyUpdate(BlockBox box) {
        CounterDeclarations decl = (CounterDeclarations)box.getScopeData().getOrCreateData("Counter");
        String[] counters = decl.getNames();
        if (counters != null && counters.length > 0) {
            Map<String, Integer> reset = decl.getResets();
            Map<String, Integer[]> set = decl.getSets();
            Map<String, Integer> increments = decl.getIncrements();
            // These are declared outside the loop, and every branch below assigns all three before
            // use, so nothing carries over from the previous name.
            Integer setVal = null;
            int condition = 0;
            Integer conditionVal = null;

            for(int i = 0; i < counters.length; ++i) {
                String counterName = counters[i];
                if (counterName != null) {
                    Integer resetVal = reset != null ? reset.get(counterName) : null;
                    Integer[] setArray = set != null ? set.get(counterName) : null;
                    Integer incrementVal = increments != null ? increments.get(counterName) : null;
                    if (setArray != null) {
                        setVal = setArray[0];
                        if (setArray.length > 1) {
                            condition = setArray[1];
                            conditionVal = setArray[2];
                        } else {
                            condition = 0;
                            conditionVal = null;
                        }
                    } else {
                        setVal = null;
                        condition = 0;
                        conditionVal = null;
                    }

                    // The third argument is true only when this box resets the counter.
                    CounterScope counterScope = ((CounterManager)this.manager).getOrCreateScopeInternal(box, counterName, resetVal != null);
                    CounterValue counterValue = new CounterValue(box);
                    // The counter-reset amount goes to setValue, while the -ro-counter-set amount
                    // goes to setResetValue below.
                    if (resetVal != null) {
                        counterValue.setValue(resetVal);
                    }

                    if (incrementVal != null) {
                        counterValue.setIncrement(incrementVal);
                    }

                    if (setVal != null) {
                        counterValue.setResetValue(setVal);
                    }

                    // A range is set only for the three-element set form. For example, {5, 3, 10}
                    // gives a set value of 5 and setRange(3, 10).
                    if (conditionVal != null) {
                        counterValue.setRange(condition, conditionVal);
                    }

                    counterScope.addValue(counterValue, true);
                }
            }

        }
    }
}
