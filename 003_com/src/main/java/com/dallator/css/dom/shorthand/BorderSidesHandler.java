package com.dallator.css.dom.shorthand;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.shorthand.ShorthandRegistry.ShorthandContext;

import java.util.Map;

/**
 * Handler for the border sides.
 */
class BorderSidesHandler extends UniformProperty {

  private final short borderType;

  BorderSidesHandler(CssProperty property, short type) {
    super(property);
    borderType = type;
  }

  /**
   * For each missing side, this gives the index of the side it copies. Side 1 and side 2 copy side
   * 0, and side 3 copies side 1. So "a" becomes a a a a, "a b" becomes a b a b, and "a b c"
   * becomes a b c b.
   */
  private final static int[] SIDE_SOURCE_INDEX = {0, 0, 0, 1};

  /**
   * Special processing for the sides, since missing values are derived from others.
   * <p>
   * x0,x1,x2,..x2 ::= x0,x1,x2,x1 ::= x0,x1,x0,x1 ::= x0
   */
  @Override
  void setInitialValues(ShorthandContext context) {

    CssValueExt primary = context.value;
    int length = primary.getItemCount();
    int count = 0;
    CssValueExt[] states = new CssValueExt[4];

    // Items after the fourth are ignored. An item that is neither of the border type nor inherit
    // makes the whole shorthand invalid, and no side value is set.
    for (int i = 0; i < length && count < 4; ++i) {
      CssValueExt value = primary.getItemAt(i);
      if (value.isBorderPropertyType(borderType) || value.isIdentValue(CssKeyword.INHERIT)) {
        states[count++] = value;
      } else {
        context.markInvalid();
        return;
      }
    }

    // With no items, the values are left untouched.
    if (count > 0) {
      while (count < 4) {
        states[count] = states[SIDE_SOURCE_INDEX[count]];
        count++;
      }
      for (int i = 0; i <= 3; i++) {
        context.values[i] = context.factory.createValue(states[i], context.longhands[i]);
      }
    }

  }

  @Override
  String serialize(Map<CssProperty, String> longhands) {

    CssProperty[] properties = getLonghands();
    String[] withValues = new String[properties.length];
    for (int i = 0; i < withValues.length; i++) {
      String value = longhands.get(properties[i]);
      // If any side is missing, the sides cannot be combined, so no shorthand is produced.
      if (value == null) {
        return null;
      }
      withValues[i] = value;
    }

    // Combine the values as defined by the spec
    return combineSides(withValues[0], withValues[1], withValues[2], withValues[3]);
  }

  /**
   * Combines the sides according to the priority
   * (top, [right, [bottom, left]]).
   *
   * @param top    The top value.
   * @param right  The right value.
   * @param bottom The bottom value.
   * @param left   The left value.
   * @return The combined string.
   */
  private final String combineSides(String top, String right, String bottom, String left) {

    StringBuilder str = new StringBuilder();

    // This picks the shortest form that expands back to the same four sides. All equal gives one
    // value. Top equal to bottom and left equal to right gives two values, as in "1px 2px 1px 2px"
    // becoming "1px 2px". Left equal to right alone gives three values. Anything else gives four.
    if (top.equals(bottom)) {
      if (left.equals(right)) {
        if (top.equals(left)) {
          return top;
        }
        str.append(top);
        str.append(" ");
        str.append(left);
      } else {
        str.append(top);
        str.append(" ");
        str.append(right);
        str.append(" ");
        str.append(bottom);
        str.append(" ");
        str.append(left);
      }
    } else {
      if (left.equals(right)) {
        str.append(top);
        str.append(" ");
        str.append(left);
        str.append(" ");
        str.append(bottom);
      } else {
        str.append(top);
        str.append(" ");
        str.append(right);
        str.append(" ");
        str.append(bottom);
        str.append(" ");
        str.append(left);
      }
    }

    return str.toString();
  }

}
