/*
 * Backs an HTML canvas element with a drawable surface, and forwards size, pixel size, painting,
 * clearing and snapshot calls to that surface. Size or pixel size changes reset any active
 * context. ensureBitmap swaps a vector surface for a raster Bitmap by replaying its drawing onto
 * it. getContext hands out a single context, 2d or webgl, gated by enable flags, and disabling the
 * matching type drops it and clears the surface. Exports go through a lazily created
 * DataURLEncoder, and registered listeners are told of bitmap changes and scroll requests.
 */
package com.dallator.xml.replacedElements.canvas;

import com.dallator.xml.core.model.dom.html.HTMLCanvasElement;
import com.dallator.xml.replacedElements.canvas.g2d.CanvasContext2D;
import com.dallator.xml.replacedElements.canvas.g2d.ImageProvider;
import com.dallator.dom.html.canvas.webgl.CanvasContextWebGL;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Starts on a VectorBitmap surface and switches to a raster Bitmap in ensureBitmap unless
 * avoidRasterization is set. The defaults give a 300x150 canvas backed by a 600x300 image.
 */
public class Canvas implements ImageProvider.SizedPaintable {
  
  // Definitions
  
  public final static int WIDTH_DEFAULT_VALUE = 300;
  public final static int HEIGHT_DEFAULT_VALUE = 150;
  
  /**
   * Applied in the constructor, and setPixelSize falls back to it for factors outside 1 to 4.
   */
  public final static int PIXEL_SIZE_DEFAULT_VALUE = 2;
  
  public final static String CONTEXT_2D = "2d";
  public final static String CONTEXT_WEBGL = "webgl";

  // Instance variables
  
  private ImageProvider.WritableSizedPaintable surface = new VectorBitmap();
  /**
   * Checked by getContext: 2d contexts are allowed by default, webgl ones are not.
   */
  private boolean g2dEnabled = true;
  private boolean webGLEnabled = false;
  
  /**
   * Subclasses can set this to stop ensureBitmap from replacing the vector surface.
   */
  protected boolean avoidRasterization = false;
  
  private final HTMLCanvasElement canvasElement;
  /**
   * Holds the single context created by getContext. It is null until first requested, and null
   * again after its type is disabled.
   */
  private CanvasContext context;
  
  /**
   * Created on the first add and set back to null when the last listener is removed, so the fire
   * methods check for null.
   */
  private ArrayList<CanvasListener> canvasListeners;
  
  // The encoder is only created when required
  private DataURLEncoder dataURLEncoder;
  
  // Constructors
  
  public Canvas(HTMLCanvasElement canvasElement) {
    this.canvasElement = canvasElement;
    // Sizes are set before any context exists, so no reset is needed here.
    surface.setWidth(WIDTH_DEFAULT_VALUE);
    surface.setHeight(HEIGHT_DEFAULT_VALUE);
    surface.setPixelSize(PIXEL_SIZE_DEFAULT_VALUE);
  }

  public final HTMLCanvasElement getCanvasElement() {
    return canvasElement;
  }
  
  // Canvas element properties
  
  public void setWidth(final int value) {
    // Negative values fall back to the default, e.g. -1 gives 300, while zero is kept.
    int width = value >= 0 ? value : WIDTH_DEFAULT_VALUE;
    surface.setWidth(width);
    // Any existing context is reset after every call, even when the width does not change.
    if (context != null) {
      context.reset();
    }
  }
  
  public final int getWidth() {
    return surface.getWidth();
  }

  public void setHeight(final int value) {
    int height = value >= 0 ? value : HEIGHT_DEFAULT_VALUE;
    surface.setHeight(height);
    if (context != null) {
      context.reset();
    }
  }
  
  public final int getHeight() {
    return surface.getHeight();
  }
  
  /**
   * Values between 1 px and 4 px are supported.
   * NOTE that changing this value will clear the entire bitmap.
   */
  public void setPixelSize(final int factor) {
    // E.g. 0 or 5 becomes 2, while 3 is kept.
    int pixelSize = (factor < 1 || factor > 4) ? PIXEL_SIZE_DEFAULT_VALUE : factor;
    surface.setPixelSize(pixelSize);
    if (context != null) {
      context.reset();
    }
  }

  public final int getPixelSize() {
    return surface.getPixelSize();
  }
  
  // Surface methods
  
  public final Bitmap getBitmap() {
    // Returns null when the surface stays non-raster because avoidRasterization is set.
    ensureBitmap();
    return surface instanceof Bitmap ? (Bitmap)surface : null;
  }
  
  public final BufferedImage getBufferedImage() {
    return surface.getBufferedImage();
  }
  
  public final Graphics2D getGraphics2D() {
    return surface.getGraphics2D();
  }

  public void resetG2dTransform() {
    surface.resetG2dTransform();
  }
  
  public void ensureBitmap() {
    // Swaps only when rasterizing is allowed and the current surface does not already report
    // itself as raster.
    if (!avoidRasterization && !surface.isRaster()) {
      ImageProvider.WritableSizedPaintable tmp = surface;
      surface = new Bitmap();
      // Size and pixel size are copied before painting, so the old content is replayed onto a
      // Bitmap of the same dimensions.
      surface.setWidth(tmp.getWidth());
      surface.setHeight(tmp.getHeight());
      surface.setPixelSize(tmp.getPixelSize());
      // Replays the old surface onto the new surface's graphics with no extra transform.
      tmp.paint(getGraphics2D(), null);
      // Carries over the old transform so that drawing after the switch keeps the same coordinate
      // space.
      getGraphics2D().setTransform(tmp.getGraphics2D().getTransform());
    }
  }

