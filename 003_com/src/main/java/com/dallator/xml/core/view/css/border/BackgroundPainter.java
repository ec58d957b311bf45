/*
 * Builds a BackgroundPainting for one box from its background layer list and an optional override
 * colour. build walks the layers from the highest index down, and turns each image layer into an
 * item with a tile size, position and clip. Each visible colour-only layer becomes an item with a
 * clip, and the override colour is added last. Clips come from resolveShape for blocks, or from
 * resolveInlineShape when a separate text layouter is given. Both may narrow the clip to a ring
 * halfway into the border through computeRingShape. The items list is shared by all builds and
 * cleared at the start of each one, so one instance serves one build at a time.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.util.awt.PaintHelper;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.bubble.BubbleData;
import com.dallator.xml.core.view.css.image.CssImage;
import com.dallator.xml.core.view.css.table2.TableBorders;
import com.dallator.xml.core.view.css.table2.TableBox;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * An update context to build background fill descriptions. This object shall be
 * reusable for a sequence of background builds, but must not be used
 * concurrently.
 */
public final class BackgroundPainter {

	/**
	 * Repeat styles of a background image; unknown codes map to {@link #REPEAT}.
	 */
	enum RepeatStyle {
		REPEAT_X((short) 181),
		REPEAT_Y((short) 182),
		REPEAT((short) 180),
		NO_REPEAT((short) 184),
		SPACE((short) 208),
		ROUND((short) 183);

		private final short code;

		RepeatStyle(short code) {
			this.code = code;
		}

		/**
		 * A linear scan over the six constants. For example, code 184 yields NO_REPEAT, and code 0
		 * matches nothing and falls through.
		 */
		public static RepeatStyle fromCode(short code) {
			for (RepeatStyle style : values()) {
				if (style.code == code) {
					return style;
				}
			}
			return REPEAT;
		}
	}

	/**
	 * Scratch list refilled by each build. BackgroundPainting copies it into its own array, so a
	 * returned painting is not changed by later builds.
	 */
	private final ArrayList<BackgroundPainter3> items = new ArrayList<BackgroundPainter3>();

	/**
	 * Supplies the paged-media check, the canvas rectangle and the shape factory used when
	 * resolving clips.
	 */
	private final ViewRoot renderContext;

	public BackgroundPainter(ViewRoot renderContext) {
		this.renderContext = renderContext;
	}

