/*
 * Pairs a text label with a single-line text field in one panel. The label sits at the west edge
 * with a 2-pixel gap on its right, and the field fills the remaining width. Both live in a
 * transparent wrapper at the panel's center, and the getters give callers direct access to either
 * component.
 */
package com.dallator.xml.tools.marthainspector.gui;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class LabeledTextField
extends JPanel
{
  /**
   * Label and text field.
   */
  private JLabel label = null;
  private JTextField field = null;
  
  

  /**
   * Creates the panel.
   */
  public LabeledTextField(String labelText)
  { setLayout(new BorderLayout());
    
    JPanel wrapper = new JPanel();
    wrapper.setLayout(new BorderLayout());
    wrapper.setOpaque(false);
    add(wrapper, BorderLayout.CENTER);
    
    label = new JLabel(labelText);
    label.setBorder(new EmptyBorder(0, 0, 0, 2));
    label.setOpaque(false);
    wrapper.add(label, BorderLayout.WEST);    
    
    field = new JTextField();
    wrapper.add(field, BorderLayout.CENTER);
  }
  
  
    
  /**
   * Returns the label.
   */
  public JLabel getLabel()
  { return label;
  }
  
  
  
  /**
   * Returns the TextField.
   */
  public JTextField getField()
  { return field;
  }
}
