/*
 * Wraps one BlockBox and turns its CSS into what PaintGroupRenderer needs: the opacity, a
 * blend-mode code and the filter property parsed into an ordered list of Effect objects. It also
 * works out bounds. getPaintBounds joins the visible parts of the box and its subtree and clips
 * them to the page bleed or continuous margin box, while expandBoundsByFilter grows a rectangle by
 * the summed effect margins, converted from CSS pixels to core units. As a ClipShape it paints its
 * own box through the view root's tree painter, and that is how the renderer draws the group into
 * an offscreen image. The finished paint is held behind a SoftReference, so a cached result can
 * vanish under memory pressure and then has to be rebuilt.
 */
package com.dallator.xml.core.view.css.paint;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.awt.ClipShape;
import com.dallator.util.css.CssValueUtil;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BaseFragment;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.image.RasterizationHints;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A box painted as a group, used for opacity, mix-blend-mode, isolation and filter effects.
 */
public class PaintGroup implements ClipShape {

  protected final BlockBox view;
  /**
   * Null until setCachedPaint is called and again after clearCachedPaint; even when set, the
   * garbage collector may clear the referent at any time.
   */
  private SoftReference<ClipShape> cachedPaint;

  public BlockBox getView() {
    return view;
  }

  public PaintGroup(BlockBox view) {
    this.view = view;
  }

  public ClipShape getCachedPaint() {
    // Returns null both when nothing was cached and when the soft reference has been cleared, so
    // callers cannot tell the two cases apart.
    return cachedPaint != null ? cachedPaint.get() : null;
  }

  public void setCachedPaint(ClipShape p) {
    // Each call wraps the paint in a fresh reference; storing null reads back like an empty cache.
    cachedPaint = new SoftReference<>(p);
  }

  public void clearCachedPaint() {
    cachedPaint = null;
  }

  /**
   * Core (device) units per CSS pixel: the shadows' and filters' margins and blur radii are CSS
   * pixels, the group's bounds core units (25 per CSS pixel in the preview's 2400 dpi layout).
   */
  public float getDeviceScale() {
    return view.getViewRoot().getPixelConversionFactor();
  }

  /**
   * Returns the opacity of the layout box.
   */
  public float getOpacity() {
    return view.getOpacity();
  }

  public short getBlendMode() {
    // A stored code of 0 is reported as 6, the value PaintGroupRenderer treats as needing no
    // group; RenderedImagePaint maps only codes 496 to 510 to blend modes.
    short value = view.getCSSNumericalStringValue(CssProperty.MIX_BLEND_MODE);
    if (value == 0) {
      return 6;
    }
    return value;
  }

  public int getBlurPixelMargin() {
    // A positive supersampling hint becomes the offscreen image's pixels per CSS pixel; otherwise
    // SURROUND_PIXELS applies, e.g. a hint of 0 gives 2.
    int result = RasterizationHints.getSupersampling(view);
    return result > 0 ? result : PaintGroupRenderer.SURROUND_PIXELS;
  }

  @Override
  public void paint(Graphics g) {
    // Paints the box subtree with the box as both root and target; renderToImage calls this on a
    // graphics already scaled and translated to the raster.
    view.getViewRoot().getTreePainter().paintBoxInternal(view, view, (Graphics2D) g, true);
  }

  /**
   * A group with a filter makes its box the containing block of absolutely and fixed positioned
   * descendants.
   */
  public boolean isolatesPaint() {
    return hasFilter();
  }

  public boolean hasFilter() {
    // Uses the same test as getFilterEffects, so this can be true while the parsed list is empty,
    // e.g. when every item is an unknown function.
    return CssValueUtil.isNotNumber(view.getCSSValue(CssProperty.FILTER));
  }

  public List<PaintGroupRenderer.Effect> getFilterEffects() {
    // Parsed anew on every call; getFilterMargin and the renderer each trigger a separate parse.
    CSSValueImpl value = view.getCSSValue(CssProperty.FILTER);
    List<PaintGroupRenderer.Effect> effects = new ArrayList<>();

    if (CssValueUtil.isNotNumber(value)) {
      // Computed once and shared by every drop-shadow function in the value.
      int blurMargin = getBlurPixelMargin();

      // A single function yields at most one effect; a list keeps its order, which applyEffects
      // later follows, and drops entries that createFilterEffect rejects.
      if (value.isPrimitiveValue()) {
        // Single effect
        PaintGroupRenderer.Effect effect = createFilterEffect(value, blurMargin, view);
        if (effect != null) {
          effects.add(effect);
        }
      } else if (value.isValueList()) {
        // List of effects
        int len = value.getLength();
        for (int i = 0; i < len; i++) {
          PaintGroupRenderer.Effect effect = createFilterEffect((CSSValueImpl) value.item(i), blurMargin, view);

          if (effect != null) {
            effects.add(effect);
          }
        }
      }
    }

    return effects;
  }

