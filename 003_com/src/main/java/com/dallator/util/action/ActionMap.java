package com.dallator.util.action;

import com.dallator.util.ListenerList;
import com.dallator.util.MapIterator;
import com.dallator.util.SystemUtils;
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

/**
 * Provides a set of actions that can be referenced by name.
 */
public final class ActionMap {

	/**
	 * Insertion-ordered, so keys(), the iterator and the positional getters return actions in the
	 * order their ids were first put; replacing an id keeps its position.
	 */
	final LinkedHashMap<String, ActionEntry> entries = new LinkedHashMap<String, ActionEntry>();
	/**
	 * Reverse index from accelerator to action id, kept current by each ActionEntry as its
	 * action's accelerator changes.
	 */
	final HashMap<KeyStroke, String> keyStrokeNames = new HashMap<KeyStroke, String>();

	private ListenerList<ActionPoolListener> listeners;

	/**
	 * Creates an empty action pool.
	 */
	public ActionMap() {
		super();
	}

	/**
	 * Adds an action under the given name. If an action is already associated
	 * with the given name, that action is returned and replaced by the new
	 * action. Otherwise a null action is returned.
	 */
	public Action put(String actionId, Action action) {
		// Null or empty ids and null actions are ignored and null is returned, with no event
		// fired.
		if (actionId != null && actionId.length() > 0 && action != null) {
			ActionEntry newEntry = new ActionEntry(action, actionId);
			ActionEntry oldEntry = entries.put(actionId, newEntry);
			Action oldAction = null;
			if (oldEntry != null) {
				oldAction = oldEntry.action;
				// The old entry must be detached before the new one attaches, otherwise its
				// accelerator removal could delete the mapping the new entry just added for the
				// same keystroke.
				oldEntry.detach();
			}
			newEntry.attach();
			// Putting the same action again re-attaches it but fires no event.
			if (action != oldAction && listeners != null && listeners.hasContent()) {
				final ActionPoolEntry entry = new ActionPoolEntry(this, actionId, oldAction, action);
				if (oldAction == null) {
					listeners.fireEvent(entry, (listener, event) -> ((ActionPoolListener) listener).actionAdded((ActionPoolEntry) event));
				}
				else {
					listeners.fireEvent(entry, (listener, event) -> ((ActionPoolListener) listener).actionReplaced((ActionPoolEntry) event));
				}
			}
			return oldAction;
		}
		return null;
	}

	/**
	 * Removes the action associated with the given action identifier from the
	 * pool. If no action is associated with the given action identifier, the
	 * method returns null, otherwise it returns the previously associated
	 * action.
	 */
	public Action remove2(String actionId) {
		if (actionId != null && actionId.length() > 0) {
			ActionEntry entry = entries.remove(actionId);
			if (entry != null) {
				Action oldAction = entry.action;
				detached(actionId, entry);
				return oldAction;
			}
		}
		return null;
	}

	/**
	 * Detaches the entry of a removed action and notifies the listeners.
	 */
	private void detached(String actionId, ActionEntry entry) {
		Action oldAction = entry.action;
		entry.detach();
		if (listeners != null && listeners.hasContent()) {
			listeners.fireEvent(new ActionPoolEntry(this, actionId, oldAction, null),
										(listener, event) -> ((ActionPoolListener) listener).actionRemoved((ActionPoolEntry) event));
		}
	}

	/**
	 * Removes all actions from the pool.
	 */
	public void removeAll() {
		// Ids are copied first because remove2 changes the map while the loop runs.
		String[] keys = keys();
		for (int i = 0; i < keys.length; ++i) {
			// Each removal fires its own actionRemoved event.
			remove2(keys[i]);
		}
	}

	/**
	 * Returns the identifiers of all actions stored in the pool.
	 */
	public String[] keys() {
		Set keySet = entries.keySet();
		return (String[])keySet.toArray(new String[keySet.size()]);
	}

	/**
	 * Returns an iterator over the identifiers of the associated actions. The
	 * iterator allows to remove the action with the current identifier.
	 */
	public MapIterator iterator2() {
		return new ActionEntryIterator();
	}

	/**
	 * Returns whether there are no actions in the pool.
	 */
	public boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * Returns the number of actions in the pool stored under an identifier.
	 */
	public int size() {
		return entries.size();
	}

	/**
	 * Returns the action stored under the given action identifier. If no 
	 * action is stored under the given action identifier, null is returned. 
	 */
	public Action get(String actionId) {
		ActionEntry entry = entries.get(actionId);
		if (entry != null) {
			return entry.action;
		}
		return null;
	}

	/**
	 * Returns the action associated with the given shortcut key. If no action
	 * is associated with the given shortcut key, null is returned. 
	 */
	public Action getActionByKeyStroke(KeyStroke keyStroke) {
		// An unknown keystroke yields a null id, and get(null) finds no entry, so null is
		// returned.
		return get(getNameByKeyStroke(keyStroke));
	}

	/**
	 * Returns the identifier of the action associated with the given shortcut
	 * key. If no action is associated with the given shortcut key, null is 
	 * returned. 
	 */
	public String getNameByKeyStroke(KeyStroke keyStroke) {
		return keyStrokeNames.get(keyStroke);
	}

