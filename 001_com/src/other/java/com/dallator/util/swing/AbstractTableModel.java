package com.dallator.util.swing;

import com.dallator.util.ListenerList;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanObject;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Abstract implementation of the {@link TableModel} interface.
 */
public abstract class AbstractTableModel extends BeanObject implements TableModel {

	// static data

	/**
	 * IteratorHandler for firing an table changed event to a single listener.
	 */
	private static final TableChangedHandler tableChangedHandler = new TableChangedHandler();

	// instance data

	/**
	 * Optional ListenerList to store attached listeners.
	 */
	private ListenerList listeners;

	/**
	 * Add a listener to the list that's notified each time a change to the
	 * TableModel occurs.
	 * 
	 * @param l
	 *            the TableModelListener
	 */
	public void addTableModelListener(final TableModelListener l) {
		// Null listeners are ignored. Unlike the list model, this class fires no hasListeners
		// property change.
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
	 * Removes a TableModelListener from the model.
	 * 
	 * @param l
	 *            the <code>TableModelListener</code> to be removed
	 */
	public void removeTableModelListener(final TableModelListener l) {
		// This does nothing if no listener was ever added.
		if (listeners != null) {
			// remove the listener
			listeners.remove(l);
			// The emptied list is released so hasListeners() can simply check for null.
			if (listeners.isEmpty()) {
				// allow garbage collection
				listeners = null;
			}
		}
	}

	/**
	 * Indicates if at least one {@link TableModelListener} is attached.
	 * 
	 * @return boolean value indicating if at least one TableModelListener is
	 *         attached.
	 */
	public final boolean hasListeners() {
		// This is true exactly while at least one listener is stored.
		return (listeners != null);
	}

	// Event firing methods

	/**
	 * Fires an event that reports that the number and/or type of columns
	 * have changed.
	 */
	protected final void fireStructureChanged() {
		if (listeners != null) {
			// HEADER_ROW as the row tells JTable that the columns changed, which makes it rebuild
			// its columns.
			listeners.fireEvent(new TableModelEvent(this, TableModelEvent.HEADER_ROW), tableChangedHandler);
		}
	}

	/**
	 * Fires an event that reports that the table data
	 * have changed.
	 */
	protected final void fireDataChanged() {
		if (listeners != null) {
			// This single-argument event covers all rows, so listeners treat every row as possibly
			// changed.
			listeners.fireEvent(new TableModelEvent(this), tableChangedHandler);
		}
	}

	/**
	 * Fires an event that reports that the data in the specified TableModel have been INSERTED
	 * between the given indexes including.
	 * @param firstRow index of the first row that have been inserted. 
	 * @param lastRow index of the last row that have been inserted. 
	 */
	protected final void fireRowsInserted(final int firstRow, final int lastRow) {
		if (listeners != null) {
			// Both row bounds are inclusive; for example, 2 and 4 reports three inserted rows.
			listeners.fireEvent(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT), tableChangedHandler);
		}
	}

	/**
	 * Fires an event that reports that the data in the specified TableModel have changed
	 * between the given indexes including.
	 * @param firstRow index of the first row that have changed. 
	 * @param lastRow index of the last row that have changed. 
	 */
	protected final void fireRowsChanged(final int firstRow, final int lastRow) {
		if (listeners != null) {
			// This event applies to all columns of the given rows, both bounds inclusive.
			listeners.fireEvent(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE), tableChangedHandler);
		}
	}

	/**
	 * Fires an event that reports that the data in the specified TableModel have been DELETED
	 * between the given indexes including.
	 * @param firstRow index of the first row that have been deleted. 
	 * @param lastRow index of the last row that have been deleted. 
	 */
	protected final void fireRowsDeleted(final int firstRow, final int lastRow) {
		if (listeners != null) {
			// The indexes refer to the rows as they were before the deletion.
			listeners.fireEvent(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE), tableChangedHandler);
		}
	}

	/**
	 * Fires an event that reports that the data in the specified TableModel have changed
	 * between the given row indexes including in the specified column.
	 * @param firstRow index of the first row that have been changed. 
	 * @param lastRow index of the last row that have been changed. 
	 * @param column the index of the column that have changed.
	 */
	protected final void fireCellsChanged(final int firstRow, final int lastRow, final int column) {
		if (listeners != null) {
			// The column is a model column index, or TableModelEvent.ALL_COLUMNS.
			listeners.fireEvent(new TableModelEvent(this, firstRow, lastRow, column), tableChangedHandler);
		}
	}

	/**
	 * Fire a <code>TableModelEvent</code>.
	 * 
	 * @param event
	 *            the <code>TableModelEvent</code> to fire.
	 */
	protected final void fireTableChanged(final TableModelEvent event) {
		if (listeners != null) {
			// This forwards a prebuilt event unchanged to every listener.
			listeners.fireEvent(event, tableChangedHandler);
		}
	}

	/**
	 * Returns a string that displays and identifies this object's properties.
	 * The String is formated like: <br> &lt;classname&gt;[rowCount="&lt;number of rows&gt;",columnCount="&lt;number of columns&gt;"]
	 * 
	 * @return a String representation of this object.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		// append classname (w/o package)
		result.append(SystemToolkit.getSimpleClassName(this.getClass()));
		result.append("[rowCount=\"");
		// This calls the subclass counts, so toString fails if they fail on a partially built
		// model.
		result.append(getRowCount());
		result.append("\",columnCount=\"");
		result.append(getColumnCount());
		result.append("\"]");
		return result.toString();
	}

	// private classes

	/**
	 * Handles firing an tableChanged event to a single {@link TableModelListener}.
	 * 
	 */
	static final class TableChangedHandler implements ListenerList.SingleParamHandler {

		// public methods

		/**
		 * Fires an tableChanged event to a single {@link TableModelListener}.
		 * 
		 * @param listener
		 *            the listener.
		 * @param event
		 *            the event to fire.
		 */
		public void handleEvent(final Object listener, final Object event) {
			((TableModelListener) listener).tableChanged((TableModelEvent) event);
		}
	}
}
