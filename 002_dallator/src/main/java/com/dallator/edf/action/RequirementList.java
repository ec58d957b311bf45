/*
 * Keeps an ordered list of BooleanCondition objects and reports whether any of them currently
 * evaluates to true. Null items are ignored by the add, insert, remove and contains calls. A
 * positional insert does nothing when its anchor item is not in the list.
 */
package com.dallator.edf.action;

import com.dallator.util.GeneralUtils;

import java.util.ArrayList;

public class RequirementList {

  private ArrayList items = new ArrayList();
  
  /**
   * The loop runs over a snapshot array, so a condition that changes the list inside evaluate
   * cannot upset the iteration. The first true result ends the search. A condition that throws is
   * printed and counted as unsatisfied, and an empty list gives false.
   */
  public boolean anySatisfied() {
    int count = items.size();
    if(count>0) {
      Object[] requirements = items.toArray();
      for(int i = 0; i<count; i++) {
        try {
          BooleanCondition requirement = (BooleanCondition)requirements[i];
          if(requirement.evaluate()) {
            return true;
          }
        } catch(Throwable throwable) {
          throwable.printStackTrace();
        }
      }
    }
    return false;
  }

  public void addFirst(BooleanCondition item) {
    if(item!=null) {
      items.add(0, item);
    }
  }

  public void add(BooleanCondition item) {
    if(item!=null) {
      items.add(item);
    }
  }

  /**
   * When the list holds duplicates, indexOf finds the first occurrence, so the new item goes in
   * just before that one.
   */
  public void insertBefore(BooleanCondition existingItem, BooleanCondition newItem) {
    if(newItem!=null) {
      int index = items.indexOf(existingItem);
      if(index!=-1) {
        items.add(index, newItem);
      }
    }
  }

  public void insertAfter(BooleanCondition existingItem, BooleanCondition newItem) {
    if(newItem!=null) {
      int index = items.indexOf(existingItem);
      if(index!=-1) {
        items.add(index+1, newItem);
      }
    }
  }

  /**
   * Only the first occurrence of a duplicated item is removed.
   */
  public boolean remove(BooleanCondition item) {
    if(item!=null) {
      return items.remove(item);
    } else {
      return false;
    }
  }

  public int size() {
    return items.size();
  }

  /**
   * An index outside the list returns null instead of throwing.
   */
  public BooleanCondition get(int index) {
    if(index>=0 && index<items.size()) {
      return (BooleanCondition)items.get(index);
    } else {
      return null;
    }
  }

  public boolean contains(BooleanCondition item) {
    if(item!=null) {
      return items.contains(item);
    } else {
      return false;
    }
  }

  public void clear() {
    items.clear();
  }
  
  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(GeneralUtils.getClassSimpleName(getClass()));
    buffer.append("[");
    int count = items.size();
    for(int i = 0; i<count; i++) {
      buffer.append(items.get(i));
      if(i<count-1) buffer.append(",");
    }
    buffer.append("]");
    return buffer.toString();
  }

}
