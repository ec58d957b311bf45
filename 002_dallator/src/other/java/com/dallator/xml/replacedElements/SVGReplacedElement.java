/*
 * Renders an inline svg element by copying it into a standalone SVG document and handing that
 * document to an SvgRasterizer, which supplies the size, painting, document and link areas.
 * ensureSvgBox builds the rasterizer lazily, and updateStyle throws it away. A DOMSubtreeModified
 * listener on the element calls updateStyle, so any change inside the element is picked up at the
 * next size query or paint.
 */
package com.dallator.xml.replacedElements;

import com.dallator.apache.batik.dom.svg.SVGDOMImplementation;
import com.dallator.apache.batik.dom.svg.SVGOMDocument;
import com.dallator.apache.batik.dom.svg12.SVG12DOMImplementation;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.raster.RasterizationHints;
import com.dallator.xml.core.view.css.raster.SvgRasterizer;

import java.awt.Graphics2D;
import java.net.URL;
import java.util.List;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class SVGReplacedElement extends AbstractReplacedElement {

    private static final String SVG_NAMESPACE = "http://www.w3.org/2000/svg";
    private static final String SVG_ELEMENT_NAME = "svg";

    /**
     * Null until first needed and after every style update or subtree change; it also stays null
     * when building fails, which makes the size getters return -1.
     */
    private SvgRasterizer svgBox;

    @Override
    public void init() {
        super.init();
        Element doc = getReplacedElementView().getDOMElement();
        final EventTarget et = (EventTarget) doc;
        // The listener is registered on the view's DOM element and removed from the same element
        // in release.
        et.addEventListener("DOMSubtreeModified", dsmListener, false);
    }

    @Override
    public void release() {
        super.release();
        Element doc = getReplacedElementView().getDOMElement();
        final EventTarget et = (EventTarget) doc;
        et.removeEventListener("DOMSubtreeModified", dsmListener, false);
    }

    private class DsmListener implements EventListener {
        @Override
        public void handleEvent(Event evt) {
            updateStyle();
        }
    }

    private DsmListener dsmListener = new DsmListener();

    @Override
    public void updateStyle() {
        // Only drops the rasterizer, so nothing is rebuilt until it is next needed.
        svgBox = null;
    }

    private void ensureSvgBox() {
        if (svgBox == null) {
            // Any failure is swallowed and leaves svgBox null, so the next call tries again.
            try {
                Element elem = getReplacedElementView().getDOMElement();
                svgBox = new SvgRasterizer(
                        buildDocument(elem),
                        getViewRoot(), "embedded SVG element",
                        getBoxView());
            } catch (Exception ex) {
            }
        }
    }

    private Document buildDocument(Element elem) {
        // A version attribute of exactly "1.2" selects the SVG 1.2 DOM; anything else, including a
        // missing attribute, uses the default SVG DOM.
        DOMImplementation impl = "1.2".equals(elem.getAttribute("version"))
                ? SVG12DOMImplementation.getDOMImplementation()
                : SVGDOMImplementation.getDOMImplementation();
        Document doc = impl.createDocument(SVG_NAMESPACE, SVG_ELEMENT_NAME, null);
        try {
            final URL url = new URL(DomUtil.getBaseUrl(elem));
            ((SVGOMDocument) doc).setURLObject(url); // base URL for relative references inside the SVG
        } catch (Exception ex) {
        }
        // A deep copy of the element replaces the empty svg root, so the rasterizer works on its
        // own document rather than on the page's DOM.
        doc.replaceChild(doc.importNode(elem, true), doc.getDocumentElement());
        return doc;
    }

    @Override
    public int getIntrinsicHeight() {
        ensureSvgBox();
        return svgBox != null ? svgBox.getHeight() : -1;
    }

    @Override
    public int getIntrinsicWidth() {
        ensureSvgBox();
        return svgBox != null ? svgBox.getWidth() : -1;
    }

    @Override
    public void paintContent(Graphics2D g2) {
        ensureSvgBox();
        if (svgBox != null) {
            RasterizationHints.paintWithHints(svgBox, getBoxView(), g2,
                0.0F,
                0.0F,
                svgBox.getWidth(),
                svgBox.getHeight());
        } else {
            // Without a rasterizer, the inherited painting is used.
            super.paintContent(g2);
        }
    }
    
    public Document getDoc() {
       ensureSvgBox();
       return svgBox == null ? null : svgBox.getDocument();
    }

    public List<SvgRasterizer.LinkArea> getLinks() {
        ensureSvgBox();
        if (svgBox != null) return svgBox.getLinks();
        else return null;
    }

}
