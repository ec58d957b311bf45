package com.dallator.edf.textedit;

import com.dallator.editor.DefaultProvider;
import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.util.GeneralUtils;
import com.dallator.util.LineReader;
import com.dallator.util.UndoManager;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.load.ProcessingResult;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.InputEvent;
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
 * Panel holding a <code>CodeEditorComponent</code> together with a find
 * panel, undo/redo shortcuts and change tracking.
 * 
 * 
 */
public class TextEditorPanel extends JPanel {


	// -- public static fields --------------------------------------------

	public static final boolean verbose = false;
	public static final String EDITABLE_PROPERTY = "editable";


	// -- private members -------------------------------------------------

	private boolean initialized;

	/** Icon pool passed on to the find panel. */
	private Map iconPool;

	/**
	 * Document view reference.
	 */
	XMLDocumentView scroller;

	/*
	 * The code editor component, also used as focus owner.
	 */
	CodeEditorComponent textArea;

	/**
	 * Panel for inline search and replace.
	 */
	private FindReplacePanel findPanel;


	// undo support
	private UndoManager undoManager;
	private UndoManager.UndoAction undoAction;
	private UndoManager.RedoAction redoAction;

	private boolean changed;

	public TextEditorPanel(CodeEditorOwner owner) {
		setLayout(new BorderLayout());

		JPanel bottomCenterPanel = new JPanel();
		bottomCenterPanel.setLayout(new BorderLayout());

		this.add( bottomCenterPanel, BorderLayout.CENTER );

		undoManager = new UndoManager();

		undoAction = new UndoManager.UndoAction(undoManager);
		redoAction = new UndoManager.RedoAction(undoManager);

		textArea = new CodeEditorComponent(owner);
		textArea.setSyntaxHighlighter(new SyntaxHighlighter());
		textArea.setVisible(true);
		textArea.setEditable(true);
		textArea.addKeyListener(new KeyShortcutHandler());
	
		textArea.getDocument().addUndoableEditListener(undoManager);
		textArea.getDocument().addDocumentListener(new ChangeTracker());

 	    bottomCenterPanel.add(textArea, BorderLayout.CENTER);

		//find and replace panel
		findPanel = new FindReplacePanel();
		findPanel.setVisible(false);
		bottomCenterPanel.add(findPanel, BorderLayout.SOUTH);

		findPanel.setTextArea(textArea);
	}

	/**
	 * Initializes the component with a value and (if a proper
	 * value is used) resets the values of the owning undo
	 * manager, current position, and modification flag.
	 * @param text null is ignored
	 */
	public void init(String text) {
		// Releasing first discards the previous text and undo history; a null text then leaves the
		// panel uninitialized.
		if (isInitialized()) {
			release();
		}
		if (!isInitialized() && text != null)  {
			textArea.setText(text);
			textArea.setCaretPosition(0);
			textArea.setVisible(true);
			// Edits are discarded after setText so the initial load cannot be undone, and changed
			// is reset because setText fires ChangeTracker.
			undoManager.discardAllEdits();
			changed = false;
			initialized = true;
		}
	}


	/**
	 * Clears content and undo history, leaves the component invisible.
	 */
	public void release() {
		if (isInitialized()) {
			textArea.setVisible(false);
			// This also sets changed, so the flag is reset afterward.
			textArea.setText("");
			undoManager.discardAllEdits();
			changed = false;
			initialized = false;
		}
	}
	
	
	/**
	 * Checks whether a text has been assigned and the view
	 * is ready for use.
	 * @return true after init(String) with a text, until release()
	 */
	public final boolean isInitialized() {
		return initialized;
	}
	
	public void addCaretListener(CaretListener l) {
		textArea.addCaretListener(l);
	}

	public void removeCaretListener(CaretListener l) {
		textArea.removeCaretListener(l);
	}

	public void setCaretPosition(int position) {
		textArea.setCaretPosition(position);
	}

	public void setSelection(int start, int end) {
		textArea.select(start, end);
	}


	/**
	 * Returns the current cursor position of the editor
	 *
	 */
	public int getCaretPosition() {
		return textArea.getCaretPosition();
	}
	/**
	 * Returns the current row containing the text pointer in the editor
	 *
	 */
	public int getCaretRow() {
		return textArea.getCaretLine();
	}
	/**
	 * Returns the current column of the current row, containing the text
	 * pointer
	 */
	public int getCaretColumn() {
		// Column is zero-based: the offset from the start of the caret's line.
		return textArea.getCaretPosition() - textArea.getLineStartOffset(textArea.getCaretLine());
	}

