/*
 * Builds and refreshes the background layers of a layout box from its cascaded CSS background
 * properties: one layer per background image, plus one trailing color layer when the background
 * color is visible. isClipped counts the layers it needs, grows or shrinks the list from its end,
 * splits each comma-separated background property into per-layer values, and lets every layer
 * apply its own slice. It returns whether any layer reported that it paints. When a start index is
 * set, new layers are column layers covering a column range; otherwise they are plain image
 * layouts. apply clears and drops every layer, so the next isClipped rebuilds them.
 */
package com.dallator.xml.core.view.background;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.color.ColorUtils;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Color;
import java.util.ArrayList;

/**
 * As a RoundedCornerFactory, getIndex reports the layer count, getCorner looks a layer up by
 * position, and getClip returns the last layer.
 */
public class BackgroundLayers2 implements RoundedCornerFactory {
    private LayoutBox owner = null;
    /**
     * When null, the style is read from the owner on every call instead.
     */
    private final CascadedStyle style;
    private ArrayList<BackgroundImageLayout> layers;
    /**
     * Stays -1 for plain layers; when 0 or more, new layers are ColumnLayer instances covering
     * startIndex through endIndex inclusive.
     */
    int startIndex = -1;
    int endIndex = -1;

    public BackgroundLayers2(LayoutBox owner) {
        this(owner, null);
    }

    private BackgroundLayers2(LayoutBox box, CascadedStyle computedStyle) {
        owner = box;
        style = computedStyle;
    }

    /**
     * Single-column form: the start and end column are the same.
     */
    public BackgroundLayers2(LayoutBox box, CascadedStyle computedStyle, int startIndex) {
        this(box, computedStyle);
        this.startIndex = startIndex;
        this.endIndex = startIndex;
    }

    /**
     * The upper bound is exclusive, so from 2 and to 5 cover columns 2 through 4.
     */
    public BackgroundLayers2(LayoutBox box, CascadedStyle computedStyle, int from, int to) {
        this(box, computedStyle);
        this.startIndex = from;
        endIndex = to - 1;
    }

    @Override
    public LayoutBox getElement() {
        return owner;
    }

    private CascadedStyle getComputedStyle() {
        return style != null ? style : owner.getBoxInfo();
    }

    @Override
    public int getIndex() {
        // The list is null whenever it is empty, so null means zero layers.
        return layers != null ? layers.size() : 0;
    }

    @Override
    public BackgroundImageLayout getCorner(int index) {
        if (index >= 0 && index < getIndex()) {
            return layers.get(index);
        }
        return null;
    }

    @Override
    public BackgroundImageLayout getClip() {
        // When a visible color is present, this last layer is the color layer.
        if (getIndex() > 0) {
            return getCorner(getIndex() - 1);
        }
        return null;
    }

    /**
     * Only adds or removes at the end, so layers at lower indices are kept and reused; for
     * example, going from 3 layers to 1 removes the last two.
     */
    protected void resizeLayers(int numLayers) {
        int layerCount = getIndex();
        if (numLayers != layerCount) {
            if (numLayers > layerCount) {
                int nLayers = numLayers - layerCount;
                for (int i = 0; i < nLayers; i++) {
                    addLayer();
                }
            } else {
                int nLayers = layerCount - numLayers;
                for (int i = 0; i < nLayers; i++) {
                    removeLayer();
                }
            }
        }
    }

    protected void addLayer() {
        if (layers == null) {
            // The list is created lazily on the first added layer.
            layers = new ArrayList();
        }
        if (startIndex >= 0) {
            layers.add(new ColumnLayer(owner, startIndex, endIndex));
        } else {
            layers.add(new BackgroundImageLayout(owner));
        }
    }

    protected void removeLayer() {
        if (layers != null) {
            BackgroundImageLayout layer = layers.remove(layers.size() - 1);
            // Each removed layer is cleared before it is dropped, and an emptied list is reset to
            // null to keep getIndex consistent.
            layer.clear();
            if (layers.isEmpty()) {
                layers = null;
            }
        }
    }

