/*
 * Holds a progress bar that stays hidden until enable shows it in indeterminate mode, and disable
 * hides it again. The preferred width is fixed at 100 pixels plus insets.
 */
package com.dallator.xml.tools.marthainspector.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

public class ProgressPanel extends JPanel {
  
  private JProgressBar progressBar = null;
  
  public ProgressPanel() {
    setLayout(new BorderLayout());
    setBorder(new EmptyBorder(0, 2, 0, 2));
    progressBar = new JProgressBar();
    progressBar.setVisible(false);
    add(progressBar, BorderLayout.CENTER);
  }
  
  public void enable() {
    progressBar.setIndeterminate(true);
    progressBar.setVisible(true);
    // paintImmediately paints now instead of queuing a repaint, so the change is visible even if
    // the event thread goes straight on to a long task.
    paintImmediately(getVisibleRect());
  }
  
  public void disable() {
    progressBar.setVisible(false);
    progressBar.setIndeterminate(false);
    paintImmediately(getVisibleRect());
  }
  
  public Dimension getPreferredSize() {
    Dimension dim = new Dimension();
    Insets insets = getInsets();
    Dimension progressSize = progressBar.getPreferredSize();
    // The fixed width keeps the surrounding layout steady whether the bar is hidden or shown. The
    // height still follows the bar.
    dim.width = 100 + insets.left + insets.right;
    dim.height = progressSize.height + insets.top + insets.bottom;
    return dim;
  }

}