	public CodeEditorComponent getTextArea() {
		return textArea;
	}

	/**
	 * @param editable true = editor enables input, false = read-only
	 */
	public void setEditable(boolean editable) {
		textArea.setEditable(editable);
	}

	public boolean isEditable() {
		return textArea.isEditable();
	}

	/**
	 * 
	 * @return String
	 */
	public String getText() {
		return textArea.getText();
	}


	/**
	 * Returns the panel that implements find and replace.
	 * @return the find panel
	 */
	public FindReplacePanel getFindPanel() {
		return findPanel;
	}



	/**
	 * Sets the foreground of the editor's painter. Does nothing if
	 * there is no editor or painter.
	 * @param color the new foreground
	 */
	@Override
	public void setForeground(Color color) {
		// A null check is needed because JPanel's constructor calls these overrides before
		// textArea exists.
		if (textArea != null) {
			final CodeEditorPainter component = textArea.getPainter();
			if (component != null) {
				component.setForeground(color);
			}
		}
	}
	
	/**
	 * 
	 * @return null if there is no editor or painter
	 */
	@Override
	public Color getForeground() {
		if (textArea != null) {
			final CodeEditorPainter component = textArea.getPainter();
			if (component != null) {
				return component.getForeground();
			}
		}
		return null;
	}


	@Override
	public void setBackground(Color color) {
		if (textArea != null) {
			final CodeEditorPainter component = textArea.getPainter();
			if (component != null) {
				component.setBackground(color);
			}
		}
	}


	@Override
	public Color getBackground() {
		if (textArea != null) {
			final CodeEditorPainter component = textArea.getPainter();
			if (component != null) {
				return component.getBackground();
			}
		}
		return null;
	}


	@Override
	public void setFont(Font font) {
		if (textArea != null) {
			final CodeEditorPainter component = textArea.getPainter();
			if (component != null) {
				component.setFont(font);
			}
		}
	}


	@Override
	public Font getFont() {
		if (textArea != null) {
			final CodeEditorPainter component = textArea.getPainter();
			if (component != null) {
				return component.getFont();
			}
		}
		return null;
	}


	/**
	 * Parameter reference. The default is null.
	 * @param pool icon pool, passed on to the find panel. Ignored if same as
	 * before.
	 */
	public void setIconPool(Map pool) {
		// Compared by identity, so an equal but different map still triggers an update and a
		// property change event.
		if (pool != iconPool) {
			Map oldPool = iconPool;
			iconPool = pool;
			// A failure in the find panel is only logged, so the property change still fires.
			try {
				findPanel.setIconPool(iconPool);
			} catch (Throwable t) {
				t.printStackTrace();
			}
			firePropertyChange("iconPool", oldPool, iconPool);
		}
	}


	public Map getIconPool() {
		return iconPool;
	}

	public void markAsUnchanged() {
		changed = false;
	}


	public boolean hasChanged() {
		return changed;
	}


	/**
	 * Ensures the editor component has input focus.
	 */
	@Override
	public void requestFocus() {
		textArea.requestFocus();
	}


	/**
	 * Ensures the editor component has input focus.
	 */
	@Override
	public boolean requestFocusInWindow() {
		return textArea.requestFocusInWindow();
	}


	/**
	 * Ensures the editor component has input focus.
	 */
	@Override
	public boolean requestFocus(boolean temporary) {
		return textArea.requestFocus(temporary);
	}

	// -- private members -------------------------------------------------

	/**
	 * Builds a document with one element per line of the text and
	 * loads it into the given view.
	 */
	private static void loadText(XMLDocumentView view, String text, UndoManager undoer) {
		// Each line becomes one element of the provider's type under the document element, and
		// loading it into the view replaces its content.
		if (text == null) {
			text = "";
		}
		
		DefaultProvider provider = view.getEditorKit().getMarkupLanguageConfig();
		final PSVIDocumentImplExt targetDoc = XMLEditorKit.createNewDocument(null, provider.getDescription(), null);
		final Element editedText = targetDoc.getDocumentElement();

		LineReader lines = new LineReader(text);

		while (lines.hasNextLine()) {
			Element newElement = targetDoc.createElement(provider.getType());
			newElement.appendChild(targetDoc.createTextNode(lines.nextLine()));
			editedText.appendChild(newElement);
		}

		ProcessingResult result = new ProcessingResult();

		result.setDocument(targetDoc);
		result.setDocumentType(0);

		view.init(result);
	}

