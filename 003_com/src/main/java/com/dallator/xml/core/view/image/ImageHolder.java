package com.dallator.xml.core.view.image;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.gradient.GradientDescriptor;
import com.dallator.xml.core.view.gradient.GradientRenderer;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.net.MalformedURLException;

import javax.swing.SwingUtilities;

/**
 * Holds an image for a box and resolves its size, orientation and painting
 * depending on the context in which the image is used.
 */
public class ImageHolder {

    /** The box for which this ImageHolder is functional. */
    final LayoutBox box;
    /** The context in which an image should be used, used for different scaling rules. */
    final ContextType context;
    /** The loaded image content; set while loading. */
    protected ImageContent content;
    /** Listener should trigger relayout ({@code true}) instead of repaint ({@code false}) */
    boolean needsRelayout;
    /** Holds the listener added to the image. */
    RelayoutListener listener;

    /** The context in which an image is used. */
    public enum ContextType {
        /** The unspecific type. */
        CONTEXT_UNDEFINED,
        /** Image appears as background image. */
        CONTEXT_BACKGROUND_IMAGE,
        /** Image appears as list style image. */
        CONTEXT_LIST_STYLE_IMAGE,
        /** Image appears as border image. */
        CONTEXT_BORDER_IMAGE,
        /** Image appears as mouse cursor. */
        CONTEXT_CURSOR,
        /** Image appears as replaced element content. */
        CONTEXT_REPLACED_ELEMENT,
        /** Background image spanning all twins of a box, sliced horizontally. */
        CONTEXT_BACKGROUND_IMAGE_SLICED_HORIZONTALLY,
        /** Image appears as shape. */
        CONTEXT_SHAPE_IMAGE
    };

    /** How an image is clipped. */
    public enum ClipMode {
        AUTO,
        FROM_IMAGE,
        NONE
    }

    /**
     * Creates a container for an image used by the given box.
     * @param box the box using the image
     * @param context the context in which the image is used: {@link ContextType#CONTEXT_LIST_STYLE_IMAGE}, {@link ContextType#CONTEXT_BACKGROUND_IMAGE}, ...
     */
    public ImageHolder(LayoutBox box, ContextType context) {
        this.box = box;
        this.context = context;
    }

    /**
     * Returns the ImageHolder's box.
     * @return the box
     */
    public LayoutBox getElement() {
        return this.box;
    }

    /**
     * Returns this ImageHolder's context in which an image should be scaled.
     * @return the context
     */
    public ContextType getContext() {
        return this.context;
    }

    /**
     * Returns the ImageHolder's image; may return <code>null</code> if no
     * image is loaded.
     * @return the image
     */
    public ImageContent getContent() {
        return this.content;
    }

    /**
     * Returns the intrinsic width of the image
     * @return the image's intrinsic width
     */
    public float getIntrinsicWidth() {
        // -1 means no content is loaded.
        if (this.content != null) {
            if (this.content.hasIntrinsicWidth()) {
                return toPixels(getResolvedWidth());
            } else {
                return getDefaultWidth();
            }
        }
        return -1;
    }

    /**
     * Returns the intrinsic height of the image
     * @return the image's intrinsic height
     */
    public float getIntrinsicHeight() {
        if (this.content != null) {
            if (this.content.hasIntrinsicHeight()) {
                return toPixels(getResolvedHeight());
            } else {
                return getDefaultHeight();
            }
        }
        return -1;
    }

    /**
     * Returns the width of the image
     * @return the width
     */
    public float getWidth() {
        if (this.content != null) {
            // Only list-style images fall back to the context default; every other context always
            // uses the resolved image size.
            if (this.context == ContextType.CONTEXT_LIST_STYLE_IMAGE) {
                if (this.content.hasIntrinsicWidth()) {
                    return getResolvedWidth();
                } else {
                    return getDefaultWidth();
                }
            } else {
                return getResolvedWidth();
            }
        }
        return -1;
    }

