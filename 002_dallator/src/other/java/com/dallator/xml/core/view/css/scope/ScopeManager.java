/*
 * Keeps, per range box, a table of named scopes in step with the view tree. init hooks a
 * ScopeBoxListener and a UserToolkitListener into the view's group manager, registers the range
 * index and builds the scope tree; release undoes this in reverse after disposing all scopes.
 * Subclasses supply lookup, creation, the name key and outer-scope matching. Adding and removing
 * scopes both prune stale entries, and auto-update changes are passed down to the managers of
 * inner views.
 */
package com.dallator.xml.core.view.css.scope;

import com.dallator.util.GeneralUtils;
import com.dallator.util.beans.BeanObject;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.MarginTypeBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.groups.AbstractGroup;
import com.dallator.xml.core.view.css.groups.AnchorGroup;
import com.dallator.xml.core.view.css.groups.GroupManager;
import com.dallator.xml.core.view.css.groups.InnerViewGroup;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Generic ScopeManager.
 * ScopeManager is responsible for dealing with the Scope objects. Each scope is owned by a box which is then the range of the scope.
 * Scopes that have a corresponding outer scope are registered as subscopes with that outer scope.
 */
public abstract class ScopeManager<S extends Scope> extends BeanObject {

  private final static boolean VALIDATE_SCOPES = true;

  /**
   * Range box to name to scope; null until the first addScope and set back to null by clearScopes,
   * so readers must allow for null. Each scope is filed under scope.getRange() and
   * scope.getName().
   */
  protected Map<Box, Map<String, S>> scopesByNode = null;

  protected ViewRoot viewRoot = null;

  private ScopeRangeIndex<S> lifecycle;

  protected GroupManager boxListManager = null;

  protected UserToolkitListener layoutListener = null;

  protected ScopeBoxListener boxListener = null;

  protected AnchorGroup featureLookup = null;

  protected UserToolkit<S> userToolkit = null;

  protected ScopeUpdater<S> manipulatorToolkit = null;

  /**
   * Property name for the scope auto update enabled property.
   * @see #setAutoUpdateEnabled
   */
  public static final String AUTO_UPDATE_PROPERTY = "scopeAutoUpdateEnabled";

  public static final boolean AUTO_INVALIDATE = true;

  /**
   * Should the scope manager update itself automatically?
   * @see #setAutoUpdateEnabled
   */
  private boolean autoUpdateEnabled = true;

  private boolean invalidationEnabled = true;

  /**
   * Only creates listeners and the range index; nothing is registered with the group manager until
   * init. The cast assumes the group manager holds an AnchorGroup under AnchorGroup.NAME.
   */
  public ScopeManager(ViewRoot viewRoot) {
    this.viewRoot = viewRoot;
    boxListManager = viewRoot.getBoxListManager();
    layoutListener = new UserToolkitListener(this);
    boxListener = new ScopeBoxListener(this);
    featureLookup =
      (AnchorGroup) boxListManager.getGroup(AnchorGroup.NAME);
    lifecycle = new ScopeRangeIndex<S>(this);
  }


  /**
   * Order matters: the groups and the range index are in place before the scope tree is built, and
   * initializeScopes prepares subclass data before the tree walk.
   */
  public final void init() {
    boxListManager.addGroup(boxListener);
    boxListManager.addGroup(layoutListener);
    lifecycle.register();
    initializeScopes();
  }

  public void initIndividualManagerData() {}

  /**
   * Mirrors init in reverse: scopes are cleared first, then the range index and the two groups are
   * detached.
   */
  public final void release() {
    resetScopes();
    lifecycle.unregister();
    boxListManager.removeGroup(layoutListener);
    boxListManager.removeGroup(boxListener);
  }

  public void releaseIndividualManagerData() {}

