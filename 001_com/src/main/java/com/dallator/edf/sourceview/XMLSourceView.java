package com.dallator.edf.sourceview;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.MarkupLanguageConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.util.LineReader;
import com.dallator.util.SystemToolkit;
import com.dallator.util.UndoManager;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.sourceloader.XMLContainer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Text view for XML markup.
 * 
 * Includes a change and editable indicator.
 */
public class XMLSourceView extends JPanel {
  
  public static final boolean USE_EDF_COMPONENT = false;
  
  /** The editable property name. */
  public static final String EDITABLE_PROPERTY_NAME = "editable";

  /** The searcher.  */
  private FindPanel findPanel = null;

  /** Set to true if the view was initialized. */
  private boolean initialized = false;
  
  /** The current icon map to use. */
  private Map iconPool = null;

  /** The xml component for displaying and parsing the data. */
  EditorComponent xmlComponent = null;

  /** The text area. */
  JEditTextArea textArea = null;
  
  /** The undo manager. */
  private UndoManager undoManager = null;
  
  /** The undo action. */
  private UndoManager.UndoAction undoAction = null;
  
  /** The redo action. */
  private UndoManager.RedoAction redoAction = null;
  
  /** The indicator for changes. */
  private boolean modified = false;
  
  /**
   * Initialize a new instance with the default text area settings.
   */
  public XMLSourceView() {
    this(TextAreaDefaults.getDefaults());
  }

  /**
   * Initialize a new instance of XMLSourceView.
   * 
   * @param defaults The text area defaults.
   */
  public XMLSourceView(TextAreaDefaults defaults) {
    super();
    setLayout(new BorderLayout());
    
    // Text area:
    JPanel contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout());
    add(contentPanel, BorderLayout.CENTER);
    
    // Init edit support:
    undoManager = new UndoManager();
    undoAction = new UndoManager.UndoAction(undoManager);
    redoAction = new UndoManager.RedoAction(undoManager);
    
    // Text area:
    textArea = new JEditTextArea(defaults);
    // Each view holds its own text: the library's shared defaults hand every text area one document.
    textArea.setDocument(new SyntaxDocument());
    XMLTokenMarker tokenMarker = new XMLTokenMarker();
    textArea.setTokenMarker(tokenMarker);
    textArea.setVisible(true);

    textArea.setEditable(true);
    
    // Find and undo/redo keys:
    textArea.addKeyListener(new TextAreaKeyListener());
    
    // Undo support:
    textArea.getDocument().addUndoableEditListener(undoManager);

    // Change tracking:
    textArea.getDocument().addDocumentListener(new DocumentModifiedListener());

    contentPanel.add(textArea, BorderLayout.CENTER);
    
    findPanel = new FindPanel();
    findPanel.setVisible(false);
    contentPanel.add(findPanel, BorderLayout.SOUTH);
    
