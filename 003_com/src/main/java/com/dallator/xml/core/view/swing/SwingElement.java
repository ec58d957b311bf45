/*
 * Binds one Swing component to a replaced element of a page, so that the component is shown in
 * place of the element's own painting. The element finds its SwingElementContainer through the
 * owner page's property stored under SwingElementContainer.CLASS_NAME. attach registers the
 * element there and reset unregisters it. release, or the container's updateAll, moves the
 * component to the element's box, scaled by the container's scale.
 */
package com.dallator.xml.core.view.swing;

import com.dallator.xml.replacedElements.BaseReplacedElement;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Special {@link BaseReplacedElement}
 * implementation for Swing-based UI components.
 */
public class SwingElement
        extends BaseReplacedElement
{

    private JComponent component;

    public SwingElementContainer getContainer()
    {
        return (SwingElementContainer)getOwnerPage().getProperty(SwingElementContainer.CLASS_NAME);
    }
    
    public JComponent getComponent()
    {
        return component;
    }

    public void attach(JComponent component)
    {
        // Only the first non-null component is kept, and a further attach before reset is ignored,
        // so the host is not given a second component for this element.
        if (this.component == null && component != null)
        {
            this.component = component;
            SwingElementContainer container = getContainer();
            // If the page has no container, the component is stored but not added to any host.
            if (container != null)
            {
                container.addElement(this);
            }
        }
    }

    @Override
    public void release()
    {
        updateBounds();
    }

    @Override
    public void paint(Graphics2D g)
    {
        // While a component is attached, it draws itself, so the element's default painting runs
        // only when none is attached.
        if (component == null)
        {
            super.paint(g);
        }
    }

    @Override
    public void reset()
    {
        if (component != null)
        {
            SwingElementContainer container = getContainer();
            if (container != null)
            {
                container.removeElement(this);
            }
            component = null;
        }
    }

    public void updateBounds()
    {
        if (component != null)
        {
            SwingElementContainer container = getContainer();
            if (container != null)
            {
                // Box coordinates are scaled and then truncated: for x 10 and width 7 at scale
                // 1.5, the component gets x 15 and width 10.
                float scale = container.getScale();
                Rectangle bounds = getBoxRectangle().getBounds();
                component.setBounds(
                        (int)(bounds.x * scale),
                        (int)(bounds.y * scale),
                        (int)(bounds.width * scale),
                        (int)(bounds.height * scale));
            }
        }
    }

}
