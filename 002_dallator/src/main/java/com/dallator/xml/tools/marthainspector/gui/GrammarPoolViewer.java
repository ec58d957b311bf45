/*
 * Lists the DTD grammars held in the application's grammar pool, one bordered card per grammar
 * showing six fields of its description. initUi builds the window and must run before
 * refreshGrammars, which reads the pool, replaces the list model and, when popupAt is set, shows
 * the window. The Refresh button repeats that read, Clear empties the pool after a confirmation,
 * and Close only hides the frame. The renderer builds a new GrammarCellPanel for each cell it is
 * asked to draw.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.apache.xerces.impl.dtd.DTDGrammar;
import com.dallator.apache.xerces.xni.grammars.Grammar;
import com.dallator.apache.xerces.xni.grammars.XMLGrammarDescription;
import com.dallator.util.awt.AwtUtils;
import com.dallator.xml.tools.marthainspector.Application;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class GrammarPoolViewer extends JFrame {
  private static final Font TITLE_FONT = new Font("Arial", Font.BOLD | Font.ITALIC, 24);
  private static final Font PLAIN_FONT = new Font("Arial", Font.PLAIN, 12);
  private static final Font BOLD_FONT = new Font("Arial", Font.BOLD, 12);

  private Application app = null;
  /**
   * When true, every refreshGrammars call also makes the window visible.
   */
  private boolean popupAt;
  /**
   * Created in initUi and null before that, so refreshGrammars depends on initUi having run.
   */
  private JList grammarList = null;

  //--------------- Constructors -----------------------------------------------

  public GrammarPoolViewer(Application app) {
    this.app = app;
  }

  public void initUi() {
    setTitle("Grammar Pool Viewer");
    setIconImage(app.getMainIcon().getImage());
    // The window has a fixed size: centerWindowRelativeTo gives it 640 by 480 px around the main
    // frame.
    setResizable(false);
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    mainPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
    getContentPane().add(mainPanel);

    grammarList = new JList<>();
    grammarList.setCellRenderer(new GrammarCellRenderer());
    grammarList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    JScrollPane scrollPane = new JScrollPane(grammarList);
    mainPanel.add(scrollPane, BorderLayout.CENTER);

    JButton closeButton = new JButton("Close");
    closeButton.addActionListener(new CloseListener());
    JButton refeshButton = new JButton("Refresh");
    refeshButton.addActionListener(new RefreshListener());
    JButton clearButton = new JButton("Clear");
    clearButton.addActionListener(new ClearPoolListener());

    JPanel buttonPanel = new JPanel();
    buttonPanel.add(closeButton);
    buttonPanel.add(refeshButton);
    buttonPanel.add(clearButton);
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    AwtUtils.centerWindowRelativeTo(this, 640, 480, app.getMainFrame());
  }

  //--------------- Accessors --------------------------------------------------

  public void setPopupAt(boolean popup) {
    // Fires only on a real change. After the assignment, !popupAt is the old value, so listeners
    // receive the old and new values in the right order.
    if (popup != popupAt) {
      this.popupAt = popup;
      firePropertyChange("popupAtChange", !popupAt, popupAt);
    }
  }

  public boolean isPopupAt() {
    return popupAt;
  }

  //--------------- Other Methods ----------------------------------------------

  public void refreshGrammars() {
    // A new model replaces the old one on each call, so grammars gone from the pool also drop out
    // of the list.
    DefaultListModel model = new DefaultListModel<>();
    // The key is the XML DTD grammar type URI. The instanceof filter below still makes sure that
    // only DTDGrammar objects enter the model, which the renderer's cast depends on.
    Grammar[] grammars = app.getGrammarPool()
        .retrieveInitialGrammarSet("http://www.w3.org/TR/REC-xml");
    for (int i = 0; i < grammars.length; i++) {
      if (grammars[i] instanceof DTDGrammar) {
        model.addElement(grammars[i]);
      }
    }
    grammarList.setModel(model);
    if (popupAt) {
      setVisible(true);
    }
  }

  //------------ Inner Classes -------------------------------------------------

  private class GrammarCellRenderer implements ListCellRenderer {

    public Component getListCellRendererComponent(
        JList list,              // the list
        Object value,            // value to display
        int index,               // cell index
        boolean isSelected,      // is the cell selected
        boolean cellHasFocus)    // the list and the cell have the focus
    {
      // The cast holds only because refreshGrammars puts nothing but DTDGrammar objects into the
      // model. A new panel is built per call, so no state carries over between rows.
      return new GrammarCellPanel(list, (DTDGrammar) value, index, isSelected, cellHasFocus);
    }
  }

  private class GrammarCellPanel extends JPanel {
    /**
     * Read by addRow to colour the labels, so it must be set before any row is added.
     */
    private boolean selected = false;

    public GrammarCellPanel(JList list, DTDGrammar grammar, int index,
                            boolean isSelected, boolean cellHasFocus) {
      Border lineBorder;
      Border cellBorder;
      Border panelBorder;
      // A selected cell gets a 2 px line inside a 2 px margin, an unselected one a 1 px line
      // inside a 3 px margin. Both add up to 4 px, so selecting a cell does not change its size.
      if (isSelected) {
        setBackground(UIManager.getColor("Table.selectionBackground"));
        lineBorder = new LineBorder(UIManager.getColor("Table.selectionForeground"), 2);
        cellBorder = new EmptyBorder(2, 2, 2, 2);
        panelBorder = new EmptyBorder(1, 2, 1, 2);
      } else {
        setBackground(UIManager.getColor("Table.background"));
        lineBorder = new LineBorder(UIManager.getColor("Table.selectionForeground"), 1);
        cellBorder = new EmptyBorder(3, 3, 3, 3);
        panelBorder = new EmptyBorder(1, 2, 1, 2);
      }
      Border b2 = new CompoundBorder(cellBorder, lineBorder);
      setBorder(new CompoundBorder(b2, panelBorder));
      // Six rows, matching the six addRow calls below.
      setLayout(new GridLayout(6, 1));
      XMLGrammarDescription description = grammar.getGrammarDescription();
      // Set before the addRow calls, which read it.
      this.selected = isSelected;
      addRow("PublicId", description.getPublicId());
      addRow("BaseSystemId", description.getBaseSystemId());
      addRow("ExpandedSystemId", description.getExpandedSystemId());
      addRow("LiteralSystemId", description.getLiteralSystemId());
      addRow("Namespace", description.getNamespace());
      addRow("GrammarType", description.getGrammarType());
    }

    /**
     * Returns the given string as the string it would
     * be output as if placed in a label with the given font
     * that must fit in the given space in pixels. The middle
     * of the string is replaced by "..." if it will not fit.
     * The ellipsis is centered in the string.
     *
     * @param text          An input string
     * @param label         A JLabel whose font is used to gauge the width
     * @param panelWidth    The width in pixels that the string must fit in.
     * @return 'text' truncated and with ellipses in place of its center
     */
    public String elideText(String text, JLabel label, int panelWidth) {
      String ellipsis = "...";
      String elispedString = text;
      if (text != null) {
        Font font = label.getFont();
        FontMetrics metrics = label.getFontMetrics(font);
        int textWidth = metrics.stringWidth(text);
        int textLength = text.length();
        int excess = textLength;
        // Each pass keeps ten fewer characters and splits the rest between the two ends. For a
        // 100-character text the first pass keeps 45 + "..." + 45, the next 40 + "..." + 40, and
        // so on until the result measures no wider than panelWidth. Text that already fits comes
        // back unchanged, and null stays null.
        while (textWidth > panelWidth) {
          excess = Math.max(0, excess - 10);
          int leftChars = excess / 2;
          int rightChars = excess / 2;
          String start = text.substring(0, leftChars);
          String end = text.substring(textLength - rightChars, textLength);
          elispedString = start + ellipsis + end;
          textWidth = metrics.stringWidth(elispedString);
        }
      }
      return elispedString;
    }

    public void addRow(String labelText, String value) {
      JPanel row = new JPanel();
      row.setLayout(new BorderLayout());
      row.setOpaque(false);
      JLabel l = new JLabel(labelText);
      // A fixed 130 px name column lines the values up across rows.
      l.setPreferredSize(new Dimension(130, 18));
      l.setFont(BOLD_FONT);
      JLabel l2 = new JLabel();
      l2.setFont(PLAIN_FONT);
      // The value is shortened to 450 px in the plain font and then quoted. A null value shows as
      // "null" in quotes, because string concatenation turns null into that text.
      l2.setText("\"" + elideText(value, l2, 450) + "\"");

      row.add(l, BorderLayout.WEST);
      row.add(l2, BorderLayout.CENTER);
      // Selected cells draw both labels in the selection foreground so they stand out against the
      // selection background.
      if (selected) {
        l.setForeground(UIManager.getColor("Table.selectionForeground"));
        l2.setForeground(UIManager.getColor("Table.selectionForeground"));
      }
      add(row);
    }
  }

  private class CloseListener implements ActionListener {
    public void actionPerformed(ActionEvent ae) {
      setVisible(false);
    }
  }

  private class RefreshListener implements ActionListener {
    public void actionPerformed(ActionEvent ae) {
      refreshGrammars();
    }
  }

  private class ClearPoolListener implements ActionListener {
    public void actionPerformed(ActionEvent ae) {
      if (JOptionPane.showConfirmDialog(null, "Do you realy want to delete all grammars in the pool?", "Grammar Pool Viewer", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
        // Only the pool is cleared. The list keeps its old entries until refreshGrammars runs
        // again.
        app.getGrammarPool().clear();
      }
    }
  }
}
