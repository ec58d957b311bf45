/*
 * Base class for the objects behind XHTML form controls, reaching the DOM node, its attributes,
 * the box view and colors through the FormElementFormatter that owns it. The formatter builds the
 * element, calls init, then uses updateStyle, layout and paint, and calls release when it
 * unregisters. updateStyle fills the cached font, padding and style flags from the computed CSS,
 * so getFont, getPadding, hasUserDefinedStyle, hasROWidth and hasROHeight give defaults until it
 * has run. Subclasses supply layout, painting, an optional Swing component and reset, and store
 * their size through setWidth and setHeight, which the formatter reports as its intrinsic size.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.Edge;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;

/**
 * Superclass for all form elements.
 */
public abstract class FormElement {

    /**
     * Custom CSS property names read in updateStyle; a computed value of "auto" sets roWidth or
     * roHeight.
     */
    private final static String roWidthProperty            = "-ro-width";
    private final static String roHeightProperty           = "-ro-height";

    /**
     * Owning formatter; most accessors call it without a check, so only usesSwing and updateStyle
     * tolerate a null formatter.
     */
    protected FormElementFormatter formatter                 = null;

    /**
     * Sizes stored by setWidth and setHeight and returned by the formatter as intrinsic width and
     * height; both stay 0 until set.
     */
    private int                    width                     = 0;
    private int                    height                    = 0;
    /**
     * Null until updateStyle has run.
     */
    private Font                   font                      = null;
    /**
     * One Insets instance whose fields updateStyle overwrites in place, so an object already
     * returned by getPadding shows later updates.
     */
    private Insets                 padding                   = new Insets(0, 0, 0, 0);
    /**
     * Set in updateStyle when any border property is not "rodefault" or the background differs
     * from its default; also changes getOrigin.
     */
    private boolean                userDefinedStyle          = false;
    private boolean                roWidth                   = false;
    private boolean                roHeight                  = false;

    public FormElement(FormElementFormatter formatter) {
        this.formatter = formatter;
    }

    public FormElementFormatter getFormatter() {
        return formatter;
    }

    public XHTMLModule getXHTMLModule() {
        return formatter.getXHTMLModule();
    }

    /**
     * Returns false when either the formatter or its XHTML module is missing.
     */
    public boolean usesSwing() {
        if (formatter != null) {
            com.dallator.xml.core.ui.xhtml.XHTMLModule xhtmlModule = formatter.getXHTMLModule();
            if (xhtmlModule != null) {
                return xhtmlModule.usesSwing();
            }
        }
        return false;
    }

    public com.dallator.xml.core.view.css.BoxView getView() {
        return formatter.getView();
    }

    public org.w3c.dom.Node getNode() {
        return formatter.getNode();
    }

    public org.w3c.dom.Node getForm() {
        return formatter.getForm();
    }

    public void setAttribute(String name, String value) {
        formatter.setAttribute(name, value);
    }

    public String getAttribute(String name, String defaultValue) {
        return formatter.getAttribute(name, defaultValue);
    }

    public int getIntAttribute(String name, int min, int defaultValue) {
        return formatter.getIntAttribute(name, min, defaultValue);
    }

    public void removeAttribute(String name) {
        formatter.removeAttribute(name);
    }

    public boolean hasUserDefinedStyle() {
        return userDefinedStyle;
    }

    public String getTextContent() {
        return com.dallator.util.dom.DOMToolkit.getTextContent(getNode());
    }

    /**
     * Gives -1 when the CSS width is auto or not positive, so callers can tell that no explicit
     * width applies.
     */
    public int getPreferredWidth() {
        return computeWidth();
    }

    public int getPreferredHeight() {
        return computeHeight();
    }

    /**
     * A positive, non-auto computed width is converted through the view root and rounded, e.g. a
     * conversion giving 120.6 returns 121; auto or a pixel value of 0 or less returns -1.
     */
    private int computeWidth() {
        com.dallator.xml.core.view.css.LengthProperty widthComputedValue = getView().getWidthComputedValue();
        if (!widthComputedValue.isAuto() && widthComputedValue.getPixel() > 0) {
            return java.lang.Math.round(getView().getViewRoot().getCssPixel(widthComputedValue.getPixel()));
        }
        return -1;
    }

