package com.dallator.xml.core.view.scope;

import com.dallator.util.CollectionUtils;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.pagefloat.PageFloat;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.PageMarginBox;
import com.dallator.xml.replacedElements.InnerXhtmlElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class of the scope managers.
 * 
 * The scopes are indexed by the node their range covers, by their name and
 * by the node that created them.
 * 
 * @param <S> Type of the scopes the manager deals with.
 * 
 * @see ScopeHandler
 */
public abstract class ScopeManager<S extends Scope> extends BoxContextHolder {
  
  /**
   * The hover target reacting to "node enter" and "node leave" events.
   */
  protected ScopeObserver scopeObserver = null;

  protected PropertyHandler<S> scopeIndex = null;

  /**
   * Creates and removes the scopes of entered and left nodes.
   */
  protected ScopeHandler<S> scopeHandler = null;

  /**
   * Index of all scopes: range node, then scope name, then creator node, then scope. It stays null
   * until the first addScope and is set back to null by clearScopes. Linked maps keep insertion
   * order at each level.
   */
  protected Map<LayoutBox, Map<String, Map<LayoutBox, S>>> scopes;
  /**
   * flag: Are scope updates processed?
   */
  private boolean enabled = true;

  /**
   * Switched off only while suspend clears the scopes, and restored right after.
   */
  private boolean valid = true;

  private ListenerIndex<S> listenerIndex;

  /**
   * Second hover target, registered next to scopeObserver; getTrackedNodes reads its nodes.
   */
  protected ScopeListener nodeTracker;

  /**
   * only constructor
   */
  public ScopeManager(ViewRoot context) {
    super(context);
    nodeTracker = new ScopeListener(this);
    scopeObserver = new ScopeObserver(this);
    listenerIndex = new ListenerIndex<S>(this);
  }

  public Collection<LayoutBox> getTrackedNodes() {
    return nodeTracker.getBoxes();
  }

  /**
   * Registers the hover targets and node visitors and builds the scopes.
   */
  public final void attach() {
    // Hover targets and node visitors are registered before notifyAttached rebuilds the scopes.
    getHoverManager().addTarget(scopeObserver);
    getHoverManager().addTarget(nodeTracker);
    listenerIndex.attachListener();
    notifyAttached();
  }
  
  public void onAttach() {}

  public final void detach() {
    // Scopes are disposed first, then listeners and targets are removed in the reverse order of
    // attach.
    suspend();
    listenerIndex.detachListener();
    getHoverManager().removeTarget(nodeTracker);
    getHoverManager().removeTarget(scopeObserver);
  }
  
  public void onClear() {}

  /**
   * Disposes every scope, then drops the index. Afterwards getScopesFor returns null and addScope
   * creates a new index.
   */
  private void clearScopes() {
    if (scopes != null) {
      for (Map.Entry<LayoutBox, Map<String, Map<LayoutBox, S>>> e : scopes.entrySet()) {
        Map<String, Map<LayoutBox, S>> m = e.getValue();
        for (Map.Entry<String, Map<LayoutBox, S>> f : m.entrySet()) {
          for (S s : f.getValue().values()) {
            s.dispose();
          }
        }
        m.clear();
      }
      scopes.clear();
    }
    scopes = null;
  }
  
  private final void notifyAttached() {
    // The subclass hook runs before the scopes are rebuilt.
    onAttach();
    rebuildScopes();
  }

  /**
   * Clears all scopes while the enabled and valid flags are switched off.
   * Calls the <code>onClear</code> method before the scopes are disposed.
   */
  private final void suspend() {
    // Both flags read false only while onClear and the disposal run, and callers see their
    // previous values afterwards. setEnabled assigns the new value before calling this, so that
    // value is the one restored.
    boolean oldEnabledState = isEnabled();
    boolean oldValidState = isValid();
    this.enabled = false;
    this.valid = false;
    onClear();
    clearScopes();
    this.enabled = oldEnabledState;
    this.valid = oldValidState;
  }

  
  /**
   * Returns the scope of the given name for a given node.
   * @param node
   * @return
   */
  public abstract S getScope(LayoutBox node, String name);

  /**
   * Indicates the node defining the scope of a node.
   * @param node
   * @return
   */
  public abstract LayoutBox getScopeOwner(LayoutBox node);

  
  public abstract S createScope(LayoutBox creator, String name);
  
  /**
   * Returns the result of an internal flag.
   * 
   * @return the result of the internal check.
   */
  public boolean isValid() {
    return valid;
  }

  public boolean isEnabled() {
    return enabled;
  }

  ListenerIndex<S> getListenerIndex() {
    return listenerIndex;
  }

