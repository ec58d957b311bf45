/*
 * Renders a single-line text control in one of two modes. One is a native JTextField with a browse
 * button to its east in a BorderLayout panel. The other, used when the form manager has layout
 * disabled, is a one-row TextBlock painted directly. initComponents chooses the mode through
 * hasLayout(), and applyStyle and layoutSize branch the same way, so initComponents must run
 * first. applyStyle reads the value attribute into text, configures the field or block and records
 * the minimum width and height; paint shifts the block down by the offset computed in layoutSize.
 */
package com.dallator.xml.core.form;

import com.dallator.css.CssKeyword;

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

/**
 * Implements a box for text control elements.
 */
public class TextFieldBox extends ControlBox {

	////////////////////////////////////////////////////////////////////
	//                            CONSTRUCTORS                         
	////////////////////////////////////////////////////////////////////
    
	public TextFieldBox(FormElement context) {
		super(context);
	}


	////////////////////////////////////////////////////////////////////
	//                              METHODS                            
	////////////////////////////////////////////////////////////////////

	/**
	 * Creates <code>TextBlock</code> and/or JTextField UI component.
	 */
	@Override
	public void initComponents() {
		super.initComponents();
		if (hasLayout()) {
			panel = new JPanel();
			panel.setOpaque(false);
			panel.setLayout(new BorderLayout());

			field = new InputTextField();
			panel.add(field, BorderLayout.CENTER);
			browseButton = new BrowseButton();
			panel.add(browseButton, BorderLayout.EAST);
		}
		else {
			inlineBox = new TextBlock(getContext());
		}
	}


	/**
	 * Clears the text values and the text field.
	 */
	@Override
	public void resetComponents() {
		text = "";
		defaultText = "";

		field = null;

		super.resetComponents();
	}


	public String getText() {
		return text;
	}

	public String getDefaultText() {
		return defaultText;
	}

	private String text = "";

	private String defaultText = "";


	/**
	 * Applies the CSS styles and attributes to the text field or the text
	 * block and determines the minimum size.
	 */
	@Override
	public void applyStyle() {
		super.applyStyle();

		int size = getIntAttribute("size", 1, 10);

		text = getAttribute("value", "");

		if (hasLayout()) {
			field.setText("");
			field.setCaretPosition(0);

			// Math.max keeps a negative size attribute away from setColumns, which rejects
			// negative counts.
			field.setColumns(Math.max(0, size));
			field.setFont(getBounds().getFont());
			field.setForeground(getForeground());
			field.setMargin(new Insets(0, 0, 0, 0));

			if (isDecorated()) {
				field.setBorder(new EmptyBorder(0, 0, 0, 0));
				field.setOpaque(false);
				applyBorder(2, CssKeyword.INSET, context.getSilverColor());
			}
			else {
				// A fresh InputTextField supplies the look-and-feel's default text field border,
				// and the horizontal CSS padding is added inside it.
				Border border = new InputTextField().getBorder();
				field.setBorder(new CompoundBorder(border, new EmptyBorder(0, getPadding().left, 0, getPadding().right)));
				field.setOpaque(true);
			}
			Dimension buttonSize = field.getPreferredSize();
			Dimension browseButtonSize = browseButton.getPreferredSize();
			// Width is the field plus the button side by side, and height is the taller of the
			// two. A CSS width or height that is non-auto and positive wins instead.
			setMinWidth(buttonSize.width + browseButtonSize.width);
			// one height line for textfieldBox
			setMinHeight(Math.max(buttonSize.height, browseButtonSize.height));
		}
		else {
			inlineBox.setText(text);
			inlineBox.setTextColor(getForeground());
			inlineBox.setFont(getBounds());
			inlineBox.setRenderContext(getFontRenderContext(), getTransform());

			inlineBox.setAvailableWidth(getMinWidth());
			inlineBox.setAutoWidth(isAutoWidth());
			inlineBox.setAutoHeight(isAutoHeight());
			inlineBox.setColumns(size);
			inlineBox.setRows(1);
			// Text wraps only when the height is auto.
			inlineBox.setWrapping(isAutoHeight());
			inlineBox.setSpacing(0);
			inlineBox.setPadding(new Insets(0, 0, 0, 0));
			inlineBox.setBackgroundColor(null); // no background is drawn

			applyBorder(2, CssKeyword.INSET, context.getSilverColor());

			// calculate line-breaks and bounds
			inlineBox.layout();

			setMinWidth(inlineBox.getTotalWidth());
			float h = inlineBox.getTotalHeight();
			// getMinHeight is the CSS height in pixels or -1, so h becomes the larger of the text
			// height and the CSS height: a 30px CSS height over 18px of text gives 30.
			if (getMinHeight() > h) h = getMinHeight();
			setMinHeight(h);
		}
	}


	/////////////
	// layouting


	@Override
	public void layoutSize(float availWidth, float availHeight) {
		if (hasLayout()) {
			Dimension buttonSize = field.getPreferredSize();
			Dimension browseButtonSize = browseButton.getPreferredSize();
			setMinWidth(buttonSize.width + browseButtonSize.width);
			// one height line for textfieldBox
			setMinHeight(Math.max(buttonSize.height, browseButtonSize.height));
		}
		else {
			// The available extents passed in are not read; the block is laid out against the CSS
			// width, or -1 when the width is auto.
			inlineBox.setAvailableWidth(getMinWidth());
			inlineBox.layout();

			// setMinHeight keeps a CSS height that is taller than the text, so adjustBaseline can
			// then centre the text: a 30px CSS height with 20px of text gives a borderOffset of 5.
			setMinWidth(inlineBox.getTotalWidth());
			setMinHeight(inlineBox.getTotalHeight());

			// align text vertically
			adjustBaseline(inlineBox);
		}
	}


	////////////////////
	// rendering helper

	/**
	 * Paints the text block.
	 */
	@Override
	public void paint(Graphics2D g) {
		// paint TextBox
		inlineBox.paint(g, 0, borderOffset);
	}


	/////////////////
	// GUI interface


	public class InputTextField extends JTextField {
		@Override
		public void updateUI() {
			super.updateUI();
			// A look-and-feel change reinstalls the UI delegate, so the context is asked to
			// repaint.
			getContext().requestRepaint();
		}
	}


	public class BrowseButton extends JButton {
		public BrowseButton() {
			setMargin(new Insets(2, 4, 2, 4));
			setText("Browse...");
		}

		@Override
		public void updateUI() {
			super.updateUI();
			getContext().requestRepaint();
		}
	}


	@Override
	public JComponent getComponent() {
		// Null in TextBlock mode, where no panel is built.
		return panel;
	}

	private JPanel panel = null;
	private InputTextField field = null;
	private BrowseButton browseButton = null;
	private TextBlock inlineBox = null;


	@Override
	public void refreshContent() {
	}

}