  /**
   * Creates corresponding data object for a filter effect contained within a single CSS property value.
   */
  private static PaintGroupRenderer.Effect createFilterEffect(CSSValueImpl value, int blurPixelMargin, BlockBox owner) {
    // Items that are not functions are ignored instead of failing the whole list.
    if (!value.isFunction()) {
      return null;
    }
    CSSValueImpl param = value.getFunctionParams();
    PaintGroupRenderer.EffectType type;
    // A function written without an argument, such as brightness(), keeps the amount 1.
    float amount = 1f;
    switch (value.getFunctionName()) {
      case "blur":
        float resolution = owner.getViewRoot().getCssPixelResolution();
        // Blur builds its own effect type and needs the view root's CSS pixel resolution to
        // convert its length.
        return createBlurEffect(param, resolution);
      case "brightness":
        type = PaintGroupRenderer.EffectType.BRIGHTNESS;
        amount = param != null ? CssValueUtil.getFraction(param, false) : amount;
        break;
      case "contrast":
        type = PaintGroupRenderer.EffectType.CONTRAST;
        amount = param != null ? CssValueUtil.getFraction(param, false) : amount;
        break;
      case "grayscale":
        type = PaintGroupRenderer.EffectType.GRAYSCALE;
        amount = param != null ? CssValueUtil.getFraction(param, true) : amount;
        break;
      case "hue-rotate":
        type = PaintGroupRenderer.EffectType.HUE_ROTATE;
        // Unlike the other color functions, a missing or non-angle argument here gives 0 rather
        // than 1.
        amount = parseHueRotate(param);
        break;
      case "invert":
        type = PaintGroupRenderer.EffectType.INVERT;
        amount = param != null ? CssValueUtil.getFraction(param, true) : amount;
        break;
      case "opacity":
        type = PaintGroupRenderer.EffectType.OPACITY;
        amount = param != null ? CssValueUtil.getFraction(param, true) : amount;
        break;
      case "saturate":
        type = PaintGroupRenderer.EffectType.SATURATE;
        amount = param != null ? CssValueUtil.getFraction(param, false) : amount;
        break;
      case "sepia":
        type = PaintGroupRenderer.EffectType.SEPIA;
        amount = param != null ? CssValueUtil.getFraction(param, true) : amount;
        break;
      case "drop-shadow":
        // Reuses the shadow-list parser with no spec, which means inset shadows are rejected and
        // the blur multiplier is 1.
        return createShadowList(param, owner, blurPixelMargin, 1.0F, null);
      default:
        return null;
    }
    return new PaintGroupRenderer.ColorEffect(type, amount);
  }

  protected static PaintGroupRenderer.BlurEffect createBlurEffect(CSSValueImpl param, float resolution) {
    // A missing argument gives a zero-radius blur rather than null, so blur() still counts as an
    // effect.
    if (param == null) {
      return new PaintGroupRenderer.BlurEffect(0f);
    }
    // Two items give separate horizontal and vertical deviations, e.g. 4 and 0 blur only along x;
    // negative values are clamped to 0 in both branches.
    if (param.getLength() == 2) {
      float x = Math.max(((CSSValueImpl) param.item(0)).getFloatValue((short) 5, resolution), 0f);
      float y = Math.max(((CSSValueImpl) param.item(1)).getFloatValue((short) 5, resolution), 0f);
      return new PaintGroupRenderer.BlurEffect(x, y);
    }
    float stdDeviation = Math.max(param.getFloatValue((short) 5, resolution), 0f);
    return new PaintGroupRenderer.BlurEffect(stdDeviation);
  }


