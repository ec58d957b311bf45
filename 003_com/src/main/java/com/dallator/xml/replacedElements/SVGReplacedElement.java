/*
 * Wraps an inline svg element of the host document as a replaced element painted by an
 * SvgImageRenderer. On demand, the element is deep-copied into a standalone SVG document. The
 * renderer is built lazily from that copy on first paint or query, after which the copy is
 * discarded. Sizing comes from an SvgSizeResolver created in init. A DOMSubtreeModified listener,
 * added in init and removed in release, calls updateStyle; like layout, it resets the resolver and
 * drops the cached renderer and document, so the next use rebuilds them from the current DOM.
 */
package com.dallator.xml.replacedElements;

import com.dallator.apache.batik.anim.dom.SVGOMDocument;
import com.dallator.apache.batik.anim.dom.SVG12DOMImplementation;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.css.agent.SvgSizeResolver;
import com.dallator.xml.core.view.css.image.RasterizationHints;
import com.dallator.xml.core.view.css.image.SvgImageRenderer;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.net.URL;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Converts an existing SVG-Element into an Replaced Element.
 */
public class SVGReplacedElement extends AbstractReplacedElement {

    private static final String SVG_TAG_NAME = "svg";

    /**
     * Lazily created renderer: null until loadSvgContent succeeds, null again after every reset,
     * and left null when building fails.
     */
    private SvgImageRenderer svgContent;
    /**
     * Standalone copy of the element, built by ensureDocument and cleared once a renderer has been
     * made from it.
     */
    private Document svgDocument;
    private SvgSizeResolver svgContext;

    @Override
    public void init() {
        super.init();
        // The resolver must exist before the intrinsic size getters or updateStyle run, so init
        // has to be called first.
        svgContext = new SvgSizeResolver(getBoxView().getElementNode(), getBoxView());
        final EventTarget eventTarget = (EventTarget) getReplacedElementView().getDOMElement();
        // Any change inside the svg subtree triggers updateStyle; release passes the same type,
        // listener instance and capture flag so the removal matches.
        eventTarget.addEventListener("DOMSubtreeModified", subtreeListener, false);
    }

    @Override
    public void release() {
        super.release();
        final EventTarget eventTarget = (EventTarget) getReplacedElementView().getDOMElement();
        eventTarget.removeEventListener("DOMSubtreeModified", subtreeListener, false);
    }

    /**
     * Set at construction, so it already exists when init registers it; keeping a single instance
     * lets removeEventListener find the same listener.
     */
    private DsmListener subtreeListener = new DsmListener();

    private class DsmListener implements EventListener {

        @Override
        public void handleEvent(Event object) {
            updateStyle();
        }
    }

    @Override
    public void updateStyle() {
        // updateStyle and layout differ only in the flag passed to reset, false here and true in
        // layout.
        svgContext.reset(false);
        svgContent = null;
        svgDocument = null;
    }

    @Override
    public void layout(float containingBlockWidth, float containingBlockHeight) {
        svgContext.reset(true);
        svgContent = null;
        svgDocument = null;
    }

    private void loadSvgContent() {
        if (svgContent == null) {
            // The document and then the renderer are built; any Exception or LinkageError leaves
            // svgContent null, and paintContent then falls back to the superclass painting.
            try {
                ensureDocument();
                svgContent = new SvgImageRenderer(svgDocument, getViewRoot(), "embedded SVG element", getBoxView(), svgContext);
                svgDocument = null; // get rid of source
            } catch (Exception | LinkageError e) {
                // fail silently
            }
        }
    }

    private void ensureDocument() {
        if (svgDocument == null) {
            svgDocument = buildSvgDocument(getReplacedElementView().getDOMElement());
        }
    }

    private Document buildSvgDocument(Element element) {
        // A fresh SVG document with an svg root serves only as a shell; its root is swapped for
        // the imported copy below.
        Document newDocument = SVG12DOMImplementation.getDOMImplementation().createDocument("http://www.w3.org/2000/svg", SVG_TAG_NAME, null);
        // The base URL lets relative references in the copy resolve against the host element's
        // location; a missing or malformed URL is ignored.
        try {
            ((SVGOMDocument) newDocument).setURLObject(new URL(NodeUtils.getBaseUrl(element)));
        } catch (Exception ignored) {
        }
        // importNode with deep set to true copies the element with all its descendants and leaves
        // the host DOM untouched.
        newDocument.replaceChild(newDocument.importNode(element, true), newDocument.getDocumentElement());
        return newDocument;
    }

    @Override
    public float getIntrinsicHeight() {
        return svgContext.getHeight();
    }

    @Override
    public float getIntrinsicWidth() {
        return svgContext.getWidth();
    }

    @Override
    public boolean hasIntrinsicWidth() {
        // Before the renderer exists both answers are true; once it is loaded, width depends on
        // isOpaque and height on isDisplayable.
        return svgContent == null || svgContent.isOpaque();
    }

    @Override
    public boolean hasIntrinsicHeight() {
        return svgContent == null || svgContent.isDisplayable();
    }

    @Override
    public void paintContent(Graphics2D g2) {
        loadSvgContent();
        if (svgContent != null) {
            // Drawn at the content origin using the renderer's own width and height.
            RasterizationHints.draw(svgContent, getBoxView(), g2, 0, 0, svgContent.getWidth2(), svgContent.getHeight2());
        } else {
            // fall back to the default painting
            super.paintContent(g2);
        }
    }

    public Document getDoc() {
        return getDoc(false);
    }

    /**
     * Returns DOM of SVG.
     *
     * @param preDisplay if true SVG will not be rasterized before
     * @return DOM of (rasterized, styled) SVG or null if not possible
     */
    public Document getDoc(boolean preDisplay) {
        // With preDisplay no renderer is ever created: the method returns a loaded renderer's
        // document, or else the plain imported copy.
        if (preDisplay) {
            if (svgContent != null) {
                return svgContent.getDocument();
            } else {
                ensureDocument();
                return svgDocument;
            }
        } else {
            // Otherwise the renderer is built if needed, and null is returned when that fails.
            loadSvgContent();
            return svgContent == null ? null : svgContent.getDocument();
        }
    }

    public Shape getOutline() {
        // Outline and links both force a load and return null if the SVG could not be built.
        loadSvgContent();
        return svgContent != null ? svgContent.getOutline() : null;
    }

    public Collection<SvgImageRenderer.LinkArea> getLinks() {
        loadSvgContent();
        if (svgContent != null) {
            return svgContent.getLinkAreas();
        }
        return null;
    }

}