    /**
     * Returns the height of the image
     * @return the height
     */
    public float getHeight() {
        if (this.content != null) {
            if (this.context == ContextType.CONTEXT_LIST_STYLE_IMAGE) {
                if (this.content.hasIntrinsicHeight()) {
                    return getResolvedHeight();
                } else {
                    return getDefaultHeight();
                }
            } else {
                return getResolvedHeight();
            }
        }
        return -1;
    }


    /** True if the content is a paged image. */
    boolean usesPagedImage = false;
    /** Set to true when values are valid. */
    boolean cacheValid = false;
    /** Current page (1 is default). */
    int pageNumber = 1;
    /** The current area. */
    String sourceArea = "";
    /** The resolved width and height of the image. */
    float resolvedWidthValue = -1;
    float resolvedHeightValue = -1;
    /** Orientation transform, or null if it is the identity. */
    AffineTransform transform = null;
    /** True if width and height are swapped by the orientation. */
    boolean swapped = false;
	/** The clip mode taken from the box's style. */
	ClipMode clipMode = ClipMode.AUTO;

    /**
     * Computes page, size, orientation and clip mode once and caches them until unload or the load
     * listener clears cacheValid. Expects content to be set.
     */
    private void resolve() {
        if (!this.cacheValid) {
            // Reset to non-paged defaults so a previous paged image does not leave its page or
            // area behind.
            this.usesPagedImage = false;
            this.pageNumber = 1;
            this.sourceArea = "";
            if (this.content instanceof LoadedImage && ((LoadedImage)this.content).isPaged()) {
                this.usesPagedImage = true;
                // The CSS source page is 0 when unset and is passed on unchanged here; drawImage
                // maps 0 to page 1 itself.
                this.pageNumber = ImageRenderingHints.getSourcePage(this.box);
                this.sourceArea = ImageRenderingHints.getSourceArea(this.box);
            }
            if (this.usesPagedImage) {
                this.resolvedWidthValue = ((PagedImage)((LoadedImage)this.content).getWrapped()).getPageWidth(this.pageNumber, this.sourceArea);
            } else {
                this.resolvedWidthValue = this.content.getWidth();
            }
            if (this.usesPagedImage) {
                this.resolvedHeightValue = ((PagedImage)((LoadedImage)this.content).getWrapped()).getPageHeight(this.pageNumber, this.sourceArea);
            } else {
                this.resolvedHeightValue = this.content.getHeight();
            }
            this.transform = null;
            this.swapped = false;
            // The image's own orientation, the page transform for paged images, is passed as a
            // lambda so fromCss can ask for it.
            ImageOrientation imageOrientation = ImageOrientation.fromCss(
                    this.box.getCssValue(CssProperty.RO_IMAGE_ORIENTATION),
                    this.box.getCssValue(CssProperty.RO_IMAGE_RESOLUTION),
                    () -> (this.usesPagedImage ? ((PagedImage)((LoadedImage)this.content).getWrapped()).getPageTransform(this.pageNumber) : this.content.getDefaultOrientation()));
            if (imageOrientation != null) {
                // The getters are read after applyTo and give the oriented size; when swapped, a
                // 200 x 100 image resolves to 100 x 200.
                imageOrientation.applyTo(this.resolvedWidthValue, this.resolvedHeightValue);
                this.resolvedWidthValue = imageOrientation.getWidth();
                this.resolvedHeightValue = imageOrientation.getHeight();
                // An identity transform is stored as null so paint can skip the transformed copy
                // of the graphics.
                this.transform = imageOrientation.getTransform() != null && !imageOrientation.getTransform().isIdentity() ? imageOrientation.getTransform() : null;
                this.swapped = imageOrientation.isSwapped();
            }
			// A missing keyword reads as auto; anything other than from-image or none gives AUTO.
			switch (box.getCssValue(CssProperty.RO_IMAGE_CLIP_PATH).getIdentValue(CssKeyword.AUTO)) {
				case FROM_IMAGE:
					this.clipMode = ClipMode.FROM_IMAGE;
					break;
				case NONE:
					this.clipMode = ClipMode.NONE;
					break;
				default:
					this.clipMode = ClipMode.AUTO; break;
			}
            // Set last, so an exception above leaves the cache invalid and the next call resolves
            // again.
            this.cacheValid = true;
        }
    }

