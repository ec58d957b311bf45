/*
 * Edits a bean property's string value in a scrolling text area sized from the node's width and
 * height attributes, and writes the text back only when saveValue is called.
 */
package com.dallator.xml.tools.marthainspector.editors;

import com.dallator.util.beans.BeanProperty;
import com.dallator.util.dom.DomUtil;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Node;

public class BeanTextArea extends JScrollPane implements ValueEditor {

	private BeanProperty property;
	private JTextArea textArea = new JTextArea();
	
	public BeanTextArea(BeanProperty property, Node node) {
		super();
		
		// The text area sits in this pane's viewport so that long text scrolls.
		setViewportView(textArea);

		this.property = property;

		textArea.setColumns(DomUtil.getIntAttribute(node, "width", 4, 10, true));
		textArea.setRows(DomUtil.getIntAttribute(node, "height", 4, 4, true));
		textArea.setText(property.getStringValue());
	}

	@Override
	public void saveValue() {
		property.setStringValue(textArea.getText());
	}
}
