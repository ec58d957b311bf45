/*
 * Backs an HTML canvas element with a Canvas drawing surface and keeps that surface's size equal
 * to the width and height attributes. Size changes reach the sync methods by two paths: the
 * setters, and the DOMAttrModified listeners registered in the constructor. When a 2d context is
 * created, CanvasExt installs color, font and image helpers that resolve through the window's
 * ViewRoot. It then applies the rasterization settings from the element's computed style.
 * toDataURL and getContext hand straight off to the Canvas.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.shorthands.FontShortHandProcessor;
import com.dallator.dom.html.HTMLCanvasElement;
import com.dallator.dom.html.HTMLVideoElement;
import com.dallator.dom.html.canvas.Canvas;
import com.dallator.dom.html.canvas.CanvasContext;
import com.dallator.dom.html.canvas.g2d.ColorParser;
import com.dallator.dom.html.canvas.g2d.FontParser;
import com.dallator.dom.html.canvas.g2d.ImageProvider;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.util.ColorConverter;
import com.dallator.xml.core.util.FontManager;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.net.URLStreamHandler;

import javax.imageio.ImageIO;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.html.HTMLImageElement;
import org.w3c.dom.views.AbstractView;

public class HTMLCanvasElementImpl extends HTMLElementImpl implements HTMLCanvasElement
{

  /**
   * One surface per element. getCanvas, the listeners and ViewRootImageProvider all work on this
   * same instance.
   */
  final Canvas canvas = new CanvasExt(this);

  public HTMLCanvasElementImpl(HTMLDocumentImpl owner, final String ns, final String localName) 
  {
    super(owner, ns, localName);
    // Each listener receives DOMAttrModified events and checks the attribute name itself. Passing
    // false registers the listeners for the bubbling phase, not capture.
    addEventListener("DOMAttrModified", new WidthListener(), false);
    addEventListener("DOMAttrModified", new HeightListener(), false);
  }
  
  @Override
  public void setWidth(final int width)
  {
    setAttribute("width", String.valueOf(width));
    // Syncs directly rather than relying on WidthListener. If the mutation event also fires, the
    // sync simply runs twice with the same value.
    syncCanvasWidth();
  }

  @Override
  public int getWidth()
  {
    // Passes the range 0 to Integer.MAX_VALUE and 300, the usual canvas default width, to the
    // shared attribute parser.
    return Utils.parseIntAttribute(getAttribute("width"), 0, Integer.MAX_VALUE, 300, false);
  }

  final void syncCanvasWidth()
  {
    // Parses with exactly the same arguments as getWidth so the surface size and the getter cannot
    // disagree.
    canvas.setWidth(Utils.parseIntAttribute(getAttribute("width"), 0, Integer.MAX_VALUE, 300, false));
  }

  @Override
  public void setHeight(final int height)
  {
    setAttribute("height", String.valueOf(height));
    syncCanvasHeight();
  }

  @Override
  public int getHeight()
  {
    // Same parsing as getWidth, but with 150, the usual canvas default height, in place of 300.
    return Utils.parseIntAttribute(getAttribute("height"), 0, Integer.MAX_VALUE, 150, false);
  }

  final void syncCanvasHeight()
  {
    canvas.setHeight(Utils.parseIntAttribute(getAttribute("height"), 0, Integer.MAX_VALUE, 150, false));
  }

  public final Canvas getCanvas()
  {
    return canvas;
  }

  @Override
  public String toDataURL(String type, Object... arguments)
  {
    return canvas.toDataURL(type, arguments);
  }

  public String roToDataURLHD(String type, Object... arguments)
  {
    return canvas.roToDataURLHD(type, arguments);
  }
  
  @Override
  public void toBlob()
  {
  }

  @Override
  public Object getContext(String type, Object... arguments)
  {
    return canvas.getContext(type, arguments);
  }

  final ViewRoot getViewRoot()
  {
    // Requires the owner document to be an HTMLDocumentImpl whose default view is a WindowImpl, or
    // the casts throw ClassCastException.
    return ((WindowImpl)((HTMLDocumentImpl)getOwnerDocument()).getDefaultView()).getViewRoot();
  }

  /**
   * Inner class, so the context setup can reach the enclosing element's document, computed style
   * and ViewRoot helpers.
   */
  final class CanvasExt extends Canvas
  {

    public CanvasExt(HTMLCanvasElement element)
    {
      super(element);
    }

    @Override
    protected void initContext(String id, CanvasContext context)
    {
      // Only the 2d context is configured here.
      if (id.equals("2d"))
      {
        // These property keys are how the 2d context finds the ViewRoot-based parsers and image
        // provider.
        context.putProperty("colorParser", new ViewRootColorParser());
        context.putProperty("fontParser", new ViewRootFontParser());
        context.putProperty("imageProvider", new ViewRootImageProvider());

        AbstractView defaultView = ((HTMLDocumentImpl)HTMLCanvasElementImpl.this.getOwnerDocument()).getDefaultView();
        // Without a WindowImpl view there is no computed style, and the context keeps only the
        // three helpers installed above.
        if (defaultView instanceof WindowImpl)
        {
          CSSStyleDeclaration style = ((WindowImpl)defaultView).getComputedStyle(HTMLCanvasElementImpl.this);
          if (style instanceof ComputedCSSStyleDeclaration)
          {
            try
            {
              // Each style property sits in its own try block, so a DOMException on one does not
              // skip the other.
              CSSValue value = ((ComputedCSSStyleDeclaration)style).getPropertyCSSValueSimple("-ro-rasterization-supersampling");
              if (value instanceof CSSValueImpl)
              {
                // The float is rounded to a whole pixel size; for example, 2.5 becomes 3 and 1.4
                // becomes 1.
                setPixelSize(Math.round(((CSSValueImpl)value).getFloatValue((short) 1)));
              }
            }
            catch (DOMException domException)
            {
              // Ignore
            }
            
            try
            {
              CSSValue value = ((ComputedCSSStyleDeclaration)style).getPropertyCSSValueSimple("-ro-rasterization");
              if (value instanceof CSSValueImpl)
              {
                // Only string values are compared. A missing property, a non-string value or any
                // word other than avoid or always leaves the Canvas defaults unchanged.
                if (((CSSValueImpl)value).isString())
                {
                  String rasterization = ((CSSValueImpl)value).getStringValue();
                  if ("avoid".equalsIgnoreCase(rasterization))
                  {
                    avoidRasterization  = true;
                  }
                  else if ("always".equalsIgnoreCase(rasterization))
                  {
                    // always makes the Canvas create its bitmap at once, while the context is
                    // still being set up.
                    ensureBitmap();
                  }
                }
              }
            }
            catch (DOMException domException)
            {
              // Ignore
            }
          }
        }
      }
    }
    
  }

  /**
   * Runs its hook only when the changed attribute has exactly the given name, compared
   * case-sensitively.
   */
  static class AttributeListener implements EventListener
  {

    private final String attributeName;

    public AttributeListener(String attributeName)
    {
      this.attributeName = attributeName;
    }
    
    @Override
    public void handleEvent(Event event)
    {
      try
      {
        // Assumes the event is a MutationEvent whose related node is the changed Attr.
        if (((Attr)((MutationEvent)event).getRelatedNode()).getName().equals(attributeName))
        {
          onAttributeChanged();
        }
      }
      catch (Throwable t)
      {
        // Every failure, including a cast failure, is printed and swallowed, so nothing propagates
        // out of the listener into event dispatch.
        t.printStackTrace();
      }
    }
    
    protected void onAttributeChanged()
    {
      // Do nothing
    }
    
  }
  
  /**
   * Non-static, so the hook can call syncCanvasWidth on the enclosing element.
   */
  final class WidthListener extends AttributeListener
  {

    public WidthListener()
    {
      super("width");
    }

    @Override
    protected void onAttributeChanged()
    {
      syncCanvasWidth();
    }
    
  }

  final class HeightListener extends AttributeListener
  {

    public HeightListener()
    {
      super("height");
    }
    
    @Override
    protected void onAttributeChanged()
    {
      syncCanvasHeight();
    }
    
  }

  /**
   * Returns null when there is no ViewRoot or no ColorConverter; otherwise it returns whatever the
   * converter gives.
   */
  final class ViewRootColorParser implements ColorParser
  {
    @Override
    public Color parseColor(String colorSpec)
    {
      Color result = null;
      ViewRoot root = getViewRoot();
      if (root != null)
      {
        ColorConverter colorConverter = root.getColorConverter();
        if (colorConverter != null)
        {
          result = colorConverter.convert(colorSpec);
        }
      }
      return result;
    }
  }

  final class ViewRootFontParser implements FontParser
  {
    @Override
    public Font parseFont(String fontSpec)
    {
      Font result = null;
      // A null or whitespace-only spec skips parsing and returns null.
      if (fontSpec != null && fontSpec.trim().length() > 0)
      {
        try
        {
          // Expands the CSS font shorthand into its longhand properties. The fixed indexes below
          // pick style (0), weight (2), size (3) and family (5).
          NonOMProperty[] font = new FontShortHandProcessor().resolveShortHandProperty(new NonOMProperty("font", fontSpec));
          if (font == null)
          {
            return null;
          }
          String family = font[5].getValue().getStringValue();
          float fontSize = font[3].getValue().getFloatValue((short) 5);
          boolean bold = FontManager.isBold(font[2].getValue());
          String style = font[0].getValue().getStringValue();
          // Both italic and oblique map to an italic font; any other style gives a non-italic one.
          boolean italic = "italic".equalsIgnoreCase(style) || "oblique".equalsIgnoreCase(style);
          
          ViewRoot root = getViewRoot();
          if (root == null)
          {
            return null;
          }
          // The font is resolved only after parsing succeeds, so a missing ViewRoot or FontManager
          // returns null without a lookup.
          FontManager fontManager = root.getFontMatcher();
          if (fontManager == null)
          {
            return null;
          }
          result = fontManager.findFont(family, fontSize, bold, italic);

        }
        catch (DOMException domexception)
        {
          // A DOMException from parsing is printed and the method returns null.
          domexception.printStackTrace();
        }
      }
      return result;
    }
  }  
  
  /**
   * Supplies drawable images to the 2d context. Images come from src, videos from their poster,
   * and canvases are returned as their own live surface.
   */
  final class ViewRootImageProvider implements ImageProvider
  {
    @Override
    public SizedPaintable getImage(HTMLImageElement image)
    {
      return ScaledImage.create(loadImage(image, "src"));
    }

    @Override
    public SizedPaintable getImage(HTMLCanvasElement canvas)
    {
      // No copy is made. The other canvas's current surface is returned as is, and this requires
      // it to be an HTMLCanvasElementImpl.
      return ((HTMLCanvasElementImpl)canvas).getCanvas();
    }
    
    @Override
    public SizedPaintable getImage(HTMLVideoElement video)
    {
      return ScaledImage.create(loadImage(video, "poster"));
    }
    
    /**
     * Checks the ViewRoot's image pool first and only falls back to loading from the network when
     * the pool has no match.
     */
    private java.awt.Image loadImage(Node image, String urlAttr)
    {
      ViewRoot root = getViewRoot();
      if (root != null)
      {
        // From image pool.
        java.awt.Image img = root.getImagePool().lookupImage(image.getBaseURI(), ((Element)image).getAttribute(urlAttr));
        if (img != null)
        {
          return img;
        }
        try
        {
          String baseURL = image.getBaseURI();
          String src = ((Element)image).getAttribute(urlAttr);
          URLStreamHandler handler = root.getURLStreamHandler();
          
          // A relative attribute value is resolved against the node's base URI, using the
          // ViewRoot's stream handler for both parsing and resolving. With no base URI, the value
          // is resolved on its own.
          java.net.URL url = UrlUtil.resolve(baseURL != null ? UrlUtil.parseUrl(baseURL, handler) : null, src, handler);
          // ImageIO.read returns null when no registered reader understands the data. That null
          // passes through just like a failed load.
          return ImageIO.read(UrlUtil.normalizeUrl(url, handler));
        }
        catch (Exception e)
        {
          // Image not found for whatever reason.
          return null;
        }
      }
      // Without a ViewRoot there is neither a pool nor a stream handler, so nothing is loaded.
      return null;
    }
    
  }  

}
