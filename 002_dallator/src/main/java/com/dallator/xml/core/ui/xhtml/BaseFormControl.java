/*
 * Abstract base for form widgets bound to a FormElementFormatter, to which it forwards its node,
 * form, attribute, color and module lookups. updateComputedValues reads the box view's computed
 * style and caches the font, padding, a custom-border flag and the auto sizing flags, which the
 * getters then return. CSS lengths are turned into pixels through the view root's getCssPixel and
 * rounded. setBorder and setBorders write default borders only onto sides whose computed
 * properties still read "rodefault", so CSS settings win. Subclasses supply measure, paint,
 * getComponent and applyValue.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.Edge;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.font.FontRenderContext;

import javax.swing.JComponent;

import org.w3c.dom.Node;

/**
 * Base class of the form controls.
 */
public abstract class BaseFormControl {
    /**
     * Properties read from the computed style in updateComputedValues; an "auto" value there sets
     * autoWidth or autoHeight.
     */
    private static final String WIDTH_PROPERTY = "-ro-width";
    private static final String HEIGHT_PROPERTY = "-ro-height";
    /**
     * The delegates below dereference this without a check, so it must be non-null before they are
     * called; only isXhtmlActive and updateComputedValues tolerate null.
     */
    protected FormElementFormatter formElement = null;
    /**
     * Set by setStoredWidth and setStoredHeight to the CSS size when one resolves, otherwise to
     * the measured size passed in; 0 until first set.
     */
    private int storedWidth = 0;
    private int storedHeight = 0;
    /**
     * This and the fields below are caches filled by updateComputedValues and keep these defaults
     * (null, zeros, false) until it runs.
     */
    private Font font = null;
    private Insets padding = new Insets(0, 0, 0, 0);
    private boolean customBorder = false;
    private boolean autoWidth = false;
    private boolean autoHeight = false;
    
    
    public BaseFormControl(FormElementFormatter form) {
        formElement = form;
    }

    // Delegates

    public FormElementFormatter getFormElement() {
        return formElement;
    }

    public FormSubmitter getXHTMLModule() {
        return formElement.getXHTMLModule();
    }

    /**
     * Returns true if Swing-based XHTML is active.
     */
    public boolean isXhtmlActive() {
        // False when either the formatter or its module is missing, not only when the module is
        // disabled.
        if (formElement != null) {
            FormSubmitter module = formElement.getXHTMLModule();
            if (module != null) {
                return module.isEnabled();
            }
        }
        return false;
    }

    public BoxView getBoxView() {
        return formElement.getBoxView();
    }

    public Node getNode() {
        return formElement.getNode();
    }

    public Node getForm() {
        return formElement.getForm();
    }

    public void setAttribute(String name, String value) {
        formElement.setAttribute(name, value);
    }

    public String getAttribute(String name, String defaultValue) {
        return formElement.getAttribute(name, defaultValue);
    }

    public int getIntAttribute2(String name, int defaultValue, int limit) {
        return formElement.getIntAttribute(name, defaultValue, limit);
    }

    public void removeAttribute(String name) {
        formElement.removeAttribute(name);
    }

    // Properties

    public boolean isCustomBorder() {
        return customBorder;
    }

    public String getText() {
        return DomUtil.getTextContent(getNode());
    }

    public int getCssWidth() {
        return computeCssWidth();
    }

    public int getCssHeight() {
        return computeCssHeight();
    }

    private int computeCssWidth() {
        // Returns -1 when the computed width is relative or not positive, for example a zero
        // width; otherwise the value goes through the view root's getCssPixel and is rounded, so a
        // converted 99.6 becomes 100.
        CssLength length = getBoxView().getWidthComputedValue();
        if (!length.isRelative() &&
          (length.getValue() > 0)) {

            float cssPixel = getBoxView().getViewRoot()
              .getCssPixel(length.getValue());

            return Math.round(cssPixel);
        } else {
            return -1;
        }
    }

    private int computeCssHeight() {
        // Same rule as computeCssWidth, applied to the computed height.
        CssLength length = getBoxView().getHeightComputedValue();
        if (!length.isRelative() &&
          (length.getValue() > 0)) {

            float cssPixel = getBoxView().getViewRoot()
              .getCssPixel(length.getValue());

            return Math.round(cssPixel);
        } else {
            return -1;
        }
    }

