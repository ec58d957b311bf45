/*
 * Lays out a short text in place of replaced content, taken either from a literal string or from a
 * named attribute of the element. init hooks a DOMSubtreeModified listener that reruns the layout,
 * and updateStyle reruns it too; release removes the listener, so init must come before release.
 * The measured size is multiplied by the ratio of CSS pixel resolution to output device
 * resolution. The scaled size and the baseline become the intrinsic metrics.
 */
package com.dallator.xml.replacedElements;

import com.dallator.xml.core.ui.xhtml.FormElementFormatter;
import com.dallator.xml.core.ui.xhtml.TextLayout;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Graphics2D;
import java.awt.Insets;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class AltTextReplacedElement extends AbstractReplacedElement
{
    private TextLayout textLayout = null;
    private EventTarget eventTarget = null;
    private EventListener eventListener = null;
    private double scale = 1.0;
    /**
     * Sizes start at 1 by 1 and the baseline at -1, and they keep these values until a layout
     * succeeds.
     */
    private int layoutWidth = 1;
    private int layoutHeight = 1;
    private int baseLine = -1;
    private String text = null;
    private String altAttributeName = null;

    public AltTextReplacedElement()
    {
        this("alt", true);
    }

    /**
     * The flag decides how text is read. True treats it as an attribute name that is read again on
     * every layout; false treats it as the literal text to show.
     */
    public AltTextReplacedElement(String text, boolean isAltAttributeName)
    {
        if (isAltAttributeName)
        {
            altAttributeName = text;
        } else
        {
            this.text = text;
        }
    }

    public void init()
    {
        this.eventTarget = (EventTarget) ((ReplacedElementObjectFormatter) getReplacedElementView()).getBoxView()
                .getElementNode();
        eventListener = new MyEventListener();
        eventTarget.addEventListener("DOMSubtreeModified", eventListener, false);
    }

    public void updateStyle()
    {
        this.updateLayout();
    }

    private void updateLayout()
    {
        try
        {
            // Each layout picks up the attribute's current value rather than one read earlier.
            if (altAttributeName != null && altAttributeName.length() > 0)
            {
                text = getReplacedElementView().getDOMElement().getAttribute(altAttributeName);
            }
            // Render this element in resolution independent manner
            ReplacedElementObjectFormatter boxView = (ReplacedElementObjectFormatter) getReplacedElementView();
            ViewRoot viewRoot = ((ReplacedElementObjectFormatter) getReplacedElementView()).getBoxView().getViewRoot();
            // For example, CSS 96 and device 300 give 0.32, so a content width of 101 becomes
            // ceil(32.32) = 33 below.
            scale = (double) viewRoot.getViewRoot().getCssPixelResolution() / viewRoot.getOutputDeviceResolution();
            // The TextLayout is built once and reused; later calls only reset its model and
            // styling.
            if (textLayout == null)
            {
                textLayout = new TextLayout(new FormElementFormatter(((ReplacedElementObjectFormatter) getReplacedElementView()).getView()));
            }
            textLayout.setModelFromString(text);
            textLayout.setFont(boxView.getFont());
            textLayout.setColor(boxView.getColor());
            textLayout.setBackgroundColor(boxView.getBackgroundColor());
            textLayout.setFontRenderContext(viewRoot.getFontRenderContext());
            textLayout.setPadding(new Insets(0, 0, 0, 0));
            textLayout.setAutoHeight(true);
            textLayout.setAutoWidth(true);
            textLayout.layout();
            layoutWidth = (int) Math.ceil(textLayout.getBoxContentWidth() * scale);
            layoutHeight = (int) Math.ceil(textLayout.getBoxContentHeight() * scale);
            // The baseline is stored as TextLayout reports it, without the scale. A failure
            // anywhere above is swallowed and leaves the earlier metrics in place.
            baseLine = textLayout.getBaseLine();
        } catch (Exception e)
        {
            // TODO log exception
        }
    }

    public void paintContent(Graphics2D g)
    {
        // Scaling a copy keeps the transform off the caller's Graphics2D. textLayout must already
        // exist, so some layout must have got past its creation.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.scale(scale, scale);
        textLayout.paint(g2);
    }

    public int getIntrinsicWidth()
    {
        return layoutWidth;
    }

    public int getIntrinsicHeight()
    {
        return layoutHeight;
    }

    public int getBaseLine()
    {
        return baseLine;
    }

    public void release()
    {
        // eventTarget is set only in init, so release relies on init having run.
        eventTarget.removeEventListener("DOMSubtreeModified", eventListener, false);
        super.release();
    }

    /**
     * An event listener class that re-lays out the alternate text when the element's subtree changes.
     */
    private class MyEventListener implements EventListener
    {
        public void handleEvent(Event event)
        {
            updateLayout();
        }
    }
}
