/*
 * Renders a multi-line text control in one of two modes: a native Swing text area inside a scroll
 * pane, or, when the form manager has layout disabled, a TextBlock painted directly.
 * initComponents picks the mode through hasLayout(), and applyStyle, layoutSize and refreshContent
 * branch on it again. They therefore need initComponents to have run first and the mode not to
 * change in between. applyStyle copies the element's trimmed text into text and defaultText,
 * configures the chosen component and records the minimum width and height.
 */
package com.dallator.xml.core.form;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.view.events.ListenerInstaller;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Implements a text input control area that uses the native text input UI
 * component.
 */
public class TextAreaBox extends ControlBox {

	////////////////////////////////////////////////////////////////////
	//                            CONSTRUCTORS                         
	////////////////////////////////////////////////////////////////////
    
	public TextAreaBox(FormElement context) {
		super(context);
	}


	////////////////////////////////////////////////////////////////////
	//                              METHODS                            
	////////////////////////////////////////////////////////////////////

	/**
	 * Creates <code>TextBlock</code> and/or JTextArea UI component.
	 */
	@Override
	public void initComponents() {
		super.initComponents();

		if (hasLayout()) {
			area = new TextArea();

			scrollPane = new ScrollPane();
			scrollPane.setViewportView(area);

			// The installer is created once and kept across repeated initComponents calls;
			// resetComponents uninstalls it and nulls it, so the next initComponents installs a
			// fresh one.
			if (selectionHandler == null) {
				selectionHandler = new ListenerInstaller();
				selectionHandler.install(area, getBoxStyle().getLayoutContext(), getElement());
			}
		}
		else {
			inlineBox = new TextBlock(getContext());
		}
	}


	@Override
	public void resetComponents() {
		// Dropping the components lets a following initComponents rebuild them for whichever mode
		// hasLayout() then reports.
		text = "";
		defaultText = "";

		area = null;
		scrollPane = null;

		inlineBox = null;

		if (selectionHandler != null) {
			selectionHandler.uninstall();
			selectionHandler = null;
		}

		super.resetComponents();
	}


	public String getText() {
		return text;
	}

	public String getDefaultText() {
		return defaultText;
	}


	/**
	 * Applies the CSS styles and attributes to the text area or the text
	 * block and determines the minimum size.
	 */
	@Override
	public void applyStyle() {
		super.applyStyle();

		int columns = getIntAttribute("cols", 1, 20);
		int lines = getIntAttribute("rows", 1, 2);

		// collect all (whitespace-trimmed) text
		text = getTrimmedText(true);
		// defaultText keeps the text as read from the element, so refreshContent can restore it
		// after the user edits the area.
		defaultText = text;

		if (hasLayout()) {
			area.setText(transformText(text));
			area.setCaretPosition(0);
			area.setColumns(columns);
			area.setRows(lines);
			area.setFont(getBounds().getFont());
			area.setForeground(getForeground());
			area.setWrapStyleWord(true);
			area.setLineWrap(true);
			area.setOpaque(false);
			area.setMargin(new Insets(0, 0, 0, 0));

			scrollPane.getViewport().setOpaque(false);

			// Decorated means CSS sets a border, a background or text-transform. The native border
			// is then dropped, and a 2-pixel inset silver border is applied only to sides whose
			// CSS border properties were left at their default.
			if (isDecorated()) {
				scrollPane.setBorder(BorderFactory.createEmptyBorder());
				scrollPane.setOpaque(false);
				applyBorder(2, CssKeyword.INSET, context.getSilverColor());
			}
			else {
				// Undecorated areas keep the look-and-feel scroll pane border and add the CSS
				// padding inside it.
				scrollPane.setBorder(new CompoundBorder(new JScrollPane().getBorder(),
					new EmptyBorder(getPadding().top, getPadding().left,
					getPadding().bottom, getPadding().right)));
				scrollPane.setBackground(area.getBackground());
				scrollPane.setOpaque(true);
			}

			// setMinWidth and setMinHeight store the CSS width or height in pixels when it is
			// non-auto and positive, and fall back to the scroll pane's preferred size otherwise.
			Dimension scrollPaneSize = scrollPane.getPreferredSize();
			setMinWidth(scrollPaneSize.width);
			setMinHeight(scrollPaneSize.height);
		}
		else {
			applyBorder(2, CssKeyword.INSET, context.getSilverColor());

			inlineBox.setText(transformText(text));
			inlineBox.setTextColor(getForeground());
			inlineBox.setFont(getBounds());
			inlineBox.setRenderContext(getFontRenderContext(), getTransform());

			// getMinWidth and getMinHeight give the CSS extent in pixels, or -1 when it is auto or
			// not positive.
			inlineBox.setAvailableWidth(getMinWidth());
			inlineBox.setAvailableHeight(getMinHeight());
			inlineBox.setAutoWidth(isAutoWidth());
			inlineBox.setAutoHeight(isAutoHeight());
			inlineBox.setColumns(columns);
			inlineBox.setRows(lines);
			inlineBox.setWrapping(true);
			inlineBox.setSpacing(0);
			inlineBox.setPadding(new Insets(0, 0, 0, 0));
			// A CSS background suppresses the block's own fill; otherwise the block is filled with
			// the context's white color.
			if (hasBackground()) {
				inlineBox.setBackgroundColor(null);
			}
			else {
				inlineBox.setBackgroundColor(getBackground());
			}

			inlineBox.layout();

			setMinWidth(inlineBox.getTotalWidth());
			setMinHeight(inlineBox.getTotalHeight());
		}
	}


