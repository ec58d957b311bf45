package com.dallator.util.swing.ruler;

import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanObject;

import java.awt.Graphics2D;

public abstract class RulerExtension
        extends BeanObject
{
    public static final String RULER_PROPERTY_NAME = "ruler";

    private JRuler ruler;

    /**
     * Sets the ruler of this extension.
     */
    final void setRuler(JRuler newRuler)
    {
        if (!SystemToolkit.objectEquals(newRuler, this.ruler))
        {
            // save old ruler, change ruler, fire event
            JRuler oe = this.ruler;
            // The field is set before the event fires, so listeners calling getRuler see the new
            // ruler.
            this.ruler = newRuler;
            firePropertyChange(RULER_PROPERTY_NAME, oe, newRuler);
        }
    }

    /**
     * @return the ruler of this extension
     */
    public final JRuler getRuler()
    {
        return ruler;
    }

    /**
     * @return the size of the ruler when this extension is active.
     */
    public int getPreferredRulerSize()
    {
        // by default this is unspecified
        return -1;
    }

    /**
     * This method is called when the ruler component is painted.
     *
     * @param g2d Graphics context.
     */
    public abstract void paintExtension(Graphics2D g2d);
}
