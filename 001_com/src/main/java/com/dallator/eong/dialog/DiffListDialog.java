/*
 * Shows the pending differences held by a DiffManager in a one-selection table and lets the user
 * accept or reject them one at a time or all at once. The constructor copies the manager's diff
 * list into a DiffTableModel, builds the table and buttons, then selects the first row, which
 * makes the manager select that node. Each button hands the chosen Element to the manager and then
 * drops the row, or every row, from the model. The model asks the manager for each row's diff type
 * when it draws the type column, and the buttons are disabled once no rows remain.
 */
package com.dallator.eong.dialog;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.edf.diffmodule.compare.DiffManager;
import com.dallator.edf.diffmodule.compare.DiffType;
import com.dallator.eong.Editor;
import com.dallator.eong.host.LocaleStrings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Element;

public class DiffListDialog extends JDialog implements ActionListener, TableModelListener {

    static final String INSERT_KIND = "insert";

    static final String DELETE_KIND = "delete";

    static final String FORMAT_KIND = "format";

    /**
     * Supplies every visible string through getLocaleCode keys, including the type labels that
     * getValueAt returns.
     */
    private LocaleStrings locale;

    /**
     * Resolves, selects and classifies the diffs; it must be assigned before the table first
     * paints, because getValueAt calls it.
     */
    DiffManager diffManager;

    JButton acceptButton;

    JButton rejectButton;

    JButton acceptAllButton;

    JButton rejectAllButton;

    JTable diffTable;

    DiffTableModel tableModel;

    /**
     * The model is built before diffManager is assigned, which is harmless because nothing reads
     * the manager until the table is drawn or a button is pressed.
     */
    public DiffListDialog(Editor editor, boolean isGRDDS, DiffManager di)
    {
        super(editor.getMainPanel().getFrame(editor.getApplet()), true);

        this.locale = editor.getLocaleCode();

        this.setTitle(locale.getLocaleCode("L_DIFF_LIST_DIALOG"));
        setResizable(true);
        this.tableModel = this.new DiffTableModel(di.getListDiff(), new String[] { locale.getLocaleCode("L_DIFF_LIST_TYPE"), locale.getLocaleCode("L_DIFF_LIST_CONTENT") });

        this.diffManager = di;

        initComponents();

        // Selecting row 0 fires the selection listener, so the first diff's node is selected in
        // the document as soon as the dialog opens.
        if (tableModel.getRowCount() == 0)
            disableButtons();
        else
            diffTable.setRowSelectionInterval(0, 0);

        this.setLocationRelativeTo(editor.getApplet());

    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource().equals(acceptButton))
        {
            // With no row selected getSelectedRow returns -1, and the click is ignored.
            int ix = diffTable.getSelectedRow();
            if (ix < 0)
                return;

            acceptDiff(this.tableModel.getElement(ix));
        } else if (e.getSource().equals(rejectButton))
        {
            int ix = diffTable.getSelectedRow();
            if (ix < 0)
                return;

            rejectDiff(this.tableModel.getElement(ix));
        } else if (e.getSource().equals(acceptAllButton))
        {
            // Bulk actions return right away because they always empty the table.
            acceptAll();
            disableButtons();
            return;
        } else if (e.getSource().equals(rejectAllButton))
        {
            rejectAll();
            disableButtons();
            return;
        }

