/*
 * A text field for the current document's URL that drops a filtered suggestion popup while the
 * user types. Typed characters reach the document through key bindings, and inKeyBinding marks
 * those edits, so only typing opens or filters the popup, while text set by code does not. Arrow
 * keys move through the popup rows, Escape restores the last loaded URL, and source-manager events
 * of type 1 reload that URL into the field. Undo and redo are bound through the field's own action
 * and input maps.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.StringUtils;
import com.dallator.util.UndoManager;
import com.dallator.util.action.DefaultAction;
import com.dallator.util.action.StateAction;
import com.dallator.util.awt.AwtUtils;
import com.dallator.xml.tools.marthainspector.DocumentEvent2;
import com.dallator.xml.tools.marthainspector.DocumentListener2;
import com.dallator.xml.tools.marthainspector.XMLSourceManager;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Displays the name of the currently open document.
 */
public class UrlField extends JTextField {
  XMLSourceManager sourceManager;
  boolean inKeyBinding;
  UndoManager undoManager;
  UrlSuggestMenu suggestionPopup;
  /**
   * The user's own typed text, saved before a row choice overwrites the field. Up from the first
   * row puts it back.
   */
  String typedText;

  public UrlField(XMLSourceManager sourceManager) {
    this.sourceManager = sourceManager;

    setColumns(10);
    addKeyListener(new KeyHandler());
    addMouseListener(new MouseHandler());
    getDocument().addDocumentListener(new TextChangeListener());
    sourceManager.addDocumentListener(new SourceChangeListener());

    undoManager = new UndoManager();
    getDocument().addUndoableEditListener(undoManager);

    ActionMap actions = getActionMap();
    InputMap inputMap = getInputMap();

    DefaultAction action;
    action = new UndoManager.UndoAction(undoManager);
    actions.put("undo", action);
    // Each action's own accelerator becomes its key. Both actions work on the history recorded by
    // the undoable-edit listener above.
    inputMap.put(action.getAccelerator(), "undo");
    action = new UndoManager.RedoAction(undoManager);
    actions.put("redo", action);
    inputMap.put(action.getAccelerator(), "redo");

    actions.put("popup", new PopupAction());
  }

  public XMLSourceManager getSourceManager() {
    return sourceManager;
  }

  protected boolean processKeyBinding(KeyStroke keystroke,
                                      KeyEvent event, int condition, boolean pressed) {
    // Set only for the duration of the binding; finally resets it even if the binding throws.
    inKeyBinding = true;
    try {
      return super.processKeyBinding(keystroke, event, condition, pressed);
    } finally {
      inKeyBinding = false;
    }
  }

  protected void fireActionPerformed() {
    // The popup is hidden before action listeners hear of the action (Enter in the field), so
    // suggestions do not stay open.
    getSuggestionPopup().setVisible(false);
    super.fireActionPerformed();
  }

  final UrlSuggestMenu getSuggestionPopup() {
    if (suggestionPopup == null) {
      suggestionPopup = new UrlSuggestMenu(this);
    }
    return suggestionPopup;
  }

  /**
   * Shows the suggestion selected in the popup in the field, without loading it; a cleared
   * selection (null) leaves the text as it is, and so does the first row that typing selects when
   * it opens the popup (the typed text stays, and the field's document is still notifying).
   */
  final void suggestionSelected(String url) {
    if (url != null && !inKeyBinding) {
      setText(url);
    }
  }

  final void setUrlText(String url) {
    // Ignored while a key binding runs, so outside updates cannot replace text mid-keystroke, and
    // also when isNotEmpty rejects the URL.
    if (!inKeyBinding && StringUtils.isNotEmpty(url)) {
      setText(url);
    }
  }