  protected static PaintGroupRenderer.DropShadow createDropShadow(CSSValueImpl.CSSValueSubList subList, BlockBox layoutBox, int blurPixelMargin, float blurMultip, boolean scaleSpread,
      boolean inlineSpecified) {
    float x = 0f;
    float y = 0f;
    float blurRadius = 0f;
    float spread = 0f;
    // Starts from the box's COLOR property and is replaced only if a color token appears.
    Color color = layoutBox.parseColor(CssProperty.COLOR);
    boolean inset = false;
    // Fewer than two tokens, e.g. a lone length, rejects the shadow outright.
    if (subList.length() < 2) {
      return null;
    }

    float resolution = layoutBox.getViewRoot().getCssPixelResolution();

    // valueIndex counts only lengths, which fill slots 0 to 3 as x, y, blur and spread. Color and
    // inset tokens decrement it so the later increment leaves it unchanged. For "red 2px 3px 4px",
    // red keeps slot 0, and the lengths become x, y and blur.
    int valueIndex = 0;
    for (int i = 0; i < subList.length(); i++) {
      CSSValueImpl child = subList.get(i);
      if (valueIndex == 0 && child.isAbsoluteLength()) {
        x = child.getFloatValue((short) 5, resolution) * blurPixelMargin;
      } else if (valueIndex == 1 && child.isAbsoluteLength()) {
        y = child.getFloatValue((short) 5, resolution) * blurPixelMargin;
      } else if (valueIndex == 2 && child.isAbsoluteLength()) {
        blurRadius = Math.max(child.getFloatValue((short) 5, resolution), 0f);
      } else if (valueIndex == 3 && child.isAbsoluteLength()) {
        spread = child.getFloatValue((short) 5, resolution) * blurPixelMargin;
      } else if (child.isColor()) {
        color = layoutBox.parseColor(child);
        valueIndex--;
      } else if (child.isIdentifier() && "inset".equals(child.getStringValue())) {
        inset = true;
        valueIndex--;
      } else {
        return null;
      }
      valueIndex++;
    }
    // scaleSpread is true only for a spec that uses padding. Filter drop-shadows, which have no
    // spec, therefore drop inset shadows, and a padding spec keeps only inset ones.
    if (inset != scaleSpread || (color != null && color.getAlpha() == 0)) {
      return null; // transparent or not of the requested kind
    }
    // Only the blur radius is multiplied by blurMultip; inlineSpecified becomes
    // DropShadow.hasSpec, which adds the offsets to its margin.
    return new PaintGroupRenderer.DropShadow(x, y, blurRadius * blurMultip, color, spread, inset, inlineSpecified);
  }


  /**
   * Creates a shadow list effect from a comma separated list of shadows.
   * Returns null if the list contains no valid shadow.
   */
  protected static PaintGroupRenderer.ShadowList createShadowList(CSSValueImpl value, BlockBox owner, int blurPixelMargin, float blurMultiplier, BoxShadowPainter.ShadowSpec spec) {
    // A value passing this numerical-string check yields no shadow list at all.
    if (value.isNumericalStringValue((short) 1)) {
      return null;
    }

    // Here inset only means a spec was supplied; it is passed as createDropShadow's
    // inlineSpecified argument, not as its inset filter.
    boolean inset = spec != null;
    boolean scaleSpread = spec != null && spec.isUsePadding();

    // Each comma-separated group is parsed on its own, so one invalid shadow does not discard the
    // others.
    int shadowCount = value.getSubListCount(CSSValueImpl.DelimiterType.COMMA);
    List<PaintGroupRenderer.DropShadow> shadows = new ArrayList<>(shadowCount * 2);
    for (int i = 0; i < shadowCount; i++) {
      CSSValueImpl.CSSValueSubList subList = value.getSubList(i, CSSValueImpl.DelimiterType.COMMA);
      PaintGroupRenderer.DropShadow shadow = createDropShadow(subList, owner, blurPixelMargin, blurMultiplier, scaleSpread, inset);
      if (shadow != null) {
        shadows.add(shadow);
      }
    }

    // An empty result becomes null, which createFilterEffect passes on as no effect.
    return shadows.size() > 0 ? new PaintGroupRenderer.ShadowList(shadows.toArray(new PaintGroupRenderer.DropShadow[shadows.size()]), spec) : null;
  }


  private static float parseHueRotate(CSSValueImpl param) {
    float result = 0;

    // Any argument that is not an angle, a length for example, is treated as 0.
    if (param != null && param.isAngle()) {
      result = param.getFloatValue((short) 12);
    }

    return result;
  }

  /////////////////////////////////////////////////////////////////////////////
  //
  //  Paint Bounds
  //
  /////////////////////////////////////////////////////////////////////////////

  public BoxRect getPaintBounds() {
    // Determine bounds of stuff to paint
    BoxRect positioningClip = new BoxRect();
    collectVisibleBounds(view, positioningClip, true);

    // Clip the bounds at the page box or at the margin box of the continuous box
    BoxRect clipRect;
    // Paged output clips to the page's bleed bounds and continuous output to the margin box;
    // intersecting means content outside them never enlarges the group.
    if (view.getViewRoot().isPagedMedia()) {
      clipRect = view.getPageBox().getBleedBounds();
    } else {
      clipRect = view.getContinuousBox().getMarginBox();
    }
    return positioningClip.intersection(clipRect);
  }