  /**
   * Disposes every scope of every box and drops the whole map; a later addScope starts with a
   * fresh HashMap.
   */
  private void clearScopes() {
    if (scopesByNode != null) {
      Iterator iter = scopesByNode.entrySet().iterator();
      Map.Entry entry;
      Map<String, S> scopes;
      while (iter.hasNext()) {
        entry = (Map.Entry) iter.next();
        scopes = (Map) entry.getValue();
        for (Map.Entry scopeEntry : scopes.entrySet()) {
          ((S) scopeEntry.getValue()).dispose();
        }
        scopes.clear();
      }
      scopesByNode.clear();
    }
    scopesByNode = null;
  }

  private final void initializeScopes() {
    initIndividualManagerData();
    buildScopeTree();
  }

  /**
   * Writes the flag fields directly, so no property change event fires, while subclass data is
   * released and all scopes are disposed; meanwhile ScopeBoxListener passes no box updates to the
   * toolkit. The previous values are restored afterwards.
   */
  private final void resetScopes() {
    boolean oldAutoMarkers = isAutoUpdateEnabled();
    boolean oldInvalidation = isInvalidationEnabled();
    autoUpdateEnabled = false;
    invalidationEnabled = false;
    releaseIndividualManagerData();
    clearScopes();
    autoUpdateEnabled = oldAutoMarkers;
    invalidationEnabled = oldInvalidation;
  }

  public abstract S getScope(Box box, String name);

  public abstract Box getScopeRange(Box box);

  public abstract S getOrCreateScope(Box box, String scopeName);

  public boolean isInvalidationEnabled() {
    return this.invalidationEnabled;
  }

  public boolean isAutoUpdateEnabled() {
    return this.autoUpdateEnabled;
  }

  public ViewRoot getViewRoot() {
    return this.viewRoot;
  }

  ScopeRangeIndex<S> getLifecycle() {
    return lifecycle;
  }

  public UserToolkit<S> getUserToolkit() {
    return this.userToolkit;
  }

  public ScopeUpdater<S> getManipulatorToolkit() {
    return this.manipulatorToolkit;
  }

  public abstract String getNameValue();

  /**
   * Files the scope under its range box, creating the inner name map on first use. Example: scopes
   * a and b on box X give {X: {a, b}}; a scope on box Y adds a second entry.
   */
  public void addScope(S scope) {
    pruneScopes();

    if (scopesByNode == null) {
      scopesByNode = new HashMap<Box, Map<String,S>>();
    }
    Map<String, S> scopes = scopesByNode.get(scope.getRange());
    if (scopes == null) {
      scopes = new HashMap<String, S>();
      insertScope(scopes, scope);
      scopesByNode.put(scope.getRange(), scopes);
    }
    else {
      insertScope(scopes, scope);
    }
  }

  public void removeScope(S scope) {
    removeScope(scope.getRange(), scope.getName());
  }

  /**
   * Does nothing when the box or name is unknown. When the last scope of a box is deleted the box
   * entry itself is dropped, so no empty inner map stays in the table.
   */
  public void removeScope(Box box, String name) {
    Map<String, S> scopes;
    if (scopesByNode != null && !scopesByNode.isEmpty() ) {
      scopes = scopesByNode.get(box);
      if (scopes != null) {
        if (!scopes.isEmpty()) {
          deleteScope(scopes, name);
          if (scopes.isEmpty()) {
            scopesByNode.remove(box);
          }
        }
      }
    }
    pruneScopes();
  }

  /**
   * The event fires only when the value actually changes, but scopes are always reset and, if
   * enabled, rebuilt, and the call always reaches every inner-view manager. So
   * setAutoUpdateEnabled(true) on an enabled manager still rebuilds all scopes, silently.
   */
  public void setAutoUpdateEnabled(boolean enabled) {
    if (autoUpdateEnabled != enabled) {
      boolean oldValue = autoUpdateEnabled;
      autoUpdateEnabled = enabled;
      firePropertyChange(AUTO_UPDATE_PROPERTY, oldValue, autoUpdateEnabled);
    }

    resetScopes();
    if (enabled) {
      initializeScopes();
    }

    List<ScopeManager<S>> innerScopeManagers = getInnerScopeManagers();
    if (innerScopeManagers != null) {
      for (ScopeManager<S> innerScopeManager : innerScopeManagers) {
        innerScopeManager.setAutoUpdateEnabled(enabled);
      }
    }
  }

