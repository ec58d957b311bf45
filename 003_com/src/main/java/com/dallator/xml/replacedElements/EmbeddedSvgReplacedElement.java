package com.dallator.xml.replacedElements;

import com.dallator.xml.core.util.SvgUtils;
import com.dallator.xml.core.view.image.ImageRenderingHints;
import com.dallator.xml.core.view.image.SvgImage;
import com.dallator.xml.core.view.svg.bridge.ViewportSize;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * This replaced element represents an SVG image embedded directly in the document.
 * Any modification to the DOM tree will cause the SVG view (which holds the paintable
 * fragment) to be discarded and the SVG to be re-rendered as necessary.
 */
public class EmbeddedSvgReplacedElement extends BaseReplacedElement {
    /**
     * Null means the view is not built yet or was discarded. ensureSvgView rebuilds it on demand
     * from paint, getDocument, getOutline or getLinks.
     */
    private SvgImage svgView;
    /**
     * Held only between ensureDocument and a successful view build, then cleared. While the view
     * exists, the document is read from the view.
     */
    private Document svgDocument;
    private ViewportSize svgConfig;

    /**
     * Creates the size configuration for the layout box
     * and attaches the DOM modification listener.
     */
    @Override
    public void layout() {
        super.layout();
        // svgConfig is assigned only here. The size getters, updateStyle and resize dereference
        // it, so they need a prior layout().
        svgConfig = new ViewportSize(getPageContext().findElementAncestor(), getPageContext());
        ((EventTarget)getContext().getElement()).addEventListener("DOMSubtreeModified",
                domListener, false);
    }

    /**
     * Detaches the DOM modification listener.
     */
    @Override
    public void reset() {
        super.reset();
        ((EventTarget)getContext().getElement()).removeEventListener("DOMSubtreeModified",
                domListener, false);
    }

    /**
     * One listener instance for the element's lifetime. removeEventListener only detaches a
     * listener that is the same object with the same capture flag as the one added in layout().
     */
    private DomChangeListener domListener = new DomChangeListener();

    /**
     * Handles changes in the DOM tree, discards the SVG fragment.
     */
    private class DomChangeListener implements EventListener {
        /**
         * Gets invoked after changes have been made to the DOM tree,
         * therefore re-building the SVG view must be done on-demand.
         *
         * @param ev the (ignored) event
         */
        @Override
        public void handleEvent(Event ev) {
            // Only drops the cached view. The rebuild is deferred to the next paint or getter.
            invalidate();
        }
    }

    /**
     * Propagates style changes to the configuration and resets the SVG view.
     */
    @Override
    public void updateStyle() {
        // The configuration is reset before the view is dropped, so the next build reads the
        // updated configuration.
        svgConfig.reset(false);
        invalidate();
    }

    /**
     * Propagates resize event to the configuration and resets the SVG view.
     * @param width ignored
     * @param height ignored
     */
    @Override
    public void resize(float width, float height) {
        // Same order as updateStyle. The width and height arguments are not used; the
        // configuration recomputes its own size.
        svgConfig.reset(true);
        invalidate();
    }

    /**
     * Discards the current SVG view and temporary document.
     */
    private void invalidate() {
        svgView = null;
        svgDocument = null;
    }

    /**
     * Ensures that the SVG view exists. If not, creates it from a temp document.
     */
    private void ensureSvgView() {
        if (svgView != null) {
            return;
        }
        // Errors are ignored; the view stays null and the placeholder is painted instead.
        try {
            ensureDocument();
            // If this throws, svgView stays null and the temporary document is kept. A later
            // attempt reuses it instead of creating it again.
            svgView = new SvgImage(svgDocument, getOwnerPage(), "embedded SVG element",
                    getPageContext(), svgConfig);
            // After a successful build the view owns the document, so the temporary reference is
            // released.
            svgDocument = null;
        } catch (Exception ignore) {
        } catch (LinkageError ignore) {
        }
    }

    /**
     * Ensures that the temporary document exists.
     */
    private void ensureDocument() {
        if (svgDocument == null) {
            svgDocument = SvgUtils.createSvgDocument(getContext().getElement());
        }
    }

    /** {@inheritDoc} */
    @Override
    public float getHeight() {
        return svgConfig.getHeight();
    }

    /** {@inheritDoc} */
    @Override
    public float getWidth() {
        return svgConfig.getWidth();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isVisible() {
        // Visibility here is the configuration's fixed-ratio flag, not the base rule combining
        // isReplaced and isInline.
        return svgConfig.isRatioFixed();
    }

    /** {@inheritDoc} */
    @Override
    public float getAscent() {
        // Returns the configuration's aspect ratio instead of the base width/height division.
        return svgConfig.getAspectRatio();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isReplaced() {
        // Reports whether a width is specified.
        return svgConfig.isWidthSpecified();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isInline() {
        // Reports whether a height is specified.
        return svgConfig.isHeightSpecified();
    }

    /** {@inheritDoc} */
    @Override
    public void paint(Graphics2D g) {
        // Painting triggers the lazy build. If it fails, the base placeholder is painted in the
        // context size.
        ensureSvgView();
        if (svgView != null) {
            ImageRenderingHints.drawImage(svgView, getPageContext(), g,
                    0, 0, svgView.getWidth(), svgView.getHeight());
        } else {
            super.paint(g);
        }
    }

    /**
     * Gets the final DOM document of the SVG view.
     *
     * @return the SVG document or null if the view could not be created.
     */
    public Document getDocument() {
        return getDocument(false);
    }

    /**
     * Gets the current DOM document for the SVG view, either the original user-supplied wrapper,
     * or the internally created final wrapper.
     *
     * @param orig if true, get original document, or final document if false.
     *
     * @return the SVG document.
     */
    public Document getDocument(boolean orig) {
        if (orig) {
            if (svgView != null) {
                // Once the view exists it is the only holder of the document.
                return svgView.getDocument();
            } else {
                // Returns the temporary document without building the view.
                ensureDocument();
                return svgDocument;
            }
        }
        ensureSvgView();
        return svgView == null ? null : svgView.getDocument();
    }

    /**
     * Gets the outline of the SVG view.
     *
     * @return the outline or null if the view could not be created.
     */
    public Shape getOutline() {
        ensureSvgView();
        return svgView != null ? svgView.getOutline() : null;
    }

    /**
     * Returns null, not an empty collection, when the view cannot be built.
     */
    public Collection<SvgImage.LinkArea> getLinks() {
        ensureSvgView();
        if (svgView != null) {
            return svgView.getLinkAreas();
        } else {
            return null;
        }
    }
}
