/*
 * Holds one background layer of a layout box: applyCss copies computed CSS values for image,
 * attachment, repeat, position, origin, clip and size into fields, and layout later turns them
 * into a pixel size and offsets inside a positioning area. Each axis position is kept as a
 * LengthValue, a float offset and a flag that mirrors it from the right or bottom edge;
 * percent-like values keep offset 0 until layout resolves them. setSize marks the layer as needing
 * layout, and update runs layout only while that flag is set, so applyCss must come before update
 * or layout. clear unloads the image and drops the resolved values.
 */
package com.dallator.xml.core.view.background;

import com.dallator.css.CssKeyword;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.support.InitialValues;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.image.ImageContent;
import com.dallator.xml.core.view.image.ImageHolder;
import com.dallator.xml.core.view.image.LoadedImage;

import java.awt.Color;

public class BackgroundImageLayout {

    private final LayoutBox box;
    /**
     * Set through the gradient factory in applyCss; null when the layer has no image, in which
     * case layout does nothing.
     */
    private ImageHolder image;
    private String cssText;
    private Color color;
    private CssKeyword attachment = CssKeyword.SCROLL;
    private CssKeyword repeatX = CssKeyword.REPEAT;
    private CssKeyword repeatY = CssKeyword.REPEAT;
    /**
     * Horizontal position as given; layout resolves it against the area width minus the content
     * width.
     */
    private LengthValue positionX;
    /**
     * Pixel offset from the left of the positioning area: the absolute length after parsing, 0 for
     * percent-like values, and the resolved offset after layout.
     */
    private float offsetX;
    /**
     * When set, layout mirrors offsetX so it is measured from the right edge.
     */
    private boolean alignRight = false;
    private LengthValue positionY;
    private float offsetY;
    private boolean alignBottom = false;
    private CssKeyword origin = CssKeyword.PADDING_BOX;
    private CssKeyword clip = CssKeyword.BORDER_BOX;
    /**
     * COVER, CONTAIN or NONE; with NONE the explicit sides in sizeWidth and sizeHeight apply, or
     * no size at all when they are null.
     */
    private CssKeyword size = CssKeyword.NONE;
    /**
     * Null when background-size gives neither side as a length, percentage or calc; otherwise a
     * resolved value that may be auto.
     */
    private LengthValue sizeWidth;
    /**
     * Pixel cache of sizeWidth: 0 for null or percent-like values until layout resolves it.
     */
    private float sizeWidthValue;
    private LengthValue sizeHeight;
    private float sizeHeightValue;
    /**
     * Set by setSize and cleared at the start of layout; update uses it to skip repeated layouts.
     */
    private boolean needsLayout = true;

    public BackgroundImageLayout(LayoutBox box) {
        this.box = box;
    }

    public LayoutBox getPage() {
        return box;
    }

    public ImageHolder getImage() {
        return image;
    }

    public void setImage(ImageHolder image) {
        this.image = image;
    }

    public String getCssText() {
        return cssText;
    }

    public Color getColor() {
        return color;
    }

    public CssKeyword getAttachment() {
        return attachment;
    }

    public CssKeyword getRepeatX() {
        return repeatX;
    }

    public CssKeyword getRepeatY() {
        return repeatY;
    }

