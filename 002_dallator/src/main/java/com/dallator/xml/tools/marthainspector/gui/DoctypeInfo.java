/*
 * Shows one icon, with a matching tooltip, for a numeric document type in a small panel of fixed
 * preferred width. Callers hand in the three icons through the setters first. setDocumentType then
 * picks one icon by its code, and clearDocumentType or an unknown code blanks the label.
 */
package com.dallator.xml.tools.marthainspector.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class DoctypeInfo extends JPanel {
  private JLabel typeLabel;
  private Icon xmlIcon;
  private Icon xhtmlIcon;
  private Icon html5Icon;

  //--------------------------- Constructors -----------------------------------

  public DoctypeInfo() {
    setLayout(new BorderLayout());

    JPanel centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    centerPanel.setBorder(new EmptyBorder(0, 2, 0, 2));
    // The 54 px preferred width keeps the slot the same size whether an icon is shown or not.
    centerPanel.setPreferredSize(new Dimension(54, 10));
    add(centerPanel, BorderLayout.CENTER);

    typeLabel = new JLabel();
    typeLabel.setHorizontalAlignment(SwingConstants.CENTER);
    centerPanel.add(typeLabel, BorderLayout.CENTER);
  }

  //-------------------------- Other Methods -----------------------------------

  public void setXmlIcon(Icon xmlIcon) {
    this.xmlIcon = xmlIcon;
  }

  public void setXhtmlIcon(Icon xhtmlIcon) {
    this.xhtmlIcon = xhtmlIcon;
  }

  public void setHtml5Icon(Icon html5Icon) {
    this.html5Icon = html5Icon;
  }

  /**
   * Codes 0, 1 and 2 pick the XML, XHTML and HTML5 icon. An icon that was never set shows nothing
   * but keeps its tooltip, and any other code clears both.
   */
  public void setDocumentType(int doctype) {
    switch (doctype) {
      case 0:
        typeLabel.setIcon(xmlIcon);
        typeLabel.setToolTipText("Document type is XML");
        break;
      case 1:
        typeLabel.setIcon(xhtmlIcon);
        typeLabel.setToolTipText("Document type is XHTML");
        break;
      case 2:
        typeLabel.setIcon(html5Icon);
        typeLabel.setToolTipText("Document type is HTML5");
        break;
      default:
        typeLabel.setIcon(null);
        typeLabel.setToolTipText(null);
        break;
    }
  }

  public void clearDocumentType() {
    typeLabel.setIcon(null);
    typeLabel.setToolTipText(null);
  }

}
