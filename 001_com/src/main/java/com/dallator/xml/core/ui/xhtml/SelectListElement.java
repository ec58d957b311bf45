/*
 * Shows an XHTML select element as a list, either as a Swing JList in a scroll pane or, when Swing
 * is not used, drawn by a TextLayout. init builds the parts for the current mode, then loadOptions
 * fills the title model and the selection models from the node's option children. The live
 * selection model is shared with whichever widget shows the list. In Swing mode, user changes to
 * it are written back to the options' selected attributes. updateStyle and layout turn the
 * widget's preferred size into the element's width and height, and reset restores the selection
 * read from the markup.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.util.dom.DOMToolkit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Node;

/**
 * Represents the 'select' XHTML element displayed as a list.
 */
public class SelectListElement extends FormElement {

  /**
   * Created only in Swing mode by init; getComponent returns it, so it is null when Swing is not
   * used.
   */
  private JScrollPaneExt scrollPane = null;
  private JList list = null;
  /**
   * Option titles in document order, used as the model of the JList or of the text layout,
   * depending on mode.
   */
  private DefaultListModel elements = new DefaultListModel();
  /**
   * Live selection, shared with the JList or the text layout; in Swing mode its changes are
   * written back to the options' selected attributes.
   */
  private DefaultListSelectionModel selectedElements = new DefaultListSelectionModel();
  /**
   * Selection taken from the markup by loadOptions and kept apart from user changes so reset can
   * restore it.
   */
  private DefaultListSelectionModel initialSelectedElements = new DefaultListSelectionModel();

  /**
   * Used only when Swing is not; it lays out and paints the options itself.
   */
  private TextLayout textLayout = null;

  public SelectListElement(final FormElementFormatter formatter) {
    super(formatter);
  }


  public void init() {
    super.init();
    if (usesSwing()) {
      list = new JList();
      list.setModel(elements);
      list.setSelectionModel(selectedElements);
      scrollPane = new JScrollPaneExt();
      scrollPane.setViewportView(list);
    } else {
      textLayout = new TextLayout(getFormatter());
    }
    loadOptions();

    // Registered only after loadOptions, so filling the selection from markup does not write back
    // to the DOM; from then on every change, including those made by reset, runs
    // syncOptionSelection.
    if (usesSwing()) {
      selectedElements.addListSelectionListener(new SelectionListener());
    }
  }

  public void release() {
    list = null;
    elements = null;
    selectedElements = null;
    initialSelectedElements = null;
    super.release();
  }

  public ListModel getElements() {
    return elements;
  }

  public ListSelectionModel getSelectedElements() {
    return selectedElements;
  }

  public ListSelectionModel getInitialSelectedElements() {
    return initialSelectedElements;
  }

