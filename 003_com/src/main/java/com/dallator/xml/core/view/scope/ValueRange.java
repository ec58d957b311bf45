package com.dallator.xml.core.view.scope;

import com.dallator.xml.core.view.layout.NodeVisitor;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.page.PageBox;

/**
 * Base class for value ranges that start at a node. Subclasses
 * must implement the matches( ) method.
 */
public abstract class ValueRange<O> implements Comparable<ValueRange<O>> {
  
  /**
   * isChanged compares currentValue against this value.
   */
  protected O initialValue;
  
  protected O  currentValue;
  
  protected OrderedItemList container = null;
  
  private LayoutBox node = null;

  /**
   * The page area the range was defined in.
   */
  private PageBox definition = null;

  private Scope<ValueRange<O>, O> scope = null;
  
  private boolean marked = false;
  
  private EventDispatcher listener;

  
  /**
   * The node must not be null. Its page area at construction is taken as the definition until
   * setDefinition changes it.
   */
  protected ValueRange( LayoutBox node, O v) {
    this.node = node;
    initialValue = v;
    currentValue = v;
    definition = node.getPageArea();
    listener = new EventDispatcher();
  }
  
  protected ValueRange( LayoutBox node) {
    this( node, null);
  }
  
  /**
   * Needs a container, because the root scope is reached through it. A scope that no manager
   * holds yet (its first range is added in its constructor) is indexed once a manager takes it
   * (Scope.setRanges).
   */
  void register() {
    ListenerIndex idx = getListenerIndex();
    if (idx != null) {
      idx.addRange( this);
    }
  }

  private ListenerIndex getListenerIndex() {
    ScopeManager manager = getRootScope().getRanges();
    return manager == null ? null : manager.getListenerIndex();
  }

  void unregister() {
    ListenerIndex idx = getListenerIndex();
    if (idx != null) {
      idx.removeRange( this);
    }
  }
  
  /**
   * True while the node is still in the page area the range was defined in.
   */
  public boolean isInOwnDefinition() {
    return isDefinedBy( node.getPageArea());
  }

  /**
   * Returns true when the range was defined in the page area <i>pageBox</i>.
   * @param pageBox
   * @return
   */
  protected boolean isDefinedBy( PageBox pageBox) {
    return this.definition == pageBox;
  }
  
  /**
   * Sets the page area of the range and, if requested, notifies the container.
   * @param p
   */
  protected void setDefinition( PageBox p, boolean notify) {
    definition = p;
    if (notify && container != null)
      container.notifyChange( this, true);
  }
  
  protected void onNodeChanged( LayoutBox node) {
    // intentially empty
  }

  /**
   * Called when a node is added.
   * 
   * @param node LayoutBox that has been added.
   * 
   */
  protected abstract void onAdd( LayoutBox node);

  /**
   * Called when a node is removed. Removes the range from its container
   * when its own node is removed.
   * @param node LayoutBox that has been removed.
   */
  protected void onRemove( LayoutBox node) {
    // Only the removal of the range's own node takes it out of its container.
    if ( node == this.node) {
      if ( container != null) {
        container.removeItem( this);
      }
    }
  }

  protected void onStart() {
    // intentionally do nothing
  }
  
  protected void onEnd() {
    // intentionally do nothing
  }
  
  <V extends ValueRange<O>> void setContainer( OrderedItemList<V,O> view) {
    container = view;
  }
  
  protected void notifyChange( ValueRange reference, boolean relocated) {
    // The container hears only about ranges whose value differs from the initial one.
    if ( container != null && isChanged()) {
      container.notifyChange( this, reference, relocated);
    }
  }
  
  public abstract void update();
 
  public final boolean isChanged() {
    return currentValue == null ? initialValue != null : !currentValue.equals( initialValue);
  }
  
  public LayoutBox getNode() {
    return node;
  }

  public O getValue() {
    // The scope's current value takes precedence; the initial value is used only without a scope.
    Scope s = getScope();
    if (s != null)
      return (O)s.getCurrentValue();
    return initialValue;
  }
  
  public Scope<ValueRange<O>, O> getScope() {
    return scope;
  }

  public Scope<ValueRange<O>, O> getRootScope() {
    return container == null? null : container.getSource();
  }
  
  public NodeVisitor getListener() {
    return listener;
  }

  boolean isMarked() {
    return marked;
  }

  void setMarked( boolean b) {
    marked = b;
  }

  public boolean isRangeStart() {
    return false;
  }
  
  public boolean isRangeEnd() {
    return false;
  }
  
  /**
   * Returns true when the topmost ancestor of the node is the view root.
   */
  boolean isEndOfChain() {
    // False for a null node. Otherwise it checks the topmost ancestor reached through getParent.
    if ( node == null)
      return false;
    LayoutBox x = null;
    LayoutBox n = node;
    do {
      x = n;
      n = n.getParent();
    } while ( n != null);
    return x.isViewRoot();
  }

  public abstract boolean matches();

  @Override
  public boolean equals( Object obj) {
    // Equal means same class, equal node and equal value. compareTo orders by node position only,
    // so a result of 0 does not imply equals.
    if ( obj != null && obj.getClass() == getClass()) {
      ValueRange r = ( ValueRange) obj;
      if ( node.equals( r.getNode())) {
        return getValue().equals( r.getValue());
      }
    }
    return false;
  }

  @Override
  public int compareTo( ValueRange<O> r) {
    return OrderedItemList.compareByOrder( node, r.node); 
  }
  
  @Override
  public String toString() {
    StringBuilder xb = new StringBuilder();
    xb.append( "ValueRange [");
    xb.append( getClass().getName().replaceFirst( getClass().getPackage().getName()+ ".", ""));
    xb.append( " - ");
    xb.append( this.hashCode());
    xb.append( "]: ");
    xb.append( "range start[");
    xb.append( isEndOfChain());
    xb.append( "]: ");
    xb.append( node);
    return xb.toString();
  }

  /**
   * Maps event 0 to onAdd and event 1 to onRemove. ListenerIndex stores this instance, and removal
   * finds it by this identity.
   */
  class EventDispatcher implements NodeVisitor {
    
    // 0: node added, 1: node removed
    @Override
    public void visit(int handler, LayoutBox node) {
      switch( handler) {
        case 0: {
          onAdd( node);
          break;
        }
        case 1: {
          onRemove( node);
          break;
        }
      }
    }
  }
  
}
