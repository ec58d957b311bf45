/*
 * Holds a set of pseudo-class identifiers that can be merged with other combinations and compared
 * by content. The set's hash code is cached until a merge changes it.
 */
package com.dallator.css.parser.selectors;

import java.util.HashSet;

/**
 * set of pseudo-class identifiers with a cached hash code.
 */
public final class PseudoClassCombination {

	private final HashSet pseudoClasses;

	/**
	 * A value of -1 marks the cache as empty; a set whose real hash is -1 is recomputed on each
	 * call.
	 */
	private int cachedHashCode = -1;

	// ----------------------------- Constructor ------------------------------
	public PseudoClassCombination(final String pseudoIdentifier) {
		pseudoClasses = new HashSet(2);
		pseudoClasses.add(pseudoIdentifier);
	}

	// ------------------------------ Methods ---------------------------------
	void merge(final PseudoClassCombination combo) {
		if (combo != null) {
			pseudoClasses.addAll(combo.pseudoClasses);
			// The cache is cleared so the next hashCode includes the added identifiers.
			cachedHashCode = -1;
		}
	}

	// MEMBER: toString
	@Override
	public String toString() {
		return pseudoClasses.toString();
	}

	// MEMBER: equals
	@Override
	public boolean equals(final Object thatObject) {
		if (thatObject == this) {
			return true;
		} else if (thatObject == null) {
			return false;
		}

		final PseudoClassCombination that = (PseudoClassCombination) thatObject;

		// Comparing cached hashes first rejects most unequal combinations before the full set
		// comparison.
		return hashCode() == that.hashCode() && pseudoClasses.equals(that.pseudoClasses);
	}

	// MEMBER: hashCode
	@Override
	public int hashCode() {
		if (cachedHashCode == -1) {
			cachedHashCode = pseudoClasses.hashCode();
		}

		return cachedHashCode;
	}
}
