/*
 * Drop-down select control: the option children of its DOM node fill a DefaultComboBoxModel that
 * feeds either a Swing JComboBox subclass or a TextLayout. updateModels() rebuilds the list and
 * takes the first option carrying selected as the choice, removing selected from any later option.
 * In Swing mode every combo box action writes the choice back onto the option nodes through
 * syncSelectionToDom(), so the DOM follows the user. init() records the starting choice, which
 * reset() restores, and release() unbinds the intrinsic event listener.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.view.css.dom.IntrinsicEventListener;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.Node;

public class SelectComboBoxElement extends SelectElement {

  private ComboBox comboBox;
  private IntrinsicEventListener eventListener;

  /**
   * Shared by the combo box and the text layout; rebuilt in place by updateModels().
   */
  private DefaultComboBoxModel model = null;
  /**
   * Index among option children only, not among all child nodes; 0 when no option is marked
   * selected.
   */
  private int selectedElement = 0;
  private int initialSelectedElement = 0;

  private TextLayout textLayout = null;

  public SelectComboBoxElement(FormElementFormatter formatter) {
    super(formatter);
  }

  public void init() {
    super.init();

    model = new DefaultComboBoxModel();

    if (usesSwing()) {
      comboBox = new ComboBox();
      comboBox.setModel(model);

      eventListener = new IntrinsicEventListener();
      eventListener.setViewRoot(getView().getViewRoot());
      eventListener.setComponent(comboBox);
      eventListener.setTargetNode(getNode());
    } else {
      textLayout = new TextLayout(getFormatter());
    }

    // Filled before the action listener is added, so setting the initial selection doesn't run
    // syncSelectionToDom().
    updateModels();

    if (usesSwing()) comboBox.addActionListener(new ComboBoxActionListener());

    // Captured after the first fill so reset() returns to the DOM's initial choice.
    initialSelectedElement = selectedElement;
  }

  public void release() {
    comboBox = null;
    model = null;
    selectedElement = 0;
    initialSelectedElement = 0;

    if (eventListener != null) {
      eventListener.setViewRoot(null);
      eventListener.setComponent(null);
      eventListener.setTargetNode(null);
      eventListener = null;
    }

    super.release();
  }

  public ListModel getElements() {
    return model;
  }

  public int getSelectedElement() {
    return selectedElement;
  }

  public int getInitialSelectedElement() {
    return initialSelectedElement;
  }

  public void updateStyle() {
    super.updateStyle();

    if (usesSwing()) {
      comboBox.setFont(getFont());
      comboBox.setForeground(getColor());

      // With a page style the Swing border and background are dropped and the element draws a
      // replacement border through overrideBorder.
      if (hasUserDefinedStyle()) {
        comboBox.setOpaque(false);
        comboBox.setBackground(formatter.getBackgroundColor());
        comboBox.setBorder(BorderFactory.createEmptyBorder());
        overrideBorder(2, (short)173, formatter.getSilver());
      } else {
        // A fresh combo box supplies the look-and-feel background and border to copy.
        ComboBox reference = new ComboBox();
        comboBox.setOpaque(true);
        comboBox.setBackground(reference.getBackground());
        comboBox.setBorder(createBorder(reference));
      }

      Dimension d = comboBox.getPreferredSize();
      setWidth(d.width);
      setHeight(d.height);
    } else {
      overrideBorder(2, (short)173, formatter.getSilver());

      textLayout.setModel(model);
      textLayout.setColor(getColor());
      textLayout.setFont(getFont());
      textLayout.setFontRenderContext(getFontRenderContext());
      textLayout.setPreferredWidth(getPreferredWidth());
      textLayout.setPreferredHeight(getPreferredHeight());
      // The layout shows one row, 10 columns wide, and selectedElement picks which entry it
      // displays.
      textLayout.setAutoWidth(true);
      textLayout.setAutoHeight(hasROHeight());
      textLayout.setColumns(10);
      textLayout.setRows(1);
      textLayout.setWrap(true);
      textLayout.setSelectedIndex(selectedElement);
      textLayout.setBorderWidth(0);
      textLayout.setPadding(new Insets(0, 0, 0, 0));

      if (hasUserDefinedBackground()) {
        textLayout.setBackgroundColor(formatter.getBackgroundColor());
      } else {
        textLayout.setBackgroundColor(getBackgroundColor());
        formatter.getView().setBackgroundColor(getBackgroundColor());
      }
      textLayout.layout();

      setWidth(textLayout.getBoxContentWidth());
      setHeight(textLayout.getBoxContentHeight());
    }
  }

  public void layout(int cbWidth, int cbHeight) {
    if (usesSwing()) {
      Dimension d = comboBox.getPreferredSize();
      setWidth(d.width);
      setHeight(d.height);
    } else {
      textLayout.setPreferredWidth(getPreferredWidth());
      textLayout.setPreferredHeight(getPreferredHeight());
      textLayout.layout();
      setWidth(textLayout.getBoxContentWidth());
      setHeight(textLayout.getBoxContentHeight());
    }
  }

  public void paint(Graphics2D g2d) {
    textLayout.paint(g2d);
  }

  public JComponent getComponent() {
    return comboBox;
  }

  /**
   * Only Swing mode is restored; setSelectedIndex fires the action listener, which writes the
   * choice back to the DOM.
   */
  public void reset() {
    if (usesSwing()) comboBox.setSelectedIndex(initialSelectedElement);
  }

  /**
   * For children text, option A, a comment, option B selected and option C selected, the model
   * becomes A, B, C, selectedElement is 1 and C loses its selected attribute.
   */
  public void updateModels() {

    // Update model contents
    model.removeAllElements();

    // Get options
    selectedElement = 0;

    boolean initialSelectedFound = false;
    Node currentOptionNode = getNode().getFirstChild();
    int currentOptionIndex = 0;
    while (currentOptionNode != null) {
      // Option nodes are matched by name, ignoring case; other children are skipped and don't
      // advance the index.
      if (currentOptionNode.getNodeName().equalsIgnoreCase("option")) {
        // Entries are the option's trimmed text content.
        model.addElement(DOMToolkit.getTextContent(currentOptionNode).trim());

        if (DOMToolkit.getAttribute(currentOptionNode, "selected", null, true) != null) {
          if (!initialSelectedFound) {
            initialSelectedFound = true;
            selectedElement = currentOptionIndex;

            // During init() this runs before the action listener exists.
            if (usesSwing()) comboBox.setSelectedIndex(selectedElement);
          } else {
            DOMToolkit.removeAttribute(currentOptionNode, "selected", true);
          }
        }
        currentOptionIndex++;
      }
      currentOptionNode = currentOptionNode.getNextSibling();
    }
  }

  //
  // Package
  //

  void syncSelectionToDom() {
    // Needs the Swing combo box; the index is counted the same way as in updateModels(), and an
    // attribute is written or removed only where it differs. A selected index of -1 removes
    // selected from every option.
    Node currentOptionNode = getNode().getFirstChild();
    int currentOptionIndex = 0;
    while (currentOptionNode != null) {
      if (currentOptionNode.getNodeName().equalsIgnoreCase("option")) {
        boolean shouldSelect = (comboBox.getSelectedIndex() == currentOptionIndex);
        boolean selected = (DOMToolkit.getAttribute(currentOptionNode, "selected", null, true) != null);
        if (shouldSelect && !selected) {
          DOMToolkit.setAttribute(currentOptionNode, "selected", "selected", true);
        } else if (!shouldSelect && selected) {
          DOMToolkit.removeAttribute(currentOptionNode, "selected", true);
        }
        currentOptionIndex++;
      }
      currentOptionNode = currentOptionNode.getNextSibling();
    }
  }

  /**
   * Wraps the look-and-feel border around an empty border of the element's padding; a null border
   * or padding falls back to empty.
   */
  private Border createBorder(ComboBox reference) {
    Border base = reference.getBorder();
    if (base == null) base = BorderFactory.createEmptyBorder();
    Insets padding = getPadding();
    if (padding == null) padding = new Insets(0, 0, 0, 0);
    return new CompoundBorder(base, new EmptyBorder(padding.top, padding.left, padding.bottom, padding.right));
  }

  //
  // Package classes
  //

  final class ComboBox extends JComboBox {

    /**
     * Restyling lets updateStyle() re-measure under the new UI delegate.
     */
    public void updateUI() {
      super.updateUI();

      getFormatter().restyle();
    }

  }

  final class ComboBoxActionListener implements ActionListener {

    /**
     * Each action, user choice or setSelectedIndex, pushes the current index onto the option
     * nodes.
     */
    public void actionPerformed(ActionEvent e) {
      syncSelectionToDom();
    }

  }

}
