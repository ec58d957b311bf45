/*
 * Prunes stylesheet rules in place against a document. A style rule is kept only if it covers the
 * document's tree under the document's CSS configuration and default language, and every other
 * rule is deleted. A document must be set before perform does anything. A sheet list, when set,
 * takes precedence over a single sheet, and the two setters clear each other so only one source is
 * active.
 */
package com.dallator.edf.stylemerge;

import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.style.ViewCSSConfiguration;

import com.dallator.w3c.dom.css.CSSRule;

/**
 * This class is responsible for removing all rules from the Stylesheet
 * that do not apply to the document's tree under its current CSS configuration.
 * <p/>
 * Non-style rules and style rules whose selector starts with "body" are removed as well.<br>
 * More than one Stylesheet may be processed at once.
 *
 */
public class NonApplicableStyleCleaner {

    private PSVIDocumentImplExt document = null;
    private CSSStyleSheetListImpl styleList = null;
    private CSSStyleSheetImpl styleSheet = null;
    private String defaultLanguage = null;

    /**
     * Perform the removal of non applicable rules
     */
    public void perform() {
        if (document != null) {
            if (styleList != null) {
                int length = styleList.getLength();
                for (int i = 0; i < length; i++) {
                    // The styleSheet field doubles as the loop's current sheet and is cleared
                    // afterwards, so getStyleSheet returns null after a list has been processed.
                    styleSheet = (CSSStyleSheetImpl) styleList.getItem(i);
                    removeNonApplicableRules(document, styleSheet, defaultLanguage);
                }
                styleSheet = null;
            } else if (styleSheet != null) {
                removeNonApplicableRules(document, styleSheet, defaultLanguage);
            }
        }
    }


    private void removeNonApplicableRules(PSVIDocumentImplExt d, CSSStyleSheetImpl sheet, String language) {


        ViewCSSConfiguration config = d.getCSSConfiguration();
        // Without a CSS configuration the sheet is left untouched.
        if (config != null) {

            CSSRuleListImpl rules = (CSSRuleListImpl) sheet.getCssRules();
            // The length is read again on every pass because rules are deleted while iterating.
            for (int i = 0; i < rules.getLength(); i++) {

                CSSRule rule = (CSSRule) rules.getItem(i);
                if (rule instanceof CSSStyleRuleImpl) {

                    boolean treeCovered = false;
                    // Selectors beginning with "body" skip the coverage test and stay uncovered,
                    // so they are always deleted.
                    if (!(((CSSStyleRuleImpl) rule).getSelectorText().startsWith("body"))) {
                        treeCovered = ((CSSStyleRuleImpl) rule).coversTree(d.getDocumentElement(), config, language);
                    }


                    if (!treeCovered) {
                        // Decrementing i after the delete makes the next pass look at the rule
                        // that moved into index i; without it, the rule following each deleted one
                        // would be skipped.
                        sheet.deleteRule(i--);
                    }
                } else {
                    sheet.deleteRule(i--);
                }
            }
        }

    }


    public void setDocument(PSVIDocumentImplExt d) {
        this.document = d;
    }

    public void setStyleList(CSSStyleSheetListImpl list) {
        this.styleList = list;
        this.styleSheet = null;
    }

    public void setStyleSheet(CSSStyleSheetImpl sheet) {
        this.styleSheet = sheet;
        this.styleList = null;
    }

    public void setDefaultLanguage(String lang) {
        this.defaultLanguage = lang;
    }

    public PSVIDocumentImplExt getDocument() {
        return document;
    }

    public CSSStyleSheetListImpl getStyleList() {
        return styleList;
    }

    public CSSStyleSheetImpl getStyleSheet() {
        return styleSheet;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }


}
