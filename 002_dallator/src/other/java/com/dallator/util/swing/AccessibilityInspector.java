/*
 * Frame that holds an InspectorPanel and hands it the inspected component only while the frame is
 * on screen. Changing the component fires a "component" property change, and showing or hiding the
 * frame raises component events; both routes end in refreshInspector, which passes the component,
 * or null when the frame is not showing or nothing is set.
 */
package com.dallator.util.swing;

import com.dallator.util.GeneralUtils;
import com.dallator.util.awt.AwtUtils;

import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFrame;

public class AccessibilityInspector extends JFrame {
    private InspectorPanel inspectorPanel = new InspectorPanel();
    private Component inspectedComponent = null;

    public AccessibilityInspector() {
        super();
        setTitle("Accessibility Inspector");
        addPropertyChangeListener("component", new ComponentChangeListener());
        addComponentListener(new ComponentVisibilityListener());
        getContentPane().add(inspectorPanel);
        AwtUtils.centerWindow(this, 900, 600);
    }

    /**
     * When GeneralUtils.isEqual reports the new component equal to the current one, no event fires
     * and the panel is not refreshed.
     */
    public void setInspectedComponent(Component component) {
        if (!GeneralUtils.isEqual(component, inspectedComponent)) {
            Component old = inspectedComponent;
            inspectedComponent = component;
            firePropertyChange("component", old, component);
        }
    }

    public Component getInspectedComponent() {
        return inspectedComponent;
    }

    private class ComponentChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            refreshInspector();
        }
    }

    private class ComponentVisibilityListener implements ComponentListener {

        public void componentResized(ComponentEvent e) {
        }

        public void componentMoved(ComponentEvent e) {
        }

        /**
         * Showing and hiding both refresh, so the panel is filled on show and given null once the
         * frame is hidden and no longer showing.
         */
        public void componentShown(ComponentEvent e) {
            refreshInspector();
        }

        public void componentHidden(ComponentEvent e) {
            refreshInspector();
        }
    }

    private void refreshInspector() {
        inspectorPanel.setComponent(getShowingComponent());
    }

    /**
     * Returns null unless the frame is showing and a component is set, so the panel never receives
     * a component while the frame is off screen.
     */
    private Component getShowingComponent() {
        if (isShowing() && inspectedComponent != null) {
            return inspectedComponent;
        } else {
            return null;
        }
    }
}
