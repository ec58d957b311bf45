/*
 * Writes the arguments of the shape functions inset, circle, ellipse and polygon for
 * StyleSerializer, which writes the name and parentheses and is called back for each single value.
 * Box values are collapsed like CSS box shorthands, default parts are dropped or filled in, and
 * positions after 'at' are normalized to percentages or offset pairs. appendPositionValues returns
 * how many items it consumed so the circle/ellipse loop can skip them.
 */
package com.dallator.css.serializer;

import com.dallator.css.CssKeyword;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.support.CssValueUtils;
import com.dallator.util.CssSerializer;

/**
 * Handles serialization of certain css 'functions' that are not really functions but
 * that have specific syntax quirks, like inset, ellipse, circle, polygon.
 */
class ShapeFunctionSerializer {

    private final StyleSerializer styleSerializer;

    ShapeFunctionSerializer(StyleSerializer serializer) {
        styleSerializer = serializer;
    }

    /**
     * Writes inset arguments: the four offsets from CssValueUtils.getBoxValues, collapsed to as
     * few as one value, then an optional 'round' part with horizontal radii and, when they differ,
     * vertical radii after ' / '.
     */
    void appendBorderRadius(CssValueExt value, StringBuilder buffer) {
        // box values of the inset
        CssValueExt[] valueAr = CssValueUtils.getBoxValues(value);

        int cnt = value.getItemCount();
        // The scan below keeps the last index of 'round' and the index just after the last item
        // whose operator is a slash; both stay -1 when absent.
        int startRound = -1;
        int startSlash = -1;

        // search for round and slash keywords
        for (int i = 0; i < cnt; i++) {
            CssValueExt testV = value.getItemAt(i);
            if (testV.isIdentValue(CssKeyword.ROUND)) {
                startRound = i;
            } else if (testV.getOperator() == CssValueExt.OperatorType.SLASH) {
                startSlash = i + 1;
            }
        }

        // too many values after the round keyword
        if (cnt - (startRound + 1) > 9) {
            // Returning here writes nothing at all; without 'round' startRound + 1 is 0, so the
            // limit applies to the whole list. With 'round' at index 4 of 9 items, 4 remain and
            // output goes on.
            return;
        }

        // serialize inset offsets
        // special case: 2nd and 4th values same
        if (valueAr[1].equals(valueAr[3])) {
            // special case: all values same
            // (automatically includes cases where all vertical are 0)
            if (valueAr[0].equals(valueAr[2])) {
                if (valueAr[0].equals(valueAr[1])) {
                    styleSerializer.serializeValue(valueAr[0], buffer, true);
                } else {
                    styleSerializer.serializeValue(valueAr[0], buffer, true);
                    buffer.append(" ");
                    styleSerializer.serializeValue(valueAr[1], buffer, true);
                }
            } else {
                styleSerializer.serializeValue(valueAr[0], buffer, true);
                buffer.append(" ");
                styleSerializer.serializeValue(valueAr[1], buffer, true);
                buffer.append(" ");
                styleSerializer.serializeValue(valueAr[2], buffer, true);
            }
        } else {
            styleSerializer.serializeValue(valueAr[0], buffer, true);
            buffer.append(" ");
            styleSerializer.serializeValue(valueAr[1], buffer, true);
            buffer.append(" ");
            styleSerializer.serializeValue(valueAr[2], buffer, true);
            buffer.append(" ");
            styleSerializer.serializeValue(valueAr[3], buffer, true);
        }

        if (startRound >= 0) {
            // serialize round part
            CssValueExt[] valueArH = new CssValueExt[4];
            CssValueExt[] valueArV = new CssValueExt[4];
            if (startSlash != -1) {
                // there was a slash: assign
                valueArH = CssValueUtils.getBoxValuesInRange(value, startRound + 1, startSlash - 1);
                valueArV = CssValueUtils.getBoxValuesInRange(value, startSlash, cnt);
            } else {
                // no slash: vertical radii equal the horizontal ones
                valueArH = CssValueUtils.getBoxValuesInRange(value, startRound + 1, cnt);
                valueArV = valueArH;
            }

            // hasNonNullValue becomes true once a corner pair is not two lengths or holds a
            // non-zero length; needsRx once a horizontal radius differs from its vertical one. The
            // scan stops as soon as both are true.
            boolean hasNonNullValue = false;
            boolean needsRx = false;

            for (int i = 0; i < valueArH.length; i++) {
                CssValueExt vH = valueArH[i];
                CssValueExt vV = valueArV[i];
                if ((!vH.isLength() || !vV.isLength()) || (vH.getRawFloatValue() != 0 || vV.getRawFloatValue() != 0)) {
                    hasNonNullValue = true;
                }

                if (!vH.equals(vV)) {
                    needsRx = true;
                }
                if (needsRx && hasNonNullValue) {
                    break;
                }
            }

            // When every radius is a zero length, e.g. round 0px, the round part adds nothing, so
            // it is left out and just the offsets remain.
            if (!hasNonNullValue) {
                return;
            }

            buffer.append(" ");
            buffer.append(CssKeyword.ROUND.toString());
            buffer.append(" ");

            // output horizontal border-radius
            appendFourSides(valueArH, buffer);

            if (needsRx) {
                buffer.append(" / ");

                // output vertical border-radius
                appendFourSides(valueArV, buffer);
            }
        }
    }

