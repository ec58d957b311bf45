/*
 * Copies declarations from an external stylesheet into the style attributes of the elements that
 * each style rule covers. performImport first collapses a stylesheet list into one sheet with the
 * current merge method. It then walks the document depth-first from its document element, applying
 * every rule to a node before visiting that node's children. The document element and CSS
 * configuration are cached when the document is given through a constructor or setDocument, so the
 * document must be set there. Optionally, each element's class list is emptied once its subtree is
 * done.
 */
package com.dallator.edf.stylemerge;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.dom.AbstractCSSRule;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.dom.ElementDOMClass;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Node;

/**
 * This class is responsible for applying style-information from an external {@link CSSStyleSheetImpl} to the document's
 * respective elements' inline-style attribute.<br>
 * To perform any merging a valid {@link CSSStyleRuleImpl} must be applicable to the element.<br>
 * <p/>
 * <br>
 *
 * @see StyleSheetMerge
 * @see StyleElementImport
 */
public class StyleInlineImport extends StyleImporter {
    private static final String STYLE_ELEMENT_NAME = "style";
    private CSSStyleSheetListImpl styleSheetList = null;
    private CSSStyleSheetImpl styleSheet = null;
    private PSVIDocumentImplExt document = null;

    /**
     * Cached from document by loadDocumentContext or setDocument; both this and cssConfiguration
     * must be non-null for performImport to do anything.
     */
    private Node documentElement = null;
    private CSSConfiguration cssConfiguration = null;
    private String defaultLanguage;

    private boolean removeClassesEnabled = false;

    public StyleInlineImport() {
        styleSheetList = null;
        styleSheet = null;
        document = null;

        // document is still null here, so the cached element and configuration stay null until
        // setDocument is called.
        loadDocumentContext();
    }

    public StyleInlineImport(CSSStyleSheetImpl styleSheet, PSVIDocumentImplExt destinationDocument, String defaultLanguage) {
        this.styleSheet = styleSheet;
        this.document = destinationDocument;
        styleSheetList = null;

        loadDocumentContext();

        this.defaultLanguage = defaultLanguage;
    }

    private void loadDocumentContext() {
        if (document != null) {
            documentElement = document.getDocumentElement();
            cssConfiguration = document.getCSSConfiguration();
        } else {
            documentElement = null;
            cssConfiguration = null;
        }
    }

    public void performImport() {

        // check if multiple stylesheets are set
        if (styleSheetList != null) {
            // The merged result replaces styleSheet while the list stays set, so every later call
            // merges the list again. With IMPORT_METHOD_PRESERVATION the merge yields null and
            // nothing is imported.
            styleSheet = mergeStyleSheetList(styleSheetList);
        }

        if (styleSheet != null && documentElement != null && cssConfiguration != null) {

            CSSRuleListImpl rules = (CSSRuleListImpl) styleSheet.getCssRules();
            if (rules.getLength() > 0) {
                applyRulesToTree(documentElement, rules, defaultLanguage);
            }
        }
    }


    private void applyRulesToTree(Node node, CSSRuleListImpl rules, String defaultLanguage) {
        if (node != null) {
            // Rules are applied in list order, so when two rules match the same element the second
            // is merged into what the first wrote, and the merge method decides which value
            // survives.
            for (int ruleNo = 0; ruleNo < rules.getLength(); ruleNo++) {
                AbstractCSSRule rule = (AbstractCSSRule) rules.item(ruleNo);
                applyRuleToNode(rule, node, defaultLanguage);
            }
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                applyRulesToTree(child, rules, defaultLanguage);
            }
            // Classes are removed only after all rules have matched this node and its children, so
            // class selectors still match it and selectors that need a class on an ancestor still
            // match the children.
            if (removeClassesEnabled) {
                removeClasses(node);
            }
        }
    }

    private void applyRuleToNode(AbstractCSSRule rule, Node node, String defaultLanguage) {
        // Only style rules are applied, so media and other rule types in the sheet have no effect
        // here; non-element nodes such as text are passed over.
        if (rule instanceof CSSStyleRuleImpl) {
            CSSStyleRuleImpl styleRule = (CSSStyleRuleImpl) rule;
            if (DOMToolkit.isElementNode(node)) {
                if (styleRule.coversNode(node, cssConfiguration, defaultLanguage)) {
                    applyStyleToNode(node, styleRule);
                }
            }
        }
    }


    private void applyStyleToNode(Node node, CSSStyleRuleImpl styleRule) {
        Node style = node.hasAttributes() ? node.getAttributes().getNamedItem("style") : null;

        // A missing or empty style attribute takes the rule's declarations as they are; only a
        // non-empty one is parsed and merged.
        if (style == null) {
            DOMToolkit.setAttribute(node, "style", styleRule.getStyle().getCssText(), true);
        } else {
            String text = style.getNodeValue();
            if (text != null && text.length() > 0) {
                // The existing inline text is parsed into a fresh declaration, the rule's style is
                // merged into it, and the combined text is written back to the attribute.
                CSSStyleDeclarationImpl declaration = new CSSStyleDeclarationImpl();
                declaration.setCssText(style.getNodeValue());

                CSSStyleDeclarationImpl newStyle = (CSSStyleDeclarationImpl) styleRule.getStyle();

                // IMPORT_METHOD_REPLACEMENT uses addStyle; every other method, including
                // PRESERVATION, COMPLEMENTATION and OVERWRITE, goes to addMissingProperties.
                if (method == IMPORT_METHOD_REPLACEMENT) {
                    declaration.addStyle(newStyle);
                } else {
                    declaration.addMissingProperties(newStyle);
                }
                style.setNodeValue(declaration.getCssText());
            } else {
                style.setNodeValue(styleRule.getStyle().getCssText());
            }
        }
    }

    private void removeClasses(Node node) {
        if (node instanceof ElementDOMClass) {
            ElementDOMClass element = (ElementDOMClass) node;
            element.getClassList().removeAllClasses();
        }
    }

    public CSSStyleSheetListImpl getStyleSheetList() {
        return styleSheetList;
    }

    public CSSStyleSheetImpl getStyleSheet() {
        return styleSheet;
    }

    public PSVIDocumentImplExt getDocument() {
        return document;
    }

    /**
     * Alias of getDocument, because the external document and the destination document are the
     * same field.
     */
    public PSVIDocumentImplExt getExternalDocument() {
        return getDocument();
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setRemoveClassesEnabled(boolean enabled) {
        removeClassesEnabled = enabled;
    }


    public void setStyleSheetList(CSSStyleSheetListImpl styleSheetList) {
        this.styleSheetList = styleSheetList;
        this.styleSheet = null;
    }

    public void setStyleSheet(CSSStyleSheetImpl styleSheet) {
        this.styleSheet = styleSheet;
        this.styleSheetList = null;
    }

    public void setDocument(PSVIDocumentImplExt document) {
        this.document = document;
        // Dereferences document directly, so it must be non-null.
        this.documentElement = document.getDocumentElement();
        this.cssConfiguration = document.getCSSConfiguration();
    }

    public void setExternalDocument(PSVIDocumentImplExt extDocument) {
        setDocument(extDocument);
    }

    public void setDefaultLanguage(String language) {
        this.defaultLanguage = language;
    }

}
