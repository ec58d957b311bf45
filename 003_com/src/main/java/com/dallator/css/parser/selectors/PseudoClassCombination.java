package com.dallator.css.parser.selectors;

import com.dallator.css.dom.support.CssValueUtils;

import java.util.HashMap;
import java.util.HashSet;

/**
 * A class describing a combination of CSS pseudo-classes and/or CSS pseudo-elements.
 */
public final class PseudoClassCombination implements SelectorConstants {

	private static final String[] EMPTY_NAMES = new String[0];
	/**
	 * Filled in the static block and only read afterwards, so registered instances are shared for
	 * the life of the class.
	 */
	private static final HashMap<String,PseudoClassCombination> registry;

	public static final PseudoClassCombination BEFORE;
	public static final PseudoClassCombination AFTER;
	public static final PseudoClassCombination LINK;
	public static final PseudoClassCombination VISITED;
	public static final PseudoClassCombination ACTIVE;
	public static final PseudoClassCombination FIRST_LETTER;
	public static final PseudoClassCombination MARKER;
	public static final PseudoClassCombination FOOTNOTE_CALL;
	public static final PseudoClassCombination FOOTNOTE_MARKER;
	public static final PseudoClassCombination RO_PAGE_FLOAT_ANCHOR;
	public static final PseudoClassCombination RO_FOOTNOTE_AREA;
	public static final PseudoClassCombination RO_BEFORE;
	public static final PseudoClassCombination RO_AFTER;
	public static final PseudoClassCombination RO_OUTSIDE;
	public static final PseudoClassCombination RO_FORM;
	public static final PseudoClassCombination RO_AUTO_HEIGHT;
	public static final PseudoClassCombination RO_AUTO_WIDTH;
	public static final PseudoClassCombination RO_AFTER_BREAK;
	public static final PseudoClassCombination RO_BEFORE_BREAK;
	public static final PseudoClassCombination RO_SIDENOTE_CALL;
	public static final PseudoClassCombination RO_SIDENOTE_MARKER;

	static {
		HashMap<String,PseudoClassCombination> reg = new HashMap();
		BEFORE = register("before", reg);
		AFTER = register("after", reg);

		LINK = register("link", reg);
		VISITED = register("visited", reg);
		ACTIVE = register("active", reg);

		FIRST_LETTER = register("first-letter", reg);
		MARKER = register("marker", reg);

		RO_PAGE_FLOAT_ANCHOR = register("-ro-page-float-anchor", reg);
		FOOTNOTE_CALL = register("footnote-call", reg);
		FOOTNOTE_MARKER = register("footnote-marker", reg);
		RO_FOOTNOTE_AREA = register("-ro-footnote-area", reg);
		RO_BEFORE = register("-ro-before", reg);
		RO_AFTER = register("-ro-after", reg);
		RO_OUTSIDE = register("-ro-outside", reg);
		RO_FORM = register("-ro-static-form", reg);

		RO_AUTO_HEIGHT = register("-ro-auto-height", reg);
		RO_AUTO_WIDTH = register("-ro-auto-width", reg);
		RO_AFTER_BREAK = register("-ro-after-break", reg);
		RO_BEFORE_BREAK = register("-ro-before-break", reg);

		RO_SIDENOTE_CALL = register("-ro-sidenote-call", reg);
		RO_SIDENOTE_MARKER = register("-ro-sidenote-marker", reg);
		registry = reg;

		// TODO Are other predefined cases necessary?
	}

	/**
	 * Names are kept as a set, so duplicates collapse: create(":a", "::a") holds one name.
	 */
	private final HashSet<String> names = new HashSet(2);
	/**
	 * Derived from names. With more than one name, its order follows HashSet iteration and is
	 * unspecified.
	 */
	private final String[] nameArray;

	/**
	 * Cached hash code; 0 while not yet computed.
	 */
	private int hash;

	private PseudoClassCombination(final String pseudoClassName) {
		String n = normalize(pseudoClassName);
		this.names.add(n);
		nameArray = new String[] {n};
	}

