/*
 * Computes a page-level declaration that keeps ordinary properties and margin rules in the one
 * inherited declarations map, with each margin rule stored under "@" plus its lowercased name.
 * Source declarations come in through mergePropertiesAndMargins. It merges margin rules first,
 * each into a ComputedCSSMarginRuleImpl found or created for its name, and then merges the
 * properties by specificity. makeComputed then computes the properties, rewrites the size-like
 * properties into width and height pairs, and computes every stored margin rule with this
 * declaration as its parent. The three iterators all wrap the superclass entry iterator and differ
 * only in the two flags given to MarginPropertyIterator.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.util.MarginPropertyIterator;
import com.dallator.css.parser.selectors.SpecificityImpl;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.css.CSSStyleSheet;

public class ComputedCSSMarginOrDeclarationImpl
    extends ComputedCSSStyleDeclaration
    implements CSSMarginOrDeclaration {

	private static final long serialVersionUID3 = 4376325556435076759L;

	public ComputedCSSMarginOrDeclarationImpl() {}

    /**
     * Builds a computed copy of mrd by merging its margin rules and properties. It uses no
     * specificity and takes the href of the style sheet that owns mrd's parent rule.
     */
    public ComputedCSSMarginOrDeclarationImpl(CSSMarginOrDeclarationImpl mrd) {
        this();
        mergePropertiesAndMargins(mrd);
    }

    // ==========================================================================

    public void addMarginRule(CSSMarginRuleImpl rule) {
        // Does nothing on a read-only declaration. Lowercasing the name makes the key
        // case-insensitive, so names that differ only in case share one slot and the later rule
        // replaces the earlier one. getMarginRule builds the same "@" key.
        if (!isReadOnly()) {
            declarations.put("@" + rule.getMargin().toLowerCase(), rule);
        }
    }

    public Iterator getPropertyIterator() {
        return new MarginPropertyIterator(super.getPropertyEntryIterator(), true, false);
    }

    public Iterator getPropertyEntryIterator() {
        return new MarginPropertyIterator(super.getPropertyEntryIterator(), true, true);
    }

    public Iterator getMarginIterator() {
        return new MarginPropertyIterator(super.getPropertyEntryIterator(), false, false);
    }

    /**
     * Counts by walking getPropertyIterator to its end, so each call costs a full pass and counts
     * only what that iterator yields.
     */
    public int getLength() {
        int length = 0;
        for (Iterator propertyIterator = getPropertyIterator(); propertyIterator.hasNext();) {
            propertyIterator.next();
            ++length;
        }
        return length;
    }

    public CSSMarginRuleImpl getMarginRule(String margin) {
        // Lowercases the name the same way addMarginRule does, so lookup ignores case. Returns
        // null when no rule of that name is stored, and margin must be non-null.
        return (CSSMarginRuleImpl)declarations.get("@" + margin.toLowerCase());
    }

    /**
     * For each margin rule of md, makes a computed copy and merges it by specificity into the rule
     * of the same name here. If none exists, an empty one is created and stored first. Example: if
     * md has rules A and B and this declaration holds only A, A receives md's A properties, and a
     * new B is created and filled from md's B.
     */
    public void addMarginsBySpecificity(CSSMarginOrDeclaration md, SpecificityImpl specificity) {
        Iterator marginIterator = md.getMarginIterator();
        if (marginIterator.hasNext()) {
            do {
                ComputedCSSMarginRuleImpl cmri = new ComputedCSSMarginRuleImpl((CSSMarginRuleImpl)marginIterator.next());
                // The cast requires the rule stored under that name to be a
                // ComputedCSSMarginRuleImpl. addMarginRule accepts any CSSMarginRuleImpl, so every
                // rule stored here must be of the computed kind for this lookup to succeed.
                ComputedCSSMarginRuleImpl foundRule =
                    (ComputedCSSMarginRuleImpl)getMarginRule(cmri.getMargin());
                if (foundRule == null) {
                    foundRule = new ComputedCSSMarginRuleImpl(cmri.getMargin());
                    addMarginRule(foundRule);
                }
                foundRule.addPropertiesBySpecificity(cmri, specificity);
            } while (marginIterator.hasNext());
        }
    }

    /**
     * Returns the href of the style sheet owning pprd's parent rule. Returns null when pprd has no
     * parent or that parent has no style sheet. pprd must be an AbstractCSSNode, and its parent,
     * if any, an AbstractCSSRule, or the casts throw.
     */
    private String getStyleSheetHref(CSSMarginOrDeclaration pprd) {
        String styleSheetHref = null;
        AbstractCSSRule pageRule = (AbstractCSSRule)((AbstractCSSNode)pprd).getParent();
        if (pageRule != null) {
            CSSStyleSheet pageRuleStyleSheet = pageRule.getParentStyleSheet();
            if (pageRuleStyleSheet != null) {
                styleSheetHref = pageRuleStyleSheet.getHref();
            }
        }
        return styleSheetHref;
    }

    public void mergePropertiesAndMargins(CSSMarginOrDeclaration mrd,
                                            SpecificityImpl specificity,
                                            String styleSheetHref) {
        // A null source, or this declaration itself, is a no-op. Margin rules go in before
        // properties with the same specificity. The href goes only to the property merge, since
        // margin rules merge with an empty href inside ComputedCSSMarginRuleImpl.
        if (mrd != null && mrd != this) {
            addMarginsBySpecificity(mrd, specificity);
            // The cast requires mrd to be a CSSStyleDeclarationImpl as well as a
            // CSSMarginOrDeclaration.
            super.addStyleFromSpecificity((CSSStyleDeclarationImpl)mrd,
                                          specificity, styleSheetHref, null);
        }
    }

    public void mergePropertiesAndMargins(CSSMarginOrDeclaration mrd) {
        // Passes a null specificity and derives the href through getStyleSheetHref. That call
        // dereferences mrd before the null check of the three-argument overload, so mrd must be
        // non-null here.
        mergePropertiesAndMargins(mrd, null, getStyleSheetHref(mrd));
    }

    // ==============================================================================

    public void makeComputed(Element context, ComputedCSSStyleDeclaration parentStyle) {
        // A read-only declaration is left unchanged. Properties are computed first, so the
        // font-size that resolveSizeProperty reads is the one in place after super.makeComputed.
        // "size" and "-ro-media-size" are resolved directly, while "-ro-art-size" and
        // "-ro-crop-size" go through computeSizeProperty. Margin rules are computed last, with
        // this declaration as their parent style.
        if (!isReadOnly()) {
            super.makeComputed(context, parentStyle);
            resolveSizeProperty("size");
            resolveSizeProperty("-ro-media-size");
            computeSizeProperty("-ro-art-size");
            computeSizeProperty("-ro-crop-size");
            for (Iterator marginIterator = getMarginIterator(); marginIterator.hasNext();) {
                ComputedCSSMarginRuleImpl cmr = (ComputedCSSMarginRuleImpl)marginIterator.next();
                cmr.makeComputed(this);
            }
        }
    }

    /**
     * Returns at once when the property is absent. The cast requires its declaration to be a
     * NonOMProperty.
     */
    private void computeSizeProperty(String propertyName) {
        NonOMProperty sizeProperty = (NonOMProperty)getPropertyDeclarationSimple(propertyName);
        if (sizeProperty == null) return;
        CSSValueImpl sizeValue = sizeProperty.getValue();
        // When the value has CSS value type 1 and is not numerical string value 2, the same value
        // object is added again under the property name. Either way, resolveSizeProperty then runs
        // on whatever is now declared.
        if (!sizeValue.isNumericalStringValue((short) 2) &&
            (sizeValue.getCssValueType() == 1)) {
            addProperty(propertyName, sizeValue);
        }
        resolveSizeProperty(propertyName);
    }

    /**
     * Rewrites a size value into an explicit width and height pair. Leaves it alone when it is
     * absent or is numerical string value 2.
     */
    private void resolveSizeProperty(String sizePropertyName) {
        PropertyInterface sizeProperty = getPropertyDeclarationSimple(sizePropertyName);
        if (sizeProperty == null) return;
        CSSValueImpl sizeValue = (CSSValueImpl)sizeProperty.getValue();
        if (!sizeValue.isNumericalStringValue((short) 2)) {
            // true keeps the declared value unchanged
            boolean markSize = false;
            // A single value serves as both width and height. A value of CSS value type 2 supplies
            // width from item(0) and height from item(1), and a second item that is numerical
            // string value 339 clears swapOrder.
            CSSValueImpl heightValue = sizeValue;
            CSSValueImpl widthValue = sizeValue;
            // swapOrder true writes the pair as (width, height); false writes (height, width).
            boolean swapOrder = true;
            if (sizeValue.getCssValueType() == 2) {
                heightValue = (CSSValueImpl)sizeValue.item(1);
                widthValue = (CSSValueImpl)sizeValue.item(0);
                if (heightValue.isNumericalStringValue((short) 339)) {
                    swapOrder = false;
                }
            }

            // named page sizes are replaced by their width and height
            switch (widthValue.getNumericalStringValue()) {
            // Each code from 301 to 337 and from 391 to 408 replaces both halves with the matching
            // PAGE_SIZE constants of CSSPageRuleImpl. A list's second item then matters only
            // through swapOrder. Example: code 305 followed by code 339 ends as
            // (PAGE_SIZE_305_HEIGHT, PAGE_SIZE_305_WIDTH), and a lone code 310 ends as
            // (PAGE_SIZE_310_WIDTH, PAGE_SIZE_310_HEIGHT).
            case 301:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_301_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_301_HEIGHT;
                break;
            case 302:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_302_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_302_HEIGHT;
                break;
            case 303:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_303_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_303_HEIGHT;
                break;
            case 304:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_304_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_304_HEIGHT;
                break;
            case 305:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_305_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_305_HEIGHT;
                break;
            case 306:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_306_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_306_HEIGHT;
                break;
            case 307:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_307_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_307_HEIGHT;
                break;
            case 308:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_308_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_308_HEIGHT;
                break;
            case 309:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_309_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_309_HEIGHT;
                break;
            case 310:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_310_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_310_HEIGHT;
                break;
            case 311:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_311_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_311_HEIGHT;
                break;
            case 312:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_312_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_312_HEIGHT;
                break;
            case 313:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_313_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_313_HEIGHT;
                break;
            case 314:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_314_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_314_HEIGHT;
                break;
            case 315:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_315_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_315_HEIGHT;
                break;
            case 316:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_316_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_316_HEIGHT;
                break;
            case 317:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_317_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_317_HEIGHT;
                break;
            case 318:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_318_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_318_HEIGHT;
                break;
            case 319:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_319_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_319_HEIGHT;
                break;
            case 320:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_320_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_320_HEIGHT;
                break;
            case 321:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_321_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_321_HEIGHT;
                break;
            case 322:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_322_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_322_HEIGHT;
                break;
            case 323:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_323_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_323_HEIGHT;
                break;
            case 324:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_324_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_324_HEIGHT;
                break;
            case 325:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_325_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_325_HEIGHT;
                break;
            case 326:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_326_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_326_HEIGHT;
                break;
            case 327:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_327_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_327_HEIGHT;
                break;
            case 328:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_328_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_328_HEIGHT;
                break;
            case 329:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_329_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_329_HEIGHT;
                break;
            case 330:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_330_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_330_HEIGHT;
                break;
            case 331:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_331_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_331_HEIGHT;
                break;
            case 332:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_332_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_332_HEIGHT;
                break;
            case 333:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_333_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_333_HEIGHT;
                break;
            case 334:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_334_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_334_HEIGHT;
                break;
            case 335:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_335_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_335_HEIGHT;
                break;
            case 336:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_336_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_336_HEIGHT;
                break;
            case 337:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_337_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_337_HEIGHT;
                break;
            case 391:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_391_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_391_HEIGHT;
                break;
            case 392:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_392_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_392_HEIGHT;
                break;
            case 393:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_393_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_393_HEIGHT;
                break;
            case 394:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_394_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_394_HEIGHT;
                break;
            case 395:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_395_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_395_HEIGHT;
                break;
            case 396:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_396_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_396_HEIGHT;
                break;
            case 397:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_397_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_397_HEIGHT;
                break;
            case 398:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_398_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_398_HEIGHT;
                break;
            case 399:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_399_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_399_HEIGHT;
                break;
            case 400:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_400_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_400_HEIGHT;
                break;
            case 401:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_401_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_401_HEIGHT;
                break;
            case 402:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_402_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_402_HEIGHT;
                break;
            case 403:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_403_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_403_HEIGHT;
                break;
            case 404:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_404_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_404_HEIGHT;
                break;
            case 405:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_405_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_405_HEIGHT;
                break;
            case 406:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_406_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_406_HEIGHT;
                break;
            case 407:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_407_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_407_HEIGHT;
                break;
            case 408:
                widthValue = CSSPageRuleImpl.PAGE_SIZE_408_WIDTH;
                heightValue = CSSPageRuleImpl.PAGE_SIZE_408_HEIGHT;
                break;
            // font-size is read first and unconditionally, so it must be declared whenever this
            // branch runs. A relative length in either half is resolved against it, and that
            // forces the pair to be rewritten.
            default: {
                CSSValueImpl fontSize =
                    (CSSValueImpl)getPropertyDeclarationSimple("font-size").getValue();
                markSize = true;
                if (widthValue.isRelativeLength()) {
                    widthValue = widthValue.resolveRelativeLength(fontSize);
                    markSize = false;
                }
                if (heightValue.isRelativeLength()) {
                    heightValue = heightValue.resolveRelativeLength(fontSize);
                    markSize = false;
                }
                // Applies only to "size": if either half is not an absolute length, or either
                // measures below 1 in unit 7, both fall back to the PAGE_SIZE_307 pair and a
                // rewrite is forced. Example: a width of 0.5 in that unit gives
                // (PAGE_SIZE_307_WIDTH, PAGE_SIZE_307_HEIGHT), or the reverse order when swapOrder
                // is false.
                if (sizePropertyName.equals("size") &&
                    (!widthValue.isAbsoluteLength() ||
                        !heightValue.isAbsoluteLength() ||
                        (widthValue.getFloatValue((short) 7) < 1) ||
                        (heightValue.getFloatValue((short) 7) < 1))) {
                    widthValue = CSSPageRuleImpl.PAGE_SIZE_307_WIDTH;
                    heightValue = CSSPageRuleImpl.PAGE_SIZE_307_HEIGHT;
                    markSize = false;
                }
                break;
            }
            }

            CSSValueImpl newSizeValue;
            // The written value is always a two-item pair, even when the input was a single value,
            // so a lone code 310 becomes a pair of constants.
            if (!markSize) {
                if (swapOrder) {
                    newSizeValue = new CSSValueImpl(widthValue, heightValue);
                }
                else {
                    newSizeValue = new CSSValueImpl(heightValue, widthValue);
                }
                addProperty(sizePropertyName, newSizeValue);
            }
        }
    }

}
