package com.dallator.xml.core.view.counter;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.pseudocontent.DependencyRegistry;
import com.dallator.xml.core.view.scope.Scope;

/**
 * <p>Scope of a named counter. The {@link CounterValue}s are ordered by
 * the {@link LayoutBox}es they belong to.</p>
 */
public class CounterRange extends Scope<CounterValue, Integer> {

   boolean fromList = false;
   // whether a reversed reset without a value was ever added, see countReversed
   private boolean hasReversed = false;

   public CounterRange(String key, LayoutBox scopeOwner, LayoutBox node,
                       boolean list) {
      super(key, scopeOwner, node);
      userContainer.getTargetUsers();
      fromList = list;
      // Each scope starts with a reset to 0 on its owner, so valueRanges is not empty right after
      // construction.
      CounterValue counter = new CounterValue(scopeOwner, 0);
      valueRanges.addItem(counter, true);
   }


   @Override
   public void applyValue(Integer value) {
      // An unchanged value adds no entry.
      if(valueRanges.getItemAt(valueRanges.size() - 1).getValue().equals(value)) return;

      final int v = value;

      // The list holds one entry a box, so the entry of the range's own box (the reset made by
      // the constructor) takes the new value rather than a second entry.
      int index = findValueIndex(range);
      CounterValue rangeValue = valueRanges.getItemAt(index);
      if(rangeValue != null && rangeValue.getNode() == range) {
         rangeValue.setReset(v);
         rangeValue.setValue(v);
         valueRanges.notifyChange(rangeValue, true);
         propagateValue(index + 1, v);
         return;
      }

      CounterValue setValue = new CounterValue(range, v);
      setValue.setValue(v);
      // the new value propagates to the following counter values
      propagateValue(0, v);

      valueRanges.addItem(setValue, true);

   }


   @Override
   public Integer defaultValue() {
      return valueRanges.getItemAt(valueRanges.size() - 1).getValue();
   }


   public boolean isFromList() {
      return fromList;
   }

   public DependencyRegistry getCounterStyle() {
      return userContainer.getTargetUsers();
   }

   @Override
   public boolean hasNoValues() {
      // The pages counter never reports itself empty, so CounterHandler never removes its scope.
      return super.hasNoValues() && !name.equals("pages");
   }

   int getValueCount() {
      return userContainer.size();
   }

   LayoutBox getNodeAt(int index) {
      return userContainer.getUser(index);
   }

   public boolean applyValue(CounterValue value, boolean propagate) {
      final CounterValue counter = value;

      final boolean wasEmpty = valueRanges.isEmpty();

      // Propagation is done here rather than in the superclass, so that the viewRoot entry can be
      // dropped first.
      boolean success = super.addValue(value, false);
      if(success && propagate) {
         int position = valueRanges.indexOfItem(value);
         if(wasEmpty && counter.isReset() && position > 0) {
            // Prevent a counter-reset action on a viewRoot node from creating a
            // sibling counter value.
            CounterValue previous = valueRanges.getItemAt(position - 1);
            if(previous != null && previous.getNode().isViewRoot()) {
               // remove the viewRoot value before the reset value
               valueRanges.removeItemAt(position - 1);
               // position now points at the reset. If the reset became the first entry, the scope
               // range moves to the owner of its node.
               position--;
               if(position == 0) {
                  range = getRanges().getScopeOwner(value.getNode());
               }
            }
         }

         // In a scope that was empty there is nothing after the new entry to update.
         if(!wasEmpty) {
            valueRanges.notifyChange(counter, valueRanges.getItemAt(position + 1), true);
            propagateValue(position + 1, counter.getValue());
         }
         hasReversed |= counter.isReversed();
         countReversed(position);
      }
      return success;
   }

   /**
    * A reversed reset without a value, found at or before index, starts at the negated sum of the
    * increments after it up to the next reset, plus the last non-zero of them, so that its first
    * item shows the count (N + 1 for N items that increment by -1). A counter-set ends the sum
    * and adds its value.
    */
   private void countReversed(int index) {
      if(!hasReversed) return;
      while(index > 0 && !valueRanges.getItemAt(index).isReset()) {
         index--;
      }
      CounterValue reset = valueRanges.getItemAt(index);
      if(reset == null || !reset.isReversed()) return;
      int start = 0;
      int last = 0;
      for(int i = index + 1; i < valueRanges.size() && !valueRanges.getItemAt(i).isReset(); i++) {
         CounterValue item = valueRanges.getItemAt(i);
         if(item.isSet()) {
            start += item.getSetValue();
            break;
         }
         if(item.isIncrement() && item.getIncrementValue() != 0) {
            last = -item.getIncrementValue();
            start += last;
         }
      }
      start += last;
      if(start != reset.getResetValue()) {
         reset.setReset(start);
         reset.setValue(start);
         valueRanges.notifyChange(reset, true);
         propagateValue(index + 1, start);
      }
   }


