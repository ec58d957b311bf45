/*
 * Renders a barcode4j barcode described by a DOM element, whose attributes and child elements
 * become the generator configuration and whose "message" attribute is the encoded text. layout
 * must run first: it fetches the element, registers a subtree listener, builds the configuration
 * with a merged font list, creates the generator and does a trial SVG render so that encoding
 * errors are found before painting. paint and the size getters then either redraw through a Java2D
 * canvas scaled from millimetres to pixels at the current dpi, or fall back to a fixed-size error
 * text.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.CssUnit;
import com.dallator.css.dom.support.UnitConverter;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.util.Collections;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.apache.avalon.framework.configuration.MutableConfiguration;
import org.krysalis.barcode4j.BarcodeGenerator;
import org.krysalis.barcode4j.BarcodeUtil;
import org.krysalis.barcode4j.TextAlignment;
import org.krysalis.barcode4j.output.java2d.Java2DCanvasProvider;
import org.krysalis.barcode4j.output.svg.SVGCanvasProvider;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class BarcodeElement extends BaseReplacedElement {
    private static final String FALLBACK_FONTS = "OCR-B,Helvetica,Arial,sans serif";
    private LayoutBox context = null;

    /**
     * Millimetres per inch, used to convert between barcode units and pixels.
     */
    private static float unitScale = UnitConverter.convertUnits(1f, CssUnit.IN, CssUnit.MM);
    /**
     * Pixels per inch used in every millimetre-to-pixel conversion; updateStyle replaces this
     * default with the layout context's dpi.
     */
    private float dpi = 96f;
    private EventTarget eventTarget = null;
    private final EventListener changeListener = new BarcodeChangeListener();
    /**
     * Set by layout when configuration or the trial render throws; paint, getWidth and getHeight
     * then switch to the error-text path instead of touching generator.
     */
    private boolean failed = false;
    private String errorMessage = "";
    private Element element = null;
    private BarcodeGenerator generator = null;

    @Override
    public void layout() {
        // element, context and generator are all assigned here, so reset, paint and the size
        // getters depend on layout having run first.
        context = getPageContext();
        element = getContext().getElement();

        eventTarget = (EventTarget) element;
        // Any change below the element invalidates the layout, which leads to layout running again
        // and rebuilding the generator from the new attributes.
        eventTarget.addEventListener("DOMSubtreeModified", changeListener, false);

        failed = false;
        try {
            DefaultConfiguration cfg = buildConfiguration(element);
            applyFonts(cfg);
            BarcodeUtil util = BarcodeUtil.getInstance();
            generator = util.createBarcodeGenerator(cfg);
            // Trial render to a throwaway SVG canvas, so a message the symbology cannot encode
            // throws here and sets failed, not during paint.
            generator.generateBarcode(new SVGCanvasProvider(false, 0), element.getAttribute("message").trim());
        } catch (Exception e) {
            // An exception with no cause and a non-empty message is logged as a short warning,
            // with whitespace in the message and element XML collapsed to single spaces; every
            // other exception is logged with its stack trace.
            if (e.getCause() == null && !TextUtils.isEmpty(e.getMessage())) {
                errorMessage = e.getMessage();
                context.getLayoutContext().getLog().warn(("Barcode could not be created. " + e.getMessage() + " : " + NodeUtils.toXmlString(element)).replaceAll("\\s+", " "));
            } else {
                errorMessage = e.toString();
                context.getLog().throwable(e, "Barcode could not be created");
            }
            failed = true;
        }
    }

    @Override
    public void updateStyle() {
        dpi = context.getLayoutContext().getDpi();
    }

    @Override
    public void paint(Graphics2D g) {
        if (failed) {
            drawErrorText("BARCODE ERROR: " + errorMessage, g);
        } else {
            try {
                // Barcode coordinates are in millimetres; with unitScale at 25.4 and dpi 96 each
                // unit becomes about 3.78 pixels.
                g.scale(dpi / unitScale, dpi / unitScale);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

                generator.generateBarcode(new TextDrawingCanvas(g, 0), element.getAttribute("message").trim());
                // Applies the inverse scale, so the caller's transform is back to its earlier
                // scale after a successful render.
                g.scale(unitScale / dpi, unitScale / dpi);
            } catch (Exception e) {
                // The inverse scale also runs on failure, so that the error text is drawn at pixel
                // scale.
                g.scale(unitScale / dpi, unitScale / dpi);
                drawErrorText("BARCODE ERROR: " + e.toString(), g);
                context.getLog().throwable(e, "Unable to paint barcode");
            }
        }
    }

    private void drawErrorText(String text, Graphics2D g) {
        RenderableFont errorFont = getOwnerPage().getContextFontContext().findFont("sans-serif", 16f);
        errorFont.applyFont(g);
        // The baseline sits at y 16, one font size down, so the 16-point text starts inside the
        // box.
        errorFont.drawString(g, text, 0f, 16f);
    }

    @Override
    public float getWidth() {
        // A failed barcode reserves an 800 by 25 pixel box for the error text; otherwise the width
        // includes the quiet zones, e.g. 30 mm at 96 dpi gives 30 / 25.4 * 96 ≈ 113 pixels.
        return (float) (failed ? 800f : generator.calcDimensions(element.getAttribute("message").trim()).getWidthPlusQuiet() / unitScale * dpi);
    }

    @Override
    public float getHeight() {
        return failed ? 25f : (float) (generator.calcDimensions(element.getAttribute("message").trim()).getHeightPlusQuiet() / unitScale * dpi);
    }

    @Override
    public void reset() {
        // eventTarget is set in layout, so reset expects layout to have run before it.
        eventTarget.removeEventListener("DOMSubtreeModified", changeListener, false);
        super.reset();
    }

    /**
     *
     * Help class for rebuilding on content changes
     *
     */
    private class BarcodeChangeListener implements EventListener {

        @Override
        public void handleEvent(Event evt) {
            getContext().invalidate();
        }
    }

    private DefaultConfiguration buildConfiguration(Element elem) {
        // Builds the configuration recursively: each attribute is copied under its local name,
        // each child element becomes a child configuration, and the character data of direct
        // children is joined into the value.
        DefaultConfiguration cfg = new DefaultConfiguration(elem.getLocalName(), "dom-created");

        NamedNodeMap attributes = elem.getAttributes();
        int len = attributes.getLength();
        for (int i = 0; i < len; i++) {
            Node attr = attributes.item(i);
            cfg.setAttribute(attr.getLocalName(), attr.getNodeValue());
        }

        boolean hasValue = false;
        StringBuilder value = new StringBuilder();

        NodeList children = elem.getChildNodes();
        len = children.getLength();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                Node child = children.item(i);
                if (child instanceof Element) {
                    cfg.addChild(buildConfiguration((Element) child));
                } else if (child instanceof CharacterData) {
                    // Comment nodes also implement CharacterData, so their data is joined into the
                    // value along with text and CDATA.
                    value.append(((CharacterData) child).getData());
                    hasValue = true;
                }
            }
        }
        if (hasValue) {
            cfg.setValue(value.toString());
        }

        return cfg;
    }

    private void applyFonts(MutableConfiguration cfg) throws ConfigurationException {
        // A single buffer for all children of the root, so font names found under an earlier child
        // remain in front of the fallbacks for every later child.
        StringBuilder fontFamily = new StringBuilder(FALLBACK_FONTS);

        for (MutableConfiguration subElement : cfg.getMutableChildren()) {
            appendFontFamily(fontFamily, subElement.getChild("human-readable-font", false));

            if (subElement.getChild("human-readable", false) != null) {
                // Inserted after the human-readable-font value, so font-name ends up first: "A"
                // and "B" give "B,A,OCR-B,Helvetica,Arial,sans serif".
                appendFontFamily(fontFamily, subElement.getChild("human-readable", false).getChild("font-name", false));
            }

            String completeFontName = fontFamily.toString();
            // getMutableChild with true creates human-readable-font if it is absent, so every
            // child gets the full list as its last child.
            MutableConfiguration hrFont = moveChildToEnd(subElement, "human-readable-font");
            hrFont.setValue(completeFontName);
        }
    }

    private MutableConfiguration moveChildToEnd(MutableConfiguration parent, String childName) throws ConfigurationException {
        MutableConfiguration child = parent.getMutableChild(childName, true);
        parent.removeChild(child);
        parent.addChild(child);
        return child;
    }

    private void appendFontFamily(StringBuilder fontString, Configuration font) {
        if (font != null) {
            String descriptor = font.getValue(null);
            if (!TextUtils.isEmpty(descriptor)) {
                // Inserting the comma and then the descriptor at index 0 prepends "descriptor," to
                // the list, giving it priority over the names already there.
                fontString.insert(0, ",");
                fontString.insert(0, descriptor);
            }
        }
    }

    /**
     * Help class for correct fonts for font-variation
     *
     */
    private class TextDrawingCanvas extends Java2DCanvasProvider {

        /**
         * Constructor.
         *
         * @param g2d
         * @param orientation
         */
        public TextDrawingCanvas(Graphics2D g2d, int orientation) {
            super(g2d, orientation);
        }

        @Override
        public void deviceText(String msg, double x1, double x2, double y1, String fontFamily, double fontSize, TextAlignment alignment) {
            RenderableFont userFont = getOwnerPage().getContextFontContext().findFont(fontFamily, (float) fontSize);
            Graphics2D g = getGraphics2D();

            // Compute extra spacing
            float extraSpacing = (float) (x2 - x1 - userFont.measureWidth(msg, g.getFontRenderContext()));
            // Extra spacing is the gap between the span the generator gives and the text's natural
            // width: a span of 30 and a width of 24 leave 6, which over "12345" is 6 / 4 = 1.5 per
            // gap.
            float letterSpacing = 0f;
            if (msg.length() > 1) {
                letterSpacing = extraSpacing / (msg.length() - 1);
            }
            // Compute starting position
            float startPos;
            // Justified text starts at the left edge and is spread by tracking; a single character
            // has no gaps, so it is centred instead.
            if (alignment == TextAlignment.TA_JUSTIFY) {
                if (msg.length() > 1) {
                    startPos = 0f;
                } else {
                    startPos = extraSpacing / 2f;
                }
            } else if (alignment == TextAlignment.TA_CENTER) {
                startPos = extraSpacing / 2f;
            } else if (alignment == TextAlignment.TA_RIGHT) {
                startPos = extraSpacing;
            } else {
                startPos = 0f;
            }
            // Keep the original font to restore it afterwards
            Font orig = g.getFont();
            // Tracking is given as a fraction of the font size, so 1.5 at size 10 becomes 0.15; it
            // is only applied when positive, so text wider than its span is not tightened.
            if (alignment == TextAlignment.TA_JUSTIFY && letterSpacing > 0f) {
                userFont = userFont.deriveWithAttributes(Collections.singletonMap(TextAttribute.TRACKING, letterSpacing / fontSize));
            }
            userFont.applyFont(g);
            userFont.drawString(g, msg, (float) x1 + startPos, (float) y1);
            // Restores the font that was current before drawing, so later graphics calls are
            // unaffected.
            g.setFont(orig);
        }
    }
}
