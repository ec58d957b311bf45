/*
 * Describes the rendering effects of one layout box, which are its CSS filters, opacity, blend
 * mode and paint area, and paints that box when asked. getFilterList turns the computed filter
 * property into EffectRenderer.Filter objects through parseFilterFunction. That method hands blur,
 * drop-shadow and hue angles to dedicated parsers and wraps the other functions as plain
 * FilterEffect amounts. getPaintBounds walks the box subtree to gather every area that may take
 * ink, then clips it to the page or container, while expandBounds grows a rectangle by the summed
 * filter extents. A softly referenced painter lets EffectRenderer reuse a built result across
 * calls.
 */
package com.dallator.xml.core.view.effect;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.util.awt.Paintable;
import com.dallator.util.css.CssValues;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.bubble.BubbleLine;
import com.dallator.xml.core.view.image.ImageRenderingHints;
import com.dallator.xml.core.view.inline.AbstractLayoutBox;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Defines an effect that applies to a box.
 */
public class BoxEffect implements Paintable {

    /**
     * The box whose styles are read and which paint draws; it is fixed for the lifetime of this
     * effect.
     */
    protected final LayoutBox box;

    /**
     * Cached painter is a softly cached Paintable object
     * describing an effect that can be rendered for this box alone.
     */
    private SoftReference<Paintable> cachedPainter;
    /**
     * Create a new BoxEffect for the given box.
     */
    public BoxEffect(LayoutBox aBox) {
        box = aBox;
    }

    public LayoutBox getBox() {
        return box;
    }
    public Paintable getCachedPainter() {
        // Null before any painter is set, after clearCachedPainter, and when the garbage collector
        // has reclaimed the softly held painter, so callers must be ready to rebuild it.
        return cachedPainter != null ? cachedPainter.get() : null;
    }

    public void setCachedPainter(Paintable cachedPainter) {
        // Each call wraps the painter in a fresh soft reference and replaces any earlier one; the
        // JVM may drop it under memory pressure.
        this.cachedPainter = new SoftReference<Paintable>(cachedPainter);
    }

    public void clearCachedPainter() {
        cachedPainter = null;
    }

    /**
     * The scale multiplicator at which the images should be supersampled.
     */
    public float getSupersampleScale() {
        // With 1.0, expandBounds adds the filter outset unchanged and EffectRenderer renders at
        // exactly getPixelScale.
        return 1.0f;
    }

    public float getOpacity() {
        return box.getOpacity();
    }

    public CssKeyword getMixBlendMode() {
        // createRenderer needs an offscreen pass for any value other than NORMAL.
        return box.getIdentValueOrInitial(CssProperty.MIX_BLEND_MODE);
    }

    /**
     * Number of supersampled pixels per every 100% displayed pixel.
     */
    public int getPixelScale() {
        // Also the factor by which drop-shadow offsets and spread are converted in getFilterList.
        return ImageRenderingHints.getSupersampling(box);
    }

    @Override
    public void paint(Graphics g) {
        // EffectRenderer calls this with a Graphics already scaled and translated onto an
        // offscreen image, so the section manager draws the box there rather than on screen; the
        // argument must be a Graphics2D or the cast fails.
        box.getLayoutContext().getSectionManager().paintNode(
                box, box, (Graphics2D) g, true);
    }

    public boolean hasFilter() {
        // True for any computed filter value other than none, even when none of its functions
        // parse into a filter.
        return CssValues.isNotNone(box.getCssValue(CssProperty.FILTER));
    }

    public List<EffectRenderer.Filter> getFilterList() {
        ComputedValue value = box.getCssValue(CssProperty.FILTER);
        List<EffectRenderer.Filter> filters = new ArrayList<EffectRenderer.Filter>();
        if (CssValues.isNotNone(value)) {
            // Read once, so every drop-shadow in the list uses the same scale.
            int pixelScale = getPixelScale();
            for (int i = 0, n = value.getItemCount(); i < n; i++) {
                EffectRenderer.Filter filter = parseFilterFunction(value.getItemAt(i), pixelScale, box);
                // Unsupported or malformed functions yield null and are dropped, so blur(2px)
                // foo(1) sepia(1) gives a list of two filters in source order, the order
                // applyFilters later runs them in.
                if (filter != null) {
                    filters.add(filter);
                }
            }
        }
        return filters;
    }

