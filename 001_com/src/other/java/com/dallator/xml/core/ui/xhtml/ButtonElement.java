/*
 * Base form element for button-like XHTML elements, working in one of two modes chosen by
 * usesSwing(): a real Swing button placed as a component, or a ButtonLayout painted into the view.
 * init() builds the part for the current mode, updateStyle() pushes style into it and sets the
 * element size, and layout() recomputes that size. paint() draws only in the painted mode. Clicks
 * on the Swing button reach buttonClicked() through an action listener, and subclasses override
 * buttonClicked().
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

public abstract class ButtonElement extends FormElement {

    /**
     * Text content read at init and again on each updateStyle; getValue returns it, and it is null
     * after release.
     */
    private String text = "";
    private Button button;
    private IntrinsicEventListener intrinsicListener;
    private BoxViewBorderAnimator borderAnimator;

    private ButtonLayout buttonLayout;

    public ButtonElement(FormElementFormatter formatter) {
        super(formatter);
    }

    @Override
    public String getValue() {
        return text;
    }

    @Override
    public void init() {
        super.init();
        text = getTextContent();
        // Only one of button and buttonLayout is created, so updateStyle and layout must take the
        // same branch and assume init has already run.
        if (usesSwing()) {
            button = new Button();
            button.setText(text);
            button.addActionListener(new ButtonActionListener());
            intrinsicListener = new IntrinsicEventListener();
            intrinsicListener.setViewRoot(this.getView().getViewRoot());
            intrinsicListener.setComponent(button);
            // The intrinsic listener links the Swing button, this node and the view root; release
            // clears all three references.
            intrinsicListener.setTargetNode(this.getNode());
        } else {
            buttonLayout = new ButtonLayout(formatter);
        }
    }

    @Override
    public void release() {
        text = null;
        button = null;
        buttonLayout = null;
        if (intrinsicListener != null) {
            intrinsicListener.setComponent(null);
            intrinsicListener.setViewRoot(null);
            intrinsicListener.setTargetNode(null);
            intrinsicListener = null;
        }
        super.release();
    }

    @Override
    public void updateStyle() {
        // Compute style
        super.updateStyle();
        text = getTextContent();
        if (usesSwing()) {
            button.setText(text);
            button.setFont(getFont());
            button.setForeground(getColor());
            button.setMargin(new Insets(1, 3, 1, 3));
            // With author styling, Swing draws no border or fill and the view's own border is
            // used, with the animator swapping it while pressed. The null check keeps a restyle
            // from adding a second listener.
            if (hasUserDefinedStyle()) {
                button.setBorder(BorderFactory.createEmptyBorder());
                button.setBorderPainted(false);
                button.setContentAreaFilled(false);
                if (borderAnimator == null) {
                    borderAnimator = new BoxViewBorderAnimator(this, button);
                    button.getModel().addChangeListener(borderAnimator);
                }
                overrideBorder(2, (short) 174, formatter.getSilver());
            } else {
                // Without author styling, the look-and-feel border is taken from a fresh JButton,
                // and any animator is detached.
                button.setBorder(new CompoundBorder(new JButton().getBorder(), BorderFactory.createEmptyBorder()));
                button.setBorderPainted(true);
                button.setContentAreaFilled(true);
                if (borderAnimator != null) {
                    button.getModel().removeChangeListener(borderAnimator);
                    borderAnimator = null;
                }
            }
            Dimension buttonSize = button.getPreferredSize();
            setWidth(buttonSize.width);
            setHeight(buttonSize.height);
        } else {
            // Overrides the view border exactly as the styled Swing branch does: width 2, style
            // code 174, silver.
            overrideBorder(2, (short) 174, formatter.getSilver());
            buttonLayout.setText(text);
            buttonLayout.setFont(getFont());
            buttonLayout.setFontRenderContext(getFontRenderContext());
            buttonLayout.setColor(getColor());
            buttonLayout.setPreferredWidth(getPreferredWidth());
            buttonLayout.setPreferredHeight(getPreferredHeight());
            buttonLayout.setPaddingTop(1);
            buttonLayout.setPaddingRight(3);
            buttonLayout.setPaddingBottom(2);
            buttonLayout.setPaddingLeft(3);
            // With a user-defined background the layout paints none; otherwise the layout and the
            // view both get the silver from getBackgroundColor.
            if (hasUserDefinedBackground()) {
                buttonLayout.setBackgroundColor(null);
            } else {
                buttonLayout.setBackgroundColor(getBackgroundColor());
                formatter.getView().setBackgroundColor(getBackgroundColor());
            }
            buttonLayout.layout();
            setWidth(buttonLayout.getBoxBorderWidth());
            setHeight(buttonLayout.getBoxBorderHeight());
        }
    }

    /**
     * maxWidth and maxHeight are not consulted; the size follows only the button's preferred size,
     * or the preferred sizes and the text.
     */
    @Override
    public void layout(int maxWidth, int maxHeight) {
        // Layout
        if (usesSwing()) {
            Dimension preferredSize = button.getPreferredSize();
            setWidth(preferredSize.width);
            setHeight(preferredSize.height);
        } else {
            buttonLayout.setPreferredWidth(getPreferredWidth());
            buttonLayout.setPreferredHeight(getPreferredHeight());
            buttonLayout.layout();
            setWidth(buttonLayout.getBoxBorderWidth());
            setHeight(buttonLayout.getBoxBorderHeight());
        }
    }

    @Override
    public void paint(Graphics2D g) {
        if (buttonLayout != null) {
            buttonLayout.paint(g);
        }
    }

    /**
     * Always the formatter's silver, whatever the element's style says.
     */
    @Override
    public Color getBackgroundColor() {
        return formatter.getSilver();
    }

    @Override
    public JComponent getComponent() {
        return button;
    }

    @Override
    public void reset() {
        // Nothing
    }

    public void buttonClicked() {
        // Nothing
    }

    final class Button extends JButton {

        /**
         * Swing calls updateUI when the UI delegate is replaced, for example after a look-and-feel
         * change; restyling lets the element's size follow the new delegate.
         */
        public void updateUI() {
            super.updateUI();
            getFormatter().restyle();
        }

    }

    final class ButtonActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            buttonClicked();
        }

    }

}
