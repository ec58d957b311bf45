/*
 * Extends the XML source view with localized find-panel text and icons, fonts resolved through the
 * editor's font matcher, and keyboard shortcuts for the source view toolbar. The constructor takes
 * the toolbar from the editor's main panel, so that panel must already hold its toolbar when this
 * view is built. Ctrl+T toggles the toolbar and, when showing it, pushes the current font family
 * and size into the XML actions behind the toolbar fields. Escape hides the toolbar.
 */
package com.dallator.sourceview;

import com.dallator.edf.sourceview.FindPanel;
import com.dallator.edf.sourceview.XMLSourceView;
import com.dallator.eong.Editor;
import com.dallator.eong.resources.DiffStyles;
import com.dallator.util.url.URLToolkit;

import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ImageIcon;

public class XMLSourceViewExt extends XMLSourceView {

	private Editor       editor;
	private SourceViewToolBar toolBar;
	/**
	   * The sourceview's find panel
	   */
	private FindPanel     findPanel;
	
	/**
	 * The source view key listener, used for sourceview-toolbar key accelerators
	 */
	private KeyListener keyListener;
	
	/**
	 * Constructor
	 * 
	 * @param editor -- The editor owning this source view
	 */
	public XMLSourceViewExt (Editor editor) {
		super();
		this.editor = editor;
		toolBar = (editor.getMainPanel().getSourceviewToolbar());
		findPanel = getFindPanel();
		keyListener = new KeyShortcutListener();
		// Attached to the inner text area, so the shortcuts fire while that text area has keyboard
		// focus.
		super.getTextArea().addKeyListener(keyListener);
		
		// Reset text for localization..
		findPanel.getCaseSensitiveCheckBox().setText(editor.getLocaleCodeFromString("L_FIND_PANEL_CASE_SENSITIVE"));
		findPanel.getCloseButton().setText(editor.getLocaleCodeFromString("L_FIND_PANEL_CLOSE_BUTTON"));
		findPanel.getCloseButton().setToolTipText(editor.getLocaleCodeFromString("L_FIND_PANEL_CLOSE_BUTTON"));
		findPanel.getFindLabel().setText(editor.getLocaleCodeFromString("L_FIND_PANEL_FIND_LABEL"));
		findPanel.getFindNextButton().setText(editor.getLocaleCodeFromString("L_FIND_PANEL_FIND_NEXT_BUTTON"));
		findPanel.getFindNextButton().setToolTipText(editor.getLocaleCodeFromString("L_FIND_PANEL_FIND_NEXT_BUTTON"));
		findPanel.getFindPreviousButton().setText(editor.getLocaleCodeFromString("L_FIND_PANEL_FIND_PREVIOUS_BUTTON"));
		findPanel.getFindPreviousButton().setToolTipText(editor.getLocaleCodeFromString("L_FIND_PANEL_FIND_PREVIOUS_BUTTON"));
		
		findPanel.getFindNextButton().setIcon(new ImageIcon(URLToolkit.getResource(DiffStyles.class,"next.png")));
		findPanel.getFindPreviousButton().setIcon(new ImageIcon(URLToolkit.getResource(DiffStyles.class,"prev.png")));
		// The close button keeps its localized tooltip but loses its text, leaving only the icon.
		findPanel.getCloseButton().setText(null);
		findPanel.getCloseButton().setIcon(new ImageIcon(URLToolkit.getResource(DiffStyles.class,"close.png")));
	}
	
	/**
	 * Overrides superclass method; once the editor is set, the font is
	 * resolved through the editor's font matcher
	 */
	@Override
	public void setFont(Font f) {
		// The editor field is still null while the superclass constructor runs, so any setFont
		// call made from there passes the font through unchanged.
		if (editor != null) {
			f = editor.getXMLComponent().getViewRoot().getFontMatcher().resolveFontWithFallbacks(f.getFontName(),f.getSize2D()).getFont();
		}
		super.setFont(f);
	}
	
	public class KeyShortcutListener implements KeyListener {
		
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_T && (e.getModifiers() & InputEvent.CTRL_MASK) != 0) {
				if (!toolBar.isVisible()) {
					toolBar.setVisible(true);
					
					// Populate fields and current stuff
					Font currentFont = editor.getMainPanel().getSourceView().getFont();
					String fontFamily = currentFont.getFamily();
					String fontSize = currentFont.getSize()+"";
					editor.getXMLAction("source-view-font-family").setStringState(fontFamily);
					editor.getXMLAction("source-view-font-size").setStringState(fontSize);
					editor.getXMLAction("source-view-font-size-"+fontSize).setSelectedState(true);
					
					
				} else {
					toolBar.setVisible(false);
				}
				// Consuming the press stops the text area's own key bindings from also acting on
				// Ctrl+T; the Escape branch does the same.
				e.consume();
			} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					toolBar.setVisible(false);
				e.consume();
			}
		}
		
		public void keyReleased(KeyEvent e){}
		public void keyTyped(KeyEvent e) {}
	}
	
	
	
}
