package com.dallator.xml.tools.marthainspector.editors;

import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.IntFormatter;

import javax.swing.JComboBox;

import org.w3c.dom.Node;

/**
 * This class implements a selection box for an integer property
 * whose choices are formatted by an IntFormatter.
 */

public class ComboEditor extends JComboBox implements ValueEditor
    {
    private BeanProperty property;

    private IntFormatter choices;

    /**
     * Constructs a new ComboEditor.
     */

    public ComboEditor(final BeanProperty data, final Node settings, final IntFormatter choices)
        {
        super();
        this.property = data;
        this.choices = choices;

        setEditable(false);

        // One item per index 0..getBaseValue()-1, so the item position equals the clamped integer
        // it stands for.
        int lim = choices.getBaseValue();

        for (int i = 0; i < lim; i++)
            addItem(choices.format(choices.clampValue(i)));

        readSelection();
        }

    private void writeSelection()
        {
        if (choices != null)
            property.setIntegerValue(choices.clampValue(getSelectedIndex()));
        }

    private void readSelection()
        {
        if (choices != null)
            setSelectedItem(choices.format(property.getIntegerValue()));
        }

    @Override
    public void saveValue()
        {
        writeSelection();
        }
    }
