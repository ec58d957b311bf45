/*
 * Wraps one computed value as a square-bracket group or a parenthesized sub-expression. The
 * bracketed flag decides which accessor exposes the content and which delimiters getCssText
 * writes.
 */
package com.dallator.css.dom.declarations;

import java.util.Objects;

public class GroupValue extends ComputedValue {

    private final boolean bracketed;
    private final ComputedValue content;

    GroupValue(ComputedValue content, boolean bracketed) {
        // The hash covers both fields that equals compares.
        super(Objects.hash(content, bracketed));
        this.bracketed = bracketed;
        this.content = content;
    }

    @Override
    public boolean isSquareBracketGroup() {
        return bracketed;
    }

    @Override
    public ComputedValue getSquareBracketGroup() {
        // Returns null for parenthesized groups, and also for bracketed groups built without
        // content.
        return isSquareBracketGroup() ? content : null;
    }

    @Override
    public boolean isSubExpression() {
        // This is always the opposite of isSquareBracketGroup, so each group is exactly one of the
        // two kinds.
        return !bracketed;
    }

    @Override
    public ComputedValue getSubExpression() {
        return isSubExpression() ? content : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if ( getClass() != o.getClass()) {
            return false;
        }
        GroupValue that = (GroupValue) o;
        return Objects.equals(this.content, that.content) && this.bracketed == that.bracketed;
    }

    @Override
    public String getCssText() {
        StringBuilder text = new StringBuilder();
        if (bracketed) {
            text.append("[");
        } else {
            text.append("(");
        }
        if (content != null) {
            text.append(content.getCssText());
        }
        if (bracketed) {
            text.append("]");
        } else {
            text.append(")");
        }
        return text.toString();
    }
}
