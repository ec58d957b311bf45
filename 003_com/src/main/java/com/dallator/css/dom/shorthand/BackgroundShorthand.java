/*
 * Splits a background shorthand value into its longhands and rebuilds a shorthand string from
 * longhand strings. setInitialValues walks the items layer by layer: fillValues seeds each layer
 * with defaults, getLonghand classifies each item, and setValue stores it per longhand; each
 * longhand's per-layer list then becomes one value in ctx.values. serialize goes the other way. It
 * splits each longhand string into comma layers with splitLayers, writes per layer only the values
 * that differ from the defaults, and appends the colour once at the end. Both directions share the
 * static defaultValues and defaultStrings arrays, indexed in step with getLonghands().
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.shorthand.ShorthandRegistry.ShorthandContext;
import com.dallator.css.dom.support.InitialValues2;
import com.dallator.css.properties.CssPropertyValidator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

class BackgroundShorthand extends ShorthandProperty {

    /**
     * Initial values of the background longhands, read once. fillValues and serialize both index
     * this array by the same position as getLonghands(), so the two orders must match.
     */
    private static final CSSValueImpl[] defaultValues = InitialValues2.getInitialValues(CssPropertyValidator.getShorthandLonghands(CssProperty.BACKGROUND));
    /**
     * String forms of defaultValues, filled by the static block below; serialize compares against
     * these to drop values equal to a longhand's default.
     */
    private static final String[] defaultStrings = new String[defaultValues.length];

    static {
        for (int i = 0; i < defaultValues.length; i++) {
            defaultStrings[i] = defaultValues[i].toString();
        }
    }

    BackgroundShorthand() {
        super(CssProperty.BACKGROUND);
    }

    /**
     * Maps one item to its longhand, or returns null when it fits none. After a slash only a size
     * is accepted. A box-area value maps to BACKGROUND_ORIGIN while coverOrContain is false and to
     * BACKGROUND_CLIP once it is true. The caller passes clipDefined here, so in 'padding-box
     * content-box' the first value goes to origin and the second to clip. The order of the checks
     * decides overlaps: a value that passes isColor is always taken as a colour.
     */
    private final CssProperty getLonghand(CssValueExt v, boolean coverOrContain, boolean slash) {
        if (slash) {
            if (isSizeValue(v)) {
                return CssProperty.BACKGROUND_SIZE;
            }
            return null;
        }
        if (v.isColor()) {
            return CssProperty.BACKGROUND_COLOR;
        } else if (v.isImage()) {
            return CssProperty.BACKGROUND_IMAGE;
        } else if (v.isBackgroundRepeat()) {
            return CssProperty.BACKGROUND_REPEAT;
        } else if (v.isBackgroundAttachment()) {
            return CssProperty.BACKGROUND_ATTACHMENT;
        } else if (v.isBackgroundSinglePosition()) {
            return CssProperty.BACKGROUND_POSITION;
        } else if (v.isBoxArea()) {
            return coverOrContain ? CssProperty.BACKGROUND_CLIP : CssProperty.BACKGROUND_ORIGIN;
        } else {
            return null;
        }
    }

    /**
     * Adds one entry per longhand for a new layer: the context's value when computing style,
     * otherwise the longhand's initial value. BACKGROUND_COLOR keeps a single entry for the whole
     * shorthand. Every other list grows by one per layer, so the commaIndex slot exists when
     * setValue is called.
     */
    private void fillValues(EnumMap<CssProperty, ArrayList<CssValueExt>> map, ShorthandContext ctx) {
        for (int i = 0; i < getLonghands().length; i++) {
            CssProperty key = getLonghands()[i];
            CssValueExt value = ctx.isComputedStyle() ? ctx.valueFor(key) : defaultValues[i];
            if (map.containsKey(key)) {
                if (key != CssProperty.BACKGROUND_COLOR) {
                    map.get(key).add(value);
                }
            } else {
                ArrayList<CssValueExt> list = new ArrayList<CssValueExt>();
                list.add(value);
                map.put(key, list);
            }
        }
    }

    /**
     * Replaces the entry for the given layer index, or appends when the list is shorter. Longhands
     * with no list in the map are ignored, which is why fillValues must run before the first item
     * of each layer is stored.
     */
    private void setValue(EnumMap<CssProperty, ArrayList<CssValueExt>> map, CssProperty key, int index, CssValueExt value) {
        if (map.containsKey(key)) {
            ArrayList<CssValueExt> list = map.get(key);
            if (index < list.size()) {
                list.set(index, value);
            } else {
                list.add(value);
            }
        }
    }

    @Override
    void setInitialValues(ShorthandContext ctx) {

        CssValueExt vals = ctx.value;
        // An inherit value is handed to UniformProperty.applyToAll, and no layer parsing is done.
        if (vals.isInherit()) {
            UniformProperty.applyToAll(ctx);
            return;
        }
        
        EnumMap<CssProperty, ArrayList<CssValueExt>> values = new EnumMap<CssProperty, ArrayList<CssValueExt>>(CssProperty.class);
        // Set once a colour has been read; any later comma then makes the whole value invalid.
        boolean coverOrContain = false;
        // True after the first box-area value of the current layer, so that a second one goes to
        // background-clip.
        boolean clipDefined = false;
        // Index of the current layer, counted by commas; setValue uses it as the position.
        int commaIndex = 0;
        boolean slashFound = false;
        boolean firstInLayer = true;
        int n = vals.getItemCount();
        for (int i = 0; i < n; i++) {
            CssValueExt v = ctx.factory.ensureValue(vals.getItemAt(i));
            // The first item of each layer triggers fillValues and is then classified like any
            // other item, so no value of the layer is skipped.
            if (firstInLayer) {
                fillValues(values, ctx);
                firstInLayer = false;
            } else if (v.getOperator() == CssValueExt.OperatorType.COMMA) {
                commaIndex++;
                firstInLayer = true;
                clipDefined = false;
                slashFound = false;
                if (coverOrContain) {
                    // a background color is only allowed in the final layer
                    ctx.markInvalid();
                    return;
                }
                continue;
            } else if (v.getOperator() == CssValueExt.OperatorType.SLASH) {
                slashFound = true;
                continue;
            }
            CssProperty key = getLonghand(v, clipDefined, slashFound);
            if (key == null) {
                ctx.markInvalid();
                return;
            }

            switch (key) {
                case BACKGROUND_COLOR:
                    // Besides marking that a colour was seen, this replaces the colour list with a
                    // single entry, dropping the default that fillValues put there.
                    coverOrContain = true;
                    ArrayList<CssValueExt> list = new ArrayList<CssValueExt>();
                    list.add(v);
                    values.put(CssProperty.BACKGROUND_COLOR, list);
                    break;
                case BACKGROUND_POSITION: {
                    CssValueExt pos = v;

                    // Two single positions in a row form one pair, so 'left top' becomes a
                    // two-item list and i skips the second item. The lookahead reads the raw next
                    // item without ensureValue.
                    if (i + 1 < vals.getItemCount()) {
                        CssValueExt tmp = vals.getItemAt(i + 1);
                        if (pos.isBackgroundSinglePosition() && tmp.isBackgroundSinglePosition()) {
                            pos = ctx.factory.createValueList(pos, tmp);
                            i++;
                        }
                    }
                    setValue(values, key, commaIndex, pos);
                    break;
                }
                case BACKGROUND_SIZE: {
                    CssValueExt size = v;

                    // Two size items in a row become one pair, such as '10px 20px' after a slash,
                    // unless either is cover or contain, which stand alone. Clearing slashFound
                    // afterwards means a later size needs its own slash.
                    if (i + 1 < vals.getItemCount()) {
                        CssValueExt tmp = vals.getItemAt(i + 1);
                        if (!size.isCoverOrContain() && !tmp.isCoverOrContain() && isSizeValue(size) && isSizeValue(tmp)) {
                            size = ctx.factory.createValueList(size, tmp);
                            i++;
                        }
                    }
                    setValue(values, key, commaIndex, size);
                    slashFound = false;
                    break;
                }
                case BACKGROUND_REPEAT: {
                    CssValueExt rep = v;

                    // A second repeat item directly after the first is joined to it, so 'repeat
                    // no-repeat' becomes one two-item value.
                    if (i + 1 < vals.getItemCount()) {
                        CssValueExt tmp = vals.getItemAt(i + 1);
                        if (getLonghand(tmp, clipDefined, slashFound) == CssProperty.BACKGROUND_REPEAT) {
                            rep = ctx.factory.createValueList(rep, tmp);
                            i++;
                        }
                    }
                    setValue(values, key, commaIndex, rep);
                    break;
                }
                case BACKGROUND_CLIP:
                    setValue(values, key, commaIndex, v);
                    break;
                case BACKGROUND_ORIGIN:
                    // The first box-area value sets both origin and clip for this layer; a second
                    // one, now classified as clip, overwrites only the clip entry.
                    clipDefined = true;
                    setValue(values, key, commaIndex, v);
                    setValue(values, CssProperty.BACKGROUND_CLIP, commaIndex, v);
                    break;
                default:
                    setValue(values, key, commaIndex, v);
                    break;
            }
        }

        // Builds ctx.values in getLonghands() order, skipping longhands with no list. A list with
        // several layer entries becomes a value list, and a single entry becomes a plain value.
        // With no items at all, nothing is written.
        int idx = 0;
        for (CssProperty p : getLonghands()) {
            ArrayList<CssValueExt> list = values.get(p);
            if (list != null) {
                CssValueExt v;
                if (list.size() > 1) {
                    v = ctx.factory.createValueList(list.toArray(new CssValueExt[list.size()]), true, p);
                } else {
                    v = ctx.factory.createValue(list.get(0), p);
                }
                ctx.values[idx++] = v;
            }
        }

    }
    
    /**
     * Size items are single background sizes or calc() functions.
     */
    private boolean isSizeValue(CssValueExt v) {
        return v.isBackgroundSingleSize() || v.isCalcFunction();
    }

    @Override
    String serialize(Map<CssProperty, String> values) {
        // Each longhand's string split into layers; the colour always has exactly one part.
        String[][] parts = new String[getLonghands().length][];
        // The layer count comes from background-image alone. Other longhands with fewer layers
        // repeat through the modulo below, and layers beyond this count are not written.
        int maxLayerCount = 1;
        int indexOfColor = -1;
        int indexOfImage = -1;
        int indexOfOrigin = -1;
        int indexOfClip = -1;
        for (int i = 0; i < getLonghands().length; i++) {
            CssProperty prop = getLonghands()[i];
            String s = values.get(prop);
            // A missing longhand means the shorthand cannot be written, so null is returned.
            if (s == null) {
                return null;
            }
            if (prop == CssProperty.BACKGROUND_COLOR) {
                indexOfColor = i;
                parts[i] = new String[]{s};
            } else {
                parts[i] = splitLayers(s);
                if (prop == CssProperty.BACKGROUND_IMAGE) {
                    maxLayerCount = parts[i].length;
                    indexOfImage = i;
                } else if (prop == CssProperty.BACKGROUND_ORIGIN) {
                    indexOfOrigin = i;
                } else if (prop == CssProperty.BACKGROUND_CLIP) {
                    indexOfClip = i;
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < maxLayerCount; i++) {
            if (i > 0) {
                sb.append(",");
            }
            int layerStart = sb.length();
            for (int pidx = 0; pidx < parts.length; pidx++) {
                if (pidx != indexOfColor) {
                    String s = null;
                    if (parts[pidx] != null) {
                        // Shorter lists are reused cyclically. With three image layers and repeat
                        // 'no-repeat, repeat-x', layer 2 takes 2 % 2 = 0 and uses 'no-repeat'.
                        s = parts[pidx][i % parts[pidx].length];
                    }
                    // Values equal to initial or to the longhand's default are left out. Origin and
                    // clip are written together so that reparsing assigns them the same way.
                    boolean write = s != null && !s.equals(CssKeyword.INITIAL.toString()) && !s.equals(defaultStrings[pidx]);
                    if (pidx == indexOfClip && indexOfOrigin >= 0) {
                        write = false;
                    } else if (pidx == indexOfOrigin && indexOfClip >= 0) {
                        // Origin is written when either origin or clip differs from its default.
                        // It is written as one value when they match, or as 'origin clip'
                        // otherwise, so 'padding-box' alone reparses to both.
                        String origin = layerValue(parts, pidx, i);
                        String clip = layerValue(parts, indexOfClip, i);
                        write = !origin.equals(defaultStrings[pidx]) || !clip.equals(defaultStrings[indexOfClip]);
                        s = clip.equals(origin) ? origin : origin + " " + clip;
                    }
                    if (write) {
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        // A size is written after a slash.
                        if (getLonghands()[pidx] == CssProperty.BACKGROUND_SIZE) {
                            sb.append("/ ");
                        }
                        sb.append(s);
                    }
                }
            }
            // The colour is written once, at the end of the last layer, and only when it is
            // neither initial nor the default.
            if (i == maxLayerCount - 1 && parts[0] != null) {
                String s = parts[indexOfColor][0];
                if (!s.equals(CssKeyword.INITIAL.toString()) && !s.equals(defaultStrings[indexOfColor])) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(s);
                }
            }
            // A layer holding only defaults still needs a value to keep its place.
            if (maxLayerCount > 1 && sb.length() == layerStart && indexOfImage >= 0) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                // With two layers that both hold only defaults, this gives the default image
                // string on each side of the comma.
                sb.append(defaultStrings[indexOfImage]);
            }
        }
        return sb.toString();
    }

    /**
     * Returns one layer's value of a longhand, cycling shorter lists. 'initial' is replaced by the
     * longhand's default string, so comparisons against defaults treat the two alike.
     */
    private String layerValue(String[][] parts, int pidx, int layer) {
        String s = parts[pidx][layer % parts[pidx].length];
        return s.equals(CssKeyword.INITIAL.toString()) ? defaultStrings[pidx] : s;
    }

    /**
     * Splits a comma-separated longhand string into per-layer strings by parsing it and joining
     * each comma sublist's items with spaces. A string without a comma, or one whose parse yields
     * no sublists, comes back as a one-element array; null gives null.
     */
    private String[] splitLayers(String value) {
        if (value == null) {
            return null;
        }

        boolean multiple = value.contains(",");
        if (multiple) {
            CSSValueImpl vals = new CSSValueImpl(value);

            int subListCount = vals.getSubListCount(CssValueExt.OperatorType.COMMA);
            if (subListCount > 0) {
                String[] result = new String[subListCount];
                for (int i = 0; i < subListCount; i++) {
                    CssValueExt[] subLists = vals.getSubList(i, CssValueExt.OperatorType.COMMA);
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < subLists.length; j++) {
                        if (j > 0) {
                            sb.append(" ");
                        }
                        sb.append(subLists[j].toString());
                    }
                    result[i] = sb.toString();
                }
                return result;
            }
        }

        return new String[]{value};
    }

}