  /**
   * Registers this manager with a new ScopeManagerGroup over the view root and lets that group
   * process the tree.
   */
  private void buildScopeTree() {
    ScopeManagerGroup group = new ScopeManagerGroup(viewRoot);
    group.register(this);
    group.processTree();
  }

  /**
   * Besides storing the scope, sets its manager back-reference and, when the subclass finds an
   * outer scope for the same name, registers the new scope as a subscope there.
   */
  private void insertScope(Map<String, S> scopes, S scope) {
    pruneScopes();

    String key = scope.getName();
    scopes.put(key, scope);
    scope.setScopeManager(this);

    Scope outerScope = getCorrespondingOuterScope(key);
    if(outerScope != null) {
      outerScope.registerSubScope(scope);
    }
  }

  /**
   * Only a scope actually present under the name is disposed; a missing name is ignored.
   */
  private void deleteScope(Map<String, S> scopes, String name) {
    Scope scope = scopes.remove(name);
    if (scope != null) {
      scope.dispose();
    }
    pruneScopes();
  }

  protected abstract S getCorrespondingOuterScope(String name);

  private class ScopeChangeLogger implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      ScopeManager<S> evtManager = (ScopeManager<S>) evt.getSource();
      if (evt.getPropertyName().equals(AUTO_UPDATE_PROPERTY)) {
        System.out.print(GeneralUtils.getClassSimpleName(evtManager.getClass()) + " auto update is now ");
      }
      else {
        System.out.print(GeneralUtils.getClassSimpleName(evtManager.getClass()) + " ??? is now ");
      }
      if (evt.getNewValue().equals(Boolean.TRUE)) {
        System.out.print("ON");
      }
      else if (evt.getNewValue().equals(Boolean.FALSE)) {
        System.out.print("OFF");
      }
      else {
        System.out.print("???");
      }
      System.out.print(" (was: ");
      if (evt.getOldValue().equals(Boolean.TRUE)) {
        System.out.print("ON");
      }
      else if (evt.getOldValue().equals(Boolean.FALSE)) {
        System.out.print("OFF");
      }
      else {
        System.out.print("???");
      }
      System.out.println(")");
    }
  }


  @Override
  public String toString() {
    StringBuffer builder = new StringBuffer();
    builder.append("==============================================================\n");
    builder.append("ScopeManager [");
    builder.append(getClass().getName());
    builder.append(" - ");
    builder.append(hashCode());
    builder.append("]\n");
    if (scopesByNode != null) {
      Collection scopesCol = scopesByNode.values();
      Collection scopes = null;
      builder.append("------------------------------------------------------------\n");
      Iterator parentIter = scopesCol.iterator();
      while (parentIter.hasNext()) {
        scopes = ((Map) parentIter.next()).values();
        Iterator iter = scopes.iterator();
        while (iter.hasNext()) {
          builder.append(iter.next());
        }
        builder.append("------------------------------------------------------------\n");
      }
    }
    builder.append("==============================================================\n");
    return builder.toString();
  }

  // INNER MANAGERS

  protected Box getReferenceBoxInPage(InnerXHTMLReplacedElement inner) {
    // Climbs to the nearest page margin box ancestor, then returns the first descendant of the
    // page content box when that margin box is baseline relevant and the last descendant
    // otherwise; null when no margin box is reached or the page has no content box.
    Box box = inner.getBoxView();

    while (box != null && !box.isPageMarginBox() && box.getParent() != null) {
      box = box.getParent();
    }

    if (box != null && box.isPageMarginBox()) {
      Box pageBox = box.getPageBox().getContentBox();
      if (pageBox != null) {
        // return first or last descendant
        if (((MarginTypeBox)box).isBaselineRelevant()) {
          return pageBox.getFirstDescendant();
        }
        else {
          return pageBox.getLastDescendant();
        }
      }
    }
    return null;
  }

  /**
   * Collects the same-class scope managers of all inner views; returns null rather than an empty
   * list when there are none, which setAutoUpdateEnabled checks for.
   */
  private List<ScopeManager<S>> getInnerScopeManagers() {
    Collection<Box> innerElementBoxes =
      ((AbstractGroup) boxListManager.getGroup(InnerViewGroup.NAME)).getBoxes();

    List<ScopeManager<S>> innerScopeManagers = null;
    InnerXHTMLReplacedElement inner;
    ViewRoot innerViewRoot;
    if (innerElementBoxes != null && !innerElementBoxes.isEmpty()) {
      for (Box innerElementBox : innerElementBoxes) {
        inner = (InnerXHTMLReplacedElement) ((BoxView) innerElementBox).getReplacedElement();
        innerViewRoot = inner.getInnerViewRoot();
        if (innerViewRoot != null) {
          ScopeManager<S> manager = getScopeManagerOfSameClass(innerViewRoot);
          if (manager != null) {
            if (innerScopeManagers == null) {
              innerScopeManagers = new ArrayList<ScopeManager<S>>();
            }
            innerScopeManagers.add(manager);
          }
        }
      }
    }
    return innerScopeManagers;
  }

  protected abstract ScopeManager<S> getScopeManagerOfSameClass(ViewRoot innerViewRoot);

  /**
   * Drops two kinds of entry: a range box no longer connected to a ViewRoot loses its whole entry
   * with all its scopes disposed, and within connected boxes any scope that has value ranges yet
   * is unused is disposed and removed. Removal goes through the iterators, avoiding
   * ConcurrentModificationException.
   */
  private void pruneScopes() {
    if (scopesByNode == null || scopesByNode.isEmpty()) {
      return;
    }
    Iterator<Map.Entry<Box, Map<String, S>>> mowIter = scopesByNode.entrySet().iterator();
    Iterator<Map.Entry<String, S>> scopeIter;
    Map.Entry<Box, Map<String, S>> mowEntry;
    Map.Entry<String, S> scopeEntry;
    Scope scope;
    while (mowIter.hasNext()) {
      mowEntry = mowIter.next();
      if (!isRooted(mowEntry.getKey())) {
        assert !VALIDATE_SCOPES;

        Map scopes = mowEntry.getValue();
        if (scopes != null && !scopes.isEmpty()) {
          disposeScopes(scopes.values());
        }
        mowIter.remove();

        continue;
      }

      scopeIter = mowEntry.getValue().entrySet().iterator();
      while (scopeIter.hasNext()) {
        scopeEntry = scopeIter.next();
        scope = (Scope) scopeEntry.getValue();
        if (scope.hasValueRanges() && scope.isUnused()) {
          scope.dispose();
          scopeIter.remove();
        }
      }
    }
  }

  /**
   * Removing through the values iterator also removes the matching entries from the backing map;
   * the emptiness check keeps the do-while from calling next on an empty collection.
   */
  private void disposeScopes(Collection<S> scopes) {
    if(scopes == null || scopes.isEmpty()) {
      return;
    }
    Iterator<S> iter = scopes.iterator();
    S scope;
    do {
      scope = iter.next();
      scope.dispose();
      iter.remove();
    } while (iter.hasNext());
  }

  /**
   * Follows parent links to the topmost box; a box counts as rooted only if that top is a
   * ViewRoot, so a detached subtree ending in a plain box gives false.
   */
  private boolean isRooted(Box box) {
    Box topNode = null;
    for (Box parent = box; parent != null; parent = parent.getParent()) {
      topNode = parent;
    }
    return (topNode instanceof ViewRoot);
  }

  /**
   * Hands out the live map itself, which may be null.
   */
  Map<Box, Map<String, S>> getScopeMap() {
    return scopesByNode;
  }

}