  public PropertyHandler<S> getScopeIndex() {
    return scopeIndex;
  }

  public ScopeHandler<S> getScopeHandler() {
    return scopeHandler;
  }
  
  /**
   * @return The name string identifying the type of the scope the manager maintains. 
   */
  public abstract String getTypeName();

  /**
   * 
   * Returns the scopes whose range is the given node.
   * 
   * @param node
   * @return the scopes of the <i>node</i>, or null if there are none.
   */
  public Set<S> getScopesFor(LayoutBox node) {
    Map<LayoutBox, S> h;
    Set<S> l = null;
    // Returns null, not an empty set, when there are no scopes.
    if (scopes == null)
      return null;
    Map<String, Map<LayoutBox, S>> m = scopes.get(node);
    if (m != null) {
      Iterator<Map<LayoutBox, S>> it = m.values().iterator();
      while (it.hasNext()) {
        h = it.next();
        for (Iterator<S> i = h.values().iterator(); i.hasNext();) {
          S c = i.next();
          // The map under a node can hold scopes whose range is another node, because moveScopes
          // re-ranges only scopes whose range matched, so the range is checked again.
          if (c.getRange() == node) {
            if (l == null)
              l = new HashSet<S>();
            l.add(c);
          }
        }
      }
    }
    return l;
  }

  /**
   * Returns the names of the scopes in effect at the node: those whose range is the node or one
   * of its ancestors.
   *
   * @param node
   * @return the names, in the order the ranges are met from the node upwards; empty if none
   */
  public Set<String> getNames(LayoutBox node) {
    Set<String> names = new LinkedHashSet<String>();
    if (scopes != null) {
      for (LayoutBox range = node; range != null; range = range.getParent()) {
        Map<String, Map<LayoutBox, S>> m = scopes.get(range);
        if (m != null) {
          for (Map.Entry<String, Map<LayoutBox, S>> entry : m.entrySet()) {
            if (!entry.getValue().isEmpty()) {
              names.add(entry.getKey());
            }
          }
        }
      }
    }
    return names;
  }

  /**
   * Adds a new Scope to the internal data structure of the manager and
   * registers it with the enclosing scope of the same name.
   * 
   * @param scope instance of the user scope type.
   */
  public void addScope(S scope) {
    // Scopes are indexed by their range node. addToMap also sets the ranges and links the scope to
    // its encloser.
    if (scopes == null)
      scopes = new LinkedHashMap<>();
    Map<String, Map<LayoutBox, S>> m = scopes.get(scope.getRange());
    if (m == null) {
      m = new LinkedHashMap<>();
      addToMap(m, scope);
      scopes.put(scope.getRange(), m);
    } else {
      addToMap(m, scope);
    }
  }

  /**
   * Removes a scope from the ScopeManager.
   * This method also removes empty maps it finds when removing the scope. 
   * 
   * @param scope
   *          The Scope to be removed.
   */
  public void removeScope(S scope) {
    // Range, name and creator together identify a scope in the index.
    removeScope(scope.getRange(), scope.getName(), scope.getCreator());
  }

  /**
   * Disposes the matching scope and drops the per-node map once it is empty. Unknown keys are a
   * no-op.
   */
  public void removeScope(LayoutBox node, String name, LayoutBox creator) {
    Map<String, Map<LayoutBox, S>> m;

    if (scopes == null || scopes.isEmpty())
      return;

    m = scopes.get(node);
    if (m == null || m.isEmpty())
      return;

    removeFromMap(m, name, creator);
    if (m.isEmpty()) {
      scopes.remove(node);
    }
  }

