package com.dallator.xml.tools.marthainspector.editors;

import com.dallator.util.beans.BeanProperty;

import javax.swing.JCheckBox;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.Node;

/**
 * This is an editor for boolean properties. It is implemented as a checkbox.
 */

public class BooleanEditor extends JCheckBox implements ValueEditor
    {
    private BeanProperty property;

    public BooleanEditor(final BeanProperty data, final Node settings)
        {
        super();
        this.property = data;

        // no border around the checkbox
        setBorder(new EmptyBorder(0, 0, 0, 0));
        // The state is read once here; later changes to the property are not shown.
        setSelected(data.getBooleanValue());
        }

    @Override
    public void saveValue()
        {
        property.setBooleanValue(isSelected());
        }
    }
