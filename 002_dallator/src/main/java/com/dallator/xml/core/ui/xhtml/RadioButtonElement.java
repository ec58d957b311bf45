/*
 * A radio-button form control with two rendering paths, chosen by isXhtmlActive(): a live Swing
 * StyledRadioButton bound to the DOM node through a ComponentListenerBinder, or a RadioPainter
 * that draws the button itself. initialize must run first, because it creates whichever object the
 * later calls dereference. updateComputedValues copies CSS font, color and border settings onto
 * that object and stores its size, and measure stores the size again. Swing selection changes flow
 * back into the node's checked attribute through syncChecked and notify the form submitter.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.event.ComponentListenerBinder;

import java.awt.Color;
import java.awt.Component;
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

import org.w3c.dom.Node;

public class RadioButtonElement extends BaseFormControl {
	/**
	 * Mirrors whether the node has a checked attribute. It is reread on every
	 * updateComputedValues.
	 */
	private boolean checked;
	/**
	 * The checked state captured at initialize. applyValue restores it on the Swing path.
	 */
	private boolean defaultChecked;
	private StyledRadioButton radioButton;
	private ComponentListenerBinder styleHandle;
	/**
	 * Set only when XHTML rendering is off, so paint does nothing on the Swing path.
	 */
	private RadioPainter painter = null;

	public RadioButtonElement(FormElementFormatter formatter) {
		super(formatter);
	}

	public boolean isChecked() {
		return this.checked;
	}

	public boolean isDefaultChecked() {
		return this.defaultChecked;
	}

	@Override
	public void initialize() {
		super.initialize();

		// Any non-null attribute value counts as checked; the attribute's text is never examined.
		checked = getAttribute("checked", null) != null;
		defaultChecked = checked;

		if (isXhtmlActive()) {
			radioButton = new StyledRadioButton();
			radioButton.setSelected(checked);
			styleHandle = new ComponentListenerBinder();
			// Binds the button to the view root and DOM node. dispose clears all three links
			// before dropping the binder.
			styleHandle.setView(getBoxView().getViewRoot());
			styleHandle.setComponent(radioButton);
			styleHandle.setNode(getNode());
		} else {
			painter = new RadioPainter(formElement);
		}
	}

	@Override
	public void dispose() {
		checked = false;
		defaultChecked = false;
		radioButton = null;
		painter = null;
		// styleHandle exists only on the Swing path, so the painter path skips the unbinding.
		if (styleHandle != null) {
			styleHandle.setView((ViewRoot) null);
			styleHandle.setComponent((Component) null);
			styleHandle.setNode((Node) null);
			styleHandle = null;
		}
		super.dispose();
	}

	@Override
	public void updateComputedValues() {
		super.updateComputedValues();

		// Rereading here picks up checked changes in the DOM, including those written by
		// syncChecked; only the painter path uses the value below.
		checked = getAttribute("checked", null) != null;
		if (isXhtmlActive()) {
			radioButton.setFont(getFont3());
			radioButton.setForeground(getColor());
			// Margin, border, text and icon gap are stripped so the minimum size covers just the
			// radio indicator.
			radioButton.setMargin(new Insets(0, 0, 0, 0));
			radioButton.setBorder(BorderFactory.createEmptyBorder());
			radioButton.setHorizontalAlignment(SwingConstants.CENTER);
			radioButton.setVerticalAlignment(SwingConstants.CENTER);
			radioButton.setContentAreaFilled(false);
			radioButton.setFocusPainted(false);
			radioButton.setIconTextGap(0);
			radioButton.setText("");
			// A CSS background without custom border styles is removed from the box view, leaving
			// the button's unfilled content area.
			if (hasCustomBackground() && !hasCustomBorderStyles()) {
				formElement.getBoxView().setBackgroundColor(null);
			}
			if (isCustomBorder()) {
				radioButton.setBorderPainted(false);
			} else {
				radioButton.setBorderPainted(true);
			}
			// Minimum size rather than preferred size is stored; paintComponent scales that
			// minimum rendering up to the size the component actually gets.
			Dimension size = radioButton.getMinimumSize();
			setStoredWidth(size.width);
			setStoredHeight(size.height);
		} else {
			painter.setChecked(checked);
			painter.setDotColor(getColor());
			painter.setBorderColor(formElement.getBlack());
			painter.setWidthOverride(getCssWidth());
			painter.setHeightOverride(getCssHeight());
			// There are three cases. A CSS background with border styles gives no painter fill. A
			// CSS background alone moves the color from the box view into the painter. No CSS
			// background fills with getWhiteColor().
			if (hasCustomBackground()) {
				if (hasCustomBorderStyles()) {
					painter.setBackgroundColor((Color) null);
				} else {
					painter.setBackgroundColor(formElement.getBackgroundColor());
					formElement.getBoxView().setBackgroundColor(null);
				}
			} else {
				painter.setBackgroundColor(getWhiteColor());
			}
			// Custom border styles replace the painter's own one-pixel outline.
			if (hasCustomBorderStyles()) {
				painter.setBorderWidth(0);
			} else {
				painter.setBorderWidth(1);
			}
			painter.layout();
			setStoredWidth(painter.getComputedWidth());
			setStoredHeight(painter.getComputedHeight());
		}
	}

	@Override
	public void measure(int availableContentWidth, int availableContentHeight) {
		// The available sizes are ignored. The Swing path keeps the minimum size, and the painter
		// path relays out with the current CSS width and height.
		if (isXhtmlActive()) {
			Dimension size = radioButton.getMinimumSize();
			setStoredWidth(size.width);
			setStoredHeight(size.height);
		} else {
			painter.setWidthOverride(getCssWidth());
			painter.setHeightOverride(getCssHeight());
			painter.layout();
			setStoredWidth(painter.getComputedWidth());
			setStoredHeight(painter.getComputedHeight());
		}
	}

	@Override
	public void paint(Graphics2D g) {
		// painter is null on the Swing path, where the component paints itself.
		if (painter != null) {
			painter.paint(g);
		}
	}

	@Override
	public int getFocusBorderWidth() {
		return 0;
	}

	@Override
	public int getBorderOffset() {
		// Bottom border plus bottom padding; for example, a border of 2 and padding of 3 give 5.
		return getBoxView().getBorderEdge().bottom.intValue() + getBoxView().getPaddingEdge().bottom.intValue();
	}

	@Override
	public JComponent getComponent() {
		return radioButton;
	}

	@Override
	public void applyValue() {
		if (isXhtmlActive()) {
			// If this changes the selection, SelectionListener rewrites the checked attribute
			// through syncChecked.
			radioButton.setSelected(defaultChecked);
		}
	}

	public JRadioButton getRadioButton() {
		return radioButton;
	}

	/**
	 * Copies the Swing selection into the DOM: selected writes checked="checked", otherwise the
	 * attribute is removed. It dereferences radioButton, so it applies only on the Swing path.
	 */
	void syncChecked() {
		if (radioButton.isSelected()) {
			setAttribute("checked", "checked");
		} else {
			removeAttribute("checked");
		}
	}

	public class StyledRadioButton extends JRadioButton {

		public StyledRadioButton() {
			super();
			setContentAreaFilled(false);
			addItemListener(new SelectionListener());
			addActionListener(new SelectOnClickListener());
		}

		@Override
		public void updateUI() {
			super.updateUI();
			// Sets the flag true, then false, after the look and feel reinstalls its defaults, so
			// the content area ends unfilled; restyle then reapplies the CSS values.
			setContentAreaFilled(true);
			setContentAreaFilled(false);

			getFormElement().restyle();
		}

		@Override
		public void paintComponent(Graphics gx) {
			// Stretch the minimum-size rendering to the component's actual size
			Dimension preferredSize = getMinimumSize();
			// Works on a copy of the Graphics so the hints and transforms do not leak into later
			// painting; the copy is disposed afterwards.
			Graphics2D g2 = (Graphics2D) gx.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.scale((double) getWidth() / (double) preferredSize.width, (double) getHeight() / (double) preferredSize.height);
			g2.translate(-((getWidth() - preferredSize.width) / 2), -((getHeight() - preferredSize.height) / 2));
			super.paintComponent(g2);
			g2.dispose();
		}

		final class SelectOnClickListener implements ActionListener {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A click that toggled the button off turns it back on, so clicking never clears a
				// radio button.
				if (!isSelected()) {
					setSelected(true);
				}
			}
		}

		final class SelectionListener implements ItemListener {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Every state change, whether select or deselect, updates the attribute; only a
				// selection notifies the submitter with this node.
				syncChecked();
				if (e.getStateChange() == ItemEvent.SELECTED) {
					FormSubmitter module = getXHTMLModule();
					if (module != null) {
						module.onRadioChanged(getNode());
					}
				}
			}
		}
	}
}
