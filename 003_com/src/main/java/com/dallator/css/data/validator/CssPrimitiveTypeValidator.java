package com.dallator.css.data.validator;

import com.dallator.css.grammar.ComponentOperator.ValueKind;
import com.dallator.css.grammar.TypeMatcher;
import com.dallator.css.grammar.ValueType;

import java.util.EnumSet;
import java.util.List;
import java.util.SortedSet;

/**
 * Matches one value of a value type; the type test is the grammar engine's {@link TypeMatcher}.
 */
public class CssPrimitiveTypeValidator extends CssValidator {
  private final ValueType type;
  private final TypeMatcher matcher;

  public CssPrimitiveTypeValidator(final ValueType type) {
    super();
    this.type = type;
    this.matcher = new TypeMatcher(type);
  }

  @Override
  protected SortedSet<Integer> findMatches(final List<Object> values, final int startIndex) {
    return matcher.tryMatch(values, startIndex);
  }

  @Override
  public void determineValueTraits(final PropertyValueTraits propertyValueTraits) {
    final EnumSet<ValueKind> kinds = EnumSet.noneOf(ValueKind.class);
    matcher.addFlags(kinds);
    propertyValueTraits.hasLength |= kinds.contains(ValueKind.LENGTH);
    propertyValueTraits.hasNumber |= kinds.contains(ValueKind.NUMBER);
    propertyValueTraits.hasInteger |= kinds.contains(ValueKind.INTEGER);
    propertyValueTraits.hasColor |= kinds.contains(ValueKind.COLOR);
  }

  @Override
  protected int[] computeLengths(final CssValidator[] validators) {
    return defaultLengths;
  }

  public String toString() {
    return "Type(" + type + ")";
  }
}
