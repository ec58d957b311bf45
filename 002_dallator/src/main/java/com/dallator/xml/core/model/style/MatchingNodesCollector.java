/*
 * Finds the elements in a subtree that match any selector in a list. collectMatches starts a
 * depth-first walk at the given node: it tests that node, then recurses into each element child.
 * Every match is added to one set that is threaded through the recursion. Matching uses a
 * SelectorEvaluator built from the context view's configuration and language.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.parser.selectors.ExtendedSelector;
import com.dallator.css.parser.selectors.SelectorEvaluator;
import com.dallator.util.dom.DomUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SelectorList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MatchingNodesCollector {
    private ComputedStyleView context;

    public MatchingNodesCollector(ComputedStyleView context) {
        this.context = context;
    }

    public Set<Node> collectMatches(Node node, Map pseudoIdentifications, SelectorList selectors) {
        return collectMatchesFrom(node, pseudoIdentifications, selectors, null);
    }

    /**
     * The set is created only on the first match, so the result is null rather than empty when
     * nothing in the subtree matches. Non-element children such as text are not visited.
     */
    private Set<Node> collectMatchesFrom(Node node, Map pseudoIdentifications, SelectorList selectors, Set<Node> collectedSet) {
        if (matches(node, pseudoIdentifications, selectors)) {
            collectedSet = ensureSet(collectedSet);
            collectedSet.add(node);
        }
        if (node != null && node.hasChildNodes()) {
            for (Node childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
                if (DomUtil.isElement(childNode)) {
                    collectedSet = collectMatchesFrom(childNode, pseudoIdentifications, selectors, collectedSet);
                }
            }
        }
        return collectedSet;
    }

    /**
     * Non-element nodes never match, and selectors that are not ExtendedSelector instances are
     * skipped. The first matching selector ends the loop, and the pseudoIdentifications map is
     * handed to the evaluator unchanged.
     */
    private boolean matches(Node node, Map pseudoIdentifications, SelectorList selectors) {
        if (DomUtil.isElement(node)) {
            for (int i = 0; i < selectors.getLength(); i++) {
                Selector selector = selectors.item(i);
                if (selector instanceof ExtendedSelector
                        && new SelectorEvaluator(context.getConfiguration(), context.getLanguage()).matches(selector, (Element) node, null, pseudoIdentifications)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Set<Node> ensureSet(Set<Node> set) {
        if (set == null) {
            set = new HashSet<Node>();
        }
        return set;
    }
}
