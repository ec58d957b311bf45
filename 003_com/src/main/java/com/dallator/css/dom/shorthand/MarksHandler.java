/*
 * Converts the marks shorthand between its keyword spellings and those stored in its single
 * longhand. applyValues rewrites registration, trim and bleed to cross, crop and -ro-bleed and
 * reparses the result into slot 0. serialize maps the stored words back.
 */
package com.dallator.css.dom.shorthand;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.shorthand.ShorthandRegistry.ShorthandContext;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Handler for the marks.
 */
public class MarksHandler extends ShorthandProcessor {

  private static final CssProperty[] MARK_PROPERTIES = CssPropertyValidator.getShorthandLonghands(CssProperty.RO_MARKS);

  public MarksHandler() {
    super(CssProperty.RO_MARKS);
  }

  @Override
  public CssProperty[] getLonghands() {
    return MARK_PROPERTIES;
  }

  @Override
  public void applyValues(ShorthandContext context) {
    CssValueExt value = context.value;
    // A null or none value is stored as it is, with no renaming.
    if (value == null || value.isIdentValue(CssKeyword.NONE)) {
      context.values[0] = value;
    } else {
      // The text is split on single spaces and words not in the table pass through unchanged; for
      // example "registration bleed" becomes "cross -ro-bleed" before it is parsed against
      // longhand 0.
      value = context.factory.parseValue(Arrays.stream(value.getCssText().split(" ")).map(part -> {
        switch (part) {
          case "registration":
            part = "cross";
            break;
          case "trim":
            part = "crop";
            break;
          case "bleed":
            part = "-ro-bleed";
            break;
        }
        return part;
      }).collect(Collectors.joining(" ")), context.longhands[0]);
      context.values[0] = value;
    }
  }

  @Override
  String serialize(Map<CssProperty, String> array) {
    String value = array.get(CssProperty.MARKS);
    if (value == null || value.equals(CssKeyword.NONE.toString())) {
      return value;
    } else {
      // Reverses the applyValues mapping word by word, so "cross crop" serializes as "registration
      // trim".
      return Arrays.stream(value.split(" ")).map(part -> {
        switch (part) {
          case "cross":
            part = "registration";
            break;
          case "crop":
            part = "trim";
            break;
          case "-ro-bleed":
            part = "bleed";
            break;
        }
        return part;
      }).collect(Collectors.joining(" "));
    }
  }
}