    public LengthValue getPositionX() {
        return positionX;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public boolean isAlignRight() {
        return alignRight;
    }

    public boolean isAlignBottom() {
        return alignBottom;
    }

    public CssKeyword getOrigin() {
        return origin;
    }

    public CssKeyword getClip() {
        return clip;
    }

    public CssKeyword getSize() {
        return size;
    }

    public LengthValue getPositionY() {
        return positionY;
    }

    public float getOffsetY() {
        return offsetY;
    }

    /**
     * Keeps the value and its pixel amount together; null or percent-like gives 0, so read
     * sizeWidth to tell 0px from unresolved.
     */
    private void setSizeWidth(LengthValue widthValue) {
        sizeWidth = widthValue;
        sizeWidthValue = widthValue == null || widthValue.isPercentLike() ? 0 : widthValue.value;
    }

    public float getSizeWidthValue() {
        return sizeWidthValue;
    }

    public LengthValue getSizeWidth() {
        return sizeWidth;
    }

    private void setSizeHeight(LengthValue heightValue) {
        sizeHeight = heightValue;
        sizeHeightValue = heightValue == null || heightValue.isPercentLike() ? 0 : heightValue.value;
    }

    public LengthValue getSizeHeight() {
        return sizeHeight;
    }

    public float getSizeHeightValue() {
        return sizeHeightValue;
    }

    /**
     * Copies one layer's computed values in and returns true when there is something to paint: an
     * image, or only a color. Repeat, position, origin, size and attachment change only when an
     * image resolves; with only a color just the clip is taken, and the other fields keep their
     * previous values. Once an image exists every array is read at index 0, so none may be empty
     * then.
     */
    boolean applyCss(ComputedValue imageValue, BackgroundSizeValues sizeValues,
            ComputedValue[] attachmentValues, ComputedValue[] repeatValues, ComputedValue[] positionValues,
            ComputedValue[] originValues, ComputedValue[] clipValues, Color color) {
        ViewRoot root = box.getLayoutContext();
        boolean hasSth = false;
        if (imageValue != null) {
            cssText = imageValue.getCssText();
            // The attachment is read ahead of the other fields because it picks the image context:
            // scroll attachment with a visible decoration break asks for a horizontally sliced
            // image, otherwise a plain background image. An empty array keeps the current
            // attachment.
            CssKeyword newAttachment = attachmentValues.length > 0 ? attachmentValues[0].getIdentValue(CssKeyword.SCROLL) : attachment;
            image = root.getGradientFactory().resolveImage(box, image, imageValue, false,
                    isScrollAttachment(newAttachment) ? ImageHolder.ContextType.CONTEXT_BACKGROUND_IMAGE_SLICED_HORIZONTALLY : ImageHolder.ContextType.CONTEXT_BACKGROUND_IMAGE);
        } else {
            image = null;
            cssText = null;
        }
        this.color = color;
        if (image != null) {
            attachment = attachmentValues[0].getIdentValue(CssKeyword.SCROLL);
            repeatX = repeatValues[0].getIdentValue(CssKeyword.REPEAT);
            // A single repeat keyword sets both repeatX and repeatY.
            if (repeatValues.length > 1) {
                repeatY = repeatValues[1].getIdentValue(CssKeyword.REPEAT);
            } else {
                repeatY = repeatX;
            }
            setPositions(positionValues);
            origin = originValues[0].getIdentValue(CssKeyword.PADDING_BOX);
            clip = clipValues[0].getIdentValue(CssKeyword.BORDER_BOX);
            // The keyword is stored before setSize, which checks it for cover or contain.
            size = sizeValues.getSizeKeyword();
            setSize(sizeValues.getFirstValue(), sizeValues.getSecondValue());
            hasSth = true;
        } else if (this.color != null) {
            clip = clipValues[0].getIdentValue(CssKeyword.BORDER_BOX);
            hasSth = true;
        }
        return hasSth;
    }

    /**
     * Parses background-position into the positions, offsets and align flags. set[0] and set[1]
     * record whether the horizontal and vertical axis have been given; an axis still unset at the
     * end is centered at 50%. One value goes straight to parsePosition, two values are reordered
     * when they read vertical-first, and three or more place keywords by edge and lengths by
     * index.
     */
    private void setPositions(ComputedValue[] values) {
        reset();
        boolean[] set = new boolean[]{false, false};
        int length = values.length;
        // A length sets x and a keyword marks its own axis, so e.g. a lone TOP leaves x unset and
        // it becomes 50%.
        if (length == 1) {
            parsePosition(values[0], set);
        } else if (length == 2) {
            // yx becomes true when the first value is TOP or BOTTOM or the second is LEFT or
            // RIGHT, i.e. the pair is vertical-first.
            boolean yx = false;
            for (int i = 0; i < length; i++) {
                CssKeyword ident = values[i].getIdentValue();
                if (ident != null) {
                    switch (ident) {
                        case TOP:
                        case BOTTOM:
                            if (i == 0) {
                                yx = true;
                            }
                            break;
                        case LEFT:
                        case RIGHT:
                            if (i == 1) {
                                yx = true;
                            }
                            break;
                    }
                }
            }
            for (int i = 0; i < length; i++) {
                ComputedValue value = values[i];
                // For a vertical-first pair, set[0] is forced true for the first value so a length
                // goes to y, and false for the second so a length goes to x. E.g. TOP then 10px:
                // TOP marks y, then 10px lands in x with offsetX 10.
                if (yx) {
                    if (i == 0) {
                        set[0] = true;
                    } else {
                        set[0] = false;
                    }
                }
                // A conflicting or unknown keyword, e.g. LEFT then RIGHT, resets to zero and
                // returns before the 50% defaults, so both axes stay at 0.
                if (!parsePosition(value, set)) {
                    reset();
                    return;
                }
            }
        } else {
            // First pass for three or more values: LEFT or RIGHT marks x (RIGHT also sets
            // alignRight) and makes the order vertical-first when not first; TOP or BOTTOM marks y
            // (BOTTOM sets alignBottom) and makes it vertical-first when first; other keywords are
            // skipped.
            boolean yx = false;
            for (int i = 0; i < length; i++) {
                CssKeyword ident = values[i].getIdentValue();
                if (ident != null) {
                    switch (ident) {
                        case TOP:
                            break;
                        case BOTTOM:
                            alignBottom = true;
                            break;
                        case LEFT:
                        case RIGHT:
                            if (ident == CssKeyword.RIGHT) {
                                alignRight = true;
                            }
                            if (i > 0) {
                                yx = true;
                            }
                            set[0] = true;
                            continue;
                        default:
                            continue;
                    }
                    if (i == 0) {
                        yx = true;

                    }
                    set[1] = true;
                }
            }
            // Second pass places lengths by index: horizontal-first sends indexes 0 and 1 to x and
            // later ones to y, vertical-first the reverse. E.g. RIGHT 20px BOTTOM 10px gives x
            // 20px from the right and y 10px from the bottom.
            for (int i = 0; i < length; i++) {
                ComputedValue value = values[i];
                if (!value.isIdent()) {
                    if (yx ? (i >= 2) : (i < 2)) {
                        positionX = box.getContextLengthFactory().resolveValue(value);
                        offsetX = positionX.isPercentLike() ? 0 : positionX.value;
                        set[0] = true;
                    } else {
                        positionY = box.getContextLengthFactory().resolveValue(value);
                        offsetY = positionY.isPercentLike() ? 0 : positionY.value;
                        set[1] = true;
                    }
                }
            }
        }
        if (!set[0]) {
            positionX = box.getContextLengthFactory().resolveValue(InitialValues.fiftyPercent);
            offsetX = 0;
        }
        if (!set[1]) {
            positionY = box.getContextLengthFactory().resolveValue(InitialValues.fiftyPercent);
            offsetY = 0;
        }
    }

    /**
     * Clears both align flags and puts both axes at a zero length; runs before parsing and again
     * on invalid input.
     */
    private void reset() {
        alignRight = false;
        alignBottom = false;
        positionX = LengthValue.zeroValue;
        offsetX = 0;
        positionY = LengthValue.zeroValue;
        offsetY = 0;
    }

    /**
     * Applies one value given which axes are already set: a length fills x first, then y, and is
     * ignored once both are set; a keyword marks its own axis and fails if that axis is already
     * taken. CENTER marks nothing, so its axis ends at 50% unless a later value sets it. Returns
     * false for a taken axis, a null identifier or any other keyword.
     */
    private boolean parsePosition(ComputedValue value, boolean[] set) {
        if (!value.isIdent()) {
            if (!set[0]) {
                positionX = box.getContextLengthFactory().resolveValue(value);
                offsetX = positionX.isPercentLike() ? 0 : positionX.value;
                set[0] = true;
            } else if (!set[1]) {
                positionY = box.getContextLengthFactory().resolveValue(value);
                offsetY = positionY.isPercentLike() ? 0 : positionY.value;
                set[1] = true;
            }
        } else {
            CssKeyword ident = value.getIdentValue();
            if (ident == null) {
                return false;
            }
            switch (ident) {
                case TOP:
                    if (set[1]) {
                        return false;
                    }
                    set[1] = true;
                    break;
                case BOTTOM:
                    if (set[1]) {
                        return false;
                    }
                    alignBottom = true;
                    set[1] = true;
                    break;
                case LEFT:
                    if (set[0]) {
                        return false;
                    }
                    set[0] = true;
                    break;
                case RIGHT:
                    if (set[0]) {
                        return false;
                    }
                    alignRight = true;
                    set[0] = true;
                    break;
                case CENTER:
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Stores the background-size sides. Cover and contain put auto on both and leave the pixel
     * size to layout. Otherwise a side counts only if it is a length, percentage or calc: with
     * neither, both become null and the image keeps its intrinsic size; with one, the other
     * becomes auto, e.g. 100px with a keyword second side gives width 100px and height auto.
     */
    private void setSize(ComputedValue widthValue, ComputedValue heightValue) {
        needsLayout = true;
        if (size == CssKeyword.COVER || size == CssKeyword.CONTAIN) {
            setSizeWidth(LengthValue.autoValue);
            setSizeHeight(LengthValue.autoValue);
        } else {
            boolean wx = widthValue.isLengthOrPercentage() || widthValue.isCalcFunction();
            boolean hx = heightValue.isLengthOrPercentage() || heightValue.isCalcFunction();
            if (!wx && !hx) {
                setSizeWidth(null);
                setSizeHeight(null);
            } else {
                if (!wx) {
                    widthValue = InitialValues.autoIdent;
                }
                if (!hx) {
                    heightValue = InitialValues.autoIdent;
                }
                setSizeWidth(box.getContextLengthFactory().resolveValue(widthValue));
                setSizeHeight(box.getContextLengthFactory().resolveValue(heightValue));
            }
        }
    }

    public void update(com.dallator.xml.core.view.inline.LayoutBox parent) {
        if (needsLayout) {
            layout(parent, null);
        }
    }

    /**
     * Computes the drawn image size and its offsets inside the positioning area, then clears
     * needsLayout. The size comes from cover or contain scaling (also used for content with
     * natural dimensions but no size of its own), from the explicit sides, or from the intrinsic
     * size when no size was given. Nothing is computed without an image.
     */
    public void layout(com.dallator.xml.core.view.inline.LayoutBox parent, PaintShapes shapes) {
        needsLayout = false;
        if (image != null) {
            FloatRect area = getPositioningArea(parent, shapes);
            float contentWidth, contentHeight;
            ImageContent content = image.getContent();
            if (size == CssKeyword.COVER || size == CssKeyword.CONTAIN
                    || hasIntrinsicSize(content)) {
                contentWidth = image.getIntrinsicWidth();
                contentHeight = image.getIntrinsicHeight();
                // Natural dimensions of loaded, non-broken content replace the holder's intrinsic
                // size when both are positive.
                if (content != null && !content.isPending() && !content.isBroken()) {
                    float naturalWidth = content.getWidth();
                    float naturalHeight = content.getHeight();
                    if (naturalWidth > 0 && naturalHeight > 0) {
                        contentWidth = naturalWidth;
                        contentHeight = naturalHeight;
                    }
                }
                // Scales with the aspect ratio kept. E.g. a 100x50 image (scale 2) in a 300x300
                // area: wdiff 200, hdiff 250, and 200 < 250*2. Contain takes the width branch and
                // gives 300x150; cover takes the height branch and gives 600x300.
                float scale = contentWidth / contentHeight;
                // The width is the widest fragment for stacked bounds, not the width of the area's
                // own box.
                float wdiff = getEffectiveWidth(area) - contentWidth;
                float hdiff = area.height - contentHeight;
                boolean fit = size == CssKeyword.COVER;
                // cover scales to the larger, contain to the smaller of both fits
                if (fit != (wdiff < hdiff * scale)) {
                    contentWidth += wdiff;
                    contentHeight += wdiff / scale;
                } else {
                    contentHeight += hdiff;
                    contentWidth += hdiff * scale;
                }
                // Stored back as pixel lengths so getSizeWidthValue and getSizeHeightValue report
                // the scaled size.
                setSizeWidth(box.getContextLengthFactory().ofPixels(contentWidth));
                setSizeHeight(box.getContextLengthFactory().ofPixels(contentHeight));
            } else if (sizeWidth != null) {
                // One auto side is derived from the other through the intrinsic aspect ratio, at
                // least 1 pixel; e.g. width 200px on a 100x50 image gives height 200*(50/100)=100.
                // With both auto the intrinsic size is used.
                if (sizeWidth.isAuto() || sizeHeight.isAuto()) {
                    if (!sizeWidth.isAuto() && sizeHeight.isAuto()) {
                        // Written straight into sizeWidthValue, keeping sizeWidth as given so a
                        // percentage is resolved again on the next layout.
                        sizeWidthValue = sizeWidth.resolve(getEffectiveWidth(area));
                        contentWidth = sizeWidthValue;
                        contentHeight = Math.max(contentWidth * (image.getIntrinsicHeight() / image.getIntrinsicWidth()), 1);
                        setSizeHeight(box.getContextLengthFactory().ofPixels(contentHeight));
                    } else if (sizeWidth.isAuto() && !sizeHeight.isAuto()) {
                        sizeHeightValue = sizeHeight.resolve(area.height);
                        contentHeight = sizeHeightValue;
                        contentWidth = Math.max(contentHeight * (image.getIntrinsicWidth() / image.getIntrinsicHeight()), 1);
                        setSizeWidth(box.getContextLengthFactory().ofPixels(contentWidth));
                    } else {
                        contentWidth = image.getIntrinsicWidth();
                        contentHeight = image.getIntrinsicHeight();
                    }
                } else {
                    // Both sides explicit: each resolves against the full area width and height,
                    // and the aspect ratio is not kept.
                    sizeWidthValue = sizeWidth.resolve(area.width);
                    sizeHeightValue = sizeHeight.resolve(area.height);
                    contentWidth = sizeWidthValue;
                    contentHeight = sizeHeightValue;
                }
            } else {
                contentWidth = image.getIntrinsicWidth();
                contentHeight = image.getIntrinsicHeight();
            }
            // Percentages resolve against the free space, area minus image: 50% in a 300 wide area
            // with a 100 wide image gives 100. For right alignment the offset is mirrored, so 20px
            // there gives 300-20-100=180.
            offsetX = positionX.resolve(area.width - contentWidth);
            if (alignRight) {
                offsetX = area.width - offsetX - contentWidth;
            }
            offsetY = positionY.resolve(area.height - contentHeight);
            if (alignBottom) {
                offsetY = area.height - offsetY - contentHeight;
            }
        }
    }

    /**
     * True only when both sides are auto (or unset) and loaded, non-broken content has positive
     * natural dimensions but neither an intrinsic width nor height (an SVG with only a viewBox),
     * which is then drawn as contain; an image with its own size is drawn at that size.
     */
    private boolean hasIntrinsicSize(ImageContent content) {
        return (sizeWidth == null
                || (sizeWidth.isAuto() && sizeHeight.isAuto()))
                && content != null && !content.isPending() && !content.isBroken()
                && content.getWidth() > 0 && content.getHeight() > 0
                && !hasOwnSize(content);
    }

    /** Whether the decoded content that a loaded image wraps, which alone knows it, has a width or height of its own. */
    private static boolean hasOwnSize(ImageContent content) {
        // Only a LoadedImage can hand over wrapped content; any other content, or a LoadedImage
        // with nothing wrapped, is asked directly.
        ImageContent wrapped = content instanceof LoadedImage ? ((LoadedImage) content).getWrapped() : null;
        ImageContent own = wrapped != null ? wrapped : content;
        return own.hasIntrinsicWidth() || own.hasIntrinsicHeight();
    }

    /**
     * Picks the rectangle the image is positioned in. Fixed attachment uses the page bleed area in
     * paged mode, else the root's default bounds. With a parent, the origin selects its border,
     * content or padding box, taken from the paint shapes when given. Otherwise the box's own area
     * is used, stacked over all its fragments for scroll attachment with visible decoration
     * breaks.
     */
    public FloatRect getPositioningArea(com.dallator.xml.core.view.inline.LayoutBox parent, PaintShapes shapes) {
        if (attachment == CssKeyword.FIXED) {
            ViewRoot root = box.getLayoutContext();
            if (root.isPagedMode()) {
                return box.getPageArea().getBleedArea();
            } else {
                return root.getDefaultBounds();
            }
        } else if (parent != null) {
            switch (origin) {
                case BORDER_BOX:
                    return shapes != null ? new FloatRect(shapes.getBorderBox().getBounds2D()) : parent.getBorderRectCopy();
                case CONTENT_BOX:
                    return shapes != null ? new FloatRect(shapes.getContentBox().getBounds2D()) : parent.getContentRectCopy();
                case PADDING_BOX:
                default:
                    return shapes != null ? new FloatRect(shapes.getPaddingBox().getBounds2D()) : parent.getPaddedRect();
            }
        }
        LayoutBox paintBox = box;
        // A box for the same element as its parent is positioned by the parent's area unless the
        // parent is isPage2 or isContinuous.
        if (paintBox.isSameElementAsParent()
                && !paintBox.getParent().isPage2()
                && !paintBox.getParent().isContinuous()) {
            paintBox = paintBox.getParent();
        }
        if (isScrollAttachment()) {
            // stack the areas of all fragments, shifting up by the fragments before this one
            ExtendedBounds result = new ExtendedBounds(getAreaForBox(paintBox, origin));
            boolean head = true;
            FloatRect last = null;
            LayoutBox current = paintBox.getTwinHead();
            // Height restarts at 0 so the loop's sum counts paintBox only once.
            result.height = 0;
            // Walks from the first fragment through getNextTwin. E.g. fragments of height 100, 80
            // and 60 with paintBox second: height 240, contentWidth the widest of the three, y
            // moved up by 100.
            while (current != null) {
                FloatRect bounds = getAreaForBox(current, origin);
                result.height += bounds.height;
                result.contentWidth = Math.max(result.contentWidth, bounds.width);
                if (head) {
                    if (last != null) {
                        result.y -= last.height;
                    }
                    if (paintBox == current) {
                        head = false;
                    } else {
                        last = bounds;
                    }
                }
                current = current.getNextTwin();
            }
            return result;
        } else {
            return getAreaForBox(paintBox, origin);
        }
    }

    /**
     * Maps an origin keyword to one of the box's rectangles; BORDER_BOX returns the margin
     * rectangle. Outside paged mode RO_BLEED_BOX and RO_PAGE_BOX fall through to the padding
     * rectangle.
     */
    protected FloatRect getAreaForBox(LayoutBox box, CssKeyword origin) {
        switch (origin) {
            case CONTENT_BOX:
                return box.getContentRectangle();
            case BORDER_BOX:
                return box.getMarginRectangle();
            case RO_BLEED_BOX:
                if (box.getLayoutContext().isPagedMode()) {
                    return box.getPageArea().getBleedArea();
                }
            case RO_PAGE_BOX:
                if (box.getLayoutContext().isPagedMode()) {
                    return box.getPageArea().getPageArea2();
                }
            case PADDING_BOX:
            default:
                return box.getPaddingRectangle();
        }
    }

    /**
     * Widest fragment width for stacked bounds, otherwise the plain width.
     */
    private float getEffectiveWidth(FloatRect area) {
        if (area instanceof ExtendedBounds) {
            return ((ExtendedBounds) area).contentWidth;
        }
        return area.width;
    }

    private boolean isScrollAttachment() {
        return isScrollAttachment(attachment);
    }

    /**
     * True only when the box shows decoration breaks and the attachment is not FIXED; this decides
     * the image context in applyCss and fragment stacking in getPositioningArea.
     */
    private boolean isScrollAttachment(CssKeyword attachment) {
        return box.isDecorationBreakVisible() && attachment != CssKeyword.FIXED;
    }

    /**
     * Unloads the image before dropping it; the size sides go through their setters so the pixel
     * caches drop to 0 as well.
     */
    public void clear() {
        if (image != null) {
            image.unload();
            image = null;
        }
        cssText = null;
        color = null;
        positionX = null;
        positionY = null;
        setSizeWidth(null);
        setSizeHeight(null);
    }

    /** Bounds covering all fragments of a box, remembering the widest fragment. */
    private static class ExtendedBounds extends FloatRect {

        private static final long SERIAL_VERSION = 92868544803395792L;

        public ExtendedBounds(FloatRect bounds) {
            super(bounds);
            // Starts at this bounds' width; the stacking loop widens it to the widest fragment.
            contentWidth = bounds.width;
        }
        /**
         * The initializer runs before the constructor body, so the width set there is the value
         * that stays.
         */
        public float contentWidth = 0;
    }
}
