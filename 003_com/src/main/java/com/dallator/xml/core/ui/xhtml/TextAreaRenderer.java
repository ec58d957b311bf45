/*
 * Renders a textarea form element in two modes. In XHTML mode it uses a JTextArea inside a scroll
 * pane whose vertical scrollbar is always shown, bound to the view root and node through an
 * EventListenerAttacher; otherwise it uses a wrapping TextLayout2. applyStyle takes the element's
 * trimmed text content as both the current and the default text, applies CSS text-transform for
 * display, and sizes the control from cols and rows. restoreValue puts the default text back into
 * the live area. release drops the controls and detaches the binder, so the next createControls
 * attaches again.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.dallator.xml.core.view.css.invalidation.EventListenerAttacher;

public class TextAreaRenderer extends FormElementRenderer {

	private String text = "";
	private String defaultText = "";
	private ScrollPane scrollPane = null;
	private TextArea textArea = null;
	/**
	 * Created in createControls and cleared only by release, which also detaches it.
	 */
	private EventListenerAttacher componentBinder;
	private TextLayout2 inlineRenderer = null;

	/**
	 * Constructs a new instance.
	 *
	 * @param formatter
	 */
	public TextAreaRenderer(FormElementFormatter formatter) {
		super(formatter);
	}

	// -----------------------------------------------------------------------
	// Public Methods
	// -----------------------------------------------------------------------


	public void createControls() {
		super.createControls();

		if (isXhtmlEnabled()) {
			textArea = new TextArea();

			scrollPane = new ScrollPane();
			scrollPane.setViewportView(textArea);

			// An existing binder is kept, so attach runs once per release cycle and binds the text
			// area created at that time.
			if (componentBinder == null) {
				componentBinder = new EventListenerAttacher();
				componentBinder.attach(textArea, getBoxView().getViewRoot(), getNode());
			}

		} else {
			inlineRenderer = new TextLayout2(getFormatter());
		}
	}

	public void release() {
		text = "";
		defaultText = "";
		textArea = null;
		scrollPane = null;
		inlineRenderer = null;

		if (componentBinder != null) {
			componentBinder.detach();
			componentBinder = null;
		}

		super.release();
	}

	public String getText() {
		return text;
	}

	public String getDefaultText() {
		return defaultText;
	}

	/**
	 * Applies style to the renderer and sizes it.
	 */
	public void applyStyle() {
		super.applyStyle();

		// The defaults of 1 and the minimums of 20 columns and 2 rows are passed unchanged to the
		// formatter.
		int cols = getIntAttribute2("cols", 1, 20);
		int rows = getIntAttribute2("rows", 1, 2);
		text = getTrimmedText(true);
		// Takes a snapshot of the styled text for restoreValue. Both fields keep the untransformed
		// text, and the transform is applied only when the text is displayed.
		defaultText = text;

		if (isXhtmlEnabled()) {
			textArea.setText(applyTextTransform(text));
			textArea.setCaretPosition(0);
			textArea.setColumns(cols);
			textArea.setRows(rows);
			textArea.setFont(getFont2().getFont());
			textArea.setForeground(getColor());
			textArea.setWrapStyleWord(true);
			textArea.setLineWrap(true);
			textArea.setOpaque(false);
			textArea.setMargin(new Insets(0, 0, 0, 0));
			scrollPane.getViewport().setOpaque(false);

			// A decorated element gets its border from the box. Otherwise the look-and-feel scroll
			// pane border is wrapped around all four CSS paddings.
			if (isDecorated()) {
				scrollPane.setBorder(BorderFactory.createEmptyBorder());
				scrollPane.setOpaque(false);
				applyBorder(2, (short) 198, formatter.getSilver());
			} else {
				// Default scroll pane border plus the CSS padding
				scrollPane.setBorder(new CompoundBorder(
						new JScrollPane().getBorder(),
						new EmptyBorder(
								getPaddingInsets().top,
								getPaddingInsets().left,
								getPaddingInsets().bottom,
								getPaddingInsets().right))
				);
				// Copying the text area's background keeps the padding band the same colour as the
				// editing area.
				scrollPane.setBackground(textArea.getBackground());
				scrollPane.setOpaque(true);
			}
			// The preferred size covers the border, the scrollbar that is always shown, and the
			// rows and columns of the text area.
			Dimension dim = scrollPane.getPreferredSize();

			setWidth(dim.width);
			setHeight(dim.height);
		} else {
			// In inline mode the default border goes onto the box before the text is laid out.
			applyBorder(2, (short) 198, formatter.getSilver());

			inlineRenderer.setText(applyTextTransform(text));
			inlineRenderer.setSelectionColor(getColor());
			inlineRenderer.setFont(getFont2());
			inlineRenderer.setRenderContext(getFontRenderContext2(), getTransform2());
			inlineRenderer.setFixedWidth(getSpecifiedWidth());
			inlineRenderer.setFixedHeight(getSpecifiedHeight());
			inlineRenderer.setAutoWidth(isRoWidthAuto());
			inlineRenderer.setAutoHeight(isRoHeightAuto());
			inlineRenderer.setColumns(cols);
			inlineRenderer.setRows(rows);
			inlineRenderer.setWrapText(true);
			inlineRenderer.setPadding(0f);

			inlineRenderer.setMargin(new Insets(0, 0, 0, 0));
			// White is used only when CSS sets no background; when CSS sets one, null is passed
			// instead.
			if (hasBackground()) {
				inlineRenderer.setBackground(null);
			} else {
				inlineRenderer.setBackground(getWhiteColor());
			}

			inlineRenderer.layout();

			setWidth(inlineRenderer.getContentWidth());
			setHeight(inlineRenderer.getContentHeight());
		}
	}

	public void layoutContent(float allocatedWidth, float allocatedHeight) {
		if (isXhtmlEnabled()) {
			Dimension dim = scrollPane.getPreferredSize();

			setWidth(dim.width);
			setHeight(dim.height);
		} else {
			// Fixed width and height are set again from CSS before layout, so a style change since
			// applyStyle is picked up.
			inlineRenderer.setFixedWidth(getSpecifiedWidth());
			inlineRenderer.setFixedHeight(getSpecifiedHeight());
			inlineRenderer.layout();

			setWidth(inlineRenderer.getContentWidth());
			setHeight(inlineRenderer.getContentHeight());
		}
	}

	public void paint(Graphics2D g2d) {
		// Painted at the renderer's own origin, with no vertical offset; unlike the file input,
		// the box height comes straight from the content.
		inlineRenderer.paint(g2d);
	}

	public JComponent getComponent() {
		return scrollPane;
	}

	/**
	 * Restores the text the element had when it was styled.
	 */
	public void restoreValue() {
		// Only the live text area is reset, with the text transformed again for display; in inline
		// mode there is nothing to restore.
		if (isXhtmlEnabled()) {
			// Reset the value
			textArea.setText(applyTextTransform(defaultText));
			textArea.setCaretPosition(0);
		}
	}

	// -----------------------------------------------------------------------
	// Inner Classes
	// -----------------------------------------------------------------------

	final class ScrollPane extends JScrollPane {

		/**
		 * Constructs a new instance.
		 */
		public ScrollPane() {
			// With the vertical scrollbar always shown, its width is always part of the preferred
			// size, so the measured width does not change as text is added.
			setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		}

		/**
		 * Restyles the form element when the UI delegate changes.
		 */
		public void updateUI() {
			super.updateUI();
			// Called once from JScrollPane's constructor and again whenever the look and feel
			// changes, so each call restyles the element.
			getFormatter().restyle();
		}
	}

	final class TextArea extends JTextArea {

		public TextArea() {
			setWrapStyleWord(true);
			// Every insert, remove and attribute change in the document goes to ChangeListener2.
			getDocument().addDocumentListener(new ChangeListener2());
		}

		public boolean isWidthTracked() {
			// With zero columns the area reports that it follows the viewport width; otherwise it
			// uses JTextArea's own answer.
			if (getColumns() == 0) {
				return true;
			} else {
				return super.getScrollableTracksViewportWidth();
			}
		}

		public boolean isHeightTracked() {
			// The same rule as for width, applied to rows and viewport height.
			if (getRows() == 0) {
				return true;
			} else {
				return super.getScrollableTracksViewportHeight();
			}
		}

		final class ChangeListener2 implements DocumentListener {

			public void changedUpdate(DocumentEvent event) {
				onChange();
			}

			public void insertUpdate(DocumentEvent event) {
				onChange();
			}

			public void removeUpdate(DocumentEvent event) {
				onChange();
			}

			private void onChange() {
			}
		}
	}
}
