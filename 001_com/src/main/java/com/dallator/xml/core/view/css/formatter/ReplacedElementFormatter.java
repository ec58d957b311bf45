package com.dallator.xml.core.view.css.formatter;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.border.Border;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import org.w3c.dom.Element;

public class ReplacedElementFormatter extends Formatter
{
    public static final int ORIGIN_CONTENT = 0;
    public static final int ORIGIN_PADDING = 1;
    public static final int ORIGIN_BORDER = 2;
    public ReplacedElementFormatter(BoxView boxView)
    {
        super(boxView);
    }

    /**
     * Intrinsic sizes are converted from CSS pixels to core pixels and rounded up, so the content
     * is never cut short by a fraction of a pixel.
     */
    public final int getCoreIntrinsicHeight()
    {
        return (int) Math.ceil(getView().getViewRoot().getCorePixel(getIntrinsicHeight()));
    }

    public final int getCoreIntrinsicWidth()
    {
        return (int) Math.ceil(getView().getViewRoot().getCorePixel(getIntrinsicWidth()));
    }

    public boolean hasIntrinsicHeight()
    {
        return true;
    }

    public boolean hasIntrinsicWidth()
    {
        return true;
    }

    public boolean hasIntrinsicRatio()
    {
        return hasIntrinsicWidth() && hasIntrinsicHeight();
    }

    public int getOrigin()
    {
        return ORIGIN_CONTENT;
    }

    protected boolean overrideClip()
    {
        return false;
    }

    public int getIntrinsicHeight()
    {
        return 16;
    }

    public int getIntrinsicWidth()
    {
        return 16;
    }

    public float getIntrinsicRatio()
    {
        float height = getIntrinsicHeight();
        // A zero height becomes infinity so that the ratio comes out as 0 instead of NaN or
        // infinity. This can be seen with a width of 16 and a height of 0.
        if (height == 0)
        {
            height = Float.POSITIVE_INFINITY;
        }
        return (float) getIntrinsicWidth() / height;
    }

    public Color getBackgroundColor()
    {
        return getView().getBackgroundColor();
    }

    public Font getCSSFont()
    {
        Font font = getView().getFont();
        return font.deriveFont(getView().getViewRoot().getCssPixel(font.getSize2D()));
    }

    public Color getColor()
    {
        BoxView boxView = getView();
        Color color = boxView.getViewRoot().getOverrideColor();
        return (color != null) ? color : boxView.getTextData().getColor();
    }

    public final String getPropertyValue(String propertyName)
    {
        NonOMProperty propertyDeclaration = (NonOMProperty) getComputedStyle().getPropertyDeclarationSimple(propertyName);
        // Returns an empty string, never null, when the property is not declared.
        return propertyDeclaration != null ? propertyDeclaration.getValue().getStringValue() : "";
    }

    public final ComputedCSSStyleDeclaration getComputedStyle()
    {
        return getView().getComputedStyle();
    }

    public final Element getDOMElement()
    {
        return (Element) getView().getNode();
    }

    /**
     * called by {@link #layout(int, int)} to indicate size changes to
     * the replaced element.
     *
     * @param maxWidth  the maximum width the replaced element can take.
     * @param maxHeight the maximum height the replaced element can take.
     */
    public void doLayout(int maxWidth, int maxHeight)
    {
    }

    /**
     * called to indicate, that restyling -- potential attribute changes --
     * should be done.
     */
    public void restyle()
    {
        BoxView boxView = getView();
        // Code 2 is passed here for restyling, while relayout passes 1. validate then applies the
        // change at once.
        boxView.revalidate((short) 2);
        boxView.validate();
    }

    public void relayout()
    {
        BoxView boxView = getView();
        boxView.revalidate((short) 1);
        boxView.validate();
    }

    /**
     * set the height of the replaced element.
     *
     * @param heightCorePixel the height to set
     */
    public void setHeight(int heightCorePixel)
    {
        BoxView boxView = getView();
        // The value is converted with getCorePixel and rounded up before it is stored in the
        // content rectangle.
        boxView.getContent().height = (int) Math.ceil(boxView.getViewRoot().getCorePixel(heightCorePixel));
    }

    /**
     * set the width of the replaced element.
     *
     * @param widthCorePixel the width to set
     */
    public void setWidth(int widthCorePixel)
    {
        BoxView boxView = getView();
        boxView.getContent().width = (int) Math.ceil(boxView.getViewRoot().getCorePixel(widthCorePixel));
    }

    /**
     * causes a repaint of this replaced element.
     */
    public void repaint()
    {
        getView().repaint();
    }

    public void doUpdateStyle()
    {
    }

    public void doComputeAbsolute()
    {
    }

    public static void paintPlaceholder(Graphics2D g2d, float width, float height, BoxViewNode node)
    {
        // top edge
        g2d.setColor(node.getViewRoot().getColorConverter().getColorFromString("gray"));
        g2d.fill(new Rectangle2D.Float(0, 0, width, 1));
        // left edge
        g2d.fill(new Rectangle2D.Float(0, 0, 1, height));
        // bottom edge
        g2d.setColor(node.getViewRoot().getColorConverter().getColorFromString("silver"));
        // The bottom and right edges are drawn one pixel inside the given size, so the frame stays
        // within width by height.
        g2d.fill(new Rectangle2D.Float(0, height - 1, width, 1));
        // right edge
        g2d.fill(new Rectangle2D.Float(width - 1, 0, 1, height));
    }

