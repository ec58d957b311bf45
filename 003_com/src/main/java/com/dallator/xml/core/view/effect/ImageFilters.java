/*
 * Stateless image operations built as lazy Batik rendered-image chains. Colour filters apply a 4×5
 * matrix to 0–255 channel values. Each filter returns the source unchanged when its amount is
 * neutral. drawShadows builds each shadow from either the shifted image or a rendered box mask,
 * then tints, blurs and composites them. Inputs are wrapped as CachableRed first through
 * toCachable.
 */
package com.dallator.xml.core.view.effect;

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
import com.dallator.util.CollectionUtils;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.xml.core.util.FloatRect;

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

/**
 * A radius of zero or less returns the source itself, with no blur node.
 */
public static RenderedImage blur(RenderedImage source, float radius) {
	  if (radius > 0) {
			return new GaussianBlurRed8Bit(toCachable(source), radius, null);
		} else {
			return source;
		}
}

public static RenderedImage blurAxes(RenderedImage source, float radiusX, float radiusY) {
	  // Blurs when at least one axis is positive, so a horizontal-only blur is possible.
	  if ((radiusX > 0) || (radiusY > 0)) {
			return new GaussianBlurRed8Bit(toCachable(source), radiusX, radiusY, null);
		} else {
			return source;
		}
}

public static RenderedImage brightness(RenderedImage source, float v) {
	  // Scales red, green and blue by v and leaves alpha alone; v = 2 doubles each channel.
	  if (v != 1) {
			float[][] matrix = {
					{v, 0,0,0,0},
					{0,v,0,0,0},
					{0,0,v,0,0},
					{0,0,0,1,0}
			};
			return new ColorMatrixRed(toCachable(source), matrix);
		} else {
			return source;
		}
}

public static RenderedImage contrast(RenderedImage source, float v) {
	  if (v != 1) {
			// The offset keeps 127.5 fixed: with v = 0.5, d = 63.75, so 0 becomes 63.75, 255
			// becomes 191.25, and 127.5 stays 127.5.
			float d = 255*(1-v)/2f;
			float[][] matrix = {
					{v,0,0,0,d},
					{0,v,0,0,d},
					{0,0,v,0,d},
					{0,0,0,1,0}
			};
			return new ColorMatrixRed(toCachable(source), matrix);
		} else {
			return source;
		}
}

public static RenderedImage grayscale(RenderedImage source, float amount) {
	  if (amount > 0) {
			// v blends between the identity matrix (amount 0) and equal rows (amount 1), where
			// every channel becomes .2126R + .7152G + .0722B.
			float v = 1-amount;
			float[][] matrix = {
				{.2126f + .7874f * v, .7152f - .7152f * v, .0722f - .0722f * v, 0, 0},
	      {.2126f - .2126f * v, .7152f + .2848f * v, .0722f - .0722f * v, 0, 0},
	      {.2126f - .2126f * v, .7152f - .7152f * v, .0722f + .9278f * v, 0, 0},
	      {0,0,0,1,0}
			};
			return new ColorMatrixRed(toCachable(source), matrix);
		} else {
			return source;
		}
}

public static RenderedImage hueRotate(RenderedImage source, float amount) {
	  if (amount != 0) {
			// The amount is taken in radians, since it goes straight into Math.cos and Math.sin.
			float cos = (float) Math.cos(amount);
			float sin = (float) Math.sin(amount);
			float[][] matrix = {
					{.213f + cos * .787f - sin * .213f, .715f - cos * .715f - sin * .715f, .072f - cos * .072f + sin * .928f, 0, 0},
          {.213f - cos * .212f + sin * .143f, .715f + cos * .285f + sin * .140f, .072f - cos * .072f - sin * .283f, 0, 0},
          {.213f - cos * .213f - sin * .787f, .715f - cos * .715f + sin * .715f, .072f + cos * .928f + sin * .072f, 0, 0},
          {0,0,0,1,0}
			};
			return new ColorMatrixRed(toCachable(source), matrix);
		} else {
			return source;
		}
}

public static RenderedImage invert(RenderedImage source, float amount) {
	  if (amount > 0) {
			// amount 1 gives v = -1 and an offset of 255, so c becomes 255 − c. amount 0.5 gives v
			// = 0, turning every channel into 127.5.
			float v = 1-2*amount;
			float v2 = 255*amount;
			float[][] matrix = {
					{v,0,0,0,v2},
					{0,v,0,0,v2},
					{0,0,v,0,v2},
					{0,0,0,1,0},
			};
			return new ColorMatrixRed(toCachable(source), matrix);
		} else {
			return source;
		}
}

