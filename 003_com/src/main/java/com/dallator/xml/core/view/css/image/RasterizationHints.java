package com.dallator.xml.core.view.css.image;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringUtil;
import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Rendering hints for rasterizing vector images. The hint values are taken
 * from CSS properties and passed on using a Graphics2D instance's
 * Rendering Hints.
 * @see RenderingHints
 */
public class RasterizationHints {

   /**
    * Custom property holding the rasterization mode.
    */
   public static final String RASTERIZATION_PROPERTY = "-ro-rasterization";
   public static final String EMPTY_STRING = "";
   private static final RasterizationKey RASTERIZATION_HINT = new RasterizationKey();

   /**
    * Custom property holding the supersampling factor applied when
    * rasterizing vector images.
    */
   public static final String SUPERSAMPLING_PROPERTY =
         "-ro-rasterization-supersampling";
   public static final int DEFAULT_SUPERSAMPLING = 2;
   private static final SupersamplingKey SUPERSAMPLING_HINT =
         new SupersamplingKey();

   /**
    * Default maximum rasterization buffer size in MByte.
    */
   public static final float DEFAULT_SCALE = 2f;

   private static final MaxSizeKey MAX_SIZE_HINT = new MaxSizeKey();

   /**
    * Custom property specifying the text handling for vectorization.
    */
   public static final String VECTORIZATION_TEXT_PROPERTY = "-ro-vectorization-text";
   public static final String EMPTY_TEXT = "";   
   private static final VectorizationTextKey VECTORIZATION_TEXT_HINT = new VectorizationTextKey();   
   
   
   /**
    * Sets the rasterization hints from the box's computed style for vector
    * images and renders the image.
    */
   static public void draw (LoadedImage image, BlockBox box, Graphics2D graphics, float x, float y, float width, float height) {
      Shape clip = null;
      // Vector hints are set only for vector images, whether given directly or wrapped in a lazy
      // image.
      if ((image instanceof VectorImage) || (image instanceof LazyImage && ((LazyImage)image).isVector())) {
         final VectorImage vector;
         if (image instanceof VectorImage) {
            vector = (VectorImage)image;
         } else {
            vector = (VectorImage)((LazyImage)image).resolve();
         }
         // A closed vector image draws with no clip; the old clip is restored after drawing.
         if (vector.isClosed()) {
            clip = graphics.getClip();
            graphics.setClip(null);
         }
         graphics.setRenderingHint(RASTERIZATION_HINT, StringUtil.toNonNullString(box.getComputedStyle()
               .getPropertyValueSimple(RASTERIZATION_PROPERTY)).trim());
         graphics.setRenderingHint(SUPERSAMPLING_HINT, getSupersampling(box));
         graphics.setRenderingHint(MAX_SIZE_HINT, getMaxRasterSize(box, DEFAULT_SCALE));
         graphics.setRenderingHint(VECTORIZATION_TEXT_HINT, StringUtil.toNonNullString(box.getComputedStyle()
               .getPropertyValueSimple(VECTORIZATION_TEXT_PROPERTY)).trim());
      }
      
      try {
         // page selection applies to non-animated paged images as well
         if (image instanceof LazyImage && ((LazyImage)image).resolve() instanceof PagedImage) {
            int page = getSourcePage(box);
            // A source page of 0 means none was set, so the first page is drawn.
            if (page == 0) {
               page = 1;
            }
            String area = RasterizationHints.getSourceArea(box);
            ((PagedImage)((LazyImage)image).resolve()).paintPage(page, graphics, x, y, width, height, area);
            if (clip != null) {
               graphics.setClip(clip);
            }
            return;
         }
      } catch (Exception e) {
         box.getViewRoot().getLog().throwable(e, "Unable to draw PagedImage");
      }
      
      box.getViewRoot().getTreePainter().getShapePainter().paintShape(image, box, graphics, x, y, width, height);
            
      if (clip != null) {
         graphics.setClip(clip);
      }
   
   }

   public static int getSourcePage(final BlockBox box) {
      final CSSValueImpl value = box.getComputedStyle().getPropertyCSSValueSimple(CssProperty.RO_SOURCE_PAGE);
      if (value != null && value.isPrimitiveValue() && value.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
         return Math.round(value.getFloatValue(CSSPrimitiveValue.CSS_NUMBER));
      }
      return 0;
   }
   
   public static String getSourceArea(final BlockBox box) {
      final CSSValueImpl value = box.getComputedStyle().getPropertyCSSValueSimple(CssProperty.RO_SOURCE_AREA);
      if (value != null && value.isString()) {
         return value.getStringValue();
      }
      return EMPTY_STRING;
   }
   
