/*
 * Lays out and paints one text string as replaced content, measuring in CSS pixels and converting
 * to device pixels. init registers a DOMSubtreeModified listener on the element. updateStyle and
 * each such event rerun updateAltText, which rereads the attribute when one is named, refreshes
 * the renderer's settings and recomputes width, height and baseline. paintContent draws with the
 * renderer created there, so updateAltText must have completed at least once before painting.
 * release removes the listener that init added.
 */
package com.dallator.xml.replacedElements;

import com.dallator.xml.core.ui.xhtml.FormElementFormatter;
import com.dallator.xml.core.ui.xhtml.ListBoxRenderer;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Graphics2D;
import java.awt.Insets;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * class AltTextReplacedElement renders a text taken from an attribute of the
 * element (by default 'alt') or given directly. It does that by using
 * ListBoxRenderer.
 */
public class AltTextReplacedElement extends AbstractReplacedElement {

    private ListBoxRenderer altTextRenderer = null;
    private EventTarget eventTarget = null;
    private EventListener eventListener = null;
    /**
     * Ratio of CSS pixel resolution to output device resolution, applied both to the measured
     * sizes and to the painting transform.
     */
    private double scale = 1.0;
    /**
     * Intrinsic size starts at 1 by 1 with baseline 0 and keeps these values until a layout in
     * updateAltText completes.
     */
    private int width = 1;
    private int height = 1;
    private int baseline = 0;

    private String altText = null;
    private String attributeName = null;

    public AltTextReplacedElement() {
        this("alt", true);
    }

    /**
     * When nameIsAttribute is true, text names the DOM attribute to read on each update; otherwise
     * it is the literal text and no attribute is read.
     */
    public AltTextReplacedElement(String text, boolean nameIsAttribute) {
        super();
        if (nameIsAttribute) {
            attributeName = text;
        } else {
            altText = text;
        }
    }

    @Override
    public void init() {
        eventTarget = (EventTarget) getBoxView().getElementNode();
        eventListener = new MyEventListener();
        eventTarget.addEventListener("DOMSubtreeModified", eventListener, false);
    }

    @Override
    public void updateStyle() {
        updateAltText();
    }

    private void updateAltText() {
        // Any exception in this block is swallowed. Fields assigned before the failing step keep
        // their new values, and later ones keep their previous values.
        try {
            if (attributeName != null && attributeName.length() > 0) {
                altText = getReplacedElementView().getDOMElement().getAttribute(attributeName);
            }
            ViewRoot viewRoot = getBoxView().getViewRoot();
            // Example: a CSS pixel resolution of 96 and a device resolution of 192 give a scale of
            // 0.5.
            scale = ((double) viewRoot.getCssPixelResolution()) / viewRoot.getOutputDeviceResolution();
            // The renderer is built once and reused; later calls only refresh its text, font,
            // colours and layout settings.
            if (altTextRenderer == null) {
                FormElementFormatter llfe = new FormElementFormatter();
                llfe.setReplacedElementView(getReplacedElementView());
                llfe.init();
                altTextRenderer = new ListBoxRenderer(llfe);
            }
            altTextRenderer.setText(altText);
            altTextRenderer.setFont(getFont());
            altTextRenderer.setTextColor(getBoxView().getColor());
            altTextRenderer.setBackgroundColor(getBoxView().getBackgroundColor());
            altTextRenderer.setFontRenderContext(viewRoot.getFontRenderContext());
            altTextRenderer.setMargin(new Insets(0, 0, 0, 0));
            altTextRenderer.setAutoHeight(true);
            altTextRenderer.setAutoWidth(true);

            altTextRenderer.computeLayout();
            // Sizes are rounded up so the box covers the whole text. Example: a text width of 101
            // at scale 0.5 gives ceil(50.5) = 51. The baseline is rounded to the nearest value
            // instead.
            width = (int) Math.ceil(altTextRenderer.getTextWidth() * scale);
            height = (int) Math.ceil(altTextRenderer.getTextHeight() * scale);
            baseline = (int) Math.round(altTextRenderer.getBaselineOffset() * scale);
        } catch (Exception e) {
        }
    }

    @Override
    public void paintContent(Graphics2D graphics) {
        // Draws on a copy of the graphics so the scale does not change the caller's transform.
        Graphics2D g2d = (Graphics2D) graphics.create();
        g2d.scale(scale, scale);
        altTextRenderer.paint(g2d);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getBaseline() {
        return baseline;
    }

    @Override
    public void release() {
        // Relies on init having run, since eventTarget and eventListener are only assigned there.
        eventTarget.removeEventListener("DOMSubtreeModified", eventListener, false);
        super.release();
    }

    /**
     * Reruns the full text update whenever the element's subtree changes, so new content is
     * remeasured without a style pass.
     */
    private class MyEventListener implements EventListener {
        @Override
        public void handleEvent(Event event) {
            updateAltText();
        }
    }

}