    private float getResolvedWidth() {
        resolve();
        return this.resolvedWidthValue;
    }

    private float getResolvedHeight() {
        resolve();
        return this.resolvedHeightValue;
    }

    /**
     * Size used when the image gives none: the box area that matches the context, font-relative
     * for list markers, 32 for cursors and 300 by 150 for replaced elements, both through
     * toPixels; -1 for an undefined context.
     */
    private float getDefaultWidth() {
        switch (this.context) {
            case CONTEXT_BACKGROUND_IMAGE_SLICED_HORIZONTALLY:
            case CONTEXT_BACKGROUND_IMAGE:
                return this.box.getPaddedWidth();
            case CONTEXT_BORDER_IMAGE:
                return this.box.getMarginBoxWidth();
            case CONTEXT_LIST_STYLE_IMAGE:
                return getFontRelativeSize();
            case CONTEXT_CURSOR:
                return toPixels(32);
            case CONTEXT_REPLACED_ELEMENT:
                return toPixels(300);
            case CONTEXT_SHAPE_IMAGE:
                return this.box.getContentWidth();
            default:
                return -1;
        }
    }

    private float getDefaultHeight() {
        switch (this.context) {
            case CONTEXT_BACKGROUND_IMAGE_SLICED_HORIZONTALLY:
                // sum of the padded heights of all twins
                final LayoutBox head = this.box.getLastTwin();
                float totalHeight = 0;
                for (LayoutBox twin = head; twin != null; twin = twin.getNextTwin()) {
                    totalHeight += twin.getPaddedHeight();
                }
                return totalHeight;
            case CONTEXT_BACKGROUND_IMAGE:
                return this.box.getPaddedHeight();
            case CONTEXT_BORDER_IMAGE:
                return this.box.getMarginBoxHeight();
            case CONTEXT_LIST_STYLE_IMAGE:
                return getFontRelativeSize();
            case CONTEXT_CURSOR:
                return toPixels(32);
            case CONTEXT_REPLACED_ELEMENT:
                return toPixels(150);
            case CONTEXT_SHAPE_IMAGE:
                return this.box.getContentHeight();
            default:
                return -1;
        }
    }

    private float getFontRelativeSize() {
        final RenderableFont fontMetrics = this.box.getFontMetrics();
        if (fontMetrics != null) {
			// List marker images get 0.6 of the cap height, so cap height 10 gives 6; -1 without
			// font metrics.
			return (fontMetrics.getCapHeight(this.box.getLayoutContext().getFontRenderContext()) * 0.6f);
        }
        return -1;
    }

    private float toPixels(float v) {
        return this.box.getLayoutContext().toPixels(v);
    }

    /**
     * Loads a new image, either a gradient or a loadable image source.
     * The ImageHolder is reinitialized first.
     * @param newImageSource the new image source
     * @param needsRelayout whether loading the image triggers a relayout instead of a repaint
     * @throws java.net.MalformedURLException if the image source is not a valid URL
     */
    public void load(ComputedValue newImageSource, boolean needsRelayout) throws MalformedURLException {
        this.needsRelayout = needsRelayout;
        // unload detaches the previous listener and invalidates the cache before new content is
        // set.
        unload();

	    // check if the image declaration is a gradient
		GradientDescriptor gradientDescriptor = this.box.getLayoutContext().getContextGradientFactory().findGradient(this.box, newImageSource);
		// A gradient takes precedence over a loadable source; if neither matches, content stays
		// null.
		if (gradientDescriptor != null) {
			this.content = new GradientRenderer(this.box, gradientDescriptor);
		} else if (newImageSource.isLoadableDestination()) {
            final ViewRoot rootBox = this.box.getLayoutContext();
            this.content = rootBox.getImagePool().loadSource(this.box.getBaseURI(), newImageSource.getStringValue(), rootBox.isCacheBypass());
            // The listener is kept so unload can remove it from this content; gradients get none.
            if (this.content != null) {
                this.listener = new RelayoutListener();
                ((LoadedImage)this.content).addListener(this.listener);
            }
        }
    }

