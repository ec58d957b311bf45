/*
 * A push-button form control, drawn either by a Swing StyledButton or, when XHTML rendering is
 * off, by a ButtonRenderer. initialize reads the label through readValue and creates the object
 * for the active path. updateComputedValues rereads the label, applies CSS font, color and border
 * handling, and stores the resulting size; measure refreshes only the size. Clicks on the Swing
 * button go through ClickListener to onClick, which is empty here and overridden by subclasses
 * such as SubmitButton.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.event.ComponentListenerBinder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.border.CompoundBorder;

import org.w3c.dom.Node;

public class ButtonElement extends SizedFormElement {
	private String text = "";
	private StyledButton button;
	private ComponentListenerBinder styleHandle;
	private PressedStateListener stateListener;
	private ButtonRenderer buttonRenderer;

	public ButtonElement(FormElementFormatter formatter) {
		super(formatter);
	}

	public String getText2() {
		return text;
	}

	@Override
	public void initialize() {
		super.initialize();
		// readValue is overridable, so a subclass can supply a fixed label instead of the value
		// attribute.
		text = readValue();
		if (isXhtmlActive()) {
			button = new StyledButton();
			button.setText(text);
			button.addActionListener(new ClickListener());

			styleHandle = new ComponentListenerBinder();
			styleHandle.setView(getBoxView().getViewRoot());
			styleHandle.setComponent(button);
			styleHandle.setNode(getNode());
		} else {
			buttonRenderer = new ButtonRenderer(formElement);
		}
	}

	@Override
	public void dispose() {
		text = null;
		button = null;
		buttonRenderer = null;
		if (styleHandle != null) {
			styleHandle.setView((ViewRoot) null);
			styleHandle.setComponent((Component) null);
			styleHandle.setNode((Node) null);
			styleHandle = null;
		}
		super.dispose();
	}

	public String readValue() {
		return getAttribute("value", "");
	}


	@Override
	public void updateComputedValues() {
		super.updateComputedValues();
		text = readValue();
		if (isXhtmlActive()) {
			button.setText(text);
			button.setFont(getFont3());
			button.setForeground(getColor());
			button.setMargin(new Insets(1, 3, 1, 3));
			// With a CSS border, the Swing border and fill are dropped, a PressedStateListener is
			// attached to the button model, and the element gets its own silver border.
			if (isCustomBorder()) {
				button.setBorder(BorderFactory.createEmptyBorder());
				button.setBorderPainted(false);
				button.setContentAreaFilled(false);

				// The null check keeps repeated restyles from stacking listeners; the else branch
				// detaches the listener once the CSS border is gone.
				if (stateListener == null) {
					stateListener = new PressedStateListener(this, button);
					button.getModel().addChangeListener(stateListener);
				}
				setBorder(2, (short) 180, formElement.getSilver());
			} else {
				// Reuses the look-and-feel border of a freshly created StyledButton, wrapped with
				// an empty inner border.
				button.setBorder(new CompoundBorder(new StyledButton().getBorder(), BorderFactory.createEmptyBorder()));
				button.setBorderPainted(true);
				button.setContentAreaFilled(true);
				if (stateListener != null) {
					button.getModel().removeChangeListener(stateListener);
					stateListener = null;
				}
			}

			// Preferred size is stored here, unlike the radio button, which stores its minimum
			// size.
			Dimension size = button.getPreferredSize();
			setStoredWidth(size.width);
			setStoredHeight(size.height);
		} else {
			// The painter path always applies the element's silver border, plus fixed renderer
			// borders of 1, 3, 2 and 3 (top, right, bottom, left).
			setBorder(2, (short) 180, formElement.getSilver());
			buttonRenderer.setText(text);
			buttonRenderer.setFont(getFont3());
			buttonRenderer.setFontRenderContext(getFontRenderContext2());
			buttonRenderer.setTextColor(getColor());
			buttonRenderer.setFixedWidth(getCssWidth());
			buttonRenderer.setFixedHeight(getCssHeight());
			buttonRenderer.setBorderTop(1);
			buttonRenderer.setBorderRight(3);
			buttonRenderer.setBorderBottom(2);
			buttonRenderer.setBorderLeft(3);
			// Without a CSS background, the renderer and the box view both get getWhiteColor(),
			// which this class overrides to return silver.
			if (hasCustomBackground()) {
				buttonRenderer.setBackgroundColor(null);
			} else {
				buttonRenderer.setBackgroundColor(getWhiteColor());
				getBoxView().setBackgroundColor(getWhiteColor());
			}

			buttonRenderer.layout();
			setStoredWidth(buttonRenderer.getOuterWidth());
			setStoredHeight(buttonRenderer.getOuterHeight());
		}
	}

	@Override
	public void measure(int availableContentWidth, int availableContentHeight) {
		// The available sizes are ignored; the size comes only from the button or the CSS width
		// and height.
		if (isXhtmlActive()) {
			Dimension size = button.getPreferredSize();
			setStoredWidth(size.width);
			setStoredHeight(size.height);
		} else {
			buttonRenderer.setFixedWidth(getCssWidth());
			buttonRenderer.setFixedHeight(getCssHeight());
			buttonRenderer.layout();
			setStoredWidth(buttonRenderer.getOuterWidth());
			setStoredHeight(buttonRenderer.getOuterHeight());
		}
	}

	@Override
	public void paint(Graphics2D g) {
		// buttonRenderer is null on the Swing path, where the JButton paints itself.
		if (buttonRenderer != null) {
			buttonRenderer.paint(g);
		}
	}

	/**
	 * This override makes every white fill of this control silver.
	 */
	@Override
	public Color getWhiteColor() {
		return formElement.getSilver();
	}


	public void onClick() {
	}


	final class ClickListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			onClick();
		}
	}

	final class StyledButton extends JButton {
		@Override
		public void updateUI() {
			super.updateUI();
			getFormElement().restyle();
		}
	}

	@Override
	public JComponent getComponent() {
		return button;
	}

	@Override
	public void applyValue() {
	}
}
