/*
 * Maps the text-align shorthand onto its two longhand slots and back. setInitialValues fills both
 * slots from the declared value before the base class fills any slot that is still null. serialize
 * rebuilds the shorthand text from the longhand strings.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;

import java.util.Map;

public class TextAlignShorthand extends ShorthandProperty {

    TextAlignShorthand() {
        super(CssProperty.TEXT_ALIGN);
    }

    @Override
    void setInitialValues(ShorthandRegistry.ShorthandContext context) {
        if (context.value.isIdentValue(CssKeyword.JUSTIFY_ALL)) {
            context.values[0] = context.factory.createIdent(CssKeyword.JUSTIFY);
            context.values[1] = context.factory.createIdent(CssKeyword.JUSTIFY);
        } else {
            context.values[0] = context.factory.createValue(context.value, context.longhands[0]);
            context.values[1] = context.factory.createIdentAuto();
        }
    }

    @Override
    String serialize(Map<CssProperty, String> values) {
        // A null result means the pair can't be written as this shorthand, so both longhand
        // strings must be present.
        String last = values.get(CssProperty.TEXT_ALIGN_LAST);
        if (last == null) {
            return null;
        }
        String all = values.get(CssProperty.TEXT_ALIGN_ALL);
        if (all == null) {
            return null;
        }
        // Both slots set to justify is the inverse of the justify-all case in setInitialValues, so
        // the pair reads back as that single keyword.
        if (all.equals(CssKeyword.JUSTIFY.toString()) && last.equals(CssKeyword.JUSTIFY.toString())) {
            return CssKeyword.JUSTIFY_ALL.toString();
        }
        // Auto is what setInitialValues puts in the second slot, so it is left out: all "center"
        // with last "auto" gives "center", while last "left" gives "center left".
        if (last.equals(CssKeyword.AUTO.toString())) {
            return all.toString();
        }
        return all.toString() + " " + last.toString();
    }

}
