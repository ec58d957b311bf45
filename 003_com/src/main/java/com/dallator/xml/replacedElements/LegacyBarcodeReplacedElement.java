/*
 * Renders a barcode for the element with Barcode4J. init copies the element's DOM into an Avalon
 * configuration and adds fallback font names to it. It then creates the generator and does a trial
 * render, so a failure is found once; after that, size and paint report an error box instead.
 * Sizes and painting turn Barcode4J's millimetres into CSS pixels using pixelResolution, which
 * updateStyle refreshes. A DOM listener asks for a repaint on subtree changes until release
 * removes it.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.view.css.BlockBox;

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

/**
 * Replaced element for drawing a barcode
 * using the Barcode4J package.
 */
public class LegacyBarcodeReplacedElement extends AbstractReplacedElement {
	private static final String defaultFontNames = "OCR-B,Helvetica,Arial,sans serif";
	
  private BlockBox boxView = null;
  // one inch converted to millimetres
  private static float   referenceUnitSize = CSSUnitConversion.convertUnit(1, (short) 8, (short) 7);
  /**
   * Stays 96 until updateStyle copies the view root's value; size and paint divide it by
   * referenceUnitSize to get pixels per millimetre.
   */
  private float pixelResolution = 96f;   // CSS pixels per inch

  private EventTarget eventTarget = null;    // for case where attributes are modified on the fly.
  private final EventListener eventListener = new MyEventListener();

  /**
   * Set when building or the trial render throws; painting then shows errorMessage and the
   * intrinsic size is fixed at 800 by 25.
   */
  private boolean barcodeFailed = false;
  private String  errorMessage = "";
  private Element element = null;
  private BarcodeGenerator barcodeGenerator = null;


  @Override
  public void init() 
  {
    boxView = getBoxView();
    element = getReplacedElementView().getDOMElement();
    eventTarget = (EventTarget)element;

    // Added with capture false; release removes it with the same three arguments.
    eventTarget.addEventListener("DOMSubtreeModified", eventListener, false);
    barcodeFailed = false;

    try
    {
    	DefaultConfiguration configuration = buildConfiguration(element);
    	applyFontFallbacks(configuration);
	    barcodeGenerator = BarcodeUtil.getInstance().createBarcodeGenerator(configuration);
	    // The output of this trial render is thrown away; it makes a bad message fail here rather
	    // than on every paint.
	    barcodeGenerator.generateBarcode(new SVGCanvasProvider(false, 0), element.getAttribute("message").trim());
    }
    catch (Exception e)
    {
      // An exception with no cause and a message of its own is logged as a one-line warning with
      // the element's XML. Anything else goes through logException.
      if (e.getCause() == null && !StringUtils.isEmpty(e.getMessage()))
      {
        errorMessage = e.getMessage();
        boxView.getViewRoot().getLog().warning(("Barcode could not be created. " + e.getMessage() + " : " + NodeUtils.toXmlString(boxView.getNodeOrAnonymousNode())).replaceAll("\\s+", " "));
      }
      else
      {
        errorMessage = e.toString();
        boxView.logException(e, "Barcode could not be created");
      }
      barcodeFailed = true;
    }
  }


  @Override
  public void updateStyle()
  {
    pixelResolution = boxView.getViewRoot().getCssPixelResolution();
  }
  
  @Override
  public void paintContent(Graphics2D graphics)
  {
    if (!barcodeFailed)
    {
      try
      {
        // Example: at 96 pixels per inch and 25.4 mm per inch, one millimetre becomes about 3.78
        // pixels.
        graphics.scale(pixelResolution/ referenceUnitSize,  pixelResolution/ referenceUnitSize);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        
        barcodeGenerator.generateBarcode(new Java2DCanvasProviderExt(graphics, 0), element.getAttribute("message").trim());
        graphics.scale(referenceUnitSize / pixelResolution, referenceUnitSize / pixelResolution);
      }
      catch(Exception e)
      {
        // The scale is undone first, so the error text is drawn in pixel units.
        graphics.scale(referenceUnitSize / pixelResolution, referenceUnitSize / pixelResolution);
        drawErrorText("BARCODE ERROR: " + e.toString(), graphics);
        boxView.logException(e, "Unable to paint barcode");
      }
    }
    else
    {
      drawErrorText("BARCODE ERROR: " +  errorMessage, graphics);
    }

  }

  private void drawErrorText(String s, Graphics2D graphics)
  {
    getViewRoot().getFontMatcher().resolveFont("sans-serif", 16).applyTo(graphics);
    graphics.drawString(s, 0, 16);

  }

  
  @Override
  public float getIntrinsicWidth()
  {
    // Barcode4J gives millimetres including quiet zones. Dividing by mm per inch and multiplying
    // by pixels per inch gives pixels: 40 mm at 96 is about 151 px.
    return 
    		(float)( barcodeFailed ? 800.0 : 
    			barcodeGenerator.calcDimensions(element.getAttribute("message").trim()).getWidthPlusQuiet()
    			/ referenceUnitSize * pixelResolution);
  }
  
  @Override
  public float getIntrinsicHeight()
  {
    return barcodeFailed ? 25 : 
    	(float)(barcodeGenerator.calcDimensions( element.getAttribute("message").trim()).getHeightPlusQuiet() 
    			/ referenceUnitSize * pixelResolution);
  }

  // ----------------- Event handling ---------------------------

  @Override
  public void release()
  {
    eventTarget.removeEventListener("DOMSubtreeModified", eventListener, false);
    super.release();
  }

