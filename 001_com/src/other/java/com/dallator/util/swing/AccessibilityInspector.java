package com.dallator.util.swing;

import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.AWTToolkit;

import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFrame;

/**
 * Frame for examining the accessibility context of a component or the component hierarchy.
 * 
 * 
 */
public class AccessibilityInspector extends JFrame {

	// instance data

	/**
	 * The panel for showing the accessible properties.
	 */
	private AccessibilityPanel accessibilityPanel = new AccessibilityPanel();
	/**
	 * The component to look up.
	 */
	private Component component = null;

	// constructors

	/**
	 * Creates a new AccessibilityInspector.
	 */
	public AccessibilityInspector() {
		// The panel field has already been initialized before this constructor body runs, so it
		// can be added below.
		super();
		// set frame title
		setTitle("Accessibility Inspector");
		// add a PropertyChangeListener for the component
		addPropertyChangeListener("component", new FramePropertyListener());
		// add component listener
		addComponentListener(new FrameComponentListener());
		// add the panel
		getContentPane().add(accessibilityPanel);
		// center the inspector
		AWTToolkit.center(this, 900, 600);
	}

	// public methods

	/**
	 * Sets the component, which accessible context should be look up.
	 * 
	 * @param component
	 *            the component to set and to examine.
	 */
	public void setComponent(final Component component) {
		// Equal components fire no event, so the panel is not refreshed for a repeated
		// setComponent.
		if (!SystemToolkit.objectEquals(component, this.component)) {
			// keep old reference
			Component oldComponent = this.component;
			// store new component
			this.component = component;
			// fire change event
			firePropertyChange("component", oldComponent, component);
		}
	}

	/**
	 * Returns the component to examine for its accessibility context.
	 * 
	 * @return the component or <code>null</code> if not set.
	 */
	public Component getComponent() {
		return component;
	}

	// private methods

	/**
	 * Refreshes the panel of this Accessibility Inspector.
	 */
	private void refreshPanel() {
		// While the frame is hidden, the panel is given null; componentShown later refreshes it
		// with the stored component.
		accessibilityPanel.setComponent(getShowingComponent());
	}

	/**
	 * Tests, whether the component, which accessible properties are to inspect,
	 * is showing.
	 * 
	 * @return the component for its accessibilty properties are to inspect or
	 *         <code>null</code> if the component for accessibility properties is
	 *         not showing.
	 */
	private Component getShowingComponent() {
		// Both conditions are needed: a hidden inspector shows nothing, even when a component is
		// set.
		if ((isShowing()) && (component != null)) {
			// return the component to inspect
			return component;
		} else {
			return null;
		}
	}

	// private classes

	/**
	 * Property listener for property changes of the AccessibilityInspector frame
	 * 
	 */
	private class FramePropertyListener implements PropertyChangeListener {

		// public methods

		/**
		 * Is called when a property has been changed.
		 * 
		 * @param e
		 *            the property change event.
		 */
		public void propertyChange(final PropertyChangeEvent e) {
			// refresh the panel
			refreshPanel();
		}
	}

	/**
	 * Component listener for component changes of the AccessibilityInspector frame
	 * 
	 */
	private class FrameComponentListener implements ComponentListener {

		// public methods

		/**
		 * Is called when a component has been shown.
		 * 
		 * @param e
		 *            the component event.
		 */
		public void componentShown(final ComponentEvent e) {
			// refresh the panel
			refreshPanel();
		}

		/**
		 * Is called when a component has been hidden.
		 * 
		 * @param e
		 *            the component event.
		 */
		public void componentHidden(final ComponentEvent e) {
			// refresh the panel
			refreshPanel();
		}

		/**
		 * Is called when a component has been moved.
		 * 
		 * @param e
		 *            the component event.
		 */
		public void componentMoved(final ComponentEvent e) {
			// nothing to do
		}

		/**
		 * Is called when a component has been resized.
		 * 
		 * @param e
		 *            the component event.
		 */
		public void componentResized(final ComponentEvent e) {
			// nothing to do
		}
	}
}
