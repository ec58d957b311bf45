/*
 * Models an @counter-style rule: a fixed name plus a declaration body that supplies both its child
 * nodes and its serialized content. Replacing the text keeps the name, swaps in the body parsed
 * from the new text, then notifies listeners.
 */
package com.dallator.css.rule;

import com.dallator.css.rule.event.StyleChangeEvent;
import com.dallator.css.writer.CssWriter;
import com.dallator.w3c.dom.css.CSSRule;

import org.w3c.dom.DOMException;

/**
 * Represents a @counter-style style sheet rule.
 * CssWriter does not exist in W3C-DOM.
 *
 */
public class CounterStyleRule2 extends AbstractRule {

    private static final long serialVersionUID = 9018871580695924111L;

    final private String name;

    private StyleDeclarationImpl body;

    public CounterStyleRule2(StyleSheetImpl stylesheet, CSSRule parentrule, String name) {

        super(stylesheet, parentrule);

        // The body starts empty and has this rule as its owner.
        this.body = new StyleDeclarationImpl(this);
        this.name = name;

    }

    @Override
    public short getType() {

        return 9002;

    }

    /**
     * Return counter style name
     *
     * @return counter style name
     */
    public String getName() {
        return this.name;
    }


    @Override
    public void setCssText(String csstext) throws DOMException {

        // Only the parsed body is adopted; the name is final, so a different name in csstext has
        // no effect here.
        CounterStyleRule2 rule2 = (CounterStyleRule2) parseRule(csstext, CssErrorCode.EXPECTING_FONT_FACE_RULE);
        this.body = rule2.body;
        // StyleChangeEvent keeps a SET_TEXT event with a non-null source as modified and clears
        // its target.
        notifyChange(new StyleChangeEvent(this, StyleChangeEvent.SET_TEXT, null));

    }

    /**
     * @return the body
     */
    public StyleDeclarationImpl getBody() {
        return this.body;
    }

    @Override
    public StyleNode getRuleList() {

        // Falls back to the body when the base class supplies no list.
        StyleNode list = super.getRuleList();
        if (list != null) {
            return list;
        }
        return this.getBody();

    }

    @Override
    public void appendCssText(StringBuilder buf, CssWriter writer) {

        // Produces "@counter-style " + name + " { " + body text + " }".
        buf.append("@counter-style ");
        buf.append(this.name);
        buf.append(" { ");
        this.body.appendCssText(buf, writer);
        buf.append(" }");

    }


    @Override
    public StyleNode getRule(int index) {
        // Child access goes to the body declaration, matching getRuleList.
        return this.body.getRule(index);
    }


    @Override
    public int getRuleCount() {
        return this.body.getRuleCount();
    }

}
