package com.dallator.xml.replacedElements;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.support.CssValueUtils;
import com.dallator.util.TextUtils;
import com.dallator.util.css.CssValues;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.color.ColorConverter;
import com.dallator.xml.core.color.ColorFactory;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthValue;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.w3c.dom.Node;

/**
 * Base class for simple replaced elements that have optional controls and a source URL
 * (pointing to a resource like an image or video). Handles some common sizing rules like
 * falling back to intrinsic dimensions if no geometries (width/height) have been specified.
 */
public abstract class SourcedReplacedElement extends BaseReplacedElement {
    /**
     * Null means no explicit width. getWidthFromStyle then yields -1 and sizing moves to the next
     * step.
     */
    protected LengthValue width;
    /**
     * Null means no explicit height, handled the same way as width.
     */
    protected LengthValue height;
    /**
     * updateStyle assigns this only when the source value is a simple value list. Otherwise the
     * value from an earlier call remains.
     */
    protected String source = null;
    protected boolean hasControls = false;

    /** {@inheritDoc} */
    @Override
    public void updateStyle() {
        ComputedValue src = getSourceValue();
        if (CssValueUtils.isSimpleValueList(src)) {
            source = src.getStringValue();
        }
        // Evaluated after source is set, because overrides of isControlsValid may read source.
        hasControls = isControlsValid(getControlsValue());
    }

    /**
     * Gets the source url. If this is a value list, the loadable items are
     * joined into a single url.
     *
     * @return the computed source url, or null if none is set.
     */
    protected ComputedValue getSourceValue() {
        ComputedValue src = getStyleProperty(CssProperty.RO_SOURCE);
        // A missing or none source is reported as null.
        if (!CssValues.isNotNone(src)) {
            return null;
        }
        if (src != null && src.isValueList()) {
            src = resolveSourceList(src);
        }
        return src;
    }

    /**
     * Gets the source url specified through the src attribute of a source child element.
     *
     * @return the computed source url.
     */
    protected ComputedValue getFallbackSource() {
        // With <source src="a.mp4"> this parses "url(a.mp4)". A missing src attribute parses
        // "url()".
        Node sourceNode = NodeUtils.findChildByLocalName(getContext().getElement(), "source", false);
        return getOwnerPage().getSettings().parseValue("url(" + NodeUtils.getAttributeValueOrDefault(sourceNode, "src", "", false) + ")",
                CssProperty.RO_SOURCE);
    }

    /**
     * Gets property controls.
     * @return the controls value.
     */
    protected ComputedValue getControlsValue() {
        return getStyleProperty(CssProperty.RO_CONTROLS);
    }

    /**
     * Checks whether controls are visible and a valid (minimal) value.
     *
     * @param controls the raw, computed controls value.
     *
     * @return true if controls are supposed to be visible
     */
    protected boolean isControlsValid(ComputedValue controls) {
        // Controls count only when the value is not none and is a string or identifier.
        return CssValues.isNotNone(controls) && controls.isStringOrIdent();
    }

    /** {@inheritDoc} */
    @Override
    public float getWidth() {
        // Order of precedence: the intrinsic size (only without a source text),
        // the size from the style, the default size and finally the fallback size.
        float result = -1;
        // The intrinsic size is only considered while source is null or empty. With a source set,
        // the style size comes first.
        if (TextUtils.isEmpty(source)) {
            result = getResourceWidth();
            // Negative means unknown. Zero is accepted as a real size.
            if (result >= 0) {
                // intrinsic width is available
                return result;
            }
        }
        result = getWidthFromStyle();
        if (result >= 0) {
            // width is available
            return result;
        }

        // alternative width provided
        result = getDefaultWidth();
        if (result >= 0) {
            return result;
        }

        // use fallback values
        return getFallbackWidth();
    }

    /** {@inheritDoc} */
    @Override
    public float getHeight() {
        // same order as getWidth()
        float result = -1;
        if (TextUtils.isEmpty(source)) {
            result = getResourceHeight();
            if (result >= 0) {
                // intrinsic height is available
                return result;
            }
        }
        result = getHeightFromStyle();
        if (result >= 0) {
            // height is available
            return result;
        }
        // alternative height provided
        result = getDefaultHeight();
        if (result >= 0) {
            return result;
        }

        // use fallback values
        return getFallbackHeight();
    }

    /**
     * This method returns the width of the resource identified by {@link #getSource()}.
     *
     * @return width of resource is numeric or -1 if method was unable to determine the value.
     */
    abstract protected float getResourceWidth();
    /**
     * This method returns the height of the resource identified by {@link #getSource()}.
     *
     * @return height of resource is numeric or -1 if method was unable to determine the value.
     */
    abstract protected float getResourceHeight();
    /**
     * Returns the numeric value of the width style property.
     *
     * @return the specified width, or -1 if undefined.
     */
    protected float getWidthFromStyle() {
        // Converts the length to pixels through the owner page. -1 signals that no width is set.
        return width != null ? getOwnerPage().toPixels(width.value) : -1f;
    }