        // Reached only after a single accept or reject; removing the last row leaves nothing to
        // act on.
        if (tableModel.getRowCount() == 0)
            disableButtons();
    }

    /**
     * Re-lays out the dialog after each row removal or clear that the model reports.
     */
    public void tableChanged(TableModelEvent e)
    {
        doLayout();
    }

    private void disableButtons()
    {
        acceptButton.setEnabled(false);
        rejectButton.setEnabled(false);
        acceptAllButton.setEnabled(false);
        rejectAllButton.setEnabled(false);
    }

    private void initComponents()
    {

        JScrollPane jScrollPane = new JScrollPane();
        diffTable = new JTable();
        getContentPane().setLayout(new GridBagLayout());
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        diffTable.setModel(tableModel);
        diffTable.getModel().addTableModelListener(this);
        diffTable.setDragEnabled(false);
        diffTable.setColumnSelectionAllowed(false);
        diffTable.setRowSelectionAllowed(true);
        // longestText returns null when there are no rows, so the width below falls back to an
        // empty label.
        String longestString = tableModel.longestText();
        if (longestString == null)
            longestString = "";
        String longestTypeString = "";
        String[] types = new String[] { locale.getLocaleCode("L_DIFF_LIST_DIALOG_INSERTION"), locale.getLocaleCode("L_DIFF_LIST_DIALOG_DELETION"), locale.getLocaleCode("L_DIFF_LIST_DIALOG_FORMATTING") };
        for (int i = 0; i < types.length; i++)
        {
            if (longestTypeString.length() < types[i].length())
                longestTypeString = types[i];
        }
        // The type column must fit the widest localized type label; for example, a label measuring
        // 80 px gets a minimum of 85 and a preferred width of 80.
        int firstColumnWidt = new JLabel(longestTypeString).getPreferredSize().width;
        diffTable.getColumnModel().getColumn(0).setMinWidth(firstColumnWidt + 5);
        diffTable.getColumnModel().getColumn(0).setPreferredWidth(firstColumnWidt);
        // longestText picks by character count, so this pixel width is only an estimate of the
        // widest content cell.
        int headerWidth = new JLabel(longestString).getPreferredSize().width;
        // the wider of the type label and the longest content text
        int bodyWidth = firstColumnWidt > headerWidth ? firstColumnWidt : headerWidth;
        diffTable.getColumnModel().getColumn(1).setPreferredWidth(bodyWidth);

        diffTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        diffTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e)
            {
                // Only a non-empty selection is forwarded, so clearing or emptying the table does
                // not select a node.
                int ix = diffTable.getSelectionModel().getMinSelectionIndex();
                if (ix != -1)
                    selectNode(DiffListDialog.this.tableModel.getElement(ix));
            }

        });
        jScrollPane.setViewportView(diffTable);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(jScrollPane, gridBagConstraints);

        JPanel panel = new JPanel();

        acceptButton = new JButton();
        acceptButton.setText(locale.getLocaleCode("L_ACCEPT_DIFF"));
        acceptButton.addActionListener(this);
        panel.add(acceptButton);
        rejectButton = new JButton();
        rejectButton.setText(locale.getLocaleCode("L_REJECT_DIFF"));
        rejectButton.addActionListener(this);
        panel.add(rejectButton);

        JLabel separatorLabel = new JLabel();
        panel.add(separatorLabel);

        acceptAllButton = new JButton();
        acceptAllButton.setText(locale.getLocaleCode("L_ACCEPT_ALL_DIFF"));
        acceptAllButton.addActionListener(this);
        panel.add(acceptAllButton);
        rejectAllButton = new JButton();
        rejectAllButton.setText(locale.getLocaleCode("L_REJECT_ALL_DIFF"));
        rejectAllButton.addActionListener(this);
        panel.add(rejectAllButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        getContentPane().add(panel, gridBagConstraints);

        // The fixed 600×300 size takes precedence over the preferred column widths, which then
        // only divide the available width between the two columns.
        setSize(600, 300);
        acceptButton.requestFocus();

    }

    void acceptAll()
    {

        // true resolves every diff as accepted; rejectAll passes false for the same call.
        diffManager.resolveAllDiff(true, "accept all diff action");
        clearRows();
    }

    void acceptDiff(Element e)
    {

        // The diff is resolved before the row is removed, and removeSelectedRow reads the current
        // selection, so this is only correct when e is the selected row's element.
        diffManager.resolveDiff(e, true, false, "accept diff action");
        removeSelectedRow();
    }

    void rejectAll()
    {

        diffManager.resolveAllDiff(false, "reject all diff action");
        clearRows();
    }

    void rejectDiff(Element e)
    {

        diffManager.resolveDiff(e, false, false, "reject diff action");
        removeSelectedRow();
    }

    void clearRows()
    {

        tableModel.clearRows();
    }

    void removeSelectedRow()
    {

        // After removal the same index is reselected so the next diff follows on; for example,
        // with 3 rows and index 2 selected, 2 rows remain, ix equals the count and drops to 1.
        int ix = diffTable.getSelectedRow();
        tableModel.removeRow(ix);
        if (tableModel.getRowCount() > 0)
        {
            if (ix == tableModel.getRowCount())
                ix--;

            // Setting the selection fires the listener, so the manager moves to the newly selected
            // diff.
            diffTable.setRowSelectionInterval(ix, ix);
        }
    }

    void selectNode(Element e)
    {

        if (e != null)
            diffManager.selectDiffNode(e);
    }

    /**
     * Holds its own ArrayList copy of the manager's list, so removing rows here leaves the list
     * passed in unchanged; each entry must be a NodeImpl, since the rows are cast to it.
     */
    class DiffTableModel extends AbstractTableModel {


        final List rows = new ArrayList();

        String[] columnNames;

        DiffTableModel(List rows, String[] columnNames)
        {
            this.rows.addAll(rows);
            this.columnNames = columnNames;
        }

        public Class getColumnClass(int columnIndex)
        {
            return String.class;
        }

        public int getColumnCount()
        {
            return columnNames.length;
        }

        public String getColumnName(int column)
        {
            return columnNames[column];
        }

        public Element getElement(int index)
        {
            return (Element) rows.get(index);
        }

        public String longestText()
        {
            String longest = null;
            Iterator iter = rows.iterator();
            while (iter.hasNext())
            {
                NodeImpl node = (NodeImpl) iter.next();
                String text = node.getTextContent();
                if (longest == null)
                    longest = text;
                else if (longest.length() < text.length())
                    longest = text;
            }
            return longest;
        }

        public int getRowCount()
        {
            return rows.size();
        }

        /**
         * Column 0 shows the localized type name, and any other column shows the node's text
         * content.
         */
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            NodeImpl ni = (NodeImpl) rows.get(rowIndex);

            if (columnIndex == 0)
            {
                DiffType type = diffManager.getDiffType(ni);
                if (null != type)
                {
                    // Codes 0, 1 and 2 map to the insertion, deletion and formatting labels; a
                    // null type or any other code shows an empty cell.
                    switch (type.getType())
                    {
                        case 0:
                            return locale.getLocaleCode("L_DIFF_LIST_DIALOG_INSERTION");
                        case 1:
                            return locale.getLocaleCode("L_DIFF_LIST_DIALOG_DELETION");
                        case 2:
                            return locale.getLocaleCode("L_DIFF_LIST_DIALOG_FORMATTING");
                    }
                }
                return "";
            }

            return ni.getTextContent();
        }

        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return false;
        }

        public void clearRows()
        {
            // The count is read before clearing so that the deletion event covers rows 0 to
            // count−1; an empty model fires no event.
            int rowCount = this.rows.size();
            if (rowCount > 0)
            {
                rows.clear();
                fireTableRowsDeleted(0, rowCount - 1);
            }
        }

        public void removeRow(int rowIndex)
        {
            // Out-of-range indexes past the end are ignored; callers keep the index non-negative.
            if (rowIndex >= rows.size())
                return;
            rows.remove(rowIndex);
            fireTableRowsDeleted(rowIndex, rowIndex);
        }

    }
}