    /**
     * Parses a filter-function value into a filter effect, or returns null
     * if the value is not a supported filter function.
     */
    private static EffectRenderer.Filter parseFilterFunction(
            ComputedValue token, int pixelScale, LayoutBox aBox) {
        // Keywords and plain values are not filter functions.
        if (!token.isFunction()) {
            return null;
        }
        ComputedValue param = token.getFunctionParams();
        CssFunction name = token.getFunctionType();

        // A function without a recognised type has nothing to switch on.
        if (name == null) {
            return null;
        }

        switch (name) {
            case BLUR:
                // Relative lengths resolve against the layout context's default font size, not
                // against the box's own font.
                return parseBlurRadius(param, aBox.getLayoutContext().getDefaultFontSize());

            case BRIGHTNESS:
                return new EffectRenderer.FilterEffect(EffectRenderer.FilterType.BRIGHTNESS,
                        CssValues.floatOrDefault(param, false, 1));

            case CONTRAST:
                return new EffectRenderer.FilterEffect(EffectRenderer.FilterType.CONTRAST,
                        CssValues.floatOrDefault(param, false, 1));

            case DROP_SHADOW:
                // The drop-shadow filter passes no mode, so parseShadowList treats its shadows as
                // having no offset and rejects inset ones; a blur scale of 1 keeps the radius as
                // written.
                return parseShadowList(param, aBox, pixelScale, 1.0f, null);

            case GRAYSCALE:
                // Grayscale, invert, opacity and sepia pass true as the second argument, while
                // brightness, contrast and saturate pass false; every case passes 1 as the
                // fallback amount.
                return new EffectRenderer.FilterEffect(EffectRenderer.FilterType.GRAYSCALE,
                        CssValues.floatOrDefault(param, true, 1));

            case HUE_ROTATE:
                // A missing or non-angle parameter gives 0, meaning no rotation.
                return new EffectRenderer.FilterEffect(EffectRenderer.FilterType.HUE_ROTATE, parseHueAngle(param));

            case INVERT:
                return new EffectRenderer.FilterEffect(EffectRenderer.FilterType.INVERT,
                        CssValues.floatOrDefault(param, true, 1));

            case OPACITY:
                return new EffectRenderer.FilterEffect(EffectRenderer.FilterType.OPACITY,
                        CssValues.floatOrDefault(param, true, 1));

            case SATURATE:
                return new EffectRenderer.FilterEffect(EffectRenderer.FilterType.SATURATE,
                        CssValues.floatOrDefault(param, false, 1));

            case SEPIA:
                return new EffectRenderer.FilterEffect(EffectRenderer.FilterType.SEPIA,
                        CssValues.floatOrDefault(param, true, 1));

            default:
                return null;
        }
    }

    /**
     * Blur function may have a simple radius, or x- y-directional
     * radii.
     */
    protected static EffectRenderer.BlurEffect parseBlurRadius(ComputedValue token, float fontSize) {
        if (token != null) {
            // Three items are read as an x radius at index 0 and a y radius at index 2; the middle
            // item is not inspected.
            if (token.getItemCount() == 3) {
                ComputedValue rx = token.getItemAt(0);
                ComputedValue ry = token.getItemAt(2);
                if (rx.isAbsoluteLength() && ry.isAbsoluteLength()) {
                    // Negative radii clamp to 0.
                    float radiusx = Math.max(token.getItemAt(0).getFloatValue(CssUnit.PX, fontSize), 0);
                    float radiusy = Math.max(token.getItemAt(2).getFloatValue(CssUnit.PX, fontSize), 0);
                    return new EffectRenderer.BlurEffect(radiusx, radiusy);
                }
            } else if (token.isAbsoluteLength()) {
                // A single length blurs both axes equally.
                float radius = Math.max(token.getFloatValue(CssUnit.PX, fontSize), 0);
                return new EffectRenderer.BlurEffect(radius);
            }
        }
        // Null, relative or otherwise unsupported parameters fall back to a zero-radius blur
        // instead of dropping the filter.
        return new EffectRenderer.BlurEffect(0f);
    }

