/*
 * Keeps named Swing actions in insertion order, plus an index from each action's accelerator
 * keystroke back to its name, and tells pool listeners when an action is added, replaced or
 * removed. Each stored action is wrapped in an entry that listens to the action's property
 * changes, so changing its accelerator updates the keystroke index. put, remove and removal
 * through the key iterator all go through the same register and unregister steps. They fire the
 * matching event only when listeners exist.
 */
package com.dallator.util.action;

import com.dallator.util.ObjectUtils;
import com.dallator.util.EntryIterator;
import com.dallator.util.ObserverList;
import com.dallator.util.awt.AwtUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.KeyStroke;

public final class ActionMap2 {

  // Variables:

  final LinkedHashMap/*<String,ActionEntry>*/ entries = new LinkedHashMap();
  /**
   * Filled and emptied only by ActionEntry.setKeyStroke. When two actions share a keystroke, the
   * one registered last owns the mapping.
   */
  final HashMap/*<KeyStroke,String>*/ keyStrokeNames = new HashMap();

  private static final AddHandler addHandler = new AddHandler();
  private static final ReplaceHandler replaceHandler = new ReplaceHandler();
  private static final RemoveHandler removeHandler = new RemoveHandler();

  private ObserverList listeners;

  // Instance Methods:

  public Action put(String name, Action value) {
    // Null or empty names and null actions are ignored and yield null without touching the map.
    if ((name != null) && (name.length() > 0) && (value != null)) {
      ActionEntry newEntry = new ActionEntry(value, name);
      ActionEntry oldEntry = (ActionEntry) entries.put(name, newEntry);
      Action old = null;
      if (oldEntry != null) {
        old = oldEntry.action;
        // The old entry drops its keystroke before the new one registers. So when both actions
        // carry the same accelerator, the index ends up pointing at the new name.
        oldEntry.unregister();
      }
      newEntry.register();
      // Putting the same action again re-registers it but fires nothing. Otherwise a missing
      // predecessor means an add event and an existing one means a replace event.
      if ((value != old) && (listeners != null) && (listeners.isNotEmpty())) {
        if (old == null) {
          listeners.dispatchEvent(new ActionPoolChange(this, name, old, value), addHandler);
        } else {
          listeners.dispatchEvent(new ActionPoolChange(this, name, old, value), replaceHandler);
        }
      }
      return old;
    } else {
      return null;
    }
  }

  public Action remove(String key) {
    if ((key != null) && (key.length() > 0)) {
      ActionEntry entry = (ActionEntry) entries.remove(key);
      if (entry != null) {
        Action old = entry.action;
        unregistered(key, entry);
        return old;
      }
    }
    return null;
  }

  /**
   * Unregisters the entry of a removed action and notifies the listeners.
   */
  private void unregistered(String key, ActionEntry entry) {
    Action old = entry.action;
    entry.unregister();
    if ((listeners != null) && (listeners.isNotEmpty())) {
      listeners.dispatchEvent(new ActionPoolChange(this, key, old, null), removeHandler);
    }
  }

  public void clear() {
    // Keys are copied first so each remove can change the map without disturbing the loop. Every
    // removal fires its own remove event.
    String[] keys = getKeys();
    for (int i = 0; i < keys.length; i++) {
      remove(keys[i]);
    }
  }

  public String[] getKeys() {
    Set keys = entries.keySet();
    return (String[]) keys.toArray(new String[keys.size()]);
  }

