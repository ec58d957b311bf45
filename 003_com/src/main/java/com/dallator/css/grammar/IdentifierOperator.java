package com.dallator.css.grammar;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssKeywords;
import com.dallator.css.dom.CssValueExt;

import java.util.EnumSet;
import java.util.List;
import java.util.SortedSet;

/**
 * A ComponentOperator which matches a single identifier
 */
public class IdentifierOperator extends ComponentOperator {

  private final String identifier;
  private final CssKeyword identValue;
  private final boolean vendorPrefixed;

  /**
   * Creates a new IdentifierOperator for the given keyword.
   *
   * @param identValue
   *            The keyword to be matched.
   */
  public IdentifierOperator(final CssKeyword identValue) {
    super();
    this.identValue = identValue;
    this.identifier = identValue.toString();
    this.vendorPrefixed = false;
  }

  /**
   * Creates a new IdentifierOperator for the given identifier.
   *
   * @param identifier
   *            The identifier to be matched.
   */
  public IdentifierOperator(final String identifier) {
    super();
    // The identifier is lowercased and interned, so the keyword lookup, the prefix test and
    // toString all see one form; "-RO-X" is therefore also treated as vendor-prefixed.
    this.identifier = identifier.toLowerCase().intern();
    this.vendorPrefixed = this.identifier.startsWith("-ro-");
    // This may be null when no keyword is found; match then falls back to comparing the identifier
    // text.
    this.identValue = CssKeywords.findKeyword(this.identifier, true);
  }

  @Override
  public void addFlags(final EnumSet<ValueKind> valueKinds) {
  }

  /**
   * Matches this operator at the given index of the given list of objects.
   */
  @Override
  protected SortedSet<Integer> match(final List<Object> objects, final int index) {
    // Null means no match; a match is always the single end index just past the consumed object.
    SortedSet<Integer> matches = null;
    if (index < objects.size()) {
      final Object object = objects.get(index);
      if (object instanceof CssValueExt) {
        final CssValueExt value = (CssValueExt) object;
        if (value.isIdent()) {
          if (this.identValue != null) {
            // A known keyword is compared by identity, not by text.
            if (this.identValue == value.getIdentValue()) {
              matches = new SingleIndexSet<>(index + 1);
            }
          } else {
            final String found = value.getStringValue();
            if (this.identifier.equalsIgnoreCase(found)) {
              matches = new SingleIndexSet<>(index + 1);
            } else if (this.vendorPrefixed) {
              // Also match the identifier written without its leading dash
              if (found.length() == (this.identifier.length() - 1) && this.identifier.equalsIgnoreCase("-" + found)) {
                // For example, the identifier "-ro-x" (length 5) also accepts "ro-x" (length 4).
                matches = new SingleIndexSet<>(index + 1);
              }
            }
          }
        }
      }
    }
    return matches;
  }

  /**
   * Returns a debugging representation of this operator.
   */
  @Override
  public String toString() {
    return "IdentifierOperator[" + this.identifier + "]";
  }

  @Override
  protected int[] computeSize(final ComponentOperator[] subOperators) {
    return ZERO_SIZE;
  }

  public CssKeyword getIdentValue() {
    return this.identValue;
  }

}
