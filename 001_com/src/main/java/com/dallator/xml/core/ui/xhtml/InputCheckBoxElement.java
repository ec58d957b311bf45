/*
 * Renders a check box either as a JCheckBox subclass or, when usesSwing() is false, as a
 * CheckBoxLayout that paint() draws. init() reads the checked attribute into both the current and
 * the initial state, and updateStyle() re-reads it, styles the chosen object and takes its size.
 * In Swing mode every selection change is written back to the checked attribute, and reset()
 * restores the initial state through that same path. The Swing box is drawn scaled from its
 * minimum size to the size it is given.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.css.dom.IntrinsicEventListener;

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

public class InputCheckBoxElement extends FormElement {

    /**
     * True when a checked attribute is present, whatever its value.
     */
    private boolean checked;
    /**
     * Set only in init(), so it keeps the state the document first had, and reset() returns to it.
     */
    private boolean initialChecked;
    private CheckBox checkBox;
    private IntrinsicEventListener intrinsicListener;
    private CheckBoxLayout checkBoxLayout;

    public InputCheckBoxElement(FormElementFormatter formatter) {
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
            checkBox = new CheckBox();
            checkBox.setSelected(checked);
            intrinsicListener = new IntrinsicEventListener();
            intrinsicListener.setViewRoot(getView().getViewRoot());
            intrinsicListener.setComponent(checkBox);
            intrinsicListener.setTargetNode(getNode());
        } else {
            checkBoxLayout = new CheckBoxLayout(formatter);
        }
    }

    public void release() {
        checked = false;
        initialChecked = false;
        checkBox = null;
        checkBoxLayout = null;
        if (intrinsicListener != null) {
            intrinsicListener.setViewRoot(null);
            intrinsicListener.setComponent(null);
            intrinsicListener.setTargetNode(null);
            intrinsicListener = null;
        }
        super.release();
    }

    public void updateStyle() {
        super.updateStyle();
        // initialChecked is left alone here, so restyling does not move the reset point.
        checked = getAttribute("checked", null) != null;
        if (usesSwing()) {
            checkBox.setFont(getFont());
            checkBox.setForeground(getColor());
            // Zero margin, empty border, no gap and empty text strip the box down to its
            // indicator, so its minimum size is just the indicator.
            checkBox.setMargin(new Insets(0, 0, 0, 0));
            checkBox.setBorder(BorderFactory.createEmptyBorder());
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
            checkBox.setVerticalAlignment(SwingConstants.CENTER);
            checkBox.setContentAreaFilled(false);
            checkBox.setFocusPainted(false);
            checkBox.setIconTextGap(0);
            checkBox.setText("");
            // A user background with no user border clears the view's own background.
            if (hasUserDefinedBackground() && !hasUserDefinedBorder()) {
                formatter.getView().setBackgroundColor(null);
            }
            if (hasUserDefinedStyle()) {
                checkBox.setBorderPainted(false);
            } else {
                checkBox.setBorderPainted(true);
            }
            // The minimum size is used rather than the preferred size, and paintComponent scales
            // from the same minimum size.
            Dimension checkBoxSize = checkBox.getMinimumSize();
            setWidth(checkBoxSize.width);
            setHeight(checkBoxSize.height);
        } else {
            checkBoxLayout.setChecked(checked);
            checkBoxLayout.setColor(getColor());
            checkBoxLayout.setBorderColor(formatter.getSilver());
            checkBoxLayout.setPreferredWidth(getPreferredWidth());
            checkBoxLayout.setPreferredHeight(getPreferredHeight());
            // There are three background cases. A user background with a user border paints none;
            // a user background alone uses the formatter's background and clears the view's; no
            // user background uses this element's color.
            if (hasUserDefinedBackground()) {
                if (hasUserDefinedBorder()) {
                    checkBoxLayout.setBackgroundColor(null);
                } else {
                    checkBoxLayout.setBackgroundColor(formatter.getBackgroundColor());
                    formatter.getView().setBackgroundColor(null);
                }
            } else {
                checkBoxLayout.setBackgroundColor(getBackgroundColor());
            }
            // A user-defined border replaces the layout's own 2-pixel border.
            if (hasUserDefinedBorder()) {
                checkBoxLayout.setBorderWidth(0);
            } else {
                checkBoxLayout.setBorderWidth(2);
            }
            checkBoxLayout.layout();
            setWidth(checkBoxLayout.getWidth());
            setHeight(checkBoxLayout.getHeight());
        }
    }

    public void layout(int availableWidth, int availableHeight) {
        if (usesSwing()) {
            Dimension checkBoxSize = checkBox.getMinimumSize();
            setWidth(checkBoxSize.width);
            setHeight(checkBoxSize.height);
        } else {
            checkBoxLayout.setPreferredWidth(getPreferredWidth());
            checkBoxLayout.setPreferredHeight(getPreferredHeight());
            checkBoxLayout.layout();
            setWidth(checkBoxLayout.getWidth());
            setHeight(checkBoxLayout.getHeight());
        }
    }

    public void paint(Graphics2D g2) {
        if (checkBoxLayout != null)
            checkBoxLayout.paint(g2);
    }

    public int getOrigin() {
        return 0;
    }

    /**
     * The baseline is the bottom of the padding box: view height less the bottom margin, border
     * and padding. For example, 20 - 2 - 1 - 1 = 16.
     */
    public int getBaseLine() {
        return getView().getHeight()
        - getView().getMarginEdge().bottom.getPixel()
        - getView().getBorderEdge().bottom.getPixel()
        - getView().getPaddingEdge().bottom.getPixel();
    }

    public JComponent getComponent() {
        return checkBox;
    }

    /**
     * Called from the item listener so the checked attribute follows the Swing selection.
     * Unchecking removes the attribute rather than blanking it.
     */
    void updateCheckedAttribute() {
        if (checkBox.isSelected()) {
            setAttribute("checked", "checked");
        } else {
            removeAttribute("checked");
        }
    }

    /**
     * Only the Swing box is reset. When setSelected changes the state, the item listener updates
     * the attribute.
     */
    public void reset() {
        if (usesSwing()) {
            checkBox.setSelected(initialChecked);
        }
    }

    final class CheckBox extends JCheckBox {

        public CheckBox() {
            super();
            setContentAreaFilled(false);
            addItemListener(new CheckBoxItemListener());
        }

        public void updateUI() {
            super.updateUI();
            // setup background colors
            setContentAreaFilled(true);
            setContentAreaFilled(false);
            // Asks the formatter to restyle, so font, color and border are applied again after a
            // look-and-feel change.
            getFormatter().restyle();
        }

        public void paintComponent(Graphics g) {
            Dimension preferredSize = getMinimumSize();
            // Paints on a copy of the graphics, so the scale, translation and hints do not leak
            // into later painting. The copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // The scale maps the minimum-size drawing onto the actual bounds. A 26x26 box with a
            // 13x13 minimum is drawn at scale 2.
            g2.scale((double) getWidth() / preferredSize.width,
                    (double) getHeight() / preferredSize.height);
            // The shift is the integer half of the size difference, taken after scaling. For (26 -
            // 13) / 2 = 6, that is -6 in scaled units.
            g2.translate(-((getWidth() - preferredSize.width) / 2),
                    -((getHeight() - preferredSize.height) / 2));
            super.paintComponent(g2);
            g2.dispose();
        }

        final class CheckBoxItemListener implements ItemListener {

            public void itemStateChanged(ItemEvent e) {
                // Each selection change is mirrored into the checked attribute.
                updateCheckedAttribute();
            }

        }

    }

}
