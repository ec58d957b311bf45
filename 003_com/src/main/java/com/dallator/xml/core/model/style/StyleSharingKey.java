package com.dallator.xml.core.model.style;

import com.dallator.css.dom.RuleIdentifier;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.util.CollectionUtils;
import com.dallator.util.dom.NodeUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import org.w3c.dom.Node;

/**
 * Key used to determine when two elements match exactly the same style rules
 * and hence may share the same computed style values.<p>
 *
 * The key consists of a reference to the element's parent's {@link CascadedStyle},
 * and a set of identifiers for all style rules that apply.<p>
 *
 * The parent style is only held by a weak reference.
 */
public class StyleSharingKey {

	/** Identifiers for all rules matched for this key. */
	private final HashSet<RuleIdentifier>				ruleIds;

	/** Weak reference to the parent style.		 */
	private final WeakReference<CascadedStyle>			parentStyles;

	/** The computed hash code. */
	private final int hash;

	/**
	 * Private constructor for creating a key.
	 *
	 * @param rules the ids of all matched rules.
	 * @param parentStyle the declared style of the parent element.
	 */
	private StyleSharingKey(HashSet<RuleIdentifier> rules, CascadedStyle parentStyle) {
		ruleIds = rules;
		parentStyles = new WeakReference<CascadedStyle>(parentStyle);
		// The hash is fixed here, while the parent is still reachable, and does not change if the
		// weak reference clears later. For example, with a cleared parent and a rule set hashing
		// to 5, it is 31 * (31 * 1 + 0) + 5 = 966.
		hash = computeHash();
	}

	/**
	 * Compute a style sharing key for a node having the given style matches.<p>
	 *
	 * This version takes the parent style from the given matches.<p>
	 *
	 * Note that the given CascadedStyle may not be locked as we need to keep track of the
	 * rules matched.
	 *
	 * @param node the node to compute the key for.
	 * @param matches styles matched for this element.
	 * @return the style sharing key.
	 */
	public static StyleSharingKey forNode(Node node, CascadedStyle matches) {
		if (matches == null)
			return null;

		final CascadedStyle parentStyle = matches.getParent();
		return forNodeWithParent(node, matches, parentStyle);
	}

	/**
	 * Compute a style sharing key for a node having the given style matches.<p>
	 *
	 * This version uses the given parent style.<p>
	 *
	 * Note that the given CascadedStyle may not be locked as we need to keep track of the
	 * rules matched.
	 *
	 * @param node the node to compute the key for.
	 * @param matches styles matched for this element.
	 * @param parentStyle the style of the element's parent.
	 * @return the style sharing key.
	 */
	public static StyleSharingKey forNodeWithParent(Node node, CascadedStyle matches, CascadedStyle parentStyle) {
		// A locked style returns null, the same as a missing one, so callers must treat null as
		// "do not share".
		if (matches == null || matches.isLocked()) {
			return null;
		}
		if (parentStyle == null) {
			return null;
		}
		// The key holds only rule ids and the parent, and nothing in it reflects a style
		// attribute. Elements carrying one therefore get no key and never share.
		if (node != null && node.getNodeType() == Node.ELEMENT_NODE && NodeUtils.hasAttribute(node, "style", true) != null)
			return null;
		return create(matches.getRuleIds(), parentStyle);
	}

	/**
	 * Compute the hash code for the key.
	 *
	 * @return the hash code.
	 */
	private int computeHash() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((parentStyles.get() == null) ? 0 : parentStyles.get().hashCode());
		result = prime * result + ((ruleIds == null) ? 0 : ruleIds.hashCode());
		return result;
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StyleSharingKey other = (StyleSharingKey)obj;
		// A cleared parent on both sides compares equal here.
		if (parentStyles.get() == null) {
			if (other.parentStyles.get() != null)
				return false;
		} else if (!parentStyles.get().equals(other.parentStyles.get()))
			return false;
		if (ruleIds == null) {
			if (other.ruleIds != null)
				return false;
		} else if (!ruleIds.equals(other.ruleIds))
			return false;
		return true;
	}

	/**
	 * Create a new key.<p>
	 *
	 * Checks that the given set of rules is non-empty.
	 *
	 * @param rules the set of rule ids matched.
	 * @param parentStyle  the parent's style.
	 * @return a new key or null when the set of rules is null or empty.
	 */
	private static StyleSharingKey create(HashSet<RuleIdentifier> rules, CascadedStyle parentStyle) {
		if (CollectionUtils.isNullOrEmpty(rules))
			return null;

		return new StyleSharingKey(rules, parentStyle);
	}

	@Override
	public String toString() {
		return "Style Sharing Cache Key: " + ruleIds + " parentStyles: " + parentStyles.get();
	}

}
