package com.dallator.edf.style;

import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.style.DomAttributeConfiguration;

import org.w3c.dom.css.CSSRule;

/**
 * Strips a style sheet down to the style rules that match at least one element in the document.
 * Every non-style rule, such as a media or import rule, is deleted as well.
 */
public class UnmatchedRuleRemover {
    private PSVIDocumentImplExt document;
    private CSSStyleSheetListImpl styleSheetList;
    private CSSStyleSheetImpl styleSheet;
    private String mediaType;

    /**
     * Default constructor. Note that the new UnmatchedRuleRemover will have no document and style sheets set, and
     * calling the {@link #filterRules()} method at this time will have no effect.
     */
    public UnmatchedRuleRemover() {
        super();
        document = null;
        styleSheetList = null;
        styleSheet = null;
    }

    /**
     * Filter rules.
     */
    public void filterRules() {
        // Without a document nothing is filtered. When both are set, the list wins and the single
        // sheet is ignored.
        if (document != null) {
            if (styleSheetList != null) {
                int length = styleSheetList.getLength();
                for (int i = 0; i < length; i++) {
                    styleSheet = (CSSStyleSheetImpl) styleSheetList.getItem(i);
                    removeUnmatchedRules(document, styleSheet, mediaType);
                }
                // The field is only used as a loop variable here and is cleared afterwards.
                styleSheet = null;
            } else if (styleSheet != null) {
                removeUnmatchedRules(document, styleSheet, mediaType);
            }
        }
    }

    private void removeUnmatchedRules(PSVIDocumentImplExt document, CSSStyleSheetImpl styleSheet, String mediaType) {
        // Without a CSS configuration of the document no rule is removed.
        DomAttributeConfiguration config = document.getCSSConfiguration();
        if (config != null) {
            String selector;
            CSSRuleListImpl ruleList = (CSSRuleListImpl) styleSheet.getCssRules();
            CSSRule rule;
            for (int i = 0; i < ruleList.getLength(); i++) {
                rule = (CSSRule) ruleList.getItem(i);
                if (rule instanceof CSSStyleRuleImpl) {
                    selector = ((CSSStyleRuleImpl) rule).getSelectorText();
                    // Any selector whose text starts with "body" is dropped unconditionally, even
                    // when it would match.
                    if (selector.startsWith("body"))
                        styleSheet.deleteRule(i--);
                    else if (!(((CSSStyleRuleImpl) rule).coversTree(document.getDocumentElement(), config, null))) {
                        styleSheet.deleteRule(i--);
                    }
                } else {
                    styleSheet.deleteRule(i--);
                }
            }
        }
    }

    /**
     * Sets the document.
     * 
     * @param document
     *            the document to set
     */
    public void setDocument(PSVIDocumentImplExt document) {
        this.document = document;
    }

    /**
     * Sets the style sheet list.
     * 
     * @param styleSheetList
     *            the styleSheetList to set
     */
    public void setStyleSheetList(CSSStyleSheetListImpl styleSheetList) {
        this.styleSheetList = styleSheetList;
        styleSheet = null;
    }

    /**
     * Sets the style sheet.
     * 
     * @param styleSheet
     *            the styleSheet to set
     */
    public void setStyleSheet(CSSStyleSheetImpl styleSheet) {
        this.styleSheet = styleSheet;
        styleSheetList = null;
    }

    /**
     * Sets the media type.
     * 
     * @param mediaType
     *            the mediaType to set
     */
    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * @return the document
     */
    public PSVIDocumentImplExt getDocument() {
        return document;
    }

    /**
     * @return the styleSheetList
     */
    public CSSStyleSheetListImpl getStyleSheetList() {
        return styleSheetList;
    }

    /**
     * @return the styleSheet
     */
    public CSSStyleSheetImpl getStyleSheet() {
        return styleSheet;
    }

    /**
     * @return the mediaType
     */
    public String getMediaType() {
        return mediaType;
    }
}
