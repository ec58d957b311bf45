/*
 * A replaced element that hosts a Swing component, placed through the ComponentModule stored on
 * its view root. It accepts a component once, attaches it to the module, keeps its bounds in step
 * with the origin box on computeAbsolute, and detaches it on release.
 */
package com.dallator.xml.core.view.css.component;

import com.dallator.xml.replacedElements.AbstractReplacedElement;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class ComponentReplacedElement extends AbstractReplacedElement {

    private JComponent component;

    public ComponentModule getJComponentModule() {
        return (ComponentModule) getViewRoot().getProperty(ComponentModule.MODULE_PROPERTY);
    }

    public JComponent getComponent() {
        return component;
    }

    public void setComponent(JComponent component) {
        // Only the first non-null component is accepted, and later calls are ignored. Without a
        // module the component is kept but not attached.
        if ((this.component == null) && (component != null)) {
            this.component = component;
            ComponentModule module = getJComponentModule();
            if (module != null) {
                module.attach(this);
            }
        }
    }

    @Override
    public void computeAbsolute() {
        updateBounds();
    }

    @Override
    public void paintContent(Graphics2D g2d) {
        // The default content is painted only when no component is set. With a component, nothing
        // is painted here.
        JComponent component = this.component;
        if (component == null) {
            super.paintContent(g2d);
        }
    }

    @Override
    public void release() {
        // Detaches only when a module is found, but clears the component in any case, so a new one
        // can be set later.
        if (component != null) {
            ComponentModule module = getJComponentModule();
            if (module != null) {
                module.detach(this);
            }
            component = null;
        }
    }

    public void updateBounds() {
        JComponent comp = component;
        if (comp != null) {
            ComponentModule module = getJComponentModule();
            if (module != null) {
                float scale = module.getScale();
                Rectangle bounds = getOriginBox().getBounds();
                // Scales each value and truncates it. Example: x=10 and width=7 at scale 1.5 give
                // x 15 and width 10.
                comp.setBounds(
                        (int) (bounds.x * scale),
                        (int) (bounds.y * scale),
                        (int) (bounds.width * scale),
                        (int) (bounds.height * scale));
            }
        }
    }
}