  /**
   * Moves the scopes whose range is one node, and the scopes created by that
   * node, to another node.
   * 
   * @param from the node the scope information is attached to.
   *          
   * @param to the node the scope information is to be attached to.
   */
  public void moveScopes(LayoutBox from, LayoutBox to) {
    if (scopes == null)
      return;
    // Step one moves the map under the range node itself.
    Map<String, Map<LayoutBox, S>> m = scopes.remove(from);

    if (m != null) {
      Iterator<Map<LayoutBox, S>> it = m.values().iterator();
      while (it.hasNext()) {
        Map<LayoutBox, S> h = it.next();
        Iterator<S> itc = h.values().iterator();
        while (itc.hasNext()) {
          S c = itc.next();
          if (c.getRange() == from) {
            c.setRange(to);
          }
        }
      }
      Map<String, Map<LayoutBox, S>> existing = scopes.putIfAbsent(to, m);
      if (existing != null) {
        for (Map.Entry<String, Map<LayoutBox, S>> e : m.entrySet()) {
          Map<LayoutBox, S> target = existing.computeIfAbsent(e.getKey(), name -> new LinkedHashMap<>());
          for (Map.Entry<LayoutBox, S> ce : e.getValue().entrySet()) {
            S old = target.put(ce.getKey(), ce.getValue());
            if (old != null && old != ce.getValue()) {
              old.dispose();
            }
          }
        }
      }
    }

    // Step two moves the map under the owner of from to the owner of to, re-ranging those scopes
    // and re-keying the scope created by from under to.
    LayoutBox oldNode = getScopeOwner( from );
    LayoutBox newNode = getScopeOwner( to );
    Map<String, Map<LayoutBox, S>> colonMap = scopes.remove(oldNode);
    if (colonMap != null) {
      for(Map<LayoutBox, S> map : colonMap.values()) {
        Iterator<S> itc = map.values().iterator();
        while (itc.hasNext()) {
          S c = itc.next();
          if (c.getRange() == oldNode) {
            c.setRange(newNode);
          }
        }
        S c = map.remove(from);
        if(c != null) {
          c.setCreator(to);
          map.put(to, c);
        }
      }
      scopes.put(newNode, colonMap);
    }
  }

  /**
   * Moves a scope to a new creator and keeps its range. Nothing happens when there are no scopes
   * or when the creator is unchanged.
   */
  public void reparentScope(S oldScope, LayoutBox creator) {
    if (scopes == null) {
      return;
    }

    LayoutBox scopeOwner = oldScope.getRange();
    LayoutBox parent = getScopeOwner(creator);

    Map<String, Map<LayoutBox, S>> m = scopes.get(scopeOwner);
    LayoutBox oldCreator = oldScope.getCreator();
    if (oldCreator == creator) {
      return;
    }
    Map<LayoutBox, S> l = m.get(oldScope.getName());
    l.remove(oldCreator);
    if (l.isEmpty()) {
      m.remove(oldScope.getName());
      // The per-range map is kept when the range is the new creator's owner.
      if (m.isEmpty() && scopeOwner != parent) {
        scopes.remove(scopeOwner);
      }
    }

    // The creator must be set before addScope, since addToMap keys the scope by creator.
    oldScope.setCreator(creator);
    addScope(oldScope);
  }

  public void setEnabled(boolean b) {
    // Set before suspend so that suspend restores the new value.
    enabled = b;
    suspend();
    if (b)
      notifyAttached();

    // The same state is passed on to the managers of inner contexts of replaced elements, and
    // through them recursively.
    List<ScopeManager<S>> list = getChildManagers();
    if (list != null)
      for (ScopeManager<S> m : list) {
        m.setEnabled(b);
      }
  }

  /**
   * Rebuilds the scopes from the current state of the render context.
   * 
   * @see ScopeCleaner
   */
  private void rebuildScopes() {
    ScopeCleaner<S> cl = new ScopeCleaner<S>(this, getContext());
    cl.clearAll();
  }

  /**
   * A second scope with the same name and creator replaces the first in the inner map without
   * being disposed.
   */
  private void addToMap(Map<String, Map<LayoutBox, S>> m, S scope) {
    String name = scope.getName();
    Map<LayoutBox, S> c = m.get(name);
    if (c == null) {
      c = new LinkedHashMap<>();
    }

    c.put(scope.getCreator(), scope);

    m.put(name, c);
    scope.setRanges(this);
    // The enclosing scope is looked up after setRanges and receives the new scope as a sub scope.
    S encloser = getScopeByName(name);
    if (encloser != null) {
      encloser.addSubScope(scope);
    }
  }

  /**
   * Disposes the removed scope and drops its name entry when no creator is left. An unknown name
   * or creator is a no-op.
   */
  private void removeFromMap(Map<String, Map<LayoutBox, S>> m, String paramColonValue, LayoutBox creator) {
    Map<LayoutBox, S> l = m.get(paramColonValue);
    if (l == null)
      return;
    S scope = l.remove(creator);
    if (scope != null) {
      scope.dispose();
      if (l.isEmpty()) {
        m.remove(paramColonValue);
      }
    }
  }

