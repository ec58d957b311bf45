/*
 * Backs a radio-button form control that either wraps a Swing JRadioButton subclass or, when
 * usesSwing() is false, draws itself through a RadioButtonLayout. init() reads the checked
 * attribute into the current and the initial state and builds one of the two renderers, so
 * updateStyle(), layout() and reset() must run after init() and branch on the same usesSwing()
 * test. The checked attribute on the DOM node is the shared state: updateStyle() reads it, while
 * the Swing button's item listener writes it back and asks the XHTML module to uncheck the other
 * radio buttons. release() drops both renderers and unbinds the intrinsic event listener.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.css.dom.IntrinsicEventListener;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

public class InputRadioElement extends FormElement {

  /**
   * Current state: any non-null result for the checked attribute counts as checked, whatever its
   * value.
   */
  private boolean checked;
  /**
   * Captured once in init() and restored by reset(); updateStyle() never changes it.
   */
  private boolean initialChecked;
  private RadioButton radioButton;
  private IntrinsicEventListener eventListener;

  /**
   * Created only when Swing is not used, so it stays null in Swing mode, which is the case paint()
   * tests for.
   */
  private RadioButtonLayout layout = null;

  public InputRadioElement(FormElementFormatter formatter) {
    super(formatter);
  }

  public boolean getValue() {
    return checked;
  }

  public boolean getInitialValue() {
    return initialChecked;
  }

  public void init() {
    super.init();

    checked = getAttribute("checked", null) != null;
    initialChecked = checked;

    if (usesSwing()) {
      radioButton = new RadioButton();
      radioButton.setSelected(checked);

      // Binds the view root, the Swing button and this element's DOM node; release() clears all
      // three before dropping the listener.
      eventListener = new IntrinsicEventListener();
      eventListener.setViewRoot(getView().getViewRoot());
      eventListener.setComponent(radioButton);
      eventListener.setTargetNode(getNode());
    } else {
      layout = new RadioButtonLayout(formatter);
    }
  }

  public void release() {
    checked = false;
    initialChecked = false;
    radioButton = null;

    layout = null;

    if (eventListener != null) {
      eventListener.setViewRoot(null);
      eventListener.setComponent(null);
      eventListener.setTargetNode(null);
      eventListener = null;
    }

    super.release();
  }

  public void updateStyle() {
    super.updateStyle();

    checked = getAttribute("checked", null) != null;

    if (usesSwing()) {
      radioButton.setFont(getFont());
      radioButton.setForeground(getColor());
      // Zero margin, empty border, no gap and empty text strip the button down to its icon, so the
      // minimum size read below is the icon alone.
      radioButton.setMargin(new Insets(0, 0, 0, 0));
      radioButton.setBorder(BorderFactory.createEmptyBorder());
      radioButton.setHorizontalAlignment(SwingConstants.CENTER);
      radioButton.setVerticalAlignment(SwingConstants.CENTER);
      radioButton.setContentAreaFilled(false);
      radioButton.setFocusPainted(false);
      radioButton.setIconTextGap(0);
      radioButton.setText("");

      // we also have to get rid of the background (if specified)
      if (hasUserDefinedBackground() && !hasUserDefinedBorder()) {
        formatter.getView().setBackgroundColor(null);
      }

      // The Swing border is painted only when the page gives no style of its own.
      if (hasUserDefinedStyle()) {
        radioButton.setBorderPainted(false);
      } else {
        radioButton.setBorderPainted(true);
      }

      // The element takes the button's minimum size; paintComponent later scales that size to the
      // component's actual bounds.
      Dimension d = radioButton.getMinimumSize();
      setWidth(d.width);
      setHeight(d.height);
    } else {
      layout.setChecked(checked);

      layout.setColor(getColor());
      layout.setBorderColor(formatter.getBlack());
      layout.setPreferredWidth(getPreferredWidth());
      layout.setPreferredHeight(getPreferredHeight());

      // With a user background and a user border the layout paints no disc; with a user background
      // only, the disc takes the formatter's background and the view's background is cleared;
      // otherwise the disc takes the element's computed background.
      if (hasUserDefinedBackground()) {
        if (hasUserDefinedBorder()) {
          layout.setBackgroundColor(null);
        } else {
          layout.setBackgroundColor(formatter.getBackgroundColor());
          formatter.getView().setBackgroundColor(null);
        }
      } else {
        layout.setBackgroundColor(getBackgroundColor());
      }

      // A user border replaces the layout's own ring, so the ring width drops from 1 to 0.
      if (hasUserDefinedBorder()) {
        layout.setBorderWidth(0);
      } else {
        layout.setBorderWidth(1);
      }

      layout.layout();

      setWidth(layout.getWidth());
      setHeight(layout.getHeight());
    }
  }

  /**
   * Re-measures without restyling; the containing-block size is not used, only the element's
   * preferred size.
   */
  public void layout(int cbWidth, int cbHeight) {
    if (usesSwing()) {
      Dimension d = radioButton.getMinimumSize();
      setWidth(d.width);
      setHeight(d.height);
    } else {
      layout.setPreferredWidth(getPreferredWidth());
      layout.setPreferredHeight(getPreferredHeight());

      layout.layout();

      setWidth(layout.getWidth());
      setHeight(layout.getHeight());
    }
  }

  /**
   * Only the layout mode paints here; in Swing mode the component paints itself.
   */
  public void paint(Graphics2D g2d) {
    if (layout != null) layout.paint(g2d);
  }

  public int getOrigin() {
    return 0;
  }

  /**
   * The baseline is the bottom of the content box, for example view height 20 minus bottom margin
   * 2, border 1 and padding 1 gives 16.
   */
  public int getBaseLine() {
    return getView().getHeight() - getView().getMarginEdge().bottom.getPixel() - getView().getBorderEdge().bottom.getPixel() - getView().getPaddingEdge().bottom.getPixel();
  }

  public JComponent getComponent() {
    return radioButton;
  }

  /**
   * Only the Swing button is restored; in layout mode this leaves the state as it is.
   */
  public void reset() {
    if (usesSwing()) radioButton.setSelected(initialChecked);
  }

  public JRadioButton getRadioButton() {
    return radioButton;
  }

  //
  // Package
  //

  void syncCheckedAttribute() {
    // Needs the Swing button, so it is only reached from the button's item listener; the DOM
    // attribute then mirrors the selection.
    if (radioButton.isSelected()) {
      setAttribute("checked", "checked");
    } else {
      removeAttribute("checked");
    }
  }

  //
  // Inner classes
  //

  public class RadioButton extends JRadioButton {

    /**
     * Constructed once per element in init(), Swing mode only.
     */
    public RadioButton() {
      super();

      // Don't paint the button itself, only the focus ring and if chosen to paint the border
      setContentAreaFilled(false);

      addItemListener(new RadioItemListener());
      addActionListener(new RadioActionListener());
    }

    /**
     * Called when the look and feel changes; switching to true and back to false applies the
     * unfilled setting as a real change after the new UI delegate installs its defaults.
     */
    public void updateUI() {
      super.updateUI();

      setContentAreaFilled(true);
      setContentAreaFilled(false);

      // Restyling lets updateStyle() re-measure the button under the new UI delegate.
      getFormatter().restyle();
    }

    public void paintComponent(Graphics g) {
      Dimension d = getMinimumSize();
      // Hints and transforms go on a copy that is disposed at the end, so they don't leak into the
      // caller's graphics.
      Graphics2D g2d = (Graphics2D) g.create();

      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

      // A 13x13 minimum size drawn in a 26x26 component gives sx = sy = 2 and tx = ty = -6, since
      // (26 - 13) / 2 is 6 in integer division.
      double sx = (double) getWidth() / d.width;
      double sy = (double) getHeight() / d.height;
      g2d.scale(sx, sy);

      int tx = -((getWidth()  - d.width)  / 2);
      int ty = -((getHeight() - d.height) / 2);
      g2d.translate(tx, ty);

      super.paintComponent(g2d);
      g2d.dispose();
    }

    final class RadioItemListener implements ItemListener {

      /**
       * Every change, selection or not, rewrites the attribute; only a selection makes the module
       * uncheck the other radio buttons for this node.
       */
      public void itemStateChanged(ItemEvent e) {
        syncCheckedAttribute();
        if (e.getStateChange() == ItemEvent.SELECTED) {
          XHTMLModule xhtmlModule = getXHTMLModule();
          if (xhtmlModule != null) xhtmlModule.uncheckRadioButtons(getNode());
        }
      }

    }

    final class RadioActionListener implements ActionListener {

      public void actionPerformed(ActionEvent e) {
        // Any action leaves the button selected; clicking it never clears it.
        if (!isSelected()) setSelected(true);
      }

    }


  }
}
