/*
 * Base for CSS rules that keep links to their owning style sheet, their parent rule and the rule
 * list that holds them. The rule list serves as the node parent, and sibling lookup asks that list
 * for this rule's position. parseRuleText parses replacement text with the sheet's parser or,
 * without a sheet, a new CSSOMParser. It refuses read-only sheets and accepts only a result of the
 * same rule type. Every failure is reported as a DOMException.
 */
package com.dallator.css.dom;

import com.dallator.css.parser.CSSOMParser;
import com.dallator.css.parser.InputSourceExt;

import java.io.IOException;
import java.io.Serializable;

import org.w3c.b.b.u;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleSheet;

/**
 * Rules are leaves of the node tree; they report RULE_NODE and have no children.
 */
public abstract class AbstractCSSRule extends AbstractCSSNode implements CSSRule, Serializable{
    /**
     * Package-visible so the rule list and style sheet classes can set them directly.
     */
    CSSStyleSheetImpl parentStyleSheet = null;
    CSSRule parentRule = null;
    /**
     * Set through setParentList. Navigation uses it, so until it is set the rule has no parent and
     * no siblings.
     */
    protected CSSRuleListImpl parentList = null;
    /**
     * Main constructor.
     *
     * @param parent The stylesheet for the rule, if any.
     * @param parentRule The parent rule.
     */
    public AbstractCSSRule(CSSStyleSheetImpl parent, CSSRule parentRule) {
        // Both arguments may be null for a rule without a sheet or an enclosing rule.
        parentStyleSheet = parent;
        this.parentRule = parentRule;
    }

    public CSSStyleSheet getParentStyleSheet() {
        return parentStyleSheet;
    }

    public CSSRule getParentRule() {
        return parentRule;
    }

    /**
     * Returns the stylesheet's parser, or a new parser
     * if there is no stylesheet.
     */
    CSSOMParser createParser() {
        // Reusing the sheet's parser keeps parsing tied to that sheet; a rule without a sheet gets
        // a new parser on each call.
        return parentStyleSheet != null
            ? parentStyleSheet.getCSSOMParser()
            : new CSSOMParser();
    }

    //////////////////////////////////////////////////
    // IMPLEMENTATION
    //////////////////////////////////////////////////

    CSSRule parseRuleFrom( InputSource source) throws IOException {
        // Passes the sheet and this rule as context, so the parsed rule starts with the same
        // owning sheet.
        return createParser().parseRule( source, parentStyleSheet, this );
    }

    CSSRule parseRuleText( String text, int wrongMessageKey) throws org.w3c.dom.DOMException {
        // A read-only sheet rejects any change with NO_MODIFICATION_ALLOWED_ERR before parsing
        // starts.
        if ( parentStyleSheet != null && parentStyleSheet.isReadOnly() ) {
            // 2: read-only style sheet
            throw new DOMExceptionImpl(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                                       2);
        } else {

            try
            {
                InputSourceExt source = new InputSourceExt();
                source.setCharacterStream(text);
                // The cast assumes the parser always returns an AbstractCSSRule.
                AbstractCSSRule rule = (AbstractCSSRule)parseRuleFrom(source);

                // Accepts the result only when it is the same kind of rule as this one, so
                // replacement text cannot change the rule's type.
                if (rule.getType() == getType()) {
                    return rule;
                }

                // A different rule type is reported with the caller's message key.
                throw new DOMExceptionImpl(DOMException.INVALID_MODIFICATION_ERR,
                                           wrongMessageKey);
            } catch (u parseException) {
                // This catch and the IOException catch below both become SYNTAX_ERR with key 0 and
                // the original message, so callers see only DOMException.
                throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0,
                                           parseException.getMessage());
            } catch (IOException ioException) {
                throw new DOMExceptionImpl(DOMException.SYNTAX_ERR, 0,
                                           ioException.getMessage());
            }
        }
    }

    /**
     * The list set here becomes the rule's parent and the base for sibling lookup.
     */
    public void setParentList(CSSRuleListImpl list) {
        parentList = list;
    }

    /**
     * Returns the containing list, not the style sheet; getStyleSheet uses parentStyleSheet for
     * that.
     */
    public AbstractCSSNode getParent() {
        return parentList;
    }

    /**
     * Overrides the base default so rules report no children instead of looping through getChild.
     */
    public AbstractCSSNode getFirstChild() {
        return null;
    }

    public AbstractCSSNode getLastChild() {
        return getFirstChild();
    }

    public AbstractCSSNode getNextSibling() {
        if (parentList != null) {
            // For the last of three rules, nextIndex is 3, which is not below 3, so the result is
            // null.
            int myIndex = parentList.indexOf(this);
            int nextIndex = myIndex + 1;

            if (nextIndex < parentList.getLength()) {
                return (AbstractCSSNode)parentList.item(nextIndex);
            }
        }

        return null;
    }

    public AbstractCSSNode getPreviousSibling() {
        if (parentList != null) {
            // For the first rule, previousIndex is -1, so the result is null.
            int myIndex = parentList.indexOf(this);
            int previousIndex = myIndex - 1;

            if (previousIndex >= 0) {
                return (AbstractCSSNode)parentList.item(previousIndex);
            }
        }

        return null;
    }

    public int getCSSOMType() {
        return AbstractCSSNode.RULE_NODE;
    }
}