    /**
     * Drop shadow effect has a list of values as an argument, in order:
     * <code>&lt;offset-x&gt; &lt;offset-y&gt; &lt;blur-radius&gt;? &lt;spread-radius&gt;? &lt;color&gt;?</code>
     * <i>blur-radius</i> has to be a non-negative length (or 0 if absent);
     * all other lengths may be any number.
     */
    protected static EffectRenderer.DropShadow parseShadow(ComputedValue[] items,
            LayoutBox box, int pixelScale, float blurScale, boolean requireInset,
            boolean hasOffset) {

        float offsetX = 0f;
        float offsetY = 0f;
        float blurRadius = 0f;
        float spreadRadius = 0f;
        // Shadows without a colour item use the box's inherited text colour.
        Color color = box.getInheritedColor(CssProperty.COLOR);
        boolean inset = false;
        // Fewer than two items cannot hold both offsets.
        if (items.length < 2) {
            return null;
        }
        float fontSize = box.getLayoutContext().getDefaultFontSize();
        int i = 0;

        // i counts the lengths accepted so far: slot 0 is offset-x, 1 offset-y, 2 blur and 3
        // spread. A colour or inset keyword decrements i before the shared increment, so it takes
        // no slot and may appear anywhere. For example, red 2px 3px sets the colour, then
        // offsetX=2 and offsetY=3, and ends with i=2. A fifth length or any other item rejects the
        // whole shadow.
        for (ComputedValue item : items) {
            if (i == 0 && item.isAbsoluteLength()) {
                offsetX = item.getFloatValue(CssUnit.PX, fontSize);
                // Offsets and spread are multiplied by pixelScale here, while the blur radius is
                // scaled only by blurScale when the DropShadow is built.
                offsetX *= pixelScale;
            } else if (i == 1 && item.isAbsoluteLength()) {
                offsetY = item.getFloatValue(CssUnit.PX, fontSize);
                offsetY *= pixelScale;
            } else if (i == 2 && item.isAbsoluteLength()) {
                // Only the blur radius is clamped at 0; negative offsets and spread are kept.
                blurRadius = Math.max(item.getFloatValue(CssUnit.PX, fontSize), 0);
            } else if (i == 3 && item.isAbsoluteLength()) {
                spreadRadius = item.getFloatValue(CssUnit.PX, fontSize);
                spreadRadius *= pixelScale;
            } else if (item.isColor()) {
                color = box.computeColor(item);
                i--;
            } else if (item.isIdentValue(CssKeyword.INSET)) {
                inset = true;
                i--;
            } else {
                return null;
            }
            i++;
        }
        // requireInset separates inset from outer shadows, so each call keeps only the kind its
        // mode asks for.
        if (inset != requireInset || i < 2 || (color != null && color.getAlpha() == 0)) {
            // Skip shadows with a transparent color, too few lengths or not-matching inset
            return null;
        }
        return new EffectRenderer.DropShadow(offsetX, offsetY, blurRadius * blurScale,
                color, spreadRadius, inset, hasOffset);
    }

    /**
     * Parses the shadow(s), for box-shadow, text-shadow, and drop-shadow filter.
     */
    protected static EffectRenderer.ShadowList parseShadowList(
            ComputedValue aValue, LayoutBox box, int pixelScale,
            float blurScale, BoxShadowEffect.BoxShadowMode aMode) {
        if (aValue == null || aValue.isIdentValue(CssKeyword.NONE)) {
            return null;
        }

        // Only a non-null mode marks shadows as carrying offsets and can ask for inset shadows;
        // with null, any inset shadow is rejected.
        boolean hasOffset = aMode != null;
        boolean inset = hasOffset && aMode.isInset();
        int n = aValue.getSubListCount(CssValueExt.OperatorType.COMMA);
        List<EffectRenderer.DropShadow> result = new ArrayList<EffectRenderer.DropShadow>(n * 2);

        // Each comma-separated group is parsed on its own, and a rejected group does not affect
        // the others.
        for (int i = 0; i < n; i++) {
            EffectRenderer.DropShadow shadow = parseShadow(aValue.getSubList(i, CssValueExt.OperatorType.COMMA), box,
                    pixelScale, blurScale, inset, hasOffset);
            if (shadow != null) {
                result.add(shadow);
            }
        }
        // Null when no group survived, which getFilterList treats as no filter.
        return result.size() > 0 ? new EffectRenderer.ShadowList(
                result.toArray(new EffectRenderer.DropShadow[result.size()]), aMode)
                : null;
    }

    private static float parseHueAngle(ComputedValue value) {
        float angle = 0f;
        if (value != null) {
            if (value.isAngle()) {
                angle = value.getFloatValue(CssUnit.RAD);
            }
        }
        return angle;
    }

    /**
     * Paint bounds: the bounding rectangle of this box
     * including ink-overflow from children.
     */
    public FloatRect getPaintBounds() {
        FloatRect result = new FloatRect();
        accumulateBounds(box, result, true);

        FloatRect cr = null;
        // The area is clipped to the current page in paged layout, or to the continuous
        // container's rectangle otherwise, so ink never extends the effect image past them.
        if (box.getLayoutContext().isPaged()) {
            cr = box.getPageArea().getBounds();
        } else {
            cr = box.getContinuousContainer().getRectangle();
        }
        return result.intersectWith(cr);
    }

