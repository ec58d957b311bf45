/*
 * Renders a barcode4j barcode from the element. init copies the element tree into an Avalon
 * configuration, adds a resolved human-readable font, builds the generator and test-renders the
 * message attribute, recording any failure. Sizing and painting convert barcode4j millimetres to
 * CSS pixels through unitScale and pixelResolution, which updateStyle refreshes. On failure, a
 * fixed 800 by 25 box shows an error string instead. A DOMSubtreeModified listener repaints, and
 * release removes it, so init must run first.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ReplacedElementObjectFormatter;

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
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class BarcodeReplacedElement extends AbstractReplacedElement
{
    
    public static final String SOURCE_PROPERTY= "-ro-source";
    private BoxView boxView = null;
    /**
     * Millimetres in one inch, as given by CSSUnitConversion. Dividing millimetres by it gives
     * inches, and multiplying those by pixelResolution gives CSS pixels.
     */
    private static float unitScale = CSSUnitConversion.convertUnit(1.0f, CSSPrimitiveValue.CSS_IN, CSSPrimitiveValue.CSS_MM);
    /**
     * CSS pixels per inch; it is 96 until updateStyle reads the view root's value.
     */
    private float pixelResolution = 96.f;
    private EventTarget eventTarget = null;
    private EventListener eventListener = null;
    /**
     * Set by init when configuration or the test render throws; errorMessage then holds that
     * exception's message.
     */
    private boolean failed = false;
    private String errorMessage = "";
    private Element element = null;
    int deviceResolution = 96;
    private BarcodeGenerator generator = null;
    
    public BarcodeReplacedElement() 
    {
    }
    
    public void init()
    {
        boxView = ((ReplacedElementObjectFormatter) getReplacedElementView()).getBoxView();
        
        deviceResolution = boxView.getViewRoot().getOutputDeviceResolution();
        element = getReplacedElementView().getDOMElement();
        // The listener is registered before the try, so it exists even when generation fails, and
        // release can remove it.
        eventTarget = (EventTarget) element;
        eventListener = new MyEventListener();
        eventTarget.addEventListener("DOMSubtreeModified", eventListener, false);
        
        failed = false;
        try 
        {
            DefaultConfiguration cfg = toConfiguration((Element) element);
            configureFonts(cfg);
            generator = BarcodeUtil.getInstance().createBarcodeGenerator(cfg);
            // The SVG output is discarded. The call only makes a bad message or configuration fail
            // here, so failed is settled before sizing or painting.
            generator.generateBarcode(new SVGCanvasProvider(false, 0), ((Element) element).getAttribute("message").trim());
        } catch (Throwable e) {
            boxView.logException(e);
            failed = true;
            errorMessage = e.getMessage();
        }
    }
    
    public void updateStyle()
    {
        pixelResolution = (boxView.getViewRoot().getCssPixelResolution());
    }
    
    public void paintContent(Graphics2D g)
    {
        if (!failed) 
        {
            // Makes one user unit one millimetre; for example, with 96 and 25.4 the factor is
            // about 3.78 pixels per millimetre.
            g.scale(pixelResolution / unitScale, pixelResolution / unitScale);
             
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            
            try 
            {
                // The message is re-read and trimmed on every paint, and it is drawn with the
                // generator configured at init.
                generator.generateBarcode(new Java2DCanvasProvider(g, 0), ((Element) element).getAttribute("message").trim());
            } catch (Throwable e) {
                // Undoes the millimetre scale, then scales by pixelResolution/deviceResolution.
                // The text positions are pre-divided so they land at 7 and 17 in the incoming
                // space; for example, device 300 and CSS 96 give 21.875 and 53.125, which times
                // 0.32 are 7 and 17.
                g.scale(unitScale / pixelResolution, unitScale / pixelResolution);
                g.scale(pixelResolution / deviceResolution, pixelResolution / deviceResolution);
                g.drawString("BARCODE ERROR: " + e.getMessage(), 7 * deviceResolution / pixelResolution, 17 * deviceResolution / pixelResolution);
                g.scale(deviceResolution / pixelResolution, deviceResolution / pixelResolution);
                g.scale(pixelResolution / unitScale, pixelResolution / unitScale);
                boxView.logException(e);
            }
            // Each scale is paired with its inverse, so the transform returns to what the caller
            // passed, up to float rounding.
            g.scale(unitScale / pixelResolution, unitScale / pixelResolution);
        } else {
            // Same error text as the catch path, but there is no millimetre scale to undo here,
            // because that scale is applied only when init succeeded.
            g.scale(pixelResolution / deviceResolution, pixelResolution / deviceResolution);
            g.drawString("BARCODE ERROR: " + errorMessage, 7 * deviceResolution / pixelResolution, 17 * deviceResolution / pixelResolution);
            g.scale(deviceResolution / pixelResolution, deviceResolution / pixelResolution);
        }
    }
    
    public int getIntrinsicWidth()
    {
        // A failed element reserves 800 by 25 for its error text, and the check also avoids using
        // generator, which may be null after a failed init. Otherwise the width including the
        // quiet zone is converted: for example, 40 mm at 96 and 25.4 gives round(151.18) = 151.
        return failed ? 800 : (int) (Math.round(generator.calcDimensions(((Element) element).getAttribute("message").trim()).getWidthPlusQuiet() / unitScale * pixelResolution));
    }
    
    public int getIntrinsicHeight()
    {
        return failed ? 25 : (int) (Math.round(generator.calcDimensions(((Element) element).getAttribute("message").trim()).getHeightPlusQuiet() / unitScale * pixelResolution));
    }
    
    public void release()
    {
        eventTarget.removeEventListener("DOMSubtreeModified", eventListener, false);
        
        super.release();
    }
    
    /**
     * An event listener class that repaints the barcode when the element's subtree changes.
     */ 
    private class MyEventListener implements EventListener {
        public void handleEvent(Event event) {
            // Only repaints: the generator keeps the configuration built at init, while the
            // message is read again at paint time.
            getReplacedElementView().repaint();
        }
    }
    
 
    /**
     * Copies an element recursively into an Avalon configuration named by the element's local
     * name. Attributes are copied by local name, and each child element becomes a child
     * configuration. All character data children, comments included, are concatenated in order as
     * the value.
     */
    public DefaultConfiguration toConfiguration(Element e) 
    {
        DefaultConfiguration cfg = new DefaultConfiguration(e.getLocalName(), "dom-created");
        
        // Set attributes
        NamedNodeMap atts = e.getAttributes();
        int count = atts.getLength();
        for (int i = 0; i < count; i++) {
            Node att = atts.item(i);
            cfg.setAttribute(att.getLocalName(), att.getNodeValue());
        }
        // Add child elements
        boolean valueFound = false;
        StringBuffer value = new StringBuffer();
        NodeList children = e.getChildNodes();
        count = children.getLength();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                Node child = children.item(i);
                if (child instanceof Element) {
                    cfg.addChild(toConfiguration((Element) child));
                } else if (child instanceof CharacterData) {
                    value.append(((CharacterData) child).getData());
                    valueFound = true;
                }
            }
        }
        // The value is set only when some character data was seen, so an element with only child
        // elements gets no value.
        if (valueFound) {
            cfg.setValue(value.toString());
        }
        return cfg;
    }
    
    private void configureFonts(DefaultConfiguration cfg) throws Throwable 
    {
        // Default chain handed to the font matcher; any chosen fonts are prepended so they are
        // tried first.
        String fallbacks = "OCR-B,Helvetica,Arial,sans serif";
        // Sentinel returned when there is no human-readable-font child or value, meaning no font
        // was chosen.
        String humanReadableFontName = "nofontselected";
        String humanReadable = cfg.getChild("human-readable-font").getValue(humanReadableFontName);
        if (!humanReadable.equals(humanReadableFontName)) 
        {
            fallbacks = humanReadable + "," + fallbacks;
        }
       
        if (!humanReadable.equals(humanReadableFontName)) 
        {
            fallbacks = humanReadable + "," + fallbacks;
        }
        
        // Look for a font-name child of human-readable
        String nestedFontName = humanReadableFontName;
        // A copy of the human-readable child; only when it has children is its font-name read.
        // That nested name then heads the chain, for example "Mono,OCR-B,Helvetica,Arial,sans
        // serif".
        DefaultConfiguration humanCfg = new DefaultConfiguration(cfg.getChild("human-readable"));
        if (humanCfg != null && humanCfg.getChildren().length > 0) {
            nestedFontName = (humanCfg.getChild("font-name").getValue(humanReadableFontName));
        }
        // add the font-resolving chain
        if (!nestedFontName.equals(humanReadableFontName)) 
        {
            fallbacks = nestedFontName + "," + fallbacks;
        }
        
        // The font matcher resolves the comma list, with size 8 and both flags false, to one font;
        // its name feeds both entries below.
        String resolvedFontName = boxView.getViewRoot().getFontMatcher().getFontForList(fallbacks, 8f, false, false).getName();
        
        DefaultConfiguration fontCfg = null;
        // The resolved name is added as new children rather than replacing existing ones. A
        // human-readable/font-name pair is added only when human-readable had children, and a
        // human-readable-font entry is added in every case.
        if (humanCfg != null && humanCfg.getChildren().length > 0) {
            fontCfg = new DefaultConfiguration("font-name");
            fontCfg.setValue(resolvedFontName);
            DefaultConfiguration readCfg = new DefaultConfiguration("human-readable");
            readCfg.addChild(fontCfg);
            cfg.addChild(readCfg);
        }
        // Set resolved font on configuration
        fontCfg = new DefaultConfiguration("human-readable-font");
        fontCfg.setValue(resolvedFontName);
        cfg.addChild(fontCfg);
        
    }
}
