/*
 * Computes the style of one page margin box. Before the base computation it supplies default text
 * alignment and vertical alignment, both chosen by the margin type parsed from the parent rule's
 * name. When vertical-align is not declared it also forces inline display. addStyle copies
 * properties in as NonOMProperty objects so merged margins do not share the source's Property
 * objects.
 */
package com.dallator.css.dom;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.dom.util.Deduper;
import com.dallator.css.dom.util.StyleDependencyManager;

import java.util.Iterator;

import org.w3c.dom.Node;

public class ComputedCSSMarginStyleImpl extends ComputedCSSStyleDeclaration implements CSSMarginStyle {

    private static final long serialVersionUID3 = 5638785662342518548L;

    public ComputedCSSMarginStyleImpl(AbstractCSSRule parent) {
        super(parent);
    }

    @Override
    protected boolean isComputedRoot() {
        return true;
    }

    @Override
    public void makeComputed(Node node, ComputedCSSStyleDeclaration parent, Deduper deduper, StyleDependencyManager styleDependencyManager) {
        if (isReadOnly()) {
            return;
        }
        // The parent rule must be a CSSMarginRuleImpl. Its margin name is parsed into a short type
        // code that drives both switches below.
        short marginType=CSSMarginRuleImpl.parseMarginType(((CSSMarginRuleImpl)getParentRule()).margin);
        CSSValueImpl alignType=null;
        // Horizontal alignment is filled in only while text-align still has its default value, and
        // type codes not listed leave it untouched.
        if (hasDefaultValue(CssProperty.TEXT_ALIGN_ALL)) {
            // default horizontal alignment depends on the margin box
            switch (marginType) {
                case 417:
                case 419:
                case 422:
                case 429:
                case 431:
                case 434:
                    alignType=ComputedCSSStyleDeclarationStatics.VALUE_LEFT;
                    break;
                case 418:
                case 421:
                case 430:
                case 433:
                    alignType=ComputedCSSStyleDeclarationStatics.VALUE_RIGHT;
                    break;
                case 420:
                case 423:
                case 424:
                case 425:
                case 426:
                case 427:
                case 428:
                case 432:
                    alignType=ComputedCSSStyleDeclarationStatics.VALUE_CENTER;
                    break;
            }
            if (alignType!=null) {
                setPropertyValue(CssProperty.TEXT_ALIGN_ALL, alignType);
            }
        }

        // Defaults apply only when no vertical-align is declared at all. A declared vertical-align
        // keeps both its own value and the display values below unchanged.
        if (getPropertyDeclarationRaw(CssProperty.VERTICAL_ALIGN)==null) {
            alignType=null;
            // default vertical alignment depends on the margin box
            switch (marginType) {
                case 417:
                case 418:
                case 419:
                case 420:
                case 421:
                case 422:
                case 424:
                case 427:
                case 429:
                case 430:
                case 431:
                case 432:
                case 433:
                case 434:
                    alignType=CSSMarginRule.VALUE_MIDDLE;
                    break;
                case 425:
                case 428:
                    alignType=CSSMarginRule.VALUE_BOTTOM;
                    break;
                case 423:
                case 426:
                    alignType=CSSMarginRule.VALUE_TOP;
                    break;
            }
            if (alignType!=null) {
                setPropertyValue(CssProperty.VERTICAL_ALIGN, alignType);
            }
            // Display and RO_DISPLAY become inline whenever vertical-align was undeclared, even
            // for type codes that got no alignment.
            setPropertyValue(CssProperty.DISPLAY, ComputedCSSStyleDeclarationStatics.VALUE_INLINE);
            setPropertyValue(CssProperty.RO_DISPLAY, ComputedCSSStyleDeclarationStatics.VALUE_INLINE);
        }
        // Defaults are set before the base computation so that it processes them like declared
        // values.
        super.makeComputed(node, parent, deduper, styleDependencyManager);
    }

    @Override
    public void addStyle(CSSStyleDeclarationImpl style2) {
        // A read-only style or a null source adds nothing.
        if (isReadOnly() || style2==null) {
            return;
        }
        copyPendingSubstitutions(style2);
        for (Iterator<PropertyInterface> itProp=style2.getPropertyIterator(); itProp.hasNext();) {
            PropertyInterface property=itProp.next();
            // Each Property is wrapped in a new NonOMProperty. Any other property must already be
            // a NonOMProperty, or the cast fails.
            if (property instanceof Property) {
                addProperty(new NonOMProperty((Property)property));
            } else {
                addProperty((NonOMProperty)property);
            }
        }
    }
}
