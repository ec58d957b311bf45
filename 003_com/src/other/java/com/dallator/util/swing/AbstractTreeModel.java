package com.dallator.util.swing;

import com.dallator.util.ListenerList;
import com.dallator.util.SystemUtils;
import com.dallator.util.beans.BeanObject;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;

/**
* This class is a base implementation of the {@link TreeModel} interface. It
* provides basic management of {@link TreeModelListener}s and firing of
* pre-defined events.
*/
public abstract class AbstractTreeModel
	extends BeanObject
	implements TreeModel
{
	/**
	* The notifier for calling {@link TreeModelListener#treeNodesChanged
	* treeNodesChanged} on all {@link #treeListeners registered listeners}.
	*/
	private static final TreeNodesChangedNotifier treeChangedNotifier = new TreeNodesChangedNotifier();
	/**
	* The notifier for calling {@link TreeModelListener#treeNodesInserted
	* treeNodesInserted} on all {@link #treeListeners registered listeners}.
	*/
	private static final TreeNodesInsertedNotifier treeNodesInsertedNotifier = new TreeNodesInsertedNotifier();
	/**
	* The notifier for calling {@link TreeModelListener#treeNodesRemoved
	* treeNodesRemoved} on all {@link #treeListeners registered listeners}.
	*/
	private static final TreeNodesRemovedNotifier treeNodesRemovedNotifier = new TreeNodesRemovedNotifier();
	/**
	* The notifier for calling {@link TreeModelListener#treeStructureChanged
	* treeStructureChanged} on all {@link #treeListeners registered listeners}.
	*/
	private static final TreeStructureChangedNotifier treeStructureChangedNotifier = new TreeStructureChangedNotifier();


	/**
	* The listeners to this tree.
	*/
	private ListenerList treeListeners;

	// Registering Listeners
	/**
	* {@inheritDoc}
	*/
	public void addTreeModelListener(final TreeModelListener listener)
	{
		// A null listener is ignored, and the list is built only for the first real listener.
		if (listener != null)
		{
			if (treeListeners == null)
			{
				treeListeners = new ListenerList<TreeModelListener>();
			}
			treeListeners.add(listener);
		}
	}
	/**
	* {@inheritDoc}
	*/
	public void removeTreeModelListener(final TreeModelListener listener)
	{
		if (treeListeners != null)
		{
			// Removing an unknown listener still reaches the emptiness check below.
			treeListeners.remove(listener);

			// Setting the list back to null when it becomes empty keeps null meaning "no
			// listeners".
			if (treeListeners.isEmpty())
			{
				// reclaim the memory
				treeListeners = null;
			}
		}
	}
	/**
	* Returns <code>true</code> if this model has any {@link
	* TreeModelListener TreeModelListeners}; <code>false</code>, otherwise.
	* @return Whether this model has any {@link TreeModelListener
	* TreeModelListeners}.
	*/
	public final boolean hasListeners()
	{
		// This is true exactly while at least one listener is registered.
		return (treeListeners != null);
	}


	// Invoke These Methods To Notify TreeModelListeners
	/**
	* Forwards the given notification event to all {@link TreeModelListener
	* TreeModelListeners} that have registered.
	* @param evt the {@link TreeModelEvent} to be forwarded.
	* @see javax.swing.event.TreeModelListener
	* @see javax.swing.event.TreeModelEvent
	*/
	protected final void fireChangedEvent(final TreeModelEvent evt)
	{
		if (treeListeners != null)
		{
			// Each fire method differs only in the shared static notifier it uses; the notifier
			// decides which listener method is called.
			treeListeners.notify(evt, treeChangedNotifier);
		}
	}
	/**
	* Forwards the given notification event to all {@link TreeModelListener
	* TreeModelListeners} that have registered.
	* @param evt  the {@link TreeModelEvent} to be forwarded.
	* @see javax.swing.event.TreeModelListener
	* @see javax.swing.event.TreeModelEvent
	*/
	protected final void fireInsertedEvent(final TreeModelEvent evt)
	{
		if (treeListeners != null)
		{
			// The event is passed on unchanged, so the caller must fill in the parent path, child
			// indices and children.
			treeListeners.notify(evt, treeNodesInsertedNotifier);
		}
	}

	/**
	* Forwards the given notification event to all {@link TreeModelListener
	* TreeModelListeners} that have registered.
	* @param evt the {@link TreeModelEvent} to be forwarded.
	* @see javax.swing.event.TreeModelListener
	* @see javax.swing.event.TreeModelEvent
	*/
	protected final void fireRemovedEvent(final TreeModelEvent evt)
	{
		if (treeListeners != null)
		{
			// The event is passed on unchanged, so its child indices should be the positions the
			// removed nodes had before removal.
			treeListeners.notify(evt, treeNodesRemovedNotifier);
		}
	}

	/**
	* Forwards the given notification event to all {@link TreeModelListener
	* TreeModelListeners} that have registered.
	* @param evt the {@link TreeModelEvent} to be forwarded.
	* @see javax.swing.event.TreeModelListener
	* @see javax.swing.event.TreeModelEvent
	*/
	protected final void fireStructureEvent(final TreeModelEvent evt)
	{
		if (treeListeners != null)
		{
			// A structure event tells listeners to rebuild everything below the event's path.
			treeListeners.notify(evt, treeStructureChangedNotifier);
		}
	}

	// ----------------------------------------------------------------------
	//	Object Overrides
	// ----------------------------------------------------------------------
	/**
	* Returns a string representation of this model.
	* @return A string representation of this model.
	*/
	@Override
	public String toString()
	{
		final StringBuffer result = new StringBuffer();
		result.append(SystemUtils.getClassSimpleName(getClass()));
		result.append("[root=\"");
		// Only the root is printed, not the whole tree, so the output stays short for large trees.
		result.append(getRoot());
		result.append("\"]");
		return result.toString();
	}


	// ----------------------------------------------------------------------
	//	Notifier
	// ----------------------------------------------------------------------
	/**
	* This inner class is a {@link ListenerList.Notifier} for the event firing
	* mechanism of the {@link TreeModelListener#treeNodesChanged
	* treeNodesChanged} event.
	*/
	static final class TreeNodesChangedNotifier
		implements ListenerList.Notifier
	{
		/**
		* {@inheritDoc}
		*/
		@Override
		public void notify(final Object listener, final Object event)
		{
			((TreeModelListener)listener).treeNodesChanged((TreeModelEvent)event);
		}
	}
	/**
	* This inner class is a {@link ListenerList.Notifier} for the event firing
	* mechanism of the {@link TreeModelListener#treeNodesInserted
	* treeNodesInserted} event.
	*/
	static final class TreeNodesInsertedNotifier
		implements ListenerList.Notifier
	{
		/**
		* {@inheritDoc}
		*/
		@Override
		public void notify(final Object listener, final Object event)
		{
			((TreeModelListener)listener).treeNodesInserted((TreeModelEvent)event);
		}
	}
	/**
	* This inner class is a {@link ListenerList.Notifier} for the event firing
	* mechanism of the {@link TreeModelListener#treeNodesRemoved
	* treeNodesRemoved} event.
	*/
	static final class TreeNodesRemovedNotifier
		implements ListenerList.Notifier
	{
		/**
		* {@inheritDoc}
		*/
		@Override
		public void notify(final Object listener, final Object event)
		{
			((TreeModelListener)listener).treeNodesRemoved((TreeModelEvent)event);
		}
	}
	/**
	* This inner class is a {@link ListenerList.Notifier} for the event firing
	* mechanism of the {@link TreeModelListener#treeStructureChanged
	* treeStructureChanged} event.
	*/
	static final class TreeStructureChangedNotifier
		implements ListenerList.Notifier
	{
		/**
		* {@inheritDoc}
		*/
		@Override
		public void notify(final Object listener, final Object event)
		{
			((TreeModelListener)listener).treeStructureChanged((TreeModelEvent)event);
		}
	}
}
