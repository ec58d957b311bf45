/*
 * Renders an XHTML text input either as a Swing JTextField, when isXhtmlEnabled() is true, or as a
 * TextLayout2 drawn by paint. The element's "value" attribute is the single source of the text.
 * Typing writes the field's text into the attribute. A DOMAttrModified listener, registered in
 * createControls and removed in release, copies outside attribute changes back into the field or
 * restyles the painted version. The settingText flag stops applyStyle's own setText from being
 * written back. Pressing Enter in the field submits the form through the form controller.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.css.invalidation.EventListenerAttacher;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public class TextFieldElement extends FormElementRenderer {
	private String value = "";
	private String defaultValue = "";

	private AttributeListener attributeListener = null;

	private TextLayout2 painter = null;
	private StyledTextField textField = null;
	private boolean settingText = false;

	private EventListenerAttacher viewBinding;

	public TextFieldElement(FormElementFormatter formatter) {
		super(formatter);
	}

	@Override
	public void createControls() {
		super.createControls();
		// The initial attribute value becomes the default that restoreValue writes back.
		defaultValue = getAttribute("value", "");

		if (isXhtmlEnabled()) {
			textField = new StyledTextField();

			if (viewBinding == null) {
				viewBinding = new EventListenerAttacher();
				viewBinding.attach(textField, getBoxView().getViewRoot(), getNode());
			}
		} else {
			painter = new TextLayout2(getFormatter());
		}

		// Registered in both modes and removed in release. It keeps the control in step
		// with outside changes to "value".
		attributeListener = new AttributeListener();
		getFormatter().addEventListener("DOMAttrModified", attributeListener, false);
	}

	@Override
	public void release() {
		// Remove attribute listener
		getFormatter().removeEventListener("DOMAttrModified", attributeListener, false);
		attributeListener = null;

		value = "";
		defaultValue = "";
		textField = null;

		if (viewBinding != null) {
			viewBinding.detach();
			viewBinding = null;
		}

		super.release();
	}

	public String getValue() {
		return value;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void applyStyle() {
		super.applyStyle();

		int size = getIntAttribute2("size", 1, 10);
		value = getAttribute("value", "");

		if (isXhtmlEnabled()) {
			// Raised while the text is set so the document listener does not write the
			// text-transformed string back into "value". The finally block clears it even if
			// setText throws.
			settingText = true;
			try {
				textField.setText(applyTextTransform(value));
			} finally {
				settingText = false;
			}
			// Shows the start of the text instead of leaving the caret at the end after setText.
			textField.setCaretPosition(0);
			// JTextField rejects a negative column count with an exception, so the count is
			// clamped at 0.
			textField.setColumns(Math.max(0, size));
			textField.setFont(getFont2().getFont());
			textField.setForeground(getColor());
			textField.setMargin(new Insets(0, 0, 0, 0));

			if (isDecorated()) {
				textField.setBorder(BorderFactory.createEmptyBorder());
				textField.setOpaque(false);

				// Border <----------------
				applyBorder(2, (short) 198, formatter.getSilver());
			} else {
				// The default JTextField border wraps an empty border that holds the element's
				// left and right padding, so the padding sits inside the native border.
				textField.setBorder(new CompoundBorder(new JTextField().getBorder(), new EmptyBorder(0,
					getPaddingInsets().left, 0, getPaddingInsets().right)));
				textField.setOpaque(true);
			}

			Dimension componentSize = textField.getPreferredSize();
			setWidth(componentSize.width);
			setHeight(componentSize.height);
		} else {
			applyBorder(2, (short) 198, formatter.getSilver());

			painter.setText(applyTextTransform(value));
			painter.setSelectionColor(getColor());
			painter.setFont(getFont2());
			painter.setRenderContext(getFontRenderContext2(), getTransform2());

			painter.setFixedWidth(getSpecifiedWidth());
			painter.setAutoWidth(isRoWidthAuto());
			painter.setAutoHeight(isRoHeightAuto());
			painter.setColumns(size);
			painter.setRows(1);
			painter.setWrapText(isRoHeightAuto());
			painter.setPadding(0);
			painter.setMargin(new Insets(0, 0, 0, 0));

			painter.setBackground(null);

			painter.layout();

			setWidth(painter.getContentWidth());

			float height = painter.getContentHeight();
			// The box is at least the specified height, e.g. a content height of 18 and a
			// specified height of 24 give 24.
			if (getSpecifiedHeight() > height) {
				height = getSpecifiedHeight();
			}
			setHeight(height);
		}

	}

	@Override
	public void layoutContent(float availableWidth, float availableHeight) {
		if (isXhtmlEnabled()) {
			Dimension componentSize = textField.getPreferredSize();
			setWidth(componentSize.width);
			setHeight(componentSize.height);
		} else {
			painter.setFixedWidth(getSpecifiedWidth());
			painter.layout();

			setWidth(painter.getContentWidth());
			setHeight(painter.getContentHeight());

			alignVertically(painter);
		}

	}

	@Override
	public void paint(Graphics2D g) {
		painter.paintAt(g, 0, verticalOffset);
	}

	@Override
	public JComponent getComponent() {
		return textField;
	}

	@Override
	public void restoreValue() {
		setAttribute("value", defaultValue);
	}

	final class StyledTextField extends JTextField {

		public StyledTextField() {
			getDocument().addDocumentListener(new DocumentChangeListener());
			addActionListener(new SubmitListener());
		}

		@Override
		public void updateUI() {
			super.updateUI();

			// textField is still null while the constructor's own updateUI call runs, and again
			// after release, so no restyle is requested then.
			if (textField != null) {
				getFormatter().restyle();
			}
		}

		@Override
		protected int getColumnWidth() {
			// Half the font size, rounded: a 12-point font gives 6.
			return Math.round(getFont().getSize2D() / 2);
		}

		@Override
		public Dimension getPreferredSize() {
			// Get size of text as returned by super.getPreferredSize()
			Dimension size = super.getPreferredSize();

			int columns = getColumns();
			if (columns != 0) {
				// Width from the column count, the insets and an extra margin of twice the font size.
				Insets insets = getInsets();
				// E.g. 10 columns of width 6, insets of 2 and 2 and font size 12 give 60 + 4 + 24
				// = 88. With 0 columns the superclass width is kept.
				size.width = columns * getColumnWidth() + insets.left + insets.right + Math.round(getFont().getSize2D() * 2);
			}

			return size;
		}

		private class DocumentChangeListener implements DocumentListener {

			@Override
			public void changedUpdate(DocumentEvent event) {
				syncValue();
			}

			@Override
			public void insertUpdate(DocumentEvent event) {
				syncValue();
			}

			@Override
			public void removeUpdate(DocumentEvent event) {
				syncValue();
			}

			public void syncValue() {
				// Skipped while applyStyle sets the text. Otherwise every insert, remove or change
				// copies the whole field text into "value".
				if (!settingText) {
					setAttribute("value", textField.getText());
				}
			}
		}

		private class SubmitListener implements ActionListener {

			@Override
			public void actionPerformed(ActionEvent event) {
				// JTextField fires this action on Enter; when there is no form controller, nothing
				// is submitted.
				FormController formController = getXHTMLModule();
				if (formController != null) {
					formController.submitForm(getForm(), null);
				}
			}
		}
	}

	final class AttributeListener implements EventListener {

		@Override
		public void handleEvent(Event event) {
			// The listener does not check which attribute changed, so every DOMAttrModified it
			// receives re-reads "value".
			value = getAttribute("value", "");

			if (textField != null) {
				// The equality check breaks the loop that typing would start. Typed text is
				// written to "value", the event arrives here, and because the text already
				// matches, setText is not called again.
				if (!value.equals(textField.getText())) {
					textField.setText(value);
				}
			} else {
				// With no Swing field, a restyle is requested so the painted text can follow the
				// new value.
				getFormatter().restyle();
			}
		}
	}
}
