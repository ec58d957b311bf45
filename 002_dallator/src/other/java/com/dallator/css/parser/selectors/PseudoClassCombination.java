/*
 * Holds a group of pseudo-class names, kept both as an ordered array and as a set. Equality and
 * hashing use the set alone, so order and repeated names make no difference. The hash is cached
 * until merge adds names.
 */
package com.dallator.css.parser.selectors;

import java.util.HashSet;

public final class PseudoClassCombination {


	public static final PseudoClassCombination FIRST_LETTER=new PseudoClassCombination("first-letter");

	private String[] pseudoClassNames;
	private final HashSet<String> nameSet;
	/**
	 * -1 marks the hash as not yet computed; a set whose hash really is -1 is simply rehashed on
	 * every call.
	 */
	private int cachedHash=-1;


	public PseudoClassCombination(String... pseudoNames) {
		pseudoClassNames=pseudoNames;
		nameSet=new HashSet<String>(2);

		for (String name : pseudoNames) {
			nameSet.add(name);
		}
	}

	void merge(PseudoClassCombination classNames) {
		if (classNames!=null) {
			appendNames(classNames.pseudoClassNames);
			nameSet.addAll(classNames.nameSet);

			cachedHash=-1;
		}
	}

	private void appendNames(String... names) {
		if (pseudoClassNames!=null) {
			// Builds a new array of the current names followed by the given ones, so neither input
			// array is written to.
			String[] mergedNames=new String[pseudoClassNames.length+names.length];
			for (int targetIndex=0; targetIndex<pseudoClassNames.length; targetIndex++) {
				mergedNames[targetIndex]=pseudoClassNames[targetIndex];
			}
			for (int sourceIndex=0; sourceIndex<names.length; sourceIndex++) {
				mergedNames[pseudoClassNames.length+sourceIndex]=names[sourceIndex];
			}
			pseudoClassNames=mergedNames;
		} else {
			pseudoClassNames=names;
		}
	}

	public String[] getPseudoClassNames() {
		return pseudoClassNames;
	}

	public String toString() {
		return nameSet.toString();
	}

	public boolean equals(Object obj) {
		if (obj==this) {
			return true;
		} else if (obj==null) {
			return false;
		} else {
			PseudoClassCombination other=(PseudoClassCombination)obj;

			return this.hashCode()==other.hashCode() && nameSet.equals(other.nameSet);
		}
	}
	public int hashCode() {
		if (cachedHash==-1) {
			cachedHash=nameSet.hashCode();
		}

		return cachedHash;
	}

}
