package com.dallator.util.swing;

import com.dallator.util.GeneralUtils;
import com.dallator.util.ObserverList;
import com.dallator.util.beans.BeanObject;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;

/**
 * The abstract super-class for all tree models. Further actions should be taken by extending subclasses.
 */
public abstract class AbstractTreeModel extends BeanObject implements TreeModel {

	/**
	 * One stateless dispatcher per TreeModelListener method, shared by all tree models.
	 */
	private static final NodesChangedDispatcher		nodesChangedDispatcher		= new NodesChangedDispatcher();
	private static final NodesInsertedDispatcher	nodesInsertedDispatcher		= new NodesInsertedDispatcher();
	private static final NodesRemovedDispatcher		nodesRemovedDispatcher		= new NodesRemovedDispatcher();
	private static final StructureChangedDispatcher	structureChangedDispatcher	= new StructureChangedDispatcher();

	/**
	 * Null means no listeners; hasListeners() and the fire methods depend on that.
	 */
	private ObserverList listeners;

	/**
	 * Adds a new tree model listener.
	 * @param	listener			The new listener.
	 */
	public void addTreeModelListener(TreeModelListener listener) {
		if (listener != null) {
			if (listeners == null) {
				listeners = new ObserverList();
			}
			listeners.add(listener);
		}
	}

	/**
	 * Removes a tree model listener.
	 * @param	listener			The listener.
	 */
	public void removeTreeModelListener(TreeModelListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
			// The list is dropped once empty, so a later add starts a fresh ObserverList.
			if (listeners.isEmpty()) {
				listeners = null;
			}
		}
	}

	/**
	 * Checks if there are any registered tree model listeners.
	 * @return	True if there are registered tree model listeners. False if not.
	 */
	public final boolean hasListeners() {
		return listeners != null;
	}

	/**
	 * Fires a changed event.
	 * @param	event				The event.
	 */
	protected final void fireChangedEvent(TreeModelEvent event) {
		// The caller builds the event, path and child indices included; it is passed on as given.
		if (listeners != null) {
			listeners.dispatchEvent(event, nodesChangedDispatcher);
		}
	}

	/**
	 * Fires an inserted event.
	 * @param	event				The event.
	 */
	protected final void fireInsertedEvent(TreeModelEvent event) {
		if (listeners != null) {
			listeners.dispatchEvent(event, nodesInsertedDispatcher);
		}
	}

	/**
	 * Fires a removed event.
	 * @param	event				The event.
	 */
	protected final void fireRemovedEvent(TreeModelEvent event) {
		if (listeners != null) {
			listeners.dispatchEvent(event, nodesRemovedDispatcher);
		}
	}

	/**
	 * Fires a structure changed event.
	 * @param	event				The event.
	 */
	protected final void fireStructureEvent(TreeModelEvent event) {
		if (listeners != null) {
			listeners.dispatchEvent(event, structureChangedDispatcher);
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(GeneralUtils.getClassSimpleName(getClass()));
		buffer.append("[root=\"");
		buffer.append(getRoot());
		buffer.append("\"]");
		return buffer.toString();
	}

	/**
	 * Dispatcher for nodes changed events.
	 */
	final static class NodesChangedDispatcher implements ObserverList.EventHandler {
		public void handleEvent(Object observer, Object event) {
			((TreeModelListener)observer).treeNodesChanged((TreeModelEvent)event);
		}
	}

	/**
	 * Dispatcher for nodes inserted events.
	 */
	final static class NodesInsertedDispatcher implements ObserverList.EventHandler {
		public void handleEvent(Object observer, Object event) {
			((TreeModelListener)observer).treeNodesInserted((TreeModelEvent)event);
		}
	}

	/**
	 * Dispatcher for nodes removed events.
	 */
	final static class NodesRemovedDispatcher implements ObserverList.EventHandler {
		public void handleEvent(Object observer, Object event) {
			((TreeModelListener)observer).treeNodesRemoved((TreeModelEvent)event);
		}
	}

	/**
	 * Dispatcher for  structure changed events.
	 */
	final static class StructureChangedDispatcher implements ObserverList.EventHandler {
		public void handleEvent(Object observer, Object event) {
			((TreeModelListener)observer).treeStructureChanged((TreeModelEvent)event);
		}
	}

}
