/*
 * Gives a Swing button a sunken look while its model reports it pressed, by rewriting the border
 * styles and colors of the layout box that belongs to the given ControlBox. Each change event
 * compares the model's pressed flag with the last one seen. On press it takes a snapshot of the
 * box's border styles and colors and then sinks them; on release it copies the snapshot back.
 * Either way, it asks the layout context to relayout the box unless the box is detached.
 */
package com.dallator.xml.core.form;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.view.background.BorderColors;
import com.dallator.xml.core.view.background.BorderStyles;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Color;

import javax.swing.AbstractButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ButtonBorderListener implements ChangeListener {

	private final LayoutBox style;
	private final AbstractButton button;
	private final BorderStyles savedBorder = new BorderStyles();
	private final BorderColors savedColors = new BorderColors();
	private boolean pressed;

	public ButtonBorderListener(ControlBox control, AbstractButton button) {
		style = control.getBoxStyle();
		this.button = button;
		// Seeded from the model, so a first event that leaves the pressed state unchanged alters
		// no border.
		this.pressed = button.getModel().isPressed();
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		updatePressed(button.getModel().isPressed());
	}

	private void updatePressed(boolean pressed) {
		// Only a change in the flag does any work, so repeated events while the button is held
		// never take a new snapshot of an already altered border.
		if (pressed != this.pressed) {
			this.pressed = pressed;
			if (this.pressed) {
				applyPressedBorder();
			} else {
				restoreBorder();
			}
			if (!style.isDetached()) {
				style.getLayoutContext().scheduleRelayout(style);
			}
		}
	}


	private void applyPressedBorder() {
		// The snapshot must be taken before any side is altered, because restoreBorder copies it
		// back whole.
		savedColors.copyFrom(style.getBorderColors());
		savedBorder.copyFrom(style.getBorderStyles());

		// flip outset borders to inset, otherwise change the color of that side
		if (style.getBorderStyles().getBottom() == CssKeyword.OUTSET) {
			style.getBorderStyles().setBottom(CssKeyword.INSET);
		}
		else {
			style.getBorderColors().setBottomLeftColor(darken(style.getBorderColors().getBottomLeftColor()));
		}
		if (style.getBorderStyles().getTop() == CssKeyword.OUTSET) {
			style.getBorderStyles().setTop(CssKeyword.INSET);
		}
		else {
			style.getBorderColors().setTopLeftColor(darken(style.getBorderColors().getTopLeftColor()));
		}
		if (style.getBorderStyles().getLeft() == CssKeyword.OUTSET) {
			style.getBorderStyles().setLeft(CssKeyword.INSET);
		}
		else {
			style.getBorderColors().setBottomRightColor(darken(style.getBorderColors().getBottomRightColor()));
		}
		if (style.getBorderStyles().getRight() == CssKeyword.OUTSET) {
			style.getBorderStyles().setRight(CssKeyword.INSET);
		}
		else {
			style.getBorderColors().setTopRightColor(darken(style.getBorderColors().getTopRightColor()));
		}
	}


	private void restoreBorder() {
		style.getBorderColors().copyFrom(savedColors);
		style.getBorderStyles().copyFrom(savedBorder);
	}


	/**
	 * Derives the pressed-state color by inverting the red component of the
	 * given color into all three channels, shifting values near the middle.
	 */
	private Color darken(Color color) {
		// A null color yields null, so an unset corner stays unset.
		if (color != null) {
			int r = color.getRed();
			if (r > 124 && r < 131) r -= 32;
			r = 255 - r;
			int g = color.getRed();
			if (g >= 120 && g <= 135) g -= 32;
			g = 255 - g;
			int b = color.getRed();
			if (b > 124 && b < 131) b -= 32;
			b = 255 - b;
			return new Color(r, g, b);
		}
		else {
			return null;
		}
	}


}
