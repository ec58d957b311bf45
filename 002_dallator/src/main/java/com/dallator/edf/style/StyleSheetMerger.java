package com.dallator.edf.style;

import static com.dallator.edf.style.StyleApplierBase.MODE_ADD_MISSING;
import static com.dallator.edf.style.StyleApplierBase.MODE_NONE;
import static com.dallator.edf.style.StyleApplierBase.MODE_OVERWRITE;
import static com.dallator.edf.style.StyleApplierBase.MODE_REPLACE;

import com.dallator.css.dom.CSSMediaRuleImpl;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.MediaListImpl;

import org.w3c.dom.css.CSSRule;

/**
 * Merges an overlay sheet into a copy of a base sheet. The base sheet itself is never changed. The
 * mode controls what happens when both sheets hold a rule with the same selector.
 */
public class StyleSheetMerger {
    private CSSStyleSheetImpl baseSheet;
    private CSSStyleSheetImpl overlaySheet;
    private int mode;

    /** The result of the last merge. */
    private CSSStyleSheetImpl mergedSheet;

    /**
     * Instantiates a new style sheet merger.
     */
    public StyleSheetMerger() {
        this(null, null, MODE_NONE);
    }

    /**
     * Instantiates a new style sheet merger.
     * 
     * @param baseSheet
     *            the base sheet
     * @param overlaySheet
     *            the overlay sheet
     */
    public StyleSheetMerger(
            CSSStyleSheetImpl baseSheet,
            CSSStyleSheetImpl overlaySheet) {
        this(baseSheet, overlaySheet, MODE_NONE);
    }

    /**
     * Instantiates a new style sheet merger.
     * 
     * @param baseSheet
     *            the base sheet
     * @param overlaoySheet
     *            the overlay sheet
     * @param mode
     *            the mode
     */
    public StyleSheetMerger(
            CSSStyleSheetImpl baseSheet,
            CSSStyleSheetImpl overlaoySheet,
            int mode) {
        super();
        this.baseSheet = baseSheet;
        overlaySheet = overlaoySheet;
        this.mode = mode;
        mergedSheet = null;
    }

    /**
     * Merge.
     * 
     * @return the CSS style sheet impl
     */
    public CSSStyleSheetImpl merge() {
        CSSStyleSheetImpl result = null;
        if ((baseSheet != null) && (overlaySheet != null)) {
            // The copy made from the base text has its duplicate selectors folded first, so each
            // overlay rule can match at most one base rule.
            mergedSheet = new CSSStyleSheetImpl("", "");
            mergedSheet.setCssText(baseSheet.getCssText());
            DuplicateRuleRemover remover = new DuplicateRuleRemover();
            remover.removeDuplicateRules(mergedSheet);
            CSSRuleListImpl baseRules = (CSSRuleListImpl) mergedSheet
                    .getCssRules();
            CSSRuleListImpl overlayRules = (CSSRuleListImpl) overlaySheet
                    .getCssRules();
            mergeRuleLists(baseRules, overlayRules);
            result = mergedSheet;
        }
        return result;
    }

    /**
     * Merge rule lists.
     * 
     * @param mergedList
     *            the merged list
     * @param overlayList
     *            the overlay list
     */
    private void mergeRuleLists(
            CSSRuleListImpl mergedList,
            CSSRuleListImpl overlayList) {
        CSSRule mergedRule = null;
        CSSRule overlayRule;
        int tailingCount = 0;

        boolean found = false;

        for (int i = 0; i < overlayList.getLength(); i++) {
            overlayRule = (CSSRule) overlayList.getItem(i);
            int j;
            // found is reset only after each overlay rule, so the inner loop stops at the first
            // match. j ends one past the matched index.
            for (j = 0; (j < mergedList.getLength()) && !found; j++) {
                mergedRule = (CSSRule) mergedList.getItem(j);
                // Rules match only if they are of the same implementation class; a style rule
                // never matches a media rule.
                if (mergedRule.getClass().equals(overlayRule.getClass())) {
                    // Check if CSSStyleRules have an identical selector.
                    if (mergedRule instanceof CSSStyleRuleImpl) {
                        found = ((CSSStyleRuleImpl) mergedRule)
                                .getSelectorText().equals(
                                        ((CSSStyleRuleImpl) overlayRule)
                                                .getSelectorText());
                        if (found) {
                            switch (mode) {
                            case MODE_NONE:
                                // A matching rule is kept unchanged and the overlay rule is
                                // dropped, since found stays true.
                                break;
                            case MODE_ADD_MISSING:
                            case MODE_OVERWRITE:
                                mergeStyles((CSSStyleRuleImpl) mergedRule,
                                        (CSSStyleRuleImpl) overlayRule);
                                break;
                            case MODE_REPLACE:
                                // In replace mode the base rule is removed here. The overlay rule
                                // is inserted at the same position after the loop, which keeps the
                                // cascade order.
                                mergedList.delete(j);
                                mergedRule = null;
                                break;
                            }
                        }
                    }
                    // Merge the nested rules of CSSMediaRules with an identical media property.
                    if (mergedRule instanceof CSSMediaRuleImpl) {
                        if (((MediaListImpl) ((CSSMediaRuleImpl) mergedRule)
                                .getMedia())
                                .equals((MediaListImpl) ((CSSMediaRuleImpl) overlayRule)
                                        .getMedia())) {
                            mergeRuleLists(
                                    (CSSRuleListImpl) ((CSSMediaRuleImpl) mergedRule)
                                            .getCssRules(),
                                    (CSSRuleListImpl) ((CSSMediaRuleImpl) overlayRule)
                                            .getCssRules());
                            found = true;
                        }
                    }
                }
            }

            if (!found) {
                // Overlay rules without a match are appended after all base rules.
                mergedList.add(overlayRule);
            } else if (found && (mergedRule == null)) {
                // The replaced rule was at index j - 1.
                mergedList.insert(overlayRule,
                        Math.max(j - 1, 0));
                found = false;
            } else {
                found = false;
            }

        }
    }

    /**
     * Merge styles.
     * 
     * @param mergedRule
     *            the merged rule
     * @param overlayRule
     *            the overlay rule
     */
    private void mergeStyles(
            CSSStyleRuleImpl mergedRule,
            CSSStyleRuleImpl overlayRule) {
        CSSStyleDeclarationImpl mergedStyle = (CSSStyleDeclarationImpl) mergedRule
                .getStyle();
        CSSStyleDeclarationImpl overlayStyle = (CSSStyleDeclarationImpl) overlayRule
                .getStyle();
        // Any mode other than overwrite takes only properties the base rule lacks.
        if (mode == MODE_OVERWRITE) {
            mergedStyle.addStyle(overlayStyle);
        } else {
            mergedStyle.addMissingProperties(overlayStyle);
        }
    }

    /**
     * Gets the mode.
     * 
     * @return the mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * Gets the merged sheet.
     * 
     * @return the mergedSheet
     */
    public CSSStyleSheetImpl getMergedSheet() {
        return mergedSheet;
    }

    /**
     * Sets the mode.
     * 
     * @param mode
     *            the new mode
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Sets the base sheet.
     * 
     * @param baseSheet
     *            the new base sheet
     */
    public void setBaseSheet(CSSStyleSheetImpl baseSheet) {
        this.baseSheet = baseSheet;
    }

    /**
     * Sets the overlay sheet.
     * 
     * @param overlaySheet
     *            the new overlay sheet
     */
    public void setOverlaySheet(CSSStyleSheetImpl overlaySheet) {
        this.overlaySheet = overlaySheet;
    }
}