    public void setStoredWidth(int width) {
        // A resolvable CSS width overrides the argument: with a CSS width of 120 and a measured 80
        // the stored width is 120; when CSS gives -1, the 80 is kept.
        int cssWidth = computeCssWidth();
        if (cssWidth != -1) {
            storedWidth = cssWidth;
        } else {
            storedWidth = width;
        }
    }

    public void setStoredHeight(int height) {
        // Same precedence as setStoredWidth, for the height.
        int cssHeight = computeCssHeight();
        if (cssHeight != -1) {
            storedHeight = cssHeight;
        } else {
            storedHeight = height;
        }
    }

    public int getStoredWidth() {
        return storedWidth;
    }

    public int getStoredHeight() {
        return storedHeight;
    }

    public Font getFont3() {
        // Null until updateComputedValues has run.
        return font;
    }

    public Font computeFont() {
        // Takes the box view's font and rescales only its size through getCssPixel; family and
        // style stay as they are.
        Font font = getBoxView().getFont();
        float size =
          getBoxView().getViewRoot().getCssPixel(font.getSize2D());
        return font.deriveFont(size);
    }

    public Color getColor() {
        return formElement.getColor();
    }

    public Color getWhiteColor() {
        return formElement.getWhite();
    }

    public Insets getPadding() {
        // Returns the cached object itself, which updateComputedValues changes in place, so a held
        // reference sees later updates.
        return padding;
    }


    public int getPaddingTop() {
        // Reads the raw padding value from the box view, converts it with getCssPixel and rounds
        // to whole pixels; the other three sides take the same steps.
        int size = getBoxView().getPaddingEdge().top.getValue();
        float pixel = getBoxView().getViewRoot().getCssPixel(size);
        return Math.round(pixel);
    }

    public int getPaddingRight() {
        int size = getBoxView().getPaddingEdge().right.getValue();
        float pixel = getBoxView().getViewRoot().getCssPixel(size);
        return Math.round(pixel);
    }

    public int getPaddingBottom() {
        int size = getBoxView().getPaddingEdge().bottom.getValue();
        float pixel = getBoxView().getViewRoot().getCssPixel(size);
        return Math.round(pixel);
    }

    public int getPaddingLeft() {
        int size = getBoxView().getPaddingEdge().left.getValue();
        float pixel = getBoxView().getViewRoot().getCssPixel(size);
        return Math.round(pixel);
    }

    public boolean isAutoWidth() {
        return autoWidth;
    }

    public boolean isAutoHeight() {
        return autoHeight;
    }

    public FontRenderContext getFontRenderContext2() {
        return getBoxView().getViewRoot().getFontRenderContext();
    }

    // Public interface

    /**
     * Prepares the widget.
     */
    public void initialize() {
    }

    /**
     * Empty here; SelectElement overrides it and still calls super.
     */
    public void dispose() {
    }

    public void updateComputedValues() {
        if (formElement != null) {
            // Does nothing without a formatter; otherwise it refreshes every cache from the box
            // view, and it must run before getFont3, getPadding, isCustomBorder or the auto flags
            // give real values.
            CSSStyleDeclarationImpl style = getBoxView().getComputedStyle();
            font = computeFont();
            padding.top = getPaddingTop();
            padding.right = getPaddingRight();
            padding.bottom = getPaddingBottom();
            padding.left = getPaddingLeft();
            // Any non-default border property or a non-default background counts as a custom
            // border, which also sets the focus border width to 0.
            customBorder = hasCustomBorderStyles() || hasCustomBackground();

            // Only "auto", in any case, sets the flag; a null or other value clears it again on
            // each refresh.
            autoWidth = isAuto(style.getPropertyValueSimple(WIDTH_PROPERTY));
            autoHeight = isAuto(style.getPropertyValueSimple(HEIGHT_PROPERTY));
        }
    }

    public abstract void measure(int availableWidth, int availableHeight);

    public abstract void paint(Graphics2D g2d);

    /**
     * Returns the Swing component, or null if there is none.
     */
    public abstract JComponent getComponent();

    // Overloadables

    public abstract void applyValue();

