/*
 * Renders a radio input either as a Swing radio button or, when isXhtmlEnabled() is false, as
 * shapes drawn by a RadioPainter. createControls must run before applyStyle and layoutContent,
 * because those dereference whichever of button or painter it built. The checked state comes from
 * whether the checked attribute is present. The Swing button writes selection changes back to that
 * attribute and asks the form controller to clear its peers, while defaultChecked keeps the
 * initial state for restoreValue.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.Color;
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

import com.dallator.xml.core.view.css.invalidation.EventListenerAttacher;

public class RadioInput extends FormElementRenderer {

    /** The radio button control. */
    private RadioButtonWidget button;
    /**
     * Links the Swing button to the view root and node for CSS invalidation; created at most once
     * per createControls/release cycle and detached in release.
     */
    private EventListenerAttacher cssBinding;
    /**
     * True when getAttribute returns any non-null value for checked; re-read on every applyStyle.
     */
    private boolean checked;
    /**
     * Checked state captured in createControls, used by restoreValue to reset the button.
     */
    private boolean defaultChecked;
    /**
     * Set only in painter mode and null in Swing mode, which is why paint checks it.
     */
    private RadioPainter painter = null;

    public RadioInput(FormElementFormatter formatter) {
        super(formatter);
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isDefaultChecked() {
        return defaultChecked;
    }

    @Override
    public void createControls() {
        super.createControls();

        checked = getAttribute("checked", null) != null;
        defaultChecked = checked;
        if (isXhtmlEnabled()) {
            button = new RadioButtonWidget();
            button.setSelected(checked);
            // The guard stops a second createControls call without an intervening release from
            // attaching a second binding.
            if (cssBinding == null) {
                cssBinding = new EventListenerAttacher();
                cssBinding.attach(button, getBoxView().getViewRoot(), getNode());
            }
        } else {
            painter = new RadioPainter(formatter);
        }
    }

    @Override
    public void release() {
        // Clears the state of both modes and detaches the CSS binding before the superclass
        // release, so a later createControls starts fresh and attaches a new binding.
        checked = false;
        defaultChecked = false;
        button = null;
        painter = null;
        if (cssBinding != null) {
            cssBinding.detach();
            cssBinding = null;
        }
        super.release();
    }

    @Override
    public void applyStyle() {
        super.applyStyle();
        // Re-reads the attribute so the painter reflects changes made since createControls; in
        // Swing mode the button's own selection is left as it is.
        checked = getAttribute("checked", null) != null;

        if (isXhtmlEnabled()) {
            button.setFont(getFont2().getFont());
            button.setForeground(getColor());
            // Margin, border, text and filling are stripped so the button's minimum size is just
            // its indicator, and that size becomes the element's width and height below.
            button.setMargin(new Insets(0, 0, 0, 0));
            button.setBorder(BorderFactory.createEmptyBorder());
            button.setHorizontalAlignment(SwingConstants.CENTER);
            button.setVerticalAlignment(SwingConstants.CENTER);
            button.setContentAreaFilled(false);
            button.setFocusPainted(false);
            button.setIconTextGap(0);
            button.setText("");

            // Border painting follows isDecorated: off when decorated, on otherwise.
            if (isDecorated()) {
                button.setBorderPainted(false);
            } else {
                button.setBorderPainted(true);
            }

            // Get the size
            Dimension size = button.getMinimumSize();
            setWidth(size.width);
            setHeight(size.height);
        } else {
            painter.setChecked(checked);
            // The mark takes the CSS colour and the inner fill the formatter's black; the outer
            // fill is dropped when the element has its own background.
            painter.setMarkColor(getColor());
            painter.setInnerColor(formatter.getBlack());
            painter.setExplicitWidth(getSpecifiedWidth());
            painter.setExplicitHeight(getSpecifiedHeight());
            if (hasBackground()) {
                painter.setOuterColor((Color) null);
            } else {
                painter.setOuterColor(getWhiteColor());
            }
            // The painter's one-unit border is used only when the element has no CSS border of its
            // own.
            if (hasBorder()) {
                painter.setBorderWidth(0);
            } else {
                painter.setBorderWidth(1f);
            }
            // computeShape has to follow the size and border settings, because the painter's width
            // and height are read from its result.
            painter.computeShape();
            setWidth(painter.getWidth());
            setHeight(painter.getHeight());
        }
    }

    @Override
    public void layoutContent(float parentWidth, float parentHeight) {
        // The parent dimensions are not used; the size comes only from the button's minimum size
        // or from the painter's recomputed shape.
        if (isXhtmlEnabled()) {
            Dimension size = button.getMinimumSize();
            setWidth(size.width);
            setHeight(size.height);
        } else {
            painter.setExplicitWidth(getSpecifiedWidth());
            painter.setExplicitHeight(getSpecifiedHeight());
            painter.computeShape();
            setWidth(painter.getWidth());
            setHeight(painter.getHeight());
        }
    }

    @Override
    public void paint(Graphics2D g) {
        // Swing mode draws through the component itself, so only painter mode paints here.
        if (painter != null) {
            painter.paintRadio(g);
        }
    }

    @Override
    public int getFocusPolicy() {
        return 0;
    }

    @Override
    public float getBaselineOffset() {
        // The baseline offset is the bottom border width plus the bottom padding of the box.
        return getBoxView().getBorderBottomWidth() + getBoxView().getPaddingBottom();
    }

    @Override
    public JComponent getComponent() {
        return button;
    }

    @Override
    public void restoreValue() {
        // Only the Swing button is reset; painter mode keeps no live selection to restore.
        if (isXhtmlEnabled()) {
            button.setSelected(defaultChecked);
        }
    }

    public JRadioButton getButton() {
        return button;
    }

    /**
     * Mirrors the button's selection into the node: sets checked="checked" when selected and
     * removes it otherwise. Needs Swing mode, since button is dereferenced.
     */
    void updateCheckedAttribute() {
        if (button.isSelected()) {
            setAttribute("checked", "checked");
        } else {
            removeAttribute("checked");
        }
    }

    /**
     * Swing radio button that scales its look-and-feel drawing to the box size and reports
     * selection changes back to the enclosing RadioInput.
     */
    public class RadioButtonWidget extends JRadioButton {

        public RadioButtonWidget() {
            setContentAreaFilled(false);
            // The item listener keeps the attribute in step on every change; the action listener
            // stops a click from clearing the selection.
            addItemListener(new SelectionListener());
            addActionListener(new ActionHandler());
        }

        @Override
        public void updateUI() {
            // After a look-and-feel change the content fill is left off and the formatter is asked
            // to restyle, so size and colours are recomputed for the new UI.
            super.updateUI();
            setContentAreaFilled(true);
            setContentAreaFilled(false);
            RadioInput.this.getFormatter().restyle();
        }

        @Override
        public void paintComponent(Graphics g) {
            // Paints at minimum size and scales up to the actual size. For a 16x16 minimum shown
            // at 32x24, sx is 2 and sy is 1.5, and the translation is -8, -4 (integer halves of
            // the extra space), applied in scaled units.
            Dimension size = getMinimumSize();
            // Works on a copy so the scale and hints don't leak into the caller's Graphics; the
            // copy is disposed after painting.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            double sx = (double) getWidth() / size.width;
            double sy = (double) getHeight() / size.height;
            g2.scale(sx, sy);
            g2.translate(-((getWidth() - size.width) / 2), -((getHeight() - size.height) / 2));
            super.paintComponent(g2);
            g2.dispose();
        }

        final class SelectionListener implements ItemListener {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Runs for both select and deselect, so the attribute tracks the button either
                // way.
                updateCheckedAttribute();
                // Only a newly selected radio triggers the group pass; with no controller, no
                // peers are cleared.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    FormController controller = getXHTMLModule();
                    if (controller != null) {
                        controller.uncheckGroupPeers(getNode());
                    }
                }
            }
        }

        final class ActionHandler implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A radio button outside a ButtonGroup toggles off when clicked again; selecting
                // it back means a click never clears it, leaving unchecking to the group pass.
                if (!isSelected()) {
                    setSelected(true);
                }
            }
        }
    }
}
