package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.parser.CSSOMParser;
import com.dallator.css.parser.InputSourceExt;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.w3c.css.sac.CSSException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheet;

/**
 * The Base interface for all StyleSheets
 */
public class CSSStyleSheetImpl extends AbstractCSSNode
    implements    CSSObject, CSSStyleSheet, Serializable {

    //~--- static fields --------------------------------------------------------
    private static final long       serialVersionUID = -3078409805610554681L;

    /**
     * Property names passed in StyleChangeEvent so listeners can tell which attribute changed.
     */
    private static final String alternateProperty = "alternate";
    private static final String hrefProperty = "href";
    private static final String titleProperty = "title";
    private static final String mediaProperty = "media";
    private static final String ownerRuleProperty = "ownerRule";
    private static final String ownerNodeProperty = "ownerNode";
    private static final String readOnlyProperty = "readOnly";

    //~--- fields ---------------------------------------------------------------

    private boolean            alternate = false;
    /**
     * Set only through setParentStyleSheet, which, unlike the other setters, fires no event.
     */
    private CSSStyleSheetImpl   parentStyleSheet = null;
    private CSSRule             ownerRule = null;

    private CSSOMParser          parser = null;
    private Node                 ownerNode = null;
    private String               href = null;
    private String               title = null;
    private MediaListImpl      media = new MediaListImpl();
    private boolean            readOnly = false;
    private CSSRuleListImpl    cssRules = new CSSRuleListImpl();

    //~--- constructors ---------------------------------------------------------

    public CSSStyleSheetImpl() {
        // The rule list must know its owning sheet; setCssRules repeats this for any list it
        // adopts.
        cssRules.setParent(this);
    }

    /**
     * The media text goes through setMedia, so text of length 0 or 1 leaves the media list empty.
     */
    public CSSStyleSheetImpl(String title, String mediaText) {
        this();
        this.title = title;
        setMedia(mediaText);
    }

    //~--- methods --------------------------------------------------------------

    @Override
    public String getHref() {
        return href;
    }

    @Override
    public MediaList getMedia() {
        return media;
    }

    @Override
    public Node getOwnerNode() {
        return ownerNode;
    }

    @Override
    public StyleSheet getParentStyleSheet() {
        return parentStyleSheet;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * The style-sheet language is the language of the style sheet. For CSS style-sheets, this is the content-type (and subtype CSS)
     * of the style-sheet without parameters ("text/css").
     */
    @Override
    public final String getType() {
        return "text/css";
    }

    /**
     * @return Returns the ownerRule.
     */
    @Override
    public CSSRule getOwnerRule() {
        return ownerRule;
    }

    /**
     * @return Returns the cssRules.
     */
    @Override
    public CSSRuleList getCssRules() {
        return cssRules;
    }

    /**
     * Sets the {@link CSSRuleList} of this {@link StyleSheet}
     *
     * @param cssRules The cssRules to set.
     */
    protected void setCssRules(CSSRuleListImpl cssRules) {
        this.cssRules = cssRules;
        this.cssRules.setParent(this);
    }

    /**
     * {@link CSSOMParser} of this StyleSheet to be used for further parsing new rules to this {@link StyleSheet}
     *
     * @param parser
     */
    public void setCSSOMParser(CSSOMParser parser) {
        this.parser = parser;
    }

    protected CSSOMParser getCSSOMParser() {
        CSSOMParser parser = null;

        if (parentStyleSheet != null) {
            parser = parentStyleSheet.getCSSOMParser();
        }

        if (parser == null) {
            if (this.parser == null) {
                this.parser = new CSSOMParser();
            }

            parser = this.parser;
        }

        return parser;
    }

    @Override
    void appendCssText(StringBuffer buffer) {
        cssRules.appendCssText(buffer);
    }

    /**
     * The whole text is parsed into a separate sheet before anything is replaced. A parse or read
     * failure therefore leaves the current rules untouched and is rethrown as a DOMException with
     * the DOM SYNTAX_ERR code.
     */
    public void setCssText(String s) {
        // Checked before parsing, so a read-only sheet raises NO_MODIFICATION_ALLOWED_ERR even for
        // text that would not parse.
        if (isReadOnly()) {
            throw new DOMExceptionImpl((short) 7, 2);
        }

        try {
            InputSourceExt ext = new InputSourceExt();

            ext.setCharacterStream(s);

            CSSStyleSheetImpl sheet = (CSSStyleSheetImpl) getCSSOMParser().parseStyleSheet(ext);

            // Adopts the parsed sheet's rule list and reparents it to this sheet. The event fires
            // only after the new rules are in place.
            setCssRules(sheet.cssRules);
            fireEvent(new StyleChangeEvent(this, (short) 1, null));
        } catch (CSSException ex) {
            throw new DOMExceptionImpl((short) 12, 0, ex.getMessage());
        } catch (IOException ex) {
            throw new DOMExceptionImpl((short) 12, 0, ex.getMessage());
        }
    }

    /**
     * Used to insert a new rule into the style sheet. The new rule now becomes part of the cascade.
     *
     * @param rule The parsable text representing the rule. For rule sets this contains both the selector and the style declaration. For
     *             at-rules, this specifies both the at-identifier and the rule content.
     * @param index The index within the style sheet's rule list of the rule before which to insert the specified rule. If the specified
     *              index is equal to the length of the style sheet's rule collection, the rule will be added to the end of the style sheet.
     * @exception DOMException INDEX_SIZE_ERR: Raised if the specified index is not a valid insertion point.
     * @exception DOMException NO_MODIFICATION_ALLOWED_ERR: Raised if this style sheet is readonly.
     * @exception DOMException HIERARCHY_REQUEST_ERR: Raised if the rule cannot be inserted at the specified index.
     * @exception DOMException SYNTAX_ERR: Raised if the specified rule has a syntax error and is unparsable.
     */
    @Override
    public int insertRule(String ruleText, int index)
        throws DOMException {
        if (readOnly) {
            throw new DOMExceptionImpl((short) 7, 2);
        }

        try {
            InputSourceExt ext = new InputSourceExt();

            ext.setCharacterStream(ruleText);

            // The rule is parsed against this sheet, so it is created with this sheet as its
            // parent before any position check is made.
            CSSRule newRule = getCSSOMParser().parseRule(ext, this);
            CSSRuleListImpl rules = (CSSRuleListImpl) getCssRules();

            // The ordering checks run only when rules already exist. Into an empty list, a rule of
            // any type is accepted at any index.
            if (rules.getLength() > 0) {
                int errorCode = -1;

                // A charset rule is allowed only at index 0, and only when the first rule is not
                // already a charset rule.
                if (newRule.getType() == CSSRule.CHARSET_RULE) {
                    if (index != 0) {
                        errorCode = 17;
                    } else if (rules.item(0).getType() == CSSRule.CHARSET_RULE) {
                        errorCode = 18;
                    }
                } else if (newRule.getType() == CSSRule.IMPORT_RULE) {
                    // When the index is past the end, the ordering loop is skipped. An
                    // ArrayIndexOutOfBoundsException thrown while inserting is reported as
                    // INDEX_SIZE_ERR by the catch below.
                    if (index <= rules.getLength()) {
                        // only charset and import rules may precede an import rule
                        for (int j = 0; j < index; j++) {
                            short t = rules.item(j).getType();

                            if ((t != CSSRule.CHARSET_RULE) && (t != CSSRule.IMPORT_RULE)) {
                                errorCode = 19;

                                break;
                            }
                        }
                    }
                }

                if (errorCode > -1) {
                    throw new DOMExceptionImpl((short) 3, errorCode);
                }
            }

            rules.insert(newRule, index);

            // Returns the caller's index unchanged, which is where the rule now sits.
            return index;
        } catch (ArrayIndexOutOfBoundsException aio) {
            throw new DOMExceptionImpl((short) 1, 1, aio.getMessage());
        } catch (CSSException ex) {
            throw new DOMExceptionImpl((short) 12, 0, ex.getMessage());
        } catch (IOException ex) {
            throw new DOMExceptionImpl((short) 12, 0, ex.getMessage());
        }
    }

    /**
     * Used to delete a rule from the style sheet.
     *
     * @param index The index within the style sheet's rule list of the rule to remove.
     * @exception DOMException INDEX_SIZE_ERR: Raised if the specified index does not correspond to a rule in the style sheet's rule list.
     * @exception DOMException NO_MODIFICATION_ALLOWED_ERR: Raised if this style sheet is readonly.
     */
    @Override
    public void deleteRule(int index)
        throws DOMException {
        if (readOnly) {
            throw new DOMExceptionImpl((short) 7, 2);
        }

        try {
            ((CSSRuleListImpl) getCssRules()).delete(index);
        } catch (ArrayIndexOutOfBoundsException aio) {
            throw new DOMExceptionImpl((short) 1, 1, aio.getMessage());
        }
    }

    //############################ Setter and Getter #################################
    /**
     * @return Returns the readOnly.
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Sets the readOnly-property of this {@link StyleSheet}
     *
     * @param readOnly The readOnly-property to set.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        fireEvent(new StyleChangeEvent(this, readOnlyProperty, !this.readOnly, this.readOnly));
    }

    /**
     * Sets the ownerNode of this {@link StyleSheet}
     *
     * @param ownerNode The ownerNode to set.
     */
    public void setOwnerNode(Node ownerNode) {
        Node oldOwnerNode = this.ownerNode;

        this.ownerNode = ownerNode;
        fireEvent(new StyleChangeEvent(this, ownerNodeProperty, oldOwnerNode, this.ownerNode));
    }

    /**
     * Sets the parentStyleSheet of this {@link StyleSheet}
     *
     * @param parentStyleSheet The parentStyleSheet to set.
     */
    public void setParentStyleSheet(CSSStyleSheetImpl parentStyleSheet) {
        this.parentStyleSheet = parentStyleSheet;
    }

    /**
     * Sets the href-property of this {@link StyleSheet}
     *
     * @param href The href to set.
     */
    public void setHref(String href) {
        String oldHref = this.href;

        this.href = href;
        fireEvent(new StyleChangeEvent(this, hrefProperty, oldHref, this.href));
    }

    /**
     * Sets the title of this {@link StyleSheet}
     *
     * @param title The title to set.
     */
    public void setTitle(String title) {
        String oldTitle = this.title;

        this.title = title;
        fireEvent(new StyleChangeEvent(this, titleProperty, oldTitle, this.title));
    }

    /**
     * Sets the media used for this {@link StyleSheet}
     *
     * @param mediaText
     */
    public void setMedia(String mediaText) {
        String resultText = null;
        MediaListImpl oldMedia = media;

        // Null text, or text of one character or less, keeps the current media unchanged. The
        // event still fires, with null as the new value.
        if ((mediaText != null) && (mediaText.length() > 1)) {
            media.setMediaText(mediaText);
            resultText = media.getMediaText();
        }

        fireEvent(new StyleChangeEvent(this, mediaProperty, oldMedia, resultText));
    }

    /**
     * Sets the owner {@link CSSRule} of this {@link StyleSheet}
     *
     * @param rule {@link CSSRule} currently containing this {@link StyleSheet}
     */
    void setOwnerRule(CSSRule rule) {
        CSSRule oldOwnerRule = this.ownerRule;
        this.ownerRule = rule;
        fireEvent(new StyleChangeEvent(this, ownerRuleProperty, oldOwnerRule, this.ownerRule));
    }

    /**
     * Returns null while the sheet is disabled, so callers must handle a missing map.
     */
    public final Map getNamespacePrefixMap() {
        return !getDisabled() ? this.cssRules.getNamespacePrefixMap()
                              : null;
    }

    @Override
    public CSSNonOMRuleListImpl getApplyingRules(CSSNonOMRuleListImpl rules,
                                             CSSConfiguration config, MediaAcceptor acceptor) {
        // A disabled sheet, or one whose media does not match the configuration, adds nothing and
        // returns the accumulator it was given. Otherwise the rule list adds its matches to that
        // same accumulator. The next three methods follow the same rule.
        if (getDisabled()) {
            return rules;
        }

        if (media.isCoveredMediaType(config, acceptor)) {
            return cssRules.getApplyingRules(rules, config, acceptor);
        } else {
            return rules;
        }
    }

    @Override
    public ComputedCSSStyleDeclaration getStyle(ComputedCSSStyleDeclaration style,
                                                Element element,
                                                PseudoClassCombination elementPseudoClasses,
                                                CSSConfiguration config, MediaAcceptor acceptor,
                                                String pseudoElementType) {
        if (getDisabled()) {
            return style;
        }

        if (media.isCoveredMediaType(config, acceptor)) {
            return cssRules.getStyle(style, element, elementPseudoClasses, config, acceptor, pseudoElementType);
        } else {
            return style;
        }
    }

    @Override
    public Map getPageStyles(Map pageStyles, CSSConfiguration config, MediaAcceptor acceptor) {
        if (getDisabled()) {
            return pageStyles;
        }

        if (media.isCoveredMediaType(config, acceptor)) {
            return cssRules.getPageStyles(pageStyles, config, acceptor);
        } else {
            return pageStyles;
        }
    }

    @Override
    public Map<String, ComputedCSSStyleDeclaration> getFontFaceStyles(Map<String, ComputedCSSStyleDeclaration> fontFaceStyles,
                                                       CSSConfiguration config, MediaAcceptor acceptor) {
        if (getDisabled()) {
            return fontFaceStyles;
        }

        if (media.isCoveredMediaType(config, acceptor)) {
            return cssRules.getFontFaceStyles(fontFaceStyles, config, acceptor);
        } else {
            return fontFaceStyles;
        }
    }

    //############################ Setter and Getter #################################
    /**
     * Gets the alternate-flag of this {@link StyleSheet}
     *
     * @return Returns the alternate.
     */
    public boolean isAlternate() {
        return alternate;
    }

    /**
     * Sets the alternate-flag of this {@link StyleSheet}
     *
     * @param alternate The alternate to set.
     */
    public void setAlternate(boolean alternate) {
        // Fires only on an actual change.
        if (this.alternate != alternate) {
            boolean oldAlternate = this.alternate;

            this.alternate = alternate;
            fireEvent(new StyleChangeEvent(this, alternateProperty, oldAlternate, this.alternate));
        }
    }

    @Override
    public AbstractCSSNode getParent() {
        // The owning rule, for example an import rule, is the parent. A top-level sheet has none.
        // The cast requires the owner rule to be an AbstractCSSRule.
        if (ownerRule != null) {
            return (AbstractCSSRule) ownerRule;
        }
        return null;
    }

    @Override
    public AbstractCSSNode getFirstChild() {
        // The rule list is the sheet's only child node, so the first and last child are the same
        // object.
        return (AbstractCSSNode)getCssRules();
    }

    @Override
    public AbstractCSSNode getLastChild() {
        return getFirstChild();
    }

    @Override
    public AbstractCSSNode getNextSibling() {
        if (getParent() instanceof CSSImportRule) {
        }

        return null;
    }

    @Override
    public final AbstractCSSNode getPreviousSibling() {
        if (getParent() instanceof CSSImportRule) {
        }

        return null;
    }

    @Override
    public final int getCSSOMType() {
        return 1;
    }
}
