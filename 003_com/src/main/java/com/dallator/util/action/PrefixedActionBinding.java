package com.dallator.util.action;

import com.dallator.util.MapIterator;

import javax.swing.Action;

/**
 * Virtual forwarding of all entries of a pool with a given prefix 
 * to another action pool.
 */
public class PrefixedActionBinding {

	ActionMap source;
	ActionMap target;
	String prefix;
	private ActionPoolListener listener;

	/**
	 * Initializer.
	 */
	public PrefixedActionBinding() {
		super();
	}

	/**
	 * Initializer.
	 * Forwards all entries of the source pool to the target pool as
	 * actions with an id which is composed of the given prefix plus
	 * the name of the action in the source pool.
	 */
	public PrefixedActionBinding(String prefix, ActionMap source, ActionMap target) {
		super();
		attach(prefix, source, target);
	}

	/**
	 * Any earlier binding is undone before the new pool is copied; null arguments leave the
	 * current binding unchanged.
	 */
	private void attach(String prefix, ActionMap source, ActionMap target) {
		if (source != null && prefix != null && target != null) {
			detach();
			this.source = source;
			this.target = target;
			this.prefix = prefix;
			MapIterator i = source.iterator2();
			while (i.hasNext()) {
				// Copies the existing actions once; later changes arrive through the listener
				// registered below.
				target.put(prefixed((String)i.next()), (Action)i.getValue());
			}
			listener = new ForwardingListener();
			source.addListener(listener);
		}
	}

	/**
	 * Removes the forwarded actions from the target pool.
	 */
	public void detach() {
		// The listener is null when no binding is active, so detach does nothing in that case.
		if (listener != null) {
			source.removeListener(listener);
			listener = null;
			// Removes forwarded ids by the source's current names; an id already replaced in the
			// target by someone else is still removed.
			MapIterator i = source.iterator2();
			while (i.hasNext()) {
				target.remove2(prefixed((String)i.next()));
			}
			source = null;
			target = null;
			prefix = null;
		}
	}

	/**
	 * Plain concatenation, e.g. prefix "edit." and name "copy" give "edit.copy".
	 */
	String prefixed(String name) {
		StringBuffer buffer = new StringBuffer(prefix.length() + name.length());
		buffer.append(prefix);
		buffer.append(name);
		return buffer.toString();
	}


	/**
	 * Representation of a forwarding listener.
	 */
	final class ForwardingListener implements ActionPoolListener {
		public void actionAdded(ActionPoolEntry entry) {
			target.put(prefixed(entry.getActionId()), 
																							entry.getNewAction());
		}
		/**
		 * Replacing simply puts the new action under the same prefixed id again.
		 */
		public void actionReplaced(ActionPoolEntry entry) {
			actionAdded(entry);
		}
		public void actionRemoved(ActionPoolEntry entry) {
			target.remove2(prefixed(entry.getActionId()));
		}
	}
}
