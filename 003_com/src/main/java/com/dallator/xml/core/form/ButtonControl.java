/*
 * Renders a form button in one of two modes chosen by hasLayout(): a live Swing button when it
 * holds, or a TextLabel drawn by paint() when it does not. initComponents() builds the part for
 * the current mode. applyStyle() pushes text, font, colours and border onto that part and stores
 * its measured size as the box minimum. layoutSize() measures again. Clicks on the Swing button
 * reach onClick(), which does nothing here. resetComponents() clears every field so
 * initComponents() can run again.
 */
package com.dallator.xml.core.form;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.view.events.ListenerInstaller;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.border.CompoundBorder;

/**
 * Abstract, with no abstract members shown: a subclass gives a click its effect by overriding
 * onClick().
 */
public abstract class ButtonControl extends ControlBox {

  private String label = "";
  private ButtonWidget button;
  private ListenerInstaller binder;
  private ButtonBorderListener listener;
  private TextLabel textPainter;


  public ButtonControl(FormElement context) {
    super(context);
  }

  public String getLabel() {
    return label;
  }

  @Override
  public void initComponents() {
    super.initComponents();

    // The label is the element's text content, shown through transformText() in both modes.
    label = getTextContent();

    if (hasLayout()) {
      button = new ButtonWidget();
      button.setText(transformText(label));
      button.addActionListener(new ClickHandler());

      // The binder is created and installed only when none exists, so a second initComponents()
      // without a reset does not install a second set of listeners on the button.
      if (binder == null) {
        binder = new ListenerInstaller();
        binder.install(button, getBoxStyle().getLayoutContext(), getElement());
      }
    } else {
      // In this mode no Swing widget exists, so getComponent() returns null and all drawing goes
      // through textPainter.
      textPainter = new TextLabel(context);
    }
  }

  @Override
  public void resetComponents() {
    label = null;
    button = null;
    listener = null;
    textPainter = null;

    // Uninstalling before dropping the reference detaches what the binder put on the button; the
    // null lets the next initComponents() install afresh.
    if (binder != null) {
      binder.uninstall();
      binder = null;
    }

    super.resetComponents();
  }

  @Override
  public void applyStyle() {
    super.applyStyle();

    // The text is read again on every style pass, so content changed since init reaches the button
    // or the painter.
    label = getTextContent();

    if (hasLayout()) {
      button.setText(transformText(label));
      button.setFont(getBounds().getFont());
      button.setForeground(getForeground());
      button.setMargin(new Insets(1, 3, 1, 3));

      // Decorated: Swing paints no border or fill, and the box draws its own 2-wide outset border
      // in the context's silver colour instead.
      if (isDecorated()) {
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);

        // The change listener is added once and removed when isDecorated() no longer holds, so
        // the model carries at most one.
        if (listener == null) {
          listener = new ButtonBorderListener(this, button);
          button.getModel().addChangeListener(listener);
        }

        applyBorder(2, CssKeyword.OUTSET, context.getSilverColor());
      } else {
        // The look-and-feel border of a fresh ButtonWidget is borrowed so the native border
        // returns after decoration was on; the inner empty border adds no space.
        button.setBorder(new CompoundBorder(new ButtonWidget().getBorder(), BorderFactory.createEmptyBorder()));
        button.setBorderPainted(true);
        button.setContentAreaFilled(true);

        if (listener != null) {
          button.getModel().removeChangeListener(listener);
          listener = null;
        }
      }

      // Measured after font, margin and border are set, so the minimum includes all of them.
      Dimension size = button.getPreferredSize();
      setMinWidth(size.width);
      setMinHeight(size.height);
    } else {
      applyBorder(2, CssKeyword.OUTSET, context.getSilverColor());

      textPainter.setText(transformText(label));
      textPainter.setFont(getBounds());
      textPainter.setFontRenderContext(getFontRenderContext());
      textPainter.setTextColor(getForeground());
      textPainter.setFixedWidth(getMinWidth());
      textPainter.setFixedHeight(getMinHeight());
      textPainter.setTopMargin(1);
      textPainter.setRightMargin(3);
      textPainter.setBottomMargin(2);
      textPainter.setLeftMargin(3);

      // When the element has its own background the painter fills nothing; otherwise it fills with
      // getBackground(), which is always silver here.
      if (hasBackground()) {
        textPainter.setBackgroundColor(null);
      } else {
        textPainter.setBackgroundColor(getBackground());
      }

      textPainter.layout();

      // The painter's totals add the margins, 1 and 2 vertically and 3 on each side, plus twice
      // its padding, to the content size.
      setMinWidth(textPainter.getTotalWidth());
      setMinHeight(textPainter.getTotalHeight());
    }
  }

  @Override
  public void refreshContent() {
  }

  /**
   * Called for each action event on the Swing button; empty here, so a click has no effect unless
   * a subclass overrides it.
   */
  public void onClick() {
  }

  @Override
  public void layoutSize(float ref, float baseline) {
    if (hasLayout()) {
      Dimension size = button.getPreferredSize();
      setMinWidth(size.width);
      setMinHeight(size.height);
    } else {
      // The painter's content size is pinned to the current minimum before it lays out again, and
      // the minimum then takes the painter's total, which includes margins and padding.
      textPainter.setFixedWidth(getMinWidth());
      textPainter.setFixedHeight(getMinHeight());

      textPainter.layout();

      setMinWidth(textPainter.getTotalWidth());
      setMinHeight(textPainter.getTotalHeight());
    }
  }

  @Override
  public void paint(Graphics2D graphics2D) {
    if (textPainter != null) {
      textPainter.paint(graphics2D);
    }
  }

  @Override
  public Color getBackground() {
    // Always the context's silver colour, whatever the element's style says.
    return context.getSilverColor();
  }

  @Override
  public JComponent getComponent() {
    return button;
  }


  /**
   * Each look-and-feel update asks the owning form element for a repaint.
   */
  final class ButtonWidget extends JButton {

    @Override
    public void updateUI() {
      super.updateUI();
      ButtonControl.this.getContext().requestRepaint();
    }
  }

  final class ClickHandler implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent event) {
      onClick();
    }
  }
}