   /**
    * Walks up from {@code parent} until {@code inner} and returns true
    * if one of the visited boxes has {@code check} as its parent.
    */
   private boolean containsBetween(LayoutBox parent, LayoutBox check,
                                   LayoutBox inner) {
      // The walk stops before reaching inner, or at the root when it reaches null.
      for(LayoutBox aParent = parent; aParent != null && aParent != inner;
          aParent = aParent.getParent()) {
         if(aParent.getParent() == check) return true;
      }
      return false;
   }

   /**
    * Removes every entry that belongs to node. After each removal, the entries that follow are
    * recomputed from their new predecessor, or from 0 at the start.
    */
   @Override
   protected CounterValue findNode(LayoutBox node) {
      if(valueRanges.isEmpty()) return null;
      int index = findValueIndex(node);
      CounterValue counter = null;
      final PageCounterManager handler = (PageCounterManager) getRanges();

      while(index >= 0) {
         counter = valueRanges.getItemAt(index);
         if(!counter.getNode().equals(node)) {
            break;
         }
         // the first value is removed, so the following values that are not
         // children of the range are moved into new scopes
         if(index == 0) {
            CounterRange movedScope = null;
            final LayoutBox move = getRange();
            CounterValue current = getValueRanges().getItemAt(1);
            if(current != null) {
               CounterValue lastCheckedValue = null;
               // Entries whose box is a direct child of the range stay in this scope. Every other
               // entry at index 1 is moved into another scope.
               while(current != null &&
                     current.getNode().getParent() != move) {
                  lastCheckedValue = current;
                  final LayoutBox next = current.getNode();
                  if(next.isDetached()) {
                     findNode(next);
                  } else if(movedScope == null) {
                     movedScope =
                        new CounterRange(getName(),
                           handler.getScopeOwner(next),
                           next, true);
                     handler.addScope(movedScope);
                     attachRange(movedScope, current);
                  } else if(containsBetween(next, movedScope.getRange(), move)) {
                     // node lies within the range of movedScope
                     attachRange(movedScope, current);
                  } else {
                     flushRange(movedScope);
                     movedScope =
                        new CounterRange(getName(),
                           handler.getScopeOwner(next),
                           next, true);
                     handler.addScope(movedScope);
                     attachRange(movedScope, current);
                  }
                  current = getValueRanges().getItemAt(1);
                  // attachRange removes current from this scope, so index 1 must hold another
                  // entry. Without this check the loop would never end.
                  if(current == lastCheckedValue) {
                     throw new IllegalStateException(
                        "value range could not be moved");

                  }
               }
               if(movedScope != null) {
                  flushRange(movedScope);
               }
            }
         }
         valueRanges.removeItemAt(index);

         if(index > 0) {
            propagateValue(index, valueRanges.getItemAt(index - 1).getValue());
            countReversed(index - 1);
         } else {
            propagateValue(index, 0);
         }

         // Looked up again because the removal shifted the indices.
         index = findValueIndex(node);
      }
      return counter;
   }

   /**
    * The entry is removed from this scope before aRange adds it with propagation.
    */
   private void attachRange(CounterRange aRange, CounterValue aCounter) {
      findNode(aCounter.getNode());
      aRange.applyValue(aCounter, true);
   }

   private void flushRange(CounterRange moved) {
      int index = 0;
      boolean flushed = false;
      LayoutBox movedRange = moved.getRange();
      // Users inside movedRange are assumed to be contiguous. index does not advance after a move,
      // because the next user shifts into that slot.
      while(index < getValueCount()) {
         final LayoutBox check = getNodeAt(index);
         final LayoutBox parent = getRange();
         if(containsBetween(check, movedRange, parent)) {
            removeUser(check);
            moved.addUser(check);
            flushed = true;
         } else if(flushed) {
            break;
         } else {
            index++;
         }
      }
   }

   private void propagateValue(int index, int parentValue) {
      final int countValues = valueRanges.size();
      if(countValues != 0 && index < countValues) {
         CounterValue counter = valueRanges.getItemAt(index);
         index = index + 1;
         while(counter != null) {
            CounterValue parent = counter;
            if(index < countValues) {
               counter = valueRanges.getItemAt(index);
            } else {
               counter = null;
            }
            // a resetting value stops the propagation
            if(!(parent.isReset() || parent.isRoReset() && (!parent.hasCondition() || parent.matchesCondition(parentValue)))) {
               parent.applyWithParent(parentValue, counter, false);
               parentValue = parent.getValue();
               index++;
            } else {
               break;
            }
         }
         // inform registry here
         userContainer.flushPending();
      }
   }

   @Override
   public Integer computeValue(LayoutBox node) {
      int index = findValueIndex(node);
      if(index > -1) {
         final int countValues = valueRanges.size();
         // An index past the end falls back to the last entry.
         if(index >= countValues) {
            index = countValues - 1;
         }
         CounterValue range = valueRanges.getItemAt(index);
         // take the last of several values on the same node
         while(index + 1 < countValues) {
            index++;
            final CounterValue nextRange = valueRanges.getItemAt(index);
            if(!nextRange.getNode().equals(range.getNode())) {
               break;
            } else {
               range = nextRange;
            }
         }
         return range.getValue();
      }
      // If no entry is found for node, the last value in the scope applies.
      return valueRanges.getItemAt(valueRanges.size() - 1).getValue();
   }

}
