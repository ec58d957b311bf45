package com.dallator.css.parser.selectors;

import java.util.HashSet;
import java.util.Set;

/**
 * Abstract base class for all ExtendedSelectors.
 */
public abstract class ExtendedSelector {

	/**
	 * Returns a new set instance if {@code set} is {@code null} or return {@code set} itself.
	 *
	 * @param  set  the set to check for {@code null}, or {@code null} to get
	 *              a new set instance.
	 * @return <code>set</code>
	 *            or a new {@link HashSet HashSet} instance.
	 */
	static final Set orNewSet(final Set set) {
		// Initial capacity 4 keeps small sets small. Callers must use the returned set, since a
		// new one is made only when the argument is null.
		return (set != null) ? set : new HashSet(4);
	}

	/**
	 * Orders false before true: (false, true) gives 1, (true, false) gives -1, and equal flags
	 * give 0.
	 */
	static final int compareFlags(final boolean flag1, final boolean flag2) {
        return (flag1 != flag2) ? (flag2 ? (1) : (-1)) : 0;
    }


	public boolean isContextDependentSelector() {
		return false;
	}

	public boolean isCharacterDataDependentSelector() {
		return false;
	}

	public boolean isRelationshipSelector() {
		return false;
	}

	public boolean isAttributeSelector() {
		return false;
	}

	public boolean isAttributedRelationshipSelector() {
		return false;
	}

	/**
	 * Returns the specificity of this selector.
	 */
	public abstract SpecificityImpl getSpecificity();

    abstract void appendTo(final StringBuilder buf);

	@Override
	public final String toString() {
		StringBuilder buf = new StringBuilder();
		appendTo(buf);
		return buf.toString();
	}
}
