/*
 * Holds and computes the state of one background layer of a box. applyLayer copies an image, a
 * color and comma-separated sub-lists for clip, attachment, position, origin, paint area and size
 * into fields. parsePosition and parseSize turn those into CssValue lengths and mirror flags.
 * layout later resolves the drawn image width, height and x/y offsets against a reference box.
 * parseSize marks the layer as needing layout, and ensureLayout runs layout only while that mark
 * is set, so the resolved offsets and size values are available only after layout has run
 * following applyLayer.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CSSValueImpl.CSSValueSubList;
import com.dallator.css.dom.util.CSSStyleDeclarationImplStatics;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.image.CssImage;
import com.dallator.xml.core.view.css.image.LoadedImage;

import java.awt.Color;

/**
 * Encapsulates the rendering state of a single background layer. Instances are
 * managed by {@link BackgroundPainter2}.
 */
public class BackgroundLayer {

	private final BlockBox owner;

	private CssImage image;
	private String imageUri;

	private Color backgroundColor;

	/**
	 * Keyword code compared in getReferenceBox and isDecorationSlice; the value 179 selects the
	 * viewport-based reference box.
	 */
	private short clipBox = 178;

	private short attachment = 180;
	private short attachmentSecond = 180;
	private CssValue positionX;
	/**
	 * Cached absolute offset: the plain number of positionX, or 0 for percent or calc until layout
	 * resolves it against the reference box.
	 */
	private float positionXOffset;
	/**
	 * When set, layout mirrors the horizontal offset so it is measured from the far edge instead
	 * of the near one.
	 */
	private boolean repeatX = false;
	private CssValue positionY;
	private float positionYOffset;
	private boolean repeatY = false;

	private short originBox = 186;
	private short paintBox = 185;

	/**
	 * Keyword code for the size; 190 and 191 select the fitted size computed in layout, 190 being
	 * the cover case.
	 */
	private short sizeMode = 1;
	private CssValue sizeWidth;
	private float sizeWidthValue;
	private CssValue sizeHeight;
	private float sizeHeightValue;

	/**
	 * True until layout runs; parseSize sets it again so a new size is laid out on the next
	 * ensureLayout.
	 */
	private boolean layoutPending = true;

	public BackgroundLayer(BlockBox owner) {
		super();
		this.owner = owner;
	}

	public BlockBox getOwner() {
		return owner;
	}

	public CssImage getImage() {
		return image;
	}