    /**
     * Writes circle or ellipse arguments: an optional radius part, one value for a circle or a
     * pair for an ellipse, then an 'at' position. A null argument gives 'at 50% 50%', circle(10px)
     * gives '10px at 50% 50%', and closest-side radii are dropped, so circle(closest-side) gives
     * 'at 50% 50%'.
     */
    void appendCircleOrEllipseArgs(CssValueExt arg, StringBuilder buffer, boolean isEllipse) {
        if (arg == null) {
            buffer.append("at 50% 50%");
            return;
        }

        int itemCount = arg.getItemCount();
        // 0 means nothing is written yet and a radius may still come; 1 means output has started,
        // so a later 'at' needs a leading space and other items are written as they come.
        int varArgMode = 0;
        boolean hasAt = false;

        for (int i = 0; i < itemCount; i++) {
            CssValueExt testValue = arg.getItemAt(i);
            if (testValue.isIdentValue(CssKeyword.AT)) {
                if (varArgMode > 0) {
                    buffer.append(" ");
                } else {
                    varArgMode = 1;
                }
                hasAt = true;
                buffer.append("at ");
                // Hands over at most the four items after 'at', clipped to itemCount, and adds the
                // consumed count to i so the loop's increment moves past them.
                i += appendPositionValues(arg, i + 1, Math.min(itemCount, i + 5), buffer);
            } else if (varArgMode == 0) {
                if (isEllipse) {
                    CssValueExt vv = testValue;
                    CssValueExt vv2 = (i + 1 < itemCount) ? arg.getItemAt(i + 1) : null;
                    // A pair is written only when both items exist and not both are closest-side;
                    // i skips the second item either way, so a single leftover item writes
                    // nothing.
                    if ((!vv.isIdentValue(CssKeyword.CLOSEST_SIDE) || (vv2 != null && !vv2.isIdentValue(CssKeyword.CLOSEST_SIDE))) && vv != null && vv2 != null) {
                        styleSerializer.serializeValue(vv, buffer, true);
                        buffer.append(" ");
                        styleSerializer.serializeValue(vv2, buffer, true);
                        varArgMode = 1;
                    }
                    i++;
                } else if (!testValue.isIdentValue(CssKeyword.CLOSEST_SIDE)) {
                    styleSerializer.serializeValue(testValue, buffer, true);
                    varArgMode = 1;
                }
            } else {
                styleSerializer.serializeValue(testValue, buffer, false);
            }
        }

        if (!hasAt) {
            if (varArgMode > 0) {
                buffer.append(" ");
            }
            buffer.append("at ");
            appendPositionValues(null, 0, 0, buffer);
        }
    }

