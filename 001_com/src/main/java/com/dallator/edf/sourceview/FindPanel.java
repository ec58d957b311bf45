package com.dallator.edf.sourceview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel for displaying the find controls.
 */
public class FindPanel extends JPanel {
  
  /** The text area for searching. */
  private JEditTextArea textArea = null;
  
  /** The toolbar. */
  private JToolBar toolBar = null;

  /** The close button. */
  private JButton closeButton = null;

  /** The find text field. */
  private JTextField findField = null;

  /** The state panel. */
  private StatePanel statePanel = null;

  /** The find next button. */
  private JButton findNextButton = null;

  /** The find previous button. */
  private JButton findPreviousButton = null;
  
  /** The case sensitive checkbox. */
  private JCheckBox caseSensitiveBox = null;
  
  /** The find anchor. */
  private int searchAnchor = 0;
  
  /** The selection start. */
  private int selectionStart = 0;
  
  /** The selection end. */
  private int selectionEnd = 0;
  
  /** The find label text */
  private JLabel findLabel = null;
  
  /**
   * Initialize a new find panel.
   */
  public FindPanel() {
    super();
    setLayout(new BorderLayout());
    
    // Content:
    JPanel contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout());
    contentPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
    add(contentPanel, BorderLayout.CENTER);
    
    // Separator:
    add(new JSeparator(JSeparator.HORIZONTAL), BorderLayout.NORTH);
    
    // Toolbar:
    toolBar = new JToolBar();
    toolBar.setBorder(new EmptyBorder(0, 0, 0, 0));
    toolBar.setFloatable(false);
    toolBar.setRollover(true);
    contentPanel.add(toolBar, BorderLayout.WEST);
    
    // Close:
    closeButton = new JButton("Close");
    closeButton.setToolTipText("Close (Escape)");
    closeButton.addActionListener(new CloseListener());
    toolBar.add(closeButton);
    
    // Separator:
    toolBar.add(new ElementSeparator(true));
    
    // Find field w/ label panel:
    JPanel findPanel = new JPanel();
    findPanel.setLayout(new BorderLayout());
    findPanel.setBorder(new EmptyBorder(0, 2, 0, 0));
    toolBar.add(findPanel);
    
    // Add Find field:
    findField = new JTextField();
    findField.setColumns(20);
    findField.getDocument().addDocumentListener(new TextFieldListener());
    findField.addActionListener(new FindNextListener());
    findPanel.add(findField, BorderLayout.CENTER);
    
    // Add Find label:
    findLabel = new JLabel("Find: ");
    findPanel.add(findLabel, BorderLayout.WEST);
    
    // State indicator:
    statePanel = new StatePanel();
    toolBar.add(statePanel);
    
    // Separator:
    toolBar.add(new ElementSeparator(true));
    
    // Find Previous button:
    findPreviousButton = new JButton("Find Previous");
    findPreviousButton.setToolTipText("Find Previous (F2)");
    findPreviousButton.addActionListener(new FindPreviousListener());
    toolBar.add(findPreviousButton);
    
    // Separator:
    toolBar.add(new ElementSeparator(true));
    
    // Find Next button:
    findNextButton = new JButton("Find Next");
    findNextButton.setToolTipText("Find Next (F3)");
    findNextButton.addActionListener(new FindNextListener());
    toolBar.add(findNextButton);
    
    // Separator:
    toolBar.add(new ElementSeparator(true));
    
    // Case sensitivity checkbox w/ panel:
    JPanel checkBoxPanel = new JPanel();
    checkBoxPanel.setLayout(new BorderLayout());
    caseSensitiveBox = new JCheckBox("Case Sensitive");
    caseSensitiveBox.addActionListener(new CaseSensitiveListener());
    checkBoxPanel.add(caseSensitiveBox, BorderLayout.CENTER);
    toolBar.add(checkBoxPanel);
    
