/*
 * Edits a float bean property as text, with the formatter turning the value into a name and back.
 * Pressing Enter or leaving the field rewrites the text in the formatter's form but leaves the
 * property alone, and only saveValue stores the parsed value. With no formatter the field starts
 * empty and nothing is saved.
 */
package com.dallator.xml.tools.marthainspector.editors;

import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.FloatNameTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

import org.w3c.dom.Node;

public class BeanTextField extends JTextField implements ValueEditor {

	private BeanProperty property;
	private FloatNameTable formatter;
	
	public BeanTextField(BeanProperty property, Node node, FloatNameTable formatter, int columns) {
		super();
		
		this.property = property;
		this.formatter = formatter;
		
		setColumns(columns);
		
		// Shows the property's current value before any listener is attached.
		refreshText();
		addActionListener(new ActionHandler());
		addFocusListener(new FocusHandler());
	}

	private void commitText() {
		if (formatter != null) {
			property.setFloatValue(formatter.getValue(getText()));
		}
	}
	
	private void refreshText() {
		if (formatter != null) {
			setText(formatter.getName(property.getFloatValue()));
		}
	}
	
	/**
	 * Parses the text with getValue and formats it again with getName, so the field shows the
	 * entry the way the formatter would show the parsed value.
	 */
	private void normalizeText() {
		if (formatter != null) {
			setText(formatter.getName(formatter.getValue(getText())));
		}
	}
	
	@Override
	public void saveValue() {
		commitText();
	}

	// Normalizes the entered text by parsing and reformatting it
	final class ActionHandler implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			normalizeText();
		}
	}
	
	final class FocusHandler implements FocusListener {
	
		@Override
		public void focusGained(FocusEvent e) {
		}
		
		@Override
		public void focusLost(FocusEvent e) {
			normalizeText();
		}
	}
}
