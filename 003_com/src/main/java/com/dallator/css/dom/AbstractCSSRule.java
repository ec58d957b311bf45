package com.dallator.css.dom;

import com.dallator.css.parser.CssParser;
import com.dallator.css.parser.PositionedInputSource;
import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSStyleSheet;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.io.IOException;
import java.io.Serializable;

import org.w3c.dom.DOMException;

/**
 * Base class for Cascading Style Sheets objects.
 * <p>
 * Used to head owner style sheet
 *
 */
public abstract class AbstractCSSRule extends AbstractCSSNode implements CSSRule, Serializable {

    /**
     * These proprietary codes are kept apart from the standard CSSRule type codes.
     */
    @HideFromJs
    public static final int RO_PREFERENCES_RULE_TYPE = 9001;  // A @ro-preferences rule (proprietary)

    @HideFromJs
    public static final int SUPPORTS_RULE_TYPE = 9002;   // A @supports rule

    @HideFromJs
    public static final int COUNTER_STYLE_RULE_TYPE = 9003;   // A @counter-style rule

    // owner style sheet
    CSSStyleSheetImpl parentSheet = null;

    // parent rule
    CSSRule parentRule = null;

    // Reference to rule list
    protected CSSRuleListImpl parentList = null;

    // Unique id in global rule collection
    private int globalRuleId = -1;

    /**
     * Rule constructor.
     *
     * @param st the owner style sheet
     */
    public AbstractCSSRule(CSSStyleSheetImpl st, CSSRule pr) {
        super();
        parentSheet = st;
        parentRule = pr;
    }

    /**
     * Returns the parent style sheet of this rule.
     *
     * @return the parent style sheet object tree root model node
     */
    public CSSStyleSheet getParentStyleSheet() {
        return parentSheet;
    }

    /**
     * Returns the parent rule of this rule.
     *
     * @return the parent rule model or null
     */
    public CSSRule getParentRule() {
        return parentRule;
    }

    CssParser createParser() {
        // Uses the owning sheet's parser. A rule without a sheet gets a new default parser on
        // every call.
        return parentSheet != null ? parentSheet.getCssomParser() : new CssParser();
    }

    /**
     * Parses a css model node according to the context of this node.
     *
     * @param input the parse source text
     * @return the parsed child node model
     */
    CSSRule parse(InputSource input) throws IOException {
        final CssParser cssParser = createParser();
        return cssParser.parse(input, parentSheet, this);
    }

    /**
     * Parses a child css model node from a source text according to the context of this node.
     *
     * @param source the parse source text
     * @param index   the code passed on when the parsed rule has another type than this rule
     * @return the parsed child node model
     * @throws org.w3c.dom.DOMException INVALID_MODIFICATION_ERROR
     *                                  Flags: read only style sheet, parse error, type of rule omm error
     */
    CSSRule parseRule(String source, int index) throws DOMException {
        // A read-only sheet refuses the change before any parsing is done.
        if (parentSheet != null && parentSheet.isReadOnly()) {
            throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR, 2);
        }
        try {
            // setup input buffer
            AbstractCSSRule[] tempRule = new AbstractCSSRule[1];
            PositionedInputSource source2 = new PositionedInputSource();
            source2.setText(source);
            // parse and error handling
            tempRule[0] = (AbstractCSSRule) parse(source2);
            if (tempRule[0] == null) {
                throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, "The rule \"" + (tempRule[0] + "").replaceAll("\\s", " ") + "\" is invalid.");
            }
            // The replacement text must parse to the same rule type. The caller's index is passed
            // on as the exception code.
            if (tempRule[0].getType() != getType()) {
                throw new DOMExceptionImpl(DOMException.INVALID_MODIFICATION_ERR, index);
            }
            return tempRule[0];
        } catch (CSSException e) {
            throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, e.getMessage());
        } catch (IOException e) {
            throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0, e.getMessage());
        }
    }

    public void setParentList(CSSRuleListImpl l) {
        // the rule list serves as parent node of this rule
        parentList = l;
    }

    /**
     * A rule's parent node is its rule list, not parentRule. Until setParentList() is called the
     * rule has no parent, so events stop at it.
     */
    public AbstractCSSNode getParent() {
        return parentList;
    }

    public AbstractCSSNode getFirstChild() {
        return null;
    }

    /**
     * Rules have no children by default, and subclasses that override getFirstChild() get the same
     * node back here.
     */
    public AbstractCSSNode getLastChild() {
        return getFirstChild();
    }

    public AbstractCSSNode getNextSibling() {
        if (parentList != null) {
            // The position is looked up in the list on every call. The last rule gets null, and
            // the first rule gets null for its previous sibling.
            int idx = parentList.indexOf(this);
            if (idx + 1 < parentList.getLength()) {
                return (AbstractCSSNode) parentList.item(idx + 1);
            }
        }
        return null;
    }

    public AbstractCSSNode getPreviousSibling() {
        if (parentList != null) {
            int idx = parentList.indexOf(this);
            if (idx - 1 >= 0) {
                return (AbstractCSSNode) parentList.item(idx - 1);
            }
        }
        return null;
    }

    public int getCSSOMType() {
        return RULE_NODE;
    }

    @HideFromJs
    public boolean isSourceInfoEnabled() {
        // The owning sheet decides first; the parent chain is used only when there is no sheet.
        if (parentSheet != null) {
            return parentSheet.isSourceInfoEnabled();
        }
        return super.isSourceInfoEnabled();
    }

    /**
     * Stays -1 until setGlobalRuleId() assigns an id.
     */
    @HideFromJs
    public int getGlobalRuleId() {
        return globalRuleId;
    }

    @HideFromJs
    public void setGlobalRuleId(int id) {
        globalRuleId = id;
    }
}
