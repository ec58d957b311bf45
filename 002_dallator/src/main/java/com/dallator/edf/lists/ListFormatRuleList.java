package com.dallator.edf.lists;

import com.dallator.util.GeneralUtils;

import java.util.ArrayList;

/**
* A collection class that contains list formatting
* rules.
*/
public class ListFormatRuleList {
  private ArrayList rules;

  /**
  * Adds a rule to the end of this list.
  *
  * @param rule the rule to be appended
  */
  public void addRule(ListFormatRule rule) {
    // Null rules are ignored; the backing list is created only on the first add.
    if(rule != null) {
      if(rules == null) rules = new ArrayList();
      rules.add(rule);
    }
  }

  /**
  * Removes a rule from the list.
  *
  * @param rule the rule to be removed
  */
  public void removeRule(ListFormatRule rule) {
    if(rule != null && rules != null) {
      rules.remove(rule);
      // Dropping the list once it is empty makes getRuleCount return 0 via the null path.
      if(rules.isEmpty()) rules = null;
    }
  }

  /**
  * Returns the number of rules in the list.
  *
  * @return the number of rules in this list
  */
  public int getRuleCount() {
    if(rules != null) return rules.size();
    return 0;
  }

  /**
  * Returns the rule at the given index position.
  *
  * @param index the list index
  * @return the rule at the given list index
  */
  public ListFormatRule getRule(int index) {
    // With no rules every index gives null; otherwise an index outside the range throws from
    // ArrayList.
    if(rules != null) return (ListFormatRule)rules.get(index);
    return null;
  }


  /**
  * Returns a String representation of this instance.
  *
  * @return a String representation of this instance
  */
  @Override
  public String toString() {
    StringBuffer buffy = new StringBuffer();

    buffy.append(GeneralUtils.getClassSimpleName(getClass()));
    buffy.append("[");

    if(rules != null) {
      int size = rules.size();
      for(int i = 0; i < size; i++) {
        buffy.append(rules.get(i));
        if(i < size-1)  buffy.append(",");
      }
    }

    buffy.append("]");

    return buffy.toString();
  }
}
