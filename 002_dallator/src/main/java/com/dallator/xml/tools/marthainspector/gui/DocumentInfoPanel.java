package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.edf.sourceview.XMLSourceView;
import com.dallator.util.Strings;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.load.Affixes;
import com.dallator.xml.load.LogEntry;
import com.dallator.xml.load.ProcessingResult;
import com.dallator.xml.load.Snapshot;
import com.dallator.xml.tools.marthainspector.Application;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A view to the properties of an XML document.
 *
 */
public class DocumentInfoPanel extends JPanel {


  /**
   * The reference to the parent application.
   */
  private Application application = null;


  /**
   * A flag denoting if the panel is initialized.
   */
  private boolean initialized = false;


  /**
   * The reference to the XML document.
   */
  private ProcessingResult container = null;


  /**
   * The content panel of the component.
   */
  private JPanel contentPanel = null;


  /**
   * Split pane.
   */
  private JSplitPane verticalSplit = null;


  /**
   * Split pane.
   */
  private JSplitPane horizontalSplit = null;


  /**
   * The text view to be used for displaying the XML source.
   */
  private XMLSourceView sourceView = null;


  /**
   * Panel.
   */
  private JPanel leftPanel = null;


  /**
   * Panel.
   */
  private JPanel rightPanel = null;


  /**
   * The combo box for the left text view.
   */
  private JComboBox leftCombo = null;


  /**
   * The combo box for the right text view.
   */
  private JComboBox rightCombo = null;


  /**
   * The text view to be used for displaying the XML source.
   */
  private XMLSourceView rightView = null;


  /**
   * Table.
   */
  private JTable messageTable = null;


  /**
   * Text area showing the selected message.
   */
  private JTextArea messageText = null;


  /**
   * Split pane.
   */
  private JSplitPane messageSplit = null;


