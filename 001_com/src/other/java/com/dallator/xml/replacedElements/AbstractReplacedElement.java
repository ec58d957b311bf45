/*
 * Default replaced element, used as a base class and as the final fallback. It stores the owning
 * view, reports a 16 by 16 intrinsic size with origin 0, leaves the lifecycle and layout hooks
 * empty, and paints a placeholder box.
 */
package com.dallator.xml.replacedElements;

import com.dallator.xml.core.view.css.ReplacedElementFormatter;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;

import java.awt.Dimension;
import java.awt.Graphics2D;

public class AbstractReplacedElement implements ReplacedElement
{
    private ReplacedElementBox view = null;

    public AbstractReplacedElement()
    {
    }

    public void init()
    {
    }

    public void release()
    {
    }

    public ReplacedElementBox getReplacedElementView()
    {
        return view;
    }

    public void setReplacedElementView(ReplacedElementBox aView)
    {
        view = aView;
    }

    public void layout(int availableWidth, int availableHeight)
    {
    }

    public void updateStyle()
    {
    }

    public boolean hasIntrinsicWidth()
    {
        return true;
    }

    public boolean hasIntrinsicHeight()
    {
        return true;
    }

    /**
     * Both intrinsic values are fixed, so an element with no content of its own still takes a 16
     * by 16 box.
     */
    public int getIntrinsicHeight()
    {
        return 16;
    }

    public int getIntrinsicWidth()
    {
        return 16;
    }

    public int getOrigin()
    {
        return 0;
    }

    /**
     * Requires setReplacedElementView to have been called with a ReplacedElementObjectFormatter,
     * because the view is read for its size and cast to reach the style for the placeholder.
     */
    public void paintContent(Graphics2D graphics)
    {
        // paint a placeholder rect
        Dimension size = view.getBoxSize();
        ReplacedElementFormatter.paintPlaceholder(graphics, size.width, size.height,
                ((ReplacedElementObjectFormatter) getReplacedElementView()).getView());
    }

    public boolean supportsPreview()
    {
        return false;
    }

    public void paintPreview(Graphics2D graphics, int x, int y, int width, int height, float framePosition)
    {
    }
}
