/*
 * Decides whether parsed CSS selectors, selector lists and conditions match DOM elements. Each
 * public matches method installs the caller's namespace map and mutation event into fields, runs
 * the private matchers, then puts the previous values back, so nested calls such as those made for
 * :not() leave the outer state as it was. matchesSelector dispatches on the selector's class.
 * Combinators test their main selector on the element first and only then search ancestors or
 * preceding siblings for the related selector. Conditions go through matchesAnyCondition, which
 * routes attribute, class, id, :lang, negation and pseudo-class tests to dedicated helpers that
 * read those two fields.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.DomStyleHelper;
import com.dallator.css.dom2.ValidationContext;
import com.dallator.w3c.css.sac.AttributeCondition;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SelectorList;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Predicate;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public class SelectorEvaluator {

    /**
     * matchesPrefixRegion accepts a longer candidate only when this character follows the prefix.
     */
    private static final char HYPHEN = '-';

    /**
     * Name used to find id attributes only when config is null.
     */
    private static final String ID_ATTRIBUTE_NAME = "id";

    /**
     * Name used to find class attributes only when config is null.
     */
    private static final String CLASS_ATTRIBUTE_NAME = "class";

    /**
     * Delimiters for splitting whitespace-separated token lists in one-of matching: space,
     * carriage return, line feed, tab and form feed.
     */
    private static final String WHITESPACE_CHARS = " \r\n\t\f";

    /**
     * Kind of value test an attribute condition performs, derived from the condition's concrete
     * class.
     */
    enum AttributeValueComparison {
        EQUALS,
        STARTS_WITH,
        ENDS_WITH,
        ONE_OF,
        CONTAINS,
        BEGIN_HYPHEN;

        /**
         * Subclasses are tested before falling through, and any class not listed here, including a
         * plain AttributeConditionImpl, is treated as an exact EQUALS comparison.
         */
        static AttributeValueComparison fromCondition(AttributeConditionImpl condition) {
            if (condition instanceof AttributeExtConditionImpl.AttributeStartsConditionImpl) {
                return STARTS_WITH;
            } else if (condition instanceof AttributeExtConditionImpl.AttributeEndsConditionImpl) {
                return ENDS_WITH;
            } else if (condition instanceof AttributeExtConditionImpl.AttributeContainsConditionImpl) {
                return CONTAINS;
            } else if (condition instanceof OneOfAttributeConditionImpl) {
                return ONE_OF;
            } else if (condition instanceof BeginHyphenAttributeConditionImpl) {
                return BEGIN_HYPHEN;
            } else {
                return EQUALS;
            }
        }
    }

    /**
     * Kind of combinator, which decides whether ancestors or preceding siblings are searched and
     * whether only the nearest one counts.
     */
    enum RelationshipType {
        DESCENDANT,
        CHILD,
        DIRECT_ADJACENT,
        GENERAL_ADJACENT;

        /**
         * An unrecognised subclass raises IllegalArgumentException rather than falling back to a
         * default kind.
         */
        static RelationshipType fromSelector(RelationshipSelector selector) {
            if (selector instanceof ChildSelectorImpl) {
                return CHILD;
            } else if (selector instanceof DescendantSelectorImpl) {
                return DESCENDANT;
            } else if (selector instanceof DirectAdjacentSelectorImpl) {
                return DIRECT_ADJACENT;
            } else if (selector instanceof FollowingSiblingSelectorImpl) {
                return GENERAL_ADJACENT;
            }
            throw new IllegalArgumentException("Unknown RelationshipSelector " + selector.getClass().getCanonicalName());
        }

    }

    /**
     * May be null; matchesAttributeName and isIdAttr then fall back to the literal "id" and
     * "class" names.
     */
    private final DomStyleHelper config;

    /**
     * Handed to SelectorEvaluationToolkit.determineLanguage when evaluating :lang conditions.
     */
    private final String defaultLanguage;

    /**
     * Prefix-to-URI map for the match in progress; null means no map was supplied, in which case
     * only unprefixed names can match a namespace test.
     */
    private Map<String, String> namespaces;

    /**
     * Initialize the SelectorEvaluator.
     * 
     * @param config The configuration used to determine case sensitivity of documents
     */
    public SelectorEvaluator(DomStyleHelper config, String defaultLanguage) {
        this.config = config;
        this.defaultLanguage = defaultLanguage;
    }

    public DomStyleHelper getConfig() {
        return config;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * Event of the match in progress, passed to ModificationData when looking up names, parents
     * and siblings, and to pseudo-class evaluators.
     */
    private MutationEvent mutationEvent;

    /**
     * Returns the replaced event so callers can restore it after matching.
     */
    public MutationEvent setMutationEvent(MutationEvent mutationEvent) {
        MutationEvent previous = this.mutationEvent;
        this.mutationEvent = mutationEvent;
        return previous;
    }

    /**
     * Returns the replaced map so callers can restore it after matching.
     */
    public Map<String, String> setNamespaces(Map<String, String> namespaces) {
        Map<String, String> previous = this.namespaces;
        this.namespaces = namespaces;
        return previous;
    }

    public Map<String, String> getNamespaces() {
        return namespaces;
    }

    /**
     * Saves both fields, evaluates, then restores them, so a nested call made from inside matching
     * does not overwrite the outer call's state.
     */
    public boolean matches(Selector selector, Element element, MutationEvent mutationEvent, Map<String, String> namespaces) {
        Map<String, String> oldNamespaces = setNamespaces(namespaces);
        MutationEvent oldMutationEvent = setMutationEvent(mutationEvent);
        boolean result = matchesSelector(selector, element);
        setNamespaces(oldNamespaces);
        setMutationEvent(oldMutationEvent);
        return result;
    }

    /**
     * True as soon as one selector in the list matches; an empty list gives false. Fields are
     * restored the same way as in the single-selector form.
     */
    public boolean matches(SelectorList selectorList, Element element, MutationEvent mutationEvent, Map<String, String> namespaces) {
        Map<String, String> oldNamespaces = setNamespaces(namespaces);
        MutationEvent oldMutationEvent = setMutationEvent(mutationEvent);
        boolean res = false;
        for (int i = 0, length = selectorList.getLength(); i < length; i++) {
            if (matchesSelector(selectorList.item(i), element)) {
                res = true;
                break;
            }
        }
        setNamespaces(oldNamespaces);
        setMutationEvent(oldMutationEvent);
        return res;
    }

    /**
     * Depth-first search: the element itself is tested first, then each element child recursively,
     * skipping text and other non-element children. Each level goes through matches, which sets
     * and restores the fields.
     */
    public boolean matchesTree(SelectorList selectorList, Element element, MutationEvent mutationEvent, Map<String, String> namespaces) {
        if (matches(selectorList, element, mutationEvent, namespaces)) {
            return true;
        } else {
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE && matchesTree(selectorList, (Element) child, mutationEvent, namespaces)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Evaluates a bare condition with the same save-and-restore of namespaces and mutation event.
     */
    public boolean matchesCondition(Condition condition, Element element, MutationEvent mutationEvent, Map<String, String> namespaces) {
        Map<String, String> oldNamespaces = setNamespaces(namespaces);
        MutationEvent oldMutationEvent = setMutationEvent(mutationEvent);
        boolean result = matchesAnyCondition(condition, element);
        setNamespaces(oldNamespaces);
        setMutationEvent(oldMutationEvent);
        return result;
    }

    /**
     * ConditionalSelectorImpl is tested before the generic Condition branch, and a selector of
     * none of these kinds gives false rather than an exception.
     */
    private boolean matchesSelector(Selector selector, Element element) {
        if (selector instanceof ElementSelectorImpl) {
            return matchesElementSelector((ElementSelectorImpl) selector, element);
        } else if (selector instanceof ChildSelectorImpl) {
            return matchesChild((ChildSelectorImpl) selector, element);
        } else if (selector instanceof DescendantSelectorImpl) {
            return matchesDescendant((DescendantSelectorImpl) selector, element);
        } else if (selector instanceof ConditionalSelectorImpl) {
            return matchesConditional((ConditionalSelectorImpl) selector, element);
        } else if (selector instanceof DirectAdjacentSelectorImpl) {
            return matchesDirectAdjacent((DirectAdjacentSelectorImpl) selector, element);
        } else if (selector instanceof FollowingSiblingSelectorImpl) {
            return matchesFollowingSibling((FollowingSiblingSelectorImpl) selector, element);
        } else if (selector instanceof Condition) {
            return matchesAnyCondition((Condition) selector, element);
        }
        return false;
    }

    /**
     * A null local name matches any element; the namespace check still applies.
     */
    private boolean matchesElementSelector(ElementSelectorImpl elementSelector, Element element) {
        return matchesLocalName(element, elementSelector.getLocalName()) && matchesNamespace(element, elementSelector.getPrefix());
    }

    /**
     * For "div p" the main selector p is tested on the element itself, and only if it matches are
     * the ancestors searched for div.
     */
    private boolean matchesDescendant(DescendantSelectorImpl descendantSelector, Element element) {
        return matchesSelector(descendantSelector.getMainSelector(), element) && matchesRelationship(descendantSelector, element, mutationEvent, RelationshipType.DESCENDANT);
    }

    private boolean matchesChild(ChildSelectorImpl childSelector, Element element) {
        return matchesSelector(childSelector.getMainSelector(), element) && matchesRelationship(childSelector, element, mutationEvent, RelationshipType.CHILD);
    }

    private boolean matchesDirectAdjacent(DirectAdjacentSelectorImpl siblings, Element element) {
        return matchesSelector(siblings.getMainSelector(), element) && matchesRelationship(siblings, element, mutationEvent, RelationshipType.DIRECT_ADJACENT);
    }

    private boolean matchesFollowingSibling(FollowingSiblingSelectorImpl siblings, Element element) {
        return matchesSelector(siblings.getMainSelector(), element) && matchesRelationship(siblings, element, mutationEvent, RelationshipType.GENERAL_ADJACENT);
    }

    private boolean matchesConditional(ConditionalSelectorImpl conditionalSelector, Element element) {
        return matchesSelector(conditionalSelector.getSimpleSelector(), element) && matchesAnyCondition(conditionalSelector.getCondition(), element);
    }

    /**
     * CHILD and DESCENDANT start from the parent that ModificationData reports for the current
     * event; the sibling kinds start from the element itself and walk backwards.
     */
    boolean matchesRelationship(RelationshipSelector relationshipSelector, Element element, MutationEvent mutationEvent, RelationshipType relationshipType) {
        switch (relationshipType) {
        case CHILD:
            return matchesAncestor(relationshipSelector.getRelatedSelector(), ModificationData.getParentNode(mutationEvent, element), true);
        case DESCENDANT:
            return matchesAncestor(relationshipSelector.getRelatedSelector(), ModificationData.getParentNode(mutationEvent, element), false);
        case DIRECT_ADJACENT:
            return matchesSibling(relationshipSelector.getRelatedSelector(), element, mutationEvent, true);
        case GENERAL_ADJACENT:
            return matchesSibling(relationshipSelector.getRelatedSelector(), element, mutationEvent, false);
        }
        throw new IllegalArgumentException("Unknown RelationshipType " + relationshipType);
    }

    /**
     * Order matters: the hyphen and one-of attribute classes are tested before the general
     * AttributeConditionImpl branch, which takes every remaining attribute condition. An unknown
     * condition class raises IllegalArgumentException.
     */
    private boolean matchesAnyCondition(Condition condition, Element element) {
        if (condition instanceof AndConditionImpl) {
            return matchesAnd((AndConditionImpl) condition, element);
        } else if (condition instanceof BeginHyphenAttributeConditionImpl) {
            final BeginHyphenAttributeConditionImpl beginHyphenAttribute = (BeginHyphenAttributeConditionImpl) condition;
            // A null value on either side fails; otherwise the value must equal the attribute
            // value or be followed there by '-', with case sensitivity decided by the condition.
            return matchesAttribute(beginHyphenAttribute, element, attr -> {
                String value = beginHyphenAttribute.getValue();
                if (value == null || attr.getValue() == null) {
                    return false;
                } else {
                    return matchesPrefixRegion(value, attr.getValue(), beginHyphenAttribute.isCaseInsensitive(attr, config, true));
                }
            });
        } else if (condition instanceof ClassConditionImpl) {
            return matchesClass((ClassConditionImpl) condition, element);
        } else if (condition instanceof IdConditionImpl) {
            return matchesId((IdConditionImpl) condition, element);
        } else if (condition instanceof IsConditionImpl || condition instanceof WhereConditionImpl) {
            // :is and :where are evaluated identically here: true if any selector in the list
            // matches.
            return matchesAnySelector(((IsConditionImpl) condition).selectors, element);
        } else if (condition instanceof LangConditionImpl) {
            // :lang uses a hyphen-bounded, case-sensitive prefix test, so "en" matches "en" and
            // "en-US" but not "english".
            String language = SelectorEvaluationToolkit.determineLanguage(element, config, defaultLanguage);
            return matchesPrefix(((LangConditionImpl) condition).getLang(), language);
        } else if (condition instanceof MatchesConditionImpl) {
            return matchesAnySelector(((MatchesConditionImpl) condition).selectors, element);
        } else if (condition instanceof NegativeConditionImpl) {
            NegativeConditionImpl negative = (NegativeConditionImpl) condition;
            // A negation with an empty selector list never matches.
            if (negative.selectors.length == 0) {
                return false;
            }
            // The negated selectors get a copy of the map without the null key, so the caller's
            // map is not changed. With that key gone, an unprefixed element selector inside the
            // negation finds no URI in matchesNamespace and passes the namespace test.
            Map<String, String> namespaces = null;
            if (this.namespaces != null) {
                namespaces = new HashMap<>(this.namespaces);
                namespaces.remove(null);
            }
            // Entries that are not Selectors are skipped; any negated selector that matches makes
            // the whole condition false.
            for (ExtendedSelector selector : negative.selectors) {
                if (selector instanceof Selector) {
                    if (matches((Selector) selector, element, mutationEvent, namespaces)) {
                        return false;
                    }
                }
            }
            return true;
        } else if (condition instanceof PseudoClassConditionImpl) {
            // Pseudo-classes are decided entirely by their own evaluator, which receives the
            // current mutation event.
            return ((PseudoClassConditionImpl) condition).evaluator.matches(element, mutationEvent);
        } else if (condition instanceof OneOfAttributeConditionImpl) {
            final OneOfAttributeConditionImpl oneOf = (OneOfAttributeConditionImpl) condition;
            // Tests whether the condition's value appears in the attribute's whitespace-separated
            // value; see matchesTokens.
            return matchesAttribute(oneOf, element, attr -> matchesTokens(attr.getValue(), oneOf.getValue(), attr));
        } else if (condition instanceof AttributeConditionImpl) {
            final AttributeConditionImpl attributeCondition = (AttributeConditionImpl) condition;
            final AttributeValueComparison comparison = AttributeValueComparison.fromCondition(attributeCondition);
            // The comparison kind is computed once here and reused for every candidate attribute
            // the predicate sees.
            return matchesAttribute(attributeCondition, element, attr -> matchesAttributeValue(attributeCondition, attr.getValue(), attr, comparison));
        }

        throw new IllegalArgumentException("Selector matching failed as the condition '" + condition.getClass().getCanonicalName() + "' is unknown.");
    }

    /**
     * The second condition is evaluated only if the first matches.
     */
    private boolean matchesAnd(AndConditionImpl selector, Element element) {
        return matchesAnyCondition(selector.getFirstCondition(), element) && matchesAnyCondition(selector.getSecondCondition(), element);
    }

    /**
     * A null candidate, for example when no language could be determined, never matches;
     * comparison is case-sensitive.
     */
    final boolean matchesPrefix(String prefix, String candidate) {
        return candidate != null && matchesPrefixRegion(prefix, candidate, false);
    }

    /**
     * A null local name means the selector places no constraint on the name.
     */
    private boolean matchesLocalName(Element element, String localName) {
        if (localName == null) {
            return true; // no localName matcher
        }
        return SelectorEvaluationToolkit.matchIdentifier(ModificationData.localNameOf(mutationEvent, element), localName, element, config);
    }

    /**
     * "*" accepts any namespace, and "" requires the element to have none. A prefix absent from
     * the map, or any prefix when there is no map, passes only when the prefix is null. A prefix
     * mapped to an empty URI also means no namespace.
     */
    private boolean matchesNamespace(Element element, String prefix) {
        if (prefix == "*") {
            return true; // no namespace matcher
        } else if (prefix == "") {
            final String eNamespaceURI = ModificationData.namespaceUriOf(mutationEvent, element);
            return eNamespaceURI == null || eNamespaceURI.length() == 0;
        } else if (namespaces == null) {
            return prefix == null;
        } else {
            final String uri = namespaces.get(prefix);
            if (uri == null) {
                return (prefix == null);
            } else {
                final String eNamespaceURI = ModificationData.namespaceUriOf(mutationEvent, element);
                if (uri.length() == 0) {
                    return eNamespaceURI == null || eNamespaceURI.length() == 0;
                } else {
                    return uri.equals(eNamespaceURI);
                }
            }
        }
    }

    /**
     * Walks up while candidates are elements, stopping at the document node or null. With
     * immediate set, only the first candidate, the parent, is tested.
     */
    private boolean matchesAncestor(Selector selector, Node ancestorCandidate, boolean immediate) {
        while (ancestorCandidate != null && ancestorCandidate.getNodeType() == Node.ELEMENT_NODE) {
            if (matchesSelector(selector, (Element) ancestorCandidate)) {
                return true;
            } else {
                if (immediate) {
                    return false;
                }
                ancestorCandidate = ancestorCandidate.getParentNode();
            }
        }
        return false;
    }

    /**
     * Steps backwards through ModificationData.getPreviousSibling relative to the event's affected
     * parent. Non-element nodes are skipped even in immediate mode, so for "a + b" the markup <a/>
     * text <b/> still matches because the text node is passed over. The walk ends when no earlier
     * sibling remains.
     */
    private final boolean matchesSibling(Selector selector, Element element, MutationEvent mutationEvent, boolean immediate) {
        Node siblingCandidate = element;
        Node relatedNode = ModificationData.affectedParent(mutationEvent);
        while (true) {
            siblingCandidate = ModificationData.getPreviousSibling(mutationEvent, siblingCandidate, relatedNode);
            if (siblingCandidate != null && siblingCandidate.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (siblingCandidate != null && matchesSelector(selector, (Element) siblingCandidate)) {
                return true;
            } else if (immediate) {
                return false;
            } else if (siblingCandidate == null) {
                return false;
            }
        }
    }

    /**
     * Scans attributes from last to first and returns true for the first one whose name and
     * namespace match and whose value passes the predicate; an element without attributes gives
     * false.
     */
    private boolean matchesAttribute(AttributeCondition condition, Element element, Predicate<Attr> predicate) {
        if (element.hasAttributes()) {
            NamedNodeMap attrs = element.getAttributes();
            // Only AttributeConditionImpl carries a namespace; for any other condition null is
            // used, which requires the attribute to have no namespace.
            final String namespace = (condition instanceof AttributeConditionImpl) ? ((AttributeConditionImpl) condition).getNamespace() : null;
            for (int i = attrs.getLength() - 1; i >= 0; i--) {
                Attr a = (Attr) attrs.item(i);
                if (matchesAttributeName(condition, namespace, a)) {
                    if (predicate.test(a)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Documents that are a ValidationContext decide class membership themselves; otherwise the
     * class attribute's value is checked by matchIdentifier with its case-insensitivity flag.
     */
    final boolean matchesClass(ClassConditionImpl condition, Element element) {
        if (element.getOwnerDocument() instanceof ValidationContext) {
            return ((ValidationContext) element.getOwnerDocument()).coversClass(element, condition.getValue());
        } else {
            return matchesAttribute(condition, element, a -> condition.getValue() != null
                && (a.getValue() == null || SelectorEvaluationToolkit.matchIdentifier(condition.getValue(), a.getValue(), a, config, true, condition.caseInsensitive)));
        }
    }

    /**
     * For class and id conditions a non-null config alone decides which attributes qualify,
     * bypassing the name and namespace checks below; without config the literal names are matched.
     */
    final boolean matchesAttributeName(AttributeCondition condition, String namespace, Attr attribute) {
        final String matchName;
        if (condition instanceof ClassConditionImpl) {
            if (config != null) {
                return config.isClassAttribute(attribute);
            } else {
                matchName = CLASS_ATTRIBUTE_NAME;
            }
        } else if (condition instanceof IdConditionImpl) {
            if (config != null) {
                return config.isIdAttribute(attribute);
            } else {
                matchName = ID_ATTRIBUTE_NAME;
            }
        } else {
            matchName = condition.getLocalName();
        }
        return SelectorEvaluationToolkit.matchString(matchName, attribute, config) && matchesAttributeNamespace(namespace, attribute);
    }

    /**
     * A null namespace requires an attribute with no namespace URI, and "*" accepts any. A prefix
     * that is unknown, or given when no map is set, fails. A prefix mapped to an empty URI also
     * requires no namespace.
     */
    private final boolean matchesAttributeNamespace(String namespace, Attr attr) {
        if (namespace == null) {
            String ans = attr.getNamespaceURI();
            return ans == null || ans.length() == 0;
        } else if (namespace == "*") {
            return true;
        } else if (namespaces == null) {
            return false;
        } else {
            final String expectedNamespaceURI = namespaces.get(namespace);
            if (expectedNamespaceURI == null) {
                return false;
            } else {
                final String actualNamespaceURI = attr.getNamespaceURI();
                if (expectedNamespaceURI.length() == 0) {
                    return actualNamespaceURI == null || actualNamespaceURI.length() == 0;
                } else {
                    return expectedNamespaceURI.equals(actualNamespaceURI);
                }
            }
        }
    }

    /**
     * For "en" against "en-US", the character at index 2 is '-', and the first two characters
     * match, giving true. For "english" the character at index 2 is 'g', giving false. A candidate
     * shorter than the prefix fails in regionMatches.
     */
    private boolean matchesPrefixRegion(String prefix, String candidate, boolean ignoreCase) {
        final int prefLength = prefix.length();
        if (prefLength < candidate.length()) {
            if (candidate.charAt(prefLength) != HYPHEN) {
                return false;
            }
        }
        return candidate.regionMatches(ignoreCase, 0, prefix, 0, prefLength);
    }

    /**
     * Same id test as matchesAttributeName uses for id conditions: config decides when present,
     * else the literal "id" name.
     */
    final boolean isIdAttr(Attr attr) {
        return (config != null) ? config.isIdAttribute(attr) : (SelectorEvaluationToolkit.matchString(ID_ATTRIBUTE_NAME, attr, null));
    }

    /**
     * A condition without a value never matches; otherwise attributes are scanned last to first
     * for one classified as an id whose value passes.
     */
    private boolean matchesId(IdConditionImpl condition, Element element) {
        if (element.hasAttributes()) {
            NamedNodeMap attrs = element.getAttributes();
            if (condition.getValue() == null) {
                return false;
            }
            for (int i = attrs.getLength() - 1; i >= 0; i--) {
                Attr a = (Attr) attrs.item(i);
                if (isIdAttr(a)) {
                    if (a.getValue() == null || SelectorEvaluationToolkit.matchIdentifier(condition.getValue(), a.getValue(), a, config, true, condition.caseInsensitive)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True at the first selector in the list that matches; an empty list gives false.
     */
    private boolean matchesAnySelector(SelectorList list, Element element) {
        for (int i = 0, l = list.getLength(); i < l; i++) {
            Selector candidate = list.item(i);
            if (matchesSelector(candidate, element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * tokens is the attribute value and candidate is the condition's value. The whole value is
     * tried first, then each whitespace-separated token: for "btn big" and "big" the whole-string
     * test fails and the token "big" succeeds. A value shorter than the candidate cannot hold it
     * and fails early.
     */
    private final boolean matchesTokens(String tokens, String candidate, Node origin) {
        if (tokens == null || tokens.length() == 0 || tokens.length() < candidate.length()) {
            return false;
        }
        boolean caseSensitive = SelectorEvaluationToolkit.useCaseSensitive(origin, config, true);
        if (SelectorEvaluationToolkit.matchString(candidate, tokens, caseSensitive)) {
            return true;
        }
        for (final StringTokenizer st = new StringTokenizer(tokens, WHITESPACE_CHARS); st.hasMoreTokens();) {
            if (SelectorEvaluationToolkit.matchString(candidate, st.nextToken(), caseSensitive)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing attribute value never matches, and a condition without a value matches only for
     * EQUALS.
     */
    boolean matchesAttributeValue(AttributeConditionImpl attributeCondition, String value, Attr attr, AttributeValueComparison comparison) {
        if (value == null) {
            return false;
        } else {
            String compValue = attributeCondition.getValue();
            if (compValue == null) {
                return comparison == AttributeValueComparison.EQUALS;
            }
            boolean caseInsensitive = attributeCondition.isCaseInsensitive(attr, config, true);
            // Lowercasing is applied only for starts-with, ends-with and contains; the other three
            // comparisons pass the case flag into their own comparison instead.
            if (!(comparison == AttributeValueComparison.EQUALS || comparison == AttributeValueComparison.ONE_OF || comparison == AttributeValueComparison.BEGIN_HYPHEN) && caseInsensitive) {
                value = value.toLowerCase();
                compValue = compValue.toLowerCase();
            }

            if (comparison == AttributeValueComparison.STARTS_WITH) {
                return value.startsWith(compValue);
            } else if (comparison == AttributeValueComparison.ENDS_WITH) {
                return value.endsWith(compValue);
            } else if (comparison == AttributeValueComparison.CONTAINS) {
                return value.contains(compValue);
            } else if (comparison == AttributeValueComparison.BEGIN_HYPHEN) {
                return matchesPrefixRegion(compValue, value, caseInsensitive);
            } else if (comparison == AttributeValueComparison.ONE_OF) {
                // Splits the attribute value on whitespace and accepts if any token matches the
                // condition value.
                for (StringTokenizer st = new StringTokenizer(value, WHITESPACE_CHARS); st.hasMoreTokens();) {
                    if (SelectorEvaluationToolkit.matchString(compValue, st.nextToken(), caseInsensitive)) {
                        return true;
                    }
                }
                return false;
            } else {
                // EQUALS compares the whole value through matchIdentifier with the condition's
                // case-insensitivity flag.
                return SelectorEvaluationToolkit.matchIdentifier(value, compValue, attr, config, true, caseInsensitive);
            }
        }
    }
}
