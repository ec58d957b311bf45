/*
 * Edits a string bean property in a text field: the constructor shows its current string, and
 * saveValue writes the field's text back.
 */
package com.dallator.xml.tools.marthainspector.editors;

import com.dallator.util.beans.BeanProperty;

import javax.swing.JTextField;

import org.w3c.dom.Node;

/**
 * This is a text input editor for simple string properties.
 */

public class TextEditor extends JTextField implements ValueEditor
    {
    private BeanProperty property;

    public TextEditor(final BeanProperty data, final Node settings)
        {
        super();
        this.property = data;
        setText(data.getStringValue());
        }

    @Override
    public void saveValue()
        {
        // Typing changes only the field; the property changes only when saveValue runs.
        property.setStringValue(getText());
        }
    }