	/**
	 * Returns the action at the given position in the action map. If no
	 * no action is at the given position, null is returned. 
	 */
	public Action getActionAt(int pos) {
		// Positions follow insertion order; what happens when pos is out of range depends on
		// SystemUtils.getItem, and a null result gives null here.
		Object entry = SystemUtils.getItem(entries.entrySet(), pos);
		if (entry != null) {
			return ((ActionEntry)((Map.Entry)entry).getValue()).action;
		}
		return null;
	}

	/**
	 * Returns the identifier of the action at the given position in the action
	 * map. If no no action is at the given position, null is returned. 
	 */
	public String getNameAt(int pos) {
		Object entry = SystemUtils.getItem(entries.entrySet(), pos);
		if (entry != null) {
			return (String)((Map.Entry)entry).getKey();
		}
		return null;
	}

	/**
	 * Performs the action with the given identifier. If no action is stored
	 * under the given name, this function does nothing. If an action is stored
	 * under the given name, the action is performed with an ActionEvent 
	 * whose action command is null and whose source is the given sender.
	 */
	public void performAction(String actionId, Object sender) {
		performActionWithCommand(actionId, null, sender);
	}

	/**
	 * Performs the action with the given identifier. If no action is stored
	 * under the given name, this function does nothing. If an action is stored
	 * under the given name, the action is performed with an ActionEvent 
	 * whose action command is the given command and whose source is the
	 * given sender.
	 */
	public void performActionWithCommand(String actionId, 
																				String actionCommand, Object sender) {
		Action action = get(actionId);
		if (action != null) {
			action.actionPerformed(AwtUtils.createActionEvent(sender, actionCommand));
		}
	}

	/**
	 * Returns the property key under which an action stores its 
	 * boolean state.
	 */
	public String getSelectedStateKey(Action actionCommand) {
		// The same key is returned whatever action is passed; it matches
		// ConfigurableAction.SELECTED_STATE_KEY.
		return "SelectedState";
	}

	/**
	 * Returns the property key under which an action stores its 
	 * string state.
	 */
	public String getStringStateKey(Action actionCommand) {
		// The same key is returned whatever action is passed; it matches
		// ConfigurableAction.STRING_STATE_KEY.
		return "StringState";
	}

	/**
	 * Adds a pool listener to the receiver.
	 */
	public void addListener(ActionPoolListener l) {
		if (l != null) {
			// The list is created only when the first listener is added; put and remove2 check for
			// null before firing.
			if (listeners == null) {
				listeners = new ListenerList<ActionPoolListener>();
			}
			listeners.add(l);
		}
	}

	/**
	 * Removes a pool listener from the reciever.
	 */
	public void removeListener(ActionPoolListener l) {
		if (listeners != null) {
			listeners.remove(l);
		}
	}


	/**
	 * Representation of a pool entry.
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

		public void propertyChange(PropertyChangeEvent ev) {
			String propName = ev.getPropertyName();
			// A null property name counts as a change of any property, so the accelerator is read
			// again in that case too.
			if (propName == null || propName.equalsIgnoreCase(Action.ACCELERATOR_KEY)) {
				updateKeyStroke();
			}
		}

		private void updateKeyStroke() {
			setKeyStroke(ActionToolkit.getAccelerator(action));
		}

		private void setKeyStroke(KeyStroke keyStroke) {
			// Compares by reference, so a new but equal KeyStroke is still re-registered.
			if (keyStroke != this.keyStroke) {
				if (this.keyStroke != null) {
					// If two actions share one keystroke, the later one owns the mapping, and
					// removing either entry drops the mapping for both.
					keyStrokeNames.remove(this.keyStroke);
				}
				this.keyStroke = keyStroke;
				if (this.keyStroke != null) {
					keyStrokeNames.put(this.keyStroke, name);
				}
			}
		}

		public void attach() {
			// The keystroke is registered before listening, so the index is current from the
			// moment of attach.
			updateKeyStroke();
			action.addPropertyChangeListener(this);
		}

		public void detach() {
			action.removePropertyChangeListener(this);
			setKeyStroke(null);
			// Fields are cleared so a detached entry no longer refers to its action.
			action = null;
			name = null;
		}
	}

	/**
	 * Iterator implementation
	 */
	final class ActionEntryIterator implements MapIterator {
		private final Iterator<Map.Entry<String, ActionEntry>> entryIterator;
		private Map.Entry<String, ActionEntry> currentEntry;

		ActionEntryIterator() {
			entryIterator = entries.entrySet().iterator();
		}

		public boolean hasNext() {
			return entryIterator.hasNext();
		}

		public Object next() {
			currentEntry = entryIterator.next();
			return currentEntry.getKey();
		}

		public Object getKey() {
			return currentEntry != null ? currentEntry.getKey() : null;
		}

		/**
		 * Puts through the map, so a replacement fires actionReplaced events and updates
		 * accelerators like put does.
		 */
		public Object setValue(Object o) {
			if (currentEntry != null) {
				return put(currentEntry.getKey(), (Action)o);
			}
			return null;
		}

		public Object getValue() {
			if (currentEntry != null) {
				return currentEntry.getValue().action;
			}
			return null;
		}

		/**
		 * Removal goes through the underlying iterator, so iterating may go on; the entry is
		 * detached and listeners notified as remove2 does.
		 */
		public void remove() {
			if (currentEntry != null) {
				String actionId = currentEntry.getKey();
				ActionEntry entry = currentEntry.getValue();
				entryIterator.remove();
				currentEntry = null;
				detached(actionId, entry);
			}
		}
	}
}
