package com.dallator.edf.style;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.dom.AbstractCSSRule;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSStyleSheetListImpl;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.model.dom.ElementDOMClass;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Node;

/**
 * Copies matching style-rule declarations into the style attribute of each element, walking the
 * tree depth-first from the document element.
 */
public class InlineStyleApplier extends StyleApplierBase {
    /** The Constant STYLE_TAG */
    private static final String STYLE_TAG = "style";

    private CSSStyleSheetListImpl styleSheetList = null;
    private CSSStyleSheetImpl styleSheet = null;

    private PSVIDocumentImplExt document = null;

    private Node rootNode;

    private CSSConfiguration cssConfiguration;
    /** The media type which current styles refer to. */
    private String mediaType;

    private boolean removeClasses = false;

    /**
     * Default constructor.
     */
    public InlineStyleApplier() {
        this.styleSheetList = null;
        this.styleSheet = null;
        document = null;
        // The document is always null here, so this only clears the root and configuration until
        // setDocument is called.
        initFromDocument();
    }

    /**
     * Instantiates a new inline style applier.
     * 
     * @param styleSheet
     *            the document's style sheet to apply.
     * @param document
     *            the document to apply a style sheets.
     * @param mediaType
     *            the media type which styles refer to.
     */
    public InlineStyleApplier(
            CSSStyleSheetImpl styleSheet,
            PSVIDocumentImplExt document,
            String mediaType) {
        super();
        this.styleSheet = styleSheet;
        this.document = document;
        this.styleSheetList = null;
        initFromDocument();
        // The media type is passed to coversNode when rules are matched.
        this.mediaType = mediaType;
    }

    /**
     * Inits the from document.
     */
    private void initFromDocument() {
        if (document != null) {
            this.rootNode = document.getDocumentElement();
            this.cssConfiguration = document.getCSSConfiguration();
        } else {
            this.rootNode = null;
            this.cssConfiguration = null;
        }
    }

    /**
     * @see com.dallator.edf.style.StyleApplierBase#apply()
     */
    @Override
    public void apply() {
        // A set sheet list wins and is combined in the current mode on every call; its result
        // replaces any single sheet.
        if (styleSheetList != null) {
            styleSheet = combineSheets(styleSheetList);
        }
        if ((styleSheet != null) && (rootNode != null)
                && (cssConfiguration != null)) {
            CSSRuleListImpl rules = (CSSRuleListImpl) styleSheet.getCssRules();
            if (rules.getLength() > 0) {
                applyRules(rootNode, rules, mediaType);
            }
        }
    }

    /**
     * Apply rules.
     * 
     * @param node
     *            the node
     * @param rules
     *            the rules
     * @param mediaType
     *            the media type
     */
    private void applyRules(
            Node node,
            CSSRuleListImpl rules,
            String mediaType) {
        if (node != null) {
            // Rules are applied in sheet order, so with overwrite mode a later matching rule wins
            // over an earlier one for the same property.
            for (int i = 0; i < rules.getLength(); i++) {
                applyRule((AbstractCSSRule) rules.item(i), node, mediaType);
            }
            Node child = node.getFirstChild();
            while (child != null) {
                applyRules(child, rules, mediaType);
                child = child.getNextSibling();
            }
            // Classes are cleared only after the children are matched too, so selectors that
            // need a class on an ancestor still match the descendants.
            if (removeClasses) {
                clearClasses(node);
            }
        }
    }

    /**
     * Apply rule.
     * 
     * @param rule
     *            the rule
     * @param node
     *            the node
     * @param mediaType
     *            the media type
     */
    private void applyRule(
            AbstractCSSRule rule,
            Node node,
            String mediaType) {
        // Only style rules are applied; media and other rules are skipped, including the style
        // rules nested inside them.
        if (rule instanceof CSSStyleRuleImpl) {
            CSSStyleRuleImpl ruleX = (CSSStyleRuleImpl) rule;
            if (DomUtil.isElement(node)) {
                if (ruleX.coversNode(node, cssConfiguration, mediaType)) {
                    applyStyleAttribute(node, ruleX);
                }
            }
        }
    }

