/*
 * For each counter name in a layout box's counter data, builds one CounterValue holding that box's
 * reset, reversed flag, increment, read-only reset with optional condition, and set. It then adds
 * the value to the named CounterRange that the page counter manager finds or creates. update reads
 * the data from the box's layout data under the "Counter" key.
 */
package com.dallator.xml.core.view.counter;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.scope.ScopeHandler;
import com.dallator.xml.core.view.scope.ScopeManager;

import java.util.Map;

class CounterApplier extends ScopeHandler<CounterRange> {

   public CounterApplier(ScopeManager<CounterRange> registry) {
      super(registry);
   }

   @Override
   public void update(LayoutBox node) {
      CounterData cd = (CounterData) node.getLayoutData().getDefaultHandler("Counter");
      String[] names = cd.getNames();
      if(names != null && names.length > 0) {
         Map<String, Integer> resets = cd.getResets();
         Map<String, Integer[]> roSets = cd.getRoSets();
         Map<String, Integer> sets = cd.getSets();
         Map<String, Integer> increments = cd.getIncrements();
         for(int j = 0; j < names.length; j++) {
            String name = names[j];
            if(name != null) {
               CounterValue range;
               Integer resetValue = resets != null ? resets.get(name) : null;
               Integer[] roSetInfo = roSets != null ? roSets.get(name) : null;
               Integer setValue = sets != null ? sets.get(name) : null;
               Integer increment = increments != null ? increments.get(name) : null;
               Integer roValue = null;
               int cond = CounterValue.KIND_NONE;
               Integer condValue = null;
               // CounterData stores either one element (the value) or three (value, condition
               // type, condition value), so any length above 1 is read as three.
               if(roSetInfo != null) {
                  roValue = roSetInfo[0];
                  if(roSetInfo.length > 1) {
                     cond = roSetInfo[1];
                     condValue = roSetInfo[2];
                  }
               }

               PageCounterManager manager = (PageCounterManager) this.manager;
               // The last argument tells the manager whether this box resets the name.
               CounterRange counter = manager.getOrCreateCounter(node, name,
                  resetValue != null);

               // order: reset, increment, ro-reset, set, condition
               range = new CounterValue(node);
               if(resetValue != null) {
                  range.setReset(resetValue);
               }
               // A reversed reset keeps its resetValue here; CounterRange.countReversed later
               // replaces it with a start counted from the scope.
               if(cd.isReversedReset(name)) {
                  range.setReversed();
               }
               if(increment != null) {
                  range.setIncrement(increment);
               }
               if(roValue != null) {
                  range.setRoReset(roValue);
               }
               if(setValue != null) {
                  range.setSet(setValue);
               }
               if(condValue != null) {
                  range.setCondition(cond, condValue);
               }

               // Passing true makes the range push the new value on to the entries that follow it
               // and recount any reversed reset.
               counter.applyValue(range, true);
            }
         }
      }
   }
}
