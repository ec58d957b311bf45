/*
 * Reads the direction part of a linear-gradient argument list and then its color stops, writing
 * both into one LinearGradient that the parent also holds as its descriptor. The direction is an
 * angle number, to with one side, or to with two sides naming a corner. Without a direction, the
 * stops start at the first value, and parseGradient returns the direction and stop counts
 * together.
 */
package com.dallator.xml.core.view.css.gradient;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.gradient.LinearGradient.Direction;

/**
 * Parses the arguments of a linear gradient.
 */
public final class LinearGradient2 extends GradientParser {

    private static final String[] toKeyword = {"to"};
    /**
     * Order matters, because cornerFromSides and angleFromSide pick keywords by index: 0 left, 1
     * right, 2 top, 3 bottom.
     */
    private static final String[] sideKeywords = {"left", "right", "top", "bottom"};


    private final LinearGradient direction;



    public LinearGradient2(CSSValueImpl[] values, BlockBox boxView, LinearGradient direction) {
        super(values, boxView, direction);
        this.direction = direction;
    }



    public int parseGradient(int startIndex) {
        int len = parseDirection(startIndex);
        if (len > 0) {
            return len + parseStops(startIndex + len);
        }

        return parseStops(startIndex);
    }



    /**
     * Returns the number of values used: 1 for an angle, 3 for a corner, 2 for a single side and 0
     * for none. When two sides form no corner, as in to left right, the first side alone sets the
     * angle and the second value is left for the stop parser.
     */
    private int parseDirection(int index) {
        int len;

        len = parseAngle(index);
        if (len > 0) {
            return len;
        }

        if (stringAt(index, toKeyword) != null) {
            String side1 = stringAt(index + 1, sideKeywords);
            if (side1 != null) {
                String side2 = stringAt(index + 2, sideKeywords);
                if (side2 != null) {
                    LinearGradient.Direction corner = cornerFromSides(side1, side2);
                    if (corner != Direction.UNDEFINED) {
                        direction.setDirection(corner);
                        return 3;
                    }
                }

                float angle = angleFromSide(side1);
                if (!Float.isNaN(angle)) {
                    direction.setAngle(angle);
                    return 2;
                }
            }
        }

        return 0;
    }



    /**
     * floatAt gives NaN unless the value has one of its accepted numeric types, so a color or
     * keyword here consumes nothing.
     */
    private int parseAngle(int index) {
        float angle = floatAt(index);
        if (!Float.isNaN(angle)) {
            direction.setAngle(angle);
            return 1;
        }

        return 0;
    }



    /**
     * The sides are accepted in either order, so top left and left top both give TO_TOP_LEFT. Two
     * sides on one axis give UNDEFINED.
     */
    private Direction cornerFromSides(String horizontal, String vertical) {
        if (horizontal != null && vertical != null) {
            if (horizontal.equalsIgnoreCase(sideKeywords[0])) {
                if (vertical.equalsIgnoreCase(sideKeywords[2])) {
                    return Direction.TO_TOP_LEFT;
                } else if (vertical.equalsIgnoreCase(sideKeywords[3])) {
                    return Direction.TO_BOTTOM_LEFT;
                }
            } else if (horizontal.equalsIgnoreCase(sideKeywords[1])) {
                if (vertical.equalsIgnoreCase(sideKeywords[2])) {
                    return Direction.TO_TOP_RIGHT;
                } else if (vertical.equalsIgnoreCase(sideKeywords[3])) {
                    return Direction.TO_BOTTOM_RIGHT;
                }
            } else if (horizontal.equalsIgnoreCase(sideKeywords[2])) {
                if (vertical.equalsIgnoreCase(sideKeywords[0])) {
                    return Direction.TO_TOP_LEFT;
                } else if (vertical.equalsIgnoreCase(sideKeywords[1])) {
                    return Direction.TO_TOP_RIGHT;
                }
            } else if (horizontal.equalsIgnoreCase(sideKeywords[3])) {
                if (vertical.equalsIgnoreCase(sideKeywords[0])) {
                    return Direction.TO_BOTTOM_LEFT;
                } else if (vertical.equalsIgnoreCase(sideKeywords[1])) {
                    return Direction.TO_BOTTOM_RIGHT;
                }
            }
        }

        return Direction.UNDEFINED;
    }



    /**
     * Top gives 0, right 90, bottom 180 and left 270; any other string gives NaN, which
     * parseDirection takes as no side.
     */
    private float angleFromSide(String side) {
        if (side != null) {
            if (side.equalsIgnoreCase(sideKeywords[2])) {
                return 0f;
            } else if (side.equalsIgnoreCase(sideKeywords[1])) {
                return 90f;
            } else if (side.equalsIgnoreCase(sideKeywords[3])) {
                return 180f;
            } else if (side.equalsIgnoreCase(sideKeywords[0])) {
                return 270f;
            }
        }

        return Float.NaN;
    }
}
