/*
 * Parses a change-bar shorthand into its longhands and serializes it back through the shared
 * helper. setInitialValues first applies inherit/initial handling and stops on none. Otherwise it
 * classifies each item with classify, whose returned type is also the index into ctx.values and
 * ctx.longhands. A counter controls which types classify still accepts: length, border-type and
 * slot values advance it, and a slash raises it to three. As a result, the items must come in a
 * fixed order.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.shorthand.ShorthandRegistry.ShorthandContext;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ChangeBarShorthand extends ShorthandProperty {

    private static final short TYPE_INVALID = -1;
    /**
     * From here on the codes are also indexes into ctx.values and ctx.longhands, so they must
     * follow the longhand order.
     */
    private static final short TYPE_COLOR = 0;
    private static final short TYPE_KEYWORD = 1;
    private static final short TYPE_LENGTH = 2;
    private static final short TYPE_BORDER_TYPE = 3;
    private static final short TYPE_IDENT_SLOT = 4;

    public ChangeBarShorthand() {
        super(CssProperty.RO_CHANGE_BAR);
    }

    /**
     * Classifies one item given how many counted longhands came before it. Colours are accepted at
     * any point up to the limit. An ident becomes the slot value once the count is three, a
     * TYPE_KEYWORD when it is one of the listed keywords, and is invalid when it has no keyword.
     * Other idents fall through: a length or calc() is accepted only when nothing counted came
     * first, and a border type only when the count is one, so a border type must follow a length.
     */
    private short classify(CssValueExt v, int longhandCount) {
        if (longhandCount > 3) {
            return TYPE_INVALID;
        }

        if (v.isColor()) {
            return TYPE_COLOR;
        } else if (v.isIdent()) {
            if (longhandCount == 3) {
                return TYPE_IDENT_SLOT;
            }
            CssKeyword key = v.getIdentValue();
            if (key != null) {
                switch (key) {
                    case LEFT:
                    case RIGHT:
                    case START:
                    case END:
                    case INSIDE:
                    case OUTSIDE:
                    case PAGE:
                    case COLUMN:
                    case DISTRIBUTE_COLUMN:
                        return TYPE_KEYWORD;
                }
            } else {
                return TYPE_INVALID;
            }
        }
        if (longhandCount == 0 && (v.isLengthOrPercentage() || v.isCalcFunction())) {
            return TYPE_LENGTH;
        }

        if (longhandCount == 1 && v.isBorderPropertyType((short) 0)) {
            return TYPE_BORDER_TYPE;
        }

        return TYPE_INVALID;
    }

    @Override
    void setInitialValues(ShorthandContext ctx) {
        CssValueExt valuesContainer = ctx.value;
        applyInheritOrInitial(ctx);
        if (valuesContainer.isIdentValue(CssKeyword.NONE)) {
            return;
        }
        if (valuesContainer.isValueList()) {
            int longhandCount = 0;
            List<CssValueExt> kList = null;
            for (int i = 0; i < valuesContainer.getItemCount(); i++) {
                CssValueExt val = valuesContainer.getItemAt(i);
                // A slash moves the count straight to three, so the next ident fills the slot; a
                // slash when the count is already three or more is classified like any other item.
                if (val.getOperator() == CssValueExt.OperatorType.SLASH && longhandCount < 3) {
                    longhandCount = 3;
                    continue;
                }
                short type = classify(val, longhandCount);
                switch (type) {
                    case TYPE_COLOR:
                        ctx.values[type] = ctx.factory.createValue(val, ctx.longhands[type]);
                        break;
                    case TYPE_BORDER_TYPE:
                    case TYPE_LENGTH:
                        longhandCount++;
                        ctx.values[type] = ctx.factory.createValue(val, ctx.longhands[type]);
                        break;
                    // Keywords are gathered and stored together after the loop, as one value list
                    // when there are several.
                    case TYPE_KEYWORD:
                        if (kList == null) {
                            kList = new LinkedList<CssValueExt>();
                        }
                        kList.add(val);
                        break;
                    case TYPE_IDENT_SLOT:
                        ctx.values[type] = ctx.factory.createValue(val, ctx.longhands[type]);
                        longhandCount++;
                        break;
                    default:
                        // invalid value
                        ctx.markInvalid();
                        return;
                }
            }
            if (kList != null) {
                CssValueExt kwList;
                if (kList.size() > 1) {
                    kwList = ctx.factory.createValueList(kList.toArray(new CssValueExt[kList.size()]), false, ctx.longhands[TYPE_KEYWORD]);
                } else {
                    kwList = kList.get(0);
                }
                ctx.values[TYPE_KEYWORD] = ctx.factory.createValue(kwList, ctx.longhands[TYPE_KEYWORD]);
            }

        } else {
            // A single non-list value is classified as the first item, so it can be a colour,
            // keyword or length but never a border type or slot.
            short type = classify(valuesContainer, 0);
            if (type < 0) {
                ctx.markInvalid();
                return;
            }
            ctx.values[type] = ctx.factory.createValue(valuesContainer, ctx.longhands[type]);

        }
    }

    @Override
    String serialize(Map<CssProperty, String> values) {
        return serializeLonghands(this, values, true, false);
    }
}