public static RenderedImage opacity(RenderedImage source, float amount) {
	  // Only alpha is multiplied by amount; amounts of 1 or more return the source.
	  if (amount < 1) {
			float[][] matrix = {
					{1,0,0,0,0},
					{0,1,0,0,0},
					{0,0,1,0,0},
					{0,0,0,amount,0},
			};
			return new ColorMatrixRed(toCachable(source), matrix);
		} else {
			return source;
		}
}

public static RenderedImage saturate(RenderedImage source, float amount) {
	  // amount 0 gives equal rows, a full desaturation; values above 1 push colours further from
	  // gray.
	  if (amount != 1) {
			float[][] matrix = {
					{.213f + .787f * amount,.715f - .715f * amount,.072f - .072f * amount,0,0},
					{.213f - .213f * amount,.715f + .285f * amount,.072f - .072f * amount,0,0},
					{.213f - .213f * amount,.715f - .715f * amount,.072f + .928f * amount,0,0},
					{0,0,0,1,0}
			};return new ColorMatrixRed(toCachable(source), matrix);
		} else {
			return source;
		}
}

public static RenderedImage sepia(RenderedImage source, float amount) {
	  if (amount > 0) {
			// amount 1 makes v = 0, which leaves the pure sepia rows; amount 0 returns early.
			float v = 1-amount;
			float[][] matrix = {
					{.393f + .607f * v,.769f - .769f * v,.189f - .189f * v,0,0},
	        {.349f - .349f * v,.686f + .314f * v,.168f - .168f * v,0,0},
	        {.272f - .272f * v,.534f - .534f * v,.131f + .869f * v,0,0},
	        {0,0,0,1,0}
			};
			return new ColorMatrixRed(toCachable(source), matrix);
		} else {
			return source;
		}
}

/**
 * Without a mask mode, each shadow is the image itself, shifted. With one, each shadow is a
 * rendered box mask and the source image is not drawn. An empty list returns the image unchanged.
 */
