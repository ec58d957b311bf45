package com.dallator.xml.tools.marthainspector.editors;

import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.IndexedStrings;

import javax.swing.JComboBox;

import org.w3c.dom.Node;

/**
 * This class implements a selection box for an integer property
 * whose choices are formatted by an IndexedStrings table.
 */

public class ComboEditor extends JComboBox implements ValueEditor
    {
    private BeanProperty property;

    private IndexedStrings choices;

    /**
     * Constructs a new ComboEditor.
     */

    public ComboEditor(final BeanProperty data, final Node settings, final IndexedStrings choices)
        {
        super();
        this.property = data;
        this.choices = choices;

        setEditable(false);

        // One item per index 0..size()-1, so the item position equals the clamped integer
        // it stands for.
        int lim = choices.size();

        for (int i = 0; i < lim; i++)
            addItem(choices.get(choices.getOrdinal(i)));

        readSelection();
        }

    private void writeSelection()
        {
        if (choices != null)
            property.setIntegerValue(choices.getOrdinal(getSelectedIndex()));
        }

    private void readSelection()
        {
        if (choices != null)
            setSelectedItem(choices.get(property.getIntegerValue()));
        }

    @Override
    public void saveValue()
        {
        writeSelection();
        }
    }
