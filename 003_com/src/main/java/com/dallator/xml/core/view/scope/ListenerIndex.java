/*
 * Routes node-added (0) and node-removed (1) events from the view context to value-range
 * listeners, indexed by the layout box they watch. One Notifier is registered for both event
 * types. It calls the secondary lists on event 0 and the primary lists on event 1, each for the
 * affected node and for the null key. removeRange mirrors addRange list for list.
 */
package com.dallator.xml.core.view.scope;

import com.dallator.xml.core.view.layout.NodeVisitor;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class ListenerIndex<S extends Scope> {

  private final ScopeManager<S> manager;
  /**
   * Lists notified on removal (event 1). Both range starts and range ends register here.
   */
  private HashMap<LayoutBox, List<NodeVisitor>> primaryListeners;
  /**
   * Lists notified on addition (event 0). Only range ends register here, under their node and
   * under its layout context.
   */
  private HashMap<LayoutBox, List<NodeVisitor>> secondaryListeners;
  private final ListenerIndex<S>.Notifier notifier;

  public ListenerIndex(ScopeManager<S> manager) {
    this.manager = manager;
    notifier = new Notifier();
    primaryListeners = new HashMap<>();
    secondaryListeners = new HashMap<>();
  }

  void attachListener() {
    // listen to both event types
    manager.getContext().addNodeVisitor(0, notifier, true);
    manager.getContext().addNodeVisitor(1, notifier, true);
  }

  /**
   * Replacing the maps drops every registered range, so ranges have to be added again after a
   * later attachListener.
   */
  void detachListener() {
    manager.getContext().removeNodeVisitor(0, notifier, true);
    manager.getContext().removeNodeVisitor(1, notifier, true);
    primaryListeners = new HashMap<>();
    secondaryListeners = new HashMap<>();
  }

  public void addRange(ValueRange range) {
    LayoutBox node = range.getNode();
    if (node == null)
      return;
    if (range.isRangeStart()) {
      addToList(range, node, primaryListeners);
    } else if (range.isRangeEnd()) {
      addToList(range, node, primaryListeners);
      addToList(range, node, secondaryListeners);
      addToList(range, node.getLayoutContext(), secondaryListeners);
    }
  }

  public void removeRange(ValueRange range) {
    LayoutBox node = range.getNode();
    if (node == null) {
      return;
    }
    if (range.isRangeStart()) {
      removeFromList(range, node, primaryListeners);
    } else if (range.isRangeEnd()) {
      removeFromList(range, node, primaryListeners);
      removeFromList(range, node, secondaryListeners);
      removeFromList(range, node.getLayoutContext(), secondaryListeners);
    }
  }

  /**
   * Lists allow duplicates. Adding the same listener twice makes it fire twice until it is removed
   * twice.
   */
  private boolean addToList(ValueRange m, LayoutBox node, HashMap<LayoutBox, List<NodeVisitor>> listeners) {
    List<NodeVisitor> list = listeners.get(node);
    if (list == null) {
      list = new ArrayList<>();
      listeners.put(node, list);
    }
    return list.add(m.getListener());
  }

  private boolean removeFromList(ValueRange m, LayoutBox node, HashMap<LayoutBox, List<NodeVisitor>> listeners) {
    List<NodeVisitor> list = listeners.get(node);
    if (list == null)
      return false;
    boolean result = list.remove(m.getListener());
    // Empty lists are removed so the maps hold only boxes that still have listeners.
    if (list.isEmpty()) {
      listeners.remove(node);
    }
    return result;
  }

  private void notifyListeners(List<NodeVisitor> list, int event_type, LayoutBox node) {
    if (list != null && !list.isEmpty()) {
      // Indexed access re-reads the size on each pass, so a listener that changes the list does
      // not raise ConcurrentModificationException.
      for (int i = 0; i < list.size(); i++) {
        NodeVisitor l = list.get(i);
        l.visit(event_type, node);
      }
    }
  }

  private class Notifier implements NodeVisitor {

    // 0: node added, 1: node removed
    @Override
    public void visit(int type, LayoutBox node) {
      switch (type) {
        case 0: {
          notifyListeners(secondaryListeners.get(node), type, node);
          // Listeners stored under the null key, for example when getLayoutContext returned null,
          // are called for every added node.
          notifyListeners(secondaryListeners.get(null), type, node);
          break;
        }
        case 1: {
          notifyListeners(primaryListeners.get(node), type, node);
          notifyListeners(primaryListeners.get(null), type, node);
          break;
        }
      }
    }
  }

}
