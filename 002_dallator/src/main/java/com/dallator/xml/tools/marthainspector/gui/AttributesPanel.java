/*
 * Shows the attributes of one DOM node as a two-column name/value table, with a toolbar below it
 * for adding, changing or removing attributes. setNode installs a node and rebuilds the table
 * model. Selecting a row copies that attribute's name and value into the edit fields. Set, or
 * Enter in either field, writes the fields to the node through DomUtil, and Remove deletes the
 * selected row's attribute; both then rebuild the table. A table row index is used directly as a
 * NamedNodeMap item position, so selection and removal assume the map keeps its order after a
 * rebuild.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.dom.DomUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/******************************************************************************
 * Der AttributesPanel stellt eine Tabelle mit den Attributen eines
 * DOM-Elements in der grafischen Oberflaeche dar.
 */
public class AttributesPanel extends JPanel
{
    /**
     * Node whose attributes are shown; null gives an empty table. Every listener reads it, so it
     * must be set before Set, Remove or row selection can act on a node.
     */
    private Node                  node = null;

    private JTable                table = null;
    private JScrollPane           tableScroll = null;
    private JTextField            nameField = null;
    private JTextField            valueField = null;
    private JButton               setButton = null;
    private JButton               removeButton = null;

    public AttributesPanel()
    {
        super();

        this.setLayout(new BorderLayout());

        JPanel         contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        this.add(contentPanel, java.awt.BorderLayout.CENTER);


        // Single selection with no header: Remove and the row listener each work on exactly one
        // row index.
        this.table = new JTable();
        this.table.getSelectionModel().addListSelectionListener(new RowSelectionListener());
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.table.setTableHeader(null);
        this.table.setModel(new AttributeTableModel());

        this.tableScroll = new JScrollPane(this.table);
        // The vertical scrollbar is always shown, so the viewport width does not change when rows
        // are added or removed.
        this.tableScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        contentPanel.add(this.tableScroll, BorderLayout.CENTER);


        JPanel editPanel = new JPanel();
        editPanel.setLayout(new BorderLayout());
        editPanel.setBorder(new EmptyBorder(2,0,2,2));

        contentPanel.add(editPanel, BorderLayout.SOUTH);

        EditToolBar editToolbar = new EditToolBar();
        editToolbar.setBorder(new EmptyBorder(0,0,0,0));
        editToolbar.setOpaque(false);
        editToolbar.setRollover(true);
        editToolbar.setFloatable(false);
        editToolbar.setLayout(new BoxLayout(editToolbar, javax.swing.BoxLayout.X_AXIS));
        editPanel.add(editToolbar, BorderLayout.CENTER);


        editToolbar.addSpacer();

        editToolbar.add(new JLabel("Name:"));

        editToolbar.addSpacer();

        this.nameField = new JTextField();
        this.nameField.setColumns(10);
        // Pinning preferred, maximum and minimum to the 10-column size stops the toolbar's X_AXIS
        // BoxLayout from stretching or squeezing the field.
        this.nameField.setPreferredSize(this.nameField.getPreferredSize());
        this.nameField.setMaximumSize(this.nameField.getPreferredSize());
        this.nameField.setMinimumSize(this.nameField.getPreferredSize());
        // Each edit of the name field decides whether the value field is enabled.
        this.nameField.getDocument().addDocumentListener(new ValueEnablingListener());
        this.nameField.addActionListener(new SetListener());
        editToolbar.add(this.nameField);

        editToolbar.addSpacer();


        editToolbar.add(new JLabel("Value:"));

        editToolbar.addSpacer();

        this.valueField = new JTextField();
        this.valueField.setColumns(10);
        this.valueField.setPreferredSize(this.valueField.getPreferredSize());
        this.valueField.setMaximumSize(this.valueField.getPreferredSize());
        this.valueField.setMinimumSize(this.valueField.getPreferredSize());
        // Stays disabled until a name is typed; the name field's document listener enables it.
        this.valueField.setEnabled(false);
        this.valueField.addActionListener(new SetListener());
        editToolbar.add(this.valueField);

        editToolbar.addSpacer();


        this.setButton = new JButton("Set");
        this.setButton.addActionListener(new SetListener());
        editToolbar.add(this.setButton);

        editToolbar.addSeparator();


        this.removeButton = new JButton("Remove");
        this.removeButton.addActionListener(new RemoveListener());
        editToolbar.add(this.removeButton);
    }