	/**
	 * Build a painter for one or multiple background layers.
	 *
	 * @param box the box to build from
	 * @param uprightBorder the border painter
	 * @param textPainter <code>null</code> if inline contributions shall not be
	 *            applied; otherwise the layouter of the block to be painted
	 * @return <code>null</code> if there is no border painter or the box has no
	 *         background; otherwise the painter instance
	 */
	public BackgroundPainting build(BlockBox box, BorderPainter uprightBorder, BoxLayoutInfo textPainter) {
		// Returns before the list is cleared. Items from an earlier build stay in it but are not
		// used.
		if (uprightBorder == null) {
			return null;
		}

		this.items.clear();
		// Inline clipping applies only when a layouter is given and it is a different object from
		// the box (reference comparison).
		boolean smallScope = (textPainter != null) && (textPainter != box);
		BackgroundPainter2 bgList;
		if ((box != null) && ((bgList = box.getBackgroundLayerList()) != null)) {
			// The list is walked from the last index to 0, so items end up in reverse list order.
			// BackgroundPainting paints in array order, so layer 0 is painted last, on top.
			for (int i = bgList.getLayerCount() - 1; i >= 0; i--) {
				BackgroundLayer layer = bgList.getLayer(i);
				CssImage ci = layer.getImage();
				java.awt.Color bgColor = layer.getBackgroundColor();
				if (ci != null) {
					layer.layout(textPainter);
					// These two codes are converted to horizontal and vertical RepeatStyle values,
					// and unknown codes become REPEAT.
					short repeatHorizontal = layer.getAttachmentSecond();
					short repeatVertical = layer.getAttachmentSecond2();
					BoxRect refBox = layer.getReferenceBox(textPainter);
					float imgWidth;
					// With no explicit width, the width is the image's intrinsic width, or else
					// the reference box width. For a ratio-only image, the width shrinks when the
					// box is relatively wider. Example: box 200x100 (ratio 2) against image ratio
					// 1:1 gives 2 > 1, so width = 100 * intrinsicWidth / intrinsicHeight.
					boolean refWidth = (layer.getSizeWidth() == null);
					if (!refWidth) {
						imgWidth = layer.getSizeWidthValue();
					} else {
						if (ci.getImage().hasIntrinsicWidth()) {
							imgWidth = ci.getWidth();
						} else {
							imgWidth = refBox.width;
							if (!ci.getImage().hasIntrinsicWidth()
									&& !ci.getImage().hasIntrinsicHeight() && (ci.getImage().getRatioWidth() > 0)
									&& (ci.getImage().getRatioHeight() > 0)
									&& ((refBox.width / refBox.height) > (ci.getImage().getRatioWidth()
											/ ci.getImage().getRatioHeight()))) {
								imgWidth = refBox.height * ci.getIntrinsicWidth() / ci.getIntrinsicHeight();
							}
						}
					}
					float imgHeight;
					// Mirrors the width rule. Example: box 100x200 (ratio 0.5) against image ratio
					// 1:1 gives 0.5 < 1, so height = 100 * intrinsicHeight / intrinsicWidth.
					boolean refHeight = (layer.getSizeHeight() == null);
					if (!refHeight) {
						imgHeight = layer.getSizeHeightValue();
					} else if (ci.getImage().hasIntrinsicHeight()) {
						imgHeight = ci.getHeight();
					} else {
						imgHeight = refBox.height;
						if (!ci.getImage().hasIntrinsicWidth()
								&& !ci.getImage().hasIntrinsicHeight() && (ci.getImage().getRatioWidth() > 0)
								&& (ci.getImage().getRatioHeight() > 0)
								&& ((refBox.width / refBox.height) < (ci.getImage().getRatioWidth()
										/ ci.getImage().getRatioHeight()))) {
							imgHeight = refBox.width * ci.getIntrinsicHeight() / ci.getIntrinsicWidth();
						}
					}
					// An image layer whose computed width or height is zero or negative adds no
					// item.
					if ((imgWidth > 0) && (imgHeight > 0)) {
						Shape clip;
						if (smallScope) {
							clip = resolveInlineShape(textPainter, uprightBorder, layer.getPaintBox());
						} else {
							clip = resolveShape(box, uprightBorder, layer.getPaintBox());
						}

						// The tile origin is the reference box corner plus the layer offsets.
						// refWidth and refHeight are true when the size was not given explicitly.
						BackgroundPainter3 bg = new BackgroundPainter3(clip, refBox, ci,
								RepeatStyle.fromCode(repeatHorizontal), RepeatStyle.fromCode(repeatVertical),
								refBox.x + layer.getPositionXOffset(), refBox.y + layer.getPositionYOffset(), imgWidth,
								imgHeight, refWidth, refHeight);
						this.items.add(bg);
					}
				} else {
					// A colour-only layer adds an item only if PaintHelper reports the colour as
					// visible.
					if (PaintHelper.isVisible(bgColor)) {
						Shape clip;
						if (smallScope) {
							clip = resolveInlineShape(textPainter, uprightBorder, layer.getPaintBox());
						} else {
							clip = resolveShape(box, uprightBorder, layer.getPaintBox());
						}
						this.items.add(new BackgroundPainter3(clip, bgColor));
					}
				}
			}
		}

		// The override colour is added after all layers, so it is painted last, using paint box
		// code 185.
		if (box != null) {
			java.awt.Color extColor = box.getOverrideBackgroundColor();
			if (PaintHelper.isVisible(extColor)) {
				Shape clip;
				if (smallScope) {
					clip = resolveInlineShape(textPainter, uprightBorder, (short) 185);
				} else {
					clip = resolveShape(box, uprightBorder, (short) 185);
				}
				this.items.add(new BackgroundPainter3(clip, extColor));
			}
		}

		// Returns null when nothing was added, so callers can skip painting altogether.
		if (this.items.size() > 0) {
			return new BackgroundPainting(this.items, uprightBorder);
		} else {
			return null;
		}
	}

	/**
	 * Resolve the fill area.
	 */
	private Shape resolveShape(BlockBox source, BorderPainter uprightBorder, short imagePaintBox) {
		// A page box always uses its bleed bounds, whatever the paint box code. A canvas element
		// on non-paged media uses the whole canvas rectangle.
		if (source != null) {
			if (source.isPageBox()) {
				PageBox pageBox = (PageBox) source;
				return pageBox.getBleedBounds();
			} else if (source.isCanvasElement()) {
				if (!renderContext.isPagedMedia()) {
					return renderContext.getCanvasRectangle();
				}

				// On paged media a canvas element is replaced by its page box and that page's
				// border. Codes 575 and 576 select page-level shapes, and other codes fall through
				// to the general mapping below.
				source = source.getPageBox();
				uprightBorder = source.getBorder();
				switch (imagePaintBox) {
				case 575:
					return ((PageBox) source).getPageAreaShape();
				case 576:
					return ((PageBox) source).getBleedBounds();
				}
			}
		}
		// Code 186 selects the border shape and 187 the padding shape, and every other code
		// selects the outer shape. For 186 and the default, a ring shape is used instead when
		// hasCollapsedBorder holds. Returns null when there is no border painter.
		if (uprightBorder != null) {
			switch (imagePaintBox) {
			case 186:
				if (hasCollapsedBorder(source, uprightBorder)) {
					return getBorderShape(uprightBorder, source);
				}
				return uprightBorder.getBorderShape();
			case 187:
				return uprightBorder.getPaddingShape();
			default:
				if (hasCollapsedBorder(source, uprightBorder)) {
					return getBorderShape(uprightBorder, source);
				}
				return uprightBorder.getOuterShape();
			}
		}
		return null;
	}