    public int getFocusBorderWidth() {
        // 2 only when Swing-based XHTML is active and no custom border or background is set;
        // otherwise 0.
        if (isXhtmlActive() && !isCustomBorder()) {
            return 2;
        } else {
            return 0;
        }
    }

    public int getBorderOffset() {
        // Sums raw, unconverted values: the bottom border, the bottom padding and a quarter of the
        // box height with integer division, e.g. 2 + 3 + 18/4 = 9.
        return (getBoxView().getBorderEdge().bottom.getValue() +
          getBoxView().getPaddingEdge().bottom.getValue() +
          getBoxView().getBoxData().getHeight() / 4);
    }

    public boolean hasCustomBorderStyles() {
        ComputedCSSStyleDeclaration style = getBoxView().getComputedStyle();
        // True as soon as any of the twelve border style, width or color properties differs from
        // "rodefault"; false only when all twelve read "rodefault".
        return !(style.getPropertyValueSimple("border-top-style")
          .equalsIgnoreCase("rodefault")

          && style.getPropertyValueSimple("border-right-style")
          .equalsIgnoreCase("rodefault")

          && style.getPropertyValueSimple("border-bottom-style")
          .equalsIgnoreCase("rodefault")

          && style.getPropertyValueSimple("border-left-style")
          .equalsIgnoreCase("rodefault")

          && style.getPropertyValueSimple("border-top-width")
          .equalsIgnoreCase("rodefault")

          && style.getPropertyValueSimple("border-right-width")
          .equalsIgnoreCase("rodefault")

          && style.getPropertyValueSimple("border-bottom-width")
          .equalsIgnoreCase("rodefault")

          && style.getPropertyValueSimple("border-left-width")
          .equalsIgnoreCase("rodefault")

          && style.getPropertyValueSimple("border-top-color")
          .equalsIgnoreCase("rodefault")

          && style.getPropertyValueSimple("border-right-color")
          .equalsIgnoreCase("rodefault")

          && style.getPropertyValueSimple("border-bottom-color")
          .equalsIgnoreCase("rodefault")

          && style.getPropertyValueSimple("border-left-color")
          .equalsIgnoreCase("rodefault"));
    }

    public boolean hasCustomBackground() {
        ComputedCSSStyleDeclaration style = getBoxView().getComputedStyle();
        // False only when both the background color and the background image keep their default
        // values.
        return !(style.hasDefaultValue("background-color") &&
          style.hasDefaultValue("background-image"));
    }

    public void setBorder(int width, short style, Color color) {
        // The width is scaled by the view root's pixel conversion factor. Only sides whose
        // computed property still reads "rodefault" are overwritten, so widths, styles and colors
        // set in CSS are kept. The box view's own edge, style and color objects are changed.
        float width1 = getBoxView().getViewRoot()
          .getPixelConversionFactor() * width;

        ComputedCSSStyleDeclaration computedStyle =
          getBoxView().getComputedStyle();

        BoxView view = getBoxView();
        Edge borderEdge = view.getBorderEdge();
        if (computedStyle.getPropertyValueSimple("border-top-width")
          .equalsIgnoreCase("rodefault")) {
            borderEdge.top.setValue(width1);
        }
        if (computedStyle.getPropertyValueSimple("border-right-width")
          .equalsIgnoreCase("rodefault")) {
            borderEdge.right.setValue(width1);
        }
        if (computedStyle.getPropertyValueSimple("border-bottom-width")
          .equalsIgnoreCase("rodefault")) {
            borderEdge.bottom.setValue(width1);
        }
        if (computedStyle.getPropertyValueSimple("border-left-width")
          .equalsIgnoreCase("rodefault")) {
            borderEdge.left.setValue(width1);
        }
        if (computedStyle.getPropertyValueSimple("border-top-style")
          .equalsIgnoreCase("rodefault")) {
            view.getBorderStyles().setTop(style);
        }
        if (computedStyle.getPropertyValueSimple("border-right-style")
          .equalsIgnoreCase("rodefault")) {
            view.getBorderStyles().setRight(style);
        }
        if (computedStyle.getPropertyValueSimple("border-bottom-style")
          .equalsIgnoreCase("rodefault")) {
            view.getBorderStyles().setBottom(style);
        }
        if (computedStyle.getPropertyValueSimple("border-left-style")
          .equalsIgnoreCase("rodefault")) {
            view.getBorderStyles().setLeft(style);
        }
        if (computedStyle.getPropertyValueSimple("border-top-color")
          .equalsIgnoreCase("rodefault")) {
            view.getBorderColors().setTop(color);
        }
        if (computedStyle.getPropertyValueSimple("border-right-color")
          .equalsIgnoreCase("rodefault")) {
            view.getBorderColors().setRight(color);
        }
        if (computedStyle.getPropertyValueSimple("border-bottom-color")
          .equalsIgnoreCase("rodefault")) {
            view.getBorderColors().setBottom(color);
        }
        if (computedStyle.getPropertyValueSimple("border-left-color")
          .equalsIgnoreCase("rodefault")) {
            view.getBorderColors().setLeft(color);
        }
    }

