/*
 * Shows the JVM's used and currently allocated heap in megabytes, as "used / total MB". The
 * constructor fills the text once. startRefresh and stopRefresh run or halt a Swing timer that
 * refreshes it every two seconds on the event thread.
 */
package com.dallator.xml.tools.marthainspector.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public class MemoryLabel extends JPanel {

  private JLabel memoryLabel;
  private Timer refreshTimer;

  public MemoryLabel() {
    setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
    memoryLabel = new JLabel("");
    add(memoryLabel);

    updateMemoryText();
  }

  public void startRefresh() {
    if (refreshTimer == null) {
      // Only one timer exists at a time, so a repeated startRefresh does nothing. stopRefresh
      // drops the timer so that a later start creates a new one.
      refreshTimer = new Timer(2000, new MemoryRefreshListener());
      refreshTimer.start();
    }
  }

  public void stopRefresh() {
    if (refreshTimer != null) {
      refreshTimer.stop();
      refreshTimer = null;
    }
  }

  /**
   * The width is fixed at twelve 'm' widths plus insets, so layouts do not shift as the number of
   * digits changes.
   */
  public Dimension getPreferredSize() {
    Dimension d = new Dimension();
    Insets in = getInsets();
    Font font = memoryLabel.getFont();
    FontMetrics metrics = memoryLabel.getFontMetrics(font);

    d.width = metrics.charWidth('m') * 12 + in.left + in.right;
    d.height = metrics.getHeight() + in.top + in.bottom;

    return d;
  }

  private void updateMemoryText() {
    Runtime rt = Runtime.getRuntime();
    // Both values use totalMemory and are truncated to whole MB separately. For example, 268435456
    // bytes total and 104857600 bytes free give "156 / 256 MB".
    long maxMem = rt.totalMemory() / (1024L * 1024L);
    long freeMem = rt.freeMemory() / (1024L * 1024L);
    memoryLabel.setText("" + (maxMem - freeMem) + " / " + maxMem + " MB");
  }

  final class MemoryRefreshListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      updateMemoryText();
    }
  }

}
