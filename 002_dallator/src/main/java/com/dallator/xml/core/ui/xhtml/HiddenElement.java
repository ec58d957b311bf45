/*
 * A form control with no visible presence: it stores zero width and height, paints nothing,
 * returns no Swing component and leaves initialize, dispose, measuring and value calls empty.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.Graphics2D;

import javax.swing.JComponent;

public class HiddenElement extends BaseFormControl {
	public HiddenElement(FormElementFormatter formatter) {
		super(formatter);
	}

	@Override
	public void initialize() {
	}

	@Override
	public void dispose() {
	}

	@Override
	public int getStoredWidth() {
		return 0;
	}

	@Override
	public int getStoredHeight() {
		return 0;
	}

	@Override
	public void updateComputedValues() {
	}

	@Override
	public void measure(int availableContentWidth, int availableContentHeight) {
	}

	@Override
	public void paint(Graphics2D g) {
	}

	@Override
	public JComponent getComponent() {
		// Null stands for having no Swing component to place, unlike the controls that return a
		// live JComponent.
		return null;
	}

	@Override
	public void applyValue() {
	}
}
