package com.dallator.xml.core.model.style;

import com.dallator.css.parser.selectors.ExtendedSelector;
import com.dallator.css.parser.selectors.SelectorEvaluator;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SelectorList;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Collects the elements within a subtree that are matched by any selector of a list.
 */
public class MatchingNodeCollector {
	private StyleResolver engine;
	
	public MatchingNodeCollector(StyleResolver engine) {
		this.engine = engine;
	}
	
	public Set<Node> collectMatching(Node context, Map input, SelectorList list) {
		// Returns null, not an empty set, when no node matches. The context node itself is
		// included if it matches.
		return collectMatchingRecursive(context, input, list, null);		
	}
	
	/**
	 * Recursive part of {@link #collectMatching(Node, Map, SelectorList)}.
	 * Scans the node and its element descendants for nodes covered by
	 * any of the selectors and adds them.
	 * @param node the node being scanned.
	 * @param input the input passed to the selectors.
	 * @param list the selectors to be checked against the nodes.
	 * @param result the set collecting the matching nodes, may be <code>null</code>.
	 * @return the modified set, or <code>null</code> if no node matched.
	 */
	private Set<Node> collectMatchingRecursive(Node node, Map input, SelectorList list, Set<Node> result) {
		// Non-element nodes never match, but the context node's children are still scanned.
		final boolean collect = matchesAny(node, input, list); 
		if (collect) {		
			result = ensureSet(result);
			result.add(node);		
		}
		// Only element children are descended into. Recursion depth equals the subtree depth.
		if (node != null && node.hasChildNodes()) {
			Node child = node.getFirstChild();
			while (child != null) {
				if (NodeUtils.isElement(child)) {
					result = collectMatchingRecursive(child, input, list, result);
				}
				child = child.getNextSibling();
			}
		}
		return result;
	}
	
	private boolean matchesAny(Node node, Map input, SelectorList list) {
		if (NodeUtils.isElement(node)) {
			for (int index = 0; index < list.getLength(); index++) {
				Selector s = list.item(index);
				// Selectors that are not ExtendedSelector instances never match.
				if (s instanceof ExtendedSelector && new SelectorEvaluator(engine.getConfiguration(), engine.getLanguage()).matches(s, (Element)node, null, input)) {
					return true;
				}	
			}
		}
		return false;
	}
	/**
	 * Ensures the given set is not <code>null</code>.
	 * @param set the set to be ensured for modification.
	 * @return the set itself or a new empty set.
	 */
	private Set<Node> ensureSet(Set<Node> set) {
		// The set is created only on the first match, which is why the result may stay null.
		if (set == null) {
			set = new HashSet<Node>();
		}
		return set;
	}

}