    /**
     * Waehlt ein Node aus, dessen Attribute angezeigt werden sollen.
     */
    public void setNode(Node newNode)
    {
        // Identity check: passing the node that is already shown does not rebuild the table.
        if (newNode != this.node)
        {
            this.node = newNode;
            this.refreshTable();
        }
    }

    /**
     * Liefert das aktuelle Node, dessen Attribute angezeigt werden.
     */
    public Node getNode()
    {
        return this.node;
    }


    /**
     * Always installs a fresh model, which also clears the table selection. A null node, or a node
     * whose getAttributes() is null or empty, ends up with a zero-row model.
     */
    private void refreshTable()
    {
        if (this.node != null)
        {
            AttributeTableModel        model = new AttributeTableModel();

            // DOM returns null from getAttributes() for non-element nodes; setAttributes then
            // leaves the model at zero rows.
            model.setAttributes(this.node.getAttributes());
            this.table.setModel(model);
        }
        else
        {
            this.table.setModel(new AttributeTableModel());
        }
    }


    /**
     * Setzt/aendert ein Attribut im DOM-Tree.
     */
    protected void setAttribute(Node node, String name, String value)
    {
       // Protected so a subclass can send writes elsewhere; SetListener reaches the DOM only
       // through this method.
       DomUtil.setAttribute(node, name, value, true);
    }

    /**
     * Entfernt ein Attribut im DOM-Tree.
     */
    protected void removeAttribute(Node node, String name)
    {
        // Protected counterpart of setAttribute; RemoveListener deletes only through this method.
        DomUtil.removeAttribute(node, name, true);
    }

    /**
     * Das AttributeTableModel stellt eine im Inspector anzuzeigende Liste von
     * Attributen eines DOM-Elements bereit.
     */
    private class AttributeTableModel extends AbstractTableModel
    {
        /**
         * Attribute map of the shown node. rowCount is copied from its length when the map is set
         * and does not follow later changes.
         */
        private NamedNodeMap       attributes = null;

        /**
         * Fixed at two columns, name and value, whether or not any attributes are set.
         */
        private int                columnCount = 2;
        private int                rowCount = 0;

        public int getColumnCount()
        {
            return this.columnCount;
        }

        public String getColumnName(int column)
        {
            switch (column)
            {
                case 0:
                    return "Name";
                case 1:
                    return "Value";
            }
            return "Undefined";
        }

        public int getRowCount()
        {
            return this.rowCount;
        }

        public Object getValueAt(int row, int column)
        {
            // With zero rows, attributes may still be null, so every cell reads as an empty string
            // instead of touching the map.
            if (rowCount == 0)
                return "";
            // Row index equal to rowCount, one past the last attribute, yields an empty string
            // rather than an item lookup.
            if (row == this.rowCount)
                return "";
            switch (column)
            {
                case 0:
                    // Column 0 shows the attribute's node name, column 1 its node value, both read
                    // live from the map position.
                    return this.attributes.item(row).getNodeName();
                case 1:
                    return this.attributes.item(row).getNodeValue();
            }
            return "";
        }

        public boolean isCellEditable(int row, int column)
        {
            // Cells are never edited in place; all changes go through the toolbar fields.
            return false;
        }

        /**
         * Only column 1 writes back, replacing the attribute node's value with obj.toString();
         * other columns are ignored.
         */
        public void setValueAt(Object obj, int row, int column)
        {
            switch (column)
            {
                case 1:
                    this.attributes.item(row).setNodeValue(obj.toString());
                    break;
            }
        }

        public void setAttributes(NamedNodeMap attributes)
        {
            // A null or empty map leaves the model at zero rows with attributes still null.
            if (attributes != null
                    && attributes.getLength() != 0)
            {
                this.attributes = attributes;
                this.columnCount = 2;
                this.rowCount = attributes.getLength();
            }
        }
    }

    /**
     * Mit dem SetListener werden Aenderungen an Name/Value-Paaren im
     * entsprechenden XML Element gesetzt.
     */
    private class SetListener implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            // The value is read even if its field is disabled, so a stale value can be written
            // with a new name.
            String        name = AttributesPanel.this.nameField.getText();
            String        value = AttributesPanel.this.valueField.getText();

