/*
 * Keeps the Swing elements whose components are children of one host component, in insertion
 * order. Adding or removing an element also adds or removes its component on the host, and
 * updateAll has each element recompute its bounds using the subclass's getScale.
 */
package com.dallator.xml.core.view.swing;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;

/**
 * Container for {@link SwingElement} components.
 */
public abstract class SwingElementContainer
{

    /** Key under which the container is looked up. */
    public static final String CLASS_NAME = "com.dallator.xml.core.view.b.b.c";
    
    private final JComponent host;
    /**
     * LinkedHashSet keeps the order in which elements were added for updateAll, and it ignores a
     * duplicate element.
     */
    private final Set<SwingElement> elements = new LinkedHashSet<>();
    
    public SwingElementContainer(JComponent host)
    {
        this.host = Objects.requireNonNull(host);
    }

    public final JComponent getHost()
    {
        return host;
    }

    public void addElement(SwingElement element)
    {
        elements.add(element);
        host.add(element.getComponent());
    }

    public void removeElement(SwingElement element)
    {
        elements.remove(element);
        host.remove(element.getComponent());
    }

    public void clear()
    {
        elements.clear();
    }

    public void updateAll()
    {
        for (SwingElement element : elements)
        {
            element.updateBounds();
        }
    }
    
    public abstract float getScale();
    
}
