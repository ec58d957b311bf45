package com.dallator.xml.core.form;

import com.dallator.css.CssKeyword;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.events.ListenerInstaller;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.Node;

/**
 * Representation of a "select" element shown as a drop-down menu (no "multiple", size 1): a
 * JComboBox whose choice is written back to the options' "selected" attributes, or, without a
 * component, a TextBlock showing the selected option.
 */
public class SelectMenuControl extends ControlBox {

  private MenuWidget combo;
  private DefaultComboBoxModel<String> model;
  /** The selected option; the first one when none is marked selected. */
  private int selectedIndex;
  /** The selection as read from the document, restored by refreshContent(). */
  private int lastSelectedIndex;
  private TextBlock fallbackRenderer;
  private ListenerInstaller binder;


  public SelectMenuControl(FormElement context) {
    super(context);
  }

  @Override
  public void initComponents() {
    super.initComponents();

    model = new DefaultComboBoxModel<String>();
    if (hasLayout()) {
      combo = new MenuWidget();
      combo.setModel(model);

      if (binder == null) {
        binder = new ListenerInstaller();
        binder.install(combo, getBoxStyle().getLayoutContext(), getElement());
      }
    } else {
      fallbackRenderer = new TextBlock(getContext());
    }

    rebuildOptions();

    // added after loading, so that selecting while loading writes nothing back
    if (hasLayout()) {
      combo.addActionListener(e -> syncSelectedOption());
    }

    lastSelectedIndex = selectedIndex;
  }

  @Override
  public void resetComponents() {
    combo = null;
    model = null;
    fallbackRenderer = null;
    selectedIndex = 0;
    lastSelectedIndex = 0;

    if (binder != null) {
      binder.uninstall();
      binder = null;
    }

    super.resetComponents();
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  @Override
  public void applyStyle() {
    super.applyStyle();

    if (hasLayout()) {
      combo.setFont(getBounds().getFont());
      combo.setForeground(getForeground());

      if (isDecorated()) {
        combo.setOpaque(false);
        combo.setBackground(null);
        combo.setBorder(BorderFactory.createEmptyBorder());
        applyBorder(2, CssKeyword.INSET, context.getSilverColor());
      } else {
        MenuWidget reference = new MenuWidget();
        combo.setOpaque(true);
        combo.setBackground(reference.getBackground());
        combo.setBorder(buildBorder(reference));
      }

      Dimension dimension = combo.getPreferredSize();
      setMinWidth(dimension.width);
      setMinHeight(dimension.height);
    } else {
      applyBorder(2, CssKeyword.INSET, context.getSilverColor());

      fallbackRenderer.setText(selectedIndex < model.getSize() ? model.getElementAt(selectedIndex) : "");
      fallbackRenderer.setTextColor(getForeground());
      fallbackRenderer.setFont(getBounds());
      fallbackRenderer.setRenderContext(getFontRenderContext(), getTransform());
      fallbackRenderer.setAvailableWidth(getMinWidth());
      fallbackRenderer.setAutoWidth(true);
      fallbackRenderer.setAutoHeight(isAutoHeight());
      fallbackRenderer.setColumns(10);
      fallbackRenderer.setRows(1);
      fallbackRenderer.setWrapping(false);
      fallbackRenderer.setSpacing(0.0F);
      fallbackRenderer.setPadding(new Insets(0, 0, 0, 0));
      fallbackRenderer.setBackgroundColor(null);
      fallbackRenderer.layout();

      setMinWidth(fallbackRenderer.getTotalWidth());

      // raised to the CSS height when that is larger
      float height = fallbackRenderer.getTotalHeight();
      if (getMinHeight() > height) {
        height = getMinHeight();
      }
      setMinHeight(height);
    }
  }

  @Override
  public void layoutSize(float ref, float baseline) {
    if (hasLayout()) {
      Dimension dimension = combo.getPreferredSize();
      setMinWidth(dimension.width);
      setMinHeight(dimension.height);
    } else {
      fallbackRenderer.setAvailableWidth(getMinWidth());
      fallbackRenderer.layout();

      setMinWidth(fallbackRenderer.getTotalWidth());
      setMinHeight(fallbackRenderer.getTotalHeight());

      adjustBaseline(fallbackRenderer);
    }
  }

  @Override
  public void paint(Graphics2D graphics2D) {
    fallbackRenderer.paint(graphics2D, 0, borderOffset);
  }

  @Override
  public JComponent getComponent() {
    return combo;
  }

  @Override
  public void refreshContent() {
    if (combo != null) {
      combo.setSelectedIndex(lastSelectedIndex);
    }
  }

  private void rebuildOptions() {
    model.removeAllElements();
    selectedIndex = 0;
    addOptions(getElement());
  }

  /** Options inside optgroups are flattened; the last option marked selected wins. */
  private void addOptions(Node parent) {
    for (Node option = parent.getFirstChild(); option != null; option = option.getNextSibling()) {
      String name = NodeUtils.getNodeLocalNameOrName(option);
      if ("option".equalsIgnoreCase(name)) {
        model.addElement(transformText(NodeUtils.getTextContentOrEmpty(option).trim()));
        if (NodeUtils.getAttributeValueOrDefault(option, "selected", null, true) != null) {
          selectedIndex = model.getSize() - 1;
          if (combo != null) {
            combo.setSelectedIndex(selectedIndex);
          }
        }
      } else if ("optgroup".equalsIgnoreCase(name)) {
        addOptions(option);
      }
    }
  }

  /** Marks the chosen option "selected" and clears the attribute on the others. */
  private void syncSelectedOption() {
    selectedIndex = combo.getSelectedIndex();
    syncOptions(getElement(), 0);
  }

  /** Options inside optgroups are counted as addOptions counts them; returns the next index. */
  private int syncOptions(Node parent, int index) {
    for (Node option = parent.getFirstChild(); option != null; option = option.getNextSibling()) {
      String name = NodeUtils.getNodeLocalNameOrName(option);
      if ("option".equalsIgnoreCase(name)) {
        boolean selected = selectedIndex == index;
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

  /** The combo box's own border around the author's padding. */
  private Border buildBorder(JComboBox<?> box) {
    Border border = box.getBorder();
    if (border == null) {
      border = BorderFactory.createEmptyBorder();
    }
    Insets padding = getPadding();
    return new CompoundBorder(border, new EmptyBorder(padding.top, padding.left, padding.bottom, padding.right));
  }


  /** A combo box that asks for a repaint when the look and feel changes. */
  final class MenuWidget extends JComboBox<String> {

    @Override
    public void updateUI() {
      super.updateUI();
      if (combo != null) {
        getContext().requestRepaint();
      }
    }
  }
}