	@Override
  public void paint(Graphics2D g2d, AffineTransform tx) {
    surface.paint(g2d, tx);
  }
  
  // Methods for exporting as image file
  
  public String toDataURL(String mimeType, 
                          Object... encoderOptions) {
    return encodeDataURL(false, mimeType, encoderOptions);
  }

  public String roToDataURLHD(String mimeType, 
                          Object... encoderOptions) {
    return encodeDataURL(true, mimeType, encoderOptions);
  }
  
  private String encodeDataURL(boolean highResolution, String mimeType, 
                               Object... encoderOptions) {
    String dataURL = null;
    // The high resolution path encodes the full backing image, and the normal path uses the
    // scaled-down one.
    BufferedImage image = highResolution ? 
                            surface.getBufferedImage() : 
                            surface.getBufferedImageScaledDown();
    if (image != null) {
      // Created on the first export and reused for later ones.
      if (dataURLEncoder == null) {
        dataURLEncoder = new DataURLEncoder();
      }
      dataURL = dataURLEncoder.createDataURL(image, mimeType, encoderOptions);
      // A null or empty encoder result is handled the same way as a missing image.
      if (dataURL == null || dataURL.length() <= 0) {
        dataURL = "data:,"; // invalid data URL => return "null value"
      }
    } else {
          dataURL = "data:,"; // invalid data URL => return "null value"
    }
    return dataURL;
  }
  
  public void toBlob() {
    // TODO: implement me
    throw new RuntimeException("Method is not implemented");
  }
  
  // Context methods
  
  public void setG2DEnabled(final boolean value) {
    // Only a real change acts. Disabling while a 2d context is active discards it, clears the
    // surface and notifies listeners, while enabling only sets the flag.
    if (value != g2dEnabled) {
      g2dEnabled = value;
      if (!g2dEnabled) {
        if (context instanceof CanvasContext2D) {
          context.reset();
          context = null;
          surface.clear();
          fireBitmapChanged();
        }
      }
    }
  }

  public final boolean isG2DEnabled() {
    return g2dEnabled;
  }
  
  public void setWebGLEnabled(final boolean value) {
    // Mirrors setG2DEnabled, but for webgl contexts.
    if (value != webGLEnabled) {
      webGLEnabled = value;
      if (!webGLEnabled) {
        if (context instanceof CanvasContextWebGL) {
          context.reset();
          context = null;
          surface.clear();
          fireBitmapChanged();
        }
      }
    }
  }

  public final boolean isWebGLEnabled() {
    return webGLEnabled;
  }

  public Object getContext(String contextId, Object... contextOptions) {
    Object object = null;
    // A null or unrecognised id, or a disabled context type, yields null.
    if (contextId != null) {
      // create context - if possible
      if (contextId.equals(Canvas.CONTEXT_2D)) {
        if (g2dEnabled) {
          // The first successful request creates the context and runs initContext, and later
          // requests return the same instance.
          if (context == null) {
            context = new CanvasContext2D(this);
            initContext(contextId, context);
          }
          object = context;
        }
      } else {
        if (contextId.equals(Canvas.CONTEXT_WEBGL)) {
          if (webGLEnabled) {
            if (context == null) {
              context = new CanvasContextWebGL(this);
              initContext(contextId, context);
            }
            object = context;
          }
        }
      }
    }
    return object;
  }
  
  /**
   * Called once right after getContext creates a context, with the id that was requested.
   */
  protected void initContext(String contextId, CanvasContext context) {
    // hook for subclasses
  }
 
  // Canvas listener support
  
  public void addCanvasListener(CanvasListener listener) {
    if (listener != null) {
      if (canvasListeners == null) {
        canvasListeners = new ArrayList<CanvasListener>(4);
      }
      // Duplicates are not checked, so a listener added twice is notified twice.
      canvasListeners.add(listener);
    }
  }

  public void removeCanvasListener(CanvasListener listener) {
    if (listener != null && canvasListeners != null) {
      // Removes one occurrence, and the list is dropped once it is empty.
      canvasListeners.remove(listener);
      if (canvasListeners.isEmpty()) {
        canvasListeners = null;
      }
    }
  }

  public final void fireBitmapChanged() {
    if (canvasListeners != null) {
      // Listeners are called in the order they were added, and the size is read once before the
      // loop.
      for (int i = 0, size = canvasListeners.size(); i < size; i++) {
        canvasListeners.get(i).bitmapChanged();
      }
    }
  }

  public final void fireScrollRectToVisible(final Rectangle rectangle) {
    if (canvasListeners != null) {
      for (int i = 0, size = canvasListeners.size(); i < size; i++) {
        canvasListeners.get(i).scrollRectToVisible(rectangle);
      }
    }
  }

  // Implementation of ImageProvider.Paintable interface methods
  
  @Override
  public ImageProvider.SizedPaintable createSnapshot() {
    return surface.createSnapshot();
  }

  public void clear(Rectangle2D rect, Shape clip) {
    surface.clear(rect, clip);
  }

}
