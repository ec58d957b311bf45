/*
 * Represents a pseudo-class or pseudo-element condition such as :first-child or ::before. The
 * constructor normalizes and interns the name and argument once. It then decides, from the known
 * name arrays, whether this is a pseudo-element, and picks an evaluator from
 * PseudoClassEvaluators. Because the normalized name is interned, the name checks below compare it
 * by identity with string literals.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.dom.support.CssValueUtils;
import com.dallator.css.dom2.Parameterized;
import com.dallator.w3c.css.sac.AttributeCondition;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements a conditional class selector (for pseudo-classes).
 * <p>
 * Class names are case-insensitive.
 */
public class PseudoClassConditionImpl extends ExtendedSelector implements AttributeCondition, Serializable, SelectorConstants {

    private final String rawName;
	private final String normalizedName;

    private final String argument;
    private final String normalizedArgument;

    private final boolean pseudoElement;

    /**
     * Chosen once at construction; it supplies pseudo-class specificity and page coverage.
     */
    final PseudoClassEvaluators.PseudoClassEvaluator evaluator;

    public PseudoClassConditionImpl(final String name, final String arg, final boolean elementMode, final boolean casedArgument, Element elem) {

        // The original argument is kept for printing. The normalized one is lower-cased unless
        // casedArgument is set, then interned, so an argument of ODD normalizes to "odd".
        if (arg != null) {
            this.argument = arg;
            this.normalizedArgument = (casedArgument) ? (arg.intern()) : (arg.toLowerCase().intern());
        } else {
            this.argument = null;
            this.normalizedArgument = null;
        }

		if (name != null) {
			this.rawName = name;
			// The name is lower-cased, passed through addDashToRoPrefixStrict and interned. It
			// must be assigned before determinePseudoElement runs, because that method reads it
			// through getValue.
			this.normalizedName = CssValueUtils.addDashToRoPrefixStrict(name.toLowerCase()).intern();
			// check if really an element
			this.pseudoElement = determinePseudoElement();

			this.evaluator = PseudoClassEvaluators.determineEvaluator(this.normalizedName, normalizedArgument, elem, elementMode);
		} else {
			// A null name is treated as a pseudo-element that always matches through
			// TRUE_EVALUATOR.
			this.rawName = null;
			this.normalizedName = null;
			this.pseudoElement = true;
			this.evaluator = PseudoClassEvaluators.TRUE_EVALUATOR;
		}
	}

	public PseudoClassConditionImpl(final String name, final String arg, final boolean negated, final boolean caseSensitiveValue) {
		// Forwards the third argument as elementMode, with no element for the evaluator lookup.
		this(name, arg, negated, caseSensitiveValue, null);
	}

	public PseudoClassConditionImpl(final String name, final String arg) {
		this(name, arg, false, false);
	}

	public PseudoClassConditionImpl(final String name, final boolean negated, final Element elem) {
		this(name, null, negated, false, elem);
	}

	public PseudoClassConditionImpl(final String name) {
		this(name, null, false, false);
	}

	@Override
	public short getConditionType() {
		return 10;
	}

    @Override
    public String getNamespaceURI() {
        return null;
    }

    @Override
    public String getLocalName() {
        return null;
    }

    @Override
    public boolean getSpecified() {
        return true;
    }

    @Override
    public String getValue() {
        return normalizedName;
    }

	private final boolean determinePseudoElement() {
		// A name found in neither array is treated as a pseudo-element. It therefore gets C-level
		// specificity and prints with two colons.
		String name = getValue();
		if (isPseudoElementName(name)) {
			return true;
		} else if (isPseudoClassName(name)) {
			return false;
		} else {
			// unknown names are treated as pseudo-elements
			return true;
		}
	}

	public final boolean isPseudoClass() {
		return !pseudoElement;
	}

	static final boolean isPseudoElementName(final String name) {
		return containsIdentical(PSEUDO_ELEMENTS, name);
	}

	static final boolean isPseudoClassName(final String name) {
		return containsIdentical(PSEUDO_CLASSES, name);
	}