  public void updateStyle() {
    super.updateStyle();
    // The size attribute gives the number of visible rows in both modes.
    int size = getFormatter().getIntAttribute("size", 1, 2);
    if (usesSwing()) {
      list.setVisibleRowCount(size);
      list.setFont(getFont());
      list.setForeground(getColor());

      // With author styles the list and scroll pane become transparent with empty borders, so the
      // element's CSS box shows through; the custom renderer paints only selected cells.
      if (hasUserDefinedStyle()) {
        list.setOpaque(false);
        list.setBorder(BorderFactory.createEmptyBorder());
        list.setBackground(formatter.getBackgroundColor());
        list.setCellRenderer(new ListCellRenderer());

        scrollPane.setOpaque(false);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setBackground(formatter.getBackgroundColor());

        JViewport viewport = scrollPane.getViewport();
        viewport.setOpaque(false);
        viewport.setBackground(formatter.getBackgroundColor());

        overrideBorder(2, (short)0xad, formatter.getSilver());

      } else {
        // Throwaway components supply the current look-and-feel defaults for border, colors and
        // cell renderer.
        JList referenceList = new JList();
        JScrollPane referenceScrollPane = new JScrollPane();

        list.setOpaque(true);
        list.setBorder(referenceList.getBorder());
        list.setBackground(referenceList.getBackground());
        list.setCellRenderer(referenceList.getCellRenderer());

        Border border = createBorder(referenceScrollPane);
        scrollPane.setOpaque(true);
        scrollPane.setBorder(border);
        scrollPane.setBackground(referenceScrollPane.getBackground());

        JViewport viewport = scrollPane.getViewport();
        viewport.setOpaque(true);
        viewport.setBackground(referenceScrollPane.getViewport().getBackground());

        // The insets of the composed border (default border plus padding) become the element's
        // border widths, so CSS layout reserves the same space the Swing border takes.
        Insets insets = border.getBorderInsets(scrollPane);
        overrideBorder(insets.top, insets.right, insets.bottom, insets.left, (short)1, formatter.getSilver());
      }

      // The element's box takes the scroll pane's preferred size, which depends on the visible row
      // count, font and border set above.
      Dimension dim = scrollPane.getPreferredSize();

      setWidth(dim.width);
      setHeight(dim.height);
    } else {
      overrideBorder(2, (short)0xad, formatter.getSilver());
      textLayout.setModel(elements);
      textLayout.setColor(getColor());
      textLayout.setFont(getFont());
      textLayout.setFontRenderContext(getFontRenderContext());
      textLayout.setPreferredWidth(getPreferredWidth());
      textLayout.setPreferredHeight(getPreferredHeight());
      textLayout.setAutoWidth(true);
      textLayout.setAutoHeight(hasROHeight());
      textLayout.setColumns(10);
      textLayout.setRows(size);
      textLayout.setWrap(true);
      // Shares the live selection so the painted list shows the selected options.
      textLayout.setSelectionModel(selectedElements);
      textLayout.setBorderWidth(0);
      textLayout.setPadding(new Insets(0, 0, 0, 0));

      // Without a user-defined background, the element's own color also goes to the view.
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

  /**
   * Swing mode ignores the containing size and reuses the scroll pane's preferred size; otherwise
   * the text layout is run again with the current preferred size.
   */
  public void layout(int containingWidth, int containingHeight) {
    if (usesSwing()) {
      Dimension dim = scrollPane.getPreferredSize();
      setWidth(dim.width);
      setHeight(dim.height);
    } else {
      textLayout.setPreferredWidth(this.getPreferredWidth());
      textLayout.setPreferredHeight(this.getPreferredHeight());
      textLayout.layout();
      setWidth(textLayout.getBoxContentWidth());
      setHeight(textLayout.getBoxContentHeight());
    }
  }

  public void paint(final Graphics2D g) {
    textLayout.paint(g);
  }

  public JComponent getComponent() {
    return scrollPane;
  }

  /**
   * Clears the selection, then adds back each index selected in initialSelectedElements one at a
   * time. For example, an initial selection of {0, 2} gives min 0 and max 2, and indexes 0 and 2
   * are added but not 1. With no initial selection both bounds are -1, isSelectedIndex(-1) is
   * false, and nothing is added.
   */
  public void reset() {
    list.clearSelection();
    int minIndex = initialSelectedElements.getMinSelectionIndex();
    int maxIndex = initialSelectedElements.getMaxSelectionIndex();
    for (int i = minIndex; i <= maxIndex; i++) {
      if (initialSelectedElements.isSelectedIndex(i)) {
        list.addSelectionInterval(i, i);
      }
    }
  }

  /**
   * Rebuilds both models from the direct child elements named option, matched without regard to
   * case. Other children, text nodes included, are skipped and do not advance count, so count
   * equals the option's index in elements.
   */
  private void loadOptions() {
    elements.removeAllElements();
    selectedElements.clearSelection();

    // The presence of multiple, whatever its value, enables multi-interval selection.
    boolean multiple = getAttribute("multiple", null) != null;
    if (multiple) {
      selectedElements.setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    } else {
      selectedElements.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
    }

    Node child = getNode().getFirstChild();
    int count = 0;
    boolean first = true;
    while (child != null) {
      if (child.getNodeName().equalsIgnoreCase("option")) {
        // Title
        elements.addElement(DOMToolkit.getTextContent(child).trim());

        // Selection
        Object selected = DOMToolkit.getAttribute(child, "selected", null, true);
        if (selected != null) {
          // In single mode only the first option marked selected wins, and later marks are removed
          // from the DOM. For example, options A, B(selected), C(selected) select index 1 and
          // strip C's attribute. In multiple mode every marked option is selected.
          if (multiple || first) {
            first = false;
            selectedElements.addSelectionInterval(count, count);
            initialSelectedElements.addSelectionInterval(count, count);
          } else {
            DOMToolkit.removeAttribute(child, "selected", true);
          }
        }

        count++;
      }
      child = child.getNextSibling();
    }
  }

  /**
   * Walks the options with the same counting as loadOptions, so a DOM option's position matches
   * its list index. It adds or removes selected only where the attribute differs from the list's
   * state. It reads list, so it serves Swing mode only.
   */
  private void syncOptionSelection() {
    Node child = getNode().getFirstChild();
    int count = 0;
    while (child != null) {
      if (child.getNodeName().equalsIgnoreCase("option")) {
        boolean selected = list.isSelectedIndex(count);
        Object selectedAttr = DOMToolkit.getAttribute(child, "selected", null, true);
        if (selected && selectedAttr == null) {
          DOMToolkit.setAttribute(child, "selected", "selected", true);
        } else if (!selected && selectedAttr != null) {
          DOMToolkit.removeAttribute(child, "selected", true);
        }

        count++;
      }
      child = child.getNextSibling();
    }
  }

  /**
   * Wraps the reference border, or an empty one when it is null, around an inner EmptyBorder of
   * the CSS padding; a null padding counts as zero. EmptyBorder takes top, left, bottom, right,
   * hence the reordered arguments.
   */
  private Border createBorder(final JScrollPane referenceScrollPane) {
    Border border = referenceScrollPane.getBorder();
    if (border == null) {
      border = BorderFactory.createEmptyBorder();
    }
    Insets padding = getPadding();
    if (padding == null) {
      padding = new Insets(0, 0, 0, 0);
    }
    return new CompoundBorder(border, new EmptyBorder(padding.top, padding.left, padding.bottom, padding.right));
  }


  /**
   * Always shows the vertical scroll bar, so the pane's preferred width includes the bar whether
   * or not the options overflow.
   */
  private class JScrollPaneExt extends JScrollPane {

    public JScrollPaneExt() {
      setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_ALWAYS);
    }

    /**
     * Called by Swing when the pane's UI delegate is replaced, including on look-and-feel changes;
     * it then asks the formatter to restyle.
     */
    public void updateUI() {
      super.updateUI();
      getFormatter().restyle();
    }

  }

  private class List extends JList {

    public List() {
    }

  }

  private class ListCellRenderer extends DefaultListCellRenderer {

    public ListCellRenderer() {
    }

    /**
     * Keeps the label transparent unless its cell is selected, so only the selection highlight is
     * painted over the list's background.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      label.setOpaque(isSelected);
      return label;
    }

  }

  private class SelectionListener implements ListSelectionListener {

    public void valueChanged(final ListSelectionEvent e) {
      syncOptionSelection();
    }

  }
  
}
