/*
 * Lists the properties of a BeanPropertyRegistry in a read-only, single-selection table with two
 * columns: name and current value. showBeanProperties turns the registry's map into a row list and
 * installs a fresh table model each time. The model keeps no listeners, so a new registry is shown
 * only by calling showBeanProperties again, never by a change notice.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.BeanPropertyRegistry;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class PropertyPanel extends JPanel {
  
  private JTable table;
  private BeanPropertyRegistry beanProperties;
  
  public PropertyPanel() {
    setLayout(new BorderLayout());
    JScrollPane scrollPane = new JScrollPane();
    add(scrollPane, BorderLayout.CENTER);
    
    table = new JTable();
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setShowGrid(false);
    table.setIntercellSpacing(new Dimension(0, 0));
    scrollPane.setViewportView(table);
  }
  
  /**
   * The registry's getProperties map must have String keys and BeanProperty values. buildRows
   * casts each entry, and any other type makes the cast throw.
   */
  public void showBeanProperties(BeanPropertyRegistry beanProperties) {
    this.beanProperties = beanProperties;
    table.setModel(new PropertyTableModel(buildRows(beanProperties.getProperties())));
  }
  
  /**
   * Rows follow the map's own iteration order. No sorting happens here.
   */
  private List buildRows(Map propertyMap) {
    int len = propertyMap.size();
    List rows = new ArrayList(len);
    for (Iterator i = propertyMap.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry entry = (Map.Entry)i.next();
      PropertyRow row = new PropertyRow((String)entry.getKey(), 
          (BeanProperty)entry.getValue());
      rows.add(row);
    }
    return rows;
  }
  
  private static class PropertyRow {
    
    public String name;
    public BeanProperty property;
    
    public PropertyRow(String name, BeanProperty property) {
      this.name = name;
      this.property = property;
    }
    
  }
  
  
  /**
   * This model never fires change events, because it keeps no listeners. The values shown can
   * therefore go stale until a new model is installed.
   */
  private static class PropertyTableModel implements TableModel {
    
    private List rows;
    
    public PropertyTableModel(List rows) {
      this.rows = rows;
    }
    
    /**
     * Edits are ignored, which matches isCellEditable always returning false.
     */
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
    }
    
    public Class getColumnClass(int columnIndex) {
      switch (columnIndex) {
        case 0: return String.class;
        case 1: return String.class;
        default: return null;
      }
    }
    
    public void removeTableModelListener(TableModelListener l) {
    }
    
    public int getColumnCount() {
      return 2;
    }
    
    public String getColumnName(int columnIndex) {
      switch (columnIndex) {
        case 0: return "Property Name";
        case 1: return "Value";
        default: return null;
      }
    }
    
    public int getRowCount() {
      return rows.size();
    }
    
    public Object getValueAt(int rowIndex, int columnIndex) {
      PropertyRow row = (PropertyRow)rows.get(rowIndex);
      switch (columnIndex) {
        case 0: return row.name;
        // The value column asks the BeanProperty for its value each time the cell is read, so a
        // repaint can show a newer value without a new model.
        case 1: return row.property.getPropertyObjectValue();
        default: return null;
      }
    }
    
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }
    
    public void addTableModelListener(TableModelListener l) {
    }
  }
  
  

}
