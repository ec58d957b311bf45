package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderStyles;

import java.awt.Color;

import javax.swing.AbstractButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Changes the border of a button's box while the button is pressed.
 */
public class PressedStateListener implements ChangeListener {

	/** The renderer owning the button. */
	private FormElementRenderer owner;

	private BlockBox view;
	
	/** The button to track. */
	private AbstractButton button;

	private BorderStyles stylesSnapshot;

	private BorderColors colorsSnapshot;

	/** Current state. */
	private boolean pressed;

	/**
	 * Ctor.
	 *
	 * @param	owner_	The renderer owning the button.
	 * @param	button_	The button to track.
	 */
	public PressedStateListener(FormElementRenderer owner_, AbstractButton button_) {
		stylesSnapshot = new BorderStyles();
		colorsSnapshot = new BorderColors();

		owner = owner_;
		view = owner.getBoxView();
		button = button_;
		// The starting state is read from the button so the first change event is compared against
		// its real state.
		pressed = button.getModel().isPressed();
	}

	/**
	 * Keep track of a state change.
	 *
	 * @param	e		The state change event.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		updatePressed(button.getModel().isPressed());
	}

	/**
	 * Update pressed state.
	 *
	 * @param	pressed_		Current pressed state.
	 */
	private void updatePressed(boolean pressed_) {
		// Events that do not change the pressed state are ignored, so the snapshot taken on press
		// is never overwritten while the button stays pressed.
		if (pressed_ != pressed) {
			pressed = pressed_;
			if (pressed) {
				applyPressedStyles();
			}
			else {
				restoreStyles();
			}

			// Notify the layout manager to apply the new styles, repaint.
			view.invalidateAbsolutePositionInSubtree();
			view.invalidate(UpdateLevel.NEED_LAYOUT);
			view.validate();
			view.repaint();
		}
	}

	/**
	 * The button is pressed - change border styles and colors.
	 */
	private void applyPressedStyles() {
		// The snapshot is taken before any change, so restoreStyles puts back exactly the styles
		// from before the press.
		colorsSnapshot.copyFrom(view.getBorderColors());
		stylesSnapshot.copyFrom(view.getBorderStyles());

		// Switch border style 199 to 198 where set, otherwise change the
		// matching border color.
		if (view.getBorderStyles().getBottom() == 199) {
			view.getBorderStyles().setBottom((short) 198);
		}
		else {
			view.getBorderColors().setRightColor(
				darken(view.getBorderColors().getRightColor()));
		}

		if (view.getBorderStyles().getTop() == 199) {
			view.getBorderStyles().setTop((short) 198);
		}
		else {
			view.getBorderColors().setTopColor(
				darken(view.getBorderColors().getTopColor()));
		}

		if (view.getBorderStyles().getLeft() == 199) {
			view.getBorderStyles().setLeft((short) 198);
		}
		else {
			view.getBorderColors().setBottomColor(
				darken(view.getBorderColors().getBottomColor()));
		}

		if (view.getBorderStyles().getRight() == 199) {
			view.getBorderStyles().setRight((short) 198);
		}
		else {
			view.getBorderColors().setLeftColor(
				darken(view.getBorderColors().getLeftColor()));
		}
	}

	/**
	 * The state shall be changed to unpressed. Restore the snapshot.
	 */
	private void restoreStyles() {
		view.getBorderColors().copyFrom(colorsSnapshot);
		view.getBorderStyles().copyFrom(stylesSnapshot);
	}

	/**
	 * Compute the border color of a pressed button: each channel is
	 * inverted, mid-range values are shifted first.
	 *
	 * @param	color		The color to change.
	 * @return The changed color, or null for null.
	 */
	private Color darken(Color color) {
		if (color != null) {
			int r = color.getRed();
			// Channels near the middle are shifted first so inverting them still gives a visible
			// change; for example, 128 becomes 96 and then 159, while plain inversion would give
			// 127.
			if (r > 124 && r < 131) {
				r -= 32;
			}

			r = 255 - r;

			int g = color.getGreen();
			// The green range (120 to 135) is wider than the red and blue range (125 to 130).
			if (g >= 120 && g <= 135) {
				g -= 32;
			}

			g = 255 - g;

			int b = color.getBlue();
			if (b > 124 && b < 131) {
				b -= 32;
			}

			b = 255 - b;
			return new Color(r, g, b);
		}

		return null;
	}
}
