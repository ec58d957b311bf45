/*
 * Renders a checkbox input as a Swing checkbox when hasLayout() holds, or else as a
 * CheckBoxPainter drawn by paint(). The checked state depends on whether the element carries a
 * checked attribute, read at init and again on each applyStyle(). In the Swing mode each toggle
 * writes back to that attribute through syncCheckedAttribute(), so the DOM follows the widget.
 * initComponents() must run before applyStyle() and layoutSize(), which use the widget or painter
 * it creates.
 */
package com.dallator.xml.core.form;

import com.dallator.xml.core.view.events.ListenerInstaller;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class CheckBoxControl extends ControlBox {

  private boolean checked;
  private boolean initialChecked;
  private CheckBoxWidget checkBox;
  private ListenerInstaller binder;
  private CheckBoxPainter fallback;


  public CheckBoxControl(FormElement context) {
    super(context);
  }

  public boolean isChecked() {
    return checked;
  }

  public boolean isInitiallyChecked() {
    return initialChecked;
  }

  @Override
  public void initComponents() {
    super.initComponents();

    // Any non-null attribute value counts as checked, whatever its text.
    checked = getAttribute("checked", null) != null;
    // The initial state is recorded only here. applyStyle() refreshes checked but not this value,
    // so refreshContent() returns to the state at init.
    initialChecked = checked;

    if (hasLayout()) {
      checkBox = new CheckBoxWidget();
      // The item listener already exists from the widget's constructor, so when checked is true
      // this call fires it, and the attribute is written back as "checked".
      checkBox.setSelected(checked);

      // Installed at most once per init, and removed again in resetComponents().
      if (binder == null) {
        binder = new ListenerInstaller();
        binder.install(checkBox, getBoxStyle().getLayoutContext(), getElement());
      }
    } else {
      fallback = new CheckBoxPainter(context);
    }
  }

  @Override
  public void resetComponents() {
    checked = false;
    initialChecked = false;
    checkBox = null;
    fallback = null;

    if (binder != null) {
      binder.uninstall();
      binder = null;
    }

    super.resetComponents();
  }

  @Override
  public void applyStyle() {
    super.applyStyle();

    // In the Swing mode this refreshed value is not pushed into the widget; the widget keeps its
    // own selection, and only the painter reads checked.
    checked = getAttribute("checked", null) != null;

    if (hasLayout()) {
      // The text is emptied and margins and border are zeroed, so the widget is just the check
      // icon, centred.
      checkBox.setFont(getBounds().getFont());
      checkBox.setForeground(getForeground());
      checkBox.setMargin(new Insets(0, 0, 0, 0));
      checkBox.setBorder(BorderFactory.createEmptyBorder());
      checkBox.setHorizontalAlignment(SwingConstants.CENTER);
      checkBox.setVerticalAlignment(SwingConstants.CENTER);
      checkBox.setContentAreaFilled(false);
      checkBox.setFocusPainted(false);
      checkBox.setIconTextGap(0);
      checkBox.setText("");

      if (isDecorated()) {
        checkBox.setBorderPainted(false);
      } else {
        checkBox.setBorderPainted(true);
      }

      // The minimum size, not the preferred size, sets the box minimum; paintComponent scales that
      // minimum rendering to the real size.
      Dimension size = checkBox.getMinimumSize();
      setMinWidth(size.width);
      setMinHeight(size.height);
    } else {
      fallback.setChecked(checked);
      fallback.setCheckColor(getForeground());
      fallback.setBorderColor(context.getSilverColor());
      // The painter is pinned to the current box minimum and then reports its own size back as the
      // new minimum.
      fallback.setWidthOverride(getMinWidth());
      fallback.setHeightOverride(getMinHeight());

      // With its own background the element keeps it, and the painter fills nothing.
      if (hasBackground()) {
        fallback.setFillColor(null);
      } else {
        fallback.setFillColor(getBackground());
      }

      // A CSS border replaces the painter's frame: stroke 0 when the element has a border, 2 when
      // it has none.
      if (hasBorder()) {
        fallback.setStrokeWidth(0.0F);
      } else {
        fallback.setStrokeWidth(2.0F);
      }

      fallback.updateSize();
      setMinWidth(fallback.getWidth());
      setMinHeight(fallback.getHeight());
    }
  }

  @Override
  public void layoutSize(float ref, float baseline) {
    if (hasLayout()) {
      Dimension size = checkBox.getMinimumSize();
      setMinWidth(size.width);
      setMinHeight(size.height);
    } else {
      fallback.setWidthOverride(getMinWidth());
      fallback.setHeightOverride(getMinHeight());

      fallback.updateSize();
      setMinWidth(fallback.getWidth());
      setMinHeight(fallback.getHeight());
    }
  }

  @Override
  public void paint(Graphics2D graphics2D) {
    if (fallback != null) {
      fallback.paint(graphics2D);
    }
  }

  @Override
  public int getBaselineState() {
    // Always 0 for this control; FormElement.getBaseline() returns it.
    return 0;
  }

  @Override
  public float getContentHeight() {
    // Returned by FormElement.getDescent(): the sum of bottom margin, end margin and bottom
    // padding from the box style.
    return getBoxStyle().getMarginBottomValue() + getBoxStyle().getEndMargin() + getBoxStyle().getPaddingBottom();
  }

  @Override
  public JComponent getComponent() {
    return checkBox;
  }

  /**
   * Selected sets checked="checked", unselected removes the attribute, so a later applyStyle()
   * reads the widget's state back. Needs checkBox to be non-null; the widget's item listener is
   * its only caller shown.
   */
  void syncCheckedAttribute() {
    if (checkBox.isSelected()) {
      setAttribute("checked", "checked");
    } else {
      clearAttribute("checked");
    }
  }

  @Override
  public void refreshContent() {
    // Only the Swing mode is restored. setSelected fires the item listener when the state changes,
    // which rewrites the attribute to match.
    if (hasLayout()) {
      checkBox.setSelected(initialChecked);
    }
  }


  final class CheckBoxWidget extends JCheckBox {

    public CheckBoxWidget() {
      // Registered in the constructor, so every selection change, including those made in code,
      // reaches syncCheckedAttribute().
      setContentAreaFilled(false);
      addItemListener(new ItemHandler());
    }

    @Override
    public void updateUI() {
      super.updateUI();
      // toggled so the setting is applied again after a look-and-feel change
      setContentAreaFilled(true);
      setContentAreaFilled(false);

      CheckBoxControl.this.getContext().requestRepaint();
    }

    @Override
    public void paintComponent(Graphics g) {
      // stretch the minimum-size rendering over the whole component
      Dimension size = getMinimumSize();
      Graphics2D g2d = (Graphics2D) g.create();
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      // Scale factors map the minimum size onto the actual size: for a 32x32 component whose
      // minimum is 16x16 both factors are 2, and the translate that follows, done in scaled units,
      // is -8 on each axis by integer division.
      g2d.scale((double) getWidth() / (double) size.width, (double) getHeight() / (double) size.height);
      g2d.translate(-((getWidth() - size.width) / 2), -((getHeight() - size.height) / 2));
      // The superclass renders into the transformed copy; disposing only the copy leaves the
      // caller's Graphics unchanged.
      super.paintComponent(g2d);
      g2d.dispose();
    }


    final class ItemHandler implements ItemListener {

      @Override
      public void itemStateChanged(ItemEvent e) {
        syncCheckedAttribute();
      }
    }
  }
}
