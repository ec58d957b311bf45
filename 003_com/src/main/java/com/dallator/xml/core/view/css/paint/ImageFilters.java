/*
 * Builds image pipelines from Batik rendered-image stages: CSS-filter-style color matrix
 * operations, Gaussian blurs, and drop shadows. Each public filter returns the source unchanged
 * when its parameter is the identity; otherwise it wraps the source via toCachable in a new stage.
 * drawShadows makes one layer per shadow, either a mask drawn from a ShadowSpec or a shifted copy
 * of the source, then colorizes and blurs it. It stacks the layers with OVER and, for boxes
 * without an opaque background, cuts the box shape out with OUT.
 */
package com.dallator.xml.core.view.css.paint;

import com.dallator.apache.batik.ext.awt.image.CompositeRule;
import com.dallator.apache.batik.ext.awt.image.PadMode;
import com.dallator.apache.batik.ext.awt.image.rendered.BufferedImageCachableRed;
import com.dallator.apache.batik.ext.awt.image.rendered.CachableRed;
import com.dallator.apache.batik.ext.awt.image.rendered.ColorMatrixRed;
import com.dallator.apache.batik.ext.awt.image.rendered.CompositeRed;
import com.dallator.apache.batik.ext.awt.image.rendered.GaussianBlurRed8Bit;
import com.dallator.apache.batik.ext.awt.image.rendered.PadRed;
import com.dallator.apache.batik.ext.awt.image.rendered.RenderedImageCachableRed;
import com.dallator.apache.batik.ext.awt.image.rendered.TranslateRed;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.CollectionUtils;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.paint.BoxShadowPainter.ShadowSpec;
import com.dallator.xml.core.view.css.paint.PaintGroupRenderer.DropShadow;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageFilters {
	public static RenderedImage blur(final RenderedImage src, final float radius) {
		// Written as !(radius > 0) so that zero, negative and NaN radii all return the source.
		if (!(radius > 0)) {
			return src;
		}
		return new GaussianBlurRed8Bit(ImageFilters.toCachable(src), radius, null);
	}

	public static RenderedImage blurXY(final RenderedImage src, final float radiusX, final float radiusY) {
		// Returns src only when neither radius is positive; one positive radius is enough to blur.
		if (!(radiusX > 0) && !(radiusY > 0)) {
			return src;
		}
		return new GaussianBlurRed8Bit(ImageFilters.toCachable(src), radiusX, radiusY, null);
	}

	public static RenderedImage brightness(final RenderedImage src, final float factor) {
		// Each matrix row gives one output channel (R, G, B, A) as weights of the input R, G, B, A
		// plus an offset column in 0–255 units. A factor of 0.5 halves each color channel and
		// leaves alpha as it is.
		if (factor != 1) {
			final float[][] matrix = {
					{ factor, 0, 0, 0, 0 },
					{ 0, factor, 0, 0, 0 },
					{ 0, 0, factor, 0, 0 },
					{ 0, 0, 0, 1, 0 },
			};
			return new ColorMatrixRed(ImageFilters.toCachable(src), matrix);
		} else {
			return src;
		}
	}

	public static RenderedImage contrast(final RenderedImage src, final float factor) {
		if (factor != 1) {
			// The offset keeps mid-gray fixed: factor 2 gives an offset of -127.5, so 127.5 maps
			// to 2·127.5 − 127.5 = 127.5 while darker and lighter values spread apart.
			final float offset = 255 * (1 - factor) / 2;
			final float[][] matrix = {
					{ factor, 0, 0, 0, offset },
					{ 0, factor, 0, 0, offset },
					{ 0, 0, factor, 0, offset },
					{ 0, 0, 0, 1, 0 },
			};
			return new ColorMatrixRed(ImageFilters.toCachable(src), matrix);
		} else {
			return src;
		}
	}

	public static RenderedImage grayscale(final RenderedImage src, final float amount) {
		// Amount 1 makes oma 0, so every row becomes the weights 0.2126/0.7152/0.0722 and the
		// pixel turns gray. Amounts at or below 0 skip the stage.
		if (amount > 0) {
			final float oma = 1 - amount;
			final float[][] matrix = {
					{ 0.2126f + 0.7874f * oma, 0.7152f - 0.7152f * oma, 0.0722f - 0.0722f * oma, 0, 0 },
					{ 0.2126f - 0.2126f * oma, 0.7152f + 0.2848f * oma, 0.0722f - 0.0722f * oma, 0, 0 },
					{ 0.2126f - 0.2126f * oma, 0.7152f - 0.7152f * oma, 0.0722f + 0.9278f * oma, 0, 0 },
					{ 0, 0, 0, 1, 0 },
			};
			return new ColorMatrixRed(ImageFilters.toCachable(src), matrix);
		} else {
			return src;
		}
	}

	public static RenderedImage hueRotate(final RenderedImage src, final float angle) {
		// The angle is in radians, as Math.cos and Math.sin take it; 0 skips the stage.
		if (angle != 0) {
			final float cos = (float) Math.cos(angle);
			final float sin = (float) Math.sin(angle);
			final float[][] matrix = {
					{ 0.213f + cos * 0.787f - sin * 0.213f, 0.715f - cos * 0.715f - sin * 0.715f, 0.072f - cos * 0.072f + sin * 0.928f, 0, 0 },
					{ 0.213f - cos * 0.212f + sin * 0.143f, 0.715f + cos * 0.285f + sin * 0.140f, 0.072f - cos * 0.072f - sin * 0.283f, 0, 0 },
					{ 0.213f - cos * 0.213f - sin * 0.787f, 0.715f - cos * 0.715f + sin * 0.715f, 0.072f + cos * 0.928f + sin * 0.072f, 0, 0 },
					{ 0, 0, 0, 1, 0 },
			};
			return new ColorMatrixRed(ImageFilters.toCachable(src), matrix);
		} else {
			return src;
		}
	}

	public static RenderedImage invert(final RenderedImage src, final float amount) {
		if (amount > 0) {
			// Amount 1 gives term1 = -1 and an offset of 255, so each channel c becomes 255 − c.
			// Amount 0.5 gives term1 = 0 and 127.5, a flat mid-gray.
			final float term1 = 1 - 2 * amount;
			final float term255 = 255 * amount;
			final float[][] matrix = {
					{ term1, 0, 0, 0, term255 },
					{ 0, term1, 0, 0, term255 },
					{ 0, 0, term1, 0, term255 },
					{ 0, 0, 0, 1, 0 },
			};
			return new ColorMatrixRed(ImageFilters.toCachable(src), matrix);
		} else {
			return src;
		}
	}

	public static RenderedImage opacity(final RenderedImage src, final float opacity) {
		// Only alpha is scaled, so 0.25 keeps a quarter of each pixel's alpha. Values of 1 or more
		// return the source.
		if (opacity < 1) {
			final float[][] matrix = {
					{ 1, 0, 0, 0, 0 },
					{ 0, 1, 0, 0, 0 },
					{ 0, 0, 1, 0, 0 },
					{ 0, 0, 0, opacity, 0 },
			};
			return new ColorMatrixRed(ImageFilters.toCachable(src), matrix);
		} else {
			return src;
		}
	}

	public static RenderedImage saturate(final RenderedImage src, final float amount) {
		// Amount 1 is the identity and is skipped. Amount 0 collapses every row to
		// 0.213/0.715/0.072, which is gray. Values above 1 push colors further from gray.
		if (amount != 1) {
			final float m20 = 0.213f + 0.787f * amount;
			final float m21 = 0.715f - 0.715f * amount;
			final float m22 = 0.072f - 0.072f * amount;
			final float[][] matrix = {
					{ m20, m21, m22, 0, 0 },
					{ 0.213f - 0.213f * amount, 0.715f + 0.285f * amount, 0.072f - 0.072f * amount, 0, 0 },
					{ 0.213f - 0.213f * amount, 0.715f - 0.715f * amount, 0.072f + 0.928f * amount, 0, 0 },
					{ 0, 0, 0, 1, 0 },
			};
			return new ColorMatrixRed(ImageFilters.toCachable(src), matrix);
		} else {
			return src;
		}
	}

	public static RenderedImage sepia(final RenderedImage src, final float amount) {
		if (amount > 0) {
			// oma is the share of the original color that is kept. Amount 1 gives oma 0 and the
			// full sepia weights, e.g. red = 0.393R + 0.769G + 0.189B; small amounts stay near the
			// identity.
			final float oma = 1 - amount;
			final float cr = 0.393f + 0.607f * oma;
			final float cg = 0.349f - 0.349f * oma;
			final float cb = 0.272f - 0.272f * oma;
			final float crr = 0.769f - 0.769f * oma;
			final float cgg = 0.686f + 0.314f * oma;
			final float cbg = 0.534f - 0.534f * oma;
			final float crb = 0.189f - 0.189f * oma;
			final float cgb = 0.168f - 0.168f * oma;
			final float cbb = 0.131f + 0.869f * oma;
			final float[][] matrix = {
					{ cr, crr, crb, 0, 0 },
					{ cg, cgg, cgb, 0, 0 },
					{ cb, cbg, cbb, 0, 0 },
					{ 0, 0, 0, 1, 0 },
			};
			return new ColorMatrixRed(ImageFilters.toCachable(src), matrix);
		} else {
			return src;
		}
	}

	public static RenderedImage drawShadows(final RenderedImage src, final float opacity, final ShadowSpec margins, final DropShadow... shadows) {
		// A padding-based spec means inset shadows, which renderShadowMask draws inverted.
		final boolean inverseRender = margins != null && margins.isUsePadding();
		final List<CachableRed> shadowPaints = new ArrayList<CachableRed>();
		// For each shadow: a box mask when a spec is given, otherwise the source shifted by its
		// rounded offset (2.5 becomes 3). The layer is filled with the shadow color, then blurred
		// by blur radius times opacity, e.g. 8 × 0.5 = 4.
		for (final DropShadow s : shadows) {
			final float o = s.getBlurRadius();
			final float x = s.getOffsetX();
			final float y = s.getOffsetY();
			final Color color = s.getColor();
			final float spread = s.getSpread();
			CachableRed sourceImage;
			if (margins != null) {
				sourceImage = ImageFilters.renderShadowMask(margins, inverseRender, spread, src, x, y);
			} else {
				sourceImage = ImageFilters.translateRed(ImageFilters.toCachable(src), Math.round(x), Math.round(y));
			}
			final CachableRed colored = ImageFilters.colorizeRed(sourceImage, color);
			final CachableRed blurred = ImageFilters.blurRed(colored, o * opacity);
			// Inserting at index 0 reverses the order, so the array's first shadow is composited
			// last.
			shadowPaints.add(0, blurred);
		}
		// An empty shadow array returns the source unchanged.
		if (shadowPaints.isEmpty()) return src;
		if (margins == null) {
			// Without a spec the source itself goes last, so it is composited after all of its
			// shadows.
			shadowPaints.add(ImageFilters.toCachable(src));
		}

		// add shadows
		CachableRed result = ImageFilters.compositeRed(shadowPaints, CompositeRule.OVER);

		// cut hole
		if (margins != null && !margins.hasOpaqueBackground()) {
			// The hole mask is the painting area shrunk by getSpreadOffset, passed negated, at
			// zero offset. OUT removes that shape from the stacked shadows so they do not show
			// through a box that is not opaque.
			final List<CachableRed> holeComposite = Arrays.<CachableRed>asList(ImageFilters.renderShadowMask(margins, inverseRender, -ImageFilters.getSpreadOffset(margins), src, 0, 0), result);
			result = ImageFilters.compositeRed(holeComposite, CompositeRule.OUT);
		}
		return result;
	}

	/**
	 * Reuses an existing CachableRed as it is, wraps a BufferedImage in its own adapter, and wraps
	 * anything else in the generic adapter.
	 */
	private static CachableRed toCachable(final RenderedImage src) {
		if (src instanceof CachableRed) return (CachableRed) src;
		if (src instanceof BufferedImage) return new BufferedImageCachableRed((BufferedImage) src);
		return new RenderedImageCachableRed(src);
	}

	private static CachableRed blurRed(final CachableRed src, final float opacity) {
		// A deviation of zero or less skips the blur stage.
		if (opacity > 0) {
			return new GaussianBlurRed8Bit(src, opacity, null);
		} else {
			return src;
		}
	}

	private static CachableRed translateRed(final CachableRed src, final int tx, final int ty) {
		if (tx != 0 || ty != 0) {
			return new TranslateRed(src, tx, ty);
		} else {
			return src;
		}
	}

	/**
	 * Replaces RGB with the color's channels and scales the source alpha by the color's alpha/255,
	 * so the mask's shape survives; alpha 128 keeps about half. A null color returns the source.
	 */
	private static CachableRed colorizeRed(final CachableRed src, final Color color) {
		if (color != null) {
			final float[][] matrix = {
					{ 0, 0, 0, 0, color.getRed() },
					{ 0, 0, 0, 0, color.getGreen() },
					{ 0, 0, 0, 0, color.getBlue() },
					{ 0, 0, 0, color.getAlpha()/255.f, 0 },
			};
			return new ColorMatrixRed(src, matrix);
		} else {
			return src;
		}
	}

	private static CachableRed compositeRed(final List<CachableRed> sources, final CompositeRule compositeRule) {
		// Returns null for an empty or null list, and the only element when there is just one
		// source.
		if (CollectionUtils.isEmpty(sources)) return null;
		if (sources.size() == 1) return sources.get(0);

		// Get the union of all destination rects (output rects)
		final Rectangle uRect = new Rectangle();
		for (final CachableRed source : sources) {
			final Rectangle rect = source.getBounds();
			AwtUtils.addNonEmptyRectangle(uRect, rect);
		}

		// Pad the first srcRed if needed
		if (uRect.width > 0 && uRect.height > 0 && !uRect.equals(sources.get(0).getBounds())) {
			sources.set(0, new PadRed(sources.get(0), uRect, PadMode.ZERO_PAD, null));
		}

		return new CompositeRed(sources, compositeRule);
	}

	/** Render a mask of the shadow */
	private static final CachableRed renderShadowMask(final ShadowSpec source, final boolean isInset, float spread, final RenderedImage image, final float dx, final float dy) {
		// The mask is an ARGB image the size of the source. It is drawn with the transform
		// captured in BoxShadowPainter.paint and then shifted by the shadow offset, converted to
		// core pixels.
		final BufferedImage bi = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = (Graphics2D) bi.getGraphics();
		AwtUtils.applyDefaultQualityHints(g);
		g.setTransform(source.getTransform3());

		// translate shadow offset
		g.translate(toCorePixels(dx, source), toCorePixels(dy, source));

		g.setColor(Color.BLACK);
		final BoxRect r = source.getPaintingArea();
		if (isInset) {
			// -2<<28 is -536870912, and the width 2·536870912 − 1 = 1073741823 gives a rectangle
			// that covers any reachable area. With SrcOut, the box shape drawn next clears a hole
			// and leaves black everywhere outside the box. Spread is negated because growing an
			// inset shadow shrinks the hole.
			int inflate = -2<<28;
			spread = -spread;
			g.fillRect(inflate, inflate, -2 * inflate - 1, -2 * inflate - 1);
			g.setComposite(AlphaComposite.SrcOut);
		}
		// Spread is truncated to whole core pixels, e.g. 2.7 becomes 2. A negative spread can
		// shrink the area to nothing, and then no shape is filled.
		AwtUtils.inflateRectangle(r, (int) toCorePixels(spread, source));
		if (r.width > 0 && r.height > 0) {
			Shape s = r;
			// When the border has a shape border, its clip shape, built over the inflated bounds,
			// replaces the plain rectangle.
			if (source.getBorder() != null && source.getBorder().getShapeBorder() != null) {
				s = source.getBorder().getShapeBorder().buildClipShape(r.x, r.y, r.x + r.width, r.y + r.height, source.getViewRoot().getShapeFactory());
			}
			g.fill(s);
		}

		g.dispose();
		return new BufferedImageCachableRed(bi);
	}

	private static float toCorePixels(final float value, final ShadowSpec source) {
		// The CSS value is divided by the spec's stack level (the blur margin that
		// BoxShadowPainter passes) and then converted by the view root.
		return source.getViewRoot().getCorePixel(value/source.getStackLevel());
	}

	/**
	 * Half of the smallest border width in CSS pixels if the border is simple, otherwise 0.
	 */
	private static float getSpreadOffset(final ShadowSpec source) {
		float spread = 0;
		// A border that is not simple gives 0, so the hole matches the painting area exactly. For
		// example, a minimum border width of 4 yields getCssPixel(2).
		if (source.getBorder() != null && source.getBorder().isSimple()) {
			final float borderWidth = source.getMinBorderWidth();
			spread = source.getViewRoot().getCssPixel(borderWidth/2);
		}
		return spread;
	}
}
