package com.dallator.css.grammar;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;

import java.util.EnumSet;
import java.util.Set;

/**
 * The value grammar of a property, whether it is a shorthand (with its longhands) and whether it
 * is aliased.
 */
public class PropertyDefinition {

  private final CssProperty property;
  private final ComponentOperator operator;
  private final boolean shorthand;
  private final CssProperty[] longhands;
  private final boolean aliased;

  public PropertyDefinition(final CssProperty property, final ComponentOperator operator, final boolean shorthand, final CssProperty[] longhands, final boolean aliased) {
    this.property = property;
    this.operator = operator;
    this.shorthand = shorthand;
    this.longhands = longhands;
    this.aliased = aliased;
  }

  public CssProperty getProperty() {
    return property;
  }

  public ComponentOperator getOperator() {
    return operator;
  }

  public boolean isShorthand() {
    return shorthand;
  }

  public CssProperty[] getLonghands() {
    return longhands;
  }

  public boolean isAliased() {
    return aliased;
  }

  /**
   * The keywords of the grammar, which a custom identifier of this property may not be.
   */
  public Set<CssKeyword> getCustomIdentKeywords() {
    final Set<CssKeyword> keywords = EnumSet.noneOf(CssKeyword.class);
    operator.collectKeywords(keywords);
    return keywords;
  }

  /**
   * Whether the grammar matches the whole value.
   */
  public boolean isValid(final CssValueExt value) {
    return ComponentOperator.matchesAll(operator, value);
  }
}
