package com.dallator.xml.tools.marthainspector.editors;

import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.ObservableListModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * This is the editor component for lists of bean values.
 * It shows the values in a single column table with the buttons
 * Add, Remove and Remove All.
 */
public class BeanListEditor extends JPanel implements ValueEditor
    {
    private ObservableListModel bean = null;

    private boolean flag = false;

    private String name = null;

    private int visibleColumns = 0;

    private int visibleRows = 0;

    private boolean loaded = false;

    private JTable table = null;
    private EditableTableModel model = null;


    // buttons
    private JButton addButton = null;
    private JButton removeButton = null;
    private JButton removeAllButton = null;

    /**
     * Construct a new BeanListEditor
     * @param beanList the BeanProperty this editor edits.
     */

    public BeanListEditor(final BeanProperty beanList)
        {
        super();

        // get bean and column name
        this.bean = (ObservableListModel) beanList.getPropertyObjectValue();
        // The column name is fixed, so getName and collectNames always report the same value for
        // every list property.
        this.name = "name";

        // editor shape
        this.visibleColumns = 32;
        this.visibleRows = 10;

        // create layout
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(6, 3, 3, 3));

        JPanel tableArea = new JPanel();
        tableArea.setLayout(new BorderLayout());
        add(tableArea, BorderLayout.NORTH);

        // create table
        table = new JTable();
        // No header is shown because the table has a single unnamed column.
        table.setTableHeader(null);
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The Remove button follows the selection, so it is enabled only while at least one row is
        // selected.
        table.getSelectionModel().addListSelectionListener(new SelectionListener());

        ListScrollPane listPane = new ListScrollPane();
        listPane.getViewport().setOpaque(false);
        tableArea.add(listPane, BorderLayout.CENTER);
        listPane.setViewportView(table);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(new EmptyBorder(0, 3, 0, 0));
        buttonPanel.setLayout(new BorderLayout());
        tableArea.add(buttonPanel, BorderLayout.EAST);

        JPanel actionPanel = new JPanel();
        actionPanel.setLayout(new GridLayout(3, 1, 0, 2));
        buttonPanel.add(actionPanel, BorderLayout.NORTH);

        addButton = new JButton("Add");
        addButton.addActionListener(new AddRowListener());
        actionPanel.add(addButton);

        removeButton = new JButton("Remove");
        removeButton.addActionListener(new RemoveRowsListener());
        actionPanel.add(removeButton);

        removeAllButton = new JButton("Remove All");
        removeAllButton.addActionListener(new RemoveAllListener());
        actionPanel.add(removeAllButton);

        // The editor starts loaded, so the table shows a copy of the bean's list right after
        // construction.
        load();
        }

    /**
     * Load data to the table
     */

    public void load()
        {
        // Calling load twice keeps the existing cache, so edits not yet committed survive.
        if (!loaded)
            {
            model = new BeanListModel();
            model.load();
            table.setModel(model);
            updateRemoveButton();
            updateRemoveAllButton();
            loaded = true;
            }
        }

    /**
     * Unload the table and discard the cached data
     */

    public void unload()
        {
        if (loaded)
            {
            // The cached rows are dropped without a commit, so uncommitted edits are lost.
            model.clear();
            model = null;
            table.setModel(new DefaultTableModel());
            updateRemoveButton();
            updateRemoveAllButton();
            loaded = false;
            }
        }

    /**
     * this methods makes the values in the table effective
     */

    @Override
    public void saveValue()
        {
        // Edits reach the bean only here; before this they live in the row cache alone.
        if (loaded)
            {
            if (table.isEditing())
                table.getCellEditor().stopCellEditing();
            model.commit();
            }
        }

    /**
     * Does nothing.
     */

    public void refresh()
        {
        }

    /**
     * Does nothing.
     */

    public void setActive(boolean isActive)
        {

        }

    /**
     * this editor is never dirty.
     */

    public boolean isDirty()
        {
        return false;
        }

    public ObservableListModel getProperty()
        {
        return bean;
        }

    @Override
    public String getName()
        {
        return name;
        }

    public int getPriority()
        {
        return 0;
        }

    /**
     * Collect the names of all edited controls. Return the column name this
     * editor edits
     * @param list The list to collect the names of all edited properties.
     */

    public void collectNames(final ArrayList list)
        {
        if (list != null)
            list.add(name);
        }

    /**
     * Must be called after every model or selection change, or the button state goes stale.
     */
    private void updateRemoveButton()
        {
        removeButton.setEnabled(!table.getSelectionModel().isSelectionEmpty());
        }

    /**
     * With no model, as after unload, Remove All stays disabled.
     */
    private void updateRemoveAllButton()
        {
        if (model != null)
            removeAllButton.setEnabled(!model.isEmpty());
        else
            removeAllButton.setEnabled(false);
        }

    private interface EditableTableModel extends TableModel
        {

        /**
         * load the initial values to the cached data of table model
         */

        void load();


        void clear();

        /**
         * insert a row at the specified position. the data is kept in the
         * cache and not be effective until call commit
         */

        void insertRow(Object value, int position);


        void removeRow(int position);

        /**
         * Remove all rows from the data model.
         */

        void removeAllRows();


        boolean isEmpty();

        /**
         * commit the change of table to the bean.
         */

        void commit();
        }

    /**
     * a table model that caches the values of the bean
     */

    private class BeanListModel implements EditableTableModel
        {
        // row cache
        private ArrayList rows;

        // registered table model listeners
        private ArrayList listeners;

        public BeanListModel()
            {
            rows = new ArrayList();
            listeners = new ArrayList(1);
            }

        /**
         * load the initial values to the cached data of table model
         */

        @Override
        public void load()
            {
            // Appends to the cache, so it expects an empty cache, as given by a fresh model.
            int size = bean.getSize();
            for (int i = 0; i < size; i++)
                rows.add(bean.get(i));
            }


        @Override
        public void clear()
            {
            rows.clear();
            }

        /**
         * commit the change of table to the bean.
         */

        @Override
        public void commit()
            {
            // only overwrite the bean if its data differs from the table
            if (!bean.equalsList(rows))
                {
                // Clearing and re-adding replaces the whole bean list, so its order matches the
                // table row for row.
                bean.clear();
                bean.addAll(rows);
                }
            }

        @Override
        public void addTableModelListener(final TableModelListener l)
            {
            if (l != null)
                listeners.add(l);
            }

        @Override
        public void removeTableModelListener(final TableModelListener l)
            {
            if (l != null)
                listeners.remove(l);
            }

        @Override
        public int getColumnCount()
            {
            return 1;
            }

        @Override
        public String getColumnName(final int columnIndex)
            {
            return "";
            }

        @Override
        public Class getColumnClass(final int columnIndex)
            {
            return String.class;
            }

        @Override
        public int getRowCount()
            {
            return rows.size();
            }

        @Override
        public void setValueAt(final Object value, final int rowIndex, final int columnIndex)
            {
            // Out-of-range indexes are ignored rather than thrown.
            if ((rowIndex >= 0) && (rowIndex < rows.size()))
                {
                rows.set(rowIndex, value);
                updateRemoveAllButton();
                fireTableChanged(new TableModelEvent(this, rowIndex, rowIndex, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE));
                }
            }

        @Override
        public Object getValueAt(final int rowIndex, final int columnIndex)
            {
            if ((rowIndex >= 0) && (rowIndex < rows.size()))
                return rows.get(rowIndex);
            else
                return null;
            }

        @Override
        public boolean isCellEditable(final int rowIndex, final int columnIndex)
            {
            return true;
            }

        @Override
        public void insertRow(final Object value, final int position)
            {
            // position may equal the row count to append; a larger value makes ArrayList throw.
            rows.add(position, value);
            updateRemoveAllButton();
            fireTableChanged(new TableModelEvent(this, position, position, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
            }

        @Override
        public void removeRow(final int position)
            {
            int lastRow = rows.size();
            // A position outside 0..size-1 is ignored, so removing from an empty list does
            // nothing.
            if ((lastRow > 0) && (position >= 0) && (position < lastRow))
                {
                rows.remove(position);
                updateRemoveAllButton();
                fireTableChanged(new TableModelEvent(this, position, position, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
                }
            }

        /**
         * Remove all rows from the data model.
         */

        @Override
        public void removeAllRows()
            {
            int lastRow = rows.size();
            if (lastRow > 0)
                {
                rows.clear();
                updateRemoveAllButton();
                // The event spans the old rows 0..lastRow-1; with 5 rows it reports rows 0 to 4
                // deleted.
                fireTableChanged(new TableModelEvent(this, 0, lastRow - 1, TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
                }
            }

        @Override
        public boolean isEmpty()
            {
            return rows.isEmpty();
            }

        public void fireTableChanged(final TableModelEvent te)
            {
            // Listeners are copied to an array first, so a listener that adds or removes listeners
            // while being notified does not disturb the loop.
            int len = listeners.size();
            if (len > 0)
                {
                Object[] clients = listeners.toArray();
                for (int i = 0; i < len; i++)
                    {
                    // A failing listener is skipped so the rest still get the event.
                    try
                        {
                        ((TableModelListener) clients[i]).tableChanged(te);
                        }
                      catch (Exception exc)
                        {
                        }
                    }
                }
            }
        }

    /**
     * A scroll pane whose preferred size is derived from the table's font
     * and row height.
     */

    private class ListScrollPane extends JScrollPane
        {
        @Override
        public Dimension getPreferredSize()
            {
            // Width is visibleColumns times the width of 'm'; if 'm' is 7 pixels, 32 columns give
            // 224 pixels before insets.
            int w = table.getFontMetrics(table.getFont()).charWidth('m') * visibleColumns;
            int h = table.getRowHeight() * visibleRows;
            Insets insets = getInsets();
            Insets tableInsets = table.getInsets();
            w += insets.left + insets.right + tableInsets.left + tableInsets.right;
            h += insets.top + insets.bottom + tableInsets.top + tableInsets.bottom;
            return new Dimension(w, h);
            }

        @Override
        public Color getBackground()
            {
            return table.getBackground();
            }
        }

    private class ListTable extends JTable {}

    /**
     * the single selection listener pattern
     */

    private class SelectionListener implements ListSelectionListener
        {
        @Override
        public void valueChanged(final ListSelectionEvent e)
            {
            updateRemoveButton();
            }
        }

    /**
     * the action listener to add a row to the table.
     */

    private class AddRowListener implements ActionListener
        {
        @Override
        public void actionPerformed(final java.awt.event.ActionEvent e)
            {
            // make sure the new value start to edit, for user may want to
            // set value to the entry field.
            ListSelectionModel lsm = table.getSelectionModel();
            // With a selection the blank row goes just below the lead selected row; otherwise it
            // is appended at the end.
            if (lsm.getMinSelectionIndex() != -1)
                {
                int position = lsm.getLeadSelectionIndex() + 1;
                model.insertRow("", position);
                // The new row is selected and opened for editing so the user can type its value at
                // once.
                table.changeSelection(position, 0, false, false);
                table.editCellAt(position, 0);
                table.getEditorComponent().requestFocus();
                }
              else
                {
                int position = table.getRowCount();
                model.insertRow("", position);
                table.changeSelection(position, 0, false, false);
                table.editCellAt(position, 0);
                table.getEditorComponent().requestFocus();
                }
            }
        }

    /**
     * remove one row from the table. As it support multiple selections, so it
     * remove all the selected rows from the table.
     */

    private class RemoveRowsListener implements ActionListener
        {
        @Override
        public void actionPerformed(final java.awt.event.ActionEvent e)
            {
            int[] selected = table.getSelectedRows();
            int len = selected.length;
            // Rows are removed from the highest index down, so earlier removals do not shift the
            // indexes still to be removed.
            for (int i = len - 1; i >= 0; i--)
                model.removeRow(selected[i]);
            }
        }

    /**
     * Remove all the rows from the table.
     */

    private class RemoveAllListener implements ActionListener
        {
        @Override
        public void actionPerformed(final java.awt.event.ActionEvent e)
            {
            model.removeAllRows();
            }
        }
    }
