/*
 * Keeps the computed style of a declaration that holds both properties and named margin rules, and
 * resolves its page-size properties. Sources come in through mergePropertiesAndMargins. It copies
 * pending substitutions, merges each margin rule into one ComputedCSSMarginRuleImpl per name, then
 * merges the properties at the given specificity. makeComputed runs on the merged result: it
 * computes the properties, rewrites SIZE, RO_MEDIA_SIZE, RO_ART_SIZE and RO_CROP_SIZE as
 * width/height pairs, and then computes each margin rule with this declaration as its parent. The
 * margin map feeds the CSS text, the length and name lookups.
 */
package com.dallator.css.dom;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.util.Deduper;
import com.dallator.css.dom.util.StyleDependencyManager;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.w3c.dom.css.CSSStyleSheet;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;

public class ComputedCSSMarginOrDeclarationImpl extends ComputedCSSStyleDeclaration implements CSSMarginOrDeclaration {

    private static final long serialVersionUID2 = 4376325556435076759L;

    /**
     * Margin rules keyed by "@" plus the lowercased margin name. Putting a rule under an existing
     * key replaces the earlier one, so each name maps to at most one rule.
     */
    private Map<String, CSSMarginRuleImpl> marginRules = createMarginRuleMap();

    private Map<String, CSSMarginRuleImpl> createMarginRuleMap() {
        return new ReorderOnReinsertLinkedHashMap<String, CSSMarginRuleImpl>(16, 0.76F);
    }

    public ComputedCSSMarginOrDeclarationImpl() {
    }

    /**
     * Copy constructor: merges src with a null specificity and src's own stylesheet href, so every
     * margin rule of the new object is a fresh ComputedCSSMarginRuleImpl rather than one of src's
     * rules.
     */
    public ComputedCSSMarginOrDeclarationImpl(CSSMarginOrDeclaration src) {
        this();
        mergePropertiesAndMargins(src);
    }

    @Override
    public Object clone() {
        // Clones through the copy constructor, so the clone's margin rules are rebuilt and not
        // shared with this object.
        return new ComputedCSSMarginOrDeclarationImpl(this);
    }

    @Override
    protected void appendCssText(StringBuilder s) {
        super.appendCssText(s);
        Iterator<CSSMarginRuleImpl> itMargins = getMarginIterator();
        // Margins follow the property text. A space separates them only when properties exist, and
        // each margin is followed by a space whose last instance is cut. For example, property
        // text P with margins M1 and M2 gives "P M1 M2".
        if (itMargins.hasNext()) {
            if (getPropertyCount()>0) {
                s.append(" ");
            }
            do {
                itMargins.next().appendCssText(s);
                s.append(" ");
            } while (itMargins.hasNext());
            s.setLength(s.length()-1);
        }
    }

    @Override
    public void addMarginRule(CSSMarginRuleImpl margin) {
        // A read-only declaration drops new margin rules without any error.
        if (isReadOnly()) {
            return;
        }
        marginRules.put("@"+margin.getMargin().toLowerCase(), margin);
    }

    @HideFromJs
    @Override
    public Iterator<CSSMarginRuleImpl> getMarginIterator() {
        return marginRules.values().iterator();
    }

    @Override
    public int getLength() {
        // Each margin rule counts as one item next to the properties, e.g. 3 properties and 2
        // margin rules give a length of 5.
        return getPropertyCount()+marginRules.size();
    }

    @Override
    protected boolean isComputedRoot() {
        return true;
    }

    @Override
    public CSSMarginRuleImpl getMarginRule(String s) {
        // Builds the same "@"-plus-lowercase key as addMarginRule, so "Top-Left" and "top-left"
        // find the same rule when given in the form getMargin returns. A missing name yields null.
        return marginRules.get("@"+s.toLowerCase());
    }

    /**
     * Merges every margin rule of src into the rule of the same name here, creating an empty
     * merged rule on first sight. Each rule's properties are weighed with spec, so a later merge
     * of the same margin name competes by specificity instead of replacing the earlier rule.
     */
    public void addMarginsBySpecificity(CSSMarginOrDeclaration src, SpecificityImpl spec, String documentHref) {
        Iterator<CSSMarginRuleImpl> itMargins=src.getMarginIterator();
        if (itMargins.hasNext()) {
            do {
                // The source rule is copied first, so the merge below never changes the source.
                ComputedCSSMarginRuleImpl margin = new ComputedCSSMarginRuleImpl(itMargins.next());
                // The cast holds because every rule stored by this method is a
                // ComputedCSSMarginRuleImpl.
                ComputedCSSMarginRuleImpl dst = (ComputedCSSMarginRuleImpl)getMarginRule(margin.getMargin());
                if(dst == null) {
                    dst = new ComputedCSSMarginRuleImpl(margin.getMargin());
                    // the merged rule stands for the first rule merged into it, should it be merged on
                    dst.setGlobalRuleId(margin.getGlobalRuleId());
                    // On a read-only declaration addMarginRule stores nothing, so the merged rule
                    // built here is not kept.
                    addMarginRule(dst);
                }
                dst.addPropertiesBySpecificity(margin, spec, documentHref);
            } while (itMargins.hasNext());
        }
    }

