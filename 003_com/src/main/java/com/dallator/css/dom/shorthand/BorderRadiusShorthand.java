/*
 * Converts a border-radius shorthand into its four corner longhands and back. applyValues expands
 * one to four values with pickRadius, and when a slash is present it pairs a horizontal and a
 * vertical radius for each corner. serialize reads each corner string back as a
 * horizontal/vertical pair with splitRadius and writes the corners through appendCorners. The
 * slash part is added only when some corner has two different radii.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.css.dom.shorthand.ShorthandRegistry.ShorthandContext;
import com.dallator.css.properties.CssPropertyValidator;

import java.util.Map;

public class BorderRadiusShorthand extends ShorthandProcessor {

    /**
     * Corner longhands in the order the validator gives; applyValues relies on index i here
     * matching ctx.longhands[i].
     */
    private static final CssProperty[] radiusLonghands = CssPropertyValidator.getShorthandLonghands(CssProperty.BORDER_RADIUS);

    BorderRadiusShorthand() {
        super(CssProperty.BORDER_RADIUS);
    }

    @Override
    public CssProperty[] getLonghands() {
        return radiusLonghands;
    }

    @Override
    protected void applyValues(ShorthandContext ctx) {
        CssValueExt val = ctx.value;

        // More than one slash sublist means the 'h / v' form, and each corner gets a two-item list
        // of its horizontal and vertical radius. For '1px 2px / 3px', top-left gets (1px 3px) and
        // top-right gets (2px 3px).
        if (val.getSubListCount(CssValueExt.OperatorType.SLASH) > 1) {
            CssValueExt[] hVals = val.getSubList(0, CssValueExt.OperatorType.SLASH);
            CssValueExt[] vVals = val.getSubList(1, CssValueExt.OperatorType.SLASH);

            for (int i = 0; i < radiusLonghands.length; i++) {
                CssProperty property = radiusLonghands[i];
                CssValueExt[] subVals = new CssValueExt[]{pickRadius(property, hVals), pickRadius(property, vVals)};
                ctx.values[i] = ctx.factory.createValueList(subVals, false, ctx.longhands[i]);
            }
        } else {
            CssValueExt[] vals = toArray(val);
            for (int i = 0; i < radiusLonghands.length; i++) {
                CssProperty property = radiusLonghands[i];
                ctx.values[i] = ctx.factory.createValue(pickRadius(property, vals), ctx.longhands[i]);
            }
        }
    }

    private CssValueExt[] toArray(CssValueExt v) {
        CssValueExt[] values = new CssValueExt[v.getItemCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = v.getItemAt(i);
        }
        return values;
    }

    /**
     * Applies the one-to-four value expansion. One value serves all corners. With two, top-left
     * and bottom-right take the first value and the other two take the second; with three,
     * bottom-left copies top-right. Tracing '1px 2px': bottom-left has no fourth value, so it
     * recurses as top-right and gets 2px. Null or empty input gives null.
     */
    private CssValueExt pickRadius(CssProperty property, CssValueExt[] vals) {
        if (vals == null || vals.length == 0) {
            return null;
        }
        if (vals.length == 1) {
            return vals[0];
        }
        switch (property) {
            case BORDER_TOP_LEFT_RADIUS:
                return vals[0];
            case BORDER_TOP_RIGHT_RADIUS:
                return (vals.length > 1) ? vals[1] : vals[0];
            case BORDER_BOTTOM_RIGHT_RADIUS:
                return (vals.length > 2) ? vals[2] : vals[0];
            case BORDER_BOTTOM_LEFT_RADIUS:
                return (vals.length > 3) ? vals[3] : pickRadius(CssProperty.BORDER_TOP_RIGHT_RADIUS, vals);
        }
        return null;
    }

    @Override
    String serialize(Map<CssProperty, String> values) {
        StringBuilder sb = new StringBuilder();
        // Any missing corner makes the shorthand unserializable.
        String[] tl = splitRadius(values.get(CssProperty.BORDER_TOP_LEFT_RADIUS));
        if (tl == null) {
            return null;
        }
        String[] tr = splitRadius(values.get(CssProperty.BORDER_TOP_RIGHT_RADIUS));
        if (tr == null) {
            return null;
        }
        String[] br = splitRadius(values.get(CssProperty.BORDER_BOTTOM_RIGHT_RADIUS));
        if (br == null) {
            return null;
        }
        String[] bl = splitRadius(values.get(CssProperty.BORDER_BOTTOM_LEFT_RADIUS));
        if (bl == null) {
            return null;
        }

        appendCorners(tl[0], tr[0], br[0], bl[0], sb);
        // The vertical part is written only when at least one corner has different horizontal and
        // vertical radii.
        if (!tl[0].equals(tl[1]) || !tr[0].equals(tr[1]) || !br[0].equals(br[1]) || !bl[0].equals(bl[1])) {
            sb.append(" / ");
            appendCorners(tl[1], tr[1], br[1], bl[1], sb);
        }

        return sb.toString();
    }

    /**
     * Returns a corner's horizontal and vertical radius. A string containing a space is parsed,
     * and its first two items are taken. Anything else, or a parse giving one item, is used for
     * both radii.
     */
    private String[] splitRadius(String str) {
        if (str == null) {
            return null;
        }

        if (str.indexOf(' ') >= 0) {
            ComputedValue vals = ValueFactoryImpl.plainFactory.parseValue(str, CssProperty.BORDER_RADIUS);
            if (vals.getItemCount() > 1) {
                return new String[]{vals.getItemAt(0).toString(), vals.getItemAt(1).toString()};
            }
        }
        return new String[]{str, str};
    }

    /**
     * Writes the shortest of the one-to-four forms. Each insert goes to the same offset, so the
     * pieces are inserted last-first and end up in tl tr br bl order. For example, tl=br=1px with
     * tr=bl=2px gives '1px 2px', and when only tr equals bl, three values are written.
     */
    private final void appendCorners(String tl, String tr, String br, String bl, StringBuilder sb) {
        int index = sb.length();
        // leave out trailing corners that can be derived from the preceding ones
        if (tr.equals(bl)) {
            if (tl.equals(br)) {
                if (tl.equals(tr)) {
                    sb.insert(index, tl);
                } else {
                    sb.insert(index, tr);
                    sb.insert(index, " ");
                    sb.insert(index, tl);
                }
            } else {
                sb.insert(index, br);
                sb.insert(index, " ");
                sb.insert(index, tr);
                sb.insert(index, " ");
                sb.insert(index, tl);
            }
        } else {
            sb.insert(index, bl);
            sb.insert(index, " ");
            sb.insert(index, br);
            sb.insert(index, " ");
            sb.insert(index, tr);
            sb.insert(index, " ");
            sb.insert(index, tl);
        }
    }
}
