package com.dallator.util.swing;

import com.dallator.util.ListenerList;
import com.dallator.util.SystemUtils;
import com.dallator.util.beans.BeanObject;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
* This class implements methods of the <code>TableModel</code> interface. It
* takes care of the management of listeners and provides some convenience
* methods for generating <code>TableModelEvent</code>s and dispatching them
* to the listeners.
*
* @see ListenerList
* @see javax.swing.event.TableModelListener
* @see javax.swing.event.TableModelEvent
*/
public abstract class AbstractTableModel
	extends BeanObject
	implements TableModel
{
	/**
	* The notifier for {@link TableModelListener#tableChanged(TableModelEvent)
	* tableChanged} events.
	*/
	private static final TableChangedNotifier tableChangedNotifier = new TableChangedNotifier();


	/**
	* The listener list containing all the listeners of this model.
	*/
	private ListenerList tableListeners;

	/**
	* {@inheritDoc}
	*/
	public void addTableModelListener(final TableModelListener listener)
	{
		// A null listener is ignored, so only real listeners are ever stored.
		if (listener != null)
		{
			// The list is created lazily on the first add, so unobserved models carry no list.
			if (tableListeners == null)
			{
				tableListeners = new ListenerList<TableModelListener>();
			}
			tableListeners.add(listener);
		}
	}
	/**
	* {@inheritDoc}
	*/
	public void removeTableModelListener(final TableModelListener listener)
	{
		if (tableListeners != null)
		{
			tableListeners.remove(listener);

			// Setting the list back to null when it becomes empty keeps null meaning "no
			// listeners" for hasListeners and the fire methods.
			if (tableListeners.isEmpty())
			{
				// reclaim the memory
				tableListeners = null;
			}
		}
	}
	/**
	* Returns <code>true</code> if this model has any {@link
	* TableModelListener TableModelListeners}; <code>false</code>, otherwise.
	* @return Whether this model has any {@link TableModelListener
	* TableModelListeners}.
	*/
	public final boolean hasListeners()
	{
		// This is true exactly while at least one listener is registered.
		return (tableListeners != null);
	}

	/**
	* Notifies all {@link TableModelListener TableModelListeners} that have
	* registered that the table structure has changed.
	* @see javax.swing.event.TableModelListener
	* @see javax.swing.event.TableModelEvent
	*/
	protected final void fireStructureChanged()
	{
		if (tableListeners != null)
		{
			// An event for HEADER_ROW tells table listeners that the columns may have changed, not
			// just the rows.
			tableListeners.notify(new TableModelEvent(this, TableModelEvent.HEADER_ROW), tableChangedNotifier);
		}
	}
	/**
	* Notifies all listeners that have registered interest for notification on
	* this event type that the table data has changed.
	* @see javax.swing.event.TableModelListener
	* @see javax.swing.event.TableModelEvent
	*/
	protected final void fireDataChanged()
	{
		if (tableListeners != null)
		{
			// The single-argument event marks all rows as changed, so listeners reread the whole
			// table.
			tableListeners.notify(new TableModelEvent(this), tableChangedNotifier);
		}
	}
	/**
	* Notifies all listeners that have registered interest for notification on
	* this event type.
	* The event instance is lazily created using the parameters passed into the
	* fire method.
	* @param firstRow the first row that changed.
	* @param lastRow the last row that changed.
	* @see javax.swing.event.TableModelListener
	* @see javax.swing.event.TableModelEvent
	*/
	protected final void fireRowsInserted(final int firstRow, final int lastRow)
	{
		if (tableListeners != null)
		{
			// The event covers rows firstRow through lastRow inclusive across all columns; for
			// example, 3 and 4 report two inserted rows.
			tableListeners.notify(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT), tableChangedNotifier);
		}
	}
	/**
	* Notifies all listeners that have registered interest for notification on
	* this event type.
	* The event instance is lazily created using the parameters passed into the
	* fire method.
	* @param firstRow the first row that changed.
	* @param lastRow the last row that changed.
	* @see javax.swing.event.TableModelListener
	* @see javax.swing.event.TableModelEvent
	*/
	protected final void fireRowsChanged(final int firstRow, final int lastRow)
	{
		if (tableListeners != null)
		{
			// Rows firstRow through lastRow, across all columns, are reported as updated.
			tableListeners.notify(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE), tableChangedNotifier);
		}
	}
	/**
	* Notifies all listeners that have registered interest for notification on
	* this event type.
	* The event instance is lazily created using the parameters passed into the
	* fire method.
	* @param firstRow the first row that changed.
	* @param lastRow the last row that changed.
	* @see javax.swing.event.TableModelListener
	* @see javax.swing.event.TableModelEvent
	*/
	protected final void fireRowsDeleted(final int firstRow, final int lastRow)
	{
		if (tableListeners != null)
		{
			// Rows firstRow through lastRow are reported as deleted, so the indices refer to
			// positions before the deletion.
			tableListeners.notify(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE), tableChangedNotifier);
		}
	}
	/**
	* Notifies all listeners that have registered interest for notification on
	* this event type.
	* The event instance is lazily created using the parameters passed into the
	* fire method.
	* @param firstRow the first row that changed.
	* @param lastRow the last row that changed.
	* @param specificCell the column that changed.
	* @see javax.swing.event.TableModelListener
	* @see javax.swing.event.TableModelEvent
	*/
	protected final void fireCellsChanged(final int firstRow, final int lastRow, final int specificCell)
	{
		if (tableListeners != null)
		{
			// Only the one column given by specificCell is reported as updated, across rows
			// firstRow through lastRow.
			tableListeners.notify(new TableModelEvent(this, firstRow, lastRow, specificCell), tableChangedNotifier);
		}
	}

	/**
	* Notifies all listeners that have registered interest for notification on
	* this event type.
	* @param event the {@link TableModelEvent} to be forwarded.
	* @see javax.swing.event.TableModelListener
	* @see javax.swing.event.TableModelEvent
	*/
	protected final void fireTableChanged(final TableModelEvent event)
	{
		if (tableListeners != null)
		{
			// Every fire method shares one stateless notifier; only the event differs between
			// calls.
			tableListeners.notify(event, tableChangedNotifier);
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
		result.append("[rowCount=\"");
		result.append(getRowCount());
		result.append("\",columnCount=\"");
		result.append(getColumnCount());
		result.append("\"]");
		return result.toString();
	}


	// ----------------------------------------------------------------------
	//	Table Changed Event Notifier
	// ----------------------------------------------------------------------
	static final class TableChangedNotifier
		implements ListenerList.Notifier
	{
		/**
		 * The casts hold because only TableModelListeners are added and only TableModelEvents are
		 * fired through this notifier.
		 */
		@Override
		public void notify(final Object listener, final Object event)
		{
			((TableModelListener)listener).tableChanged((TableModelEvent)event);
		}

	}
}
