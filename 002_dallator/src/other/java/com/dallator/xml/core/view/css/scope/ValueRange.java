/*
 * A value of type O that starts at a box and is kept in a SortedScopeList, whose owner is the
 * range's scope. Subclasses set initialValue and currentValue and implement refresh, isInRange and
 * onRemove. notifyIfChanged and setPageBox report back to the container through fireAdded.
 * register and unregister reach the owner scope's manager and its ScopeRangeIndex to file or drop
 * this range's ChangeDispatcher, which turns index events back into this range's CssNodeListener
 * callbacks. Both go through getOwnerScope, so setContainer must have been called before either.
 */
package com.dallator.xml.core.view.css.scope;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.dispatch.CssNodeListener;

/**
 * A value of type O that starts at a box and is kept in a sorted list of its owner scope.
 */
public abstract class ValueRange<O> implements Comparable<ValueRange<O>>, CssNodeListener {
  
  /** value at the starting location */
  protected O initialValue;

  /** current value */
  protected O currentValue;

  /** container class containing this value range */
  protected SortedScopeList container = null;
  
  /**
   * Start box of the range; compareTo and equals use it.
   */
  private Box box = null;

  /**
   * Page box captured at construction or by setPageBox. isInCurrentPageBox compares it with the
   * box's page box at call time, so the result turns false once the box belongs to a different
   * page.
   */
  private PageBox pageBox = null;
  
  private Scope<ValueRange<O>, O> scope = null;
  
  /**
   * Read by ScopeUserContainer.handleChange, together with hasChanged, to decide whether dependent
   * boxes get invalidated.
   */
  private boolean registered = false;
  
  /**
   * One dispatcher per range, so the same object can be found and removed again in ScopeRangeIndex
   * lists.
   */
  private ChangeDispatcher changeHandler;
  
  
  /**
   * currentValue starts equal to initialValue, so hasChanged is false until a subclass changes it.
   * box must not be null, since its page box is read here.
   */
  protected ValueRange(Box box, O initialValue) {
    this.box = box;
    this.initialValue = initialValue;
    this.currentValue = initialValue;
    this.pageBox = box.getPageBox();
    this.changeHandler = new ChangeDispatcher();
  }

  
  protected ValueRange(Box box) {
    this(box, null);
  }


  /**
   * The assert only fires with assertions enabled; otherwise a missing index makes registration a
   * no-op.
   */
  void register() {
    ScopeManager<?> scopeManager = getOwnerScope().getScopeManager();
    ScopeRangeIndex<?> lifeCycle = scopeManager.getLifecycle();
    assert (lifeCycle != null);
    if (lifeCycle != null) {
      lifeCycle.addRange(this);
    }
  }

  
  void unregister() {
    ScopeManager<?> scopeManager = getOwnerScope().getScopeManager();
    ScopeRangeIndex<?> lifeCycle = scopeManager.getLifecycle();
    if (lifeCycle != null) {
      lifeCycle.removeRange(this);
    }
  }

  
  /**
   * checks whether or not the range is in scope for the currently queried node
   * 
   * @return <code>true</code> when this range is in scope and <code>false</code>
   * otherwise
   */
  public abstract boolean isInRange();
  
  
  /**
   * Both flags default to false, so ScopeRangeIndex files a range only when a subclass overrides
   * one of them.
   */
  public boolean isStatic() {
    return false;
  }
  
  
  public boolean isDynamic() {
    return false;
  }
  
  
  public boolean isInCurrentPageBox() {
    return isInPageBox(box.getPageBox());
  }
  
  
  protected boolean isInPageBox(PageBox page) {
    return pageBox == page;
  }
  
  
  /**
   * With notify set and a container present, the container hears about it through fireAdded, the
   * same path a changed value takes.
   */
  protected void setPageBox(PageBox pageBox, boolean notify) {
    this.pageBox = pageBox;
    if (notify && container != null) {
      container.fireAdded(this);
    }
  }
  
  
  @Override
  public void onInsert(Box match) {
  }
  

  @Override
  public abstract void onRemove(Box match);