	/**
	 * Resolve the fill area for inline boxes.
	 */
	private Shape resolveInlineShape(BoxLayoutInfo textPainter, BorderPainter uprightBorder, short imagePaintBox) {
		// Same mapping as resolveShape, but the ring shape is chosen only for simple borders and
		// is built from the layouter's boxes.
		if (uprightBorder != null) {
			switch (imagePaintBox) {
			case 186:
				if (uprightBorder.isSimple()) {
					return getInlineBorderShape(uprightBorder, textPainter);
				}
				return uprightBorder.getBorderShape();
			case 187:
				return uprightBorder.getPaddingShape();
			default:
				if (uprightBorder.isSimple()) {
					return getInlineBorderShape(uprightBorder, textPainter);
				}
				return uprightBorder.getOuterShape();
			}
		}
		return null;
	}

	/**
	 * Check whether the adapted border shape applies: for simple borders and for
	 * collapsed table borders whose border model reports consistency.
	 */
	private boolean hasCollapsedBorder(BlockBox source, BorderPainter uprightBorder) {
		// Simple borders always qualify. A non-simple border qualifies only on a table with
		// collapsed borders whose border model exists and reports trailing consistency.
		if (uprightBorder.isSimple()) {
			return true;
		} else if (source.isTable()) {
			TableBox table = (TableBox) source;
			if (table.hasCollapsedBorders()) {
				TableBorders tb = table.getBorderModel();
				return (tb != null) && tb.isTrailingConsistent();
			}
		}
		return false;
	}

	/**
	 * Get the adapted border shape of a box.
	 */
	private Shape getBorderShape(BorderPainter uprightBorder, BlockBox source) {
		return computeRingShape(uprightBorder, source.getBorderBox(), source.getPaddingBox(), source);
	}

	/**
	 * Get the adapted border shape of an inline box.
	 */
	private Shape getInlineBorderShape(BorderPainter uprightBorder, BoxLayoutInfo source) {
		// Passes a null box, which reaches BubbleData.weightOf when the border has a shape border.
		return computeRingShape(uprightBorder, source.getBorderBox(), source.getPaddingBox(), null);
	}

	/**
	 * Compute a shape that reaches halfway into the border. Falls back to the
	 * border shape if a side of the border box coincides with the padding box.
	 */
	private Shape computeRingShape(BorderPainter uprightBorder, BoxRect cbb, BoxRect cpb, BlockBox source) {
		// If the border box equals the padding box, or any one side of them coincides, the plain
		// border shape is returned. Example: a zero left border gives cbb.x - cpb.x == 0.
		if (cbb.equals(cpb) || ((cbb.x - cpb.x) == 0) || ((cbb.y - cpb.y) == 0)
				|| ((cbb.x + cbb.width - cpb.x - cpb.width) == 0)
				|| ((cbb.y + cbb.height - cpb.y - cpb.height) == 0)) {
			return uprightBorder.getBorderShape();
		}

		// Each edge sits halfway between the padding and border edges, clamped at 0, and the
		// bottom is extended by BubbleData.weightOf(source). Example: border box x=0 width=100 and
		// padding box x=4 width=92 give left=2, x1=2 and x2=98.
		if (uprightBorder.getShapeBorder() != null) {
			float left = (float) Math.max((cpb.getMinX() - cbb.getMinX()) / 2.0, 0.0);
			float top = (float) Math.max((cpb.getMinY() - cbb.getMinY()) / 2.0, 0.0);
			float right = (float) Math.max((cbb.getMaxX() - cpb.getMaxX()) / 2.0, 0.0);
			float bottom = (float) Math.max((cbb.getMaxY() - cpb.getMaxY()) / 2.0, 0.0);
			float x1 = cpb.x - left;
			float y1 = cpb.y - top;
			float x2 = cpb.x + cpb.width + right;
			float y2 = cpb.y + cpb.height + BubbleData.weightOf(source) + bottom;
			return uprightBorder.getShapeBorder().buildClipShape(x1, y1, x2, y2, renderContext.getShapeFactory());
		}

		// Without a shape border, the rectangle grows from the border shape bounds halfway toward
		// the outer shape bounds on each side. Negative gaps are clamped to 0.
		Rectangle2D obb = uprightBorder.getOuterShape().getBounds2D();
		Rectangle2D ibb = uprightBorder.getBorderShape().getBounds2D();

		float left = (float) Math.max((ibb.getMinX() - obb.getMinX()) / 2.0, 0.0);
		float top = (float) Math.max((ibb.getMinY() - obb.getMinY()) / 2.0, 0.0);
		float right = (float) Math.max((obb.getMaxX() - ibb.getMaxX()) / 2.0, 0.0);
		float bottom = (float) Math.max((obb.getMaxY() - ibb.getMaxY()) / 2.0, 0.0);
		float x = (float) (ibb.getMinX() - left);
		float y = (float) (ibb.getMinY() - top);
		float w = (float) (ibb.getWidth() + left + right);
		float h = (float) (ibb.getHeight() + top + bottom);
		return new Rectangle2D.Float(x, y, w, h);
	}
}
