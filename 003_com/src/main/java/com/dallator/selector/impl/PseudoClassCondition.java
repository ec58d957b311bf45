package com.dallator.selector.impl;

import com.dallator.css.dom.support.CssValueUtils;
import com.dallator.css.dom2.Parameterized;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.PseudoClassEvaluators;
import com.dallator.css.parser.selectors.SelectorConstants;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.style.output.CssSerializable;
import com.dallator.style.output.CssWriter;
import com.dallator.w3c.css.sac.AttributeCondition;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A pseudo class or pseudo element condition such as ":first-child" or ":nth-child(2n)", optionally with an
 * argument.
 */
public class PseudoClassCondition extends AbstractCondition implements AttributeCondition, CssSerializable,
		SelectorConstants, Serializable {

	private static final long serialVersionUID = 1798016773089155610L;

	/** Returns whether the given interned name is one of the known pseudo classes. */
	static final boolean isPseudoClass(String pseudoClassName) {
		return containsByIdentity(PSEUDO_CLASSES, pseudoClassName);
	}

	/** Returns whether the given interned name is one of the known pseudo elements. */
	static final boolean isPseudoElement(String pseudoElementName) {
		return containsByIdentity(PSEUDO_ELEMENTS, pseudoElementName);
	}

	private static final boolean containsByIdentity(String[] strings, String string) {
		// Uses == rather than equals, so a name that is equal but not interned is reported as
		// unknown.
		for (int i = strings.length - 1; i >= 0; i--) {
			if (string == strings[i]) {
				return true;
			}
		}
		return false;
	}

	public static boolean isNodeValueEmpty(Node node) {
		String content = node.getNodeValue();
		return content == null || content.length() == 0;
	}

	/**
	 * Returns {@code -1} if the string is {@code null} or empty, {@code 0} if it only contains separator, control or
	 * format characters and {@code 1} otherwise.
	 */
	public static int blankState(String content) {
		int len = content == null ? 0 : content.length();
		if (content == null || len == 0) {
			return -1;
		} else {
			for (int i = len - 1; i >= 0; i--) {
				int type = Character.getType(content.charAt(i));
				// SPACE_SEPARATOR, LINE_SEPARATOR, PARAGRAPH_SEPARATOR, CONTROL, FORMAT
				if (type < 12 || type > 16) {
					return 1; // Not blank
				}
			}
			return 0;
		}
	}

	/** Lower-cased and interned name, so it is compared by identity. */
	private String name;
	private boolean pseudoElement;
	private final String rawName;
	private final String argument;
	private final String normalizedArgument;
	private final boolean known;

	/**
	 * Picked once at construction from the interned name and trimmed argument; later changes to
	 * the name don't update it.
	 */
	final PseudoClassEvaluators.PseudoClassEvaluator evaluator;

    /**
	 * Initializes a new instance of PseudoClassCondition.
	 */
	public PseudoClassCondition(String name, String argument) {
		this(name, argument, false, false, null);
	}

	public PseudoClassCondition(String name, String argument, boolean strict, boolean keepArgumentCase, Element matchingTarget) {
		this.name = name;
		if (argument != null) {
			// The argument is trimmed before storing. For " 2N ", argument becomes "2N" and
			// normalizedArgument becomes "2n" unless keepArgumentCase is set.
			argument = argument.trim();
			this.argument = argument;
			// Interned so arguments can be compared by identity, like the name.
			this.normalizedArgument = keepArgumentCase ? argument.intern() : argument.toLowerCase().intern();
		} else {
			this.argument = null;
			this.normalizedArgument = null;
		}
		if (name != null) {
			this.rawName = name;
			// The name is lower-cased and interned so that isPositional and the other checks can
			// compare it with string literals using ==.
			this.name = CssValueUtils.addDashToRoPrefixStrict(name.toLowerCase()).intern();
			this.known = isKnownPseudoElement();
			// The evaluator gets the trimmed argument without lower-casing.
			this.evaluator = PseudoClassEvaluators.determineEvaluator(this.name, argument, matchingTarget, strict);
		} else {
			this.rawName = null;
			this.name = null;
			// A nameless condition counts as known, so it has level C specificity and always
			// matches.
			this.known = true;
			this.evaluator = PseudoClassEvaluators.TRUE_EVALUATOR;
		}
	}

    /**
     * Set the name of this pseudo class.
     */
    public void setName(String value) {
        name = value;
    }

	@Override
	public short getConditionType() {
		return SAC_PSEUDO_CLASS_CONDITION;
	}

	/**
	 * @return Always {@code null}
	 */
	@Override
	public String getNamespaceURI() {
		return null;
	}

	/**
	 * @return Always {@code null}
	 */
	@Override
	public String getLocalName() {
		return null;
	}

	/**
	 * @return Always {@code true}
	 */
	@Override
	public boolean getSpecified() {
		return true;
	}

	@Override
	public String getValue() {
		return name;
	}

	/** Mark this pseudo-selector as pseudo element * */
	public void markAsPseudoElement() {
		this.pseudoElement = true;
	}

	@Override
	public String getCssText(CssWriter adapter) {
		// Uses the normalized name and argument, so it can differ in case from appendCssText,
		// which prints the raw forms.
		final String pseudoClassContent = getValue();
		if (pseudoClassContent == null) {
			return pseudoClassContent;
		}
		StringBuilder result = new StringBuilder();
		result.append(pseudoElement ? "::" : ":").append(pseudoClassContent);
		if (normalizedArgument != null) {
			result.append("(").append(normalizedArgument).append(")");
		}
		return result.toString();
	}

	/**
	 * @return True if the name is a known pseudo element; otherwise false.
	 * @see #evaluator
	 */
	private final boolean isKnownPseudoElement() {
		String value = getValue();

		if (PseudoClassCondition.isPseudoElement(value)) {
			return true;
		} else if (PseudoClassCondition.isPseudoClass(value)) {
			return false;
		}
		return false;
	}

	/**
	 * Returns whether the name is not a known pseudo element.
	 */
	public final boolean isUnknown() {
		return !known;
	}

	@Override
	public final SpecificityImpl specificity() {
		// Only names that are not known pseudo elements ask the evaluator; known pseudo elements
		// and nameless conditions use level C.
		if (!known) {
			return evaluator.getSpecificity();
		} else {
			return SpecificityImpl.SPECIFICITY_C;
		}
	}

	@Override
	public final boolean isPositional() {
		// Safe to use == here because the name is interned and string literals are interned too.
		return name == "first-child"
				|| name == "first-of-type"
				|| name == "last-child"
				|| name == "last-of-type"
				|| name == "only-child"
				|| name == "only-of-type"
				|| name == "nth-child"
				|| name == "nth-last-child"
				|| name == "nth-of-type"
				|| name == "nth-last-of-type"
				|| isDynamicCondition();
	}

	@Override
	public final boolean isDynamicCondition() {
		return name == "empty" || name == "-ro-no-content";
	}

	public final PseudoClassCombination getCombination() {
		if (name == "first-child"
				|| name == "first-of-type"
				|| name == "last-child"
				|| name == "last-of-type"
				|| name == "only-child"
				|| name == "only-of-type"
				|| name == "nth-child"
				|| name == "nth-last-child"
				|| name == "nth-of-type"
				|| name == "nth-last-of-type"
				|| name == "root"
				|| name == "empty"
				|| name == "checked"
				|| name == "disabled"
				|| name == "enabled"
				|| name == "-ro-no-content"
				|| name == "-ro-state"
				|| name == "-ro-aria-role") {
			// Built-in structural and state pseudo classes form no combination; any other name is
			// parsed into one.
			return null;
		} else {
			return PseudoClassCombination.create(getValue());
		}
	}

	public boolean coversPage(int page, Parameterized data) {
		return evaluator.coversPage(page, data);
	}

	@Override
	public void appendCssText(StringBuilder result, CssWriter adapter) {
		// A nameless condition prints nothing at all.
		if (rawName == null) return;

		result.append(":");
		// Known pseudo elements always print with "::", even when they were written with a single
		// colon.
		if (pseudoElement || isKnownPseudoElement()) {
			result.append(':'); // force ':' for pseudo elements
		}
		// Prints the name and argument as written, with the argument trimmed but its case kept.
		result.append(rawName);
		if (argument != null) {
			result.append('(').append(argument).append(')');
		}
	}
}