    /**
     * Returns the numeric value of the height style property.
     *
     * @return the specified height, or -1 if undefined.
     */
    protected float getHeightFromStyle() {
        return height != null ? getOwnerPage().toPixels(height.value) : -1f;
    }

    /**
     * This method returns the default width of the object.
     * E.g. width of replacement or placeholder image.
     *
     * @return width of object is numeric or -1 if method is not implemented or unable to determine a value.
     */
    abstract protected float getDefaultWidth();
    /**
     * This method returns the default height of the object.
     * E.g. height of replacement or placeholder image.
     *
     * @return height of object is numeric or -1 if method is not implemented or unable to determine a value.
     */
    abstract protected float getDefaultHeight();

    /**
     * This method returns a default width of the object.
     * This method will be started when all smarter methods fail to determine a safe width.
     * @return safe and numeric width of this object.
     */
    protected float getFallbackWidth() {
        // The base implementation returns the constant 16.
        return super.getWidth();
    }

    /**
     * This method returns a default height of the object.
     * This method will be started when all smarter methods fail to determine a safe height.
     * @return safe and numeric height of this object.
     */
    protected float getFallbackHeight() {
        // The base implementation returns the constant 16.
        return super.getHeight();
    }

    private ComputedValue resolveSourceList(ComputedValue src) {
        if (src.isValueList()) {
            int sourceCount = src.getItemCount();
            StringBuilder builder = new StringBuilder();
            // Loadable items are concatenated with no separator. Items "a" and "b" give "url(ab)".
            // If no item is loadable, the result is "url()".
            for (int sourceIndex = 0; sourceIndex < sourceCount; sourceIndex++) {
                ComputedValue sourceValue = src.getItemAt(sourceIndex);
                // Items that are not loadable destinations are skipped.
                if (sourceValue.isLoadableDestination()) {
                    builder.append(sourceValue.getStringValue());
                }
            }
            return getPageContext().getLayoutContext().getSettings().parseValue("url(" + builder.toString() + ")", CssProperty.RO_SOURCE);
        }
        return src;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasContent() {
        // Sourced elements always report content, whether or not the source loads.
        return true;
    }

    public String getSource() {
        return source;
    }

    /**
     * Helper base class to paint replacement symbols. The base class takes care
     * of basic requirements, while the implementor has to take care of actually
     * painting the symbol and text.
     */
    abstract class AltContentPainter {
        protected SourcedReplacedElement owner;

        /**
         * The owner is passed explicitly so the painter reads the element's box, source and
         * controls flag.
         */
        public AltContentPainter(SourcedReplacedElement owner) {
            this.owner = owner;
        }

        /**
         * Paints the background. This simple version paints a black background.
         *
         * @param g the graphics to paint on.
         */
        public final void paintBackground(Graphics2D g) {
            LayoutBox box = owner.getPageContext();
            ColorFactory cf = box.getLayoutContext().getColorContext()
                    .getColorFactory();
            ColorConverter converter = box.getLayoutContext().getColorContext()
                    .getColorConverter();
            float contentWidth = box.getContentWidth();
            float contentHeight = box.getContentHeight();
            // The colour is parsed and converted on every call.
            g.setColor(converter.cachedColor(cf.parseString("black")));
            g.fill(new Rectangle2D.Float(0, 0, contentWidth, contentHeight));
        }

        /**
         * Paints the icon and replacement text.
         *
         * @param g the graphics to paint on
         */
        public final void paint(Graphics2D g) {
            LayoutBox box = owner.getPageContext();
            float contentWidth = box.getContentWidth();
            float contentHeight = box.getContentHeight();

            // Text is painted before the icon, so the icon draws over the text where they overlap.
            if (!TextUtils.isEmpty(owner.getSource())) {
                paintText(g, contentWidth, contentHeight, owner.getSource());
            }
            if (owner.hasControls) {
                paintIcon(g, contentWidth, contentHeight);
            }
        }

        /**
         * Paints the icon representing the object.
         *
         * @param g the graphics to paint on
         * @param contentWidth the content width of the associated layout box
         * @param contentHeight the content height of the associated layout box
         */
        protected abstract void paintIcon(Graphics2D g, float contentWidth, float contentHeight);

        /**
         * Paints the given text.
         *
         * @param g the graphics to paint on
         * @param contentWidth the content width of the associated layout box
         * @param contentHeight the content height of the associated layout box
         * @param text the text to display.
         */
        protected abstract void paintText(Graphics2D g, float contentWidth, float contentHeight, String text);
    }
}
