/*
 * Turns the DOM element, with its attributes and child elements, into a Barcode4J configuration,
 * builds a generator from it, and draws the barcode for the trimmed "message" attribute. init
 * builds the generator and makes a trial generation to an SVG canvas. Any throwable there sets
 * hasError and stores its message; from then on, painting shows an error string and the intrinsic
 * size is a fixed 800 by 25. Barcode4J sizes are in millimetres, so sizing and painting convert
 * them with unitFactor and the CSS pixel resolution, which updateStyle refreshes. init must run
 * first, since it sets boxView, the element and the generator that the other methods use.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.krysalis.barcode4j.BarcodeGenerator;
import org.krysalis.barcode4j.BarcodeUtil;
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

/**
 * <code>BarcodeReplacedElement</code> renders a barcode configured by the
 * element's attributes and children, using Barcode4J.
 */
public class BarcodeReplacedElement extends AbstractReplacedElement {

    public static final String SOURCE_PROPERTY = "-ro-source";

    /**
     * Cached from getBoxView in init; updateStyle, font matching and exception logging all read
     * it.
     */
    private BoxView boxView = null;

    // millimetres per inch (units 8 and 7 of CSSUnitConversion)
    private static float unitFactor = CSSUnitConversion.convertUnit(1F, (short) 8, (short) 7);

    /**
     * CSS pixels per inch; 96 until updateStyle reads the value from the view root.
     */
    private float cssResolution = 96F;

    private EventTarget eventTarget = null;

    private EventListener eventListener = null;

    private boolean hasError = false;

    private String errorMessage = "";

    private Element barcodeElement = null;

    /**
     * Output device pixels per inch, read in init and used only to place and scale the error text.
     */
    int deviceResolution = 96;

    private BarcodeGenerator generator = null;

    @Override
    public void init() {
        boxView = getBoxView();
        deviceResolution = boxView.getViewRoot().getOutputDeviceResolution();
        barcodeElement = getReplacedElementView().getDOMElement();
        eventTarget = (EventTarget) barcodeElement;
        eventListener = new MyEventListener();
        eventTarget.addEventListener("DOMSubtreeModified", eventListener, false);
        hasError = false;
        try {
            // The font configuration must be added before the generator is created, because the
            // generator is built from this configuration.
            DefaultConfiguration cfg = toConfiguration(barcodeElement);
            addFontConfiguration(cfg);
            generator = BarcodeUtil.getInstance().createBarcodeGenerator(cfg);
            // The trial generation to an SVG canvas runs the configuration and message through the
            // generator once, so a failure is caught here and sets hasError before any painting.
            generator.generateBarcode(new SVGCanvasProvider(false, 0), barcodeElement.getAttribute("message").trim());
        }
        catch (Throwable iae) {
            // Catches Throwable, not only Exception, so any failure from the library switches the
            // element to the error display.
            boxView.logException(iae);
            hasError = true;
            errorMessage = iae.getMessage();
        }
    }

    @Override
    public void updateStyle() {
        cssResolution = boxView.getViewRoot().getCssPixelResolution();
    }