    private int computeHeight() {
        com.dallator.xml.core.view.css.LengthProperty heightComputedValue = getView().getHeightComputedValue();
        if (!heightComputedValue.isAuto() && heightComputedValue.getPixel() > 0) {
            return java.lang.Math.round(getView().getViewRoot().getCssPixel(heightComputedValue.getPixel()));
        }
        return -1;
    }

    /**
     * An explicit CSS width takes precedence and the argument is used only when computeWidth
     * returns -1.
     */
    public void setWidth(int width) {
        int computed = computeWidth();
        if (computed != -1) {
            this.width = computed;
        }
        else {
            this.width = width;
        }
    }

    /**
     * Same rule as setWidth: an explicit CSS height replaces the argument.
     */
    public void setHeight(int height) {
        int computed = computeHeight();
        if (computed != -1) {
            this.height = computed;
        }
        else {
            this.height = height;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public java.awt.Font getFont() {
        return font;
    }

    public java.awt.Color getColor() {
        return formatter.getColor();
    }

    /**
     * Always the formatter's white, whatever the CSS background says.
     */
    public java.awt.Color getBackgroundColor() {
        return formatter.getWhite();
    }

    /**
     * Cached values from the last updateStyle, whereas getPaddingTop and the related getters read
     * the view on every call.
     */
    public java.awt.Insets getPadding() {
        return padding;
    }

    /**
     * Reads the view's current top padding and converts it with the view root's getCssPixel,
     * rounding to the nearest int.
     */
    public int getPaddingTop() {
        int pixel = formatter.getView().getPaddingEdge().top.getPixel();
        return java.lang.Math.round(formatter.getView().getViewRoot().getCssPixel(pixel));
    }

    public int getPaddingRight() {
        int pixel = formatter.getView().getPaddingEdge().right.getPixel();
        return java.lang.Math.round(formatter.getView().getViewRoot().getCssPixel(pixel));
    }

    public int getPaddingBottom() {
        int pixel = formatter.getView().getPaddingEdge().bottom.getPixel();
        return java.lang.Math.round(formatter.getView().getViewRoot().getCssPixel(pixel));
    }

    public int getPaddingLeft() {
        int pixel = formatter.getView().getPaddingEdge().left.getPixel();
        return java.lang.Math.round(formatter.getView().getViewRoot().getCssPixel(pixel));
    }

    public boolean hasROWidth() {
        return roWidth;
    }

    public boolean hasROHeight() {
        return roHeight;
    }

    public java.awt.font.FontRenderContext getFontRenderContext() {
        return getView().getViewRoot().getFontRenderContext();
    }

    /**
     * Hook that the formatter constructor calls once, right after creating the element; empty
     * here.
     */
    public void init() {
    }

    /**
     * Hook that the formatter calls from unregister; empty here.
     */
    public void release() {
    }

    /**
     * Does nothing without a formatter; the padding values come straight from the view, so
     * anything that changes view padding before this call, such as d2isableBoxViewPadding, is
     * reflected.
     */
    public void updateStyle() {
        if (formatter != null) {
            com.dallator.css.dom.CSSStyleDeclarationImpl computedStyle = getFormatter().getComputedStyle();
            font = formatter.getCSSFont();
            padding.top = getPaddingTop();
            padding.right = getPaddingRight();
            padding.bottom = getPaddingBottom();
            padding.left = getPaddingLeft();
            userDefinedStyle = hasUserDefinedBorder() || hasUserDefinedBackground();
            // True only for a case-insensitive "auto"; a null or any other value gives false.
            roWidth = isAuto(computedStyle.getPropertyValueSimple(roWidthProperty));
            roHeight = isAuto(computedStyle.getPropertyValueSimple(roHeightProperty));
        }
    }

    /**
     * Called by the formatter's doLayout with the width and height it receives.
     */
    public abstract void layout(int width, int height);

    public abstract void paint(Graphics2D g);

    /**
     * Installed as the formatter's component only when the module uses Swing; returning null
     * leaves no component installed.
     */
    public abstract javax.swing.JComponent getComponent();

    public abstract void reset();

    /**
     * Returns 2 for an element drawn through Swing without user border or background, and 0
     * otherwise; the formatter passes this on unchanged.
     */
    public int getOrigin() {
        if (usesSwing() && !hasUserDefinedStyle()) {
            return 2;
        }
        else {
            return 0;
        }
    }

    /**
     * View height minus bottom margin, bottom border, bottom padding and a quarter of the
     * formatter height (integer division); e.g. 30 - 2 - 2 - 1 - 20/4 = 20.
     */
    public int getBaseLine() {
        return getView().getHeight() - getView().getMarginEdge().bottom.getPixel() - getView().getBorderEdge().bottom.getPixel() - getView().getPaddingEdge().bottom.getPixel() - getView().getFormatter().getHeight() / 4;
    }

    /**
     * True when any of the twelve border style, width or color properties has a computed value
     * other than "rodefault", compared case-insensitively.
     */
    public boolean hasUserDefinedBorder() {
        ComputedCSSStyleDeclaration computedStyle = formatter.getComputedStyle();
        return !computedStyle.getPropertyValueSimple("border-top-style").equalsIgnoreCase("rodefault") || !computedStyle.getPropertyValueSimple("border-right-style").equalsIgnoreCase("rodefault") || !computedStyle.getPropertyValueSimple("border-bottom-style").equalsIgnoreCase("rodefault") || !computedStyle.getPropertyValueSimple("border-left-style").equalsIgnoreCase("rodefault") || !computedStyle.getPropertyValueSimple("border-top-width").equalsIgnoreCase("rodefault") || !computedStyle.getPropertyValueSimple("border-right-width").equalsIgnoreCase("rodefault") || !computedStyle.getPropertyValueSimple("border-bottom-width").equalsIgnoreCase("rodefault") || !computedStyle.getPropertyValueSimple("border-left-width").equalsIgnoreCase("rodefault") || !computedStyle.getPropertyValueSimple("border-top-color").equalsIgnoreCase("rodefault") || !computedStyle.getPropertyValueSimple("border-right-color").equalsIgnoreCase("rodefault") || !computedStyle.getPropertyValueSimple("border-bottom-color").equalsIgnoreCase("rodefault") || !computedStyle.getPropertyValueSimple("border-left-color").equalsIgnoreCase("rodefault");
    }

    /**
     * True when background-color or background-image is not at its default value.
     */
    public boolean hasUserDefinedBackground() {
        ComputedCSSStyleDeclaration computedStyle = formatter.getComputedStyle();
        return !computedStyle.hasDefaultValue("background-color") || !computedStyle.hasDefaultValue("background-image");
    }

    /**
     * Writes border width, style and color only on sides whose property is still "rodefault", so
     * values set in CSS survive; the width is scaled by the view root's conversion factor, e.g.
     * thickness 2 with factor 1.5 gives 3.0.
     */
    public void overrideBorder(int thickness, short style, Color color) {
        float pixelThickness = getView().getViewRoot().getPixelConversionFactor() * thickness;
        ComputedCSSStyleDeclaration computedStyle = formatter.getComputedStyle();
        BoxView view = getView();
        Edge borderEdge = view.getBorderEdge();
        if (computedStyle.getPropertyValueSimple("border-top-width").equalsIgnoreCase("rodefault")) {
            borderEdge.top.setPixel(pixelThickness);
        }
        if (computedStyle.getPropertyValueSimple("border-right-width").equalsIgnoreCase("rodefault")) {
            borderEdge.right.setPixel(pixelThickness);
        }
        if (computedStyle.getPropertyValueSimple("border-bottom-width").equalsIgnoreCase("rodefault")) {
            borderEdge.bottom.setPixel(pixelThickness);
        }
        if (computedStyle.getPropertyValueSimple("border-left-width").equalsIgnoreCase("rodefault")) {
            borderEdge.left.setPixel(pixelThickness);
        }
        if (computedStyle.getPropertyValueSimple("border-top-style").equalsIgnoreCase("rodefault")) {
            view.getBorderStyles().setTopStyle(style);
        }
        if (computedStyle.getPropertyValueSimple("border-right-style").equalsIgnoreCase("rodefault")) {
            view.getBorderStyles().setRightStyle(style);
        }
        if (computedStyle.getPropertyValueSimple("border-bottom-style").equalsIgnoreCase("rodefault")) {
            view.getBorderStyles().setBottomStyle(style);
        }
        if (computedStyle.getPropertyValueSimple("border-left-style").equalsIgnoreCase("rodefault")) {
            view.getBorderStyles().setLeftStyle(style);
        }
        if (computedStyle.getPropertyValueSimple("border-top-color").equalsIgnoreCase("rodefault")) {
            view.getBorderColors().setTopColor(color);
        }
        if (computedStyle.getPropertyValueSimple("border-right-color").equalsIgnoreCase("rodefault")) {
            view.getBorderColors().setRightColor(color);
        }
        if (computedStyle.getPropertyValueSimple("border-bottom-color").equalsIgnoreCase("rodefault")) {
            view.getBorderColors().setBottomColor(color);
        }
        if (computedStyle.getPropertyValueSimple("border-left-color").equalsIgnoreCase("rodefault")) {
            view.getBorderColors().setLeftColor(color);
        }
    }

    /**
     * Same per-side rule as the single-thickness version, with each side's width scaled separately
     * by the conversion factor.
     */
    public void overrideBorder(int top, int right, int bottom, int left, short style, Color color) {
        float topPixels = getView().getViewRoot().getPixelConversionFactor() * top;
        float rightPixels = getView().getViewRoot().getPixelConversionFactor() * right;
        float bottomPixels = getView().getViewRoot().getPixelConversionFactor() * bottom;
        float leftPixels = getView().getViewRoot().getPixelConversionFactor() * left;
        ComputedCSSStyleDeclaration computedStyle = formatter.getComputedStyle();
        BoxView view = getView();
        Edge borderEdge = view.getBorderEdge();
        if (computedStyle.getPropertyValueSimple("border-top-width").equalsIgnoreCase("rodefault")) {
            borderEdge.top.setPixel(topPixels);
        }
        if (computedStyle.getPropertyValueSimple("border-right-width").equalsIgnoreCase("rodefault")) {
            borderEdge.right.setPixel(rightPixels);
        }
        if (computedStyle.getPropertyValueSimple("border-bottom-width").equalsIgnoreCase("rodefault")) {
            borderEdge.bottom.setPixel(bottomPixels);
        }
        if (computedStyle.getPropertyValueSimple("border-left-width").equalsIgnoreCase("rodefault")) {
            borderEdge.left.setPixel(leftPixels);
        }
        if (computedStyle.getPropertyValueSimple("border-top-style").equalsIgnoreCase("rodefault")) {
            view.getBorderStyles().setTopStyle(style);
        }
        if (computedStyle.getPropertyValueSimple("border-right-style").equalsIgnoreCase("rodefault")) {
            view.getBorderStyles().setRightStyle(style);
        }
        if (computedStyle.getPropertyValueSimple("border-bottom-style").equalsIgnoreCase("rodefault")) {
            view.getBorderStyles().setBottomStyle(style);
        }
        if (computedStyle.getPropertyValueSimple("border-left-style").equalsIgnoreCase("rodefault")) {
            view.getBorderStyles().setLeftStyle(style);
        }
        if (computedStyle.getPropertyValueSimple("border-top-color").equalsIgnoreCase("rodefault")) {
            view.getBorderColors().setTopColor(color);
        }
        if (computedStyle.getPropertyValueSimple("border-right-color").equalsIgnoreCase("rodefault")) {
            view.getBorderColors().setRightColor(color);
        }
        if (computedStyle.getPropertyValueSimple("border-bottom-color").equalsIgnoreCase("rodefault")) {
            view.getBorderColors().setBottomColor(color);
        }
        if (computedStyle.getPropertyValueSimple("border-left-color").equalsIgnoreCase("rodefault")) {
            view.getBorderColors().setLeftColor(color);
        }
    }

    /**
     * Zeroes the view's padding on all four sides; the cached padding field keeps its old values
     * until updateStyle runs again.
     */
    public void d2isableBoxViewPadding() {
        getView().getPaddingEdge().top.setPixel(0f);
        getView().getPaddingEdge().right.setPixel(0f);
        getView().getPaddingEdge().bottom.setPixel(0f);
        getView().getPaddingEdge().left.setPixel(0f);
    }
    
    /**
     * Null-safe, case-insensitive test for "auto".
     */
    private boolean isAuto(String value) {
        return value != null && value.equalsIgnoreCase("auto");
    }
}