    /**
     * Paints a simple default placeholder of the size of the intrinsic width/height
     * of this replaced element.
     */
    public void paintContent(Graphics2D contentContext)
    {
        paintPlaceholder(contentContext, getIntrinsicWidth(), getIntrinsicHeight(), getView());
    }

    public int calculateWidthFromHeight(float height)
    {
        return Math.round(height * getIntrinsicRatio());
    }

    public int calculateHeightFromWidth(float width)
    {
        float intrinsicRatio = getIntrinsicRatio();
        // A ratio of 0 is treated as infinite, so the height becomes 0 instead of an infinite or
        // NaN result.
        if (intrinsicRatio == 0)
        {
            intrinsicRatio = Float.POSITIVE_INFINITY;
        }
        return Math.round(width / intrinsicRatio);
    }

    /**
     * the final updateStyle method doing everything that is done for all
     * formatters and after performing completely all the stuff calls
     * doUpdateStyle() to allow subclasses performing additional stuff (e.g.
     * changing views). Typically, layout code goes to doLayout()
     */
    @Override
    public final void updateFormatterStyle()
    {
        // The base styling always runs first. Exceptions from the subclass hook are only logged,
        // so one faulty replaced element does not stop styling.
        super.updateFormatterStyle();
        try
        {
            doUpdateStyle();
        }
        catch (Exception e)
        {
            logException(e);
        }
    }

    @Override
    public final void layout(int maxWidth, int maxHeight)
    {
        try
        {
            // Exceptions from subclass layout are logged and not rethrown, which keeps the layout
            // of the rest of the document going.
            doLayout(maxWidth, maxHeight);
        }
        catch (Exception e)
        {
            logException(e);
        }
    }

    public Rectangle getOriginRectangle()
    {
        switch (getOrigin())
        {
            case ORIGIN_PADDING:
                return getView().getPaddingRectangle();
            case ORIGIN_BORDER:
                return getView().getBorderRectangle();
            default:
                return getView().getContentRectangle();
        }
    }

    public final void paint(Graphics2D g2d)
    {
        BoxView boxView = getView();
        if (!boxView.isVisible())
        {
            return;
        }
        Rectangle originRectangle = getOriginRectangle();
        // clip background paint to visible area to avoid printing areas entirly
        // off the visible region
        if (boxView.needsContentPainting(originRectangle))
        {
            // A copy of the graphics context keeps the clip, translate, scale and color from
            // leaking into later painting, and the finally block always disposes it.
            Graphics2D contentContext = (Graphics2D) g2d.create();
            if (!overrideClip())
            {
                contentContext.clipRect(originRectangle.x, originRectangle.y, originRectangle.width, originRectangle.height);
                Border border = boxView.getBorder();
                if (border != null)
                {
                    // Clipping further to the border's padding shape keeps the content inside
                    // rounded or shaped borders.
                    contentContext.clip(border.getPaddingShape());
                }
            }
            contentContext.translate(originRectangle.x, originRectangle.y);
            int intrinsicWidth = getIntrinsicWidth();
            int intrinsicHeight = getIntrinsicHeight();
            if (intrinsicWidth != 0 && intrinsicHeight != 0)
            {
                // The content is painted at its intrinsic size and scaled to the box size. A zero
                // intrinsic dimension skips scaling so there is no division by zero.
                contentContext.scale((double) boxView.getBoxData().getWidth() / intrinsicWidth, (double) boxView.getBoxData().getHeight() / intrinsicHeight);
            }
            // there is no easy way to find out, whether there was something set by the
            // formatter; so we
            // set the color to the color we thought is correct.. this might be wrong, if
            // the formatter sets a color and has new color style and does not call
            // contentContext.setColor() ...
            contentContext.setColor(getColor());
            try
            {
                paintContent(contentContext);
            }
            catch (Exception e)
            {
                logException(e);
            }
            finally
            {
                contentContext.dispose();
            }

            try
            {
                // Runs after the content context has been disposed and uses the original context,
                // so this painting is not affected by the content clip or scale.
                boxView.getViewRoot().getStyleRangeManager().paintReplacedElement(boxView, g2d);
            }
            catch (Exception e)
            {
                logException(e);
            }
        }
    }

    public int getBaseline()
    {
        BoxView boxView = getView();
        // The baseline is the bottom of the margin box minus the bottom margin, which is the lower
        // border edge.
        return boxView.getMarginBoxHeight() - boxView.getMarginEdge().bottom.pixel;
    }

    @Override
    public final boolean isReplacedElementFormatter()
    {
        return true;
    }

    /**
     * Creates a formatter of the same class for the given view.
     */
    @Override
    public Formatter cloneFormatter(BoxView boxView)
    {
        String className = getClass().getName();
        try
        {
            // Creates a formatter by reflection, which requires every subclass to have a public
            // constructor taking a BoxView. If that fails, the error is logged and whatever
            // formatter the view already had is returned.
            boxView.setFormatter((Formatter) Class.forName(className).getConstructor(new Class[]{BoxView.class}).newInstance(new Object[]{boxView}));
        }
        catch (Exception e)
        {
            BoxView view = getView();
            view.logException(e);
            view.getViewRoot().getLog().finer("cloning formatter: additional  exception info: \r\n\treplacedElementFormatter: " + className);
        }
        return boxView.getFormatter();
    }
}