    // Link searcher to text area:
    findPanel.setTextArea(textArea);
  }
  
  /**
   * Initialize the component from a source string.
   * 
   * @param source The source to initialize with.
   */
  public void init(String source) {
    
    // Re-initializing clears the old text and undo history first, so calling init twice acts like
    // release followed by init.
    if (isInitialized()) {
      release();
    }

    // A null source leaves the view released and uninitialized. An empty string does initialize
    // it.
    if (!isInitialized() && source != null) {
      textArea.setText(source);
      textArea.setCaretPosition(0);
      textArea.setVisible(true);

      // setText fires document events that mark the view modified and record undo edits. Both are
      // reset after loading so the initial text is neither undoable nor counted as a change.
      undoManager.discardAllEdits();
      modified = false;
      initialized = true;
    }
  }

  /**
   * Reset to initial state.
   */
  public void release() {
    if (isInitialized()) {
      textArea.setVisible(false);
      // The text is cleared before the undo history is discarded and the flag reset, so the
      // clearing itself leaves no undo edit and no change mark.
      textArea.setText("");
      undoManager.discardAllEdits();
      modified = false;
      initialized = false;
    }
  }

  /**
   * Return whether the view was initialized with a source text.
   * 
   * @return True if initialized.
   */
  public final boolean isInitialized() {
    return initialized;
  }

  /**
   * Add a caret listener.
   */
  public void addCaretListener(CaretListener listener) {
    textArea.addCaretListener(listener);
  }

  /**
   * Remove a caret listener.
   */
  public void removeCaretListener(CaretListener listener) {
    textArea.removeCaretListener(listener);
  }

  /**
   * Set the caret position.
   * 
   * @param position The position to set.
   */
  public void setCaretPosition(int position) {
    textArea.setCaretPosition(position);
  }
  
  /**
   * Set a new selection.
   * 
   * @param start The start offset.
   * @param end The end offset.
   */
  public void setSelection(int start, int end) {
    textArea.select(start, end);
  }
  
  /**
   * Retrieve the caret position.
   * 
   * @return The current caret position.
   */
  public int getCaretPosition() {
    return textArea.getCaretPosition();
  }

  /**
   * Retrieve the caret row position.
   * 
   * @return The current caret row position.
   */
  public int getCaretRow() {
    return textArea.getCaretLine();
  }
  
  /**
   * Retrieve the caret column position.
   * 
   * @return The current caret column position.
   */
  public int getCaretColumn() {
    // The column counts characters from the start of the caret's line. A caret at offset 15 on a
    // line starting at 10 gives column 5.
    return textArea.getCaretPosition() - textArea.getLineStartOffset(textArea.getCaretLine());
  }

  /**
   * Retrieve the text area.
   * 
   * @return The text area.
   */
  public JEditTextArea getTextArea() {
    return textArea;
  }
  
  /**
   * Set a new editable state.
   * 
   * @param editable The indicator whether the user can edit the 
   * markup directly or not.
   */
  public void setEditable(boolean editable) {
    textArea.setEditable(editable);
  }
  
  /**
   * Return whether the xml source view is currently editable or not.
   * 
   * @return True if editable.
   */
  public boolean isEditable() {
    return textArea.isEditable();
  }
  
  /**
   * Retrieve the current edited text.
   * 
   * @return The current text.
   */
  public String getText() {
    return textArea.getText();
  }

  /**
   * Retrieve the finder panel.
   * 
   * @return The find panel.
   */
  public FindPanel getFindPanel() {
    return findPanel;
  }
  
  /**
   * Set a new foreground color.
   * 
   * @param c The new foreground color.
   */
  public void setForeground(Color c) {
    // May be called by the super constructor before the text area exists.
    if (textArea != null) {
      TextAreaPainter painter = textArea.getPainter();
      if (painter != null) {
        painter.setForeground(c);
      }
    }
  }
  
  /**
   * Return the current foreground.
   * 
   * @return The current foreground color.
   */
  public Color getForeground() {
    if (textArea != null) {
      TextAreaPainter painter = textArea.getPainter();
      if (painter != null) {
        return painter.getForeground();
      }
    }
    return null;
  }
  
  /**
   * Set a new background color.
   * 
   * @param c The new background color.
   */
  public void setBackground(Color c) {
    if (textArea != null) {
      TextAreaPainter painter = textArea.getPainter();
      if (painter != null) {
        painter.setBackground(c);
      }
    }
  }
  
  /**
   * Return the current background.
   * 
   * @return The current background color.
   */
  public Color getBackground() {
    if (textArea != null) {
      TextAreaPainter painter = textArea.getPainter();
      if (painter != null) {
        return painter.getBackground();
      }
    }
    return null;
  }

  /**
   * Set a new font for the component.
   * 
   * @param font The new font to set.
   */
  public void setFont(Font font) {
    if (textArea != null) {
      TextAreaPainter painter = textArea.getPainter();
      if (painter != null) {
        painter.setFont(font);
      }
    }
  }
  
  /**
   * Return the current font for the component.
   * 
   * @return The current font.
   */
  public Font getFont() {
    if (textArea != null) {
      TextAreaPainter painter = textArea.getPainter();
      if (painter != null) {
        return painter.getFont();
      }
    }
    return null;
  }
  
  /**
   * Set a new icon pool.
   * 
   * @param iconPool The new icon pool to use.
   */
  public void setIconPool(Map iconPool) {
    // The comparison is by identity, so passing the same map again does nothing. Any exception
    // from the find panel is printed and does not block the property change event.
    if (iconPool != this.iconPool) {
      Map old = this.iconPool;
      this.iconPool = iconPool;
      try {
        findPanel.setIconPool(iconPool);
      } catch (Throwable e) {
        e.printStackTrace();
      }
      firePropertyChange("iconPool", old, iconPool);
    }
  }
  
  /**
   * Retrieve the current icon pool.
   * @return The current icon pool.
   */
  public Map getIconPool() {
    return iconPool;
  }
  
  /**
   * Reset the changed flag to unchanged.
   */
  public void markAsUnchanged() {
    modified = false;
  }
  
  /**
   * Return the current modification state.
   * @return True if this source view was modified.
   */
  public boolean hasChanged() {
    return modified;
  }
  
  /**
   * Request focus on the text area.
   */
  public void requestFocus() {
   textArea.requestFocus();
  }

  /**
   * Request focus in window on the text area.
   */
  public boolean requestFocusInWindow() {
    return textArea.requestFocusInWindow();
  }

  /**
   * Request focus on the text area.
   */
  public boolean requestFocus(boolean temporary) {
    return textArea.requestFocus(temporary);
  }

  /**
   * Load the text line by line into the component as paragraphs.
   * 
   * @param component
   * @param source
   * @param undoManager
   */
  private static void loadText(EditorComponent component, String source, UndoManager undoManager) {
    
    // A null source loads as an empty document. A source with no lines yields a root element with
    // no paragraphs.
    if (source == null) {
      source = "";
    }
      
    MarkupLanguageConfig ml = component.getEditorKit().getMarkupLanguageConfig();
    PSVIDocumentImplExt document = XMLEditorKit.createNewDocument(null, ml.getRootElement(), null);
    Element rootElement = document.getDocumentElement();

    LineReader lineReader = new LineReader(source);
    // Each line read becomes one default paragraph element with a single text node. extractText
    // reverses this by joining the paragraphs with "\n".
    while (lineReader.hasNextLine()) {
      String line = lineReader.nextLine();
      Element paragraph = document.createElement(ml.getDefaultParagraphElement());
      paragraph.appendChild(document.createTextNode(line));
      rootElement.appendChild(paragraph);
    }

    XMLContainer container = new XMLContainer();
    container.setDocument(document);
    container.setDocumentType(0);
    component.init(container);
  }

  /**
   * Extract the text from the component content.
   */
  private static String extractText(EditorComponent component) {
    try {
      StringBuffer escaped = new StringBuffer();
  
      Node paragraph = component.getDocument().getDocumentElement().getFirstChild();
      while (paragraph != null) {
        escaped.append(DOMToolkit.getTextContent(paragraph));
        paragraph = paragraph.getNextSibling();
        // The newline goes between paragraphs only, so there is no trailing newline. Paragraphs
        // "a" and "b" give "a\nb".
        if (paragraph != null) {
          escaped.append("\n");
        }
      }
      
      return escaped.toString();
    } catch (Throwable e) {
      e.printStackTrace();
      return "";
    }
  }

  /** 
   * Key listener for performing modifier actions on the text area.
   */
  final class TextAreaKeyListener implements KeyListener {
    
    public void keyPressed(KeyEvent event) {
       // Ctrl+F and Escape are checked before the undo/redo accelerators, so those two keys can
       // never trigger undo or redo.
       if (event.getKeyCode() == KeyEvent.VK_F && (event.getModifiers() & KeyEvent.CTRL_MASK) != 0) {
        findPanel.setVisible(true);
        event.consume();
      } else if (event.getKeyCode() == KeyEvent.VK_ESCAPE ) {
        findPanel.setVisible(false);
        event.consume();
      } else {
        KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(event);
        if (stroke != null) {
          if (stroke.equals(undoAction.getAccelerator())) {
            undoAction.actionPerformed(AWTToolkit.createActionEvent(this, null));
            event.consume();
          } else if (stroke.equals(redoAction.getAccelerator())) {
            redoAction.actionPerformed(AWTToolkit.createActionEvent(this, null));
            event.consume();
          }
        }
      }
    }

    public void keyReleased(KeyEvent event) {
    }

    public void keyTyped(KeyEvent event) {
    }

  }

  /**
   * Update the content on changes.
   */
  private class DocumentModifiedListener implements DocumentListener {
    public void changedUpdate(DocumentEvent event) {
      // Attribute changes count as modifications too, not just inserts and removals.
      modified = true;
    }

    public void insertUpdate(DocumentEvent event) {
      modified = true;
    }

    public void removeUpdate(DocumentEvent event) {
      modified = true;
    }
  }
  
  /**
   * Zoom modifier. Used for editable components.
   */
  final static class ComponentMouseWheelListener implements MouseWheelListener {
    
    public void mouseWheelMoved(MouseWheelEvent event) {
      EditorComponent component = (EditorComponent)event.getSource();
      // The zoom modifier is tested first, so with both it and the primary key held, zoom stays
      // anchored at the pointer.
      if (isZoomModifierDown(event)) {
        // Zoom:
        JViewport viewport = component.getViewport();
        if (viewport != null) {
          // The pointer's position in the viewport and its document point are captured before
          // zooming. After the zoom, scrolling puts that same document point back under the
          // pointer.
          Point absolutePosition = SwingUtilities.convertPoint(component, event.getX(), event.getY(), viewport);
          Point2D.Double virtualPosition = component.getPoint(event.getX(), event.getY());

          // Zoom:
          if (event.getWheelRotation() != 0) {
            // Wheel up (negative rotation) zooms in and wheel down zooms out. A zero rotation only
            // consumes the event.
            if (event.getWheelRotation() < 0) {
              component.setZoom(component.getNextZoom());
            } else {
              component.setZoom(component.getPreviousZoom());
            }
            // This is called after setZoom so the zoom mode follows the explicit zoom value just
            // chosen.
            component.setZoomModeByZoom();
            // Scroll:
            component.scrollToViewport(virtualPosition, absolutePosition.x, absolutePosition.y);
          }
          
          event.consume();
        }
      } else if (AWTToolkit.isPrimaryKeyDown(event)) {
        // Plain scroll wheel zoom mode:
        if (event.getWheelRotation() < 0) {
          // Up: Make it bigger..
          component.increaseZoom();
        } else if (event.getWheelRotation() > 0) {
          component.decreaseZoom();
        }
        event.consume();
      } else {
        // Without a modifier the wheel event is handed to the component to scroll.
        component.scrollByMouseWheelEvent(event, true);
      }
    }    
    
    /**
     * Return whether the zoom modifier key of the scroll wheel is down or not.
     * 
     * @return True for pressed.
     */
    private boolean isZoomModifierDown(MouseWheelEvent event) {
      // On Mac the zoom modifier is Alt, and Shift elsewhere.
      if (SystemToolkit.isMac()) {
        return event.isAltDown();
      } else {
        return event.isShiftDown();
      }
    }
    
  }
}
