/*
 * A modal settings dialog with two pages that take turns in the center of one panel. One page is a
 * settings tree built from the application's property map, GUI pool and UI config; the other lists
 * all properties of the same map. The toggle button swaps pages through setPage. OK and Apply push
 * edits back and save the config, while Cancel and closing the window only dispose of it. Both
 * pages are rebuilt from the current map on every setVisible call.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.awt.AwtUtils;
import com.dallator.xml.tools.marthainspector.Application;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

public class OptionsDialog
    extends JDialog {

  private static final int PAGE_SETTINGS = 0;
  private static final int PAGE_ALL = 1;

  private Application app = null;
  /**
   * Starts on PAGE_SETTINGS, matching the panel the constructor adds to the center.
   */
  private int page = PAGE_SETTINGS;

  private JPanel mainPanel;
  private JButton toggleButton;

  private OptionsDialog2 settingsPanel;
  /**
   * Built once, but only added to the layout when its page is chosen.
   */
  private PropertyPanel allPanel;

  //-------------------------- Constructors ------------------------------------

  public OptionsDialog(JFrame owner, Application app) {
    super(owner, true);
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    setTitle("Settings");
    setResizable(true);
    this.app = app;
    mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    getContentPane().add(mainPanel);

    settingsPanel = new OptionsDialog2();
    settingsPanel.setBean(this.app.getPropertyMap());
    settingsPanel.setLoader(this.app.getGuiPool());
    settingsPanel.setEntryFactory(this.app.getUIConfig());
    settingsPanel.setBorder(new EmptyBorder(4,4,0,4));
    mainPanel.add(settingsPanel, BorderLayout.CENTER);

    allPanel = new PropertyPanel();

    JPanel bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    mainPanel.add(bottomPanel, BorderLayout.SOUTH);

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    bottomPanel.add(buttonPanel, BorderLayout.EAST);

    JPanel togglePanel = new JPanel();
    togglePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    bottomPanel.add(togglePanel, BorderLayout.WEST);

    // The button is labelled for the page it leads to, so on the starting settings page it reads
    // "Show All".
    toggleButton = new JButton(getToggleText(getOtherPage()));
    toggleButton.addActionListener(new TogglePageListener());
    togglePanel.add(toggleButton);

    JPanel subButtonPanel = new JPanel();
    // One row of three equal cells with 4 px gaps gives OK, Cancel and Apply the same width.
    subButtonPanel.setLayout(new GridLayout(1,3,4,4));
    buttonPanel.add(subButtonPanel);

    JButton okButton = new JButton("OK");
    okButton.addActionListener(new OkListener());
    subButtonPanel.add(okButton);
    // Pressing Enter in the dialog triggers OK, which applies the settings and closes.
    getRootPane().setDefaultButton(okButton);

    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new CancelListener());
    subButtonPanel.add(cancelButton);

    JButton applyButton = new JButton("Apply");
    applyButton.addActionListener(new ApplyListener());
    subButtonPanel.add(applyButton);
  }

  /**
   * Removes the old page's panel before adding the new one, so mainPanel holds only one page at a
   * time; revalidate and repaint then lay out and redraw it. A call with the current page does
   * nothing. Any error is printed and the dialog stays open.
   */
  private void setPage(int newPage) {
    if (newPage != page) {
      int oldPage = page;
      this.page = newPage;
      try {
        switch (oldPage) {
          case PAGE_SETTINGS:
            mainPanel.remove(settingsPanel);
            break;
          case PAGE_ALL:
            mainPanel.remove(allPanel);
            break;
        }
        switch (page) {
          case PAGE_SETTINGS:
            mainPanel.add(settingsPanel, BorderLayout.CENTER);
            break;
          case PAGE_ALL:
            mainPanel.add(allPanel, BorderLayout.CENTER);
            break;
        }
        mainPanel.revalidate();
        mainPanel.repaint();
        toggleButton.setText(getToggleText(getOtherPage()));
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  private int getOtherPage() {
    if (page == PAGE_ALL) {
      return PAGE_SETTINGS;
    }
    else {
      return PAGE_ALL;
    }
  }

  /**
   * On the settings page getOtherPage gives PAGE_ALL and the text "Show All"; on the
   * all-properties page it gives PAGE_SETTINGS and "Back".
   */
  private String getToggleText(int nextPage) {
    if (nextPage == PAGE_ALL) {
      return "Show All";
    }
    else {
      return "Back";
    }
  }

  /**
   * Runs on both show and hide. It rebuilds the tree and reloads the property list, then packs and
   * centers before calling super, so the window is sized to fresh content. Because the dialog is
   * modal, showing it blocks until it closes.
   */
  public void setVisible(boolean visible) {
    settingsPanel.rebuildTree();
    allPanel.showBeanProperties(app.getPropertyMap());
    AwtUtils.packAndCenter(this);
    super.setVisible(visible);
  }

  //----------------------------------------------------------------------------

  private void applySettings() {
    // Edits are pushed to their objects first, then the config is saved. Apply leaves the dialog
    // open, so a later Cancel does not undo what was already applied.
    settingsPanel.refreshObjects();
    app.saveConfig();
  }

  //----------------------------------------------------------------------------

  private class CancelListener
      implements ActionListener {

    public void actionPerformed(ActionEvent evt) {
      dispose();
    }
  }

  //----------------------------------------------------------------------------

  private class TogglePageListener
      implements ActionListener {

    public void actionPerformed(ActionEvent evt) {
      setPage(getOtherPage());
    }
  }

  //----------------------------------------------------------------------------

  private class ApplyListener
      implements ActionListener {

    public void actionPerformed(ActionEvent evt) {
      applySettings();
    }
  }

  //----------------------------------------------------------------------------

  private class OkListener
      implements ActionListener {

    public void actionPerformed(ActionEvent evt) {
      applySettings();
      dispose();
    }
  }

  //----------------------------------------------------------------------------

  private class SeparatorPanel
      extends JPanel {

    public SeparatorPanel() {
      setLayout(new BorderLayout());
      setBorder(new EmptyBorder(0,0,0,0));
      add(new JSeparator(JSeparator.HORIZONTAL), BorderLayout.CENTER);
    }
  }
}