    /**
     * Like setBorder, but with a separate width for each side.
     */
    public void setBorders(
    int top, int right, int bottom, int left, short style, Color color) {

        // Each side is scaled on its own by the same factor; the rest follows setBorder side by
        // side.
        float top1 = getBoxView().getViewRoot()
          .getPixelConversionFactor() * top;

        float right1 = getBoxView().getViewRoot()
          .getPixelConversionFactor() * right;

        float bottom1 = getBoxView().getViewRoot()
          .getPixelConversionFactor() * bottom;

        float left1 = getBoxView().getViewRoot()
          .getPixelConversionFactor() * left;


        ComputedCSSStyleDeclaration computedStyle =
          getBoxView().getComputedStyle();

        BoxView view = getBoxView();
        Edge borderEdge = view.getBorderEdge();
        if (computedStyle.getPropertyValueSimple("border-top-width")
          .equalsIgnoreCase("rodefault")) {
            borderEdge.top.setValue(top1);
        }
        if (computedStyle.getPropertyValueSimple("border-right-width")
          .equalsIgnoreCase("rodefault")) {
            borderEdge.right.setValue(right1);
        }
        if (computedStyle.getPropertyValueSimple("border-bottom-width")
          .equalsIgnoreCase("rodefault")) {
            borderEdge.bottom.setValue(bottom1);
        }
        if (computedStyle.getPropertyValueSimple("border-left-width")
          .equalsIgnoreCase("rodefault")) {
            borderEdge.left.setValue(left1);
        }
        if (computedStyle.getPropertyValueSimple("border-top-style")
          .equalsIgnoreCase("rodefault")) {
            view.getBorderStyles().setTop(style);
        }
        if (computedStyle.getPropertyValueSimple("border-right-style")
          .equalsIgnoreCase("rodefault")) {
            view.getBorderStyles().setRight(style);
        }
        if (computedStyle.getPropertyValueSimple("border-bottom-style")
          .equalsIgnoreCase("rodefault")) {
            view.getBorderStyles().setBottom(style);
        }
        if (computedStyle.getPropertyValueSimple("border-left-style")
          .equalsIgnoreCase("rodefault")) {
            view.getBorderStyles().setLeft(style);
        }
        if (computedStyle.getPropertyValueSimple("border-top-color")
          .equalsIgnoreCase("rodefault")) {
            view.getBorderColors().setTop(color);
        }
        if (computedStyle.getPropertyValueSimple("border-right-color")
          .equalsIgnoreCase("rodefault")) {
            view.getBorderColors().setRight(color);
        }
        if (computedStyle.getPropertyValueSimple("border-bottom-color")
          .equalsIgnoreCase("rodefault")) {
            view.getBorderColors().setBottom(color);
        }
        if (computedStyle.getPropertyValueSimple("border-left-color")
          .equalsIgnoreCase("rodefault")) {
            view.getBorderColors().setLeft(color);
        }
    }

    public void clearPadding() {
        // Zeroes the box view's padding edge; the cached padding Insets follows only after the
        // next updateComputedValues.
        getBoxView().getPaddingEdge().top.setValue(0.0F);
        getBoxView().getPaddingEdge().right.setValue(0.0F);
        getBoxView().getPaddingEdge().bottom.setValue(0.0F);
        getBoxView().getPaddingEdge().left.setValue(0.0F);
    }

    private boolean isAuto(String value) {
        // Null-safe and case-insensitive, so "AUTO" also counts.
        return (value != null) &&
          value.equalsIgnoreCase("auto");
    }
}
