package com.dallator.xml.tools.marthainspector.gui;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.Node;

import com.dallator.util.beans.BeanPropertyRegistry;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.tools.marthainspector.editors.ValueEditor;
import com.dallator.xml.tools.marthainspector.editors.XmlUiBuilder;

/**
 * A tabbed options panel.
 * 
 */
public class TabbedOptionsPanel extends JPanel {

  /**
   * Tab component.
   */
  private JTabbedPane tabs = null;


  /**
   * The model.
   */
  private BeanPropertyRegistry beanModel = null;

  /**
   * Holding the building panels.
   */
  private ArrayList panels = new ArrayList();


  /**
   * The settings.
   */
  private GuiPool settings = null;


  /**
   * Building the panels.
   */
  private XmlUiBuilder panelFactory = null;


  /**
   * Creates a new tabbed options panel.
   */
  public TabbedOptionsPanel() {
    setLayout(new BorderLayout());
    JPanel content = new JPanel();
    content.setLayout(new BorderLayout());
    add(content, BorderLayout.CENTER);
    tabs = new JTabbedPane();
    content.add(tabs, BorderLayout.CENTER);
  }


  /**
   * Sets the bean model.
   */
  public void setBeanModel(BeanPropertyRegistry value) {
    beanModel = value;
  }


  /**
   * Returns the bean model.
   */
  public BeanPropertyRegistry getBeanModel() {
    return beanModel;
  }


  /**
   * Sets the settings.
   */
  public void setSettings(GuiPool value) {
    settings = value;
  }


  /**
   * Returns the settings.
   */
  public GuiPool getSettings() {
    return settings;
  }


  /**
   * @param value
   *          the panelFactory to set
   */
  public void setPanelFactory(XmlUiBuilder value) {
    panelFactory = value;
  }


  /**
   * Builds the tabs and adds them to the tabbed pane.
   */
  public void buildTabs() {
    // Clearing keeps the list to the editors of this build, but tabs from an earlier build stay in
    // the pane.
    panels.clear();
    Node listNode = settings.findElement("list", "dallator.mi.CreatePDFDialogList");
    if (listNode != null) {
      for (Node panelNode = listNode.getFirstChild(); panelNode != null; panelNode = panelNode
          .getNextSibling()) {
        if (panelNode.getNodeName().equalsIgnoreCase("panel")) {
          String id = DomUtil.getAttribute(
              panelNode, "id", null, true);
          // The factory receives the panels list and may add its value editors to it, which
          // refreshPanels later walks.
          JPanel panel = panelFactory.buildPanel(getSettings()
              .getDocument().getDocumentElement(), id, panels);
          if (panel != null) {
            JPanel wrapper = new JPanel();
            wrapper.setLayout(new BorderLayout());
            wrapper.setBorder(new EmptyBorder(4, 4, 4, 4));
            // The tab title comes from the built panel's component name.
            tabs.add(panel.getName(), wrapper);
            wrapper.add(panel, BorderLayout.CENTER);
          }
        }
      }
    }
  }


  /**
   * Lets every value editor of the built panels save its value.
   */
  public void refreshPanels() {
    // Only entries that are ValueEditors are saved; others in the list are skipped.
    final int pc = panels.size();
    for (int i = 0; i < pc; i++) {
      Object ui = panels.get(i);
      if (ui instanceof ValueEditor) {
        ValueEditor vu = (ValueEditor) ui;
        vu.saveValue();
      }
    }
  }

}
