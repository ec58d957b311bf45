package com.dallator.xml.replacedElements;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.replaced.ReplacedElementAdapter;
import com.dallator.xml.core.view.layout.replaced.ReplacedElementFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

import org.w3c.dom.Element;

/**
 * Default implementation for a replaced element.
 */
public class BaseReplacedElement implements ReplacedElement {

    /**
     * Set through setContext. Most accessors need it to be non-null, and getPageContext needs it
     * to be a ReplacedElementAdapter.
     */
    private ReplacedElementContext context;

    /**
     * Called by the layout system. The default implementation does nothing.
     */
    @Override
    public void layout() {
        // ignored
    }

    /**
     * Called by the layout system. The default implementation does nothing.
     */
    @Override
    public void reset() {
        // ignored
    }

    /** {@inheritDoc} */
    @Override
    public void setContext(ReplacedElementContext context) {
        this.context = context;
    }

    /**
     * Gets the current assigned replaced element context.
     *
     * @return the current context or null.
     */
    public ReplacedElementContext getContext() {
        return context;
    }

    /**
     * Can be called by layout context to refresh the style declaration on this
     * replaced element.
     */
    @Override
    public void updateStyle() {
        // ignored
    }

    /**
     * Releases resources held by this element. The default implementation does nothing.
     */
    @Override
    public void release() {
        // ignored
    }

    /**
     * This method is used to notify the replaced element that the layout size
     * has been changed.
     * <p>
     * The default implementation ignores this call.
     *
     * @param width Length between left and right content edge in the width direction.
     * @param height Length between upper and lower content edge in the height direction.
     */
    @Override
    public void resize(float width, float height) {
        // ignored
    }

    /**
     * The default implementation returns true if both {@link #isReplaced()}
     * and {@link #isInline()} return true.
     *
     * @return isReplaced() and isInline().
     */
    @Override
    public boolean isVisible() {
        // Visible only when both flags are true. Overrides of either flag change visibility unless
        // isVisible is also overridden.
        return isReplaced() && isInline();
    }

    /** {@inheritDoc} */
    @Override
    public float getAscent() {
        // width divided by height
        return ReplacedElementFactory.safeDivide(getWidth(), getHeight());
    }

    /**
     * Returns true if this replaced element has an intrinsic width to use.
     *
     * @return true - we always have an intrinsic size (default).
     */
    @Override
    public boolean isReplaced() {
        return true;
    }

    /**
     * Returns true if this replaced element ascent is valid.
     *
     * @return true - we always have an intrinsic size (default).
     */
    @Override
    public boolean isInline() {
        return true;
    }

    /**
     * This method returns the preferred height of this element.
     *
     * @return A constant value of 16.
     */
    @Override
    public float getHeight() {
        // Also the final height fallback of SourcedReplacedElement.
        return 16;
    }

    /**
     * This method returns the preferred width of this element.
     *
     * @return A constant value of 16.
     */
    @Override
    public float getWidth() {
        // Also the final width fallback of SourcedReplacedElement.
        return 16;
    }

    /** {@inheritDoc} */
    @Override
    public int getBaseline() {
        return 0;
    }

    /**
     * Returns the background color of this replaced element.
     *
     * @return This default implementation always returns null.
     */
    @Override
    public Color getBackgroundColor() {
        return null;
    }

    /**
     * Descent is usually zero.
     *
     * @return always 0 - we usually do not have a descent.
     */
    @Override
    public float getDescent() {
        return 0;
    }

    /**
     * This method paints a placeholder in the size of the context.
     *
     * @param g The graphics that have to be used to paint it on.
     */
    @Override
    public void paint(Graphics2D g) {
        // Requires a context. The placeholder is sized from the context dimension, not from
        // getWidth/getHeight.
        Dimension d = context.getSize();
        ReplacedElementFactory.paintPlaceholder(g, d.width, d.height, getPageContext());
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasContent() {
        return false;
    }

    @Override
    public void paint(Graphics2D g, float rectx, float recty, float rectwidth, float rectheight, float alpha) {
        // ignored
    }

    protected CascadedStyle getStyleDeclaration() {
        return context.getStyleDeclaration();
    }

    protected ComputedValue getStyleProperty(CssProperty property) {
        // Goes through the context's cascaded style, so a context must be set.
        return getStyleDeclaration().getValue(property);
    }

    public LayoutBox getPageContext() {
        if (context != null) {
            // The cast requires the context to be a ReplacedElementAdapter.
            return ((ReplacedElementAdapter)context).getBox();
        } else {
            return null;
        }
    }

    public Element getElement() {
        return context != null ? context.getElement() : null;
    }

    protected ViewRoot getOwnerPage() {
        LayoutBox pageContext = getPageContext();
        if (pageContext != null) {
            return pageContext.getLayoutContext();
        } else {
            return null;
        }
    }

    protected RenderableFont getFontMetrics() {
        LayoutBox pageContext = getPageContext();
        if (pageContext != null) {
            return pageContext.getFontMetrics();
        } else {
            return null;
        }
    }

    /**
     * getBaseline selects the rectangle: 1 is the padding box, 2 the margin box, anything else the
     * content box. The base returns 0, so it uses the content box.
     */
    protected FloatRect getBoxRectangle() {
        switch (getBaseline()) {
        case 1: // padding box
            return getPageContext().getPaddingRectangle();
        case 2: // margin box
            return getPageContext().getMarginRectangle();
        default: // content box
            return getPageContext().getContentRectangle();
        }
    }

    public String getAltText() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public Color getDefaultColor() {
        LayoutBox box = getPageContext();
        Color color = box.getLayoutContext().getContextColor();
        // The page background colour comes first. The pseudo content's default colour is used only
        // when it is null. A box is required.
        return color != null ? color : box.getPseudoContent().getColor();
    }
}