    // Stretcher:
    toolBar.add(new JPanel());
  }
  
  /**
   * Retrieve the close button.
   * @return The close button.
   */
  public JButton getCloseButton() {
    return closeButton;
  }
  
  /**
   * Return the find label.
   * @return The label shown beside the text field.
   */
  public JLabel getFindLabel() {
    return findLabel;
  }
  
  /**
   * Retrieve the find previous button. 
   * @return The find previous button.
   */
  public JButton getFindPreviousButton() {
    return findPreviousButton;
  }
  
  /**
   * Retrieve the find next button.
   * @return The find next button.
   */
  public JButton getFindNextButton() {
    return findNextButton;
  }
  
  /**
   * Retrieve the case sensitive checkbox.
   * @return The case sensitive checkbox. 
   */
  public JCheckBox getCaseSensitiveCheckBox() {
    return caseSensitiveBox;
  }
  
  /**
   * Set a new icon pool.
   * 
   * @param iconPool The new icon pool.
   */
  public void setIconPool(Map iconPool) {
    if (iconPool != null) {
      // Only keys present in the map with a non-null Icon replace the text label. Missing icons
      // leave the button's text as it is.
      setButtonIcon(closeButton, (Icon)iconPool.get("no.png"));

      setButtonIcon(findNextButton, (Icon)iconPool.get("forward.png"));

      setButtonIcon(findPreviousButton, (Icon)iconPool.get("back.png"));
    }
  }
  
  /**
   * Set a new icon for a button.
   * 
   * @param button The button to set the icon for.
   * @param icon The icon to set.
   */
  private void setButtonIcon(AbstractButton button, Icon icon) {
    if (button != null) {
      if (icon != null) {
        // The text is cleared so the button shows the icon alone. The tooltip still names the
        // action and its key.
        button.setText(null);
        button.setIcon(icon);
      }
    }
  }
  
  /**
   * Set a new text area to search in.
   * 
   * @param textArea The text area to search in.
   */
  public void setTextArea(JEditTextArea textArea) {
    this.textArea = textArea;
  }
  
  /**
   * Update the visible state of the component resetting the find anchor 
   * if set to visible.
   *  
   * @param visible Set to true to show the searcher or false to hide it.
   */
  public void setVisible(boolean visible) {
    if (visible) {
      // Requires setTextArea to have been called first, or this throws a NullPointerException.
      // Showing the panel restarts the search from the current caret, with an empty selection
      // there.
      searchAnchor = textArea.getCaretPosition();
      selectionStart = searchAnchor;
      selectionEnd = searchAnchor;
    }
    super.setVisible(visible);
    // Focus goes to the find field on hide as well as on show.
    findField.requestFocus();
  }
  
  /**
   * Search the query string forward in the text area text, starting
   * at the find anchor. If not found the caret is set to the anchor.
   */
  private void searchFromCaret() {
    // Called on every keystroke in the find field and on every toggle of the checkbox, so the
    // match always starts at the anchor. Typing "ab" after "a" can keep the same match instead of
    // jumping past it.
    String content = textArea.getText();
    String query = findField.getText();
    // Both strings are lower-cased so that indexOf compares them without case. The offsets are
    // then used in the original text, so this assumes lower-casing keeps the length of the string.
    if (!caseSensitiveBox.isSelected()) {
      content     = content.toLowerCase();
      query       = query.toLowerCase();
    }
    // An empty query matches at the anchor itself, giving an empty selection in the found state.
    int index = content.indexOf(query, searchAnchor);
    if (index != -1) {
      selectionStart    = index;
      selectionEnd      = index + query.length();
      textArea.select(selectionStart, selectionEnd);
      statePanel.setStateFound();
    } else {
      selectionStart    = searchAnchor;
      selectionEnd      = searchAnchor;
      // A failed incremental search leaves the anchor where it was. Editing the query back to a
      // matching one finds it again from the same place.
      textArea.setCaretPosition(searchAnchor);
      statePanel.setStateNotFound();
    }
  }
  
  /**
   * Find the next instance of the query string.
   */
  public void findNext() {
    String content = textArea.getText();
    String query = findField.getText();
    if (!caseSensitiveBox.isSelected()) {
      content     = content.toLowerCase();
      query       = query.toLowerCase();
    }
    // Starting one past the current match start steps to the next occurrence, and overlapping ones
    // count. Searching "aa" in "aaa" finds 0, then 1. With no prior match this skips a hit exactly
    // at selectionStart.
    int index = content.indexOf(query, selectionStart + 1);
    if (index != -1) {
      // Found..
      selectionStart    = index;
      selectionEnd      = index + query.length();
      searchAnchor      = index;
      textArea.select(selectionStart, selectionEnd);
      statePanel.setStateFound();
    } else {
      // At the end of the text the anchor wraps to 0. The selection start is set one before it,
      // so the next findNext begins at offset 0 and can reach a match there.
      searchAnchor      = 0;
      selectionStart    = searchAnchor - 1;
      selectionEnd      = searchAnchor;
      textArea.setCaretPosition(searchAnchor);
      statePanel.setStateNotFound();
    }
  }
  
  /**
   * Find previous string
   */
  public void findPrevious() {
    String content = textArea.getText();
    String query = findField.getText();
    if (!caseSensitiveBox.isSelected()) {
      content     = content.toLowerCase();
      query       = query.toLowerCase();
    }
    // lastIndexOf with a start of -1 returns -1, so a match at offset 0 is the last one reached
    // going backward.
    int index = content.lastIndexOf(query, selectionStart - 1);
    if (index != -1) {
      // Found..
      selectionStart    = index;
      selectionEnd      = index + query.length();
      searchAnchor      = index;
      textArea.select(selectionStart, selectionEnd);
      statePanel.setStateFound();
    } else {
      // At the start of the text the anchor wraps to the end. The next findPrevious then searches
      // from length - 1, which finds a match ending at the end only when the query is one
      // character long.
      searchAnchor      = content.length();
      selectionStart    = searchAnchor;
      selectionEnd      = searchAnchor;
      textArea.setCaretPosition(searchAnchor);
      statePanel.setStateNotFound();
    }
  }
  
  /**
   * Close button listener.
   */
  private class CloseListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      setVisible(false);
    }
  }
  
  /**
   * Search query text field listener.
   */
  private class TextFieldListener implements DocumentListener {
    /**
     * Every change to the query text re-runs the search from the anchor, not from the last match.
     */
    public void changedUpdate(DocumentEvent event) {
      searchFromCaret();
    }
    public void insertUpdate(DocumentEvent event) {
      searchFromCaret();
    }
    public void removeUpdate(DocumentEvent event) {
      searchFromCaret();
    }
  }
  
  /**
   * Find next button listener / action for find field and find next button.
   */
  private class FindNextListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      findNext();
    }
  }
  
  /**
   * Find previous button listener for find previous button.
   */
  private class FindPreviousListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      findPrevious();
    }
  }
  
  /**
   * Case sensitive checkbox listener.
   */
  private class CaseSensitiveListener implements ActionListener {
    /**
     * Toggling case sensitivity re-runs the search from the anchor so the indicator matches the
     * new mode.
     */
    public void actionPerformed(ActionEvent event) {
      searchFromCaret();
    }
  }
  
  /** State panel for displaying the find state. */
  private class StatePanel extends JPanel {
    private JPanel indicator = null;
    public StatePanel() {
      super();
      setLayout(new BorderLayout());
      setBorder(new CompoundBorder(new EmptyBorder(3, 4, 3, 4), new LineBorder(Color.GRAY, 1)));
      indicator = new JPanel();
      indicator.setBackground(Color.GREEN);
      add(indicator, BorderLayout.CENTER);
    }
    /**
     * The indicator starts green, so it shows "found" before any search has run.
     */
    public void setStateFound() {
      indicator.setBackground(Color.GREEN);
    }
    public void setStateNotFound() {
      indicator.setBackground(Color.RED);
    }
  }
  
  /**
   * Used to add additional space for the toolbar to display like other components would do.
   */
  private class ElementSeparator extends JPanel {
    /**
     * Initialize a new instance of ElementSeparator.
     * 
     * @param fillCenter Set to true to fill the center or false to leave it blank.
     */
    public ElementSeparator(boolean fillCenter) {
      super();
      setLayout(new BorderLayout());
      setBorder(new EmptyBorder(2, 2, 2, 2));
      // When fillCenter is false, only the 2-pixel empty border is left as spacing.
      if (fillCenter) {
        add(new JSeparator(JSeparator.VERTICAL), BorderLayout.CENTER);
      }
    }
  }
}
