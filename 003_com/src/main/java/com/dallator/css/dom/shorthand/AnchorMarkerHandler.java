/*
 * Splits the anchor-marker shorthand into symbol, font size, position, color and font family
 * longhands, and joins them back into text. setInitialValues walks the item list with a small
 * state machine in which each state decides which parts may come next. Each accepted part is
 * written into the context slot given by its MarkerPart index, and the first item no state accepts
 * marks the whole context invalid. serialize reads the longhand strings back in that same order.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.shorthand.ShorthandRegistry.ShorthandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handler for the anchor-marker property.
 */
public class AnchorMarkerHandler extends ShorthandProperty {

  // Parser states
  private static final short
      STATE_START = 0,
      STATE_AFTER_SYMBOL = 1,
      STATE_AFTER_SIZE = 2,
      STATE_AFTER_POSITION = 3,
      STATE_AFTER_COLOR = 4,
      STATE_FONT_FAMILY = 5;

  /**
   * Maps each parsed part to its slot in context.values and context.longhands; POSITION_X and
   * POSITION_X_Y share slot 2 and differ only in whether one item or a pair is stored there.
   */
  private enum MarkerPart {
    SYMBOL(0),
    FONT_SIZE(1),
    POSITION_X(2),
    POSITION_X_Y(2),
    COLOR(3),
    FONT_FAMILY(4);

    private final int index;

    MarkerPart(int idx) {
      index = idx;
    }

    public int getIndex() {
      return index;
    }
  }

  public AnchorMarkerHandler() {
    super(CssProperty.RO_ANCHOR_MARKER);
  }

  @Override
  void setInitialValues(ShorthandContext context) {
    CssValueExt primary = context.value;
    // Without a list, the value's kind is not checked here.
    if (!primary.isValueList()) {
      // A single value only sets the symbol
      context.values[MarkerPart.SYMBOL.getIndex()] = context.factory.createValue(primary,
          context.longhands[MarkerPart.SYMBOL.getIndex()]);
    } else {
      int length = primary.getItemCount();
      short state = STATE_START;

      // Family names are gathered across the whole loop and stored as one list only after every
      // item is read.
      List<CssValueExt> fontFamily = new ArrayList<>();

      // Example: "*" 12pt / 2px 3px red Arial, serif yields symbol "*", font size 12pt, the
      // position pair (2px, 3px), color red and the families Arial and serif.
      for (int i = 0; i < length; i++) {
        CssValueExt item = primary.getItemAt(i);
        CssValueExt next;
        if ((i + 1) < primary.getItemCount()) {
          next = primary.getItemAt(i + 1);
        } else {
          next = null;
        }

        // A slash is accepted only right after the symbol or font size; it fills no slot and opens
        // the position.
        if (state == STATE_AFTER_SYMBOL && item.getOperator() == CssValueExt.OperatorType.SLASH) {
          state = STATE_AFTER_SIZE;
        } else if (state == STATE_FONT_FAMILY && item.getOperator() != null) {
          if (item.getOperator() != CssValueExt.OperatorType.COMMA) {
            context.markInvalid();
            break;
          }
        } else {
          MarkerPart part = null;
          switch (state) {
            case STATE_START:
              if (item.isStringOrIdent() || item.isIdentValue(CssKeyword.AUTO) || item.isIdentValue(CssKeyword.NONE)) {
                state = STATE_AFTER_SYMBOL;
                part = MarkerPart.SYMBOL;
              }
              break;
            case STATE_AFTER_SYMBOL:
              if (item.isFontSize() || item.isIdentValue(CssKeyword.AUTO)) {
                // The state stays at STATE_AFTER_SYMBOL so that a slash may still follow the font
                // size.
                state = STATE_AFTER_SYMBOL;
                part = MarkerPart.FONT_SIZE;
                break;
              }
              // falls through: the font size is optional
            case STATE_AFTER_POSITION:
              if (item.isColor()) {
                state = STATE_AFTER_COLOR;
                part = MarkerPart.COLOR;
                break;
              }
              // falls through: the color is optional
            case STATE_AFTER_COLOR:
            case STATE_FONT_FAMILY:
              if (item.isStringOrIdent()) {
                state = STATE_FONT_FAMILY;
                part = MarkerPart.FONT_FAMILY;
              }
              break;
            case STATE_AFTER_SIZE:
              if (item.isLengthOrPercentage() || item.isIdentValue(CssKeyword.AUTO)) {
                // Two lengths in a row form an x/y pair, while auto always stands alone; so "/ 2px
                // 3px" stores the list (2px, 3px), but "/ auto" stores auto as POSITION_X.
                if (next != null && next.isLengthOrPercentage() && !item.isIdentValue(CssKeyword.AUTO)) {
                  state = STATE_AFTER_POSITION;
                  part = MarkerPart.POSITION_X_Y;
                } else {
                  state = STATE_AFTER_POSITION;
                  part = MarkerPart.POSITION_X;
                }
              }
              break;
          }

          // The loop stops at the first rejected item, and slots already filled stay as they are.
          if (part == null) {
            context.markInvalid();
            break;
          } else if (part == MarkerPart.FONT_FAMILY) {
            fontFamily.add(item);
          } else if (part == MarkerPart.POSITION_X_Y) {
            context.values[part.getIndex()] = context.factory.createValueList(item, next);
            // Skips the second length, which is already stored in the pair.
            i++;
          } else {
            context.values[part.getIndex()] = context.factory.createValue(item, context.longhands[part.getIndex()]);
          }
        }

      }

      // The families are written only if parsing did not fail, so an invalid value leaves slot 4
      // untouched.
      if (!fontFamily.isEmpty() && !context.isInvalid()) {
        CssValueExt[] fontFamilyArray = fontFamily.toArray(new CssValueExt[fontFamily.size()]);
        context.values[MarkerPart.FONT_FAMILY.getIndex()] = context.factory.createValueList(fontFamilyArray, true,
            context.longhands[MarkerPart.FONT_FAMILY.getIndex()]);
      }
    }
  }

  @Override
  String serialize(Map<CssProperty, String> longhands) {
    StringBuilder buf = new StringBuilder();

    String symbol = longhands.get(CssProperty.RO_ANCHOR_MARKER_SYMBOL);
    // Without a symbol the longhands cannot be combined, and null tells the caller so.
    if (symbol == null) {
      /* Must be specified */
      return null;
    }
    buf.append(symbol);

    String fontSize = longhands.get(CssProperty.RO_ANCHOR_MARKER_FONT_SIZE);
    if (fontSize != null) {
      buf.append(" ");
      buf.append(fontSize);
    }

    String position = longhands.get(CssProperty.RO_ANCHOR_MARKER_POSITION);
    if (position != null) {
      // The position is preceded by a slash, matching the syntax the parser expects.
      buf.append(" / ");
      buf.append(position);
    }

    String color = longhands.get(CssProperty.RO_ANCHOR_MARKER_COLOR);
    if (color != null) {
      buf.append(" ");
      buf.append(color);
    }

    String fontFamily = longhands.get(CssProperty.RO_ANCHOR_MARKER_FONT_FAMILY);
    if (fontFamily != null) {
      buf.append(" ");
      buf.append(fontFamily);
    }

    return buf.toString();
  }
}
