/*
 * Renders a form button in one of two modes: when usesSwing() is true it builds a Swing button
 * tied to an IntrinsicEventListener, otherwise a ButtonLayout that measures and paints the button
 * itself. init() must run before updateStyle(), layout() or paint(), because it creates whichever
 * object the mode needs and leaves the other null. updateStyle() reads the label from
 * determineValue(), styles the chosen object and copies its size into this element, while layout()
 * only refreshes that size. Clicks reach the overridable buttonClicked() hook, which sets a
 * subclass's behavior.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.css.dom.IntrinsicEventListener;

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

public class InputBaseButtonElement extends InputElement {

    /**
     * Label text. It starts empty, is set from determineValue() in init() and updateStyle(), and
     * is null after release().
     */
    private String value = "";

    private Button button;
    private IntrinsicEventListener intrinsicListener;
    private BoxViewBorderAnimator borderAnimator;
    private ButtonLayout buttonLayout;

    public InputBaseButtonElement(FormElementFormatter formatter) {
        super(formatter);
    }

    public String getValue() {
        return value;
    }

    public void init() {
        super.init();
        // Read before the button is built, so the Swing button's first text already matches the
        // label.
        value = determineValue();
        if (usesSwing()) {
            button = new Button();
            button.setText(value);
            button.addActionListener(new ButtonActionListener());
            // Links the button, the view root and this element's node. release() clears all three
            // links again.
            intrinsicListener = new IntrinsicEventListener();
            intrinsicListener.setViewRoot(getView().getViewRoot());
            intrinsicListener.setComponent(button);
            intrinsicListener.setTargetNode(getNode());
        } else {
            buttonLayout = new ButtonLayout(formatter);
        }
    }

    public void release() {
        value = null;
        button = null;
        buttonLayout = null;
        // Only the Swing branch of init() creates the listener, so it is detached only when
        // present.
        if (intrinsicListener != null) {
            intrinsicListener.setViewRoot(null);
            intrinsicListener.setComponent(null);
            intrinsicListener.setTargetNode(null);
            intrinsicListener = null;
        }
        super.release();
    }

    /**
     * Subclasses override this to supply the label. The base reads the value attribute and gives
     * "" when it is absent.
     */
    public String determineValue() {
        return getAttribute("value", "");
    }

    public void updateStyle() {
        super.updateStyle();
        value = determineValue();
        if (usesSwing()) {
            button.setText(value);
            button.setFont(getFont());
            button.setForeground(getColor());
            button.setMargin(new Insets(1, 3, 1, 3));
            // With a user-defined style, the look-and-feel border and fill are switched off so the
            // CSS box and the border animator draw the button instead.
            if (hasUserDefinedStyle()) {
                button.setBorder(BorderFactory.createEmptyBorder());
                button.setBorderPainted(false);
                button.setContentAreaFilled(false);
                // The null check keeps a single animator registered on the button model across
                // repeated restyles.
                if (borderAnimator == null) {
                    borderAnimator = new BoxViewBorderAnimator(this, button);
                    button.getModel().addChangeListener(borderAnimator);
                }
                overrideBorder(2, (short) 174, formatter.getSilver());
            } else {
                // A fresh Button supplies the default look-and-feel border, wrapped in a
                // CompoundBorder with an empty inner border.
                button.setBorder(new CompoundBorder(new Button().getBorder(),
                        BorderFactory.createEmptyBorder()));
                button.setBorderPainted(true);
                button.setContentAreaFilled(true);
                // The animator is removed when the user style goes away, so a later user style
                // registers a new one.
                if (borderAnimator != null) {
                    button.getModel().removeChangeListener(borderAnimator);
                    borderAnimator = null;
                }
            }
            // The element takes the Swing button's preferred size, so the box follows the label,
            // font and margin set above.
            Dimension buttonSize = button.getPreferredSize();
            setWidth(buttonSize.width);
            setHeight(buttonSize.height);
        } else {
            overrideBorder(2, (short) 174, formatter.getSilver());
            buttonLayout.setText(value);
            buttonLayout.setFont(getFont());
            buttonLayout.setFontRenderContext(getFontRenderContext());
            buttonLayout.setColor(getColor());
            buttonLayout.setPreferredWidth(getPreferredWidth());
            buttonLayout.setPreferredHeight(getPreferredHeight());
            buttonLayout.setPaddingTop(1);
            buttonLayout.setPaddingRight(3);
            buttonLayout.setPaddingBottom(2);
            buttonLayout.setPaddingLeft(3);
            // With a user background the layout paints none and the CSS background shows.
            // Otherwise the silver default is given to both the layout and the view.
            if (hasUserDefinedBackground()) {
                buttonLayout.setBackgroundColor(null);
            } else {
                buttonLayout.setBackgroundColor(getBackgroundColor());
                formatter.getView().setBackgroundColor(getBackgroundColor());
            }
            buttonLayout.layout();
            // Sized to the layout's border box, which includes the 1/3/2/3 padding set above.
            setWidth(buttonLayout.getBoxBorderWidth());
            setHeight(buttonLayout.getBoxBorderHeight());
        }
    }

    public void layout(int availableWidth, int availableHeight) {
        if (usesSwing()) {
            Dimension buttonSize = button.getPreferredSize();
            setWidth(buttonSize.width);
            setHeight(buttonSize.height);
        } else {
            buttonLayout.setPreferredWidth(getPreferredWidth());
            buttonLayout.setPreferredHeight(getPreferredHeight());
            buttonLayout.layout();
            setWidth(buttonLayout.getBoxBorderWidth());
            setHeight(buttonLayout.getBoxBorderHeight());
        }
    }

    /**
     * Nothing is painted in Swing mode, since buttonLayout stays null there.
     */
    public void paint(Graphics2D g2) {
        if (buttonLayout != null) {
            buttonLayout.paint(g2);
        }
    }

    /**
     * Always the formatter's silver, whatever the style says.
     */
    public Color getBackgroundColor() {
        return formatter.getSilver();
    }

    public JComponent getComponent() {
        return button;
    }

    public void reset() {
        // do nothing
    }

    /**
     * Hook run on each action event from the Swing button. The base does nothing.
     */
    public void buttonClicked() {
        // do nothing
    }

    final class Button extends JButton {

        /**
         * After a look-and-feel change the formatter is asked to restyle, so styling is applied
         * again over the new UI delegate.
         */
        public void updateUI() {
            super.updateUI();
            getFormatter().restyle();
        }

    }

    final class ButtonActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            buttonClicked();
        }

    }

}
