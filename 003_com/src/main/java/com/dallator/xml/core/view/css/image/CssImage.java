/*
 * Binds one image source to a BlockBox in a given render context, and answers size queries and
 * paints it for that box. load() first unloads any previous image, then builds a GradientRenderer
 * for gradient values or asks the view root's image pool for a loadable URL, attaching a
 * RepaintListener to the result. updateMetrics computes width, height, page selection, orientation
 * transform, flip flag and clip flag lazily and caches them until unload or a load callback clears
 * metricsValid. When an image finishes loading asynchronously, the listener queues a RelayoutTask
 * on the Swing event thread to relayout or repaint the box, and paint draws through
 * RasterizationHints.draw using the cached metrics.
 */
package com.dallator.xml.core.view.css.image;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.gradient.GradientDescriptor;
import com.dallator.xml.core.view.css.gradient.GradientRenderer;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.net.MalformedURLException;

import javax.swing.SwingUtilities;

/**
 * Abstraction for loading, unloading, etc a single image, registering data dependencies.
 */
public class CssImage {

   /**
    * Selects the fallback size getContextWidth and getContextHeight report when the image does not
    * supply its own size.
    */
   public static enum RenderContext {
      CONTEXT_UNDEFINED,
      CONTEXT_BACKGROUND_IMAGE,
      CONTEXT_LIST_STYLE_IMAGE,
      CONTEXT_BORDER_IMAGE,
      CONTEXT_CURSOR,
      CONTEXT_REPLACED_ELEMENT,
      CONTEXT_BACKGROUND_IMAGE_SLICED_HORIZONTALLY,
   }

   final BlockBox box;
   final RenderContext context;   
   /**
    * Null before load, after unload, or when the pool returns no resource; every size getter then
    * returns -1.
    */
   protected LoadedImage image;
   /**
    * Read by RelayoutTask after a load callback: true relays out the box, false only repaints it.
    */
   boolean needsLayout;
   RepaintListener imageListener;

   /**
    * Paging state is rebuilt on each updateMetrics pass, and only animated LazyImages are treated
    * as paged.
    */
   boolean isPaged = false;
   boolean metricsValid = false;
   int pageNumber = 1;
   String sourceArea = "";

   /**
    * Intrinsic size after orientation scaling, or -1 until updateMetrics has run with an image
    * present.
    */
   float width = -1f;
   float height = -1f;

   /**
    * Left null when there is no orientation or its transform is the identity, so paint can skip
    * the transformed Graphics copy.
    */
   AffineTransform orientationTransform = null;
   /**
    * When true, paint swaps the target width and height.
    */
   boolean rotated = false;
   
   boolean clipEnabled = true;
   
   public CssImage(BlockBox box, RenderContext context) {
      this.box = box;
      this.context = context;
   }

   public BlockBox getBox() {
      return box;
   }

   public RenderContext getContext() {
      return context;
   }
   
   public LoadedImage getImage() {
      return image;
   }

   /**
    * @return the display width of this image in CORE pixels (incl. scaling/resolution), or a value that is &lt; 0 if not yet available.
    */
   public float getWidth()
   {
      if (image != null) {
         // Uses the cached intrinsic width converted to core pixels if the image's isOpaque check
         // passes, and the context-dependent fallback otherwise.
         return image.isOpaque() ? toCorePixels(getCachedWidth()) : getContextWidth();
      }
      return -1f;
   }

   /**
    * @return the display height of this image in CORE pixels (incl. scaling/resolution), or a value that is &lt; 0 if not yet available.
    */
   public float getHeight()
   {
      if (image != null) {
         // Same split as getWidth, but the test here is isDisplayable.
         return image.isDisplayable() ? toCorePixels(getCachedHeight()) : getContextHeight();
      }
      return -1f;
   }

   /**
    * @return the intrinsic width of this image in image pixels (unscaled!), or a value that is &lt; 0 if not yet available.
    */
   public float getIntrinsicWidth()
   {
      if (image != null) {
         return getCachedWidth();
      }
      return -1f;
   }

   /**
    * @return the intrinsic height of this image in image pixels (unscaled!), or a value that is &lt; 0 if not yet available.
    */
   public float getIntrinsicHeight()
   {
      if (image != null) {
         return getCachedHeight();
      }
      return -1f;
   }

   private float getCachedWidth()
   {
      updateMetrics();
      return this.width;
   }

   private float getCachedHeight()
   {
      updateMetrics();
      return this.height;
   }

