/*
 * Mirrors a Swing button's pressed state onto a CSS box view's border. A listener on the button
 * model reduces its events to pressed and released transitions. On press it saves the view's
 * border styles and colors, then alters them; on release it restores them, and after either change
 * it revalidates and repaints the view. The saved holders and the pressed flag are the only state
 * kept between events, so the saved border comes back only on the release that follows a press.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.border.Colors;
import com.dallator.xml.core.view.css.border.Styles;

import java.awt.Color;

import javax.swing.AbstractButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BoxViewBorderAnimator implements ChangeListener {

    private FormElement formElement;
    private BoxView boxView;
    private AbstractButton button;
    private Styles savedStyles = new Styles();
    private Colors savedColors = new Colors();
    /**
     * Seeded from the model at construction, so the first event is compared against the real state
     * rather than an assumed false.
     */
    private boolean pressed;

    public BoxViewBorderAnimator(FormElement formElement, AbstractButton button) {
        this.formElement = formElement;
        this.boxView = formElement.getFormatter().getView();
        this.button = button;
        pressed = button.getModel().isPressed();
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // The model fires change events for rollover, armed and other changes too; only the
        // pressed flag is passed on.
        updatePressed(button.getModel().isPressed());
    }

    private void updatePressed(boolean pressed) {
        // Acts only on a transition, so repeated events with the same pressed value cause no extra
        // relayout or repaint.
        if (pressed != this.pressed) {
            this.pressed = pressed;
            if (this.pressed) {
                applyPressedBorder();
            } else {
                restoreBorder();
            }
            // The border objects were changed in place, so the view is invalidated, revalidated
            // and repainted for the new border to show.
            boxView.invalidateComputedPosition(boxView);
            boxView.invalidate((short) 1);
            boxView.validate();
            boxView.repaint();
        }
    }

    private void applyPressedBorder() {
        // Saved before any side is altered; restoreBorder hands these holders back to the view on
        // release.
        savedColors.setColors(boxView.getBorderColors());
        savedStyles.setStyles(boxView.getBorderStyles());
        // Outset borders (174) become inset (173); other styles get their color inverted
        if (boxView.getBorderStyles().getBottomStyle() == 174) {
            boxView.getBorderStyles().setBottomStyle((short) 173);
        } else {
            boxView.getBorderColors().setBottomColor(invertColor(boxView.getBorderColors().getBottomColor()));
        }
        if (boxView.getBorderStyles().getTopStyle() == 174) {
            boxView.getBorderStyles().setTopStyle((short) 173);
        } else {
            boxView.getBorderColors().setTopColor(invertColor(boxView.getBorderColors().getTopColor()));
        }
        if (boxView.getBorderStyles().getLeftStyle() == 174) {
            boxView.getBorderStyles().setLeftStyle((short) 173);
        } else {
            boxView.getBorderColors().setLeftColor(invertColor(boxView.getBorderColors().getLeftColor()));
        }
        if (boxView.getBorderStyles().getRightStyle() == 174) {
            boxView.getBorderStyles().setRightStyle((short) 173);
        } else {
            boxView.getBorderColors().setRightColor(invertColor(boxView.getBorderColors().getRightColor()));
        }
    }

    private void restoreBorder() {
        boxView.getBorderColors().setColors(savedColors);
        boxView.getBorderStyles().setStyles(savedStyles);
    }

    private Color invertColor(Color color) {
        if (color != null) {
            int r = 255 - (color.getRed() > 124 && color.getRed() < 131 ? color.getRed() - 32 : color.getRed());
            int g = 255 - (color.getRed() >= 120 && color.getRed() <= 135 ? color.getRed() - 32 : color.getRed());
            int b = 255 - (color.getRed() > 124 && color.getRed() < 131 ? color.getRed() - 32 : color.getRed());
            return new Color(r, g, b);
        }
        return null;
    }

}
