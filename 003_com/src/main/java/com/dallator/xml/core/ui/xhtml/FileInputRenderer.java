/*
 * Renders a file-input form element in one of two modes chosen by isXhtmlEnabled: a live Swing
 * panel holding a text field and a browse button, or a TextLayout2 that draws the value as static
 * text. createControls must run before applyStyle and layoutContent, because those two use the
 * controls it builds for the current mode and expect the mode not to have changed. applyStyle
 * reads the size and value attributes, styles the controls and records a size through the base
 * class setters, which let an explicit CSS width or height win. layoutContent measures again
 * later, and paint draws only the inline renderer.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class FileInputRenderer extends FormElementRenderer {

	private String text = "";
	private String defaultText = "";
	/**
	 * Built only in inline mode, when the XHTML module is off; paint draws through it.
	 */
	private TextLayout2 inlineRenderer = null;
	/**
	 * Container that getComponent returns; it is set only when createControls runs in XHTML mode.
	 */
	private JPanel panel = null;
	private TextField2 textField = null;
	private BrowseButton browseButton = null;

	// -----------------------------------------------------------------------
	// Construction
	// -----------------------------------------------------------------------

	/**
	 * Constructs a new instance.
	 *
	 * @param formatter
	 */
	public FileInputRenderer(FormElementFormatter formatter) {
		super(formatter);
	}

	// -----------------------------------------------------------------------
	// Public Methods
	// -----------------------------------------------------------------------


	public void createControls() {
		super.createControls();

		if (isXhtmlEnabled()) {
			panel = new JPanel();
			panel.setOpaque(false);
			// BorderLayout gives the text field the centre, so it takes any extra width, while the
			// button keeps its preferred width at the east edge.
			panel.setLayout(new BorderLayout());
			textField = new TextField2();
			panel.add(textField, BorderLayout.CENTER);
			browseButton = new BrowseButton();
			panel.add(browseButton, BorderLayout.EAST);
		} else {
			inlineRenderer = new TextLayout2(getFormatter());
		}
	}

	public void release() {
		// Text goes back to the empty string it started as, so getText returns "" after release.
		text = "";
		defaultText = "";
		textField = null;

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

		// The default of 1 and the minimum of 10 are passed unchanged to the formatter's
		// getIntAttribute.
		int cols = getIntAttribute2("size", 1, 10);
		text = getAttribute("value", "");

		if (isXhtmlEnabled()) {
			// The live field is emptied and its caret moved to the start, so the value attribute
			// only reaches the inline mode.
			textField.setText("");
			textField.setCaretPosition(0);
			// Math.max keeps the count at zero or above, because JTextField.setColumns throws
			// IllegalArgumentException for a negative value.
			textField.setColumns(Math.max(0, cols));
			textField.setFont(getFont2().getFont());
			textField.setForeground(getColor());
			textField.setMargin(new Insets(0, 0, 0, 0));

			// A decorated element draws its border through the box: the field becomes borderless
			// and transparent, and each side CSS left at "rodefault" gets a 2-pixel silver
			// default.
			if (isDecorated()) {
				textField.setBorder(new EmptyBorder(0, 0, 0, 0));
				textField.setOpaque(false);
				applyBorder(2, (short) 198, formatter.getSilver());
			} else {
				// A new TextField2 is made only to borrow the look-and-feel border. Its
				// construction runs updateUI, which calls the formatter's restyle.
				Border defaultBorder = new TextField2().getBorder();

				// Default text field border plus the horizontal CSS padding
				textField.setBorder(new CompoundBorder(
						defaultBorder,
						new EmptyBorder(
								0,
								getPaddingInsets().left,
								0,
								getPaddingInsets().right))
				);
				textField.setOpaque(true);
			}

			Dimension textFieldSize = textField.getPreferredSize();
			Dimension buttonSize = browseButton.getPreferredSize();

			// The width is the sum of the two preferred widths and the height is the larger of the
			// two. For example, a 120x22 field and an 80x24 button give 200x24, unless CSS sets a
			// width or height.
			setWidth(textFieldSize.width + buttonSize.width);
			setHeight(Math.max(textFieldSize.height, buttonSize.height));
		} else {
			inlineRenderer.setText(text);
			inlineRenderer.setSelectionColor(getColor());
			inlineRenderer.setFont(getFont2());
			inlineRenderer.setRenderContext(getFontRenderContext2(), getTransform2());
			inlineRenderer.setFixedWidth(getSpecifiedWidth());
			inlineRenderer.setAutoWidth(isRoWidthAuto());
			inlineRenderer.setAutoHeight(isRoHeightAuto());
			inlineRenderer.setColumns(cols);
			inlineRenderer.setRows(1);
			// Text wraps only when -ro-height is auto, so a fixed-height box keeps its single row.
			inlineRenderer.setWrapText(isRoHeightAuto());
			inlineRenderer.setPadding(0f);
			inlineRenderer.setMargin(new Insets(0, 0, 0, 0));
			inlineRenderer.setBackground(null);

			// The default border goes onto the box before layout, so the box has it before the
			// content is measured.
			applyBorder(2, (short) 198, formatter.getSilver());
			inlineRenderer.layout();

			setWidth(inlineRenderer.getContentWidth());
			float height = inlineRenderer.getContentHeight();
			// Keeps the larger of the content height and the CSS height. setHeight already prefers
			// a CSS height, so a CSS height of 30 over content 18 gives 30.
			if (getSpecifiedHeight() > height) {
				height = getSpecifiedHeight();
			}
			setHeight(height);
		}
	}

	public void layoutContent(float allocatedWidth, float allocatedHeight) {
		// The live controls are measured again from their current preferred sizes, in the same way
		// applyStyle did.
		if (isXhtmlEnabled()) {
			Dimension textFieldSize = textField.getPreferredSize();
			Dimension buttonSize = browseButton.getPreferredSize();

			setWidth(textFieldSize.width + buttonSize.width);
			setHeight(Math.max(textFieldSize.height, buttonSize.height));
		} else {
			inlineRenderer.setFixedWidth(getSpecifiedWidth());
			inlineRenderer.layout();

			setWidth(inlineRenderer.getContentWidth());
			setHeight(inlineRenderer.getContentHeight());
			// Must follow setHeight, because alignVertically centres the text within the height
			// recorded just before.
			alignVertically(inlineRenderer);
		}
	}

	public void paint(Graphics2D g2d) {
		// Draws at the offset that alignVertically last set, so the text sits centred in a box
		// taller than the text.
		inlineRenderer.paintAt(g2d, 0, verticalOffset);
	}

	public JComponent getComponent() {
		return panel;
	}

	public void restoreValue() {
	}

	// -----------------------------------------------------------------------
	// Inner Classes
	// -----------------------------------------------------------------------

	public class TextField2 extends JTextField {

		/**
		 * Restyles the form element when the UI delegate changes.
		 */
		public void updateUI() {
			super.updateUI();
			// JTextField's constructor also calls updateUI, so this restyle also runs each time a
			// field is built, including the one built only for its border.
			getFormatter().restyle();
		}
	}

	/**
	 * Sits east of the text field; its preferred size feeds the renderer's width and height, and a
	 * change of UI delegate restyles the element.
	 */
	public class BrowseButton extends JButton {

		/**
		 * Constructs a new instance.
		 */
		public BrowseButton() {
			// A small margin, 2 pixels above and below and 4 at each side, plus the label sets the
			// button's preferred size.
			setMargin(new Insets(2, 4, 2, 4));
			setText("Browse...");
		}

		/**
		 * Restyles the form element when the UI delegate changes.
		 */
		public void updateUI() {
			super.updateUI();
			getFormatter().restyle();
		}
	}
}
