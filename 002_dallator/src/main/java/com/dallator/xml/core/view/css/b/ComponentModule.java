package com.dallator.xml.core.view.css.b;

import java.util.HashSet;

import javax.swing.JComponent;

/**
 * A ComponentModule offers centralized management of
 * a Container and its child components.
 */
public abstract class ComponentModule {

	/**
	 * Key used to set module-property in view-root.
	 */
	public static final String MODULE_PROPERTY_KEY = "com.dallator.xml.core.view.css.b.c";

	private JComponent container;
	private HashSet<ComponentReplacedElement> components = new HashSet<>();
	
	/**
	 * Creates new aggregator for given container.
	 */
	public ComponentModule(final JComponent container) {
		super();
		this.container = container;
	}

	/**
	 * Returns container.
	 */
	public JComponent getContainer() {
		return container;
	}
	
	/**
	 * Registers a component.
	 */
	public void addComponent(final ComponentReplacedElement components) {
		// With no container, registration is silently skipped, and updateAll will then never reach
		// the element.
		if (null != container) {
			this.components.add(components);
			// The element must already hold its component, because the Swing child is taken from
			// it here.
			container.add(components.getComponent());
		}
	}

	/**
	 * Unregisters a component.
	 */
	public void removeComponent(final ComponentReplacedElement c) {
		if (null != container) {
			// The set is keyed by the element itself, so the element must still return the same
			// component when it is removed.
			components.remove(c);
			container.remove(c.getComponent());
		}
	}

	/**
	 * Updates bounds of all sub-components.
	 */
	public void updateAll() {
		// This repositions every registered Swing child, for example after a change of scale.
		for (ComponentReplacedElement c : components) {
			c.updateBounds();
		}
	}
	
	/**
	 * Returns scaling used for rendering.
	 */
	public abstract float getScale();
}
