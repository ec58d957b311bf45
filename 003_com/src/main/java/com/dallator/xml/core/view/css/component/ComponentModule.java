/*
 * Holds one Swing container and an insertion-ordered set of replaced elements. attach and detach
 * add and remove each element's component in the container. Subclasses supply the scale that the
 * elements use to position their components.
 */
package com.dallator.xml.core.view.css.component;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;

public abstract class ComponentModule {

    /**
     * View root property key under which ComponentReplacedElement looks up its module.
     */
    public static final String MODULE_PROPERTY = "com.dallator.xml.core.view.css.k.c";

    private final JComponent container;

    private final Set<ComponentReplacedElement> elements = new LinkedHashSet<ComponentReplacedElement>();

    public ComponentModule(JComponent container) {
        this.container = Objects.requireNonNull(container);
    }

    public abstract float getScale();

    public final JComponent getContainer() {
        return container;
    }

    public void attach(ComponentReplacedElement element) {
        elements.add(element);
        container.add(element.getComponent());
    }

    public void detach(ComponentReplacedElement element) {
        elements.remove(element);
        container.remove(element.getComponent());
    }

    /**
     * Only empties the element set. Components already added stay in the container.
     */
    public void clear() {
        elements.clear();
    }

    public void updateAllBounds() {
        for (ComponentReplacedElement element : elements) {
            element.updateBounds();
        }
    }
}
