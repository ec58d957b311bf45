/*
 * Registers and unregisters a layout box as a user of the counters it displays. Both applyValues
 * and removeValues walk the box's counter list, read under the alt handler "Counter". On apply the
 * box joins the range that getValue returns. On removal it leaves the range found through
 * PageCounterManager, and that range is dropped once it has neither values nor users. A counter
 * with a non-empty separator also ties the box to each distinct enclosing scope of that name up
 * the parent chain.
 */
package com.dallator.xml.core.view.counter;

import com.dallator.css.dom.CounterExt;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.scope.PropertyHandler;
import com.dallator.xml.core.view.scope.ScopeManager;

import java.util.List;

class CounterHandler extends PropertyHandler<CounterRange> {


   public CounterHandler(ScopeManager<CounterRange> registry) {
      super(registry);
   }

   /** {@inheritDoc} */
   @Override
   public void applyValues(LayoutBox node) {
      applyCounters(node, true);
   }

   /** {@inheritDoc} */
   @Override
   public void removeValues(LayoutBox node) {
      applyCounters(node, false);
   }


   private void applyCounters(LayoutBox node, boolean apply) {
      CounterList ld = (CounterList) node.getLayoutData().getAltHandler("Counter");
      List<CounterExt> counters = ld.getCounters();
      // A box without displayed counters leaves every range untouched.
      if(counters == null) {
         return;
      }
      for(int j = 0; j < counters.size(); j++) {
         CounterExt counter = counters.get(j);
         if(counter != null) {
            String name = counter.getIdentifier();
            if(name != null) {
               if(apply) {
                  CounterRange range = getValue(node, name);
                  if(range != null) {
                     range.addUser(node);
                  }
               } else {
                  PageCounterManager manager = (PageCounterManager) registry;
                  CounterRange range = manager.findCounterInScope(node, name, false, false);
                  if(range != null) {
                     range.removeUser(node);
                     // Both checks are required, and CounterRange.hasNoValues never reports a
                     // "pages" range as empty, so such a range is kept.
                     if(range.hasNoValues() && range.hasNoUsers()) {
                        registry.removeScope(range);
                     }
                  }
               }

               String separator = counter.getSeparator();
               // With a separator the box depends on every nested scope of the name, not only the
               // innermost one.
               if(separator != null && separator.length() > 0) {
                  LayoutBox parent = node.getParent();
                  CounterRange scope = null;
                  while(parent != null) {
                     CounterRange range = registry.getScope(parent, name);
                     // The equality check skips the same range met again on consecutive ancestors,
                     // and isOutOfRange leaves out ranges that do not cover that ancestor.
                     if(range != null && !range.equals(scope) && !range.isOutOfRange(parent)) {
                        scope = range;
                        if(apply) {
                           scope.addUser(node);
                        } else {
                           scope.removeUser(node);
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
