/*
 * Keeps an ordered chain of ContextHandler objects and offers them a context in turn until one
 * reports success. Handlers can be added at either end or next to an existing handler, and null
 * handlers are ignored on every add and insert. Dispatch works on an array snapshot and skips past
 * handlers that throw.
 */
package com.dallator.edf.action;

import com.dallator.util.SystemToolkit;

import java.util.ArrayList;

public class ContextHandlerList {

  private ArrayList handlers;

  public ContextHandlerList() {
    handlers = new ArrayList();
  }

  public boolean handle() {
    int count = handlers.size();
    if(count > 0) {
      // The snapshot lets handlers add or remove entries during dispatch without disturbing this
      // loop.
      Object[] contextHandlerSnapshot = handlers.toArray();

      for(int i = 0; i < count; i++) {
        try {
          if(((ContextHandler) contextHandlerSnapshot[i]).handle()) {
            return true;
          }

        } catch(Throwable t) {
          // A throwing handler counts as not handled, and the next one is tried.
          t.printStackTrace();
        }
      }
    }

    return false;
  }

  public void addFirst(ContextHandler handler) {
    if(handler != null) {
      handlers.add(0, handler);
    }
  }

  public void addLast(ContextHandler handler) {
    if(handler != null) {
      handlers.add(handler);
    }
  }

  /**
   * Adds nothing if succ is absent. With duplicates, indexOf picks the first occurrence, so the
   * handler lands before that one.
   */
  public void insertBefore(ContextHandler succ, ContextHandler handler) {
    if(handler != null) {
      int index = handlers.indexOf(succ);
      if(index != -1) {
        handlers.add(index, handler);
      }
    }
  }

  /**
   * Adds nothing if pred is absent; otherwise the handler goes directly after the first occurrence
   * of pred.
   */
  public void insertAfter(ContextHandler pred, ContextHandler handler) {
    if(handler != null) {
      int index = handlers.indexOf(pred);
      if(index != -1) {
        handlers.add(index + 1, handler);
      }
    }
  }

  public boolean remove(ContextHandler handler) {
    if(handler != null) {
      return handlers.remove(handler);
    } else {
      return false;
    }
  }

  public int getSize() {
    return handlers.size();
  }

  /**
   * An out-of-range index returns null instead of throwing.
   */
  public ContextHandler getContextHandler(int index) {
    if(index >= 0 && index < handlers.size()) {
      return (ContextHandler)handlers.get(index);
    } else {
      return null;
    }
  }

  public boolean contains(ContextHandler handler) {
    if(handler != null) {
      return handlers.contains(handler);
    } else {
      return false;
    }
  }

  public void clear() {
    handlers.clear();
  }

  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append(SystemToolkit.getSimpleClassName(this.getClass()));
    s.append("[");
    int count = handlers.size();
    for(int i=0; i<count; i++) {
      s.append(handlers.get(i));
      if(i < count - 1) {
        s.append(",");
      }
    }
    s.append("]");

    return s.toString();
  }
}
