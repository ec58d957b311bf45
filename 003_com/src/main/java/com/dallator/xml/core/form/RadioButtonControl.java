package com.dallator.xml.core.form;

import com.dallator.xml.core.view.events.ListenerInstaller;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

/**
 * Radio button input. When hasLayout() holds it uses a Swing JRadioButton; otherwise a RadioPainter
 * draws it. Selecting it deselects the other radio buttons of the same name in its form.
 */
public class RadioButtonControl extends ControlBox {

  private boolean checked;
  private boolean initialChecked;
  private JRadioButton radioButton;
  private ListenerInstaller binder;
  private RadioPainter fallback;


  public RadioButtonControl(FormElement context) {
    super(context);
  }

  public JRadioButton getRadioButton() {
    return radioButton;
  }

  public boolean isSelected() {
    return checked;
  }

  @Override
  public void initComponents() {
    super.initComponents();

    // Any "checked" attribute, even an empty one, means checked.
    checked = getAttribute("checked", null) != null;
    initialChecked = checked;

    if (hasLayout()) {
      radioButton = new JRadioButton();
      radioButton.setSelected(checked);
      radioButton.addItemListener(new ItemHandler());

      if (binder == null) {
        binder = new ListenerInstaller();
        binder.install(radioButton, getBoxStyle().getLayoutContext(), getElement());
      }
    } else {
      fallback = new RadioPainter(context);
    }
  }

  @Override
  public void resetComponents() {
    checked = false;
    initialChecked = false;
    radioButton = null;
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

    checked = getAttribute("checked", null) != null;

    if (hasLayout()) {
      radioButton.setFont(getBounds().getFont());
      radioButton.setForeground(getForeground());
      radioButton.setMargin(new Insets(0, 0, 0, 0));
      radioButton.setBorder(BorderFactory.createEmptyBorder());
      radioButton.setHorizontalAlignment(SwingConstants.CENTER);
      radioButton.setVerticalAlignment(SwingConstants.CENTER);
      radioButton.setContentAreaFilled(false);
      radioButton.setFocusPainted(false);
      radioButton.setIconTextGap(0);
      radioButton.setText("");
      radioButton.setBorderPainted(!isDecorated());

      Dimension size = radioButton.getMinimumSize();
      setMinWidth(size.width);
      setMinHeight(size.height);
    } else {
      fallback.setChecked(checked);
      fallback.setForegroundColor(getForeground());
      fallback.setRingColor(context.getSilverColor());
      fallback.setOuterColor(hasBackground() ? null : getBackground());
      fallback.setStrokeWidth(hasBorder() ? 0.0F : RadioPainter.DEFAULT_BORDER_WIDTH);
      fallback.setWidthOverride(getMinWidth());
      fallback.setHeightOverride(getMinHeight());

      fallback.updateShapes();
      setMinWidth(fallback.getWidth());
      setMinHeight(fallback.getHeight());
    }
  }

  @Override
  public void layoutSize(float ref, float baseline) {
    if (hasLayout()) {
      Dimension size = radioButton.getMinimumSize();
      setMinWidth(size.width);
      setMinHeight(size.height);
    } else {
      fallback.setWidthOverride(getMinWidth());
      fallback.setHeightOverride(getMinHeight());

      fallback.updateShapes();
      setMinWidth(fallback.getWidth());
      setMinHeight(fallback.getHeight());
    }
  }

  @Override
  public void paint(Graphics2D graphics2D) {
    // In Swing mode the attached component paints itself, so only the fallback painter draws here.
    if (fallback != null) {
      fallback.paint(graphics2D);
    }
  }

  @Override
  public JComponent getComponent() {
    return radioButton;
  }

  @Override
  public void refreshContent() {
    if (hasLayout()) {
      radioButton.setSelected(initialChecked);
    }
  }


  final class ItemHandler implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent e) {
      // The selection is mirrored into the DOM; a selected radio deselects the others of its group.
      if (radioButton.isSelected()) {
        setAttribute("checked", "checked");
        FormManager manager = getLayoutState();
        if (manager != null) {
          manager.deselectRadioGroup(getElement());
        }
      } else {
        clearAttribute("checked");
      }
    }
  }
}