	private PseudoClassCombination(final String... pseudoClassNames) {
		int i;
		for (i = 0; i < pseudoClassNames.length; i++) {
			names.add(normalize(pseudoClassNames[i]));
		}
		nameArray = names.toArray(EMPTY_NAMES);
	}

	private PseudoClassCombination(final PseudoClassCombination a, final PseudoClassCombination b) {
		int i;
		for (i = 0; i < a.nameArray.length; i++) {
			names.add(a.nameArray[i]);
		}
		for (i = 0; i < b.nameArray.length; i++) {
			names.add(b.nameArray[i]);
		}
		nameArray = names.toArray(EMPTY_NAMES);
	}

	/**
	 * Returns the only name of this combination, or {@code null} if it contains more than one.
	 */
	public String getSingleName() {
		// Counts distinct normalized names, so a combination built from duplicate names still has
		// a single name.
		return (nameArray.length == 1) ? (nameArray[0]) : null;
	}

	/**
	 * Returns a (and always new) <em>copy</em> of the array of pseudo-class names of this combination.
	 *
	 * @return a (new) array containing the pseudo-class names of this combination. The array instance
	 * is an actual copy of the internal array (that is, it could safely be modified).
	 */
	public String[] getPseudoClassNames() {
		return nameArray.clone();
	}

	/**
	 * Combines both combinations, or returns {@code a} if {@code b} is {@code null}.
	 */
	static PseudoClassCombination combine(final PseudoClassCombination a, final PseudoClassCombination b) {
		// a must not be null when b is non-null. The result is a new, unregistered instance, so
		// compare combinations with equals, not ==.
		return (b != null) ? (new PseudoClassCombination(a, b)) : a;
	}

	/**
	 * Creates a combination for the given name and registers it under its normalized name.
	 */
	private static PseudoClassCombination register(final String name, HashMap<String,PseudoClassCombination> reg) {
		PseudoClassCombination result = new PseudoClassCombination(name);
		reg.put(normalize(name), result);
		return result;
	}

	/**
	 * Returns the registered combination for the given name, or a new one.
	 */
	public static PseudoClassCombination create(final String name) {
		// Registered names return the shared predefined instance; any other name gets a fresh
		// instance on each call.
		final PseudoClassCombination pcc = registry.get(normalize(name));
		return (pcc != null) ? pcc : (new PseudoClassCombination(name));
	}

	public static PseudoClassCombination create(final String... names) {
		// Only a single name goes through the registry. Several names, or none, always build a new
		// instance.
		return (names.length == 1) ? (create(names[0])) : (new PseudoClassCombination(names));
	}

	/**
	 * Strips a leading ':' or '::' and normalizes the remaining name.
	 */
	private static String normalize(final String name) {
		if (name != null) {
			// "::before" and ":before" both become "before"; a name without a leading colon is
			// passed on unchanged.
			String n = name.startsWith(":") ? (name.startsWith("::") ? (name.substring(2)) : (name.substring(1))) : name;
			return CssValueUtils.addDashToRoPrefix(n);
		} else {
			return null;
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof PseudoClassCombination) {
			PseudoClassCombination pcc = (PseudoClassCombination) o;
			// This shortcut applies only when both hashes are already computed. Equal sets always
			// have equal hash codes, so differing hashes prove the combinations are not equal.
			if (hash != 0 && pcc.hash != 0 && hash != pcc.hash) {
				return false;
			} else {
				return names.equals(pcc.names);
			}
		} else {
			return false;
		}
	}

	@Override
    public int hashCode() {
		int result = hash;
        if (result == 0) {
            result = names.hashCode();
            // 0 marks "not computed", so a real 0 is stored as 1 to avoid recomputing it.
            // Concurrent first calls compute and store the same value.
            if (result == 0) {
                result = 1;
            }
            hash = result;
        }
        return result;
	}

	@Override
	public String toString() {
		// The order of the names is unspecified.
		return names.toString();
	}
}
