package com.dallator.xml.core.form;

import com.dallator.css.CssKeyword;
import com.dallator.util.dom.NodeUtils;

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

import org.w3c.dom.Node;

/**
 * Representation of a "select" element shown as a list (with "multiple" or a size above 1): a
 * JList in a scroll pane whose selection is written back to the options' "selected" attributes,
 * or, without a component, a TextBlock listing the options one per line.
 */
public class SelectListControl extends ControlBox {

  /** Default number of options shown. */
  private static final int DEFAULT_SIZE = 2;

  private ScrollableListPane scrollPane = null;
  private JList<String> list = null;
  private DefaultListModel<String> items = new DefaultListModel<String>();
  private DefaultListSelectionModel selection = new DefaultListSelectionModel();
  /** The selection as read from the document, restored by refreshContent(). */
  private DefaultListSelectionModel lastSelection = new DefaultListSelectionModel();
  private TextBlock fallbackRenderer = null;


  public SelectListControl(FormElement context) {
    super(context);
  }

  @Override
  public void initComponents() {
    super.initComponents();

    if (hasLayout()) {
      list = new JList<String>();
      list.setModel(items);
      list.setSelectionModel(selection);
      scrollPane = new ScrollableListPane();
      scrollPane.setViewportView(list);
    } else {
      fallbackRenderer = new TextBlock(getContext());
    }

    // The options are loaded before the listener is attached, so loading writes nothing back.
    rebuildOptions();

    if (hasLayout()) {
      selection.addListSelectionListener(e -> syncSelectedFromList());
    }
  }

  @Override
  public void resetComponents() {
    list = null;
    scrollPane = null;
    fallbackRenderer = null;
    items = new DefaultListModel<String>();
    selection = new DefaultListSelectionModel();
    lastSelection = new DefaultListSelectionModel();
    super.resetComponents();
  }

  public ListModel<String> getModel() {
    return items;
  }

  public ListSelectionModel getSelectionModel() {
    return selection;
  }

  @Override
  public void applyStyle() {
    super.applyStyle();

    int size = getIntAttribute("size", 1, DEFAULT_SIZE);

    if (hasLayout()) {
      list.setVisibleRowCount(size);
      list.setFont(getBounds().getFont());
      list.setForeground(getForeground());

      if (isDecorated()) {
        // transparent Swing parts, so that the CSS border and background show
        list.setOpaque(false);
        list.setBorder(BorderFactory.createEmptyBorder());
        list.setBackground(null);
        list.setCellRenderer(new OptionCellRenderer());

        scrollPane.setOpaque(false);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setBackground(null);

        JViewport viewport = scrollPane.getViewport();
        viewport.setOpaque(false);
        viewport.setBackground(null);

        applyBorder(2, CssKeyword.INSET, context.getSilverColor());
      } else {
        JList<String> defaultList = new JList<String>();
        JScrollPane pane = new JScrollPane();

        list.setOpaque(true);
        list.setBorder(defaultList.getBorder());
        list.setBackground(defaultList.getBackground());
        list.setCellRenderer(defaultList.getCellRenderer());

        Border border = buildBorder(pane);
        scrollPane.setOpaque(true);
        scrollPane.setBorder(border);
        scrollPane.setBackground(pane.getBackground());

        JViewport viewport = scrollPane.getViewport();
        viewport.setOpaque(true);
        viewport.setBackground(pane.getViewport().getBackground());

        // the box border reserves the room the Swing border takes
        Insets insets = border.getBorderInsets(scrollPane);
        applyBorderSides(insets.top, insets.right, insets.bottom, insets.left, CssKeyword.SOLID,
            context.getSilverColor());
      }

      Dimension dimension = scrollPane.getPreferredSize();
      setMinWidth(dimension.width);
      setMinHeight(dimension.height);
    } else {
      applyBorder(2, CssKeyword.INSET, context.getSilverColor());

      fallbackRenderer.setText(optionLines());
      fallbackRenderer.setTextColor(getForeground());
      fallbackRenderer.setFont(getBounds());
      fallbackRenderer.setRenderContext(getFontRenderContext(), getTransform());
      fallbackRenderer.setAvailableWidth(getMinWidth());
      fallbackRenderer.setAvailableHeight(getMinHeight());
      fallbackRenderer.setAutoWidth(true);
      fallbackRenderer.setAutoHeight(isAutoHeight());
      fallbackRenderer.setColumns(10);
      fallbackRenderer.setRows(size);
      fallbackRenderer.setWrapping(true);
      fallbackRenderer.setSpacing(0.0F);
      fallbackRenderer.setPadding(new Insets(0, 0, 0, 0));
      // a CSS background shows through, else the list is white
      fallbackRenderer.setBackgroundColor(hasBackground() ? null : getBackground());

      fallbackRenderer.layout();

      setMinWidth(fallbackRenderer.getTotalWidth());
      setMinHeight(fallbackRenderer.getTotalHeight());
    }
  }