    private static void accumulateBounds(final LayoutBox aCurrent, final FloatRect aResult, boolean aRecursive) {

        // An invisible box adds nothing itself, but its children are still visited below.
        if (aCurrent.isVisible()) {
            // For a fragmented text box, each fragment adds its content bounds and its border
            // bounds widened by SHADOW_MARGIN.
            if (aCurrent.isInlineTextBox() && !((InlineTextBox)aCurrent).hasNoFragments()) {
                AbstractLayoutBox firstFragment = ((InlineTextBox)aCurrent).getFirstFragment();
                // If the text box reports fragments but the first one is null, it falls through to
                // the ordinary box handling below.
                if (firstFragment != null) {
                    GraphicsUtil.addNonEmpty(aResult, firstFragment.getContentRectCopy());
                    GraphicsUtil.addNonEmpty(aResult,
                            GraphicsUtil.inflateRect(firstFragment.getBorderRectCopy(), EffectRenderer.SHADOW_MARGIN));
                    AbstractLayoutBox fragment = firstFragment.getNextFragment();
                    while (fragment != null) {
                        GraphicsUtil.addNonEmpty(aResult, fragment.getContentRectCopy());
                        GraphicsUtil.addNonEmpty(aResult,
                                GraphicsUtil.inflateRect(fragment.getBorderRectCopy(), EffectRenderer.SHADOW_MARGIN));
                        fragment = fragment.getNextFragment();
                    }
                    // Returning here also skips this text box's children.
                    return;
                }
            }
            if (aCurrent.hasContent() || aCurrent.hasInlineContent()) {
                GraphicsUtil.addNonEmpty(aResult, aCurrent.getContentBounds());
            }
            if (aCurrent.hasBorder()) {
                GraphicsUtil.addNonEmpty(aResult, aCurrent.getBorderBounds());
            }
            if (aCurrent.hasShadow()) {
                // The SHADOW_MARGIN of 6 is a fixed allowance around the border box, not the
                // shadow's actual extent.
                GraphicsUtil.addNonEmpty(aResult,
                        GraphicsUtil.inflateRect(aCurrent.getBorderBounds(), EffectRenderer.SHADOW_MARGIN));
            }
            if (aCurrent.getDecoration() != null) {
                GraphicsUtil.addNonEmpty(aResult, aCurrent.getDecoration().getDecorationBounds());
            }
            if (aCurrent.getOutlineWidth() > 0) {
                GraphicsUtil.addNonEmpty(aResult, aCurrent.getOutlineBounds());
            }
            if (aCurrent.getAnchorMarkerData() != null) {
                GraphicsUtil.addNonEmpty(aResult, aCurrent.getAnchorMarkerData().getPaddedBounds());
            }
            if (aCurrent.hasExtraPaintBounds()) {
                // the bubble line and the break indicator paint beyond the box
                BubbleLine bubble = aCurrent.getLineBox();
                if (bubble != null) {
                    GraphicsUtil.addNonEmpty(aResult, bubble.getBounds());
                }
                if (aCurrent.hasLineBoxManager()) {
                    // The break indicator painter widens the result itself rather than returning a
                    // rectangle.
                    aCurrent.getContextBreakIndicatorPainter().expandBounds(aResult, aCurrent);
                }
            }
        }

        // Children are always visited, even if the current element itself adds no bounds
        LayoutBox child = aCurrent.getFirstChild();
        while (child != null) {
            // Recursion depth follows the depth of the box tree.
            accumulateBounds(child, aResult, false);
            child = child.getNextSibling();
        }
    }

    /**
     * The number of additional pixels that this layer needs to be rendered with.
     */
    public int getFilterOutset() {
        int extra = 0;
        // Extents add up across filters; a blur with extent 8 followed by a drop shadow with
        // extent 13 needs 21 extra pixels.
        for (EffectRenderer.Filter filter : getFilterList()) {
            extra += filter.getExtent();
        }
        return extra;
    }

    public FloatRect getLayoutBounds() {
        // Uses the box's own paint bounds rather than getPaintBounds above, and createRenderer
        // sizes its image from this rectangle.
        return getBox().getPaintBounds();
    }

    public FloatRect expandBounds(FloatRect r) {
        // Scaled by getSupersampleScale, which is 1.0 here, so an outset of 21 grows the rectangle
        // by 21.
        float extra = getFilterOutset() * getSupersampleScale();
        // A zero outset leaves r untouched.
        if (extra > 0) {
            GraphicsUtil.inflateRect(r, extra);
        }
        return r;
    }

}
