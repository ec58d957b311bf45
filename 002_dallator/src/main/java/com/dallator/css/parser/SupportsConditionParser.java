/*
 * Decides whether a supports condition holds by scanning it once while tracking quotes and bracket
 * depth. Each top-level parenthesised group is tested as a declaration via CssData.isValid, or
 * else recursively as a nested condition. The group results are joined by the one operator (and,
 * or, not) used at that level. Imbalance raises a private exception that validateCondition turns
 * into false.
 */
package com.dallator.css.parser;

import com.dallator.css.data.CssData;
import com.dallator.css.properties.CssPropertyValidator;

/**
 * Parser implementation for supports condition validation.
 *
 */
public class SupportsConditionParser {

    /**
     * Validates a condition and returns whether it is fulfilled.
     *
     * @param condition Raw condition.
     * 
     * @return <code>true</code> if the condition applies.
     */
    public static final boolean validateCondition(final String condition,
                                                  final CssPropertyValidator.ValidationMode mode) {
        try {
            // Null input is false, and an UnbalancedException thrown at any recursion depth also
            // ends here as false.
            return (condition != null) && parseCondition(condition, mode);
        } catch (UnbalancedException ue) {
            return false;
        }
    }


    /**
     * Parses a supports condition.
     *
     * @param condition Raw condition.
     *
     * @return <code>true</code> if the condition could be parsed and applies.
     */
    private static final boolean parseCondition(final String condition,
                                                final CssPropertyValidator.ValidationMode mode) {
        final String text = condition.trim();
        int depth = 0, bdepth, sdepth;
        bdepth = sdepth = 0;
        char quote = 0;
        boolean escape = false;
        StringBuilder buf = new StringBuilder(), enclosed = new StringBuilder();
        // single stays true until the first group closes; op then fixes one operator for the
        // level, so "(a) and (b) or (c)" returns false at the third group.
        boolean single = true, res = false;
        String op = "";
        for (char c : text.toCharArray()) {
            // A backslash keeps the next quote character from opening or closing a string; it has
            // no other effect.
            if (!escape) {
                if (quote == 0) {
                    if ((c == '"') || (c == '\''))
                        quote = c;
                } else if (quote == c) {
                    quote = 0;
                }
            }
            // The outermost parenthesis is not copied, so enclosed holds just the group's inner
            // text.
            if ((quote == 0) && (c == '(')) {
                if (depth > 0)
                    enclosed.append(c);
                ++depth;
            } else {
                if ((quote == 0) && (c == ')')) {
                    if (--depth < 0)
                        throw new UnbalancedException();
                    if (depth == 0) {
                        boolean check = true;
                        String op2 = "";
                        // Appending x before splitting makes a well-formed separator such as " or
                        // " yield exactly ["", "or", "x"]. A leading not is given a space so that
                        // it also yields an empty first token. Any other shape, such as " and"
                        // with no space before the parenthesis, clears check.
                        String[] a = buf.toString().trim().isEmpty() ? null : ((buf.toString().startsWith("not")
                                ? (" " + buf) : buf) + "x").split("\\s+");
                        if ((a != null) && ((a.length != 3) || !a[0].isEmpty()))
                            check = false;
                        else if (a != null) {
                            op2 = a[1];
                            check = !(a[2].length() > 1);
                        }
                        // Check operator consistency.
                        if (single) {
                            // Before the first group only not may appear; any other word fails the
                            // condition.
                            if (op2.length() > 0) {
                                if (!op2.equals("not"))
                                    return false;
                                else
                                    op = op2;
                            }
                        } else if (!op.isEmpty()) {
                            if (!op.equals(op2))
                                return false;
                        } else if (op2.equals("and") || op2.equals("or") || op2.equals("not"))
                            op = op2;
                        else
                            return false;
                        // When check is false, check2 is false without evaluating the group's
                        // text.
                        boolean check2
                                = check && (CssData.isValid(enclosed.toString(), mode) ||
                                parseCondition(enclosed.toString(), mode));
                        // The first group always lands in the else branch, since op is then empty
                        // or not, so res starting as false does not skew a later and.
                        if (op.equals("and"))
                            res &= check2;
                        else if (op.equals("or"))
                            res |= check2;
                        else {
                            if (op.equals("not"))
                                check2 = !check2;
                            res = check2;
                        }
                        buf.setLength(0);
                        enclosed.setLength(0);
                        single = false;
                    } else {
                        enclosed.append(c);
                    }
                } else {
                    // Track bracket balance outside of quotes.
                    if (quote == 0) {
                        if (c == '{')
                            ++bdepth;
                        else if (c == '}') {
                            if (--bdepth < 0)
                                throw new UnbalancedException();
                        } else if (c == '[')
                            ++sdepth;
                        else if (c == ']')
                            if (--sdepth < 0)
                                throw new UnbalancedException();
                    }
                    (depth == 0 ? buf : enclosed).append(c);

                }
            }
            escape = c == '\\';
        }
        // Input that ends inside a group, bracket or string, or right after a backslash, is
        // rejected as unbalanced.
        if ((depth != 0) || (bdepth != 0) || (sdepth != 0) || (quote != 0) || escape)
            throw new UnbalancedException();
        // Leftover text after the last group, such as a dangling " and", makes the result false.
        return res && (buf.length() == 0);
    }


    /**
     * Private so that validateCondition catches only this parser's own imbalance signal.
     */
    private final static class UnbalancedException extends IllegalStateException {
    }

}