	private static String extractText(XMLDocumentView view) {
		try {
			StringBuffer buffer = new StringBuffer();
			Node temp = view.getDocument().getDocumentElement().getFirstChild();
			while (temp != null) {
				// This is the inverse of loadText: each child's text, separated by "\n", with no
				// trailing newline after the last.
				buffer.append(DomUtil.getTextContent(temp));
				temp = temp.getNextSibling();
				if (temp != null) {
					buffer.append("\n");
				}
			}
			return buffer.toString();
		} catch (Throwable t) {
			t.printStackTrace();
			return "";
		}
	}

	/* ----------------------------- inner classes ----------------------------- */

	/**
	 * Key listener showing and hiding the find panel and handling
	 * the undo and redo shortcuts.
	 */
	final class KeyShortcutHandler implements KeyListener {

		@Override
		public void keyPressed(KeyEvent e) {
			// Ctrl+F and Escape are checked before the undo and redo keystrokes, so they can't be
			// remapped to those actions.
			if (e.getKeyCode() == KeyEvent.VK_F && (e.getModifiers()&InputEvent.CTRL_MASK) != 0) {
				findPanel.setVisible(true);
				e.consume();
			} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				findPanel.setVisible(false);
				e.consume();
			} else {
				KeyStroke eventKeyStroke = KeyStroke.getKeyStrokeForEvent(e);
				if (eventKeyStroke != null) {
					if (eventKeyStroke.equals(undoAction.getKeyStroke())) {
						undoAction.actionPerformed(AwtUtils.createActionEvent(this, null));
						e.consume();
					} else if (eventKeyStroke.equals(redoAction.getKeyStroke())) {
						redoAction.actionPerformed(AwtUtils.createActionEvent(this, null));
						e.consume();
					}
				}
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
			// nothing
		}

		@Override
		public void keyTyped(KeyEvent e) {
			// nothing
		}

	}

	private class ChangeTracker implements DocumentListener {
	
		/**
		 * Default constructor.
		 */
		public ChangeTracker() {
			super();
		}
	
		@Override
		public void changedUpdate(DocumentEvent e) {
			changed = true;
		}
	
		@Override
		public void insertUpdate(DocumentEvent e) {
			changed = true;
		}
	
		@Override
		public void removeUpdate(DocumentEvent e) {
			changed = true;
		}
		
	}
/* ------------------------- static classes ------------------------- */

	/** Zooms or scrolls the document view that is the source of a mouse wheel event. */
	static final class ZoomWheelListener implements MouseWheelListener {
		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			XMLDocumentView scroller = (XMLDocumentView)e.getSource();
			// Alt on Mac, Shift elsewhere, triggers zooming around the pointer; a plain shortcut
			// key zooms without keeping the pointer in place.
			if (isZoomModifier(e)) {
				JViewport viewport = scroller.getViewport();
				if (viewport != null) {
					Point mappedViewportPoint =
							SwingUtilities.convertPoint(
									scroller,
									e.getX(), e.getY(),
									viewport);
					// The pointer position is recorded before the zoom so scrollToViewport can
					// keep the same document point under the mouse.
					Point2D.Double mappedViewPoint = scroller.getPoint(e.getX(), e.getY());
					if (e.getWheelRotation() != 0) {
						if (e.getWheelRotation() < 0) {
							scroller.setZoom(scroller.getNextZoom());
						} else {
							scroller.setZoom(scroller.getPreviousZoom());
						}
						scroller.setZoomModeByZoom();
						scroller.scrollToViewport(mappedViewPoint, mappedViewportPoint.x, mappedViewportPoint.y);
					}
					e.consume();
				}
			} else {
				if (AwtUtils.isShortcutDown(e)) {
					if (e.getWheelRotation() < 0) {
						scroller.increaseZoom();
					} else if (e.getWheelRotation() > 0) {
						scroller.decreaseZoom();
					}
					e.consume();
				} else {
					scroller.scrollByMouseWheelEvent(e, true);
				}
			}
		}
		
		private boolean isZoomModifier(MouseWheelEvent e) {
			if (GeneralUtils.isMac()) {
				return e.isAltDown();
			} else {
				return e.isShiftDown();
			}
		}
	}

}
