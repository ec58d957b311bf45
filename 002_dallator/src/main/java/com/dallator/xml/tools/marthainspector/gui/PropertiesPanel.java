package com.dallator.xml.tools.marthainspector.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Node;

/******************************************************************************
 * The PropertiesPanel shows the DOM properties of the node selected in the
 * inspector's DOM tree (name, type, namespace, value, ...) as a read-only
 * name/value table.
 */
public class PropertiesPanel extends JPanel
{
    private static final String[] COLUMNS = { "Name", "Value" };

    /**
     * May be null, in which case the table is empty.
     */
    private Node                  node = null;

    private final JTable          table = new JTable();

    public PropertiesPanel()
    {
        super();
        this.setLayout(new BorderLayout());
        this.table.setTableHeader(null);
        this.table.setEnabled(false);
        JScrollPane tableScroll = new JScrollPane(this.table);
        tableScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        this.add(tableScroll, BorderLayout.CENTER);
        this.refreshTable();
    }

    /**
     * Selects the node whose properties are shown; null clears the table.
     */
    public void setNode(Node newNode)
    {
        if (newNode != this.node)
        {
            this.node = newNode;
            this.refreshTable();
        }
    }

    public Node getNode()
    {
        return this.node;
    }

    private void refreshTable()
    {
        DefaultTableModel model = new DefaultTableModel(COLUMNS, 0);
        if (this.node != null)
        {
            model.addRow(new Object[] { "Node name", this.node.getNodeName() });
            model.addRow(new Object[] { "Node type", Short.valueOf(this.node.getNodeType()) });
            model.addRow(new Object[] { "Namespace URI", this.node.getNamespaceURI() });
            model.addRow(new Object[] { "Prefix", this.node.getPrefix() });
            model.addRow(new Object[] { "Local name", this.node.getLocalName() });
            model.addRow(new Object[] { "Node value", this.node.getNodeValue() });
            model.addRow(new Object[] { "Base URI", this.node.getBaseURI() });
            model.addRow(new Object[] { "Child nodes", Integer.valueOf(this.node.getChildNodes().getLength()) });
        }
        this.table.setModel(model);
    }
}