    /**
     * Removes the image and its listener.
     */
    public void unload() {
        if (this.content != null) {
            if (this.content instanceof LoadedImage && this.listener != null) {
                ((LoadedImage)this.content).removeListener(this.listener);
                this.listener = null;
            }
            this.content = null;
        }
		// Cleared even without content so the next resolve recomputes.
		this.cacheValid = false;
	}

	/**
	 * With a non-identity orientation the drawing goes through a transformed copy of g, so the
	 * caller's g keeps its transform.
	 */
	public void paint(Graphics2D g, float x, float y, float widthFinal, float heightFinal) {
        resolve();
        if (this.transform != null) {
            // Raw image size before orientation, unlike resolvedWidthValue, because the transform
            // works in image coordinates.
            float width = this.usesPagedImage ? ((PagedImage)((LoadedImage)this.content).getWrapped()).getPageWidth(this.pageNumber, this.sourceArea) : this.content.getWidth();
            float height = this.usesPagedImage ? ((PagedImage)((LoadedImage)this.content).getWrapped()).getPageHeight(this.pageNumber, this.sourceArea) : this.content.getHeight();
            g = (Graphics2D)g.create();
            // Moves the origin to the image corner so scaling and orientation pivot there; undone
            // by the translate below.
            g.translate(x, y);
            // Scale into image units, apply the orientation, then undo the scaling on the axes as
            // they lie afterwards, exchanged when the orientation swaps them.
            g.scale(widthFinal / width, heightFinal / height);
            g.transform(this.transform);
            if (this.swapped) {
                g.scale(height / heightFinal, width / widthFinal);
            } else {
                g.scale(width / widthFinal, height / heightFinal);
            }
            g.translate(-x, -y);
        }
        // A swapping orientation draws in the unrotated axes, so width and height are exchanged.
        if (this.swapped) {
            float t = widthFinal;
            widthFinal = heightFinal;
            heightFinal = t;
        }
        Shape clipPath = null;
		if (this.content instanceof LoadedImage && ((LoadedImage)this.content).needsClipping()) {
            // The clip is saved before the loaded image paints with the clip mode and is restored
            // after drawing.
            clipPath = g.getClip();
			((LoadedImage)this.content).paint(g, x, y, widthFinal, heightFinal, this.clipMode);

        }
        ImageRenderingHints.drawImage(this.content, this.box, g, x, y, widthFinal, heightFinal);
        if (clipPath != null) {
            g.setClip(clipPath);
        }
    }

    /**
     * Triggers relayout when the image was loaded. Causes a run() of
     * RelayoutTask which is protected against runtime exceptions.
     */
    final class RelayoutListener implements ImageListener {

        RelayoutListener() {
        }

        @Override
        public void onLoad() {
            final ViewRoot rootBox = ImageHolder.this.box.getLayoutContext();
            // Skipped without a root or with cache bypass; otherwise the cached size is dropped so
            // the next layout reads the loaded dimensions.
            if (rootBox != null && !rootBox.isCacheBypass()) {
				ImageHolder.this.cacheValid = false;
				// relayout later on the event dispatch thread
                SwingUtilities.invokeLater(new RelayoutTask());
            }
        }

        @Override
        public void onError() {
        }
    }

    /**
     * Causes relayout if image not yet unloaded. Protected against runtime
     * exceptions.
     */
    final class RelayoutTask implements Runnable {

        RelayoutTask() {
        }

        @Override
        public void run() {
            // Null content means unload ran after this task was queued, so nothing is done.
            if (ImageHolder.this.content != null) {
                // Protect against runtime exceptions which will, when not caught, end the
                // relayout listeners at this point.
                try {
                    if (ImageHolder.this.needsRelayout) {
                        // Detached boxes are not relaid out; the repaint branch has no such check.
                        if (!ImageHolder.this.box.isDetached()) {
                            ImageHolder.this.box.getLayoutContext().relayoutBox(ImageHolder.this.box);
                        }
                    } else {
                        ImageHolder.this.box.repaint();
                    }
                } catch (Exception e) {
                    ImageHolder.this.box.getLog().throwable(e, "Unable to relayout image");
                }
            }
        }
    }

}
