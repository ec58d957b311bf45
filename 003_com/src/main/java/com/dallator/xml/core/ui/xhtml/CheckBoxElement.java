/*
 * Renders an XHTML checkbox either as a Swing JCheckBox, when isXhtmlEnabled() is true, or as a
 * CheckBoxPainter drawn by paint. The checked state comes from whether the "checked" attribute is
 * present. createControls reads it and keeps a copy as the default for restoreValue. In Swing mode
 * every selection change writes the attribute back through syncCheckedAttribute. applyStyle styles
 * the control and sets the box size, layoutContent recomputes it, and release clears all state and
 * detaches the view binding.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.css.invalidation.EventListenerAttacher;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class CheckBoxElement extends FormElementRenderer {

	private boolean checked;
	private boolean defaultChecked;

	private StyledCheckBox checkBox;
	private EventListenerAttacher viewBinding;
	private CheckBoxPainter elementPainter;

	public CheckBoxElement(FormElementFormatter formatter) {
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

		// Any value of the attribute counts as checked; only its absence means unchecked. The same
		// reading becomes defaultChecked, the state restoreValue returns to.
		checked = getAttribute("checked", null) != null;
		defaultChecked = checked;

		if (isXhtmlEnabled()) {
			checkBox = new StyledCheckBox();
			checkBox.setSelected(checked);

			if (viewBinding == null) {
				viewBinding = new EventListenerAttacher();
				viewBinding.attach(checkBox, getBoxView().getViewRoot(), getNode());
			}
		} else {
			elementPainter = new CheckBoxPainter(formatter);
		}
	}

	@Override
	public void release() {
		checked = false;
		defaultChecked = false;
		checkBox = null;
		elementPainter = null;

		if (viewBinding != null) {
			viewBinding.detach();
			viewBinding = null;
		}

		super.release();
	}

	@Override
	public void applyStyle() {
		super.applyStyle();

		checked = getAttribute("checked", null) != null;

		if (isXhtmlEnabled()) {
			checkBox.setFont(getFont2().getFont());
			checkBox.setForeground(getColor());
			// Margin, border, text and icon gap are all cleared so the box is sized by the check
			// icon alone, through getMinimumSize below.
			checkBox.setMargin(new Insets(0, 0, 0, 0));
			checkBox.setBorder(BorderFactory.createEmptyBorder());
			checkBox.setHorizontalAlignment(SwingConstants.CENTER);
			checkBox.setVerticalAlignment(SwingConstants.CENTER);
			checkBox.setContentAreaFilled(false);
			checkBox.setFocusPainted(false);
			checkBox.setIconTextGap(0);
			checkBox.setText("");

			if (isDecorated()) {
				checkBox.setBorderPainted(false);
			} else {
				checkBox.setBorderPainted(true);
			}

			Dimension size = checkBox.getMinimumSize();
			setWidth(size.width);
			setHeight(size.height);
		} else {
			elementPainter.setChecked(checked);
			elementPainter.setCheckColor(getColor());
			elementPainter.setBorderColor(formatter.getSilver());
			elementPainter.setExplicitWidth(getSpecifiedWidth());
			elementPainter.setExplicitHeight(getSpecifiedHeight());

			// A null background leaves the element's own background visible; otherwise the painter
			// fills with getWhiteColor().
			if (hasBackground()) {
				elementPainter.setBackgroundColor(null);
			} else {
				elementPainter.setBackgroundColor(getWhiteColor());
			}

			// The painter draws its own border of width 2 only when the element has no CSS border,
			// so the two never stack.
			if (hasBorder()) {
				elementPainter.setBorderWidth(0);
			} else {
				elementPainter.setBorderWidth(2);
			}

			elementPainter.computeSize();

			setWidth(elementPainter.getWidth());
			setHeight(elementPainter.getHeight());
		}
	}

	@Override
	public void layoutContent(float availableWidth, float availableHeight) {
		if (isXhtmlEnabled()) {
			Dimension size = checkBox.getMinimumSize();
			setWidth(size.width);
			setHeight(size.height);
		} else {
			elementPainter.setExplicitWidth(getSpecifiedWidth());
			elementPainter.setExplicitHeight(getSpecifiedHeight());
			elementPainter.computeSize();

			setWidth(elementPainter.getWidth());
			setHeight(elementPainter.getHeight());
		}
	}

	@Override
	public void paint(Graphics2D graphics) {
		if (elementPainter != null) {
			elementPainter.paintCheckBox(graphics);
		}
	}

	@Override
	public int getFocusPolicy() {
		return 0;
	}

	@Override
	public float getBaselineOffset() {
		// Offset from the bottom edge: the bottom border width plus the bottom padding, e.g. 2 + 1
		// = 3.
		return getBoxView().getBorderBottomWidth() + getBoxView().getPaddingBottom();
	}

	@Override
	public JComponent getComponent() {
		return checkBox;
	}

	/**
	 * Mirrors the Swing selection into the DOM: selected sets checked="checked", unselected
	 * removes the attribute. Runs from CheckedChangeListener on each item event.
	 */
	void syncCheckedAttribute() {
		if (checkBox.isSelected()) {
			setAttribute("checked", "checked");
		} else {
			removeAttribute("checked");
		}
	}

	final class StyledCheckBox extends JCheckBox {

		public StyledCheckBox() {
			setContentAreaFilled(false);
			addItemListener(new CheckedChangeListener());
		}

		@Override
		public void updateUI() {
			super.updateUI();

			// Leaves content-area filling off after the look-and-feel reset done by
			// super.updateUI().
			setContentAreaFilled(true);
			setContentAreaFilled(false);

			getFormatter().restyle();
		}

		@Override
		public void paintComponent(Graphics g) {
			Dimension preferredSize = getMinimumSize();

			// Set rendering hints to make the scaled image appear smoother.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

			// Scale image and center horizontally and vertically.
			g2.scale(((double) getWidth()) / preferredSize.width, ((double) getHeight()) / preferredSize.height);
			// Integer shift by half the extra space, applied after the scale and so in scaled
			// units; with 26 and 13 it is -(13 / 2) = -6.
			g2.translate(-((getWidth() - preferredSize.width) / 2), -((getHeight() - preferredSize.height) / 2));

			super.paintComponent(g2);

			g2.dispose();
		}

		final class CheckedChangeListener implements ItemListener {

			@Override
			public void itemStateChanged(ItemEvent e) {
				syncCheckedAttribute();
			}
		}
	}

	@Override
	public void restoreValue() {
		// Only the Swing box is reset. setSelected fires the item listener when the state changes,
		// and that listener brings the "checked" attribute into line.
		if (isXhtmlEnabled()) {
			checkBox.setSelected(defaultChecked);
		}
	}
}