public static RenderedImage drawShadows(RenderedImage image, float pixelScale, BoxShadowEffect.BoxShadowMode maskMode, EffectRenderer.DropShadow... list) {
	  boolean inset = (maskMode != null) && maskMode.isInset();
		List<CachableRed> output = new ArrayList<CachableRed>();
		for (EffectRenderer.DropShadow shadow : list) {
			float scaledRadius = shadow.getAmount();
			float scaledOffsetX = shadow.getOffsetX();
			float scaledOffsetY = shadow.getOffsetY();
			Color color = shadow.getColor();
			float spread = shadow.getSpread();

			CachableRed input;
			if (maskMode != null) {
				input = renderShadowMask(maskMode, inset, spread, image, scaledOffsetX, scaledOffsetY);
			} else {
				input = toCachable(image);
				// Offsets are rounded to whole pixels, so 2.5 becomes 3.
				input = translateRed(input, Math.round(scaledOffsetX), Math.round(scaledOffsetY));
			}
			input = tintRed(input, color);
			// The blur radius is scaled by pixelScale here, while the mask path scales offsets
			// through the mode's own scale.
			input = blurRed(input, scaledRadius * pixelScale);

			// Prepending reverses the list, so the last shadow listed is first in the composite
			// input.
			output.add(0, input);
		}
		if (output.isEmpty())
			return image;

		// Only the unmasked path appends the source image, after all shadows.
		if (maskMode == null)
			output.add(toCachable(image));
		CachableRed result = compositeAll(output, CompositeRule.OVER);

		// Unless unclipped, the result is combined under OUT with the unshifted mask, shrunk by
		// half the border width.
		if (maskMode != null && !maskMode.isUnclipped()) {
			result = compositeAll(Arrays.asList(renderShadowMask(maskMode, inset, -spreadOf(maskMode), image, 0, 0), result), CompositeRule.OUT);
		}

		return result;
	}

  /**
   * Existing CachableRed objects are reused; other images are wrapped, with BufferedImage getting
   * its dedicated wrapper.
   */
  private static CachableRed toCachable(RenderedImage image) {
		if (image instanceof CachableRed) {
			return (CachableRed) image;
		} else if (image instanceof BufferedImage) {
			return new BufferedImageCachableRed((BufferedImage) image);
		} else {
			return new RenderedImageCachableRed(image);
		}
	}

	private static CachableRed blurRed(CachableRed input, float radius) {
	    if (radius > 0) {
	        return new GaussianBlurRed8Bit(input, radius, null);
	    } else {
	        return input;
	    }
	}

	private static CachableRed translateRed(CachableRed input, int dx, int dy) {
	    if (dx == 0 && dy == 0)
	      return input;

	    else
	        return new TranslateRed(input, dx, dy);
	}

	/**
	 * Every output pixel takes the colour's RGB as constants. Its alpha is the source alpha times
	 * the colour's alpha / 255, so only the source's shape survives.
	 */
	private static CachableRed tintRed(CachableRed input, Color color) {
	    if (color != null) {
	        return new ColorMatrixRed(input, new float[][] {
	            {0, 0, 0, 0, color.getRed()},
	            {0, 0, 0, 0, color.getGreen()},
	            {0, 0, 0, 0, color.getBlue()},
	            {0, 0, 0, color.getAlpha() / 255f, 0},
	        });
	    } else {
	        return input;
	    }
	}

	/**
	 * Returns null for a null or empty list and the sole element for one input. The list passed in
	 * is modified in place.
	 */
	private static CachableRed compositeAll(List<CachableRed> inputs, CompositeRule rule) {
	    if (CollectionUtils.isNullOrEmpty(inputs))
	        return null;

	    if (inputs.size() == 1)
	        return inputs.get(0);

	    Rectangle r = new Rectangle();
	    for (CachableRed cr : inputs)
	        GraphicsUtil.addNonEmpty(r, cr.getBounds());

	    // The first input is zero-padded to the union of all bounds, so the composite covers every
	    // input.
	    if (r.width > 0 && r.height > 0 && !r.equals(inputs.get(0).getBounds()))
	        inputs.set(0, new PadRed(inputs.get(0), r, PadMode.ZERO_PAD, null));

	    return new CompositeRed(inputs, rule);
	}

	/**
	 * Draws the box shape in black on a transparent ARGB image the size of the source, then wraps
	 * it.
	 */
	private static final CachableRed renderShadowMask(BoxShadowEffect.BoxShadowMode maskMode, boolean inset, float spread, RenderedImage image, float offsetX, float offsetY) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = (Graphics2D) result.getGraphics();
		GraphicsUtil.applyDefaultRenderHints(g2d);
		g2d.setColor(Color.BLACK);
		if (inset) {
			// For inset shadows the spread is negated and the image filled 4 px past each edge.
			// SrcOut then clears the box shape, leaving black only outside it.
			spread *= -1;
			// fill a little beyond the image edges, the box shape is then cut out of it
			g2d.fillRect(-4, -4, image.getWidth() + 8, image.getHeight() + 8);
			g2d.setComposite(AlphaComposite.SrcOut);
		}
		// This replaces any transform on the fresh graphics with the mode's transform; offsets are
		// then applied in that space.
		g2d.setTransform(maskMode.getTransform());
		g2d.translate(scaleOffset(offsetX, maskMode), scaleOffset(offsetY, maskMode));
		FloatRect r = maskMode.getBounds();
		// The spread is divided by the mode's scale, turned into device units and truncated to an
		// int before inflating the bounds.
		GraphicsUtil.inflateRect(r, (int) scaleOffset(spread, maskMode));
		if (r.width > 0 && r.height > 0) {
			Shape s = r;
			// Uses the border's clipping shape when there is one, otherwise the plain rectangle; a
			// non-positive size draws nothing.
			if (maskMode.getBorder() != null && maskMode.getBorder().getClipping() != null) {
				s = maskMode.getBorder().getClipping().buildShape(r.x, r.y, r.x + r.width,
						r.y + r.height, maskMode.getLayoutContext().getContextShapeFactory());
			}
			g2d.fill(s);
		}
		g2d.dispose();
		return new BufferedImageCachableRed(result);
	}

	private static float scaleOffset(float offset, BoxShadowEffect.BoxShadowMode maskMode) {
		return maskMode.getLayoutContext().toDeviceUnits(offset / maskMode.getScale());
	}

	private static float spreadOf(BoxShadowEffect.BoxShadowMode maskMode) {
		float spread = 0;
		// Half the border width in device units, and 0 when the border has no shapes.
		if (maskMode.getBorder() != null && maskMode.getBorder().hasShapes()) {
			final float v = maskMode.getBorderWidth();
			spread = maskMode.getLayoutContext().toDeviceUnits(v / 2);
		}
		return spread;
	}
}