  /**
   * Recursively collect bounds of this box containing view.
   */
  private static void collectVisibleBounds(BlockBox view, BoxRect bounds, boolean isOwner) {
    // Visibility gates only this box's own contributions; the children are still visited below, so
    // a visible child of a hidden box still counts.
    if (view.isVisible()) {
      // Inline boxes with fragments use the bounds of their fragments and skip their children
      if (view.isInline() && ((InlineBox) view).isLineSplitted()) {
        BaseFragment fragment = ((InlineBox) view).getFirstFragment();

        if (fragment != null) {
          AwtUtils.addNonEmptyRectangle(bounds, fragment.getBorderBox());
          // Following fragments add their border box and their inflated content box
          for (fragment = fragment.getParentBox(); fragment != null; fragment = fragment.getParentBox()) {
            AwtUtils.addNonEmptyRectangle(bounds, fragment.getBorderBox());
            // Later fragments' content boxes are inflated by the same constant 6 used below for
            // text formatting contexts and markers without a size.
            AwtUtils.addNonEmptyRectangle(bounds, AwtUtils.inflateRectangle(fragment.getContentBox(), 6F));
          }

          return;
        }
      }
      // Collect border box of boxes with visible borders or backgrounds
      if (view.hasVisibleBorderStyles() || view.hasVisibleBackgroundStyles()) {
        AwtUtils.addNonEmptyRectangle(bounds, view.getBorderBox());
      }
      // Collect content of replaced boxes
      if (view.isReplacedElement()) {
        AwtUtils.addNonEmptyRectangle(bounds, view.getContentBox());
      }
      // Collect inflated content box of text formatting contexts
      if (view.isTextFormattingContext()) {
        AwtUtils.addNonEmptyRectangle(bounds, AwtUtils.inflateRectangle(view.getContentBox(), 6F));
      }
      // Collect list item marker
      if (view.getListItemMarker() != null) {
        BoxRect markerBounds = view.getListItemMarker().getRect();

        if (!view.getListItemMarker().hasSize()) {
          // Inflates the marker rectangle in place before adding it.
          AwtUtils.inflateRectangle(markerBounds, 6F);
        }

        AwtUtils.addNonEmptyRectangle(bounds, markerBounds);
      }
      // Collect anchor marker
      if (view.getAnchorMarkerData() != null) {
        AwtUtils.addNonEmptyRectangle(bounds, view.getAnchorMarkerData().getBounds());
      }
      // Collect outline if any
      if (view.getUsedOutlineWidth() > 0) {
        AwtUtils.addNonEmptyRectangle(bounds, view.computeOutlineRectangle());
      }
      // Collect bubbles
      if (view.getBubbleData() != null) {
        AwtUtils.addNonEmptyRectangle(bounds, view.getBubbleData().getBubbleBounds());
      }
      // Collect breaks
      if (view.hasBreakStyles()) {
        // The break painter extends bounds directly instead of returning a rectangle.
        view.getViewRoot().getBreakPainter().extendBounds(bounds, view);
      }
    }

    // Visits the whole subtree depth-first in sibling order.
    for (BlockBox child = view.getFirstChild(); child != null; child = child.getNextSibling()) {
      collectVisibleBounds(child, bounds, false);
    }
  }

  public int getFilterMargin() {
    int pixelMargin = 0;
    List<PaintGroupRenderer.Effect> effects = getFilterEffects();

    // Sums rather than takes the maximum, in CSS pixels: a blur with margin 6 followed by a shadow
    // list with margin 10 gives 16, and color effects add 0.
    for (PaintGroupRenderer.Effect e : effects) {
      pixelMargin += e.getMargin();
    }
    return pixelMargin;
  }

  public BoxRect getPaintGroupBounds() {
    return getView().getBoxViewPaintGroupBounds();
  }

  public BoxRect expandBoundsByFilter(BoxRect bounds) {
    // Converts the CSS-pixel margin to core units, e.g. 16 at scale 25 inflates by 400; a zero
    // margin leaves bounds alone, and the same object, changed in place, is returned.
    float filterMargin = getFilterMargin() * getDeviceScale();
    if (filterMargin > 0f) {
      AwtUtils.inflateRectangle(bounds, filterMargin);
    }
    return bounds;
  }

}
