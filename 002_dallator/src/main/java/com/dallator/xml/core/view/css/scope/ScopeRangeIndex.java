/*
 * Keeps, per box, lists of value-range change handlers and forwards box insert, change and remove
 * notifications from the view root to them. The ScopeManager supplies the view root. register()
 * attaches a listener to it, and unregister() detaches it and empties all three maps. addRange,
 * removeRange and moveRange file a range's handler under its box, chosen by whether the range
 * reports itself static or dynamic. On each notification the listener wraps the box in a
 * RangeChange of type ADD, REMOVE or CHANGE and hands it to the handlers filed for that box.
 */
package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.dispatch.CssNodeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ScopeRangeIndex<S extends Scope> {

  private ScopeManager<S> scopeManager;

  private BoxListener listener;
  
  /**
   * Handler lists keyed by box. removeFromMap drops a key once its list empties, and addToMap
   * always adds after creating a list, so a key present in any of the three maps has at least one
   * handler.
   */
  private Map<Box, List<ValueRange.ChangeDispatcher>> addedRanges;
  
  private Map<Box, List<ValueRange.ChangeDispatcher>> removedRanges;
  
  private Map<Box, List<ValueRange.ChangeDispatcher>> changedRanges;

  
  public ScopeRangeIndex(ScopeManager<S> scopeManager) {
    this.scopeManager = scopeManager;
    listener = new BoxListener();
    addedRanges = new HashMap<>();
    removedRanges = new HashMap<>();
    changedRanges = new HashMap<>();
  }

  
  /**
   * Does nothing when the manager has no view root yet, so calling it before the view root exists
   * leaves the index without notifications.
   */
  void register() {
    ViewRoot viewRoot = scopeManager.getViewRoot();
    if (viewRoot != null) {
      viewRoot.addBoxModifiedListener(listener);
    }
  }
  
  /**
   * The maps are cleared even when there is no view root, so every filed handler is dropped either
   * way.
   */
  void unregister() {
    ViewRoot viewRoot = scopeManager.getViewRoot();
    if (viewRoot != null) {
      viewRoot.removeBoxModifiedListener(listener);
    }
    addedRanges.clear();
    removedRanges.clear();
    changedRanges.clear();
  }


  /**
   * A range without a box is ignored. A range that overrides neither isStatic nor isDynamic is not
   * filed at all, because both return false in ValueRange. A dynamic range is filed twice in
   * changedRanges, once under its box and once under that box's view root.
   */
  public void addRange(ValueRange<?> valueRange) {
    Box box = valueRange.getBox();
    if (box != null) {
      if (valueRange.isStatic()) {
        addToMap(valueRange, box, removedRanges);
      } else if (valueRange.isDynamic()) {
        addToMap(valueRange, box, removedRanges);
        addToMap(valueRange, box, changedRanges);
        addToMap(valueRange, box.getViewRoot(), changedRanges);
      }
    }
  }
  

  public void removeRange(ValueRange<?> valueRange) {
    Box box = valueRange.getBox();
    if (box != null) {
      if (valueRange.isStatic()) {
        removeFromMap(valueRange, box, removedRanges);
      } else if (valueRange.isDynamic()) {
        removeFromMap(valueRange, box, removedRanges);
        removeFromMap(valueRange, box, changedRanges);
        removeFromMap(valueRange, box.getViewRoot(), changedRanges);
      }
    }
  }
  
  
  public void moveRange(ValueRange<?> valueRange, Box from, Box to) {
    if (from != null && to != null) {
      if (valueRange.isStatic()) {
        moveInMap(valueRange, from, to, removedRanges);
      } else if (valueRange.isDynamic()) {
        moveInMap(valueRange, from, to, removedRanges);
      }
    }
  }
  
  
  /**
   * Each callback builds one event and dispatches it first to the handlers filed under the
   * notified box, then to those filed under a null key.
   */
  private class BoxListener implements CssNodeListener {

    @Override
    public void onInsert(Box match) {
      RangeChange ev = new RangeChange(RangeChange.ADD, match);
      dispatch(addedRanges.get(match), ev);
      dispatch(addedRanges.get(null), ev);
    }

    @Override
    public void onChange(Box match) {
      RangeChange ev = new RangeChange(RangeChange.CHANGE, match);
      dispatch(changedRanges.get(match), ev);
      dispatch(changedRanges.get(null), ev);
    }

    @Override
    public void onRemove(Box match) {
      RangeChange ev = new RangeChange(RangeChange.REMOVE, match);
      dispatch(removedRanges.get(match), ev);
      dispatch(removedRanges.get(null), ev);
    }

    @Override
    public void onEnd() {
    }

    @Override
    public void onBegin() {
    }
  }
  
  
  private void dispatch(List<ValueRange.ChangeDispatcher> handlers, RangeChange event) {
    if (handlers != null && !handlers.isEmpty()) {
      for (int i = 0; i < handlers.size(); i++) {
        RangeChangeHandler handler = handlers.get(i);
        handler.handle(event);
      }
    }
  }
  
  
  /**
   * Duplicates are not checked. Adding the same range twice files its handler twice, and each
   * removeFromMap call takes out one copy, since List.remove drops the first match only.
   */
  private boolean addToMap(ValueRange<?> valueRange, Box box, Map<Box, List<ValueRange.ChangeDispatcher>> map) {
    List<ValueRange.ChangeDispatcher> list = map.get(box);
    if (list == null) {
      list = new ArrayList<>();
      map.put(box, list);
    }
    return list.add(valueRange.getChangeHandler());
  }


  /**
   * Returns false when the box has no list or the handler is not in it.
   */
  private boolean removeFromMap(ValueRange<?> valueRange, Box box, Map<Box, List<ValueRange.ChangeDispatcher>> map) {
    List<ValueRange.ChangeDispatcher> list = map.get(box);
    if (list == null) {
      return false;
    }
    boolean result = list.remove(valueRange.getChangeHandler());
    if (list.isEmpty()) {
      map.remove(box);
    }
    return result;
  }
  
  
  /**
   * The handler is added under the new box only after it was removed from the old one. If it was
   * not filed under from, nothing is added under to.
   */
  private boolean moveInMap(ValueRange<?> valueRange, Box from, Box to, Map<Box, List<ValueRange.ChangeDispatcher>> map) {
    if (removeFromMap(valueRange, from, map)) {
      return addToMap(valueRange, to, map);
    }
    return false;
  }

  
  interface RangeChangeHandler {
    public void handle(RangeChange event);
  }
  

  /**
   * Immutable pairing of a type constant with the box the event concerns.
   */
  static class RangeChange {
    
    public final static short NONE = 0;
    public final static short ADD = 1;
    public final static short REMOVE = 2;
    public final static short CHANGE = 3;
    
    private Box box;

    private short type;
    
    
    public RangeChange(short type, Box box) {
      this.type = type;
      this.box = box;
    }


    public short getType() {
      return type;
    }

    
    public Box getBox() {
      return box;
    }
    

    /**
     * Any type other than ADD, REMOVE or CHANGE, including NONE, prints with a question-mark
     * prefix.
     */
    @Override
    public String toString() {
      StringBuffer b = new StringBuffer();
      switch(type) {
        case ADD :  
          b.append("add: ");
          break;
        case REMOVE :
          b.append("rem: ");
          break;
        case CHANGE :
          b.append("cha: ");
          break;
        default : 
          b.append("???: ");
        }
        b.append(box);
        return b.toString();
    }
  }
}
