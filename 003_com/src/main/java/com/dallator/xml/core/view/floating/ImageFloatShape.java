package com.dallator.xml.core.view.floating;

import com.dallator.css.CssKeyword;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.FloatTolerance;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.util.awt.ImageCodecs;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.image.ImageHolder;
import com.dallator.xml.core.view.image.LoadedImage;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Computes the available inline space in a block alongside an image-bound float.
 */
public class ImageFloatShape extends FloatShape {

	/**
	 * The minimum alpha value required to be considered for the float areas.
	 */
	private final int alphaThreshold;

	/**
	 * If not null, the left or right edge (as needed) of the float box for each line. Values are offsets from the left side float
	 * edge.
	 */
	private final float[] spans;

	/**
	 * Index in the untrimmed row table of spans[0], after leading NaN rows were cut.
	 */
	private final int spanOffset;

	/**
	 * Indicates that any image passed to an instance will be completely used as the shape and no
	 * start/end offset has to be added.
	 */
	private boolean useImageBounds = true;

	/**
	 * Creates an image based shape.
	 * 
	 * @param context
	 *          the context for positioning this shape.
	 * @param shape
	 *          the shape definition property value.
	 */
	public ImageFloatShape(FloatPositionData context, ComputedValue shape) {
		// Always uses the content box, whatever the style says.
		super(context, FloatBox.ReferenceBox.CONTENT_BOX);

		// Threshold 0..1 scaled to 0..255. Example: 0.5 gives Math.round(127.5) = 128, and only
		// alpha above 128 counts.
		alphaThreshold = Math.round(context.floatBox.getShapeThreshold() * 255);
		float[] borderSpans = null;

		if (shape.isIdentValue(CssKeyword.RO_SELF)) {
			borderSpans = rasterizeContent(context);
			useImageBounds = false;
		} else {
			ImageHolder holder = context.floatBox.getLayoutContext().getContextGradientFactory().resolveImage(context.floatBox, null, shape,
					false, ImageHolder.ContextType.CONTEXT_SHAPE_IMAGE);

			if (holder != null && hasUsableImage(holder)) {
				useImageBounds = false;
				borderSpans = rasterizeImage(context, holder);
			}
		}

		// Leading and trailing NaN rows are trimmed. An all-NaN table keeps start 0 and its full
		// length.
		int start = 0, end = 0;

		if (borderSpans != null) {
			for (int i = 0; i < borderSpans.length; ++i) {
				if (!Float.isNaN(borderSpans[i])) {
					start = i;
					break;
				}
			}

			end = borderSpans.length;
			for (int i = borderSpans.length - 1; i >= 0; --i) {
				if (!Float.isNaN(borderSpans[i])) {
					end = i + 1;
					break;
				}
			}

			borderSpans = Arrays.copyOfRange(borderSpans, start, end);
		}

		this.spans = borderSpans;
		this.spanOffset = start;
	}

	protected boolean hasUsableImage(ImageHolder holder) {
		if (holder.getContent() == null) {
			return false;
		}
		// Loaded images need positive dimensions; any other content is accepted.
		if (holder.getContent() instanceof LoadedImage) {
			return holder.getWidth() > 0 && holder.getHeight() > 0;
		}
		return true;
	}

	/**
	 * Rasterize the content of the float box to get its edges per line.
	 * 
	 * @param context
	 *          the positioning context.
	 * @return the border point spans of the content.
	 */
	protected float[] rasterizeContent(FloatPositionData context) {
		FloatBox box = context.floatBox;
		int width = (int) Math.ceil(context.floatBox.getContentWidth());
		int height = (int) Math.ceil(context.floatBox.getContentHeight());

		// create only builds this shape when both sizes are positive; BufferedImage rejects zero
		// sizes.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g = image.createGraphics();
		GraphicsUtil.applyDefaultRenderHints(g);
		// Layout must be current before painting. The translate moves the content origin to pixel
		// 0,0.
		box.updateLayoutTree();
		g.translate(-box.getContentX(), -box.getContentY());
		box.getLayoutContext().getSectionManager().paint(box, g);
		float[] edges = scanAlphaEdges(image, context.leftToRight);
		g.dispose();
		return edges;
	}

