/*
 * Chooses the cascaded style for a layout box from the kind of box it is: view root, page margin,
 * page, table wrapper, border box, footnote area or block, sidenote area, mm pseudo or element
 * box. Each kind draws on its own source, such as the page's declarations, the computed page style
 * or the element's computed style. Anything else falls back to a cached copy of the parent's
 * style. Static helpers also classify CSS values as lengths.
 */
package com.dallator.xml.core.view.layout;

import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.MarginRule;
import com.dallator.css.dom.declarations.PageDeclarations;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.xml.core.model.style.CascadeResolver;
import com.dallator.xml.core.model.style.DefaultStyleTables;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.PageMarginBox;
import com.dallator.xml.core.view.sidenote.SidenoteArea;

import org.w3c.dom.Element;

final class StyleResolver extends BoxContextHolder {
    
    public StyleResolver(ViewRoot context) {
        super(context);
    }
    
    public CascadeResolver getCssFactory() {
        return getLayoutContext().getStyleRelations();
    }
    
    public CascadedStyle resolveStyle(final LayoutBox box, final LayoutBox parent) {
		// The checks run in this order and the first match wins, so a page margin box gets its
		// margin rule even when it also has an element.
		if (box.isViewRoot()) {
			return DefaultStyleTables.DEFAULT_TABLES;
		}
		else if (box.isPageMargin()) {
			// The parent must be the page whose box info is PageDeclarations; the margin box's
			// type name selects its rule there.
			PageDeclarations page = (PageDeclarations) parent.getBoxInfo();
			return page.getRule(((PageMarginBox) box).getTypeName());
		}
		else if (box.isPage2()) {
			PageBox pageBox = (PageBox) box;
			// The third argument is true when the page has no visible content, and the last
			// argument is always false here.
			return getLayoutContext().computePageStyle(
					pageBox.getPageNumber(),
					pageBox.getState(),
					!pageBox.hasVisibleContent(),
					false);
		}
		else if (box.isAnyTableWrapper()) {
		    return resolveTableWrapperStyle(box, parent);
		}
		else if (box.isBorderBox()) {
		    return resolveBorderBoxStyle(box, parent);
		}
		else if (box.isFootnoteArea()) {
		    // A footnote area takes its parent's footnote style through copyWithoutFlexProperties.
		    // A footnote block takes its grandparent's footnote style through copyFlexProperties.
		    return getCssFactory().copyWithoutFlexProperties(((Container2) parent).getFootnoteStyle());
		}
		else if (box.isFootnoteBlock()) {
		    return getCssFactory().copyFlexProperties(((Container2) parent.getParent()).getFootnoteStyle());
		}
		else if (box.isSidenoteArea()) {
		    return resolveSidenoteRule((SidenoteArea) box, parent);
		}
		else if (box.hasMmPseudo()) {
			CascadedStyle style = getGeneratedContent().resolveMmPseudo(box, getCssFactory());
			// When the generated content yields no mm pseudo style, the box takes the parent's
			// cached style instead.
			return (style != null ? style : cachedStyleOf(parent));
		}
		else if (box.getElement() != null) {
		    return resolveElementStyle(box.getElement(), box.getPseudoCombination());
		}
		// Boxes of none of the kinds above that have no element also use the parent's cached
		// style, so parent must not be null here.
		return cachedStyleOf(parent);
	}
    
    private CascadedStyle resolveTableWrapperStyle(LayoutBox box, LayoutBox parent) {
        CascadedStyle style = cachedStyleOf(parent);
        Element element = box.getElement();
        // Without an element, the wrapper uses the parent's cached style alone; with one, the
        // element's computed style is cascaded with it.
        return (element == null ? style : getCssFactory().cascadeWith(style, 
                resolveElementStyle(element, box.getPseudoCombination())));
    }
    
    private CascadedStyle resolveBorderBoxStyle(LayoutBox box, LayoutBox parent) {
        // A border box is styled from its parent's element and pseudo combination, or from the
        // grandparent's cached style when the parent has no element. It keeps only what
        // copyInheritedProperties passes on.
        CascadedStyle style;
        Element element = parent.getElement();
        if (element != null) {
            style = resolveElementStyle(element, parent.getPseudoCombination());
        }
        else {
            style = cachedStyleOf(parent.getParent());
        }
        return getCssFactory().copyInheritedProperties(style);
    }
    
    private CascadedStyle resolveSidenoteRule(SidenoteArea box, LayoutBox parent) {
        if ((parent != null) && parent.isPage2()) {
            CascadedStyle info = parent.getBoxInfo();
            // Only a page that has its own box info and whose layout is not done supplies a
            // sidenote rule; every other case yields the default tables.
            if ((info != DefaultStyleTables.DEFAULT_TABLES) && !((PageBox) parent).isLayoutDone()) {
                // Box info that is not PageDeclarations is returned as is. Otherwise the left or
                // right sidenote margin rule is used only when it exists and has sides.
                if (!(info instanceof PageDeclarations)) {
                    return info;
                }
                MarginRule rule = ((PageDeclarations) info).getRule(box.isLeft() ? SidenoteArea.LEFT_RULE : SidenoteArea.RIGHT_RULE);
                if ((rule != null) && (rule.getSides() != null)) {
                    return rule;
                }
            }
        }
        return DefaultStyleTables.DEFAULT_TABLES;
    }
    
    private CascadedStyle cachedStyleOf(LayoutBox box) {
        // Reads the box's info through getCachedCopy, so box must not be null.
        return getCssFactory().getCachedCopy(box.getBoxInfo());
    }
    
    private CascadedStyle resolveElementStyle(Element element, PseudoClassCombination pseudoCombination) {
        return getLayoutContext().getComputedStyleFor(element, pseudoCombination);
    }
    
    public static boolean isLengthLike(ComputedValue value) {
        // Accepts lengths, percentages and calc() without checking their sign.
        return value.isLength() || value.isPercentage() || value.isCalcFunction();
    }
    
    public static boolean isNonNegativeLength(ComputedValue value) {
        // Absolute lengths are compared in px and percentages as percent, with zero accepted: 0px
        // and 0% pass, -5px fails. calc() always passes because its sign is not evaluated here,
        // and any other value, keywords included, fails.
        if (value.isAbsoluteLength()) {
            return value.getFloatValue(CssUnit.PX)>=0;
        } else if (value.isPercentage()) {
            return value.getFloatValue(CssUnit.PERCENTAGE)>=0;
        } else if (value.isCalcFunction()) {
            return true;
        } else {
            return false;
        }
    }
}