  final class KeyHandler extends KeyAdapter {
    public void keyPressed(KeyEvent event) {
      UrlSuggestMenu popup = getSuggestionPopup();
      JList list = popup.getList();

      if (event.getKeyCode() == KeyEvent.VK_DOWN) {
        boolean popupVisible = popup.isVisible();
        showPopupIfHidden(popup);

        // Down on a hidden popup opens it on row 0. On a visible popup it moves one row down,
        // capped at the last row. With 5 rows and row 4 selected, min(5, 4) keeps row 4; with no
        // selection, -1 + 1 gives row 0.
        int rowCount = list.getModel().getSize();
        int row = 0;
        if (popupVisible) {
          row = Math.max(list.getSelectedIndex() + 1, 0);
          row = Math.min(row, rowCount - 1);
        }
        selectRow(list, row);

        event.consume();
      } else if (event.getKeyCode() == KeyEvent.VK_UP) {
        boolean popupVisible = popup.isVisible();
        showPopupIfHidden(popup);

        int rowCount = list.getModel().getSize();
        // Up on a hidden popup opens it on the last row. On a visible popup, row 0 returns to the
        // typed text and clears the selection, no selection does nothing, and any other row moves
        // up by one.
        int row = rowCount - 1;
        if (popupVisible) {
          row = list.getSelectedIndex();
          if (row == 0) {
            setText(typedText);
            list.clearSelection();
            AwtUtils.requestFocusLater(UrlField.this);
          } else if (row != -1) {
            row = Math.max(row - 1, 0);
            row = Math.min(row, rowCount - 1);
            selectRow(list, row);
          }
        } else {
          selectRow(list, row);
        }

        event.consume();
      } else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
        // Drops the edit and shows the last URL, selected so that the next keystroke replaces it.
        setText(sourceManager.getLastUrl());
        selectAll();
      } else {
        KeyStroke input = KeyStroke.getKeyStrokeForEvent(event);
        // Keys the field has no action for are passed to the list's binding, so the list can react
        // while focus stays in the field. The event is consumed only when the list has such a
        // binding.
        if (input != null && getActionForKeyStroke(input) == null) {
          ActionListener action = list.getActionForKeyStroke(input);
          if (action != null) {
            event.consume();
            action.actionPerformed(AwtUtils.createActionEvent(list, null));
          }
        }
      }
    }

    private void showPopupIfHidden(UrlSuggestMenu popup) {
      if (!popup.isVisible()) {
        // Updates the popup's look and feel before showing it, then places it just below the
        // field.
        SwingUtilities.updateComponentTreeUI(popup);
        popup.show(UrlField.this, 0, getHeight());
      }
    }

    private void selectRow(JList list, int row) {
      list.setSelectedIndex(row);
      Rectangle rowBounds = list.getCellBounds(row, row);
      if (rowBounds != null) {
        list.scrollRectToVisible(rowBounds);
      }
      // Focus is handed back to the field later, so typing continues after the list takes the
      // selection.
      AwtUtils.requestFocusLater(UrlField.this);
    }
  }

  final class TextChangeListener implements DocumentListener {
    public void changedUpdate(DocumentEvent event) {
      updateSuggestions();
    }

    public void insertUpdate(DocumentEvent event) {
      updateSuggestions();
    }

    public void removeUpdate(DocumentEvent event) {
      updateSuggestions();
    }

    private void updateSuggestions() {
      // Only typing in the focused field refilters the popup. typedText is saved first so that Up
      // can restore it.
      if (inKeyBinding && sourceManager != null && hasFocus()) {
        UrlSuggestMenu popup = getSuggestionPopup();
        typedText = getText();
        popup.setFilterText(getText());
        if (!popup.isVisible()) {
          SwingUtilities.updateComponentTreeUI(popup);
          popup.show(UrlField.this, 0, getHeight());
          AwtUtils.requestFocusLater(UrlField.this);
        }
      }
    }
  }

  final class MouseHandler extends MouseAdapter {
    public void mouseClicked(MouseEvent event) {
      // A double click selects all; a single click on an unfocused field only takes focus.
      if (event.getClickCount() >= 2) {
        selectAll();
        event.consume();
      } else if (!hasFocus()) {
        requestFocus();
        event.consume();
      }
    }

    public void mousePressed(MouseEvent event) {
      // The first press into an unfocused field selects all, so a new URL can be typed over the
      // old one.
      if (!hasFocus()) {
        selectAll();
        event.consume();
      }
    }
  }

  final class PopupAction extends StateAction {
    public void actionPerformed(ActionEvent e) {
      Component c = (Component) e.getSource();
      UrlSuggestMenu popup = getSuggestionPopup();
      SwingUtilities.updateComponentTreeUI(popup);
      popup.show(c, 0, c.getHeight());
      AwtUtils.transferFocusDownCycleLater(popup);
    }
  }

  final class SourceChangeListener implements DocumentListener2 {
    public void onDocumentEvent(DocumentEvent2 event) {
      switch (event.getType()) {
        // Only type 1 is handled; other event types leave the field unchanged.
        case 1:
          setText(sourceManager.getLastUrl());
          break;
      }
    }
  }
}