	private static final boolean containsIdentical(final String[] sarray, final String sval) {
		int i = sarray.length - 1;
		// Compares by reference while walking from the end. A string equal in content, but a
		// different instance from the array entry, is not found.
		for (; i >= 0 && sval != sarray[i]; i--);
		return (i >= 0);
	}

	@Override
	public final SpecificityImpl getSpecificity() {
		// Pseudo-classes take their specificity from the evaluator; pseudo-elements get
		// SPECIFICITY_C.
		if (!pseudoElement) {
			return evaluator.getSpecificity();
		} else {
			return SpecificityImpl.SPECIFICITY_C;
		}
	}

	@Override
	public final boolean isContextDependentSelector() {
		// True for the child and type position names, whose result depends on siblings, and for
		// the character-data names.
		return 	normalizedName == "first-child" ||
				normalizedName == "first-of-type" ||
				normalizedName == "last-child" ||
				normalizedName == "last-of-type" ||
				normalizedName == "only-child" ||
				normalizedName == "only-of-type" ||
				normalizedName == "nth-child" ||
				normalizedName == "nth-last-child" ||
				normalizedName == "nth-of-type" ||
				normalizedName == "nth-last-of-type" ||
				isCharacterDataDependentSelector()
			;
	}

	@Override
	public final boolean isCharacterDataDependentSelector() {
		return 	normalizedName == "empty" || normalizedName == "-ro-no-content";
	}

	public final PseudoClassCombination pseudoClass() {
		// These names return null, so they contribute no combination. Any other name goes to
		// create, which reuses a registered instance such as the one for before, or else builds a
		// new one.
		if (normalizedName == "first-child" ||
				normalizedName == "first-of-type" ||
				normalizedName == "last-child" ||
				normalizedName == "last-of-type" ||
				normalizedName == "only-child" ||
				normalizedName == "only-of-type" ||
				normalizedName == "nth-child" ||
				normalizedName == "nth-last-child" ||
				normalizedName == "nth-of-type" ||
				normalizedName == "nth-last-of-type" ||
				normalizedName == "root" ||
				normalizedName == "empty" ||
				normalizedName == "checked" ||
				normalizedName == "disabled" ||
				normalizedName == "enabled" ||
				normalizedName == "-ro-no-content" ||
				normalizedName == "-ro-state" ||
				normalizedName == "-ro-aria-role"
			) {
		    return null;
		} else {
			return PseudoClassCombination.create(getValue());
		}
	}

	public boolean coversPage(int page, Parameterized view) {
		return evaluator.coversPage(page, view);
	}

	public static boolean isEmptyWhiteSpace(final Node textNode) {
		// Only a null or zero-length value counts as empty; a value made of spaces returns false.
		String nodeValue = textNode.getNodeValue();
		return nodeValue == null || nodeValue.length() == 0;
	}

	/**
	 * Determines the content state of the given text, as used by the <code>:-ro-no-content</code> selector.
	 *
	 * @param conts the text to examine
	 * @return -1 if the text is empty; 0 if it consists only of separator, control or format characters;
	 *         1 otherwise
	 */
	public static int pseudoClassContentState(final String conts) {
		final int len = conts.length();
		if (conts == null || len == 0) {
			return -1;
		}
		// Scans backward and returns 1 at the first character whose type lies outside
		// SPACE_SEPARATOR through FORMAT. So a space followed by a newline gives 0, while a space
		// followed by x gives 1 on the x.
		for (int i = len - 1; i >= 0; i--) {
			char c = conts.charAt(i);
			int type = Character.getType(c);
			if (type < Character.SPACE_SEPARATOR || type > Character.FORMAT) {
				return 1;
			}
		}
		return 0;
    }

	@Override
	void appendTo(final StringBuilder buf) {

		// A pseudo-element prints as ::name and a pseudo-class as :name. The raw name keeps its
		// original case, and any argument is printed as originally given.
		if (determinePseudoElement()) {
			buf.append(':');
		}

        buf.append(':').append(rawName);

        if (normalizedArgument != null) {
            buf.append('(').append(argument).append(')');
        }
	}
}
