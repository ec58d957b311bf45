package com.dallator.css.dom.declarations;

import com.dallator.css.dom.SourceInfo;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.util.KeyedCache;

import java.util.Objects;

/**
 * Wrapper for a declaration. Contains the computed value, and its specificity.
 */

public final class DeclaredValue {

  /**
   * Cache key over all four fields, so declarations with equal value, source, specificity and
   * importance share one DeclaredValue.
   */
  static class DeclaredValueFactory implements KeyedCache.CacheKey<DeclaredValue> {
    ComputedValue value;
    SourceInfo    sourceInfo;
    SpecificityImpl specificity;
    boolean important;

    @Override
    public int hashCode() {
      return Objects.hash(important, sourceInfo, specificity, value);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      DeclaredValueFactory other = (DeclaredValueFactory) obj;
      return important == other.important && Objects.equals(sourceInfo, other.sourceInfo) && Objects.equals(specificity, other.specificity)
          && Objects.equals(value, other.value);
    }

    @Override
    public DeclaredValue create() {
      return new DeclaredValue(value, specificity, important, sourceInfo);
    }

  }

  /**
   * The declared value, in computed form
   */
  private final ComputedValue value;
  /**
   * Source info about where this value was declared
   */
  private final SourceInfo    sourceInfo;
  /**
   * The specificity of this selector.
   */
  private final SpecificityImpl  specificity;
  /**
   * Whether this is an important value. Important values always override non-important values.
   */
  private final boolean       important;

  DeclaredValue(ComputedValue value, SpecificityImpl specificity, boolean important, SourceInfo sourceInfo) {
    this.value = value;
    this.specificity = specificity;
    this.important = important;
    this.sourceInfo = sourceInfo;
  }

  /**
   * @return Returns <code>true</code>, if this is an important value
   */
  public boolean isImportant() {
    return important;
  }

  public SourceInfo getSourceInfo() {
    return sourceInfo;
  }

  public boolean hasSpecificity() {
    return specificity != null;
  }

  /**
   * A missing specificity reads as SPECIFICITY_NULL, so comparisons never see null; hasSpecificity
   * tells the two cases apart.
   */
  public SpecificityImpl getSpecificity() {
    if (specificity == null) {
      return SpecificityImpl.SPECIFICITY_NULL;
    }
    return specificity;
  }

  /**
   * @return the value as declared
   */
  public ComputedValue getValue() {
    return value;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(value);
    if (isImportant()) {
      sb.append(" !important");
    }
    return sb.toString();
  }

  /**
   * Compares this rule's specificity with the another rule specificity. Importance is respected (a non-important
   * rule is inferior to an important rule).
   * @param other the rule to compare this one with
   * @return <0, or =0, >0, depending on whether this rule's specificity is lesser, equal or greater than the
   * specificity of the other rule.
   */
  public int compareValueCascade(DeclaredValue other) {
    // Uses the other value's getters, so its null specificity also becomes SPECIFICITY_NULL.
    return compareCascade(other.isImportant(), other.getSpecificity());
  }

  /**
   * Compares the specificity of this styleDeclaration to the specificity of the parameters. Importance is respected (a
   * non-important declared value is inferior to an important one).
   * @param otherImportant <code>true</code>, if the other value is important.
   * @param otherSpecificity the specificity of the other value
   * @return A negative integer, zero, or a positive integer as this styleDeclaration is less than, equal to, or greater
   * than the specified styleDeclaration.
   */
  public int compareCascade(boolean otherImportant, SpecificityImpl otherSpecificity) {
    // Importance decides before specificity. For example, an important value with the lowest
    // specificity still returns +1 against a non-important one with a higher specificity.
    if (isImportant() != otherImportant) {
      return isImportant() ? +1 : -1;
    }
    return getSpecificity().compareTo(otherSpecificity);
  }

}