  protected abstract S getScopeByName(String name);

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append("==============================================================\n");
    result.append("ScopeManager [");
    result.append(getClass().getName());
    result.append(" - ");
    result.append(hashCode());
    result.append("]\n");
    if (scopes != null) {
      Collection<Map<String, Map<LayoutBox, S>>> black = scopes.values();
      result.append("------------------------------------------------------------\n");
      Iterator<Map<String, Map<LayoutBox, S>>> it = black.iterator();
      while (it.hasNext()) {
        Map<String, Map<LayoutBox, S>> gray = it.next();
        Iterator<Map<LayoutBox, S>> itg = gray.values().iterator();
        while (itg.hasNext()) {
          Map<LayoutBox, S> white = itg.next();
          for (Iterator<Map.Entry<LayoutBox, S>> i = white.entrySet().iterator(); i.hasNext();) {
            Map.Entry<LayoutBox, S> e = i.next();
            LayoutBox node = e.getKey();
            S scope = e.getValue();
            result.append("Scope created by " + node);
            result.append(scope);
            result.append("\n");
          }
        }
        result.append("------------------------------------------------------------\n");
      }
    }
    result.append("==============================================================\n");
    return result.toString();
  }

  /**
   * For a replaced element in a page margin box, returns the first leaf of the last page in the
   * chain when isNotBottomBox is true, else the last leaf. Returns null when any link on the way
   * is missing.
   */
  protected LayoutBox resolveOwner(InnerXhtmlElement replacedElementImage) {
    LayoutBox node = null;
    final LayoutBox context = replacedElementImage.getPageContext();
    PageMarginBox pageMarginBox = context != null ? context.getPageMarginContent(true) : null;
    if (pageMarginBox != null) {
      PageBox pageArea = pageMarginBox.getPageArea();
      if (pageArea != null) {
        LayoutBox pageNode = pageArea.getLastPageInChain();
        if (pageNode != null) {
          if (pageMarginBox.isNotBottomBox()) {
            node = pageNode.getFirstLeaf();
          } else {
            node = pageNode.getLastLeaf();
          }
        }
      }
    }
    return node;
  }

  /**
   * Returns null when no inner context has a manager. Each replaced element image is cast to
   * InnerXhtmlElement, so the registry must hold only those.
   */
  private List<ScopeManager<S>> getChildManagers() {
    Collection<LayoutBox> replacedElements = getReplacedElementFactory().getElements();
    List<ScopeManager<S>> surface = null;
    if (replacedElements != null && !replacedElements.isEmpty()) {
      for (LayoutBox replacedElement : replacedElements) {
        InnerXhtmlElement replacedElementImage = (InnerXhtmlElement) replacedElement.getReplacedElementImage();
        ViewRoot innerContext = replacedElementImage.getInnerContext();
        if (innerContext != null) {
          ScopeManager<S> manager = getManager(innerContext);
          if (manager != null) {
            if (surface == null) {
              surface = new ArrayList<ScopeManager<S>>();
            }
            surface.add(manager);
          }
        }
      }
    }
    return surface;
  }

  protected abstract ScopeManager<S> getManager(ViewRoot innerContext);

  /**
   * True as soon as any scope's user container has an item.
   */
  public boolean hasNonEmptyScopes() {
    if (!CollectionUtils.isNullOrEmpty(scopes)) {
      for (Map<String, Map<LayoutBox, S>> scopeMap : scopes.values()) {
        for (Map<LayoutBox, S> boxMap : scopeMap.values()) {
          for (S box : boxMap.values()) {
            if (!CollectionUtils.isNullOrEmpty(box.userContainer.userBoxes)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Walks from the node up to the root, using each node's twin head as the key. Names come
   * innermost first with duplicates dropped. The result is never null.
   */
  public Set<String> getScopeNames(LayoutBox node) {
    Set<String> set = new LinkedHashSet<>();
    if (!CollectionUtils.isNullOrEmpty(scopes)) {
      for (; node != null; node = node.getParent()) {
        Map<String, Map<LayoutBox, S>> names = scopes.get(node.getTwinHead());
        if (!CollectionUtils.isNullOrEmpty(names)) {
          for (String name : names.keySet()) {
            set.add(name);
          }
        }
      }
    }
    return set;
  }
  
  /**
   * Precedence: sidenote owner (unless the node has a sidenote call pseudo element), then footnote
   * body content, then page float anchor, then the parent. The result is null for the root.
   */
  protected final LayoutBox getEnclosingNode(LayoutBox node) {
    LayoutBox parent = null;
    if(node.getSidenoteOwnerData() != null && !node.hasSidenoteCallPseudoElement()) {
      parent = node.getSidenoteOwnerData().getParent();
    } else if(node.getFootnoteBodyContent() != null) {
      parent = node.getFootnoteBodyContent();        
    } else if(node.isPageFloat()) {
      parent = ((PageFloat) node).getAnchor();
    }
    if(parent == null) {
      parent = node.getParent();      
    }
    return parent;
  }

  Map<LayoutBox, Map<String, Map<LayoutBox, S>>> getScopeMap() {
    return scopes;
  }
}