    @Override
    public boolean isClipped() {
        CascadedStyle currentStyle = getComputedStyle();
        ComputedValue[] images = getImageValues(currentStyle);
        boolean isPainted = false;

        Color bkColor = owner.computeColor(currentStyle.getValue(CssProperty.BACKGROUND_COLOR));
        boolean isColored = ColorUtils.isVisible(bkColor);
        // When the CSS color is invisible, a replaced element can still supply a color from its
        // image; any other box gets no color layer.
        if (!isColored && owner != null) {
            if (owner.isReplacedElement()) {
                bkColor = owner.getReplacedElementImage().getBackgroundColor();
                ColorUtils.isVisible(bkColor);
            } else {
                bkColor = null;
            }
            isColored = ColorUtils.isVisible(bkColor);
        }
        // Image layers come first and the color layer is last; two images with a visible color
        // give 3 layers, and the color layer sits at index 2.
        int numLayers = isColored ? 1 : 0;
        if (images != null) {
            numLayers += images.length;
        }
        resizeLayers(numLayers);

        // get common properties
        ComputedValue[][] clips = null;
        if (images != null) {
            // createSizes returns null when no size has a nonzero length; in that case no image
            // layer is applied in this pass.
            BackgroundSizeValues[] sizes = createSizes(currentStyle.getValue(CssProperty.BACKGROUND_SIZE), images.length);
            if (sizes != null) {
                ComputedValue[][] attachments = splitValues(currentStyle.getValue(CssProperty.BACKGROUND_ATTACHMENT), images.length);
                ComputedValue[][] repeats = splitValues(currentStyle.getValue(CssProperty.BACKGROUND_REPEAT), images.length);
                ComputedValue[][] positions = splitValues(currentStyle.getValue(CssProperty.BACKGROUND_POSITION), images.length);
                ComputedValue[][] origins = splitValues(currentStyle.getValue(CssProperty.BACKGROUND_ORIGIN), images.length);
                // Clips are split over all layers rather than only the images, so the color layer
                // gets its own entry; with a single clip value, every layer shares it through the
                // modulo in getSubValues.
                clips = splitValues(currentStyle.getValue(CssProperty.BACKGROUND_CLIP), numLayers);

                //add and apply the image layers
                for (int i = 0; i < images.length; i++) {
                    // Never null here, because resizeLayers made room for at least images.length
                    // layers.
                    BackgroundImageLayout layer = getCorner(i);
                    if (layer.applyCss(images[i], sizes[i], attachments[i], repeats[i], positions[i], origins[i], clips[i], null)) {
                        isPainted = true;
                    }
                }
            }
        }

        // add and apply the color layer:
        if (isColored) {
            if (clips == null) {
                // No image or no size to be applied: we must calculate the clips explicitly:
                clips = splitValues(currentStyle.getValue(CssProperty.BACKGROUND_CLIP), numLayers);
            }
            BackgroundImageLayout layer = getCorner(numLayers - 1);
            // The color layer receives only its clip and the color; all image-related arguments
            // are null.
            isPainted |= layer.applyCss(null, null, null, null, null, null, clips[numLayers - 1], bkColor);
        }

        return isPainted;
    }

    /**
     * Comma separators are skipped, and the list is returned whole, including any entries that are
     * not images, as long as at least one entry is an image; this keeps each image's position
     * aligned with the other split properties. Returns null when no entry is an image.
     */
    protected ComputedValue[] getImageValues(CascadedStyle currentStyle) {
        ComputedValue cv = currentStyle.getValue(CssProperty.BACKGROUND_IMAGE);
        if (cv.isValueList()) {
            int count = cv.getItemCount();
            ArrayList result = new ArrayList();
            boolean isImage = false;
            for (int i = 0; i < count; i++) {
                ComputedValue val = cv.getItemAt(i);
                if (val.getOperator() != CssValueExt.OperatorType.COMMA) {
                    result.add(val);
                    isImage |= isImage(val);
                }
            }
            return isImage ? (ComputedValue[]) result.toArray(new ComputedValue[result.size()]) : null;
        } else if (isImage(cv)) {
            return new ComputedValue[]{cv};
        } else {
            return null;
        }
    }

    protected boolean isImage(ComputedValue cv) {
        // Counts as an image only when the value is not the keyword none and is either loadable or
        // a function.
        return cv != null && cv.getIdentValue() != CssKeyword.NONE && (cv.isLoadableDestination() || cv.isFunction());
    }

    protected BackgroundSizeValues[] createSizes(ComputedValue sizes, int imageCount) {
        BackgroundSizeValues aux;
        boolean hasSizes = false;

        // returns null if none of the sizes has to be applied
        BackgroundSizeValues[] result = new BackgroundSizeValues[imageCount];
        // With several images, each one takes its own comma-separated size; a single image uses
        // the whole value unsplit.
        if (imageCount > 1) {
            for (int i = 0; i < imageCount; i++) {
                ComputedValue[] sizePair = getSubValues(sizes, i);
                aux = new BackgroundSizeValues(sizePair);
                result[i] = aux;
                hasSizes |= aux.hasNonZeroLength();
            }
        } else {
            aux = new BackgroundSizeValues(sizes);
            result[0] = aux;
            hasSizes |= aux.hasNonZeroLength();
        }
        return hasSizes ? result : null;
    }

    /**
     * Returns one slice per layer, in the same order as the layers.
     */
    protected ComputedValue[][] splitValues(ComputedValue cv, int imageCount) {
        ComputedValue[][] result = new ComputedValue[imageCount][];
        for (int i = 0; i < imageCount; i++) {
            result[i] = getSubValues(cv, i);
        }
        return result;
    }

    protected ComputedValue[] getSubValues(ComputedValue cv, int idx) {
        if (cv.isValueList()) {
            // Indices wrap around the comma-separated count: with 2 values, index 3 gets slice 1.
            return cv.getSubList(idx % cv.getSubListCount(CssValueExt.OperatorType.COMMA), CssValueExt.OperatorType.COMMA);
        }
        // A value that is not a list gives its first item to every index.
        return new ComputedValue[]{cv.getItemAt(0)};
    }

    @Override
    public void apply() {
        // Clears every layer and drops the list, so the next isClipped starts from zero layers.
        if (layers != null) {
            int numLayers = layers.size();
            for (int i = 0; i < numLayers; i++) {
                BackgroundImageLayout layer = layers.get(i);
                layer.clear();
            }
            layers = null;
        }
    }
}
