/*
 * Renders a form button in one of two ways, chosen by isXhtmlEnabled(): as a live Swing JButton
 * whose preferred size becomes the box size, or as a FormElementLabel that measures and paints the
 * text itself. createControls builds whichever one is used. applyStyle copies text, font, colour
 * and border settings onto it and sets the box size, and layoutContent re-measures it. release
 * drops both and detaches the view binding. Clicks on the Swing button reach onClick, which
 * subclasses override.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.css.invalidation.EventListenerAttacher;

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

public abstract class ButtonElement extends FormElementRenderer {

	private String label = "";
	private StyledButton button;
	private EventListenerAttacher viewBinding;
	private PressedStateListener stateListener;
	private FormElementLabel painter;

	public ButtonElement(FormElementFormatter formatter) {
		super(formatter);
	}

	public String getLabel() {
		return label;
	}

	@Override
	public void createControls() {
		super.createControls();

		// The label is read from the element's text content here and again in applyStyle, so each
		// restyle picks up the current text.
		label = getTextContent();

		if (isXhtmlEnabled()) {
			button = new StyledButton();
			button.setText(applyTextTransform(label));
			button.addActionListener(new ClickListener());

			// Guarded so repeated createControls calls keep a single attacher; release detaches it
			// and clears the field.
			if (viewBinding == null) {
				viewBinding = new EventListenerAttacher();
				viewBinding.attach(button, getBoxView().getViewRoot(), getNode());
			}
		} else {
			painter = new FormElementLabel(formatter);
		}
	}

	@Override
	public void release() {
		label = null;
		button = null;
		painter = null;

		if (viewBinding != null) {
			viewBinding.detach();
			viewBinding = null;
		}

		super.release();
	}

	@Override
	public void applyStyle() {
		super.applyStyle();

		label = getTextContent();

		if (isXhtmlEnabled()) {
			button.setText(applyTextTransform(label));
			button.setFont(getFont2().getFont());
			button.setForeground(getColor());
			button.setMargin(new Insets(1, 3, 1, 3));

			if (isDecorated()) {
				button.setBorder(BorderFactory.createEmptyBorder());
				button.setBorderPainted(false);
				button.setContentAreaFilled(false);

				// Added at most once across repeated applyStyle calls and removed again in the
				// undecorated branch, so the model never holds duplicate listeners.
				if (stateListener == null) {
					stateListener = new PressedStateListener(this, button);
					button.getModel().addChangeListener(stateListener);
				}

				// Border <----------------
				applyBorder(2, (short) 199, formatter.getSilver());
			} else {
				// Takes the default border of a fresh StyledButton, wrapped with an empty border,
				// so the undecorated button keeps the plain Swing look.
				button.setBorder(new CompoundBorder(new StyledButton().getBorder(), BorderFactory.createEmptyBorder()));
				button.setBorderPainted(true);
				button.setContentAreaFilled(true);

				if (stateListener != null) {
					button.getModel().removeChangeListener(stateListener);
					stateListener = null;
				}
			}

			// The box takes exactly the button's preferred size, which depends on the text, font
			// and margin set above.
			Dimension size = button.getPreferredSize();
			setWidth(size.width);
			setHeight(size.height);
		} else {
			applyBorder(2, (short) 199, formatter.getSilver());

			painter.setText(applyTextTransform(label));
			painter.setFont(getFont2());
			painter.setFontRenderContext(getFontRenderContext2());
			painter.setTextColor(getColor());
			painter.setFixedWidth(getSpecifiedWidth());
			painter.setFixedHeight(getSpecifiedHeight());

			// The painter's padding is left at 0, so these side widths only reserve space in
			// measure; FormElementLabel draws its border only when padding is above 0.
			painter.setBorderTop(1);
			painter.setBorderRight(3);
			painter.setBorderBottom(2);
			painter.setBorderLeft(3);

			// A null background makes FormElementLabel.paint skip its fill, so the element's own
			// background shows through. Otherwise getWhiteColor() supplies the formatter's silver.
			if (hasBackground()) {
				painter.setBackgroundColor(null);
			} else {
				painter.setBackgroundColor(getWhiteColor());
			}

			painter.measure();

			setWidth(painter.getOuterWidth());
			setHeight(painter.getOuterHeight());
		}
	}

	@Override
	public void layoutContent(float availableWidth, float availableHeight) {
		if (isXhtmlEnabled()) {
			Dimension size = button.getPreferredSize();
			setWidth(size.width);
			setHeight(size.height);
		} else {
			// Only the specified size is refreshed here; text, font and colours keep the values
			// from the last applyStyle.
			painter.setFixedWidth(getSpecifiedWidth());
			painter.setFixedHeight(getSpecifiedHeight());
			painter.measure();
			setWidth(painter.getOuterWidth());
			setHeight(painter.getOuterHeight());
		}
	}

	@Override
	public void paint(Graphics2D graphics) {
		// Null in Swing mode, where the button draws itself, and after release.
		if (painter != null) {
			painter.paint(graphics);
		}
	}

	@Override
	public Color getWhiteColor() {
		return formatter.getSilver();
	}

	@Override
	public JComponent getComponent() {
		return button;
	}

	/**
	 * Called on every ActionEvent from the Swing button through ClickListener; the default does
	 * nothing.
	 */
	public void onClick() {
		// Override me
	}

	@Override
	public void restoreValue() {
		// Do nothing
	}

	final class StyledButton extends JButton {

		@Override
		public void updateUI() {
			super.updateUI();

			// After super.updateUI() resets the button's look-and-feel defaults, the formatter is
			// asked to restyle so the element's own settings are applied again.
			getFormatter().restyle();
		}
	}

	final class ClickListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			onClick();
		}
	}
}