    /**
     * Writes polygon points with one space between plain items and none after an item carrying an
     * operator; a null argument writes nothing.
     */
    void appendPolygonPoints(CssValueExt arg, StringBuilder buffer) {
        if (arg == null) {
            return;
        }

        boolean commaOp = false;
        int itemCount = arg.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            CssValueExt itemValue = arg.getItemAt(i);
            if (itemValue.isIdentValue(CssKeyword.NONZERO)) {
                // skip the fill rule and the item after it
                i++;
                commaOp = true;
            } else {
                if (itemValue.getOperator() == null) {
                    if (i > 0 && !commaOp) {
                        buffer.append(" ");
                    }
                    commaOp = false;
                } else {
                    commaOp = true;
                }
                styleSerializer.serializeValue(itemValue, buffer, true);
            }
        }
    }

    /**
     * Collapses four box values: one when all match, two when index 2 equals 0 and 3 equals 1,
     * three when only 3 equals 1, else all four. Applied to the round radii.
     */
    private void appendFourSides(CssValueExt[] sides, StringBuilder buffer) {
        if (sides[3].equals(sides[1])) {
            // special case: all values same
            // (automatically includes cases where all vertical are 0)
            if (sides[2].equals(sides[0])) {
                if (sides[1].equals(sides[0])) {
                    styleSerializer.serializeValue(sides[0], buffer, true);
                } else {
                    styleSerializer.serializeValue(sides[0], buffer, true);
                    buffer.append(" ");
                    styleSerializer.serializeValue(sides[1], buffer, true);
                }
            } else {
                styleSerializer.serializeValue(sides[0], buffer, true);
                buffer.append(" ");
                styleSerializer.serializeValue(sides[1], buffer, true);
                buffer.append(" ");
                styleSerializer.serializeValue(sides[2], buffer, true);
            }
        } else {
            styleSerializer.serializeValue(sides[0], buffer, true);
            buffer.append(" ");
            styleSerializer.serializeValue(sides[1], buffer, true);
            buffer.append(" ");
            styleSerializer.serializeValue(sides[2], buffer, true);
            buffer.append(" ");
            styleSerializer.serializeValue(sides[3], buffer, true);
        }
    }

    /**
     * Output position values. Deals with keyword positions (left, right, top, bottom, center) and shortened forms
     * of only one value that has to allow correct parsing.
     * @return Number of items used up
     */
    int appendPositionValues(CssValueExt value, int start, int end, StringBuilder buffer) {
        // Turns items [start, end) into strings, reorders and simplifies them by count, then
        // writes them space-separated, turning keywords into percentages unless four remain.
        // Returns end - start whatever was merged; a null value or empty range writes 50% 50% and
        // returns 0.
        String[] atValues;

        if (end < 0) {
            end = value.getItemCount();
        }

        if (value == null || start >= end) {
            buffer.append("50% 50%");

            return 0;
        }

        atValues = new String[end - start];
        for (int i = 0; i < atValues.length; i++) {
            CssValueExt argI = value.getItemAt(start + i);
            if (argI.isIdent()) {
                atValues[i] = keywordOrCssText(argI);
            } else {
                atValues[i] = styleSerializer.serializeValue(argI, null, true).toString();

                // The regex drops every non-digit and dot, so a zero with any unit becomes 0%: 0px
                // leaves '0' and turns into 0%, while 0.5px leaves '05' and is kept.
                if ("0".equals(atValues[i].replaceAll("[\\D\\.]", ""))) {
                    atValues[i] = "0%";
                }
            }
        }

        // Four values are keyword and offset pairs; keyword tests use == against the strings
        // keywordOrCssText takes from CssKeyword.toString(). A vertical pair first is moved behind
        // the horizontal one, so top 10% left 5px becomes left 5px top 10%.
        if (atValues.length == 4) {
            if (atValues[0] == CssKeyword.TOP.toString() || atValues[0] == CssKeyword.BOTTOM.toString()) {
                StyleSerializer.swapArrayItems(atValues, 0, 2);
                StyleSerializer.swapArrayItems(atValues, 1, 3);
            }

            // convert right and bottom offsets to left and top where possible
            if (atValues[0] == CssKeyword.RIGHT.toString()) {
                // A percentage from the right becomes 100 minus it from the left, so right 20%
                // gives left 80%; otherwise an offset starting with 0 not followed by a dot gives
                // left 100%. Other lengths keep their right keyword. Bottom is handled the same
                // way below.
                if (atValues[1].endsWith("%")) {
                    atValues[0] = CssKeyword.LEFT.toString();
                    atValues[1] = CssSerializer.formatFloat(100 - Float.valueOf(atValues[1].replaceAll("[^\\d.]", ""))) + "%";
                } else if (atValues[1].startsWith("0") && (atValues[1].length() == 1 || atValues[1].charAt(1) != '.')) {
                    atValues[0] = CssKeyword.LEFT.toString();
                    atValues[1] = "100%";
                }
            }
            if (atValues[2] == CssKeyword.BOTTOM.toString()) {
                if (atValues[3].endsWith("%")) {
                    atValues[2] = CssKeyword.TOP.toString();
                    atValues[3] = CssSerializer.formatFloat(100 - Float.valueOf(atValues[3].replaceAll("[^\\d.]", ""))) + "%";
                } else if (atValues[3].startsWith("0") && (atValues[3].length() == 1 || atValues[3].charAt(1) != '.')) {
                    atValues[2] = CssKeyword.TOP.toString();
                    atValues[3] = "100%";
                }
            }

            // remove unnecessary defaults
            if (atValues[0] == CssKeyword.LEFT.toString() && atValues[2] == CssKeyword.TOP.toString()) {
                // Left and top are implied by a bare pair, so right 20% bottom 30% is written as
                // the two offsets for 80 and 70 percent.
                atValues = new String[] {atValues[1], atValues[3]};
            }
        } else if (atValues.length == 2) {
            // A vertical keyword before a horizontal one or center is swapped, so top left is
            // written as left top, then converted to 0% 0%.
            if ((atValues[0] == CssKeyword.TOP.toString() || atValues[0] == CssKeyword.BOTTOM.toString()) &&
                    (atValues[1] == CssKeyword.LEFT.toString() || atValues[1] == CssKeyword.RIGHT.toString()
                            || atValues[1] == CssKeyword.CENTER.toString()) ) {
                StyleSerializer.swapArrayItems(atValues, 0, 1);
            }
        } else if (atValues.length == 1) {
            // A single value gets a centred partner: bottom ends up 50% 100%, left 0% 50%, and
            // 10px gives 10px 50%.
            if (atValues[0] == CssKeyword.TOP.toString() || atValues[0] == CssKeyword.BOTTOM.toString()) {
                atValues = new String[] {"50%", atValues[0]};
            } else {
                atValues = new String[] {atValues[0], "50%"};
            }
        }
        for (int i = 0; i < atValues.length; i++) {
            if (i > 0) {
                buffer.append(" ");
            }

            String value2 = atValues[i];
            // The four-value form keeps its keywords, as they tell which edge each offset is
            // measured from.
            if (atValues.length < 4) {
                value2 = keywordToPercent(value2);
            }
            buffer.append(value2);
        }

        return end - start;
    }

    /**
     * Matches by reference comparison; strings that are not one of the five keywords pass through
     * unchanged.
     */
    private String keywordToPercent(String value) {
        if (value == CssKeyword.CENTER.toString()) {
            return "50%";
        } else if (value == CssKeyword.TOP.toString() || value == CssKeyword.LEFT.toString()) {
            return "0%";
        } else if (value == CssKeyword.BOTTOM.toString() || value == CssKeyword.RIGHT.toString()) {
            return "100%";
        }
        return value;
    }

    private String keywordOrCssText(CssValueExt arg) {
        CssKeyword ivt = arg.getIdentValue();
        if (ivt == null) {
            return arg.getCssText();
        }
        switch (ivt) {
            case TOP:
            case LEFT:
            case CENTER:
            case RIGHT:
            case BOTTOM:
                return arg.getIdentValue().toString();
            default:
                return arg.getCssText();
        }
    }
}
