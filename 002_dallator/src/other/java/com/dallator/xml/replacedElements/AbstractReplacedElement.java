/*
 * Supplies default behaviour for a replaced element. Its lifecycle, style and layout hooks do
 * nothing, its intrinsic size is a fixed 16 by 16 with origin and baseline 0, and painting draws
 * only a placeholder border across the attached box. The host injects the view through
 * setReplacedElementView. Every helper that reads the box, computed style, font, colours or origin
 * rectangle goes through that view, so subclasses should call them only after the setter has run.
 * The view is cast to ReplacedElementBoxAdapter to reach its BoxView.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.FloatManager.ReplacedElementBoxAdapter;
import com.dallator.xml.core.view.css.FloatManager.ReplacedElementFactoryChain;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class AbstractReplacedElement implements ReplacedElement {

    /**
     * Null until setReplacedElementView runs; paintContent and getComputedStyleDeclaration use it
     * directly, so they require it to be set.
     */
    private ReplacedElementBox replacedElementView;

    @Override
    public void init() {
    }

    @Override
    public void release() {
    }

    @Override
    public void setReplacedElementView(ReplacedElementBox view) {
        replacedElementView = view;
    }

    public ReplacedElementBox getReplacedElementView() {
        return replacedElementView;
    }

    @Override
    public void updateStyle() {
    }

    @Override
    public void computeAbsolute() {
    }

    @Override
    public void layout(int availableWidth, int availableHeight) {
    }

    @Override
    public boolean hasIntrinsicWidth() {
        return true;
    }

    @Override
    public boolean hasIntrinsicHeight() {
        return true;
    }

    @Override
    public int getIntrinsicHeight() {
        return 16;
    }

    @Override
    public int getIntrinsicWidth() {
        return 16;
    }

    @Override
    public int getOrigin() {
        // content box
        return 0;
    }

    @Override
    public int getBaseline() {
        return 0;
    }

    @Override
    public void paintContent(Graphics2D g2d) {
        Dimension size = replacedElementView.getBoxSize();
        // Fallback content for subclasses that do not paint their own: a placeholder border sized
        // to the whole box.
        ReplacedElementFactoryChain.paintPlaceholderBorder(g2d, size.width, size.height, getBoxView());
    }

    @Override
    public boolean supportsPreview() {
        return false;
    }

    @Override
    public void paintPreview(Graphics2D g2d, int x, int y, int width, int height, float opacity) {
    }

    protected ComputedCSSStyleDeclaration getComputedStyleDeclaration() {
        return replacedElementView.getComputedStyle();
    }

    /**
     * Gives the computed value of the named property, or null when the computed style has no
     * simple declaration for that name.
     */
    protected CSSValueImpl getCssValue(String name) {
        PropertyInterface property = getComputedStyleDeclaration().getPropertyDeclarationSimple(name);
        return property != null ? property.getValue() : null;
    }

    public BoxView getBoxView() {
        if (replacedElementView != null) {
            // Assumes the injected view is a ReplacedElementBoxAdapter; any other implementation
            // fails this cast with a ClassCastException.
            return ((ReplacedElementBoxAdapter) replacedElementView).getBox();
        }
        return null;
    }

    protected ViewRoot getViewRoot() {
        BoxView box = getBoxView();

        if (box != null) {
            return box.getViewRoot();
        } else {
            return null;
        }
    }

    protected Font getFont() {
        BoxView box = getBoxView();

        if (box != null) {
            return box.getFont();
        } else {
            return null;
        }
    }

    /**
     * The view root's override colour takes precedence over the box's text foreground colour.
     * Unlike the neighbouring getters, the box is used directly, so the view must already be set.
     */
    public Color getColor() {
        BoxView box = getBoxView();

        Color color = box.getViewRoot().getOverrideColor();
        if (color != null) {
            return color;
        }

        color = box.getTextData().getForegroundColor();
        return color;
    }

    public Color getBackgroundColor() {
        BoxView box = getBoxView();

        if (box != null) {
            return box.getBackgroundColor();
        } else {
            return null;
        }
    }

    /**
     * Picks the box rectangle that getOrigin selects; with this class's origin of 0, the default
     * branch yields the content rectangle. A subclass returning 1 or 2 gets the padding or border
     * rectangle instead.
     */
    protected Rectangle getOriginRectangle() {
        Rectangle rectangle;

        // 1 = padding box, 2 = border box, anything else = content box
        switch (getOrigin()) {
            case 1:
                rectangle = getBoxView().getPaddingRectangle();
                break;
            case 2:
                rectangle = getBoxView().getBorderRectangle();
                break;
            default:
                rectangle = getBoxView().getContentRectangle();
        }

        return rectangle;
    }

}