  /**
   * Creates a new document information view to the XML model embedded in the
   * given XML document context.
   *
   * @param application
   *          The reference to the parent application.
   */
  public DocumentInfoPanel(final Application application) {
    this.application = application;
    setLayout(new BorderLayout());
    contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout());
    add(contentPanel, BorderLayout.CENTER);
  }


  /**
   * Initializes the current panel.
   */
  public void init() {
    // currently nothing
  }


  /**
   * Load the data from an XML document.
   *
   * @param source
   *          The XML source of the document.
   * @param result
   *          The result of processing the document.
   */
  public void load(final XMLSource source, final ProcessingResult result) {
    // The panel builds its content only once per result; later calls do nothing until release()
    // clears the flag, and a null result leaves it untouched.
    if (!initialized && result != null) {
      // Must be set before the combo models are created, since ElementComboModel and
      // MessageTableModel read container in their constructors.
      container = result;
      // create content panel
      verticalSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
      verticalSplit.setResizeWeight(0.5f);
      verticalSplit.setDividerLocation(200);
      contentPanel.add(verticalSplit, BorderLayout.CENTER);
      horizontalSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
      horizontalSplit.setResizeWeight(0.5f);
      verticalSplit.setBottomComponent(horizontalSplit);
      leftPanel = new JPanel();
      // A zero minimum size lets the split divider move all the way over this panel instead of
      // stopping at its preferred width.
      leftPanel.setMinimumSize(new Dimension(0, 0));
      leftPanel
          .setLayout(new BorderLayout(4, 4));
      leftPanel.setBorder(new EmptyBorder(4,
          4, 4, 4));
      horizontalSplit.setLeftComponent(leftPanel);
      sourceView = new XMLSourceView();
      sourceView.setIconPool(application.getIconPool().getIcons());
      sourceView.setEditable(false);
      sourceView.setCaretPosition(0);
      sourceView.setBorder(BorderFactory.createLoweredBevelBorder());
      leftPanel.add(sourceView, BorderLayout.CENTER);
      leftCombo = new JComboBox(new ElementComboModel());
      leftCombo.addItemListener(new SelectionDisplayListener(sourceView));
      // Clearing the selection first forces an item event for index 0, because the listener only
      // fires on a change and the model may already hold index 0 selected.
      leftCombo.setSelectedIndex(-1);
      if (result.getSnapshotCount() > 0) {
        leftCombo.setSelectedIndex(0);
      }
      leftPanel.add(leftCombo, BorderLayout.NORTH);
      rightPanel = new JPanel();
      rightPanel.setMinimumSize(new Dimension(0, 0));
      rightPanel.setLayout(new BorderLayout(4, 4));
      rightPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
      horizontalSplit.setRightComponent(rightPanel);
      rightView = new XMLSourceView();
      rightView.setIconPool(application.getIconPool().getIcons());
      rightView.setEditable(false);
      rightView.setCaretPosition(0);
      rightView.setBorder(BorderFactory.createLoweredBevelBorder());
      rightPanel.add(rightView, BorderLayout.CENTER);
      rightCombo = new JComboBox(new ElementComboModel());
      rightCombo.addItemListener(new SelectionDisplayListener(rightView));
      rightCombo.setSelectedIndex(-1);
      // Selects the last snapshot, so the two views start at the first and last snapshot; with no
      // snapshots this leaves the selection cleared.
      rightCombo.setSelectedIndex(result.getSnapshotCount() - 1);
      rightPanel.add(rightCombo, BorderLayout.NORTH);
      JTabbedPane tabs = new JTabbedPane();
      tabs.setMinimumSize(new Dimension(0, 0));
      tabs.setBorder(new EmptyBorder(4, 4, 4, 4));
      verticalSplit.setTopComponent(tabs);
      JTable attributeTable = new JTable();
      tabs.addTab("General", new JScrollPane(attributeTable));
      AttributeTableModel attributeModel = new AttributeTableModel();
      attributeModel.addRow("Public Id", source.getPublicId());
      attributeModel.addRow("System Id", source.getSystemId());
      attributeModel.addRow("Has BOM", "" + source.getByteOrderMark());
      attributeModel.addRow("Encoding", source.getEncoding());
      attributeModel.addRow("Document Type", formatOutputMethod(result
          .getDocumentType()));
      attributeModel.addRow("Cleanup was used", Boolean
          .toString(result.isValidated()));
      attributeModel.addRow("Transformation was used", Boolean
          .toString(result.isModified()));
      attributeModel.addRow("Parse Time", Long.toString(result
          .getElapsedMillis()) + " ms");
      attributeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      attributeTable.setModel(attributeModel);
      JTable propertiesTable = new JTable();
      tabs.addTab("Properties", new JScrollPane(propertiesTable));
      PropertyTableModel propertyModel = new PropertyTableModel();
      // Each message becomes one Name/Value row from its prefix and suffix.
      final int pc = result.getMessageCount();
      for (int i = 0; i < pc; i++) {
        Affixes affixes = result.getMessage(i);
        propertyModel.addRow(affixes.getPrefix(), affixes.getSuffix());
      }
      propertiesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      propertiesTable.setModel(propertyModel);
      messageSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
      messageSplit.setResizeWeight(0.5f);
      tabs.addTab("Messages", messageSplit);
      messageTable = new JTable();
      messageTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      messageTable.setModel(new MessageTableModel());
      // The column is found by name, so it must match the header returned by
      // MessageTableModel.getColumnName.
      messageTable.getColumn("Type").setCellRenderer(
          new MessageTypeRenderer());
      messageTable.setShowHorizontalLines(false);
      messageTable.setShowVerticalLines(false);
      // Rows grow to fit the error icon plus the spacing above and below it, but never shrink
      // below the default row height.
      messageTable.setRowHeight(Math.max(messageTable.getRowHeight(),
          application.getIconPool().getIcon("error.gif").getIconHeight()
              + 2 * messageTable.getIntercellSpacing().height));
      messageTable.getSelectionModel().addListSelectionListener(
          new MessageSelectionListener());
      JScrollPane scroll = new JScrollPane(messageTable);
      scroll.setMinimumSize(new Dimension(0, 0));
      messageSplit.setLeftComponent(scroll);
      messageText = new JTextArea();
      messageText.setEditable(false);
      messageText.setWrapStyleWord(true);
      messageText.setLineWrap(true);
      JScrollPane scroll2 = new JScrollPane(messageText);
      scroll2.setMinimumSize(new Dimension(0, 0));
      messageSplit.setRightComponent(scroll2);
      // Selecting the first row fires MessageSelectionListener, which fills the text area and
      // moves the carets for that entry.
      if (result.getLogEntryCount() > 0) {
        messageTable.setRowSelectionInterval(0, 0);
      }
      initialized = true;
    }
  }


  /**
   * Removes all components of the current dialog and makes a clean
   * initialization state available.
   */
  public void release() {
    // Does nothing when load() never built the content, so it is safe to call repeatedly;
    // afterwards load() builds everything again.
    if (initialized) {
      initialized = false;
      sourceView.release();
      rightView.release();
      contentPanel.removeAll();
      contentPanel.revalidate();
      contentPanel.repaint();
    }
  }


  /**
   * Refreshes the contents of the visual appearance of the component.
   */
  public void refresh() {
    // currently nothing to do
  }


  /**
   * Lists the labels of the document snapshots.
   */
  private class ElementComboModel extends DefaultComboBoxModel {


    /**
     * Creates a new element combo model.
     */
    public ElementComboModel() {
      super();
      // Reads the outer container, so this model must only be created after load() has set it.
      int c = container.getSnapshotCount();
      for (int i = 0; i < c; i++) {
        addElement(container.getSnapshot(i).getLabel());
      }
    }


  }


  /**
   * Shows the snapshot selected in a combo box in the given text view.
   */
  private class SelectionDisplayListener implements ItemListener {

	private XMLSourceView area = null;


    /**
     * @param pane
     *          The text view to show the selected snapshot in.
     */
    public SelectionDisplayListener(XMLSourceView pane) {
      super();
      area = pane;
    }


    /**
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent event) {
      try {
        JComboBox source = (JComboBox) event.getSource();
        int idx = source.getSelectedIndex();
        // Index -1 arrives when the selection is cleared, as done in load(), and has no snapshot
        // to show.
        if (idx != -1) {
          Snapshot doc = container.getSnapshot(idx);
          // Line breaks are normalized to LF so that line offsets used by MessageSelectionListener
          // count one character per break.
          area.init(Strings.normalizeLineBreaksToLf(doc.getContent()));
          area.setCaretPosition(0);
          AwtUtils.requestFocusLater(area);
        }
      } catch (Exception exception) {
        exception.printStackTrace();
      }
    }
  }


  /**
   * This table model represents all attributes of an XML document.
   */
  private class AttributeTableModel extends AbstractTableModel {


    /**
     * The number of columns of the table model.
     */
    private int columnCount = 2;


    /**
     * The number of rows of the table model.
     */
    private int rowCount = 0;


    /**
     * Stores the names assigned to the table rows.
     */
    private Vector names = new Vector();


    /**
     * Stores the values assigned to the table rows.
     */
    private Vector values = new Vector();


    /**
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
      return columnCount;
    }


    /**
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(final int column) {
      switch (column) {
      case 0:
        return "Attribute";

      case 1:
        return "Value";

      default:
        return "<Undefined>";
      }
    }


    /**
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
      return rowCount;
    }


    /**
     * @see javax.swing.table.TableModel#getValueAt(int,int)
     */
    public Object getValueAt(final int rowIndex, final int colIndex) {
      switch (colIndex) {
      case 0:
        return names.get(rowIndex);

      case 1:
        return values.get(rowIndex);

      default:
        return "<Undefined>";
      }
    }


    /**
     * Adds a new attribute definition to the current attribute table model.
     *
     * @param name
     *          The name of the attribute.
     * @param value
     *          The value of the attribute.
     */
    public void addRow(String name, String value) {
      // The row count is kept by hand and must stay equal to the vector sizes; rows are only added
      // before the model is set on the table.
      rowCount++;
      names.add(name);
      values.add(value);
    }


  }


  /**
   * This table model represents all properties of an XML document.
   */
  private class PropertyTableModel extends AbstractTableModel {


    /**
     * The number of columns of the table model.
     */
    private int columnCount = 2;


    /**
     * The number of rows of the table model.
     */
    private int rowCount = 0;


    /**
     * Stores the names assigned to the table rows.
     */
    private Vector names = new Vector();


    /**
     * Stores the values assigned to the table rows.
     */
    private Vector values = new Vector();


    /**
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
      return columnCount;
    }


    /**
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(final int column) {
      switch (column) {
      case 0:
        return "Name";

      case 1:
        return "Value";

      default:
        return "<Undefined>";
      }
    }


    /**
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
      return rowCount;
    }


    /**
     * @see javax.swing.table.TableModel#getValueAt(int,int)
     */
    public Object getValueAt(final int rowIndex, final int colIndex) {
      switch (colIndex) {
      case 0:
        return names.get(rowIndex);

      case 1:
        return values.get(rowIndex);

      default:
        return "<Undefined>";
      }
    }


    /**
     * Adds a new property definition to the current property table model.
     *
     * @param name
     *          The name of the property.
     * @param value
     *          The value of the property.
     */
    public void addRow(String name, String value) {
      // The row count is kept by hand and must stay equal to the vector sizes.
      rowCount++;
      names.add(name);
      values.add(value);
    }


  }


  /**
   * This table model represents the log entries of the processed document.
   */
  private class MessageTableModel extends AbstractTableModel {


    /**
     * The number of columns of the table model.
     */
    private int columnCount = 4;


    /**
     * The number of rows of the table model.
     */
    private int rowCount = container.getLogEntryCount();


    /**
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
      return columnCount;
    }


    /**
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(final int column) {
      switch (column) {
      case 0:
        return "Type";

      case 1:
        return "Location";

      case 2:
        return "Reference";

      case 3:
        return "Origin";

      default:
        return "<Undefined>";
      }
    }


    /**
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
      return rowCount;
    }


    /**
     * @see javax.swing.table.TableModel#getValueAt(int,int)
     */
    public Object getValueAt(final int rowIndex, final int colIndex) {
      switch (colIndex) {
      case 0:
        // The whole entry is returned so MessageTypeRenderer can read its level for both the label
        // and the icon.
        return container.getLogEntry(rowIndex);

      case 1:
        return formatLocation(container.getLogEntry(rowIndex));

      case 2:
        return container.getLogEntry(rowIndex).getSource();

      case 3:
        return container.getLogEntry(rowIndex).getComponent();

      default:
        return "<Undefined>";
      }
    }


    private String formatLocation(LogEntry entry) {
      return "" + entry.getLine() + " : " + entry.getColumn();
    }

  }


  /**
   * The reference to the message list selection listener.
   * 
   */
  private class MessageSelectionListener implements ListSelectionListener {

    /**
     * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
     */
    public void valueChanged(ListSelectionEvent event) {
      final int idx = messageTable.getSelectedRow();
      if (idx != -1) {
        final LogEntry entry = container.getLogEntry(idx);
        messageText.setText(entry.getMessage());

        // Entry positions are 1-based; they become 0-based and are clamped to 0 so a 0 or missing
        // value still points at the start.
        final int line = Math.max(entry.getLine() - 1, 0);
        final int column = Math.max(entry.getColumn() - 1, 0);

        // The entry's source is matched against the snapshot labels, ignoring case, to decide
        // which view gets the caret.
        String leftText = (String) leftCombo.getSelectedItem();
        final String rightText = (String) rightCombo.getSelectedItem();

        final String where = entry.getSource();
        if (where != null) {
          if (where.equalsIgnoreCase(leftText)) {
            // Deferred so the focus and caret change run after the current selection event has
            // finished.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                sourceView.getTextArea().requestFocus();
                sourceView.getTextArea().setCaretPosition(
                    sourceView.getTextArea().getLineStartOffset(line) + column);
              }
            });
          }
          if (where.equalsIgnoreCase(rightText)) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                rightView.getTextArea().requestFocus();
                rightView.getTextArea().setCaretPosition(rightView.getTextArea().getLineStartOffset(line) + column);
              }
            });
          }
        }

      }
    }
  }


  private class MessageTypeRenderer extends DefaultTableCellRenderer {

    /**
     * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean,
     *      boolean, int, int)
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean arg2, boolean arg3, int arg4, int arg5) {
      // The value is the LogEntry given by column 0 of MessageTableModel; the label shows its
      // level name and icon.
      LogEntry entry = (LogEntry) value;
      JLabel label = (JLabel) super.getTableCellRendererComponent(table, typeName(entry), arg2, arg3, arg4, arg5);
      label.setIcon(typeIcon(entry));
      return label;
    }

  }


  /**
   * Returns the name associated with the level of the given message.
   * 
   * @param message
   *          The message to retrieve the associated name for.
   * @return The respectively associated name.
   */
  private String typeName(LogEntry message) {
    // Levels 0 to 3 map to Summary, Info, Warning and Error; any other value shows "<Undefined>".
    switch( message.getLevel() ) {
      case 0: {
        return "Summary";
      }
  
      case 1: {
        return "Info";
      }
  
      case 2: {
        return "Warning";
      }
  
      case 3: {
        return "Error";
      }
  
      default: {
        return "<Undefined>";
      }
    }
  }


  /**
   * Returns an icon associated with the level of the given message.
   * 
   * @param message
   *          The message to retrieve the associated icon for.
   * @return The respectively associated icon.
   */
  private ImageIcon typeIcon(LogEntry message) {
    // Same level mapping as typeName; other levels get no icon.
    switch( message.getLevel() ) {
      case 0: {
        return application.getIconPool().getIcon( "summary.gif" );
      }
  
      case 1: {
        return application.getIconPool().getIcon( "info.gif" );
      }
  
      case 2: {
        return application.getIconPool().getIcon( "warning.gif" );
      }
  
      case 3: {
        return application.getIconPool().getIcon( "error.gif" );
      }
  
      default: {
        return null;
      }
    }
  }


  /**
   * Document types 0, 1 and 2 are shown as XML, XHTML and HTML5; others show "<Error>".
   */
  private String formatOutputMethod(int method) {
    switch( method ) {
      case 0: {
        return "XML";
      }
      case 1: {
        return "XHTML";
      }
      case 2: {
        return "HTML5";
      }
      default: return "<Error>";
    }
  }

}
