/*
 * Static helpers that turn computed CSS font values into the numbers, enums and name arrays used
 * to describe and match font faces, and that unwrap WOFF and WOFF2 data into plain font bytes.
 * Each method reads its input independently, and the only shared state is the constant stretch
 * table built once at class load. Weights are clamped to 1..1000 and split into bold and non-bold
 * at a fixed threshold, and comma-separated family lists are flattened into name arrays.
 */
package com.dallator.xml.core.util;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.CollectionUtils;
import com.dallator.util.font.RenderableFont.FontSubsetting;
import com.dallator.xml.core.model.style.DefaultStyleTables;
import com.dallator.xml.core.util.FontFace2.FontStretch;
import com.dallator.xml.core.util.woff.WoffDecompressor;
import com.dallator.xml.core.util.woff2decoder.Woff2Decoder;
import com.dallator.xml.core.util.woff2decoder.Woff2Exception;
import com.dallator.xml.core.util.woff2decoder.Woff2Util;

import java.awt.font.TextAttribute;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class CssFontUtil {

    /**
     * Font format names, spelled as the lowercase identifiers a CSS format() hint uses.
     */
    public static final String WOFF = "woff";
    public static final String WOFF2 = "woff2";
    public static final String TRUETYPE = "truetype";
    public static final String OPENTYPE = "opentype";
    public static final String EMBEDDED_OPENTYPE = "embedded-opentype";
    public static final String SVG = "svg";

    /**
     * Maps the TextAttribute width fractions to stretch values, inserted in ascending width order;
     * getStretch relies on that order because it takes the first key not below its input.
     */
    private static final LinkedHashMap<Float, FontFace2.FontStretch> STRETCH_MAP = buildStretchMap();

    /**
     * Weights strictly above this count as bold: 600 and 700 are bold, while 550 and 500 are not.
     */
    private static final int BOLD_WEIGHT_THRESHOLD = 550;

    /**
     * Numeric values are used as given, and any other value, keywords included, takes the resolved
     * font-weight from the default style tables. The result is then clamped, so 1200 becomes 1000
     * and 0 becomes 1. The value must not be null.
     */
    public static float getFontWeight(CssValueExt value) {
        float weightVal;
        if (value.isNumber()) {
            weightVal = value.getFloatValue(CssUnit.NUMBER);
        } else {
            weightVal = DefaultStyleTables.DEFAULT_TABLES.getResolvedValue(CssProperty.FONT_WEIGHT).getFloatValue(CssUnit.NUMBER);
        }
        weightVal = Math.max(Math.min(weightVal, 1000), 1);
        return weightVal;
    }

    /**
     * Null and non-numeric values give NONE; only a number gives VALUE.
     */
    public static FontFace2.FontSrcMode getSrcType(CssValueExt value) {
        if (value == null) {
            return FontFace2.FontSrcMode.NONE;
        } else if (value.isNumber()) {
            return FontFace2.FontSrcMode.VALUE;
        } else {
            return FontFace2.FontSrcMode.NONE;
        }
    }

    /**
     * Null and non-numeric values read as 0 instead of failing.
     */
    public static float getFloatOrZero(CssValueExt value) {
        if (value == null) {
            return 0;
        } else if (value.isNumber()) {
            return value.getFloatValue(CssUnit.NUMBER);
        } else {
            return 0;
        }
    }

    /**
     * Null gives NORMAL; the identifier is read with NORMAL passed as the fallback argument, and
     * any keyword other than ITALIC or OBLIQUE also maps to NORMAL.
     */
    public static FontFace2.FontStyle getFontStyle(CssValueExt value) {
        if (value == null) {
            return FontFace2.FontStyle.NORMAL;
        }
        CssKeyword keyword = value.getIdentValue(CssKeyword.NORMAL);
        switch (keyword) {
            case ITALIC:
                return FontFace2.FontStyle.ITALIC;
            case OBLIQUE:
                return FontFace2.FontStyle.OBLIQUE;
            default:
                return FontFace2.FontStyle.NORMAL;
        }
    }

    /**
     * The computed value is cast to CssValueExt, so n must be one; its weight is resolved and
     * clamped as in getFontWeight before the threshold test.
     */
    public static boolean isBoldNode(ComputedValue n) {
        return isBoldWeight(getFontWeight((CssValueExt) n));
    }

    public static boolean isBoldWeight(float fontWeight) {
        return fontWeight > BOLD_WEIGHT_THRESHOLD;
    }

    /**
     * Reverse of isBoldWeight: maps the flag to the BOLD or NORMAL weight constant.
     */
    public static float getWeightForBold(boolean bold) {
        return bold ? FontFace2.FontWeight.BOLD.getValue() : FontFace2.FontWeight.NORMAL.getValue();
    }

    /**
     * Matches the identifier text against the FontSubsetting constant names ignoring case, so any
     * casing of a constant name matches. Returns null for a null or non-identifier node, a null
     * string, or no match.
     */
    public static FontSubsetting parseIdentEnum(ComputedValue node) {
        // parse the enum
        FontSubsetting subset = null;
        if (node != null && node.isIdent()) {
            String tmp = node.getStringValue();
            if (tmp != null) {
                final FontSubsetting[] vals = FontSubsetting.values();
                for (int i = 0; i < vals.length; i++) {
                    if (vals[i].name().equalsIgnoreCase(tmp)) {
                        subset = vals[i];
                        break;
                    }
                }
            }
        }
        return subset;
    }

    /**
     * node must not be null; the keyword test below accepts a null keyword and answers false.
     */
    public static boolean isItalicValue(CssValueExt node) {
        return isItalicKeyword(node.getIdentValue());
    }

    /**
     * Oblique counts as italic here, unlike getFontStyle, which keeps the two apart.
     */
    public static boolean isItalicKeyword(CssKeyword k) {
        if (k == null) {
            return false;
        }
        switch (k) {
            case ITALIC:
            case OBLIQUE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds family names from n and appends the given fallback names after them; returns null
     * when n is null or is neither a list nor a string or identifier.
     */
    public static String[] getFamilyNames(CssValueExt n, String[] familyNames) {
        if (n == null) {
            return null;
        }
        if (n.isValueList()) {
            final LinkedList<String> familyEntries = new LinkedList<String>();
            final StringBuilder builder = new StringBuilder();

            int valueCounter = 0;
            // Items between commas are joined with single spaces into one name, so items Times,
            // New, Roman, comma, serif give "Times New Roman" and "serif". An item whose operator
            // is COMMA only closes the current name and adds no text of its own.
            for (int i = 0; i < n.getItemCount(); i++) {
                CssValueExt term = n.getItemAt(i);

                if (term.getOperator() == CssValueExt.OperatorType.COMMA) {
                    familyEntries.add(builder.toString());
                    builder.setLength(0);
                    valueCounter = 0;
                    continue;
                }

                if (valueCounter > 0) {
                    builder.append(" ");
                }
                if (term.isStringOrIdent()) {
                    builder.append(term.getStringValue());
                } else {
                    builder.append(term.toString());
                }
                valueCounter++;
            }
            // The last name is flushed after the loop, so a trailing comma yields an empty final
            // name.
            familyEntries.add(builder.toString());

            if (CollectionUtils.isNullOrEmpty(familyNames)) {
                return familyEntries.toArray(new String[familyEntries.size()]);
            } else {
                // Parsed names come first, then the supplied familyNames in their given order.
                String[] finalNames = new String[familyEntries.size() + familyNames.length];
                familyEntries.toArray(finalNames);
                System.arraycopy(familyNames, 0, finalNames, familyEntries.size(), familyNames.length);
                return finalNames;
            }
        } else if (n.isStringOrIdent()) {
            if (CollectionUtils.isNullOrEmpty(familyNames)) {
                return new String[]{n.getStringValue()};
            } else {
                String[] finalNames = new String[familyNames.length + 1];
                finalNames[0] = n.getStringValue();
                System.arraycopy(familyNames, 0, finalNames, 1, familyNames.length);
                return finalNames;
            }
        }
        return null;
    }

    /**
     * Scans the keys from narrowest to widest and returns the stretch of the first key at or above
     * the input: 0.9 lands on the 1.0 key and gives NORMAL, and any input above the widest key
     * keeps the EXPANDED default.
     */
    public static FontStretch getStretch(float widthAsPercentage) {
        FontStretch stretch = FontStretch.EXPANDED;
        for (Float fontStretch : STRETCH_MAP.keySet()) {
            if (fontStretch >= widthAsPercentage) {
                stretch = STRETCH_MAP.get(fontStretch);
                break;
            }
        }
        return stretch;
    }

    /**
     * Recognises the container from the first four bytes. WOFF and WOFF2 data are decoded to plain
     * font bytes, while null, input shorter than four bytes or any other signature comes back
     * unchanged.
     */
    public static byte[] unwrapWebFont(byte[] values) throws Woff2Exception {
        if (values == null || values.length < 4) {
            return values;
        }
        if (Woff2Util.readInt32(values, 0) == 0x774F4646) { // wOFF
            return new WoffDecompressor().decompress(values);
        } else if (Woff2Util.readInt32(values, 0) == 0x774F4632) { // wOF2
            return new Woff2Decoder(values).decode();
        }
        return values;
    }

    private static LinkedHashMap<Float, FontStretch> buildStretchMap() {
        LinkedHashMap<Float, FontStretch> stretchMap = new LinkedHashMap<Float, FontFace2.FontStretch>();
        stretchMap.put(TextAttribute.WIDTH_CONDENSED, FontStretch.CONDENSED);
        stretchMap.put(TextAttribute.WIDTH_SEMI_CONDENSED, FontStretch.SEMI_CONDENSED);
        stretchMap.put(TextAttribute.WIDTH_REGULAR, FontStretch.NORMAL);
        stretchMap.put(TextAttribute.WIDTH_SEMI_EXTENDED, FontStretch.SEMI_EXPANDED);
        stretchMap.put(TextAttribute.WIDTH_EXTENDED, FontStretch.EXPANDED);
        return stretchMap;
    }
}