    /**
     * Returns the href of the stylesheet that owns source's parent rule. It returns null when
     * there is no parent rule or no owning sheet. source must be an AbstractCSSNode for the cast
     * to succeed.
     */
    private String getParentStyleSheetHref(CSSMarginOrDeclaration source) {
        AbstractCSSRule srcParent = (AbstractCSSRule)((AbstractCSSNode)source).getParent();
        if (srcParent != null) {
            CSSStyleSheet parent = srcParent.getParentStyleSheet();
            if (parent != null) {
                return parent.getHref();
            }
        }
        return null;
    }

    public void mergePropertiesAndMargins(CSSMarginOrDeclaration source, SpecificityImpl spec, String documentHref) {
        // Null sources and merging this declaration into itself are skipped.
        if (source != null && source != this) {
            if (source instanceof CSSStyleDeclarationImpl) {
                // Pending substitutions are copied before any property is merged, and only from
                // sources that are CSSStyleDeclarationImpl.
                copyPendingSubstitutions((CSSStyleDeclarationImpl)source);
            }
            // Margins are merged before properties. The property merge casts source to
            // CSSStyleDeclarationImpl, so any other source type fails there after its margins were
            // already added.
            addMarginsBySpecificity(source, spec, documentHref);
            super.addStyleFromSpecificity((CSSStyleDeclarationImpl)source, spec, documentHref, null);
        }
    }

    public void mergePropertiesAndMargins(CSSMarginOrDeclaration src) {
        // Used by the copy constructor. The href is taken from the source's own stylesheet, and a
        // null src gives a null href and then a no-op merge.
        mergePropertiesAndMargins(src, null, (src != null) ? getParentStyleSheetHref(src) : null);
    }

    @Override
    public void makeComputed(Node node, ComputedCSSStyleDeclaration parent, Deduper deduper, StyleDependencyManager styleDependencyManager) {
        // A read-only declaration is left exactly as it is, and its margin rules are not computed
        // either.
        if (isReadOnly()) {
            return;
        }
        // Base computation runs first, so the size properties below are resolved from computed
        // values.
        super.makeComputed(node, parent, deduper, styleDependencyManager);

        // SIZE and RO_MEDIA_SIZE are resolved directly, while the two size properties below are
        // first passed through normalizeSizeProperty.
        resolvePageSizeProperty(CssProperty.SIZE);
        resolvePageSizeProperty(CssProperty.RO_MEDIA_SIZE);

        normalizeSizeProperty(CssProperty.RO_ART_SIZE);
        normalizeSizeProperty(CssProperty.RO_CROP_SIZE);

        // Margin rules are computed last, with this declaration as parent, so they see the
        // resolved page sizes. The cast requires every stored rule to be a
        // ComputedCSSMarginRuleImpl.
        Iterator<CSSMarginRuleImpl> itMargins=getMarginIterator();
        while (itMargins.hasNext()) {
            ((ComputedCSSMarginRuleImpl)itMargins.next()).makeComputed(this);
        }
    }

    private void normalizeSizeProperty(CssProperty property) {
        // An absent property is skipped. A present one must be a NonOMProperty for the cast.
        NonOMProperty prop=(NonOMProperty)getPropertyDeclarationSimple(property);
        if (prop == null) {
            return;
        }
        CSSValueImpl value=prop.getValue();
        // When the value does not test as numerical string value 1 and its CSS value type is 1, it
        // is stored again through setPropertyValue before the resolution below.
        if (!value.isNumericalStringValue((short) 1) && value.getCssValueType() == 1) {
            setPropertyValue(property, value);
        }
        resolvePageSizeProperty(property);
    }

