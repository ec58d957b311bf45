package com.dallator.edf.stylemerge;

import com.dallator.css.dom.CSSMediaRuleImpl;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.MediaListImpl;

import com.dallator.w3c.dom.css.CSSRule;

/**
 * This class is responsible for merging two {@link CSSStyleSheetImpl}s using a
 * style merge method as defined in {@link StyleImporter}.
 * <p/>
 * If the class-field <code>method</code> is not set (using {@link #setMethod(int)}) the method
 * <code>performMerge()</code> uses {@link StyleImporter#IMPORT_METHOD_PRESERVATION}.<br>
 * <p/>
 * The primary <code>CSSStyleSheet</code> is not modified by the merge method.
 * An equivalent stylesheet is modified and returned.<br>
 */
public class StyleSheetMerge {

    // primary CSSStyleSheet to use
    private CSSStyleSheetImpl primary;
    // secondary CSSStyleSheet to use
    private CSSStyleSheetImpl secondary;
    // merge method as defined in StyleImporter
    private int method;
    // merged Stylesheet result
    private CSSStyleSheetImpl merged;

    /**
     * Default constructor for class <code>StyleSheetMerge</code>.<br>
     * Creates an empty instance with no sylesheets set and the preservation merge method.
     * So the result will be <code>null</code> if <code>performMerge()</code> is called.
     */
    public StyleSheetMerge() {
        // 0 is IMPORT_METHOD_PRESERVATION.
        this(null, null, 0);
    }

    /**
     * Default constructor for class <code>StyleSheetMerge</code>.<br>
     * Creates an instance with the given stylesheets set and a default merge method (PRESERVATION)
     *
     * @param target a <code>CSSStyleSheetImpl</code> target
     * @param source a <code>CSSStyleSheetImpl</code> source
     */
    public StyleSheetMerge(CSSStyleSheetImpl target, CSSStyleSheetImpl source) {
        this(target, source, 0);
    }

    /**
     * Constructor for class <code>StyleSheetMerge</code>.<br>
     * Creates an instance with the given stylesheets set and the defined method defined.
     *
     * @param primary   a <code>CSSStyleSheetImpl</code> target
     * @param secondary a <code>CSSStyleSheetImpl</code> source
     * @param method an <code>int</code> method identifier
     */
    public StyleSheetMerge(CSSStyleSheetImpl primary, CSSStyleSheetImpl secondary, int method) {
        this.primary = primary;
        this.secondary = secondary;
        this.method = method;

        merged = null;
    }


    /**
     * This method performs the merge of the two stylesheets defined.<br>
     *
     * @return the <code>StyleSheetImpl</code> merged <code>Stylesheet</code>, or <code>null</code> if a stylesheet is missing.
     */
    public CSSStyleSheetImpl performMerge() {

        // The primary is copied as text, so the primary itself is never mutated.
        if (primary != null && secondary != null) {
            // setup new combined stylesheet
            merged = new CSSStyleSheetImpl("", "");
            // add rules of primary to merged sheet
            merged.setCssText(primary.getCssText());
            // check and remove all duplicate style-information
            new StyleSheetCleanUp().conditionStyleSheet(merged);
            // Duplicate selectors in the copy are collapsed first, so each selector matches at
            // most one primary rule.
            mergeRuleLists((CSSRuleListImpl) merged.getCssRules(), (CSSRuleListImpl) secondary.getCssRules());
            return merged;
        }
        return null;
    }


    private void mergeRuleLists(CSSRuleListImpl primaryRules, CSSRuleListImpl secondaryRules) {
        CSSRule current = null;
        // Shared across secondary rules; each branch at the bottom resets it except the append
        // path, where it is already false.
        boolean changed = false;

        for (int sec = 0; sec < secondaryRules.getLength(); sec++) {

            CSSRule rule = (CSSRule) secondaryRules.getItem(sec);

            int prim; // index of primary rule to check
            // check all primary rules
            for (prim = 0; prim < primaryRules.getLength() && !changed; prim++) {
                current = (CSSRule) primaryRules.getItem(prim);

                // only compare rules of the same class
                if (current.getClass().equals(rule.getClass())) {

                    // handle style rules
                    if (current instanceof CSSStyleRuleImpl) {
                        changed = ((CSSStyleRuleImpl) current).getSelectorText()
                                .equals(((CSSStyleRuleImpl) rule).getSelectorText());

                        if (changed) {
                            switch (method) {
                                case StyleImporter.IMPORT_METHOD_COMPLEMENTATION:
                                case StyleImporter.IMPORT_METHOD_REPLACEMENT:
                                    mergeStyleRule((CSSStyleRuleImpl) current, (CSSStyleRuleImpl) rule);
                                    break;
                                case StyleImporter.IMPORT_METHOD_OVERWRITE:
                                    // OVERWRITE deletes the matching rule; PRESERVATION matches it
                                    // but leaves it unchanged.
                                    primaryRules.delete(prim);
                                    current = null;
                                    break;
                            }
                        }
                    }

                    // handle media rules
                    if (current instanceof CSSMediaRuleImpl) {

                        MediaListImpl currentList = (MediaListImpl) ((CSSMediaRuleImpl) current).getMedia();
                        MediaListImpl ruleList = (MediaListImpl) ((CSSMediaRuleImpl) rule).getMedia();

                        if (currentList.equals(ruleList)) {
                            CSSRuleListImpl rules1 = (CSSRuleListImpl) ((CSSMediaRuleImpl) current).getCssRules();
                            CSSRuleListImpl rules2 = (CSSRuleListImpl) ((CSSMediaRuleImpl) rule).getCssRules();
                            mergeRuleLists(rules1, rules2);
                            // Only a media rule with the same media counts as a match; any other
                            // secondary media rule is appended.
                            changed = true;
                        }
                    }
                }
            }

            // append rules to primary stylesheet
            if (!changed) {
                // Unmatched secondary rules are appended after all primary rules.
                primaryRules.add(rule);
            } else if (changed && current == null) {
                // the matching primary rule was deleted, insert the secondary rule in its place
                primaryRules.insert(rule, Math.max(prim - 1, 0));
                changed = false;
            } else {
                changed = false;
            }
        }
    }

    private void mergeStyleRule(CSSStyleRuleImpl dst, CSSStyleRuleImpl src) {
        CSSStyleDeclarationImpl dstStyle = (CSSStyleDeclarationImpl) dst.getStyle();
        CSSStyleDeclarationImpl srcStyle = (CSSStyleDeclarationImpl) src.getStyle();

        // COMPLEMENTATION keeps existing values and only adds properties the destination lacks.
        if (method == StyleImporter.IMPORT_METHOD_REPLACEMENT) {
            dstStyle.addStyle(srcStyle);
        } else {
            dstStyle.addMissingProperties(srcStyle);
        }
    }


    public int getMethod() {
        return method;
    }

    public CSSStyleSheetImpl getMerged() {
        return merged;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setPrimary(CSSStyleSheetImpl primary) {
        this.primary = primary;
    }

    public void setSecondary(CSSStyleSheetImpl secondary) {
        this.secondary = secondary;
    }


}