  @Override
  public void layoutSize(float ref, float baseline) {
    if (hasLayout()) {
      Dimension dimension = scrollPane.getPreferredSize();
      setMinWidth(dimension.width);
      setMinHeight(dimension.height);
    } else {
      fallbackRenderer.setAvailableWidth(getMinWidth());
      fallbackRenderer.setAvailableHeight(getMinHeight());
      fallbackRenderer.layout();

      setMinWidth(fallbackRenderer.getTotalWidth());
      setMinHeight(fallbackRenderer.getTotalHeight());
    }
  }

  @Override
  public void paint(Graphics2D graphics2D) {
    fallbackRenderer.paint(graphics2D);
  }

  @Override
  public JComponent getComponent() {
    return scrollPane;
  }

  @Override
  public void refreshContent() {
    if (list == null) {
      return;
    }
    list.clearSelection();
    int start = lastSelection.getMinSelectionIndex();
    int end = lastSelection.getMaxSelectionIndex();
    for (int i = start; i <= end && i >= 0; i++) {
      if (lastSelection.isSelectedIndex(i)) {
        list.addSelectionInterval(i, i);
      }
    }
  }

  /** The option texts, one a line. */
  private String optionLines() {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < items.getSize(); i++) {
      if (i > 0) {
        text.append('\n');
      }
      text.append(items.getElementAt(i));
    }
    return text.toString();
  }

  private void rebuildOptions() {
    items.removeAllElements();
    selection.clearSelection();
    lastSelection.clearSelection();

    // both "multiple" and multiple="multiple" are accepted
    boolean multiple = getAttribute("multiple", null) != null;
    selection.setSelectionMode(multiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        : ListSelectionModel.SINGLE_SELECTION);

    addOptions(getElement(), multiple);
  }

  /** Options inside optgroups are flattened into one list in document order. */
  private void addOptions(Node parent, boolean multiple) {
    for (Node option = parent.getFirstChild(); option != null; option = option.getNextSibling()) {
      String name = NodeUtils.getNodeLocalNameOrName(option);
      if ("option".equalsIgnoreCase(name)) {
        items.addElement(transformText(NodeUtils.getTextContentOrEmpty(option).trim()));
        if (NodeUtils.getAttributeValueOrDefault(option, "selected", null, true) != null) {
          // in single mode the last option marked selected wins
          if (!multiple) {
            selection.clearSelection();
            lastSelection.clearSelection();
          }
          int index = items.getSize() - 1;
          selection.addSelectionInterval(index, index);
          lastSelection.addSelectionInterval(index, index);
        }
      } else if ("optgroup".equalsIgnoreCase(name)) {
        addOptions(option, multiple);
      }
    }
  }

  /** Writes the list's selection to the options' "selected" attributes where it differs. */
  private void syncSelectedFromList() {
    syncOptions(getElement(), 0);
  }

  /** Options inside optgroups are counted as addOptions counts them; returns the next index. */
  private int syncOptions(Node parent, int index) {
    for (Node option = parent.getFirstChild(); option != null; option = option.getNextSibling()) {
      String name = NodeUtils.getNodeLocalNameOrName(option);
      if ("option".equalsIgnoreCase(name)) {
        boolean selected = list.isSelectedIndex(index);
        boolean wasSelected = NodeUtils.getAttributeValueOrDefault(option, "selected", null, true) != null;
        if (selected && !wasSelected) {
          NodeUtils.setAttributeValue(option, "selected", "selected", true);
        } else if (!selected && wasSelected) {
          NodeUtils.removeAttribute(option, "selected", true);
        }
        index++;
      } else if ("optgroup".equalsIgnoreCase(name)) {
        index = syncOptions(option, index);
      }
    }
    return index;
  }

  /** The scroll pane's own border around the author's padding. */
  private Border buildBorder(JScrollPane pane) {
    Border border = pane.getBorder();
    if (border == null) {
      border = BorderFactory.createEmptyBorder();
    }
    Insets padding = getPadding();
    return new CompoundBorder(border, new EmptyBorder(padding.top, padding.left, padding.bottom, padding.right));
  }


  /** A scroll pane that asks for a repaint when the look and feel changes. */
  private class ScrollableListPane extends JScrollPane {

    public ScrollableListPane() {
      // the scroll bar always shows, so the width doesn't change with the number of options
      setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    }

    @Override
    public void updateUI() {
      super.updateUI();
      if (scrollPane != null) {
        getContext().requestRepaint();
      }
    }
  }

  /** Only selected cells are opaque, so the transparent list background shows elsewhere. */
  private static class OptionCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
        boolean cellHasFocus) {
      JLabel result = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      result.setOpaque(isSelected);
      return result;
    }
  }
}