   /**
    * Does work only while metricsValid is false, so repeated getter and paint calls reuse one
    * computation until unload or onImageLoaded clears the flag.
    */
   private void updateMetrics()
   {
      if (!metricsValid) {
         // Resets the paging state first, so values from an earlier image never survive into a
         // non-paged one.
         isPaged = false;
         pageNumber = 1;
         sourceArea = "";

         if ((image instanceof LazyImage)) {
            LazyImage lazy = (LazyImage)image;
            if (lazy.isAnimated()) {
               isPaged = true;
               pageNumber =  RasterizationHints.getSourcePage(box);
               sourceArea = RasterizationHints.getSourceArea(box);
            }
         }

         // store the selected page's dimensions as image dimensions
         this.width = isPaged ? ((PagedImage)((LazyImage)image).resolve()).getPageWidth(pageNumber, sourceArea) : image.getWidth2();
         this.height = isPaged ? ((PagedImage)((LazyImage)image).resolve()).getPageHeight(pageNumber, sourceArea) : image.getHeight2();

         orientationTransform = null;
         rotated = false;

         // The supplier hands over the selected page's orientation for paged images or the image
         // metadata otherwise, and fromCss combines it with the orientation and resolution
         // properties.
         ImageOrientation orientation =
            ImageOrientation.fromCss(box.getComputedStyle().getPropertyCSSValueSimple(CssProperty.RO_IMAGE_ORIENTATION),
                                     box.getComputedStyle().getPropertyCSSValueSimple(CssProperty.RO_IMAGE_RESOLUTION),               
                                     () -> (isPaged ? ((PagedImage)((LazyImage)image).resolve()).getPageOrientation(pageNumber) : image.getMetadata()));

         if (orientation != null) {
               // The scaled size replaces the raw page or image size, so every later size query
               // reflects resolution and orientation.
               orientation.applyScale(width, height);

               width = orientation.getScaledWidth();
               height = orientation.getScaledHeight();
               orientationTransform = orientation.getTransform() != null && !orientation.getTransform().isIdentity() ?
                  orientation.getTransform() : null;
               rotated = orientation.isFlipped();
         }

         clipEnabled = box.getComputedStyle().getPropertyCSSValueSimple(CssProperty.RO_IMAGE_CLIP_PATH).getNumericalStringValue() == 511;

         metricsValid = true;
      }
   }

   /**
    * Fallback widths per context, for example a replaced element gets 300 and a cursor 32, both
    * converted to core pixels; an undefined context yields -1.
    */
   private float getContextWidth() {
      switch (context)
      {
         case CONTEXT_BACKGROUND_IMAGE:
         case CONTEXT_BACKGROUND_IMAGE_SLICED_HORIZONTALLY:
            return box.getPaddingBoxWidth();
         case CONTEXT_LIST_STYLE_IMAGE:
            return getListMarkerSize();
         case CONTEXT_BORDER_IMAGE:
            return box.getBorderBoxWidth();
         case CONTEXT_CURSOR:
            return toCorePixels(32f);
         case CONTEXT_REPLACED_ELEMENT:
            return toCorePixels(300f);
         case CONTEXT_UNDEFINED:
         default:
            return -1;
      }
   }

   private float getContextHeight() {
      switch (context)
      {
         case CONTEXT_BACKGROUND_IMAGE:
            return box.getPaddingBoxHeight();
         // For a box split into twins, the height is the sum over the twin chain, e.g. twins with
         // padding heights 40, 60 and 20 give 120.
         case CONTEXT_BACKGROUND_IMAGE_SLICED_HORIZONTALLY:
         {
            // sum up the heights of all twin boxes
            float height = 0;
            BlockBox child = box.getFirstTwin();
            while (child != null) {
               height += child.getPaddingBoxHeight();
               child = child.getNextTwin();
            }
            return height;
         }
         case CONTEXT_LIST_STYLE_IMAGE:
            return getListMarkerSize();
         case CONTEXT_BORDER_IMAGE:
            return box.getBorderBoxHeight();
         case CONTEXT_CURSOR:
            return toCorePixels(32f);
         case CONTEXT_REPLACED_ELEMENT:
            return toCorePixels(150f);
         case CONTEXT_UNDEFINED:
         default:
            return -1;
      }
   }

   /**
    * Returns the cap height of the list marker's font, or -1 when the box has no marker or the
    * marker has no font.
    */
   private float getListMarkerSize()
   {
      final ListItemMarker listItemMarker = box.getListItemMarker();
      if (listItemMarker != null) {
         final TextFont font = listItemMarker.getFont();
         if (font != null) {
            return font.getCapHeight(box.getViewRoot().getFontRenderContext());
         }
      }
      return -1f;
   }

   private float toCorePixels(float corePixel) {
      return box.getViewRoot().getCorePixel(corePixel);
   }