   /**
    * Applies the hints to the given VectorImage.
    * 
    * @param graphics
    * @param image
    */
   public static void applyHints(final Graphics2D graphics, final VectorImage image) {
      // Each hint falls back to a default when absent or of the wrong type, for example
      // supersampling 2 and max size -1 for no limit.
      String label = EMPTY_STRING;
      final Object labelHint = graphics.getRenderingHint(RASTERIZATION_HINT);
      if (labelHint instanceof String) {
         label = (String)labelHint;
      }
      image.setLabel(label);
      int count = DEFAULT_SUPERSAMPLING;
      final Object countHint = graphics.getRenderingHint(SUPERSAMPLING_HINT);
      if (countHint instanceof Integer) {
         count = ((Integer)countHint).intValue();
      }
      image.setCount(count);
      long offset = -1;
      final Object offsetHint = graphics.getRenderingHint(MAX_SIZE_HINT);
      if (offsetHint instanceof Long) {
         offset = ((Long)offsetHint).longValue();
      }
      image.setOffset(offset);
      String value = EMPTY_TEXT;
      final Object valueHint = graphics.getRenderingHint(VECTORIZATION_TEXT_HINT);
      if (valueHint instanceof String) {
         value = (String)valueHint;
      }
      image.setValue(value);
   }

   /**
    * Copies the rendering hints from the source to the target.
    * 
    * @param source
    * @param target
    */
   public static void copyHints(Graphics2D source, Graphics2D target) {
      target.setRenderingHint(SUPERSAMPLING_HINT,
            source.getRenderingHint(SUPERSAMPLING_HINT));
      target.setRenderingHint(MAX_SIZE_HINT, source.getRenderingHint(MAX_SIZE_HINT));
      target.setRenderingHint(RASTERIZATION_HINT,
            source.getRenderingHint(RASTERIZATION_HINT));
      target.setRenderingHint(VECTORIZATION_TEXT_HINT, source.getRenderingHint(VECTORIZATION_TEXT_HINT));
   }

   /**
    * @return a cache key built from the rasterization, supersampling,
    *         maximum buffer size and vectorization text hints.
    */
   public static String hintsKey(Graphics2D g) {
      return g.getRenderingHint(RASTERIZATION_HINT) + "+"
            + g.getRenderingHint(SUPERSAMPLING_HINT) + "+"
            + g.getRenderingHint(MAX_SIZE_HINT) + "+"
            + g.getRenderingHint(VECTORIZATION_TEXT_HINT);
   }

   /**
    * Returns the supersampling factor of the box, falling back to the one of
    * the nearest element box; -1 if none is specified.
    */
   public static int getSupersampling(BlockBox box) {
      // A value below 1 counts as unset, and the nearest element box is tried instead.
      int supersampling = readSupersampling(box);
      if (supersampling < 1) {
         supersampling = readSupersampling(findElementAncestor(box));
      }
      return supersampling;
   }

   /**
    * Reads specified CSS -ro-rasterization-supersampling, with defensive null
    * avoidance.
    */
   private static int readSupersampling(BlockBox box) {
      if (box != null) {
         try {
            CSSValueImpl supersampling = (CSSValueImpl) box.getComputedStyle()
                  .getPropertyCSSValueSimple(SUPERSAMPLING_PROPERTY);
            return supersampling == null ? -1 : Math.round(supersampling
                  .getFloatValue(CSSPrimitiveValue.CSS_NUMBER));
         }
         catch (DOMException e) {
            return -1;
         }
      }
      return -1;
   }

   /**
    * Finds the nearest box with an element node, starting at the given box;
    * null if that is the given box itself.
    */
   private static final BlockBox findElementAncestor(BlockBox box) {
      BlockBox ancestor = box;
      while ((ancestor != null)
            && ((ancestor.getNode() == null) || (ancestor.getNode().getNodeType() != Node.ELEMENT_NODE))) {
         ancestor = ancestor.getParent();
      }
      return ancestor != box ? ancestor : null;
   }

   public static long getMaxRasterSize(final BlockBox box,
         float defaultSize) {
      if (box != null) {
         final CSSValueImpl vmax = box.getComputedStyle()
               .getPropertyCSSValueSimple(
                     CssProperty.RO_RASTERIZATION_MAX_SIZE);
         if (vmax != null) {
            if (vmax.isNumericalStringValue((short) 1)) {
               return -1;
            } else if (vmax.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {
               final float vsize = vmax.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
               if (vsize > 0) {
                  defaultSize = vsize;
               }
            }
         }
      }
      // The size is in MByte; for example the default 2 gives 2 * 1024 * 1024 = 2097152. Zero or
      // less yields -1.
      return defaultSize <= 0f ? -1 : (long)(defaultSize * 1024f * 1024f);
   }

   /**
    * The four hint keys use distinct private ids so they cannot collide with each other.
    */
   private final static class RasterizationKey extends RenderingHints.Key {
      private RasterizationKey() {
         super(321001);
      }
      @Override
      public boolean isCompatibleValue(Object val) {
         return val instanceof String;
      }
   }

   private final static class SupersamplingKey extends RenderingHints.Key {
      private SupersamplingKey() {
         super(321002);
      }
      @Override
      public boolean isCompatibleValue(Object val) {
         return val instanceof Integer;
      }
   }

   private final static class VectorizationTextKey extends RenderingHints.Key {
      private VectorizationTextKey() {
         super(321003);
      }
      @Override
      public boolean isCompatibleValue(Object val) {
         return val instanceof String;
      }
   }
   
   private final static class MaxSizeKey extends RenderingHints.Key {
      private MaxSizeKey() {
         super(321004);
      }
      @Override
      public boolean isCompatibleValue(Object val) {
         return val instanceof Long;
      }
   }
}
