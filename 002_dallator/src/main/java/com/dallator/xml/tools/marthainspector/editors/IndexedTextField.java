package com.dallator.xml.tools.marthainspector.editors;

import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.IndexedStrings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

import org.w3c.dom.Node;

/**
 * This class implements a text field for an integer property
 * whose value is parsed and formatted by an IndexedStrings table.
 */

public class IndexedTextField extends JTextField implements ValueEditor
    {
    private BeanProperty property;

    private IndexedStrings choices;

    public IndexedTextField(final BeanProperty data, final Node settings, final IndexedStrings choices, final int width)
        {
        super();
        this.property = data;
        this.choices = choices;
        setColumns(width);
        readValue();
        addActionListener(new EnterKeyListener());
        addFocusListener(new FocusCommitListener());
        }

    private void writeValue()
        {
        // Text that the formatter cannot read becomes whatever value choices.indexOf gives for it.
        if (choices != null)
            property.setIntegerValue(choices.indexOf(getText()));
        }

    private void readValue()
        {
        if (choices != null)
            setText(choices.get(property.getIntegerValue()));
        }

    @Override
    public void saveValue()
        {
        writeValue();
        }

    /**
     * Normalizes the text after the user pressed enter.
     */

    final class EnterKeyListener implements ActionListener
        {
        @Override
        public void actionPerformed(final ActionEvent event)
            {
            // Parsing then formatting shows the user the value that will actually be stored; the
            // property is not written until saveValue.
            setText(choices.get(choices.indexOf(getText())));
            }
        }

    /**
     * Normalizes the text after the value field looses the focus.
     */

    final class FocusCommitListener implements FocusListener
        {
        @Override
        public void focusGained(final FocusEvent e)
            {
            }

        @Override
        public void focusLost(final FocusEvent e)
            {
            // Same normalising as on Enter, so leaving the field also shows the stored form.
            setText(choices.get(choices.indexOf(getText())));
            }
        }
    }
