/*
 * Replaced element that shows a Swing component instead of painted content. It registers with the
 * ComponentModule stored under MODULE_PROPERTY_KEY on the view root. setComponent adds it to the
 * module's container, computeAbsolute and updateBounds place it at the origin rectangle times the
 * module's scale, and release removes it. Without a module, the component is kept but never added
 * or positioned.
 */
package com.dallator.xml.core.view.css.b;

import com.dallator.xml.replacedElements.AbstractReplacedElement;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * ReplacedElement implementation. Can render JComponents.
 */
public class ComponentReplacedElement extends AbstractReplacedElement {
	private JComponent component;

	/**
	 * Returns module.
	 */
	public ComponentModule getJComponentModule() {
		// Looked up on every call, so a module set on the view root later is still found; null if
		// none is set.
		return (ComponentModule) getViewRoot().getProperty(ComponentModule.MODULE_PROPERTY_KEY);
	}

	/**
	 * Returns sub-component.
	 */
	public JComponent getComponent() {
		return component;
	}

	/**
	 * Sets sub-component. This automatically registers replaced-element in module,
	 * if one is found.
	 */
	public void setComponent(final JComponent c) {
		// Only the first non-null component is accepted; later calls are ignored until release
		// clears it.
		if (null == component && null != c) {
			component = c;
			final ComponentModule componentModule = getJComponentModule();
			if (null != componentModule) {
				componentModule.addComponent(this);
			}
		}
	}

	@Override
	public void computeAbsolute() {
		updateBounds();
	}

	@Override
	public void paintContent(final Graphics2D GC) {
		// Super painting runs only while no component is set.
		if (null == component) {
			super.paintContent(GC);
		}
	}

	@Override
	public void release() {
		if (null != component) {
			final ComponentModule componentModule = getJComponentModule();
			if (null != componentModule) {
				componentModule.removeComponent(this);
			}
			component = null;
		}
	}

	public void updateBounds() {
		if (null != component) {
			final ComponentModule componentModule = getJComponentModule();
			if (null != componentModule) {
				final float scale = componentModule.getScale();
				final Rectangle r = getOriginRectangle();
				// Coordinates are scaled, then truncated: origin (10, 20) with size 100 by 50 at
				// scale 1.25 becomes (12, 25) with size 125 by 62.
				component.setBounds((int) (r.x * scale), (int) (r.y * scale), (int) (r.width * scale), (int) (r.height * scale));
			}
		}
	}
}