  /**
   * Only a change on the range's own start box, compared by identity, takes the range out of its
   * container.
   */
  @Override
  public void onChange(Box match) {
    if (match == box && container != null) {
      container.remove(this);
    }
  }

  @Override
  public void onEnd() {
  }

  @Override
  public void onBegin() {
  }

  
  <V extends ValueRange<O>> void setContainer(SortedScopeList<V, O> container) {
    this.container = container;
  }
  
  
  /**
   * Fires only while currentValue no longer equals initialValue.
   */
  protected void notifyIfChanged() {
    if (container != null && hasChanged()) {
      container.fireAdded(this);
    }
  }
  

  /**
   * prepares the currentValue for evaluation by resolving te variables
   */
  public abstract void refresh();
  
  
  /**
   * @return <code>true</code> if the currentValue differs from the initial value
   */
  public final boolean hasChanged() {
    return !currentValue.equals(initialValue);
  }
  
  
  public Box getBox() {
    return box;
  }
  
  
  /**
   * @return the value of the assigned scope, or the initial value when no scope is assigned
   */
  public O getValue() {
    Scope<ValueRange<O>, O> scope = getScope();
    if (scope != null) {
      return scope.getValue();
    }
    return initialValue;
  }
  
  
  public Scope<ValueRange<O>, O> getScope() {
    return scope;
  }

  
  /**
   * Null until setContainer has been called.
   */
  public Scope<ValueRange<O>, O> getOwnerScope() {
    return container == null ? null : container.getOwner();
  }

  
  public ChangeDispatcher getChangeHandler() {
    return changeHandler;
  }
  
  
  boolean isRegistered() {
    return registered;
  }


  void setRegistered(boolean registered) {
    this.registered = registered;
  }


  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(Object obj) {
    // Two ranges match only when they have the same class, equal start boxes and equal getValue
    // results.
    if (obj.getClass() == getClass()) {
      ValueRange<O> valueRange = (ValueRange<O>) obj;
      if (box.equals(valueRange.getBox())) {
        return getValue().equals(valueRange.getValue());
      }
    }
    return false;
  }

  
  /**
   * Orders by start box alone, so two ranges on one box compare as 0 even when equals tells them
   * apart.
   */
  @Override
  @SuppressWarnings("unchecked")
  public int compareTo(ValueRange<O> target) {
    Box targetStart = ((ValueRange<O>) target).box; 
    return box.compareTo(targetStart); 
  }


  @Override
  public String toString() {
    StringBuffer b = new StringBuffer();
    b.append("ValueRange [");
    b.append(this.getClass().getName().replaceFirst(this.getClass().getPackage().getName() + ".", ""));
    b.append(" - ");
    b.append(this.hashCode());
    b.append("]: ");
    b.append("range start[");
    b.append(isInViewRoot());
    b.append("]: ");
    b.append(box);
    return b.toString();
  }


  /**
   * Follows parent links to the topmost ancestor and reports whether that box is the view root. A
   * box in a subtree not attached to the view root yields false.
   */
  boolean isInViewRoot() {
    assert (box != null);
    if (box == null) {
      return false;
    } else {
      Box current = box;
      Box temp = null;
      do {
        temp = current;
        current = current.getParent();
      } while(current != null);
      return temp.isViewRoot();
    }
  }


  /**
   * Adapter filed in ScopeRangeIndex. It passes each event's box to one of this range's listener
   * callbacks, chosen by the event type. Events of any other type are ignored.
   */
  class ChangeDispatcher implements ScopeRangeIndex.RangeChangeHandler {

    @Override
    public void handle(ScopeRangeIndex.RangeChange event) {
      Box eventBox = event.getBox();
      switch(event.getType()) {
        case ScopeRangeIndex.RangeChange.ADD : 
          onInsert(eventBox);
          break;
        case ScopeRangeIndex.RangeChange.REMOVE : 
          onChange(eventBox);
          break;
        case ScopeRangeIndex.RangeChange.CHANGE : 
          onRemove(eventBox);
          break;
      }
    }
  }
}
