/*
 * Listens to a Swing button model and, each time its pressed flag flips, changes the borders of
 * the owning control's box view, then relays it out and repaints it. On a press it saves the box's
 * border styles and colors, then for each side turns style 180 into 179 or inverts that side's
 * color. On release it copies the saved values back. The pressed field starts from the model's
 * state at construction, so only real transitions act.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderStyles;

import java.awt.Color;

import javax.swing.AbstractButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * While the button is pressed, the borders of its box are
 * changed to show the pressed state.
 */
public class PressedStateListener implements ChangeListener {

    private BaseFormControl owner;
    private BoxView box;
    private AbstractButton button;
    /**
     * Filled by copyFrom on each press and used to restore the box on release.
     */
    private BorderStyles savedStyles = new BorderStyles();
    private BorderColors savedColors = new BorderColors();
    private boolean pressed;

    public PressedStateListener(BaseFormControl owner, AbstractButton button) {
        this.owner = owner;
        this.box = owner.getBoxView();
        this.button = button;
        pressed = button.getModel().isPressed();
    }

    /**
     * @see javax.swing.event.ChangeListener
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        setPressed(button.getModel().isPressed());
    }

    private void setPressed(boolean pressedState) {
        // Repeated events with the same pressed value are ignored, so a second press event cannot
        // overwrite the saved borders with already changed ones.
        if (pressedState != pressed) {
            pressed = pressedState;

            if (pressed) {
                applyPressedBorders();
            } else {
                restoreBorders();
            }

            // After a border change the box's position and layout are invalidated, then validated
            // and repainted, in this order.
            box.invalidateComputedPosition(box);
            box.invalidate((short) 1);
            box.validate();
            box.repaint();
        }
    }

    // Per side: a border of style 180 gets style 179, any other gets an inverted color
    private void applyPressedBorders() {
        // Saving has to come before any side changes, or restoreBorders would bring back the
        // pressed look.
        savedColors.copyFrom(box.getBorderColors());
        savedStyles.copyFrom(box.getBorderStyles());

        if (box.getBorderStyles().getBottom() ==
              180
        ) {
            box.getBorderStyles().setBottom(
              (short) 179
            );
        } else {
            box.getBorderColors().setBottom(
              invertColor(box.getBorderColors().getBottom())
            );
        }

        if (box.getBorderStyles().getTop() ==
              180
        ) {
            box.getBorderStyles().setTop(
              (short) 179
            );
        } else {
            box.getBorderColors().setTop(
              invertColor(box.getBorderColors().getTop())
            );
        }

        if (box.getBorderStyles().getLeft() ==
              180
        ) {
            box.getBorderStyles().setLeft(
              (short) 179
            );
        } else {
            box.getBorderColors().setLeft(
              invertColor(box.getBorderColors().getLeft())
            );
        }

        if (box.getBorderStyles().getRight() ==
              180
        ) {
            box.getBorderStyles().setRight(
              (short) 179
            );
        } else {
            box.getBorderColors().setRight(
              invertColor(box.getBorderColors().getRight())
            );
        }
    }

    private void restoreBorders() {
        box.getBorderColors().copyFrom(savedColors);
        box.getBorderStyles().copyFrom(savedStyles);
    }

    private Color invertColor(Color color) {
        // Each channel becomes 255 minus its value. A channel near the middle is lowered by 32
        // first, so red 128 gives 255 - 96 = 159 rather than 127. Green uses the range 120..135,
        // red and blue 125..130. A null color stays null.
        if (color != null) {
            int r = color.getRed();
            if ((r > 124) && (r < 131)) {
                r -= 32;
            }
            int red = 0xff - r;
            int g = color.getGreen();
            if ((g >= 120) && (g <= 135)) {
                g -= 32;
            }
            int green = 0xff - g;
            int b = color.getBlue();
            if ((b > 124) && (b < 131)) {
                b -= 32;
            }
            int blue = 0xff - b;
            return new Color(red, green, blue);
        } else {
            return null;
        }
    }
}
