/*
 * Renders a single-line text input either as a Swing text field, when isXhtmlActive is true, or as
 * a painted ListBoxRenderer. It keeps the DOM value attribute and the widget text in step. Typing
 * writes the whole text to the attribute. The DOMAttrModified listener copies the attribute into
 * the field only when they differ, which keeps the two updates from feeding each other. initialize
 * must run before updateComputedValues or measure, which dereference whichever of textField or
 * plainView it created. Pressing Enter submits the enclosing form, and applyValue restores the
 * value captured at initialization.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.event.ComponentListenerBinder;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public class TextInputElement extends SizedFormElement {
	
	/**
	 * Current value of the "value" attribute
	 */
	private String value = "";
	
	/**
	 * Value written back to the "value" attribute by applyValue()
	 */
	private String defaultValue = "";
	
	/**
	 * After initialize, only one of plainView and textField is set, chosen by isXhtmlActive.
	 */
	private AttrModifiedListener attrListener = null;
	private ListBoxRenderer plainView = null;
	private TextFieldWidget textField = null;
	private ComponentListenerBinder styleContext;

	public TextInputElement(FormElementFormatter qView) {
		super(qView);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		// Captured once, before any edits, so reset returns to the markup's initial value.
		defaultValue = getAttribute("value", "");
		if (isXhtmlActive()) {
			textField = new TextFieldWidget();
			styleContext = new ComponentListenerBinder();
			styleContext.setView(getBoxView().getViewRoot());
			styleContext.setComponent(textField);
			styleContext.setNode(getNode());
		} else {
			plainView = new ListBoxRenderer(getFormElement());
		}
		attrListener = new AttrModifiedListener();
		getFormElement().addEventListener("DOMAttrModified", attrListener, false);
	}
	
	@Override
	public void dispose() {
		// Must use the same listener instance that initialize registered, and must run before
		// attrListener is nulled.
		getFormElement().removeEventListener("DOMAttrModified", attrListener, false);
		attrListener = null;
		value = "";
		defaultValue = "";
		textField = null;
		if (styleContext!=null) {
			styleContext.setView((ViewRoot)null);
			styleContext.setComponent(null);
			styleContext.setNode(null);
			styleContext = null;
		}
		super.dispose();
	}

	public String getValue() {
		return value;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void updateComputedValues() {
		super.updateComputedValues();
		int size = getIntAttribute2("size", 1, 10);
		value = getAttribute("value", "");
		
		if (isXhtmlActive()) {
			textField.setText(value);
			textField.setCaretPosition(0);
			// Math.max guards setColumns, which throws IllegalArgumentException on a negative
			// count.
			textField.setColumns(Math.max(0, size));
			textField.setFont(getFont3());
			textField.setForeground(getColor());
			textField.setMargin(new Insets(0,0,0,0));

			// With a custom border the field is borderless and transparent, and the box draws a
			// border instead. Otherwise the look-and-feel border of a fresh JTextField is reused,
			// with the CSS left and right padding added inside it.
			if (isCustomBorder()) {
				textField.setBorder(BorderFactory.createEmptyBorder());
				textField.setOpaque(false);
				setBorder(2, (short) 179, ElementButtonBase.getSilver());				
			} else {
				Border oldBorder = new JTextField().getBorder();
				Border emptyBorder = new EmptyBorder(0, getPadding().left, 0, getPadding().right);				
				textField.setBorder(new CompoundBorder(oldBorder, emptyBorder));
				textField.setOpaque(true);
			}
			// The stored size is the widget's preferred size, computed by
			// TextFieldWidget.getPreferredSize from the column count.
			Dimension d = textField.getPreferredSize();
			setStoredWidth(d.width);
			setStoredHeight(d.height);
		} else {
			setBorder(2, (short) 179, ElementButtonBase.getSilver());			
			plainView.setText(value);
			plainView.setTextColor(getColor());
			plainView.setFont(getFont3());
			plainView.setFontRenderContext(getFontRenderContext2());
			plainView.setFixedWidth(getCssWidth());
			plainView.setFixedHeight(getCssHeight());
			plainView.setAutoWidth(isAutoWidth());
			plainView.setAutoHeight(isAutoHeight());
			plainView.setSpacingFactor(size);
			plainView.setVisibleRows(1);
			plainView.setFitContentHeight(isAutoHeight());
			plainView.setPadding(0);
			plainView.setMargin(new Insets(0,0,0,0));
			// Without a custom background both the plain view and its box are painted white.
			if (hasCustomBackground()) {
				plainView.setBackgroundColor(ElementButtonBase.getBackgroundColor());
			} else {
				plainView.setBackgroundColor(getWhiteColor());
				getBoxView().setBackgroundColor(getWhiteColor());
			}
			plainView.computeLayout();
			setStoredWidth(plainView.getTextWidth());
			setStoredHeight(plainView.getTextHeight());
		}
	}
	
	/**
	 * Measures the box width and height of a replace element
	 */
	@Override
	public void measure(int availableWidth, int availableHeight) {
		// The available width and height are not used. The size comes from the widget's preference
		// or from a fresh plain-view layout.
		if (isXhtmlActive()) {
			Dimension d = textField.getPreferredSize();
			setStoredWidth(d.width);
			setStoredHeight(d.height);
		} else {
			plainView.setFixedWidth(getCssWidth());
			plainView.setFixedHeight(getCssHeight());
			plainView.computeLayout();
			setStoredWidth(plainView.getTextWidth());
			setStoredHeight(plainView.getTextHeight());
		}
	}

	/**
	 * Draws the plain-mode rendering; in widget mode the field is exposed through getComponent
	 * instead.
	 */
	@Override
	public void paint(Graphics2D g) {
		plainView.paint(g);
	}
	
	@Override
	public JComponent getComponent() {
		return textField;
	}
	
	@Override
	public void applyValue() {
		// Setting the attribute fires DOMAttrModified, whose handler then updates the field's
		// text.
		setAttribute("value", defaultValue);
	}
	
		
	final class TextFieldWidget extends JTextField {
		
		public TextFieldWidget() {
			getDocument().addDocumentListener(new DocumentChangeListener());
			addActionListener(new ActionSubmitListener());
		}
		
		public void updateUI() {
			super.updateUI();
			if (textField != null) {
				// updateUI is also called from the JTextField constructor;
				// restyle only once the text field has been assigned
				getFormElement().restyle();
			}
		}

		/**
		 * Half the font size, rounded: a 12-point font gives 6 pixels per column.
		 */
		protected int getColumnWidth() {
			return Math.round(getFont().getSize2D() / 2.0f);
		}
		
		/**
		 * Replaces only the width whenever columns is non-zero. For example, 10 columns at 12
		 * points with insets of 2 and 2 give 10*6 + 4 + 24 = 88. The height stays as JTextField
		 * computes it.
		 */
		public Dimension getPreferredSize() {
			Dimension prefDim = super.getPreferredSize();
			int columns = getColumns();
			if (columns != 0) {
				Insets insets = getInsets();
				prefDim.width = columns * getColumnWidth() + 
					insets.left + insets.right + Math.round(2.0f * getFont().getSize2D());
			}
			return prefDim;
		}
		
		private class DocumentChangeListener implements DocumentListener {

			public void changedUpdate(DocumentEvent e) {
				notifyValueChanged();
			}
			
			public void insertUpdate(DocumentEvent e) {
				notifyValueChanged();
			}
			
			public void removeUpdate(DocumentEvent e) {
				notifyValueChanged();
			}
			
			/**
			 * Setting the attribute fires DOMAttrModified, whose handler leaves the field alone
			 * when its text already matches.
			 */
			public void notifyValueChanged() {
				setAttribute("value", textField.getText());
			}
		
		}
		
		/**
		 * Enter fires an ActionEvent. The form is submitted with a null submitter, so no submit
		 * button is among the entries.
		 */
		private class ActionSubmitListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				FormSubmitter xhtmlModule = getXHTMLModule();
				if (xhtmlModule!=null) {
					xhtmlModule.submit(getForm(), null);
				}
			}
		}
	}
	
	final class AttrModifiedListener implements EventListener {
		
		/**
		 * Runs for any attribute change on the element, not just value. Without a Swing field it
		 * restyles so the plain view is laid out again.
		 */
		public void handleEvent(Event evt) {
			value = getAttribute("value", "");
			if (textField != null) {
				if (!value.equals(textField.getText())) {
					textField.setText(value);
				}
			} else {
				getFormElement().restyle();
			}
		}
	}
}
