/*
 * Computed style of one margin rule. Before the inherited computation, it sets text-align from the
 * rule's margin type while text-align still has its default value. Afterwards, it sets
 * vertical-align from the same type when none is declared. Every margin type code from 372 through
 * 389 maps to a value in both switches, and any other code leaves the property as it is. addStyle
 * fills the style from a parsed declaration, turning each entry into a NonOMProperty.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

import java.util.Iterator;

import org.w3c.dom.Element;

public class ComputedCSSMarginStyleImpl
    extends ComputedCSSStyleDeclaration
    implements CSSMarginStyle {

	private static final long serialVersionUID4 = 5638785662342518548L;

	public ComputedCSSMarginStyleImpl(AbstractCSSRule mrule) {
        super(mrule);
    }

    // ==============================================================================

    public void makeComputed(Element context,
                                ComputedCSSStyleDeclaration parentStyle) {
        // A read-only style is left unchanged.
        if (!isReadOnly()) {
            // The parent rule must be a CSSMarginRuleImpl; its margin name is mapped to a type
            // code.
            short marginType = CSSMarginRuleImpl.getMarginType(((CSSMarginRuleImpl)getParentRule())._margin);
            CSSValueImpl aall = null;
            // text-align is added before super.makeComputed so the computation sees it, whereas
            // vertical-align is tested only after computation.
            if (hasDefaultValue("text-align")) {
                switch (marginType) {
                case 372:
                case 374:
                case 377:
                case 384:
                case 386:
                case 389:
                    aall = ComputedCSSStyleDeclarationStatics.VALUE_LEFT;
                    break;
                case 373:
                case 376:
                case 385:
                case 388:
                    aall = ComputedCSSStyleDeclarationStatics.VALUE_RIGHT;
                    break;
                case 375:
                case 378:
                case 379:
                case 380:
                case 381:
                case 382:
                case 383:
                case 387:
                    aall = ComputedCSSStyleDeclarationStatics.VALUE_CENTER;
                    break;
                }
                if (aall != null) {
                    addProperty("text-align", aall);
                }
            }
            super.makeComputed(context, parentStyle);
            aall = null;
            // Only an absent raw declaration triggers the default, so any declared vertical-align
            // is kept whatever its value.
            if (getPropertyDeclarationRaw("vertical-align") == null) {
                switch (marginType) {
                case 372:
                case 373:
                case 374:
                case 375:
                case 376:
                case 377:
                case 379:
                case 382:
                case 384:
                case 385:
                case 386:
                case 387:
                case 388:
                case 389:
                    aall = CSSMarginRule.VALUE_MIDDLE;
                    break;
                case 378:
                case 381:
                    aall = CSSMarginRule.VALUE_TOP;
                    break;
                case 380:
                case 383:
                    aall = CSSMarginRule.VALUE_BOTTOM;
                    break;
                }
                if (aall != null) {
                    addProperty("vertical-align", aall);
                }
            }
        }
    }

    public void addStyle(CSSStyleDeclarationImpl pstyle) {
        // Ignored when read-only or when pstyle is null. Property entries are wrapped in a new
        // NonOMProperty, and any other entry is cast and added as is, so pstyle's map must hold
        // only those two kinds.
        if (!isReadOnly() && pstyle != null) {
            for (Iterator itemIterator = pstyle.declarations.values().iterator(); itemIterator.hasNext();) {
                Object item = itemIterator.next();
                if (item instanceof Property) {
                    addProperty(new NonOMProperty((Property)item));
                }
                else {
                    addProperty((NonOMProperty)item);
                }
            }
        }
    }

}