    @Override
    public void paintContent(Graphics2D graphics) {
        if (!hasError) {
            // Scaling by cssResolution / unitFactor makes one user unit one millimetre, so a width
            // of w millimetres covers w / unitFactor * cssResolution CSS pixels.
            graphics.scale(cssResolution / unitFactor, cssResolution / unitFactor);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

            try {
                // Generation is repeated on every paint, this time onto a Java2D canvas that draws
                // straight into the scaled graphics.
                generator.generateBarcode(new Java2DCanvasProvider(graphics, 0), barcodeElement.getAttribute("message").trim());
            }
            catch (Throwable iae) {
                // Undoes the millimetre scale, then scales by cssResolution / deviceResolution and
                // divides the text position by the same ratio. The text therefore lands at (7,17)
                // in the incoming coordinates. Example: device 192 and CSS 96 give scale 0.5 and a
                // drawn position of (14,34), which maps back to (7,17). The two later scales
                // restore the millimetre scale so the final unscale below still balances.
                graphics.scale(unitFactor / cssResolution, unitFactor / cssResolution);
                graphics.scale(cssResolution / deviceResolution, cssResolution / deviceResolution);
                graphics.drawString("BARCODE ERROR: " + iae.getMessage(), 7 * deviceResolution / cssResolution, 17 * deviceResolution / cssResolution);
                graphics.scale(deviceResolution / cssResolution, deviceResolution / cssResolution);
                graphics.scale(cssResolution / unitFactor, cssResolution / unitFactor);
                boxView.logException(iae);
            }
            // Removes the millimetre scale so the caller's graphics leaves this method with its
            // original scale.
            graphics.scale(unitFactor / cssResolution, unitFactor / cssResolution);
        }
        else {
            // Error from init: the same device-scale pattern without the millimetre scale, again
            // placing the text at (7,17) in the incoming coordinates.
            graphics.scale(cssResolution / deviceResolution, cssResolution / deviceResolution);
            graphics.drawString("BARCODE ERROR: " + errorMessage, 7 * deviceResolution / cssResolution, 17 * deviceResolution / cssResolution);
            graphics.scale(deviceResolution / cssResolution, deviceResolution / cssResolution);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // On error the width is a fixed 800. Otherwise the barcode width including quiet zones is
        // converted from millimetres to CSS pixels and rounded. The dimensions are recomputed from
        // the current message on every call.
        return hasError ? 800 : (int) Math.round(this.generator.calcDimensions(this.barcodeElement.getAttribute("message").trim()).getWidthPlusQuiet() / unitFactor * cssResolution);
    }

    @Override
    public int getIntrinsicHeight() {
        return hasError ? 25 : (int) Math.round(this.generator.calcDimensions(this.barcodeElement.getAttribute("message").trim()).getHeightPlusQuiet() / unitFactor * cssResolution);
    }

    @Override
    public void release() {
        eventTarget.removeEventListener("DOMSubtreeModified", eventListener, false);
        super.release();
    }

    /**
     * class MyEventListener repaints the barcode when the content of its
     * element changes.
     */
    private class MyEventListener implements EventListener {

        @Override
        public void handleEvent(Event event) {
            // Only requests a repaint: the generator from init is not rebuilt, but painting and
            // sizing reread the message attribute each time.
            getReplacedElementView().repaint();
        }

    }

    /**
     * Recursively mirrors the element. The configuration name is the local name, attributes become
     * configuration attributes keyed by local name, child elements become child configurations,
     * and all CharacterData children are concatenated into the value. Example: <ean-13
     * message="123"><height>15</height></ean-13> gives ean-13 with attribute message=123 and a
     * child height whose value is 15.
     */
    public DefaultConfiguration toConfiguration(Element n) {
        DefaultConfiguration cfg = new DefaultConfiguration(n.getLocalName(), "dom-created");
        NamedNodeMap attrs = n.getAttributes();
        int len = attrs.getLength();
        for (int i = 0; i < len; i++) {
            Node attr = attrs.item(i);
            cfg.setAttribute(attr.getLocalName(), attr.getNodeValue());
        }
        boolean hasValue = false;
        StringBuffer sb = new StringBuffer();
        NodeList childNodes = n.getChildNodes();
        len = childNodes.getLength();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                Node child = childNodes.item(i);
                if (child instanceof Element) {
                    cfg.addChild(toConfiguration((Element) child));
                }
                else if (child instanceof CharacterData) {
                    sb.append(((CharacterData) child).getData());
                    hasValue = true;
                }
            }
        }
        // An element with no character data children gets no value, so reading it with a default
        // yields that default.
        if (hasValue)
            cfg.setValue(sb.toString());
        return cfg;
    }

    /**
     * Builds a comma-separated font family list with any requested font names placed before the
     * fixed fallbacks. It then matches the list to a font at 8 points and writes the matched name
     * back into the configuration.
     */
    private void addFontConfiguration(DefaultConfiguration cfg) throws Throwable {
        String fontFamilies = "OCR-B,Helvetica,Arial,sans serif";
        String defaultFont = "nofontselected";
        // The sentinel "nofontselected" stands for no font requested, both here and for the
        // human-readable font-name below.
        String font = cfg.getChild("human-readable-font").getValue(defaultFont);
        if (!font.equals(defaultFont)) {
            fontFamilies = font + "," + fontFamilies;
        }
        if (!font.equals(defaultFont)) {
            fontFamilies = font + "," + fontFamilies;
        }
        String hrFont = defaultFont;
        DefaultConfiguration hr = new DefaultConfiguration(cfg.getChild("human-readable"));
        // A font-name is read only when the human-readable child has children of its own.
        if (hr != null && hr.getChildren().length > 0) {
            hrFont = hr.getChild("font-name").getValue(defaultFont);
        }
        if (!hrFont.equals(defaultFont)) {
            fontFamilies = hrFont + "," + fontFamilies;
        }
        // Priority order of the list: the human-readable font-name first, then
        // human-readable-font, then OCR-B, Helvetica, Arial and sans serif.
        java.awt.Font f = boxView.getViewRoot().getFontMatcher().matchFont(fontFamilies, 8.0F, false, false);
        String fontName = f.getName();
        DefaultConfiguration fontNameConfig = null;
        // The matched name goes into a new human-readable/font-name child only when the original
        // human-readable child had children. A new human-readable-font child is always added.
        if (hr != null && hr.getChildren().length > 0) {
            fontNameConfig = new DefaultConfiguration("font-name");
            fontNameConfig.setValue(fontName);
            DefaultConfiguration hrConfig = new DefaultConfiguration("human-readable");
            hrConfig.addChild(fontNameConfig);
            cfg.addChild(hrConfig);
        }
        DefaultConfiguration fontConfig = new DefaultConfiguration("human-readable-font");
        fontConfig.setValue(fontName);
        cfg.addChild(fontConfig);
    }

}
