package com.dallator.css.dom;

import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.w3c.dom.css.CSSFontFaceRule;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.DOMException;

/**
 * The <code>CSSFontFaceRuleImpl</code> class represents an &#64;font-face rule in a CSS
 * (stylesheet).
 *
 */
public class CSSFontFaceRuleImpl extends AbstractCSSRule implements CSSObject, CSSFontFaceRule, Serializable {

    private static final long serialVersionUID = 185173306541190008L;

    // the style declaration of this rule
    private CSSStyleDeclarationImpl style = new CSSStyleDeclarationImpl(this);

    /**
     * Creates a font face css model rule in a style sheet.
     *
     * @param st the style sheet this font face belongs to
     * @param pr the parent rule this font face belongs to
     */
    public CSSFontFaceRuleImpl(CSSStyleSheetImpl st, CSSRule pr) {
        // The style field is initialized after super() returns, with this rule passed to the
        // declaration.
        super(st, pr);
    }

    /**
     * Returns the type of the rule: CSSRule.FONT_FACE_RULE.
     * This type is read-only.
     *
     * @return the type of the rule
     * @see CSSRule#FONT_FACE_RULE
     */
    public short getType() {
        return CSSRule.FONT_FACE_RULE;
    }

    /**
     * Serializes the formatted font face css model node cssText representation
     * into a convenience {@link StringBuilder} buffer.
     * <p>
     * Note: Is recursive, thus originated by style sheet top node, this attribute
     * value will include all its children's response.
     *
     * @param buf buffer for constructing the representation of font face css model node
     */
    void appendCssText(StringBuilder buf) {
        buf.append("@font-face { ");
        // The declaration's own text is written between the braces, with one space on each side.
        style.appendCssText(buf);
        buf.append(" }");
    }

    /**
     * Parses a new css model node from a source text according to the context of this node.
     *
     * @param cssText the source text for a new css model node
     * @throws org.w3c.dom.DOMException INVALID_MODIFICATION_ERROR
     *                                  Flags: read only style sheet, parse error, type of rule omm error
     */
    public void setCssText(String cssText) throws DOMException {
        // The parsed rule's declaration object itself is taken over and made to point back to
        // this rule instead of the temporary parsed one.
        CSSFontFaceRuleImpl newObj = (CSSFontFaceRuleImpl) parseRule(cssText, 8);
        style = newObj.style;
        style.setParentRule(this);
        // fire event for font face rules
        fireEvent(new StyleChangeEvent(this, (short) 1, null));
    }

    /**
     * Gets the accociated style declaration to this font face rule.
     *
     * @return the declaration of this font face rule
     */
    public CSSStyleDeclaration getStyle() {
        return style;
    }

    /**
     * super.getFirstChild() always returns null in AbstractCSSRule, so the style declaration is
     * the only child. This lets tree walks and getChildCount() reach it.
     */
    public AbstractCSSNode getFirstChild() {
        AbstractCSSNode fc = super.getFirstChild();
        if (fc != null) {
            return fc;
        } else {
            return (AbstractCSSNode) getStyle();
        }
    }

    /**
     * With a single child, the first and last child are the same node.
     */
    public AbstractCSSNode getLastChild() {
        return getFirstChild();
    }

    /**
     * Adds this rule's declarations to the font face styles, keyed by font family, weight and
     * style; a disabled rule or one without a font family adds nothing. The map is created on
     * demand in insertion order, so callers must keep the returned map.
     */
    public Map<String, ComputedCSSStyleDeclaration> getFontFaceStyles(Map<String, ComputedCSSStyleDeclaration> fontFaces) {
        if (getDisabled()) {
            return fontFaces;
        }
        if (fontFaces == null) {
            fontFaces = new LinkedHashMap<String, ComputedCSSStyleDeclaration>();
        }
        String fonts = buildFontKey();
        // Rules with the same family, weight and style merge into one entry.
        if (fonts != null && fonts.length() > 0) {
            ComputedCSSStyleDeclaration fontStyle = fontFaces.get(fonts);
            if (fontStyle == null) {
                fontStyle = new ComputedCSSStyleDeclaration();
                fontFaces.put(fonts, fontStyle);
            }
            fontStyle.addStyleFromSpecificity(style, SpecificityImpl.SPECIFICITY_NULL, getParentStyleSheet().getHref(), null);
        }
        return fontFaces;
    }

    /**
     * Builds a font key from the family, weight and style: family Foo with font-weight 700 and no
     * font-style gives the key Foo-700.
     */
    private String buildFontKey() {
        String result = style.getFontFamily();
        if (result != null && result.length() > 0) {
            CSSValueImpl fontWeight = (CSSValueImpl) style.getPropertyCSSValue("font-weight");
            if (fontWeight != null) {
                result += "-" + fontWeight.getCssText();
            }
            CSSValueImpl fontStyle = (CSSValueImpl) style.getPropertyCSSValue("font-style");
            if (fontStyle != null) {
                result += "-" + fontStyle.getCssText();
            }
        }
        return result;
    }
}
