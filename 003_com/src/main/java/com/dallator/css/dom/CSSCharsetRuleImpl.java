/*
 * Holds the encoding of an @charset rule and writes it out as @charset "encoding";. Both ways of
 * changing it, re-parsing text and setting the encoding directly, notify listeners through
 * fireEvent, which then passes the event on to the parent nodes.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.w3c.dom.css.CSSCharsetRule;
import com.dallator.w3c.dom.css.CSSRule;

import java.io.Serializable;

import org.w3c.dom.DOMException;

/**
 * Represents an &#64;charset rule in a style sheet.
 */
public class CSSCharsetRuleImpl extends AbstractCSSRule implements CSSCharsetRule, Serializable {

    private static final long serialVersionUID = -8439627704527945718L;

    String encoding = null;

    /**
     * @param encoding the character encoding of this rule
     */
    public CSSCharsetRuleImpl(CSSStyleSheetImpl st, CSSRule pr, String encoding) {
        super(st, pr);
        this.encoding = encoding;
    }

    public short getType() {
        return CSSRule.CHARSET_RULE;
    }

    void appendCssText(StringBuilder buf) {
        // A null encoding is written as the word null, because StringBuilder.append writes a null
        // String that way.
        buf.append("@charset \"").append(getEncoding()).append("\";");
    }

    public void setCssText(String cssText) throws DOMException {
        // parseRule throws a DOMException for a read-only sheet, bad syntax or a rule of another
        // type, so the encoding and the event are reached only after a valid parse.
        CSSCharsetRuleImpl newObj = (CSSCharsetRuleImpl) parseRule(cssText, 5);
        encoding = newObj.encoding;
        fireEvent(new StyleChangeEvent(this, (short) 1, null));
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) throws DOMException {
        // The value is stored without any check, including null. The event fires even when the
        // encoding is unchanged.
        this.encoding = encoding;
        fireEvent(new StyleChangeEvent(this, (short) 22, null));
    }
}