  private class MyEventListener implements EventListener
  {
    @Override
    public void handleEvent(Event event)
    {
      // Only repaints; the generator from init is kept, but paintContent reads the message
      // attribute again.
      getReplacedElementView().repaint();
    }

  }
  
  /**
   * Recursively copies a DOM element into a configuration. Attributes are keyed by local name, and
   * element children become child configurations. The data of every CharacterData child is joined
   * in order as the value, which is set only if such a child exists.
   */
  private DefaultConfiguration buildConfiguration(Element config) {
      DefaultConfiguration cfg = new DefaultConfiguration(
              config.getLocalName(), "dom-created");
      NamedNodeMap atts = config.getAttributes();
      int len = atts.getLength();
      for (int i = 0; i < len; i++) {
          Node att = atts.item(i);
          cfg.setAttribute(att.getLocalName(), att.getNodeValue());
      }
      boolean valueSet = false;
      StringBuffer value = new StringBuffer();
      NodeList children = config.getChildNodes();
      int clen = children.getLength();
      if (clen > 0) {
          for (int i = 0; i < clen; i++) {
              Node child = children.item(i);
              if (child instanceof Element) {
                  cfg.addChild(buildConfiguration((Element)child));
              } else if (child instanceof CharacterData) {
                  value.append(((CharacterData)child).getData());
                  valueSet = true;
              }
          }
      }
      if (valueSet) {
          cfg.setValue(value.toString());
      }
      return cfg;
  }

  /**
   * For each direct child of the root, builds a comma-separated font list with configured names in
   * front of the defaults and stores it as that child's human-readable-font. The builder is never
   * reset, so names from earlier children stay in front for later ones.
   */
  private void applyFontFallbacks(MutableConfiguration config) throws ConfigurationException {
	  StringBuilder value = new StringBuilder(defaultFontNames);
	  for (MutableConfiguration child : config.getMutableChildren()) {
		  Configuration hrf = child.getChild("human-readable-font", false);
		  appendFontName(value, hrf);
		  // font-name is read only when a human-readable child exists. Because it is inserted
		  // after the human-readable-font value, it comes first, for example
		  // Mono,Courier,OCR-B,Helvetica,Arial,sans serif.
		  if (child.getChild("human-readable", false) != null) {
			  Configuration fn = child.getChild("font-name", false);
			  appendFontName(value, fn);
		  }
		  // store the combined font list in a human-readable-font child moved to the end
		  String v = value.toString();
		  // The child is created if it is absent, so every child ends with a human-readable-font
		  // that holds the list.
		  MutableConfiguration temp = moveChildToEnd(child, "human-readable-font");
		  temp.setValue(v);
	  }
  }

private MutableConfiguration moveChildToEnd(MutableConfiguration parent, final String name) throws ConfigurationException {
	MutableConfiguration hrf = parent.getMutableChild(name, true);
	parent.removeChild(hrf);
	parent.addChild(hrf);
	return hrf;
}
  
  /**
   * Despite the name, this prepends the name and a comma. A missing node or an empty value leaves
   * the list unchanged.
   */
  private void appendFontName(final StringBuilder value, final Configuration fn) {
	  if (fn != null) {
		  String v = fn.getValue(null);
		  if (!StringUtils.isEmpty(v)) {
			  value.insert(0, ",");
			  value.insert(0, v);
		  }
	  }
  }


	/**
	 * Canvas provider that draws the human-readable text with the
	 * fonts of the view's font matcher.
	 */
	private class Java2DCanvasProviderExt extends Java2DCanvasProvider {
	    public Java2DCanvasProviderExt(Graphics2D graphics2D, int orientation) {
			super(graphics2D, orientation);
		}

		@Override
		public void deviceText(String text, double x1, double x2, double y,
				String fontName, double size, TextAlignment anchor) {
			TextFont currentFont = getViewRoot().getFontMatcher().resolveFont(fontName , (float)size);
			Graphics2D g2d = getGraphics2D();
			// This is the spare width of the slot, which is negative when the text is wider than
			// the slot. Example: x1 = 0, x2 = 30 and a text width of 24 give a gap of 6; with four
			// characters, spacePad is 6 / 3 = 2.
			float gap = (float) ((x2 - x1) - currentFont.getStringWidth(text, g2d.getFontRenderContext()));
			float spacePad = 0;
			if (text.length() > 1) {
				spacePad = gap / (text.length() - 1);
			}
			float delta;
			// With a gap of 6, centred text shifts by 3 and right-aligned text by 6. Justified
			// text starts at x1 and is spread by tracking instead.
			if (anchor == TextAlignment.TA_JUSTIFY) {
				if (text.length() > 1) {
					//no offset here, justified text is spread via tracking
					delta = 0;
				} else {
					//Centered text fallback
					delta = gap / 2;
				}
			} else if (anchor == TextAlignment.TA_CENTER) {
				delta = gap / 2;
			} else if (anchor == TextAlignment.TA_RIGHT) {
				delta = gap;
			} else {
				//Left aligned is default
				delta = 0;
			}
			Font oldFont = g2d.getFont();
			if (anchor == TextAlignment.TA_JUSTIFY && spacePad > 0) {
				// Tracking is relative to the font size, so a pad of 2 at size 10 gives 0.2. A pad
				// of zero or less skips this step.
				currentFont = currentFont.deriveFont2( Collections.singletonMap( TextAttribute.TRACKING, Double.valueOf( spacePad / size )
			                ) );
			}
			currentFont.applyTo(g2d);
			g2d.drawString(text, ((float)x1 + delta), (float)y);
			// Puts back the font that was current before applyTo, so later drawing on this
			// graphics keeps it.
			g2d.setFont(oldFont);
		}
	}
  
}