	@Override
	public void layoutSize(float availWidth, float availHeight) {
		// Neither available extent is read; the minimum size is refreshed from the scroll pane's
		// preferred size or by laying out the text block again.
		if (hasLayout()) {
			Dimension scrollPaneSize = scrollPane.getPreferredSize();
			setMinWidth(scrollPaneSize.width);
			setMinHeight(scrollPaneSize.height);
		}
		else {
			inlineBox.setAvailableWidth(getMinWidth());
			inlineBox.setAvailableHeight(getMinHeight());
			inlineBox.layout();

			setMinWidth(inlineBox.getTotalWidth());
			setMinHeight(inlineBox.getTotalHeight());
		}
	}


	////////////////////
	// rendering helper

	/**
	 * Paints the text block.
	 */
	@Override
	public void paint(Graphics2D g) {
		inlineBox.paint(g);
	}


	/////////////////
	// GUI interface

	/** Scroll pane that requests a repaint when its UI is updated. */
	final class ScrollPane extends JScrollPane {
		public ScrollPane() {
			// Always showing the vertical bar makes the preferred width include it whether or not
			// the text overflows.
			setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		}

		@Override
		public void updateUI() {
			super.updateUI();
			// A look-and-feel change reinstalls the UI delegate, so the context is asked to
			// repaint.
			getContext().requestRepaint();
		}
	}


	final class TextArea extends JTextArea {
		public TextArea() {
			setWrapStyleWord(true);

			getDocument().addDocumentListener(new ContentChangeListener());
		}

		final class ContentChangeListener implements DocumentListener {
			@Override
			public void changedUpdate(DocumentEvent event) {
				onContentChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent event) {
				onContentChanged();
			}

			@Override
			public void removeUpdate(DocumentEvent event) {
				onContentChanged();
			}

			private void onContentChanged() {
			}
		}
		

		/**
		 * Returns <code>true</code> if no column count is set, otherwise
		 * whether the text area tracks the viewport width.
		 *
		 * @see #getColumns()
		 * @see javax.swing.JComponent#getScrollableTracksViewportWidth
		 */
		public boolean tracksViewportWidth() {
			// A column count of zero forces viewport tracking; any other count defers to
			// JTextArea.
			if (getColumns() == 0) {
				return true;
			} else {
				return super.getScrollableTracksViewportWidth();
			}
		}

		/**
		 * Returns <code>true</code> if no row count is set, otherwise
		 * whether the text area tracks the viewport height.
		 *
		 * @see #getRows()
		 * @see javax.swing.JComponent#getScrollableTracksViewportHeight
		 */
		public boolean tracksViewportHeight() {
			if (getRows() == 0) {
				return true;
			} else {
				return super.getScrollableTracksViewportHeight();
			}
		}
	}


	@Override
	public JComponent getComponent() {
		// Stays null when the components were built for TextBlock mode.
		return scrollPane;
	}


	private String text = "";

	private String defaultText = "";

	private ScrollPane scrollPane = null;
	private TextArea area = null;
	private ListenerInstaller selectionHandler;
	private TextBlock inlineBox = null;


	@Override
	public void refreshContent() {
		if (hasLayout()) {
			// Only the native area is reset; in TextBlock mode nothing changes.
			area.setText(transformText(defaultText));
			area.setCaretPosition(0);
		}
	}

}
