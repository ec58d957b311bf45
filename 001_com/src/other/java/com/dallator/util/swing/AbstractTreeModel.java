package com.dallator.util.swing;

import com.dallator.util.ListenerList;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanObject;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;

/**
 * Abstract implementation of the {@link TreeModel} interface. Sub-classes must
 * implement the following methods to fullfill the
 * {@link javax.swing.tree.TreeModel} interface:
 * 
 * <p>
 * <code>Object getRoot();</code><br>
 * <code>Object getChild(Object parent, int index);</code><br>
 * <code>int getChildCount(Object parent);</code><br>
 * <code>boolean isLeaf(Object node);</code><br>
 * <code>int getIndexOfChild(Object parent, Object child);</code><br>
 * <code>void valueForPathChanged(TreePath path, Object newValue);</code>
 * </p>
 * 
 * This class provides fire event methods for changing tree nodes, such as:
 * <code>fireStructureEvent(javax.swing.event.TreeModelEvent event)</code>.
 */
public abstract class AbstractTreeModel extends BeanObject implements TreeModel {

	// static data

	/**
	 * IteratorHandler for firing an treeNodesChanged event to a single listener.
	 */
	private static final TreeNodesChangedHandler treeNodesChangedHandler = new TreeNodesChangedHandler();
	/**
	 * IteratorHandler for firing an treeNodesInserted event to a single listener.
	 */
	private static final TreeNodesInsertedHandler treeNodesInsertedHandler = new TreeNodesInsertedHandler();
	/**
	 * IteratorHandler for firing an treeNodesRemoved event to a single listener.
	 */
	private static final TreeNodesRemovedHandler treeNodesRemovedHandler = new TreeNodesRemovedHandler();
	/**
	 * IteratorHandler for firing an treeStructureChanged event to a single listener.
	 */
	private static final TreeStructureChangedHandler treeStructureChangedHandler = new TreeStructureChangedHandler();

	// instance data

	/**
	 * Optional ListenerList to store attached listeners.
	 */
	private ListenerList listeners;

	/**
	 * Adds a listener for the TreeModelEvent posted after the tree changes.
	 * 
	 * @param l
	 *            the <code>TreeModelListener</code> to add
	 * @see #removeTreeModelListener
	 */
	public void addTreeModelListener(final TreeModelListener l) {
		// Null listeners are ignored. No property change is fired here either.
		if (l != null) {
			// is the list of listener already created?
			if (listeners == null) {
				// The list is created lazily on the first add.
				listeners = new ListenerList();
			}
			// add the listener
			listeners.add(l);
		}
	}

	/**
	 * Removes a listener previously added with <code>addTreeModelListener()</code>.
	 * 
	 * @see #addTreeModelListener
	 * @param l
	 *            the listener to remove
	 */
	public void removeTreeModelListener(final TreeModelListener l) {
		// This does nothing if no listener was ever added.
		if (listeners != null) {
			// remove the listener
			listeners.remove(l);
			// The empty list is released so the fire methods skip all work.
			if (listeners.isEmpty()) {
				// allow garbage collection
				listeners = null;
			}
		}
	}

	/**
	 * Indicates if at least one {@link TreeModelListener} is attached.
	 * 
	 * @return boolean value indicating if at least one TreeModelListener is
	 *         attached.
	 */
	public final boolean hasListeners() {
		// This is true exactly while at least one listener is stored.
		return (listeners != null);
	}

	/**
	 * Fires a <code>treeNodesChanged</code> event.
	 * 
	 * @param l
	 *            the TreeModelEvent
	 */
	protected final void fireChangedEvent(final TreeModelEvent l) {
		if (listeners != null) {
			// The parameter is the event itself, despite the name l; it is passed to each listener
			// unchanged.
			listeners.fireEvent(l, treeNodesChangedHandler);
		}
	}

