/*
 * Links a layout box to an embedded Swing component. The first non-null component set on it is
 * registered with the JComponentModule stored as a property of the view root. After absolute
 * layout, the component's bounds follow the box's origin rectangle, scaled by the module's factor.
 * While a component is attached, normal content painting is skipped, and unregister detaches the
 * component from the module before the base cleanup runs.
 */
package com.dallator.xml.core.view.css.swing;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ReplacedElementFormatter;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

public class JComponentFormatter extends ReplacedElementFormatter {

    /**
     * Stays null until setComponent receives a non-null value, and is cleared again by unregister.
     */
    private JComponent component = null;

    public JComponentFormatter(BoxView view) {
        super(view);
    }

    public JComponentModule getJComponentModule() {
        // The module is looked up on the view root on each call and may be absent, so every caller
        // checks for null.
        return (JComponentModule)getView().getViewRoot().getProperty("com.dallator.xml.core.view.css.swing.JComponentModule");
    }

    public JComponent getComponent() {
        return component;
    }

    public void setComponent(JComponent component) {
        // Only the first non-null component is kept and registered; later calls are ignored until
        // unregister clears it.
        if (this.component == null && component != null) {
            this.component = component;
            JComponentModule module = getJComponentModule();
            if (module != null) {
                module.add(this);
            }
        }
    }

    /**
     * After absolutization, the actual layout coordinates are copied to the
     * embedded Swing component.
     */
    public void doComputeAbsolute() {
        updateBounds();
    }

    @Override
    public void paintContent(Graphics2D g2d) {
        // With a component attached, the box paints nothing itself and leaves the area to the
        // component.
        if (component == null) {
            super.paintContent(g2d);
        }
    }

    public void unregister() {
        if (component != null) {
            JComponentModule module = getJComponentModule();
            if (module != null) {
                module.remove(this);
            }
            component = null;
        }

        super.unregister();
    }

    public void updateBounds() {
        if (component != null) {
            JComponentModule module = getJComponentModule();
            if (module != null) {
                float factor = module.getBoundsFactor();
                Rectangle bounds = getOriginRectangle();
                // Coordinates are scaled and then truncated to int: x 10 and width 7 with factor
                // 1.5 become 15 and 10.
                component.setBounds((int)(bounds.x * factor), (int)(bounds.y * factor), (int)(bounds.width * factor), (int)(bounds.height * factor));
            }
        }
    }
}
