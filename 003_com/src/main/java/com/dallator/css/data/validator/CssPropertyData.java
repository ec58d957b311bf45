package com.dallator.css.data.validator;

import com.dallator.css.CssProperty;

/**
 * A property with the grammar of its values; for a shorthand, the longhands it sets.
 */
public class CssPropertyData extends Validatable {

  private final CssProperty property;
  private final boolean shorthand;
  private final CssProperty[] longhands;
  private final boolean excludeFromDefaultStyles;

  public CssPropertyData(final CssProperty property, final CssValidator validator, final boolean shorthand,
      final CssProperty[] longhands, final boolean excludeFromDefaultStyles) {
    super(property.toString(), validator);
    this.property = property;
    this.shorthand = shorthand;
    this.longhands = longhands;
    this.excludeFromDefaultStyles = excludeFromDefaultStyles;
  }

  public CssProperty getProperty() {
    return property;
  }

  public boolean isShorthand() {
    return shorthand;
  }

  public CssProperty[] getLonghands() {
    return longhands;
  }

  public boolean isExcludeFromDefaultStyles() {
    return excludeFromDefaultStyles;
  }
}