            AttributesPanel.this.setAttribute(AttributesPanel.this.node, name, value);
            // Rebuilding shows the new or changed attribute, but it drops the current selection.
            AttributesPanel.this.refreshTable();
        }
    }

    /**
     * Mit dem RemoveListener werden die Name/Value-Paare aus einem entspre-
     * chenden XML-Element geloescht.
     */
    private class RemoveListener implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            // Under single selection the minimum selected index is the selected row, or -1 when
            // nothing is selected.
            int selectedRow = AttributesPanel.this.table.getSelectionModel().getMinSelectionIndex();

            if (selectedRow != -1)
            {
                NamedNodeMap           attributes = AttributesPanel.this.node.getAttributes();
                if (attributes != null)
                {
                    // The name is looked up at the same map position as the table row, e.g. row 1
                    // removes attributes.item(1).
                    AttributesPanel.this.removeAttribute(AttributesPanel.this.node, attributes.item(selectedRow).getNodeName());
                    AttributesPanel.this.refreshTable();
                }
            }
        }
    }

    /**
     * Das ValueEnablingListener aktiviert das Wertefeld, sobald ein Name
     * eingegeben ist.
     */
    private class ValueEnablingListener implements javax.swing.event.DocumentListener
    {
        public void insertUpdate(javax.swing.event.DocumentEvent event)
        {
            this.updateValueEnabled(event);
        }

        public void removeUpdate(javax.swing.event.DocumentEvent event)
        {
            this.updateValueEnabled(event);
        }

        public void changedUpdate(javax.swing.event.DocumentEvent event)
        {
            this.updateValueEnabled(event);
        }

        private void updateValueEnabled(javax.swing.event.DocumentEvent event)
        {
            // Any non-empty name enables the value field. Clearing the name disables the field but
            // keeps its text.
            boolean      enabled = (event.getDocument().getLength() > 0);

            AttributesPanel.this.valueField.setEnabled(enabled);
        }
    }

    /**
     * Das RowSelectionListener behandelt die Auswahl einer anzuzeigenden
     * Tabellen-Zeile.
     */
    private class RowSelectionListener implements javax.swing.event.ListSelectionListener
    {

        public RowSelectionListener()
        {
            super();
        }

        public void valueChanged(ListSelectionEvent event)
        {
            int  selectedRow = AttributesPanel.this.table.getSelectedRow();

            if (selectedRow != -1)
            {
                // Row index used as map position, matching the order AttributeTableModel displays.
                Node attrNode = AttributesPanel.this.node.getAttributes().item(selectedRow);

                // The name is set first, so its document listener enables the value field before
                // the value text is written.
                AttributesPanel.this.nameField.setText(attrNode.getNodeName());
                AttributesPanel.this.valueField.setText(attrNode.getNodeValue());
            }
        }
    }



    /**
     * The QuotedLabel is a JLabel rendering the label's text surrounded by
     * quotes.
     */
    private class QuotedLabel extends JLabel
    {

        public QuotedLabel()
        {
            super();
        }

        public void setText(String text)
        {
            // Wraps the text in double quotes and reuses that quoted string as the tooltip, e.g.
            // abc becomes "abc"; null becomes "null" in quotes by string concatenation.
            String         qText = "\"" + text + "\"";
            super.setText(qText);
            this.setToolTipText(qText);
        }
    }


    /**
     * A EditToolBar is used in the attributes panel.
     */
    public class EditToolBar extends JToolBar
    {

        public EditToolBar()
        {
            super();
        }


        /**
         * Adds a fixed 4x4 pixel gap between toolbar items.
         */
        public void addSpacer()
        {
            this.add(new SpacerPanel(4, 4));
        }


        private class SpacerPanel extends JPanel
        {

            public SpacerPanel(int width, int height)
            {
                super();
                this.setPreferredSize(new Dimension(width, height));
                // Minimum and maximum are pinned to the preferred size so the BoxLayout keeps the
                // spacer at exactly 4x4.
                this.setMaximumSize(this.getPreferredSize());
                this.setMinimumSize(this.getPreferredSize());
                this.setOpaque(true);
            }
        }
    }
}
