/*
 * Lays out a single left-aligned label. Its preferred size is computed from the label's font, not
 * its current text, so the panel keeps one width as the text changes. Callers write into the label
 * through getLabel.
 */
package com.dallator.xml.tools.marthainspector.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class EditorInfo extends JPanel {
  private JLabel label = null;

  //--------------------------- Constructors -----------------------------------

  public EditorInfo() {
    // These 4 px side insets are added into the width that getPreferredSize computes.
    setBorder(new EmptyBorder(0,4,0,4));
    setLayout(new BorderLayout());

    label = new JLabel("");
    label.setHorizontalAlignment(JLabel.LEFT);
    add(label, BorderLayout.CENTER);
  }

  //-------------------------- Other Methods -----------------------------------

  public Dimension getPreferredSize() {
    Dimension prefSize = new Dimension();
    Insets insets = getInsets();
    FontMetrics metrics = label.getFontMetrics(label.getFont());
    int digitWidth = 0;
    digitWidth = Math.max(digitWidth, metrics.charWidth('0'));
    digitWidth = Math.max(digitWidth, metrics.charWidth('1'));
    digitWidth = Math.max(digitWidth, metrics.charWidth('2'));
    digitWidth = Math.max(digitWidth, metrics.charWidth('3'));
    digitWidth = Math.max(digitWidth, metrics.charWidth('4'));
    digitWidth = Math.max(digitWidth, metrics.charWidth('5'));
    digitWidth = Math.max(digitWidth, metrics.charWidth('6'));
    digitWidth = Math.max(digitWidth, metrics.charWidth('7'));
    digitWidth = Math.max(digitWidth, metrics.charWidth('8'));
    digitWidth = Math.max(digitWidth, metrics.charWidth('9'));
    prefSize.width = digitWidth * 10 + metrics.charWidth(':')
                     + metrics.charWidth(' ') * 2
                     + insets.left + insets.right;
    prefSize.height = metrics.getHeight() + insets.top + insets.bottom;

    return prefSize;
  }

  //--------------------------- Accessors --------------------------------------

  public JLabel getLabel() {
    return label;
  }

}