	public String getImageUri() {
		return imageUri;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public short getClipBox() {
		return clipBox;
	}

	public short getAttachmentSecond() {
		return attachment;
	}

	public short getAttachmentSecond2() {
		return attachmentSecond;
	}

	public CssValue getPositionX() {
		return positionX;
	}

	public float getPositionXOffset() {
		return positionXOffset;
	}

	public boolean isRepeatX() {
		return repeatX;
	}

	public CssValue getPositionY() {
		return positionY;
	}

	public float getPositionYOffset() {
		return positionYOffset;
	}

	public boolean isRepeatY() {
		return repeatY;
	}

	public short getOriginBox() {
		return originBox;
	}

	public short getPaintBox() {
		return paintBox;
	}

	public short getSizeMode() {
		return sizeMode;
	}

	public CssValue getSizeWidth() {
		return sizeWidth;
	}

	private void setSizeWidth(CssValue sizeWidth) {
		this.sizeWidth = sizeWidth;
		// Caches the absolute number of the size, or 0 for null, percent or calc; e.g. 40px gives
		// 40 and 50% gives 0 until layout stores the resolved value.
		this.sizeWidthValue = sizeWidth != null && !sizeWidth.isPercentOrCalc() ? sizeWidth.number : 0;
	}

	public float getSizeWidthValue() {
		return sizeWidthValue;
	}

	public CssValue getSizeHeight() {
		return sizeHeight;
	}

	private void setSizeHeight(CssValue sizeHeight) {
		this.sizeHeight = sizeHeight;
		this.sizeHeightValue = sizeHeight != null && !sizeHeight.isPercentOrCalc() ? sizeHeight.number : 0;
	}

	public float getSizeHeightValue() {
		return sizeHeightValue;
	}

	/**
	 * Copies one layer's style into the fields and returns true when the layer has something to
	 * paint, an image or a non-null color. With an image every node argument is read, so all must
	 * be non-null; with only a color just paintNode is read, and the image-only fields keep their
	 * previous values.
	 */
	boolean applyLayer(CSSValueImpl bgImage, CornerRadii sizeNode,
					   CSSValueSubList clipNode, CSSValueSubList attachmentNode,
					   CSSValueSubList position, CSSValueSubList origins,
					   CSSValueSubList paintNode, Color backgroundColor) {
		ViewRoot viewRoot = owner.getViewRoot();
		boolean changed = false;
		if (bgImage != null) {
			imageUri = bgImage.getCssText();
			// The clip code is stored before the image is resolved because isDecorationSlice reads
			// it to pick the render context.
			this.clipBox = clipNode.getFirstNumericalStringValue();
			image = viewRoot.getImageFactory().resolve(owner, image,
					bgImage, false, isDecorationSlice() ? CssImage.RenderContext.CONTEXT_BACKGROUND_IMAGE_SLICED_HORIZONTALLY
							: CssImage.RenderContext.CONTEXT_BACKGROUND_IMAGE);
		} else {
			image = null;
			imageUri = null;
		}
		this.backgroundColor = backgroundColor;
		if (image != null) {
			this.attachment = attachmentNode.getFirstNumericalStringValue();
			// A single attachment value is used for both attachment fields.
			if (attachmentNode.length() > 1) {
				this.attachmentSecond = attachmentNode.get(1).getNumericalStringValue();
			} else {
				this.attachmentSecond = this.attachment;
			}
			parsePosition(position);
			this.originBox = origins.getFirstNumericalStringValue();
			this.paintBox = paintNode.getFirstNumericalStringValue();
			this.sizeMode = sizeNode.getMode();
			parseSize(sizeNode.getHorizontalRadius(),
					sizeNode.getVerticalRadius());
			changed = true;
		} else if (this.backgroundColor != null) {
			this.paintBox = paintNode.getFirstNumericalStringValue();
			changed = true;
		}
		return changed;
	}

	/**
	 * Rebuilds the position from one, two, or three or more values; set[0] and set[1] record
	 * whether the horizontal and vertical axis have been claimed, and any axis left unclaimed
	 * defaults to 50%.
	 */
	private void parsePosition(CSSValueSubList position) {
		resetPosition();
		boolean settingX = false, settingY = false;
		// The flags live in an array so parsePositionValue can update them for this method.
		final boolean[] set = { settingX, settingY };
		int length = position.length();
		if (length == 1) {
			parsePositionValue(position.getFirstValue(), set);
		} else if (length == 2) {
			// With two values, 163 or 165 in first place, or 164 or 166 in second place, means the
			// pair is in swapped axis order.
			boolean needSwap = false;
			for (int i = 0; i < length; i++) {
				int value = position.get(i).getNumericalStringValue();
				switch (value) {
				case 163:
				case 165:
					if (i == 0) {
						needSwap = true;
					}
					break;
				case 164:
				case 166:
					if (i == 1) {
						needSwap = true;
					}
					break;
				}
			}
			for (int i = 0; i < length; i++) {
				CSSValueImpl current = position.get(i);
				// In swapped order, marking X as set steers the first value to the vertical slot,
				// and clearing it sends the second value to the horizontal one.
				if (needSwap) {
					if (i == 0) {
						set[0] = true;
					} else {
						set[0] = false;
					}
				}
				if (!parsePositionValue(current, set)) {
					// An invalid pair resets to zero-pixel offsets and returns before the 50%
					// defaults below, so both axes stay at zero.
					resetPosition();
					return;
				}
			}
		} else {
			boolean needSwap = false;
			// For three or more values, this keyword pass records the mirror flags, which axes are
			// named, and whether the vertical keyword comes first.
			for (int i = 0; i < length; i++) {
				int value = position.get(i).getNumericalStringValue();
				switch (value) {
				case 165:
					repeatY = true;
					// falls through
				case 163:
					if (i == 0) {
						needSwap = true;
					}
					set[1] = true;
					break;
				case 164:
					repeatX = true;
					// falls through
				case 166:
					if (i > 0) {
						needSwap = true;
					}
					set[0] = true;
					break;
				}
			}
			for (int i = 0; i < length; i++) {
				CSSValueImpl current = position.get(i);
				if (current.isIdentifier()) {
					continue;
				}
				// Without a swap, values at indices 0 and 1 go to X and later ones to Y; a swap
				// reverses this. E.g. [163, 10px, 164, 20px]: 163 at index 0 sets needSwap, so
				// 10px at index 1 becomes positionY and 20px at index 3 becomes positionX, with
				// repeatX set by 164.
				if (needSwap ? i >= 2 : i < 2) {
					positionX = owner.getViewRoot().getLengthFactory()
							.createLength(current);
					positionXOffset = !positionX.isPercentOrCalc() ? positionX.number
							: 0;
					set[0] = true;
				} else {
					positionY = owner.getViewRoot().getLengthFactory()
							.createLength(current);
					positionYOffset = !positionY.isPercentOrCalc() ? positionY.number
							: 0;
					set[1] = true;
				}
			}
		}
		// An axis that no value claimed is centered at 50% with no cached offset.
		if (!set[0]) {
			this.positionX = owner.getViewRoot().getLengthFactory().createLength(ComputedCSSStyleDeclarationStatics.VALUE_50PERCENT);
			positionXOffset = 0;
		}
		if (!set[1]) {
			this.positionY = owner.getViewRoot().getLengthFactory().createLength(ComputedCSSStyleDeclarationStatics.VALUE_50PERCENT);
			positionYOffset = 0;
		}
	}

	private void resetPosition() {
		repeatX = false;
		repeatY = false;
		positionX = CssValue.ZERO_PIXELS;
		positionXOffset = 0;
		positionY = CssValue.ZERO_PIXELS;
		positionYOffset = 0;
	}

	/**
	 * Applies one position value and returns false on a conflict. A length fills the first
	 * unclaimed axis, X before Y, and is dropped when both are taken; 164 and 166 claim X, 165 and
	 * 163 claim Y, failing if that axis is already claimed, with 164 and 165 also setting the
	 * mirror flags; 167 is accepted without claiming an axis, and any other identifier fails.
	 */
	private boolean parsePositionValue(CSSValueImpl value, final boolean[] set) {
		if (!value.isIdentifier()) {
			if (!set[0]) {
				this.positionX = owner.getViewRoot().getLengthFactory()
						.createLength(value);
				positionXOffset = !positionX.isPercentOrCalc() ? positionX.number
						: 0;
				set[0] = true;
			} else if (!set[1]) {
				this.positionY = owner.getViewRoot().getLengthFactory()
						.createLength(value);
				positionYOffset = !positionY.isPercentOrCalc() ? positionY.number
						: 0;
				set[1] = true;
			}
		} else {
			switch (value.getNumericalStringValue()) {
			case 164:
				if (set[0]) {
					return false;
				}
				repeatX = true;
				set[0] = true;
				break;
			case 166:
				if (set[0]) {
					return false;
				}
				set[0] = true;
				break;
			case 165:
				if (set[1]) {
					return false;
				}
				repeatY = true;
				set[1] = true;
				break;
			case 163:
				if (set[1]) {
					return false;
				}
				set[1] = true;
				break;
			case 167:
				break;
			default:
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets sizeWidth and sizeHeight together, both or neither, which layout and hasIntrinsicRatio
	 * rely on when they read sizeHeight after checking only sizeWidth.
	 */
	private void parseSize(CSSValueImpl widthNode, CSSValueImpl heightNode) {
		layoutPending = true;
		// cover or contain
		if (sizeMode == 190 || sizeMode == 191) {
			// KEYWORD_TWO is a placeholder that layout replaces with the fitted size.
			setSizeWidth(CssValue.KEYWORD_TWO);
			setSizeHeight(CssValue.KEYWORD_TWO);
			return;
		}
		boolean setWidth = widthNode.isLengthOrPercentage() || widthNode.isCalcFunction();
		boolean setHeight = heightNode.isLengthOrPercentage() || heightNode.isCalcFunction();
		// If only one side is a length, percentage or calc, the other becomes auto so both sides
		// carry a value.
		if (setWidth || setHeight) {
			if (!setWidth) {
				widthNode = CSSStyleDeclarationImplStatics.VALUE_AUTO;
			}
			if (!setHeight) {
				heightNode = CSSStyleDeclarationImplStatics.VALUE_AUTO;
			}
			setSizeWidth(owner.getViewRoot().getLengthFactory()
					.createLength(widthNode));
			setSizeHeight(owner.getViewRoot().getLengthFactory()
					.createLength(heightNode));
			return;
		} else {
			// With no explicit size, layout falls back to the aspect-ratio fit or the intrinsic
			// image size.
			setSizeWidth((CssValue)null);
			setSizeHeight((CssValue)null);
		}
	}

	public void ensureLayout(BoxLayoutInfo layoutInfo) {
		if (layoutPending) {
			layout(layoutInfo);
		}
	}

	/**
	 * Resolves the drawn image size into normWidth and normHeight by one of four routes, then the
	 * offsets; with no image it only clears the pending mark.
	 */
	public void layout(BoxLayoutInfo layoutInfo) {
		layoutPending = false;
		if (image != null) {
			BoxRect rect = getReferenceBox(layoutInfo);
			float normWidth, normHeight;
			LoadedImage lImage = image.getImage();
			if ((sizeMode == 190 || sizeMode == 191) || hasIntrinsicRatio(lImage)) {
				float w = image.getWidth();
				float h = image.getHeight();
				// For an image that is neither opaque nor displayable, positive width2 and height2
				// replace the image's own size.
				if (lImage != null && ! lImage.isOpaque() && ! lImage.isDisplayable()) {
					if (lImage.getWidth2() > 0 && lImage.getHeight2() > 0) {
						w = lImage.getWidth2();
						h = lImage.getHeight2();
					}
				}
				float aspectRatio = w/h;
				// wScale and hScale are the growth needed to match the reference width and height.
				float wScale = effectiveWidth(rect) - w;
				float hScale = rect.height - h;
				boolean coverMode = sizeMode == 190;
				// Chooses the side to fit. E.g. reference 200x100 and image 100x100 give wScale
				// 100 and hScale 0: contain takes the else branch and stays 100x100, while cover
				// fits the width and becomes 200x200. A layer reaching here through
				// hasIntrinsicRatio without mode 190 is fitted like the contain case.
				if (coverMode != (wScale <  hScale * aspectRatio)) {
					normWidth = w + wScale;
					normHeight = h + wScale/aspectRatio;
				} else {
					normHeight = h + hScale;
					normWidth = w + hScale * aspectRatio;
				}
				setSizeWidth(owner.getViewRoot().getLengthFactory()
						.createLength(normWidth));
				setSizeHeight(owner.getViewRoot().getLengthFactory()
						.createLength(normHeight));
			} else if (sizeWidth != null) {
				// When exactly one side isUnitTwo, that side is derived from the other and the
				// image's aspect ratio, at least 1; e.g. height 50 on a 200x100 image gives width
				// 100. When both are, the intrinsic size is kept.
				if (sizeWidth.isUnitTwo() || sizeHeight.isUnitTwo()) {
					if (sizeWidth.isUnitTwo() && sizeHeight.isUnitTwo()) {
						normWidth = image.getWidth();
						normHeight = image.getHeight();
					} else {
						if (sizeWidth.isUnitTwo() && !sizeHeight.isUnitTwo()) {
							sizeHeightValue = sizeHeight.resolve(rect.height);
							normHeight = sizeHeightValue;
							normWidth =  Math.max(normHeight * (image.getWidth() / image.getHeight()), 1);
							setSizeWidth(owner.getViewRoot().getLengthFactory().createLength(normWidth));
						} else {
							sizeWidthValue = sizeWidth.resolve(effectiveWidth(rect));
							normWidth = sizeWidthValue;
							normHeight = Math.max(normWidth * (image.getHeight() / image.getWidth()), 1);
							setSizeHeight(owner.getViewRoot().getLengthFactory().createLength(normHeight));
						}
					}
				} else {
					// Both sides explicit: each resolves against the reference box's matching
					// dimension.
					sizeWidthValue = sizeWidth.resolve(rect.width);
					sizeHeightValue = sizeHeight.resolve(rect.height);
					normWidth = sizeWidthValue;
					normHeight = sizeHeightValue;
				}
			} else {
				normWidth = image.getWidth();
				normHeight = image.getHeight();
			}
			// The offset resolves against the free space; with repeatX it is mirrored, e.g. width
			// 200, image 50 and offset 10 give 200 - 10 - 50 = 140.
			positionXOffset = positionX.resolve(rect.width - normWidth);
			if (repeatX) {
				positionXOffset = rect.width - positionXOffset - normWidth;
			}
			positionYOffset = positionY.resolve(rect.height - normHeight);
			if (repeatY) {
				positionYOffset = rect.height - positionYOffset - normHeight;
			}
		}
	}

	/**
	 * True when the size is unset or both sides isUnitTwo, and the image reports positive width2
	 * and height2 while being neither opaque nor displayable.
	 */
	private final boolean hasIntrinsicRatio(LoadedImage lImage) {
		return (sizeWidth == null || sizeWidth.isUnitTwo() && sizeHeight.isUnitTwo())
				&& (lImage != null && ! lImage.isOpaque() && ! lImage.isDisplayable() && lImage.getWidth2() > 0 && lImage.getHeight2() > 0);
	}

	/**
	 * Picks the rectangle that sizes and offsets are measured in: the viewport, or the page bleed
	 * bounds in paged media, when clipBox is 179; otherwise the layoutInfo box chosen by
	 * originBox; otherwise a box computed from the owner.
	 */
	public BoxRect getReferenceBox(BoxLayoutInfo layoutInfo) {
		// relative to the viewport
		if (clipBox == 179) {
			ViewRoot viewRoot = owner.getViewRoot();
			if (viewRoot.isPagedMedia()) {
				return owner.getPageBox().getBleedBounds();
			} else {
				return viewRoot.getViewport();
			}
		} else if (layoutInfo != null) {
			switch (originBox) {
			case 185:
				return layoutInfo.getBorderBox();
			case 187:
				return layoutInfo.getContentBox();
			default:
				return layoutInfo.getPaddingBox();
			}
		} else {
			BlockBox source = owner;
			// A canvas element whose parent is neither a page box nor a continuous box takes its
			// reference box from that parent.
			if (source.isCanvasElement() && ! source.getParent().isPageBox() && ! source.getParent().isContinuousBox()) {
				source = source.getParent();
			}
			if (isDecorationSlice()) {
				StackedBox box = new StackedBox(getBoxFor(source, originBox));
				BlockBox current = source.getFirstTwin();
				box.height = 0;

				// Stack the heights of all twins and move the box up by the heights of the twins
				// preceding this one, so the image starts at the first fragment.
				boolean firstBox = true;
				BoxRect previousBox = null;
				// E.g. fragments of height 100, 80 and 60 with the source third give a stacked
				// height of 240 and y moved up by 180.
				while (current != null) {
					BoxRect currentBox = getBoxFor(current, originBox);
					box.height += currentBox.height;
					box.maxWidth = Math.max(box.maxWidth, currentBox.width);
					if (firstBox) {
						if (previousBox != null) {
							box.y -= previousBox.height;
						}
						if (source == current) {
							firstBox = false;
						} else {
							previousBox = currentBox;
						}
					}
					current = current.getNextTwin();
				}
				return box;
			} else {
				return getBoxFor(source, originBox);
			}
		}
	}

	/**
	 * Maps an origin code to one of the source's boxes. 575 and 576 use page geometry only in
	 * paged media and otherwise give the padding box, as any unknown code does; subclasses may
	 * replace the mapping.
	 */
	protected BoxRect getBoxFor(BlockBox source, short origin) {
		switch (origin) {
		default:
			return source.getPaddingBox();
		case 185:
			return source.getBorderBox();
		case 187:
			return source.getContentBox();
		case 575:
			if (source.getViewRoot().isPagedMedia()) {
				return source.getPageBox().getPageAreaShape();
			}
			// falls through
		case 576:
			if (source.getViewRoot().isPagedMedia()) {
				return source.getPageBox().getBleedBounds();
			}
			return source.getPaddingBox();
		}
	}

	/**
	 * A stacked box reports its widest fragment, so fitting uses the full slice width.
	 */
	private float effectiveWidth(BoxRect bounds) {
		return bounds instanceof StackedBox ? ((StackedBox) bounds).maxWidth : bounds.width;
	}

	/**
	 * Only slices whose clip code is not the viewport case are treated as decoration slices.
	 */
	private boolean isDecorationSlice() {
		return owner.isDecorationBreakSlice() && clipBox != 179;
	}

	/**
	 * Unloads the image and clears the image, color, position and size; mirror flags, box codes
	 * and the pending mark are left as they are.
	 */
	public void reset() {
		if (image != null) {
			image.unload();
			image = null;
		}
		imageUri = null;
		backgroundColor = null;
		positionX = null;
		positionY = null;
		setSizeWidth(null);
		setSizeHeight(null);
	}

	/**
	 * A BoxRect copy that also tracks the widest fragment, starting at the source's width.
	 */
	private static class StackedBox extends BoxRect {

		private static final long SERIAL_VERSION = 92868544803395792L;

		public float maxWidth = 0;

		public StackedBox(BoxRect source) {
			super(source);
			maxWidth = source.width;
		}

	}
}