	/**
	 * Fires a <code>treeNodesInserted</code> event.
	 * 
	 * @param l
	 *            the TreeModelEvent
	 */
	protected final void fireInsertedEvent(final TreeModelEvent l) {
		if (listeners != null) {
			// The event should name the parent path and the child indexes after the insertion.
			listeners.fireEvent(l, treeNodesInsertedHandler);
		}
	}

	/**
	 * Fires a <code>treeNodesRemoved</code> event.
	 * 
	 * @param l
	 *            the TreeModelEvent
	 */
	protected final void fireRemovedEvent(final TreeModelEvent l) {
		if (listeners != null) {
			// The event should name the removed children and their indexes from before the
			// removal.
			listeners.fireEvent(l, treeNodesRemovedHandler);
		}
	}

	/**
	 * Fires a <code>treeStructureChanged</code> event.
	 * 
	 * @param l
	 *            the TreeModelEvent
	 */
	protected final void fireStructureEvent(final TreeModelEvent l) {
		if (listeners != null) {
			// This makes listeners such as JTree reload the whole subtree below the event path.
			listeners.fireEvent(l, treeStructureChangedHandler);
		}
	}

	/**
	 * Returns a string that displays and identifies this object's properties. The String is formated like:<br> 
	 * &lt;classname&gt;[root="&lt;root&gt;"]
	 * @return a String representation of this object. 
	 */									
	public String toString() {
		StringBuffer result = new StringBuffer();
		// append classname (w/o package)
		result.append(SystemToolkit.getSimpleClassName(this.getClass()));
		result.append("[root=\"");
		// Only the root is printed, not the whole tree, so the output stays short for large
		// models.
		result.append(getRoot());
		result.append("\"]");
		return result.toString();
	}

	// private classes

	/**
	 * Handles firing an treeNodesChanged event to a single TreeModelListener.
	 * 
	 */
	static final class TreeNodesChangedHandler implements ListenerList.SingleParamHandler {

		// public methods

		/**
		 * Fires an treeNodesChanged event to a single TreeModelListener.
		 * 
		 * @param listener
		 *            the listener.
		 * @param event
		 *            the event to fire.
		 */
		public void handleEvent(final Object listener, final Object event) {
			((TreeModelListener) listener).treeNodesChanged((TreeModelEvent) event);
		}
	}

	/**
	 * Handles firing an treeNodesInserted event to a single TreeModelListener.
	 * 
	 */
	static final class TreeNodesInsertedHandler implements ListenerList.SingleParamHandler {

		// public methods

		/**
		 * Fires an treeNodesInserted event to a single TreeModelListener.
		 * 
		 * @param listener
		 *            the listener.
		 * @param event
		 *            the event to fire.
		 */
		public void handleEvent(final Object listener, final Object event) {
			((TreeModelListener) listener).treeNodesInserted((TreeModelEvent) event);
		}
	}

	/**
	 * Handles firing an treeNodesRemoved event to a single TreeModelListener.
	 * 
	 */
	static final class TreeNodesRemovedHandler implements ListenerList.SingleParamHandler {

		// public methods

		/**
		 * Fires an treeNodesRemoved event to a single TreeModelListener.
		 * 
		 * @param listener
		 *            the listener.
		 * @param event
		 *            the event to fire.
		 */
		public void handleEvent(final Object listener, final Object event) {
			((TreeModelListener) listener).treeNodesRemoved((TreeModelEvent) event);
		}
	}

	/**
	 * Handles firing an treeStructureChanged event to a single TreeModelListener.
	 * 
	 */
	static final class TreeStructureChangedHandler implements ListenerList.SingleParamHandler {

		// public methods

		/**
		 * Fires an treeStructureChanged event to a single TreeModelListener.
		 * 
		 * @param listener
		 *            the listener.
		 * @param event
		 *            the event to fire.
		 */
		public void handleEvent(final Object listener, final Object event) {
			((TreeModelListener) listener).treeStructureChanged((TreeModelEvent) event);
		}
	}
}
