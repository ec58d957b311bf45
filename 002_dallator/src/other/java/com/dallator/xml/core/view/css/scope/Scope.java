package com.dallator.xml.core.view.css.scope;

import com.dallator.util.GeneralUtils;
import com.dallator.xml.core.view.css.Box;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A named scope holding value ranges sorted by start box, plus the boxes and sub-scopes that
 * depend on it.
 */
public abstract class Scope<V extends ValueRange<O>, O> {

  protected ScopeManager scopeManager = null;
  
  /** Name of this scope */
  protected String name;

  /** this range indicates where the updating elements can be located in the document */
  protected Box range = null;

  /** list that contains all value ranges in scope */
  protected SortedScopeList<V, O> valueRanges = null;

  /** list that contains all nodes that use this scope */
  protected ScopeUserContainer userContainer = null;

  protected Scope<V, O> parentScope = null;

  
  /**
   * create a new scope with a container for the value ranges and the elements
   * that use this scope
   * 
   * @param name
   * @param range
   */
  public Scope(String name, Box range) {
    this.range = range;
    this.name = name;
    this.userContainer = new ScopeUserContainer(this);
    this.valueRanges = new SortedScopeList<V, O>(this);
  }

  
  /**
   * releases users, value ranges and the link to the parent scope
   */
  public void dispose() {
    // Users and sub-scopes are released before the value ranges. The link to the parent goes last,
    // so the parent drops this scope from its sub-scope list.
    userContainer.clear();
    valueRanges.clearItems();
    scopeManager = null;
    if (parentScope != null) {
      parentScope.removeSubScope(this);
      parentScope = null;
    }
  }
  

  ScopeUserContainer getUserContainer() {
    return userContainer;
  }


  SortedScopeList<V, O> getValueRanges() {
    return valueRanges;
  }
  
  
  /**
   * applies the value to the user boxes
   * 
   * @param value
   */
  public abstract void applyValue(O value);
  
  
  public abstract O getDefaultValue();
  
  
  public abstract O getValueAt(Box box);


  /**
   * @param valueRange
   */
  public void addValueRange(V valueRange) {
    valueRanges.add(valueRange);
  }


  /**
   * remove the value range that starts on the same box
   * 
   * @param node
   * @return the removed value range or <code>null</code>
   */
  @SuppressWarnings("unchecked")
  protected ValueRange<O> findValueRange(Box node) {
    // The search gives the range at or before the node. It is removed only when it starts exactly
    // on that node.
    int index = findValueRangeIndex(node);
    if (index >= 0) {
      V range = (V) valueRanges.get(index);
      if (range.getBox().equals(node)) {
        return (V) valueRanges.removeAt(index);
      }
    }
    return null;
  }


  /**
   * add a new scope that depends on this scope
   * 
   * @param scope
   */
  void registerSubScope(Scope<?, ?> scope) {
    userContainer.addSubScope(this, scope);
  }


  /**
   * remove a scope from this list
   * 
   * @param index
   */
  Scope removeSubScopeAt(int index) {
    return userContainer.removeSubScopeAt(index);
  }


  /**
   * @param scope
   */
  void removeSubScope(Scope scope) {
    userContainer.removeSubScope(scope);
  }
  
  
  /**
   * @param parentScope
   */
  void setParentScope(Scope<V, O> parentScope) {
    this.parentScope = parentScope;
  }
  
  
  public Scope<V, O> getParentScope() {
    return parentScope;
  }


  /**
   * add another user of this scope
   * 
   * @param node
   */
  public void addUser(Box node) {
    userContainer.addUser(node);
  }


  /**
   * remove a user of this scope
   * 
   * @param node
   */
  public void removeUser(Box node) {
    userContainer.removeUser(node);
  }

  
  /**
   * @param range
   */
  public void setRange(Box range) {
    this.range = range;
  }


  /**
   * return the name of this scope
   * 
   * @return the name
   */
  public String getName() {
    return name;
  }


  /**
   * @param scopeManager
   */
  <S extends Scope<V, O>> void setScopeManager(ScopeManager<S> scopeManager) {
    this.scopeManager = scopeManager;
  }
  
  
  /**
   * return the box-node whose previous node defines the start of the range
   * 
   * @return the box that defines the start of the range
   */
  public Box getRange() {
    return range;
  }
  

