/*
 * Hands a replaced element's sizing, layout, styling and painting to a pluggable object chosen
 * from the computed style. At construction, the class named by the -ro-replacedelement property is
 * loaded by reflection through its no-argument constructor, linked back to this formatter and
 * initialised. A missing or unusable property, or any failure to load it, falls back to
 * AbstractReplacedElement. Intrinsic sizes come from that object when it reports them, otherwise
 * from the box's current content size in CSS pixels, and unregister releases the object before the
 * base class unregisters.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.replacedElements.AbstractReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElementBox;

import java.awt.Dimension;
import java.awt.Graphics2D;

public class ReplacedElementObjectFormatter extends ReplacedElementFormatter implements ReplacedElementBox
{
    private ReplacedElement replacedElement = null;

    public ReplacedElementObjectFormatter(BoxView boxView)
    {
        super(boxView);
        // The element is created, linked to this formatter and then initialised in that order, so
        // the element already has its view when init runs.
        replacedElement = createReplacedElement();
        replacedElement.setReplacedElementView(this);
        replacedElement.init();
    }

    @Override
    public void unregister()
    {
        replacedElement.release();
        super.unregister();
    }

    protected ReplacedElement createReplacedElement()
    {
        BoxView boxView = getView();
        CSSStyleDeclarationImpl style = boxView.getComputedStyle();
        ReplacedElement replacedElement = null;
        final String REPLACED_ELEMENT_PROPERTY = "-ro-replacedelement";
        // A missing property, a numerical value, an empty string, or a class that fails to load or
        // construct all leave replacedElement null, which leads to the default below.
        NonOMProperty property = (NonOMProperty) style.getPropertyDeclarationSimple(REPLACED_ELEMENT_PROPERTY);
        if (property != null)
        {
            // no valid replaced element number!
            if (!property.isNumericalStringValue((short) 1))
            {
                String replacedElementClass = property.getValue().getStringValue();
                if (replacedElementClass.length() > 0)
                {
                    try
                    {
                        // Needs a public no-argument constructor; Throwable is caught, so errors
                        // thrown while loading or initialising the class also fall back to the
                        // default.
                        replacedElement = (ReplacedElement) Class.forName(replacedElementClass).getConstructor(new Class[]{}).newInstance(new Object[]{});
                    }
                    catch (Throwable e)
                    {
                        // Failures are only logged, and only when a view root exists.
                        if (boxView.getViewRoot() != null)
                        {
                            boxView.getViewRoot().getLog().finer("Unsupported Replaced Element: " + replacedElementClass + " Throwable: " + e);
                        }
                    }
                }
            }
        }
        if (replacedElement == null)
        {
            // fall back to the default replaced element
            replacedElement = new AbstractReplacedElement();
        }
        return replacedElement;
    }

    public ReplacedElement getReplacedElement()
    {
        return replacedElement;
    }

    public BoxView getBoxView()
    {
        return getView();
    }

    @Override
    public boolean hasIntrinsicWidth()
    {
        return replacedElement.hasIntrinsicWidth();
    }

    @Override
    public boolean hasIntrinsicHeight()
    {
        return replacedElement.hasIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth()
    {
        // Without an intrinsic width, the box's content width in CSS pixels from getBoxSize is
        // used; the height below follows the same rule.
        return replacedElement.hasIntrinsicWidth() ? replacedElement.getIntrinsicWidth() : getBoxSize().width;
    }

    @Override
    public int getOrigin()
    {
        return replacedElement.getOrigin();
    }

    @Override
    public int getIntrinsicHeight()
    {
        return replacedElement.hasIntrinsicHeight() ? replacedElement.getIntrinsicHeight() : getBoxSize().height;
    }

    @Override
    public Dimension getBoxSize()
    {
        BoxView boxView = getView();
        ViewRoot viewRoot = boxView.getViewRoot();
        // The content size is converted by getCssPixel and rounded up to whole pixels.
        Dimension size = boxView.getContent().getSize();
        size.width = (int) Math.ceil(viewRoot.getCssPixel(size.width));
        size.height = (int) Math.ceil(viewRoot.getCssPixel(size.height));
        return size;
    }

    @Override
    public void doLayout(int maxWidth, int maxHeight)
    {
        // Called through the base class's final layout, which logs any exception thrown here.
        replacedElement.layout(maxWidth, maxHeight);
    }

    @Override
    public void doUpdateStyle()
    {
        replacedElement.updateStyle();
    }

    @Override
    public void paintContent(Graphics2D contentContext)
    {
        replacedElement.paintContent(contentContext);
    }

    @Override
    public Formatter cloneFormatter(BoxView boxView)
    {
        String className = getClass().getName();
        try
        {
            // Instantiates the runtime class through its BoxView constructor, so the new formatter
            // builds its own replaced element from the new view's style; on failure, whatever
            // formatter boxView already held is returned.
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
