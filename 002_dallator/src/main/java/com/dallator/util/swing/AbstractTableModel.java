package com.dallator.util.swing;

import com.dallator.util.GeneralUtils;
import com.dallator.util.ObserverList;
import com.dallator.util.beans.BeanObject;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * The abstract super-class for all table models. Further actions should be taken by extending subclasses.
 *
 */
public abstract class AbstractTableModel extends BeanObject implements TableModel {

	/**
	 * A single stateless dispatcher serves all table events, because TableModelListener has only
	 * tableChanged.
	 */
	private static final TableChangedDispatcher	tableChangedDispatcher	= new TableChangedDispatcher();

	/**
	 * Null means no listeners; it is set back to null when the last one is removed.
	 */
	private ObserverList listeners;

	/**
	 * Adds a new table model listener.
	 * @param	listener			The new listener.
	 */
	public void addTableModelListener(TableModelListener listener) {
		// Null listeners are ignored, so they never create the list.
		if (listener != null) {
			if (listeners == null) {
				listeners = new ObserverList();
			}
			listeners.add(listener);
		}
	}

	/**
	 * Removes a table model listener.
	 * @param	listener			The listener.
	 */
	public void removeTableModelListener(TableModelListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
			// Unlike the list model, no property change is fired when the last listener goes.
			if (listeners.isEmpty()) {
				listeners = null;
			}
		}
	}

	/**
	 * Checks if there are any registered table model listeners.
	 * @return	True if there are registered table model listeners. False if not.
	 */
	public final boolean hasListeners() {
		return listeners != null;
	}

	/**
	 * Fires a table structure changed event.
	 */
	protected final void fireStructureChanged() {
		if (listeners != null) {
			// HEADER_ROW as the first row tells listeners the structure changed, so columns are
			// rebuilt and not just rows redrawn.
			listeners.dispatchEvent(new TableModelEvent(this, TableModelEvent.HEADER_ROW), tableChangedDispatcher);
		}
	}

	/**
	 * Fires a table data changed event.
	 */
	protected final void fireDataChanged() {
		if (listeners != null) {
			// This constructor marks every row as changed, but the structure as kept.
			listeners.dispatchEvent(new TableModelEvent(this), tableChangedDispatcher);
		}
	}

	/**
	 * Fires a rows inserted event.
	 * @param	firstRow			The 1st row.
	 * @param	lastRow				The last row.
	 */
	protected final void fireRowsInserted(int firstRow, int lastRow) {
		if (listeners != null) {
			listeners.dispatchEvent(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT), tableChangedDispatcher);
		}
	}

	/**
	 * Fires a rows changed event.
	 * @param	firstRow			The 1st row.
	 * @param	lastRow				The last row.
	 */
	protected final void fireRowsChanged(int firstRow, int lastRow) {
		if (listeners != null) {
			listeners.dispatchEvent(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE), tableChangedDispatcher);
		}
	}

	/**
	 * Fires a rows deleted event.
	 * @param	firstRow			The 1st row.
	 * @param	lastRow				The last row.
	 */
	protected final void fireRowsDeleted(int firstRow, int lastRow) {
		if (listeners != null) {
			listeners.dispatchEvent(new TableModelEvent(this, firstRow, lastRow, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE), tableChangedDispatcher);
		}
	}

	/**
	 * Fires a cell changed event.
	 * @param	firstRow			The 1st row.
	 * @param	lastRow				The last row.
	 * @param	column				The column (pass {@link TableModelEvent#ALL_COLUMNS} for all columns).
	 */
	protected final void fireCellsChanged(int firstRow, int lastRow, int column) {
		if (listeners != null) {
			// Passing TableModelEvent.ALL_COLUMNS as column marks every cell in the rows as
			// changed.
			listeners.dispatchEvent(new TableModelEvent(this, firstRow, lastRow, column), tableChangedDispatcher);
		}
	}

	/**
	 * Fires a table changed event.
	 * @param	e					The event to fire.
	 */
	protected final void fireTableChanged(TableModelEvent e) {
		if (listeners != null) {
			listeners.dispatchEvent(e, tableChangedDispatcher);
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(GeneralUtils.getClassSimpleName(getClass()));
		buffer.append("[rowCount=\"");
		buffer.append(getRowCount());
		buffer.append("\",columnCount=\"");
		buffer.append(getColumnCount());
		buffer.append("\"]");
		return buffer.toString();
	}

	/**
	 * Dispatcher for table changed events.
	 */
	final static class TableChangedDispatcher implements ObserverList.EventHandler {
		public void handleEvent(Object observer, Object event) {
			((TableModelListener)observer).tableChanged((TableModelEvent)event);
		}
	}

}
