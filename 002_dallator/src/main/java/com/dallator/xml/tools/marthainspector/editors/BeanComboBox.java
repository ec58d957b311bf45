/*
 * Edits a bean property by listing the names the converter gives for its objects, and on save maps
 * the chosen name back to an object. Without a converter the list stays empty and saving does
 * nothing.
 */
package com.dallator.xml.tools.marthainspector.editors;

import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.ObjectNameMap;

import javax.swing.JComboBox;

import org.w3c.dom.Node;

public class BeanComboBox extends JComboBox implements ValueEditor {

	private BeanProperty property;
	private ObjectNameMap converter;
	
	public BeanComboBox(BeanProperty property, Node node, ObjectNameMap converter) {
		super();
		this.property = property;
		this.converter = converter;
		
		setMaximumRowCount(12);
		
		if (converter != null) {
			int count = converter.size();
			for(int i = 0; i < count; i++) {
				addItem(converter.getName(converter.getObjectAt(i)));
			}
		}
		
		// Items must be added first, because a non-editable JComboBox ignores a selection that is
		// not already in its list.
		if (converter != null) {
			setSelectedItem(converter.getName(property.getPropertyObjectValue()));
		}
	}
	
	@Override
	public void saveValue() {
		if (converter != null) {
			property.setPropertyObjectValue(converter.getObject((String)getSelectedItem()));
		}
	}
}