    /**
     * Apply style attribute.
     * 
     * @param node
     *            the node
     * @param rule
     *            the rule
     */
    private void applyStyleAttribute(Node node, CSSStyleRuleImpl rule) {
        Node styleAttribute = node.hasAttributes() ? node.getAttributes()
                .getNamedItem("style") : null;
        // An element without a style attribute receives the rule text unchanged, whatever the
        // mode.
        if (styleAttribute == null) {
            String cssText = rule.getStyle().getCssText();
            DomUtil.setAttribute(node, STYLE_TAG,
                    cssText, true);
        } else {
            String oldurlStyleText = styleAttribute.getNodeValue();
            if ((oldurlStyleText != null) && (oldurlStyleText.length() > 0)) {
                CSSStyleDeclarationImpl styles = new CSSStyleDeclarationImpl();
                styles.setCssText(styleAttribute.getNodeValue());
                CSSStyleDeclarationImpl addStyle = (CSSStyleDeclarationImpl) rule
                        .getStyle();
                // Replace and none modes fall through to adding missing properties here, so
                // existing inline values are kept.
                if (mode == MODE_OVERWRITE) {
                    styles.addStyle(addStyle);
                } else {
                    styles.addMissingProperties(addStyle);
                }
                styleAttribute.setNodeValue(styles.getCssText());
            } else {
                styleAttribute.setNodeValue(rule.getStyle().getCssText());
            }
        }
    }

    /**
     * Clear classes.
     * 
     * @param node
     *            the node
     */
    private void clearClasses(Node node) {
        if (node instanceof ElementDOMClass) {
            ((ElementDOMClass) node).getClassList().removeAllClasses();
        }
    }

    /**
     * Gets the style sheet list.
     * 
     * @return the style sheet list
     */
    public CSSStyleSheetListImpl getStyleSheetList() {
        return styleSheetList;
    }

    /**
     * Gets the style sheet.
     * 
     * @return the style sheet
     */
    public CSSStyleSheetImpl getStyleSheet() {
        return styleSheet;
    }

    /**
     * Gets the document.
     * 
     * @return the document
     */
    public PSVIDocumentImplExt getDocument() {
        return document;
    }

    /**
     * Gets the source document.
     * 
     * @return the source document
     */
    public PSVIDocumentImplExt getSourceDocument() {
        return getDocument();
    }

    /**
     * Gets the media type.
     * 
     * @return the media type
     */
    public String getMediaType() {
        return mediaType;
    }

    /**
     * Sets the removes the classes.
     * 
     * @param removeClasses
     *            the new removes the classes
     */
    public void setRemoveClasses(boolean removeClasses) {
        this.removeClasses = removeClasses;
    }

    /**
     * Sets the style sheet list.
     * 
     * @param styleSheetList
     *            the new style sheet list
     */
    public void setStyleSheetList(CSSStyleSheetListImpl styleSheetList) {
        this.styleSheetList = styleSheetList;
        styleSheet = null;
    }

    /**
     * Sets the style sheet.
     * 
     * @param styleSheet
     *            the new style sheet
     */
    public void setStyleSheet(CSSStyleSheetImpl styleSheet) {
        this.styleSheet = styleSheet;
        styleSheetList = null;
    }

    /**
     * Sets the document.
     * 
     * @param document
     *            the new document
     */
    public void setDocument(PSVIDocumentImplExt document) {
        this.document = document;
        // Unlike the constructor, this throws on a null document.
        this.rootNode = document.getDocumentElement();
        this.cssConfiguration = document.getCSSConfiguration();
    }

    /**
     * Reset document.
     * 
     * @param document
     *            the document
     */
    public void resetDocument(PSVIDocumentImplExt document) {
        setDocument(document);
    }

    /**
     * Sets the media type.
     * 
     * @param mediaType
     *            the new media type
     */
    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }
}