   /**
    * Loads the image.
    * @param needsLayout if true, then the parent view is laid out upon completion, else the parent is just repainted.
    */
   public void load(CSSValueImpl cssValue, boolean needsLayout)
      throws MalformedURLException
   {
      // Stored before unload so a RelayoutTask triggered later by this load reads the new setting.
      this.needsLayout = needsLayout;

      unload();

      // A gradient value takes precedence; only a non-gradient value with a loadable destination
      // goes to the image pool.
      final GradientDescriptor gradient = box.getViewRoot().getImageFactory().createGradient(box, cssValue);
      if (gradient != null) {
         this.image = new GradientRenderer(box, gradient);
      }
      else if (cssValue.isLoadableDestination()) {
         final ViewRoot viewRoot = box.getViewRoot();
         this.image = viewRoot.getImagePool().loadResource(box.getNodeOrAnonymousNode().getBaseURI(), cssValue.getStringValue(), viewRoot.isSynchronousImageLoading());

         // A null result from the pool leaves no image and no listener. A non-null result is cast
         // to LazyImage to register the listener.
         if (this.image != null) {
            imageListener = new RepaintListener();
            ((LazyImage)this.image).addListener(this.imageListener);
         }
      }
   }

   /**
    * Unloads the image, deregisters data dependencies.
    */
   public void unload()
   {
      // The listener is removed only from LazyImages and only when one was registered;
      // metricsValid is cleared even if nothing was loaded.
      if (this.image != null) {
         if ((this.image instanceof LazyImage) && (imageListener != null)) {
            ((LazyImage)this.image).removeListener(imageListener);
            this.imageListener = null;
         }
         this.image = null;
      }
      metricsValid = false;
   }

   /**
    * Paints the image.
    */
   public void paint(Graphics2D g, float x, float y, float w, float h)
   {
      updateMetrics();
      
      // Works on a copy of the Graphics, so the caller's transform stays untouched. Around the
      // origin (x, y), the copy scales image pixels to the target box, applies the orientation
      // transform and scales back, so the orientation takes effect in target coordinates. For
      // example, a 100x50 image drawn at 200x100 is scaled by 2, transformed, then scaled by 0.5.
      if (orientationTransform != null) {
         float imgW = (isPaged ? ((PagedImage)((LazyImage)image).resolve()).getPageWidth(pageNumber, sourceArea) : image.getWidth2());
         float imgH = (isPaged ? ((PagedImage)((LazyImage)image).resolve()).getPageHeight(pageNumber, sourceArea) : image.getHeight2());

         g = (Graphics2D)g.create();
         g.translate(x, y);
         g.scale(w / imgW, h / imgH);
         g.transform(orientationTransform);
         // A flipped orientation swaps the axes of the inverse scale to match the rotated image.
         if (rotated) {
            g.scale(imgH / h, imgW / w);
         } else {
            g.scale(imgW / w, imgH / h);
         }
         g.translate(-x, -y);
      }
      
      // After a rotation, drawing happens in the unrotated extents, so width and height trade
      // places.
      if (rotated) {
         float tmp = w;
         w = h;
         h = tmp;
      }
      
      // The previous clip is saved only when a clip is applied, so it is restored only in that
      // case.
      Shape prev = null;
      if (clipEnabled && (image instanceof LazyImage) && ((LazyImage)image).hasClip()) {
         prev = g.getClip();
         ((LazyImage)image).applyClip(g, x, y, w, h);
      }
      
      RasterizationHints.draw(image, box, g, x, y, w, h);
      
      if (prev != null) {
         g.setClip(prev);
      }
   }

   /**
    * Runs later on the Swing event thread and may find the image already unloaded.
    */
   final class RelayoutTask implements Runnable {
      @Override
      public void run() {
         if (image == null) {
            // the image was unloaded in the meantime
            return;
         }
         try {
            if (needsLayout) {
               box.invalidate(UpdateLevel.NEED_LAYOUT);
               box.validate();
            }
            else {
               box.repaint();
            }
         }
         catch (Exception e) {
            box.logException(e, "Unable to relayout image");
         }
         finally {
            // Sits in finally, so the view root is validated even when relayout or repaint throws.
            final ViewRoot viewRoot = box.getViewRoot();
            if (viewRoot != null) {
               viewRoot.validate();
            }
         }
      }
   }

   /**
    * Reacts only under asynchronous loading: it invalidates the cached metrics and queues a
    * RelayoutTask.
    */
   final class RepaintListener implements ImageListener {
      @Override
      public void onImageLoaded() {
         final ViewRoot viewRoot = box.getViewRoot();
         if ((viewRoot != null) && !viewRoot.isSynchronousImageLoading()) {
            // invalidate view metrics
            metricsValid = false;
            SwingUtilities.invokeLater(new RelayoutTask());
         }
      }

      @Override
      public void onImageFailed() {
      }
   }
}