	/**
	 * Compute float edges based on an image. If the image is a buffered image with alpha
	 * channel, the image itself is scanned for the offsets.
	 * 
	 * @param context
	 *          the context to get the image from.
	 * @param holder
	 *          the holder of the shape image.
	 * @return the left/right edges per line of the image.
	 */
	protected float[] rasterizeImage(FloatPositionData context, ImageHolder holder) {
		BufferedImage image = null;
		final int areaWidth = (int) Math.ceil(context.floatBox.getContentWidth());
		final int areaHeight = (int) Math.ceil(context.floatBox.getContentHeight());
		RenderedImage src = holder.getContent().getRenderedImage();

		if (src instanceof BufferedImage) {
			// An opaque image gives no per-row edges. computeInlineOffset then falls back to box
			// edges with useImageBounds false. Images that are not BufferedImage get painted into
			// ARGB below.
			if (!src.getColorModel().hasAlpha()) {
				return null;
			} else if (src.getWidth() == areaWidth && src.getHeight() == areaHeight) {
				image = (BufferedImage) src;
			} else {
				image = ImageCodecs.scaleToSize((BufferedImage) src, areaWidth, areaHeight, GraphicsUtil.Interpolation.AUTO);
			}
		}

		if (image == null) {
			image = new BufferedImage(areaWidth, areaHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			GraphicsUtil.applyDefaultRenderHints(g);
			holder.paint(g, 0, 0, image.getWidth(), image.getHeight());
			g.dispose();
		}

		float[] edges = scanAlphaEdges(image, context.leftToRight);
		return edges;
	}

	/**
	 * Scan the images for alpha edges.
	 * 
	 * @param image
	 *          the image to scan.
	 * @param leftToRight
	 *          left-to-right flag.
	 * @return an array for each line in the image height.
	 */
	private float[] scanAlphaEdges(BufferedImage image, boolean leftToRight) {
		if (image == null) {
			return null;
		}
		// The table covers the full outer height. Rows outside the image, shifted by top, stay
		// NaN.
		int outerHeight = Math.round(getBoxInfo().getOuterHeight());
		int top = Math.round(getBoxInfo().getOuterHeightStart());
		float left = getBoxInfo().getOuterWidthStart();
		float right = getBoxInfo().getOuterWidthEnd();

		ColorModel color_model = image.getColorModel();
		int height = image.getHeight();
		int width = image.getWidth();
		WritableRaster raster = image.getRaster();
		Object data = null;
		float[] edges = new float[outerHeight];

		for (int y = 0; y < outerHeight; ++y) {
			int py = y - top;

			if (py < 0 || py >= height) {
				edges[y] = Float.NaN;
				continue;
			}
			int x = leftToRight ? width - 1 : 0;
			while (true) {
				// Passing data back lets the raster reuse the same buffer for every pixel.
				data = raster.getDataElements(x, py, data);

				if (isAboveThreshold(color_model.getAlpha(data))) {
					// image: rightmost found is mirrored at 0,0;
					// therefore left value is width (=lowest possible)
					edges[y] = leftToRight ? width - 1 - x + right : x + left;
					break;
				}
				// A row with no pixel above the threshold becomes NaN.
				if (leftToRight) {
					if (--x < 0) {
						edges[y] = Float.NaN;
						break;
					}
				} else {
					if (++x >= width) {
						edges[y] = Float.NaN;
						break;
					}
				}
			}
		}

		// Grows each row's edge by a circle of radius margin. Neighbouring rows within the radius
		// keep the minimum. Example: margin 3 gives offsets 3, 2.83, 2.24 and 0 for rows 0 to 3
		// away.
		if (margin > 0) {
			// the images are already mirrored where needed, therefore the margins can be handled the same way
			float[] spanTable = new float[edges.length];
			for (int i = 0; i < spanTable.length; ++i) {
				spanTable[i] = Float.NaN;
			}
			float[] circleSpans = computeCircleSpans(margin);
			for (int i = 0; i < edges.length; ++i) {
				markSpanEdges(i, circleSpans, edges[i], spanTable);
			}
			edges = spanTable;
		}
		return edges;
	}

	/**
	 * Check if the alpha channel value is above threshold.
	 * 
	 * @param alpha
	 *          the alpha channel value.
	 * @return the result.
	 */
	private boolean isAboveThreshold(int alpha) {
		return alpha > alphaThreshold;
	}

	@Override
	protected float computeInlineOffset(float x, float y, float width, float height) {
		// useImageBounds is true when no image was resolved, so the outer edges with margin are
		// used. It is false when an image or content was rasterized, so the reference-box edges
		// are used.
		if (spans == null) {
			return computeRectOffset(getBottomOffset(useImageBounds), getLeftOffset(useImageBounds), getRightOffset(useImageBounds),
					getTopOffset(useImageBounds), x, y, width, height, isRightFloat());
		}

		float result = Float.NaN;
		// Row index from the block position relative to the outer top, shifted by the trimmed
		// offset. height is a bottom coordinate, so height - y is the row count.
		int indexStart = Math.round(y - getLeftOffset(true)) - spanOffset;
		int indexEnd = Math.round(height - y);

		// The band lies wholly above the table.
		if (indexStart + indexEnd < 0) {
			return 0;
		}
		// The smallest edge value over the covered rows decides the offset.
		for (int i = Math.min(indexStart + indexEnd, spans.length), im = Math.max(indexStart, 0); im < i; ++im) {
			if (!Float.isNaN(spans[im]) && (Float.isNaN(result) || spans[im] < result)) {
				result = spans[im];
			}
		}
		// No opaque row in the band means no overlap.
		if (Float.isNaN(result)) {
			return 0;
		}

		if (isRightFloat()) {
			if (FloatTolerance.isNotLessThan(x, getRightOffset(true) - result)) {
				return 0;
			}
			return getRightOffset(true) - result - x;
		}

		if (FloatTolerance.isNotGreaterThan(width, getBottomOffset(true) + result)) {
			return 0;
		}
		return width - (getBottomOffset(true) + result);
	}

	@Override
	protected boolean isShapedByImage() {
		return true;
	}

	/**
	 * Create the span offsets in the border area of a circle. Any offset outside
	 * of the table to the right shall be ignored.
	 * 
	 * @param radius
	 *          the circle's radius.
	 * @return the span offset table.
	 */
	private static final float[] computeCircleSpans(float radius) {
		// The i <= radius test avoids the square root of a negative after rounding up. Example:
		// radius 2.6 gives length 4, and spans[3] stays 0.
		float[] spans = new float[Math.round(radius) + 1];

		// the center
		spans[0] = radius;

		// the other offsets
		for (int i = 1; i <= radius && i < spans.length; ++i) {
			spans[i] = (float) Math.sqrt(radius * radius - i * i);
		}

		return spans;
	}

	/**
	 * For the rows using a table of vertical positive offsets from the circle's center axis, inscribe the
	 * inside and outside edges of the circle in the span table at the given vertical position.
	 * 
	 * @param y
	 *          the circle's center coordinate.
	 * @param circleSpans
	 *          table of vertical offsets from the center (negative offsets need to be left open).
	 * @param edge
	 *          the line edge coordinate that (probably) got shifted by the margin around the image.
	 * @param spans
	 *          the table of line edges.
	 */
	private static final void markSpanEdges(int y, float[] circleSpans, float edge, float[] spans) {
		if (Float.isNaN(edge)) {
			return;
		}

		// do the center
		storeMinimum(spans, y, edge - circleSpans[0]);

		// store top/bottom edges
		for (int i = 1; i < circleSpans.length; ++i) {
			float value = edge - circleSpans[i];
			storeMinimum(spans, y - i, value);
			storeMinimum(spans, y + i, value);
		}
	}

	/**
	 * Out-of-range rows are skipped, and NaN counts as empty.
	 */
	private static final void storeMinimum(float[] spans, int index, float value) {
		if (index < 0 || index >= spans.length) {
			return;
		}
		float prev = spans[index];
		if (Float.isNaN(prev) || prev > value) {
			spans[index] = value;
		}
	}

	/**
	 * Debug switch for writing the identified area images.
	 */
	private static final boolean debugEnabled = false;

	/**
	 * Write a debug image for the found edges of the controlling image or the content rasterization. Use this for help in visually rendering
	 * the found border areas.
	 * 
	 * @param input
	 *          the image.
	 * @param areaEdge
	 *          the edges table.
	 * @param context
	 *          the positioning context.
	 */
	private static final void writeDebugImage(BufferedImage input, float[] areaEdge, FloatPositionData context) {
		// Errors are printed and not rethrown.
		try {
			LayoutBox floatBox = context.floatBox;
			final int outerWidth = Math.round(floatBox.getOuterHeightStart());
			final float outerLeft = floatBox.getOuterWidthStart();
			final float outerRight = floatBox.getOuterWidthEnd();
			BufferedImage image = input;
			BufferedImage output = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);

			GraphicsUtil.scaleImage(image, output);

			for (int i = 0; i < output.getHeight(); ++i) {
				// Rows are offset by the same top as in scanAlphaEdges.
				int row = i + outerWidth;

				if (!Float.isNaN(areaEdge[row])) {
					if (context.leftToRight) {
						output.setRGB(output.getWidth() - (int) Math.floor(areaEdge[row] - outerRight) - 1, i, 0xffff0000);
					} else {
						output.setRGB((int) Math.floor(areaEdge[row] - outerLeft), i, 0xffff0000);
					}
				}
			}

			String name = "area-" + context.floatBox.getBoxId();
			ImageIO.write(output, "PNG", new File("d:\\float-area-image\\" + name + ".png"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