  public com.dallator.util.EntryIterator iterator() {
    return new ActionIterator();
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  public int size() {
    return entries.size();
  }

  public Action get(String key) {
    ActionEntry e = (ActionEntry) entries.get(key);
    if (e != null) {
      return e.action;
    } else {
      return null;
    }
  }

  public Action getActionForStroke(KeyStroke stroke) {
    // An unmapped stroke gives a null name, and since put never stores a null name, get(null)
    // finds nothing and the result is null.
    return get(getNameForStroke(stroke));
  }

  public String getNameForStroke(KeyStroke stroke) {
    return (String) keyStrokeNames.get(stroke);
  }

  public Action getActionAt(int index) {
    Object entry = ObjectUtils.getItemAt(entries.entrySet(), index);
    if (entry != null) {
      return ((ActionEntry) ((Map.Entry) entry).getValue()).action;
    }
    return null;
  }

  public String getKeyAt(int index) {
    Object entry = ObjectUtils.getItemAt(entries.entrySet(), index);
    if (entry != null) {
      return (String) ((Map.Entry) entry).getKey();
    }
    return null;
  }

  public void performAction(String actionId, Object source) {
    performActionWithCommand(actionId, null, source);
  }

  public void performActionWithCommand(String actionId, String command, Object source) {
    Action action = get(actionId);
    // Unknown ids do nothing. The event is built with the given source and command, and the
    // command is null when reached from performAction.
    if (action != null) {
      action.actionPerformed(AwtUtils.createActionEvent(source, command));
    }
  }

  public String getSelectedStateKey(Action action) {
    return "SelectedState";
  }

  public String getStringStateKey(Action action) {
    return "StringState";
  }

  public void addListener(ActionPoolListener l) {
    if (l != null) {
      // The observer list is made on the first add, so maps without listeners skip event creation
      // altogether.
      if (listeners == null) {
        listeners = new ObserverList();
      }
      listeners.add(l);
    }
  }

  public void removeListener(ActionPoolListener l) {
    if (listeners != null) {
      listeners.remove(l);
    }
  }

  // Nested Classes:

  static final class AddHandler implements ObserverList.EventHandler {
    @Override
    public void handleEvent(Object listener, Object event) {
      ((ActionPoolListener) listener).actionAdded((ActionPoolChange) event);
    }
  }

  static final class ReplaceHandler implements ObserverList.EventHandler {
    @Override
    public void handleEvent(Object listener, Object event) {
      ((ActionPoolListener) listener).actionReplaced((ActionPoolChange) event);
    }
  }

  static final class RemoveHandler implements ObserverList.EventHandler {
    @Override
    public void handleEvent(Object listener, Object event) {
      ((ActionPoolListener) listener).actionRemoved((ActionPoolChange) event);
    }
  }

  /**
   * Links one action to its name and current accelerator while it is stored. After unregister it
   * holds nothing.
   */
  final class ActionEntry implements PropertyChangeListener {
    Action action;
    String name;
    KeyStroke keyStroke;

    public ActionEntry(Action action, String name) {
      super();
      this.action = action;
      this.name = name;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
      String propertyName = e.getPropertyName();
      // A null property name signals that unspecified properties changed, so the accelerator is
      // read again to be sure.
      if ((propertyName == null) || (propertyName.equalsIgnoreCase(Action.ACCELERATOR_KEY))) {
        refreshKeyStroke();
      }
    }

    private void refreshKeyStroke() {
      setKeyStroke(ActionProperties.getAccelerator(action));
    }

    private void setKeyStroke(KeyStroke value) {
      // Compares by identity. The old stroke is removed from the index before the new one is put,
      // and a null value only clears it.
      if (value != keyStroke) {
        if (keyStroke != null) {
          keyStrokeNames.remove(keyStroke);
        }
        keyStroke = value;
        if (keyStroke != null) {
          keyStrokeNames.put(keyStroke, name);
        }
      }
    }

    public void register() {
      refreshKeyStroke();
      action.addPropertyChangeListener(this);
    }

    public void unregister() {
      action.removePropertyChangeListener(this);
      setKeyStroke(null);
      action = null;
      name = null;
    }
  }

  final class ActionIterator implements EntryIterator {
    private final Iterator iterator;
    private Map.Entry currentEntry;

    ActionIterator() {
      super();
      iterator = entries.entrySet().iterator();
    }

    @Override
    public boolean hasNext() {
      return iterator.hasNext();
    }

    @Override
    public Object next() {
      currentEntry = (Map.Entry) iterator.next();
      return currentEntry.getKey();
    }

    @Override
    public Object currentKey() {
      if (currentEntry != null) {
        return currentEntry.getKey();
      } else {
        return null;
      }
    }

    @Override
    public Object replaceCurrentValue(Object o) {
      if (currentEntry != null) {
        // Putting an existing name changes no structure of the map, so the iteration stays valid.
        // A null action is ignored by put, which then returns null.
        return put((String) currentEntry.getKey(), (Action) o);
      } else {
        return null;
      }
    }

    @Override
    public Object currentValue() {
      if (currentEntry != null) {
        return ((ActionEntry) currentEntry.getValue()).action;
      } else {
        return null;
      }
    }

    /**
     * Removes through the underlying iterator, so iterating may go on; the entry is unregistered
     * and listeners notified.
     */
    @Override
    public void remove() {
      if (currentEntry != null) {
        String key = (String) currentEntry.getKey();
        ActionEntry entry = (ActionEntry) currentEntry.getValue();
        iterator.remove();
        // Clearing the current entry makes repeated remove calls, and later current-value reads,
        // return nothing until next is called.
        currentEntry = null;
        unregistered(key, entry);
      }
    }
  }
}
