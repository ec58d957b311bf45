/*
 * Records one box's effect on a named counter inside a CounterRange: reset, increment, read-only
 * reset with an optional condition, set, and a reversed flag. setValue derives the box's value
 * from an incoming value in a fixed order. CounterRange calls applyWithParent while propagating
 * down its list and checks isReset, isRoReset and matchesCondition to decide where propagation
 * stops.
 */
package com.dallator.xml.core.view.counter;

import com.dallator.util.ClassNames;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.scope.ValueRange;

/**
 * Represents a value for a named counter within a {@link CounterRange}.
 */
public class CounterValue extends ValueRange<Integer> {

   public static final int MODE_NONE = 0;

   public static final int FLAG_NONE = 0;
   public static final int STATE_NONE = 0;
   public static final int STATE_SET = 1;

   public static final int KIND_NONE = 0;
   public static final int FLAG_OFF = 0;

   public static final int CONDITION_LESS = 1;
   public static final int CONDITION_EQUAL = 2;
   public static final int CONDITION_GREATER = 3;


   // default behaviour
   public static final int DEFAULT_VALUE = 0;

   private int resetValue = DEFAULT_VALUE;
   private int incrementValue = 1;
   private boolean hasReset = false;
   private boolean hasIncrement = false;
   // a reset by reversed(name) without a value: its scope counts the start
   private boolean reversed = false;

   private int roResetValue = DEFAULT_VALUE;
   private int setValue = DEFAULT_VALUE;
   private boolean hasRoReset = false;
   private boolean hasSet = false;
   /**
    * Condition parts of a read-only reset; they only count together with hasRoReset, see
    * hasCondition.
    */
   private boolean hasCondition = false;
   private int conditionType = KIND_NONE;
   private int conditionValue = 0;

   CounterValue(LayoutBox node) {
      super(node, DEFAULT_VALUE);
   }

   /**
    * Always a reset; CounterRange's constructor uses it with 0 for the scope's first entry.
    */
   CounterValue(LayoutBox node, int value) {
      this(node);
      setReset(value);
   }


   @Override
   public void update() {
      if(isReset()) {
         // For a reset entry the argument is ignored, since setValue then starts from resetValue.
         setValue(0);
      } else {
         setValue(computeParentValue());
      }
   }


   /**
    *    <p/>
    *    1. eigenen Wert ermitteln
    *    - bei reset den Reset-Wert nehmen
    *    - sonst den übergebenen Wert nehmen
    * <p/>
    *    2. readonly Reset prüfen, ob der Wert überschrieben wird
    * <p/>
    *    3. increment anwenden
    * <p/>
    *    4. set prüfen, ob der Wert überschrieben wird
    * <p/>
    */
   public void setValue(int value) {
      int newValue;
      if(isReset()) {
         newValue = resetValue;
      } else {
         newValue = value;
      }

      // Wird der Wert durch readonly Reset überschrieben?
      if(hasRoReset && (!hasCondition || matchesCondition(newValue))) {
         newValue = roResetValue;
      }

      // Wird der Wert durch increment erhöht
      if(isIncrement()) {
         newValue = ClassNames.applyIncrement(newValue, incrementValue);
      }

      // Wird der Wert durch set überschrieben?
      if(hasSet) {
         // A set overrides every earlier step including the increment, so set 7 always yields 7.
         newValue = setValue;
      }
      // The former result moves to currentValue, and the new one is stored in initialValue.
      super.currentValue = super.initialValue;
      super.initialValue = newValue;
   }

   @Override
   public boolean isInOwnDefinition() {
      return true;
   }

   @Override
   protected void onAdd(LayoutBox node) {

   }

   @Override
   public final boolean isRangeStart() {
      return true;
   }

   /**
    * Uses the preceding entry in the same container, then the container's previous range, and 0
    * when neither exists.
    */
   private int computeParentValue() {
      if(container != null) {
         // zuvor nach Node im Container suchen
         int index = container.indexOfItem(this);
         if(index > 0) return ((CounterValue) container.getItemAt(index - 1)).getValue();
         final ValueRange<Integer> aPrevious = container.getPrevious();
         if(aPrevious != null) return ((CounterValue) aPrevious).getValue();
      }
      return 0;
   }


   /**
    * returns true if this CounterValue resets the counter or the preceding
    * value matches the conditional ro-reset
    *
    * @return a boolean
    */
   @Override
   public boolean matches() {
      return isReset() || hasCondition() && matchesCondition(computeParentValue());
   }


   public int getResetValue() {
      return resetValue;
   }

   public int getIncrementValue() {
      return incrementValue;
   }

   public int getSetValue() {
      return setValue;
   }

   public int getRoResetValue() {
      return roResetValue;
   }

   public int getConditionType() {
      return conditionType;
   }

   public int getConditionValue() {
      return conditionValue;
   }

   public boolean isReset() {
      return hasReset;
   }

   public boolean isReversed() {
      return reversed;
   }

   public boolean isIncrement() {
      return hasIncrement;
   }

   public boolean isSet() {
      return hasSet;
   }

   public boolean isRoReset() {
      return hasRoReset;
   }

   public boolean isConditional() {
      return hasCondition;
   }


   void setIncrement(int value) {
      incrementValue = value;
      hasIncrement = true;
   }

   void setReset(int value) {
      resetValue = value;
      hasReset = true;
   }

   void setReversed() {
      reversed = true;
   }

   void setRoReset(int value) {
      roResetValue = value;
      hasRoReset = true;
   }

   void setSet(int value) {
      setValue = value;
      hasSet = true;
   }


   void setCondition(int type, int value) {
      conditionType = type;
      conditionValue = value;
      // KIND_NONE switches the condition off while still storing the value.
      hasCondition = type != KIND_NONE;
   }


   /**
    * Recomputes from the incoming value, then passes the following entry and the absolute flag on
    * to the base notification.
    */
   void applyWithParent(int parentValue, ValueRange parent, boolean absolute) {
      setValue(parentValue);
      super.notifyChange(parent, absolute);

   }

   boolean hasCondition() {
      // A condition counts only on an entry that also has a read-only reset.
      return isRoReset() && isConditional() && conditionType != KIND_NONE;
   }

   boolean matchesCondition(int parentValue) {
      if(hasCondition()) {
         switch(getConditionType()) {
            case CONDITION_LESS:
               return parentValue < getConditionValue();
            case CONDITION_EQUAL:
               return parentValue == getConditionValue();
            case CONDITION_GREATER:
               return parentValue > getConditionValue();
         }
      }
      // With no condition or an unknown type the test passes, so an unconditional read-only reset
      // always applies.
      return true;
   }


   @Override
   public String toString() {
      // Short tags: cr reset, ci increment, cs set, ro read-only reset, rf condition type/value.
      StringBuilder sb = new StringBuilder(super.toString());
      sb.append("v: ").append(getValue()).append(" (");
      if(hasReset) {
         sb.append("cr:").append(getResetValue()).append("|");
      }
      if(hasIncrement) {
         sb.append("ci:").append(getIncrementValue()).append("|");
      }
      if(hasSet) {
         sb.append("cs:").append(getSetValue()).append("|");
      }
      if(hasRoReset) {
         sb.append("ro:").append(getRoResetValue()).append("|");
      }
      if(hasCondition) {
         sb.append("rf:").append(getConditionType()).append("/").append(getConditionValue());
      }
      sb.append(")");
      return sb.toString();
   }
}