    /**
     * Rewrites a size property as a width/height value pair, or leaves it untouched when its value
     * cannot be turned into one.
     */
    private void resolvePageSizeProperty(CssProperty property) {
        PropertyInterface value=getPropertyDeclarationSimple(property);
        // Absent properties are left alone.
        if (value == null) {
            return;
        }
        CSSValueImpl sSize=value.getValue();
        // Values testing as numerical string value 2 or 1 are kept as declared.
        if (!sSize.isNumericalStringValue((short) 2) && !sSize.isNumericalStringValue((short) 1)) {
            CSSValueImpl width,height;
            // A value of type 2 supplies width from item 0 and height from item 1. Any other value
            // serves as both width and height.
            if (sSize.getCssValueType() == 2) {
                width=(CSSValueImpl)sSize.item(0);
                height=(CSSValueImpl)sSize.item(1);
            } else {
                width=height=sSize;
            }
            // the orientation keyword decides whether width and height are swapped
            boolean portraitMode=!height.isNumericalStringValue((short) 377);
            boolean errorInValue=false;
            // Named sizes replace both width and height with CSSPageRuleImpl constants, discarding
            // any second item of the value. The orientation was already taken from the original
            // height, so a list [345, 377] becomes A4 with portraitMode false and is stored as A4
            // height then A4 width.
            switch (width.getNumericalStringValue()) {
                //Absolute-size keywords
                case 349:
                    width=CSSPageRuleImpl.VALUE_A0_WIDTH;
                    height=CSSPageRuleImpl.VALUE_A0_HEIGHT;
                    break;
                case 348:
                    width=CSSPageRuleImpl.VALUE_A1_WIDTH;
                    height=CSSPageRuleImpl.VALUE_A1_HEIGHT;
                    break;
                case 347:
                    width=CSSPageRuleImpl.VALUE_A2_WIDTH;
                    height=CSSPageRuleImpl.VALUE_A2_HEIGHT;
                    break;
                case 346:
                    width=CSSPageRuleImpl.VALUE_A3_WIDTH;
                    height=CSSPageRuleImpl.VALUE_A3_HEIGHT;
                    break;
                case 345:
                    width=CSSPageRuleImpl.VALUE_A4_WIDTH;
                    height=CSSPageRuleImpl.VALUE_A4_HEIGHT;
                    break;
                case 344:
                    width=CSSPageRuleImpl.VALUE_A5_WIDTH;
                    height=CSSPageRuleImpl.VALUE_A5_HEIGHT;
                    break;
                case 343:
                    width=CSSPageRuleImpl.VALUE_A6_WIDTH;
                    height=CSSPageRuleImpl.VALUE_A6_HEIGHT;
                    break;
                case 342:
                    width=CSSPageRuleImpl.VALUE_A7_WIDTH;
                    height=CSSPageRuleImpl.VALUE_A7_HEIGHT;
                    break;
                case 341:
                    width=CSSPageRuleImpl.VALUE_A8_WIDTH;
                    height=CSSPageRuleImpl.VALUE_A8_HEIGHT;
                    break;
                case 340:
                    width=CSSPageRuleImpl.VALUE_A9_WIDTH;
                    height=CSSPageRuleImpl.VALUE_A9_HEIGHT;
                    break;
                case 339:
                    width=CSSPageRuleImpl.VALUE_A10_WIDTH;
                    height=CSSPageRuleImpl.VALUE_A10_HEIGHT;
                    break;
                case 359:
                    width=CSSPageRuleImpl.VALUE_B1_WIDTH;
                    height=CSSPageRuleImpl.VALUE_B1_HEIGHT;
                    break;
                case 358:
                    width=CSSPageRuleImpl.VALUE_B2_WIDTH;
                    height=CSSPageRuleImpl.VALUE_B2_HEIGHT;
                    break;
                case 357:
                    width=CSSPageRuleImpl.VALUE_B3_WIDTH;
                    height=CSSPageRuleImpl.VALUE_B3_HEIGHT;
                    break;
                case 356:
                    width=CSSPageRuleImpl.VALUE_B4_WIDTH;
                    height=CSSPageRuleImpl.VALUE_B4_HEIGHT;
                    break;
                case 355:
                    width=CSSPageRuleImpl.VALUE_B5_WIDTH;
                    height=CSSPageRuleImpl.VALUE_B5_HEIGHT;
                    break;
                case 354:
                    width=CSSPageRuleImpl.VALUE_B6_WIDTH;
                    height=CSSPageRuleImpl.VALUE_B6_HEIGHT;
                    break;
                case 353:
                    width=CSSPageRuleImpl.VALUE_B7_WIDTH;
                    height=CSSPageRuleImpl.VALUE_B7_HEIGHT;
                    break;
                case 352:
                    width=CSSPageRuleImpl.VALUE_B8_WIDTH;
                    height=CSSPageRuleImpl.VALUE_B8_HEIGHT;
                    break;
                case 351:
                    width=CSSPageRuleImpl.VALUE_B9_WIDTH;
                    height=CSSPageRuleImpl.VALUE_B9_HEIGHT;
                    break;
                case 350:
                    width=CSSPageRuleImpl.VALUE_B10_WIDTH;
                    height=CSSPageRuleImpl.VALUE_B10_HEIGHT;
                    break;
                case 369:
                    width=CSSPageRuleImpl.VALUE_C1_WIDTH;
                    height=CSSPageRuleImpl.VALUE_C1_HEIGHT;
                    break;
                case 368:
                    width=CSSPageRuleImpl.VALUE_C2_WIDTH;
                    height=CSSPageRuleImpl.VALUE_C2_HEIGHT;
                    break;
                case 367:
                    width=CSSPageRuleImpl.VALUE_C3_WIDTH;
                    height=CSSPageRuleImpl.VALUE_C3_HEIGHT;
                    break;
                case 366:
                    width=CSSPageRuleImpl.VALUE_C4_WIDTH;
                    height=CSSPageRuleImpl.VALUE_C4_HEIGHT;
                    break;
                case 365:
                    width=CSSPageRuleImpl.VALUE_C5_WIDTH;
                    height=CSSPageRuleImpl.VALUE_C5_HEIGHT;
                    break;
                case 364:
                    width=CSSPageRuleImpl.VALUE_C6_WIDTH;
                    height=CSSPageRuleImpl.VALUE_C6_HEIGHT;
                    break;
                case 363:
                    width=CSSPageRuleImpl.VALUE_C7_WIDTH;
                    height=CSSPageRuleImpl.VALUE_C7_HEIGHT;
                    break;
                case 362:
                    width=CSSPageRuleImpl.VALUE_C8_WIDTH;
                    height=CSSPageRuleImpl.VALUE_C8_HEIGHT;
                    break;
                case 361:
                    width=CSSPageRuleImpl.VALUE_C9_WIDTH;
                    height=CSSPageRuleImpl.VALUE_C9_HEIGHT;
                    break;
                case 360:
                    width=CSSPageRuleImpl.VALUE_C10_WIDTH;
                    height=CSSPageRuleImpl.VALUE_C10_HEIGHT;
                    break;
                case 370:
                    width=CSSPageRuleImpl.VALUE_LETTER_WIDTH;
                    height=CSSPageRuleImpl.VALUE_LETTER_HEIGHT;
                    break;
                case 371:
                    width=CSSPageRuleImpl.VALUE_LEGAL_WIDTH;
                    height=CSSPageRuleImpl.VALUE_LEGAL_HEIGHT;
                    break;
                case 372:
                    width=CSSPageRuleImpl.VALUE_LEDGER_WIDTH;
                    height=CSSPageRuleImpl.VALUE_LEDGER_HEIGHT;
                    break;
                case 373:
                    width=CSSPageRuleImpl.VALUE_INVOICE_WIDTH;
                    height=CSSPageRuleImpl.VALUE_INVOICE_HEIGHT;
                    break;
                case 374:
                    width=CSSPageRuleImpl.VALUE_EXECUTIVE_WIDTH;
                    height=CSSPageRuleImpl.VALUE_EXECUTIVE_HEIGHT;
                    break;
                case 375:
                    width=CSSPageRuleImpl.VALUE_BROADSHEET_WIDTH;
                    height=CSSPageRuleImpl.VALUE_BROADSHEET_HEIGHT;
                    break;
                case 551:
                    width=CSSPageRuleImpl.VALUE_RA0_WIDTH;
                    height=CSSPageRuleImpl.VALUE_RA0_HEIGHT;
                    break;
                case 550:
                    width=CSSPageRuleImpl.VALUE_RA1_WIDTH;
                    height=CSSPageRuleImpl.VALUE_RA1_HEIGHT;
                    break;
                case 549:
                    width=CSSPageRuleImpl.VALUE_RA2_WIDTH;
                    height=CSSPageRuleImpl.VALUE_RA2_HEIGHT;
                    break;
                case 548:
                    width=CSSPageRuleImpl.VALUE_RA3_WIDTH;
                    height=CSSPageRuleImpl.VALUE_RA3_HEIGHT;
                    break;
                case 547:
                    width=CSSPageRuleImpl.VALUE_RA4_WIDTH;
                    height=CSSPageRuleImpl.VALUE_RA4_HEIGHT;
                    break;
                case 546:
                    width=CSSPageRuleImpl.VALUE_RA5_WIDTH;
                    height=CSSPageRuleImpl.VALUE_RA5_HEIGHT;
                    break;
                case 545:
                    width=CSSPageRuleImpl.VALUE_RA6_WIDTH;
                    height=CSSPageRuleImpl.VALUE_RA6_HEIGHT;
                    break;
                case 544:
                    width=CSSPageRuleImpl.VALUE_RA7_WIDTH;
                    height=CSSPageRuleImpl.VALUE_RA7_HEIGHT;
                    break;
                case 543:
                    width=CSSPageRuleImpl.VALUE_RA8_WIDTH;
                    height=CSSPageRuleImpl.VALUE_RA8_HEIGHT;
                    break;
                case 560:
                    width=CSSPageRuleImpl.VALUE_SRA0_WIDTH;
                    height=CSSPageRuleImpl.VALUE_SRA0_HEIGHT;
                    break;
                case 559:
                    width=CSSPageRuleImpl.VALUE_SRA1_WIDTH;
                    height=CSSPageRuleImpl.VALUE_SRA1_HEIGHT;
                    break;
                case 558:
                    width=CSSPageRuleImpl.VALUE_SRA2_WIDTH;
                    height=CSSPageRuleImpl.VALUE_SRA2_HEIGHT;
                    break;
                case 557:
                    width=CSSPageRuleImpl.VALUE_SRA3_WIDTH;
                    height=CSSPageRuleImpl.VALUE_SRA3_HEIGHT;
                    break;
                case 556:
                    width=CSSPageRuleImpl.VALUE_SRA4_WIDTH;
                    height=CSSPageRuleImpl.VALUE_SRA4_HEIGHT;
                    break;
                case 555:
                    width=CSSPageRuleImpl.VALUE_SRA5_WIDTH;
                    height=CSSPageRuleImpl.VALUE_SRA5_HEIGHT;
                    break;
                case 554:
                    width=CSSPageRuleImpl.VALUE_SRA6_WIDTH;
                    height=CSSPageRuleImpl.VALUE_SRA6_HEIGHT;
                    break;
                case 553:
                    width=CSSPageRuleImpl.VALUE_SRA7_WIDTH;
                    height=CSSPageRuleImpl.VALUE_SRA7_HEIGHT;
                    break;
                case 552:
                    width=CSSPageRuleImpl.VALUE_SRA8_WIDTH;
                    height=CSSPageRuleImpl.VALUE_SRA8_HEIGHT;
                    break;
                default:
                    // Anything that is not a named size counts as an error until one of the steps
                    // below succeeds.
                    errorInValue=true;
                    // Resolving either relative length clears the error, using a resolver built on
                    // this declaration and its relative-units container. In the single-value case
                    // width and height are the same object and get resolved twice.
                    if (width.isRelativeLength()) {
                        width=width.getAbsoluteLengthValue(new StyleDeclarationRelativeResolver(this, null, null, null, null, null, null, getRelativeUnitsContainer()));
                        errorInValue=false;
                    }
                    if (height.isRelativeLength()) {
                        height=height.getAbsoluteLengthValue(new StyleDeclarationRelativeResolver(this, null, null, null, null, null, null, getRelativeUnitsContainer()));
                        errorInValue=false;
                    }
                    // Only SIZE falls back to A4. For a value like 210mm 297mm, neither length is
                    // relative and both count as resolved, so errorInValue stays true and the
                    // property keeps its declared value.
                    if (property == CssProperty.SIZE && (
                            isUnresolvedLength(width) || isUnresolvedLength(height))) {
                        // an unusable page size falls back to A4
                        width=CSSPageRuleImpl.VALUE_A4_WIDTH;
                        height=CSSPageRuleImpl.VALUE_A4_HEIGHT;
                        errorInValue=false;
                    }

            }
            // Nothing is written on error, so the declared value remains.
            if (!errorInValue) {
                CSSValueImpl cssValue;
                // Portrait keeps the order (width, height). Otherwise the pair is stored swapped
                // as (height, width).
                if (portraitMode) {
                    cssValue = new CSSValueImpl(width, height);
                } else {
                    cssValue = new CSSValueImpl(height, width);
                }
                setPropertyValue(property, cssValue);
            }
        }
    }

    /**
     * Tells whether a length is unusable as a page dimension. A calc() expression is always
     * accepted. An absolute length is unusable only when below 1 in the unit selected by float
     * type 7, so 0 is rejected. Every other value, such as a keyword or a percentage, is unusable.
     */
    private boolean isUnresolvedLength(CSSValueImpl width) {
        if (width.isCalcFunction()) {
            return false;
        } else if (width.isAbsoluteLength()) {
            return width.getFloatValue((short) 7) < 1f;
        } else {
            return true;
        }
    }

}