  public ScopeManager getScopeManager() {
    return scopeManager;
  }
  
  
  /**
   * calls the compareTo method of theRange list
   * 
   * @param node
   */
  public int compareToBox(Box node) {
    return valueRanges.indexOfNode(node);
  }


  /**
   * @param node
   */
  public boolean isBeforeAnyUser(Box node) {
    // True when there are no users or the node sorts before the first user.
    return (userContainer.users == null || userContainer.users.isEmpty() || userContainer.compareToFirstUser(node) == -1);
  }

  
  @SuppressWarnings("unchecked")
  public O getValue() {
    ValueRange<O> range = valueRanges.get(valueRanges.size());
    if (range == null) {
      return getDefaultValue();
    } else {
      return range.getValue();
    }
  }
  
  
  /**
   * test whether this scope was created before the user
   * 
   * @param box
   * @return <code>true</code> when this scope occurs before the user and <code>false</code>
   * otherwise
   */
  public boolean isBefore(Box box) {
    return valueRanges.indexOfNode(box) == -1;
  }
  
  
  /**
   * @return <code>true</code> when this scope holds no value ranges
   */
  public boolean hasValueRanges() {
      return valueRanges.isEmpty();
  }
  
  
  /**
   * Idle means no users, no sub-scopes and no target users.
   */
  public boolean isUnused() {
      return userContainer.isIdle();
  }
  
  
  /**
   * @return the index of the placeholder that occurs before or if equal the provided entry
   */
  protected int findValueRangeIndex(Box entry) {
    return valueRanges.binarySearch(entry);
  }


  @Override
  public String toString() {
    StringBuffer b = new StringBuffer();
    b.append(GeneralUtils.getClassSimpleName(getClass()));
    b.append(" [");
    b.append(this.hashCode());
    b.append("]\n");
    b.append("\tName: ");
    b.append(name);
    b.append("\n");
    b.append("\tRange: ");
    b.append(range);
    b.append("\n\n");
    b.append("Value Ranges: ");
    b.append("\n");
    b.append("\tStart Value: ");
    if(valueRanges.getCurrent() != null) {
      b.append(valueRanges.getCurrent().getValue());
      b.append("\n\n");
    }
    int count = valueRanges.size();
    for (int i = 0; i < count; i++) {
      ValueRange<?> valueRange = valueRanges.get(i);
      b.append("\t");
      b.append(valueRange);
      b.append("\n");
    }
    b.append("\n");
    List<Box> users = userContainer.users;
    if (users != null && !users.isEmpty()) {
      b.append("User: ");
      b.append("\n");
      for (int i = 0; i < users.size(); i++) {
        Box entry = users.get(i);
        b.append("\t");
        b.append(entry);
        b.append("\n");
      }
      b.append("\n");
    }
    if (userContainer.targetUsers != null) {
      Map<?, ?> map = userContainer.targetUsers.getMap();
      if (map != null && !map.isEmpty()) {
        b.append("Target-User: ");
        b.append("\n");
        Iterator<?> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
          b.append("\t");
          b.append(entry.getKey());
          b.append("\t");
          b.append(entry.getValue());
          b.append("\n");
        }
      }
    }
    List<Scope> subScopes = userContainer.subScopes;
    if (subScopes != null && !subScopes.isEmpty()) {
      b.append("SubScopes: ");
      b.append("\n");
      for (int i = 0; i < subScopes.size(); i++) {
        b.append("\t");
        Scope subScope = subScopes.get(i);
        b.append("Scope [");
        b.append(subScope.getClass().getName());
        b.append(" - ");
        b.append(subScope.hashCode());
        b.append("]");
        b.append("\n");
        b.append("\t");
        b.append("\t");
        b.append("scope name:");
        b.append("\t");
        b.append(subScope.getName());
        b.append("\n");
        b.append("\t");
        b.append("\t");
        b.append("scope range:");
        b.append("\t");
        b.append(subScope.getRange());
        b.append("\n");
      }
    }
    return b.toString();
  }
}
