package com.dallator.xml.replacedElements;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.image.ImageContent;
import com.dallator.xml.core.view.image.ImageHolder;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;

/**
 * This ReplacedElement handles the embedding of images into HTML documents.
 */
public class ImageReplacedElement extends SourcedReplacedElement {
    /** The holder of the loaded image, or null. */
    protected ImageHolder image;
    /**
     * Null means not resolved yet. resolveContext fills it together with imageValue and returns
     * early once set.
     */
    private ImageHolder.ContextType contextType;
    private ComputedValue imageValue;

    /**
     * Implemented to reset the ImageHolder that is used to
     * retrieve and cache the image data.
     */
    @Override
    public void reset() {
        // The holder is unloaded before the reference is dropped so it can release its data. The
        // base reset runs last.
        if (image != null) {
            image.unload();
            image = null;
        }
        super.reset();
    }

    /**
     * Implemented to create the ImageHolder that is
     * used to load and cache the image data, and to read the explicit image size.
     */
    @Override
    public void updateStyle() {
        // The base update runs first and sets source and hasControls.
        super.updateStyle();
        // The cached context is cleared after the base update, so createImageHolder resolves it
        // again from the current box.
        contextType = null;
        imageValue = null;
        // The holder is created again on every style update. The previous holder is passed to
        // the factory.
        image = createImageHolder();
        ViewRoot owner = getOwnerPage();
        ComputedValue explicitWidth = getStyleProperty(CssProperty.RO_IMAGE_WIDTH);
        // Only absolute lengths and calc() set an explicit width. Anything else leaves it null, so
        // sizing falls back to the image's own size.
        if (explicitWidth != null && (explicitWidth.isAbsoluteLength() || explicitWidth.isCalcFunction())) {
            width = owner.getContextLengthFactory().resolveValue(explicitWidth);
        } else {
            width = null;
        }
        ComputedValue explicitHeight = getStyleProperty(CssProperty.RO_IMAGE_HEIGHT);
        if (explicitHeight != null && (explicitHeight.isAbsoluteLength() || explicitHeight.isCalcFunction())) {
            height = owner.getContextLengthFactory().resolveValue(explicitHeight);
        } else {
            height = null;
        }
    }

    /**
     * An image can also be set by the content of the layout box, which has
     * precedence over the regular image property.
     *
     * @return the image source value or <code>null</code> if none is specified.
     */
    @Override
    protected ComputedValue getSourceValue() {
        // Box content takes precedence over the source property.
        if (getPageContext().hasContent()) {
            resolveContext();
            return imageValue;
        } else {
            return super.getSourceValue();
        }
    }

    protected ImageHolder createImageHolder() {
        LayoutBox layoutBox = getPageContext();
        ComputedValue source = getSourceValue();
        // A null or none source creates no holder, and hasImage stays false.
        if (source != null && !source.isIdentValue(CssKeyword.NONE)) {
            resolveContext();
            return layoutBox.getLayoutContext().getGradientFactory().resolveImage(layoutBox, image, source, true, contextType);
        } else {
            return null;
        }
    }

    private void resolveContext() {
        if (contextType != null) {
            return;
        }
        LayoutBox layoutBox = getPageContext();
        if (layoutBox.hasContent()) {
            // Marker boxes always use the list-style context. Other boxes use it only for
            // gradients.
            if (layoutBox.isMarkerItem()) {
                imageValue = layoutBox.getContent();
                contextType = ImageHolder.ContextType.CONTEXT_LIST_STYLE_IMAGE;
            } else {
                imageValue = layoutBox.getContent();
                contextType = imageValue.isGradient()
                        ? ImageHolder.ContextType.CONTEXT_LIST_STYLE_IMAGE
                        : ImageHolder.ContextType.CONTEXT_REPLACED_ELEMENT;
            }
        } else {
            imageValue = null;
            contextType = ImageHolder.ContextType.CONTEXT_REPLACED_ELEMENT;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected float getResourceWidth() {
        // With -1, getWidth never stops at the intrinsic step. It uses the style width, then the
        // holder width, then 16.
        return -1f;
    }
    /** {@inheritDoc} */
    @Override
    protected float getResourceHeight() {
        return -1f;
    }
    /** {@inheritDoc} */
    @Override
    protected float getDefaultWidth() {
        return image != null ? image.getWidth() : -1f;
    }
    /** {@inheritDoc} */
    @Override
    protected float getDefaultHeight() {
        return image != null ? image.getHeight() : -1f;
    }

    /**
     * Paints the image if it is available.
     *
     * @param g The graphics context to be used for painting the image.
     */
    @Override
    public void paint(Graphics2D g) {
      if (hasImage()) {
            paintImage(g);
        } else {
            super.paint(g);
        }
    }

    /**
     * Tests if an image is available.
     * This method can be overridden for special replaced elements.
     *
     * @return A boolean indicating that the image has been loaded.
     */
    public boolean hasImage() {
        // A zero-sized holder counts as no image, so the placeholder is painted.
        return image != null && image.getWidth() > 0 && image.getHeight() > 0;
    }

    protected void paintImage(Graphics2D g) {
        // The image is stretched to the computed element size, not drawn at its own size.
        image.paint(g, 0, 0, getWidth(), getHeight());
    }

    /**
     * Indicates if this element might contain any content.
     *
     * @return true if an image holder exists, false otherwise.
     */
    @Override
    public boolean hasContent() {
        return image != null;
    }

    /**
     * This method paints the image with the given alpha value.
     *
     * @param g the graphics to paint on
     * @param rectX the rectangle x
     * @param rectY the rectangle y
     * @param rectWidth	the rectangle width
     * @param rectHeight the rectangle height
     * @param alpha the alpha value
     */
    @Override
    public void paint(Graphics2D g, float rectX, float rectY, float rectWidth, float rectHeight, float alpha) {
        // Nothing is painted until the holder has content.
        if (image != null && image.getContent() != null) {
            Composite oldComp = g.getComposite();
            // SRC_OVER scaled by alpha. The previous composite is restored afterwards so later
            // painting is unaffected.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            image.paint(g, rectX, rectY, rectWidth, rectHeight);
            g.setComposite(oldComp);
        }
    }

    /**
     * Gets the loaded image data (the image holder content).
     * @return the image data or null if the image hasn't been loaded.
     */
    public ImageContent getImageData() {
        if (image != null) {
            return image.getContent();
        } else {
            return null;
        }
    }

}
