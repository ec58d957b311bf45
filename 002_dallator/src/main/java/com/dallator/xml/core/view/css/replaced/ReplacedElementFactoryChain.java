package com.dallator.xml.core.view.css.replaced;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.replacedElements.AbstractReplacedElement;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;
import com.dallator.xml.replacedElements.InnerXHTMLURLReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * A {@link ReplacedElementFactoryChain} is a collection of
 * {@link ReplacedElementFactory} objects. Each <code>ReplacedElementFactory</code>
 * creates {@link ReplacedElement} objects for specific DOM nodes.
 *
 * <p> This class searches each of its <code>ReplacedElementFactory</code>
 * objects for a factory which can create a <code>ReplacedElement</code> object
 * from a given {@link BoxView}.</p>
 */

public final class ReplacedElementFactoryChain {

    private final ViewRoot viewRoot;
    /**
     * The internal list of <code>ReplacedElementFactory</code> objects
     * supported by this factory.
     */
    private final ArrayList<ReplacedElementFactory> factories =
            new ArrayList<ReplacedElementFactory>();

    /**
     * Creates a <code>ReplacedElementFactoryChain</code>.
     */
    public ReplacedElementFactoryChain(ViewRoot viewRoot) {
        this.viewRoot = viewRoot;
        // The order matters: the first factory that returns non-null wins.
        factories.add(new FormatterReplacedElementFactory());
        factories.add(new ObjectReplacedElementFactory());
    }

    /**
     * Finds an appropriate {@link ReplacedElementFactory} for the specified
     * <code>Box</code>, creates a <code>ReplacedElement</code> using that
     * <code>ReplacedElementFactory</code>, and then returns that <code>ReplacedElement</code>.
     */
    public ReplacedElement createReplacedElement(BoxView box) {

        ReplacedElement element;
        String replacedElementClass = box.getReplacedElementClass();
        // A box with no replaced element class gets no element at all, not a placeholder.
        if (replacedElementClass == null || replacedElementClass.isEmpty()) {

            return null;
        }

        int size = factories.size();
        for (int i = 0; i < size; i++) {

            ReplacedElementFactory factory = factories.get(i);
            if ((element = factory.createReplacedElement(box)) != null) {
                return element;

            }
        }

        // The class is loaded by name only after no factory matched. It must implement
        // ReplacedElement and have a public no-argument constructor.
        if ((element = instantiateByClassName(replacedElementClass, box)) != null) {
            return element;
        }

        return new AbstractReplacedElement();
    }

    private ReplacedElement instantiateByClassName(String className, BoxView box) {
        if (className == null || className.isEmpty()) {
            return null;
        }

        try {
            Class<?> clazz = Class.forName(className);
            if (!ReplacedElement.class.isAssignableFrom(clazz)) {
                return null;
            }

            Constructor<?> defaultConstructor = clazz.getConstructor();

            if (defaultConstructor == null) {
                return null;
            }

            ReplacedElement replacedElement = (ReplacedElement) defaultConstructor.newInstance();
            return replacedElement;
        } catch (Exception e) {
            box.getViewRoot().getLog().finer("Unsupported Replaced Element: " + className + " Exception: " + e);
            return null;
        }
    }

    /**
     * Returns the intrinsic height of the specified <code>Box</code>.
     */
    public final int getIntrinsicHeightPixels(BoxView box) {

        return (int) Math.ceil(viewRoot.
                getCorePixel(box.getReplacedElement().getIntrinsicHeight()));
    }

    /**
     * Returns the intrinsic width of the specified <code>Box</code>.
     */
    public final int getIntrinsicWidthPixels(BoxView box) {
        return (int) Math.ceil(viewRoot.
                getCorePixel(box.getReplacedElement().getIntrinsicWidth()));
    }

    public boolean hasIntrinsicSize(ReplacedElement element) {
        return element.hasIntrinsicWidth() && element.hasIntrinsicHeight();
    }

    public float getAspectRatio(ReplacedElement element) {
        float height = element.getIntrinsicHeight();
        // A zero height makes the ratio 0 and avoids a division by zero. For example, width 100
        // and height 0 give 100/∞, which is 0.
        if (height == 0) height = Float.POSITIVE_INFINITY;
        return element.getIntrinsicWidth() / height;
    }

    public int widthFromHeight(ReplacedElement element, float height) {
        return Math.round(height * getAspectRatio(element));
    }

    public int heightFromWidth(ReplacedElement element, float width) {
        float ratio = getAspectRatio(element);
        // A zero ratio is turned back into infinity, so width / ratio is 0 and the height becomes
        // 0, not infinite.
        if (ratio == 0) ratio = Float.POSITIVE_INFINITY;
        return Math.round(width / ratio);
    }

    /**
     * Returns a rectangle that represents the origin.
     *
     * @param replaceBox
     *            the box of the replaced element.
     *
     * @return the padding, border or content rectangle of the box.
     * @see ReplacedElement#getOrigin
     */
    public Rectangle getOriginRectangle(BoxView replaceBox) {
        Rectangle result = null;
        ReplacedElement replaceElement = replaceBox.getReplacedElement();
        // Origin 1 gives the padding rectangle, 2 the border rectangle, and any other value the
        // content rectangle.
        switch (replaceElement.getOrigin()) {

            case 1:
                result = replaceBox.getPaddingRectangle();
                break;
            case 2:
                result = replaceBox.getBorderRectangle();
                break;
            default:
                result = replaceBox.getContentRectangle();
                break;
        }
        return result;
    }

    public boolean isInnerXHTML(ReplacedElement replaceElement) {
        Class replacedClazz = replaceElement.getClass();
        // Exact class equality is used, so subclasses of these two do not count.
        return (replacedClazz == InnerXHTMLReplacedElement.class ||
                replacedClazz == InnerXHTMLURLReplacedElement.class);
    }

    /**
     * The top and left edges are drawn in gray and the bottom and right in silver, each one pixel
     * wide, inside width by height.
     */
    public static void paintPlaceholderBorder(Graphics2D g2, float width, float height, BoxView box) {
        g2.setColor(box.getViewRoot().getColorConverter().getColor("gray"));
        g2.fill(new Rectangle2D.Float(0, 0, width, 1));
        g2.fill(new Rectangle2D.Float(0, 0, 1, height));
        g2.setColor(box.getViewRoot().getColorConverter().getColor("silver"));
        g2.fill(new Rectangle2D.Float(0, height - 1, width, 1));
        g2.fill(new Rectangle2D.Float(width - 1, 0, 1, height));
    }

}
